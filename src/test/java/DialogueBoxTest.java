/*
 * Checks DialogueBox against the dialogue files. A box built from a script number holds its file's
 * text, split into pages with a speaker, a body and wrapped lines. Empty pages turn by themselves
 * after a number of autoAdvance calls, while key presses scroll and turn the others. The promotion
 * notice is built from the rank's population and unit count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DialogueBoxTest {

	private Phone phone;

	@Before
	public void phone() {
		phone = Phone.fresh();
	}

	@Test
	public void eachLineOfADialogueFileIsAPageWithItsSpeaker() {
		// Script numbers pair index by index with file names. Script 19 is absent here because it
		// is built with more arguments in the promotion test below.
		byte[] scripts = {0, 1, 2, 3, 5, 6, 7, 10, 11, 12, 13, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25};
		String[] files = {"a_0", "a_1", "a_2", "a_3", "a_5", "a_6", "a_7", "b_0", "b_1", "b_2", "b_3", "b_5", "b_6", "b_7",
				"over", "a_4_1", "a_4_2", "a_4_3", "b_4_1", "b_4_2", "b_4_3"};
		for (int s = 0; s < scripts.length; s++) {
			DialogueBox box = new DialogueBox(scripts[s], null);
			String text = ImageLoader.readText("dialogues/dialogue_" + files[s] + ".bmt");
			assertEquals(files[s], text, box.text);
			// Every non-empty line has the form "[n](speaker)body", with n counting pages from 0,
			// so the page count skips blank lines.
			String[] lines = text.split("\n");
			int pages = 0;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0) {
					continue;
				}
				String page = files[s] + " page " + pages;
				assertTrue(page, lines[i].startsWith("[" + pages + "]("));
				int close = lines[i].indexOf(')');
				String speaker = lines[i].substring(lines[i].indexOf('(') + 1, close);
				// A substring check against the known speakers.
				assertTrue(page + ": " + speaker, "me girl soldier empty".indexOf(speaker) >= 0);
				assertEquals(page, speaker, box.pageSpeakers[pages]);
				assertEquals(page, lines[i].substring(close + 1), box.pageBodies[pages]);
				assertEquals(page + ": only the empty pages have no words", speaker.equals("empty"), box.pageBodies[pages].trim().length() == 0);
				pages++;
			}
			// The box has wrapped lines for every page, so no page is lost.
			assertEquals(files[s] + ": every line ends", pages, box.pageLines.length);
		}
	}

	@Test
	public void anEmptyPageTurnsByItselfALongPageScrollsABoxAtATimeAndTheKeysTurnTheRestToTheEnd() {
		DialogueBox box = new DialogueBox((byte) 0, null);
		assertEquals("empty", box.pageSpeakers[0]);
		int ticks = 0;
		// Script 0 opens on an empty page, which autoAdvance turns after 9 calls.
		while (box.isEmptyPage()) {
			box.autoAdvance();
			ticks++;
		}
		assertEquals("0.9 seconds", 9, ticks);
		int lines = box.pageWords[3].length;
		assertTrue("the officer's page is longer than the box, whatever the font: " + lines + " lines", lines > linesPerBox());
		int presses = 0;
		for (int page = 1; page < box.pageWords.length; page++) {
			// Each page from 1 on takes its line count divided by lines per box, rounded up and at
			// least 1. For example, with 5 lines per box an 11-line page takes (11 + 4) / 5 = 3
			// presses.
			presses += Math.max(1, (box.pageWords[page].length + linesPerBox() - 1) / linesPerBox());
		}
		// A key other than FIRE counts as the first press, which is why the FIRE loop starts at 1.
		assertTrue("other keys leave the page", box.handleKey(Phone.UP));
		for (int i = 1; i < presses; i++) {
			assertTrue(box.handleKey(Phone.FIRE));
		}
		// handleKey returns true while the dialogue goes on, and false on the press that ends it.
		assertFalse("the last page ends the dialogue", box.handleKey(Phone.FIRE));
	}

	@Test
	public void thePromotionNoticeStatesThePopulationAndUnitsTheNewRankGives() {
		GameProgress save = phone.game.saveData;
		// For each level, the notice must quote the capacity a new Economy gets from that save
		// level and the slot count computeSlotCount gives.
		for (int level = 1; level <= 9; level++) {
			save.level = level;
			String text = new DialogueBox((byte) 19, null, level, 1, true).text;
			String population = "\u4eba\u53e3" + new Economy(phone.game.screen.battle).capacity + "\uff0c";
			String units = "\u4ee5\u53ca" + save.computeSlotCount() + "\u79cd\u90e8\u961f";
			assertTrue("level " + level + ": " + text, text.indexOf(population) > 0 && text.indexOf(units) > 0);
		}
		// False as the last argument leaves out the promotion and keeps only the new unit's text,
		// spoken by "girl".
		DialogueBox unit = new DialogueBox((byte) 19, null, 9, 2, false);
		assertEquals("girl", unit.pageSpeakers[0]);
		assertTrue("no promotion, only the new unit: " + unit.text, unit.text.indexOf("\u664b\u5347") < 0 && unit.text.indexOf("\u5766\u514b") > 0);
		// resetCount is static, so it is set back before the asserts to keep it from reaching
		// other tests.
		GameProgress.resetCount = 1;
		DialogueBox again = new DialogueBox((byte) 19, null, 3, 4, true);
		GameProgress.resetCount = 0;
		assertTrue("the fourth stage's later places tell the promotion alone: " + again.text, again.pageBodies[0].indexOf("\u5c11\u6821") > 0
				&& again.text.indexOf("\u5bfc\u5f39\u8f66") < 0);
	}

	private static int linesPerBox() {
		// The box's height divided by the font's line height, rounded down.
		return 60 / Balance.fontHeight;
	}
}
