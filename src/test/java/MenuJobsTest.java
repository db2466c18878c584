import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.microedition.ImplFactory;

/** The main menu and what its entries lead to: the purchase, options, help and about, rankings, exit. */
public class MenuJobsTest {

	/** A fresh phone through logos, sound question (music on) and intro, settled on the main menu. */
	static Phone mainMenu() {
		return Phone.fresh().toMainMenu();
	}

	/** The text the screen draws now. */
	static String shown(Phone phone) {
		final StringBuffer text = new StringBuffer();
		// A Graphics that keeps only the text drawn, one string per line, so tests can search the
		// screen with indexOf.
		phone.game.screen.renderFrame(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}
		});
		return text.toString();
	}

	static void press(Phone phone, int key, int times) {
		for (int i = 0; i < times; i++) {
			phone.press(key);
		}
	}

	@Test
	public void mainMenuHasSixEntriesTheCursorMovesAndSelects() {
		Phone phone = mainMenu();
		// Entries count from 0, so four DOWNs from the top land on 4.
		assertEquals(6, phone.game.menuItemCount);
		press(phone, Phone.DOWN, 4);
		assertEquals(4, phone.game.menuIndex);
		phone.press(Phone.UP);
		assertEquals(3, phone.game.menuIndex);
		phone.press(Phone.FIRE);
		// Entry 3 opens help (state 12).
		phone.settle(12);
	}

	@Test
	public void buyingIsRefusedHereAndBackLeadsToTheMainMenu() {
		Phone phone = mainMenu();
		// No delivering "sms" connection is registered here, so the purchase fails.
		phone.buy();
		assertTrue(shown(phone).indexOf("购买失败!") >= 0);
		assertFalse(phone.game.purchased);
		phone.press(Phone.FIRE);
		// FIRE closes the message (the tip state back to 0) and leaves the purchase screen (state
		// 18) open.
		assertEquals(0, TipThread.state);
		assertEquals(18, GameController.currentAction);
		phone.press(Phone.BACK);
		phone.waitFor(2);
		// A restart reads the saves, and no purchase was stored.
		assertFalse(Phone.restarted().game.purchased);
	}

	@Test
	public void theFirstMessageOnlyLeadsToTheSecondPageAndLeavesTheGameUnbought() {
		Phone phone = mainMenu();
		// The connection delivers only until the finally block removes it, so a failed assertion
		// cannot leave later tests buying for free.
		Object sms = Phone.delivering();
		try {
			phone.buy();
			assertTrue(shown(phone).indexOf("购买成功!") >= 0);
			phone.press(Phone.FIRE);
			// State 29 is the purchase's second page.
			phone.settle(29);
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
		// The first message alone does not set purchased.
		assertFalse(phone.game.purchased);
		assertTrue(shown(phone).indexOf("第二条短信") >= 0);
		phone.press(Phone.BACK);
		phone.settle(2);
		phone.press(Phone.FIRE);
		phone.settle(18);
		assertFalse(Phone.restarted().game.purchased);
	}

	@Test
	public void optionsOfTheBattleMenuAndOfTheMainMenuTurnSoundAndInstantHelpOffAndOn() {
		Phone phone = Phone.inBattle();
		assertTrue(phone.game.musicEnabled);
		assertFalse(phone.game.saveData.instantHelpOff);
		phone.press(Phone.BACK); // past the tutorial overlay, then the arsenal and "ready? yes"
		phone.tick(5);
		for (int i = 0; i < 6; i++) {
			phone.press(Phone.FIRE);
			phone.tick(3);
		}
		phone.tick(5);
		phone.press(Phone.OK); // the battle menu: continue, restart, help, options, quit
		// Three DOWNs from "continue" reach options.
		press(phone, Phone.DOWN, 3);
		phone.press(Phone.FIRE);
		// RIGHT turns sound off, DOWN moves to instant help, LEFT turns that off.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT);
		// The row under the cursor is drawn between "<" and ">".
		assertTrue(shown(phone).indexOf("声音 : 关\n< 即时帮助 : 关 >") >= 0);
		phone.press(Phone.BACK);
		phone.press(Phone.UP); // quit, yes
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.settle(2);
		// Main menu entry 2 opens options (state 11).
		press(phone, Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		phone.settle(11);
		// The main menu's options show what was set in battle, with the cursor back on sound.
		assertTrue("the battle's settings", shown(phone).indexOf("< 声音 : 关 >\n即时帮助 : 关") >= 0);
		// LEFT turns sound on; UP from the first row wraps to instant help; RIGHT turns it on.
		phone.press(Phone.LEFT);
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		assertTrue(shown(phone).indexOf("声音 : 开\n< 即时帮助 : 开 >") >= 0);
		assertTrue(phone.game.musicEnabled);
		assertFalse(phone.game.saveData.instantHelpOff);
		phone.press(Phone.BACK);
		phone.settle(2);
	}

	@Test
	public void helpTurnsThreePagesAndScrollsThenAboutShowsItsPage() {
		Phone phone = mainMenu();
		press(phone, Phone.DOWN, 3);
		phone.press(Phone.FIRE);
		phone.settle(12);
		assertEquals(3, phone.game.pageCount);
		// A first page longer than the screen is needed for the scroll steps below.
		assertTrue("info_help.bmt's first page is longer than the screen", phone.game.pageLines[0].length > phone.game.linesPerPage);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(2, phone.game.textOffset);
		phone.press(Phone.UP);
		assertEquals(1, phone.game.textOffset);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.game.scrollIndex);
		// Turning a page resets the scroll to its top.
		assertEquals(0, phone.game.textOffset);
		phone.press(Phone.RIGHT);
		assertEquals(2, phone.game.scrollIndex);
		phone.press(Phone.BACK);
		phone.settle(2);
		// Entry 4 opens about (state 13).
		press(phone, Phone.DOWN, 4);
		phone.press(Phone.FIRE);
		phone.settle(13);
		// Only the text's first four characters are compared, as the screen draws it line by line.
		assertTrue(shown(phone).startsWith(ImageLoader.readText("info_about.bmt").substring(0, 4)));
		phone.press(Phone.BACK);
		phone.settle(2);
	}

	@Test
	public void rankingsShowTheHighScoresSavedBeforeARestart() {
		Phone before = mainMenu();
		before.game.saveData.score = 4321;
		before.game.saveData.recordHighScore();
		before.game.saveData.moves = 37;
		before.game.saveData.recordHighMoves();
		// High scores and moves are saved under record 2; the restart below reads them back.
		before.game.saveRecord((byte) 2);
		Phone phone = Phone.restarted().toMainMenu();
		// Entry 1 leads to state 4; FIRE there shows high scores (state 14), and the next entry
		// high moves (state 15).
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.settle(4);
		phone.press(Phone.FIRE);
		phone.settle(14);
		assertEquals(4321, phone.game.saveData.highScores[0]);
		phone.press(Phone.BACK);
		phone.settle(4);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.settle(15);
		assertEquals(37, phone.game.saveData.highMoves[0]);
		phone.press(Phone.BACK);
		phone.settle(4);
		phone.press(Phone.BACK);
		phone.settle(2);
	}

	@Test
	public void exitAsksThenYesQuitsTheMidlet() {
		Phone phone = mainMenu();
		// Taken before exit, since the check below looks up this instance after it is destroyed.
		MIDlet midlet = _Project.instance;
		try {
			phone.press(Phone.UP);
			phone.press(Phone.FIRE);
			phone.settle(21);
			phone.press(Phone.FIRE);
			// The MIDlet ends some ticks after the answer, so up to 20 ticks are allowed.
			for (int i = 0; i < 20 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
				phone.tick(1);
			}
			assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
			assertTrue("MicroEmulator's launcher is back", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		} finally {
			// the player launches the game again, so that later tests have a running MIDlet
			Headless.main(new String[] {"--usesystemclassloader", "_Project"});
		}
	}
}
