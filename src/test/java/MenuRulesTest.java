/*
 * Drives the menus through the Phone helper to check that cursors and help pages wrap, and that
 * keys are ignored during the menu's transition and its first ticks. It also checks that the exit
 * question can be declined and that a tap resumes a paused game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules and branches the menu jobs rest on. */
public class MenuRulesTest {

	@Test
	public void mainMenuCursorWrapsBothWays() {
		Phone phone = MenuJobsTest.mainMenu();
		// Five presses from entry 0 reach entry 5, the last, so one more DOWN wraps to 0.
		MenuJobsTest.press(phone, Phone.DOWN, 5);
		assertEquals(5, phone.game.menuIndex);
		phone.press(Phone.DOWN);
		assertEquals(0, phone.game.menuIndex);
		phone.press(Phone.UP);
		assertEquals(5, phone.game.menuIndex);
	}

	@Test
	public void menuIgnoresKeysDuringItsTransitionAndItsFirstTicks() {
		Phone phone = Phone.fresh();
		phone.tick(60);
		phone.press(Phone.OK);
		// The steps of toMainMenu, but without settling, so the next DOWN arrives while the
		// transition still plays.
		phone.waitFor(1);
		phone.tick(50);
		phone.press(Phone.FIRE);
		phone.waitFor(2);
		phone.press(Phone.DOWN);
		assertEquals(0, phone.game.menuIndex);
		while (phone.game.screen.effectActive) {
			phone.tick(1);
		}
		phone.press(Phone.DOWN);
		assertEquals(0, phone.game.menuIndex);
		// Once the transition ends, keys are still ignored for a few ticks; after 10 more the
		// cursor moves.
		phone.tick(10);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.game.menuIndex);
	}

	@Test
	public void exitQuestionNoOrBackKeepsTheGameOnTheMainMenu() {
		Phone phone = MenuJobsTest.mainMenu();
		// UP from entry 0 wraps to the last entry, which opens the exit question (state 21).
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.settle(21);
		// DOWN then FIRE picks the other answer and returns to state 2; BACK on the question does
		// the same.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.settle(2);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.settle(21);
		phone.press(Phone.BACK);
		phone.settle(2);
		assertNotNull("the MIDlet still runs", MIDletBridge.getMIDletContext(_Project.instance));
	}

	@Test
	public void helpPagesWrapBothWaysAndScrollingStopsAtTheEnds() {
		Phone phone = MenuJobsTest.mainMenu();
		// Entry 3 opens the help pages (state 12); LEFT from page 0 wraps to page 2, so there are
		// three pages.
		MenuJobsTest.press(phone, Phone.DOWN, 3);
		phone.press(Phone.FIRE);
		phone.settle(12);
		phone.press(Phone.LEFT);
		assertEquals(2, phone.game.scrollIndex);
		phone.press(Phone.RIGHT);
		assertEquals(0, phone.game.scrollIndex);
		phone.press(Phone.UP);
		assertEquals(0, phone.game.textOffset);
		MenuJobsTest.press(phone, Phone.DOWN, 30);
		// Thirty presses run past the end, so the offset stops at the page's lines minus the lines
		// shown, or 0 when the page fits.
		assertEquals(Math.max(0, phone.game.pageLines[0].length - phone.game.linesPerPage), phone.game.textOffset);
	}

	@Test
	public void aTouchAlsoResumesFromPause() {
		Phone phone = MenuJobsTest.mainMenu();
		phone.game.hideNotify();
		phone.tick(5);
		phone.game.pointerPressed(100, 100);
		phone.tick(1);
		assertFalse(phone.game.screen.paused);
	}
}
