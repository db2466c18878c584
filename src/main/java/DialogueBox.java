/*
 * Loads the dialogue script chosen by scriptId, splits it into pages of wrapped lines, and draws
 * the current page's text and speaker portrait. The constructors reset the paging state and then
 * parse the script. parseScript counts pages by newline characters and reads each page's "[i]"
 * line, its "(speaker)" tag and its body, then wraps the body into lines. handleKey scrolls within
 * a page or moves to the next one, and returns false once the last page is passed. isEmptyPage and
 * autoAdvance let a page whose speaker is "empty" advance on its own after a number of ticks. The
 * render methods read the shared currentPage, scrollOffset and speaker flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 剧情对话框
 */
public final class DialogueBox
{
	private byte scriptId;
	public String text;
	public String[] pageLines;
	public String[] pageBodies;
	public String[] pageSpeakers;
	public String[][] pageWords;//只用于自动换行
	private int[] pageLineCounts;
	private int linesPerPage;//每页的行数
	private int scrollOffset;//当前页的起始行
	private Image[] images;
	private boolean speakerMe;
	private boolean speakerSoldier;
	private boolean speakerGirl;
	private int pageCount;//该文本对话框总共有几页
	private int currentPage;
	private int emptyTicks;
	private int rankLevel = 0;
	private int newUnitId = 0;
	private boolean withRank;

	public DialogueBox (byte scriptId, Image[] images)
	{
		this.scriptId = scriptId;
		this.images = images;
		resetState();
		load();
	}

	/**
	 * Rank and unit fields are assigned before load() because parseScript builds script 19 from
	 * them.
	 */
	public DialogueBox (byte scriptId, Image[] images, int rankLevel, int newUnitId, boolean withRank)
	{
		this.scriptId = scriptId;
		this.images = images;
		this.rankLevel = rankLevel;
		this.newUnitId = newUnitId;
		this.withRank = withRank;
		resetState();
		load();
	}

	private void resetState ()
	{
		pageCount = 0;
		currentPage = 0;
		scrollOffset = 0;
		// Integer division gives how many text lines fit in the 60-pixel-high text area; for
		// example, a fontHeight of 16 gives 3 lines, and the leftover 12 pixels go unused.
		linesPerPage = 60 / Balance.fontHeight;
		emptyTicks = 0;
	}

	/**
	 * Returns true while the dialogue stays open. On an "empty" page every key is ignored. Keys
	 * other than the confirm keys also keep it open. A confirm key first scrolls through the
	 * wrapped lines of the current page and then moves on. For example, a 7-line page with 3 lines
	 * per view shows offsets 0, 3 and 6; the next press finds 6+3 >= 7 and turns the page.
	 */
	public final boolean handleKey (int keyCode)
	{
		boolean stillOpen = false;
		if (!isEmptyPage())
		{ // 如果当前页面不为空
			switch (keyCode)
			{
			case -6: // 使用软键
			case -5: // 使用OK键
			case 103: // 使用键
				if (currentPage < pageCount)//当前页小于总页数
				{
					if (scrollOffset + linesPerPage < pageLineCounts[currentPage])
					{ // 滚动偏移加上每页行数小于该页总行数
						scrollOffset += linesPerPage; // 偏移当前对话框位置
						stillOpen = true;
					} else
					{
						// scrollOffset is reset after the page changes so the new page starts at
						// its first line. Passing the last page makes currentPage equal pageCount,
						// which closes the dialogue.
						nextPage();
						scrollOffset = 0; // 重置滚动偏移
						if (currentPage < pageCount)
						{
							stillOpen = true; // 当前对话框加载完毕，继续加载下一页
						} else
						{
							stillOpen = false;
						}
					}
				}
				break;
			default:
				stillOpen = true;
				break;
			}
		} else
		{
			stillOpen = true;
		}
		return stillOpen;
	}

	public final void renderText (Graphics g)
	{
		if (currentPage < pageCount && currentPage >= 0)
		{ // 页码别小于总页数和大于等于0
			// A page shorter than the view is drawn whole from y 165. Otherwise only the lines
			// from scrollOffset to scrollOffset+linesPerPage are drawn, starting again at y 165.
			if (pageLineCounts[currentPage] < linesPerPage)
			{
				for (int i = 0; i < pageLineCounts[currentPage]; i++)
				{
					GfxUtil.drawText(g, pageWords[currentPage][i], 60, 165 + i * Balance.fontHeight, 0xffff, 20);
				}
			} else
			{
				// The extra bound on the page's line count stops the last, partly filled view at
				// the page's final line.
				for (int i = scrollOffset; i < scrollOffset + linesPerPage && i < pageLineCounts[currentPage]; i++)
				{
					GfxUtil.drawText(g, pageWords[currentPage][i], 60, 165 + (i - scrollOffset) * Balance.fontHeight, 0xffff, 20);
				}
			}
		}
	}

	/**
	 * parseScript and nextPage set at most one flag true, so at most one portrait is drawn. "me"
	 * is anchored bottom-right at (320,240); the other speakers are anchored bottom-left at
	 * (0,240).
	 */
	public final void renderImages (Graphics g)
	{
		if (speakerMe)
		{
			GfxUtil.drawImage(g, images[0], 320, 240, 40);
		}
		if (speakerSoldier)
		{
			GfxUtil.drawImage(g, images[1], 0, 240, 36);
		}
		if (speakerGirl)
		{
			GfxUtil.drawImage(g, images[2], 0, 240, 36);
		}
	}

	public final void load ()
	{
		parseScript();
	}

	/**
	 * Drops the page arrays and the image references; pageLineCounts and text are kept.
	 */
	public final void unload ()
	{
		clearText();
		clearImages();
	}

	private void parseScript ()
	{
		Balance.logger.log("Loading Text...");
		// Ids 0–3 and 5–7 load dialogue_a_<id>, and ids 10–13 and 15–17 load dialogue_b_<id-10>;
		// for example, 12 gives dialogue_b_2.bmt. The "_4_" files are reached only through ids
		// 20–25.
		switch (scriptId)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
			text = ImageLoader.readText("dialogues/dialogue_a_" + scriptId + ".bmt");
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
		case 17:
			text = ImageLoader.readText("dialogues/dialogue_b_" + (scriptId - 10) + ".bmt");
			break;
		case 18:
			text = ImageLoader.readText("dialogues/dialogue_over.bmt");
			break;
		case 19:
			// Script 19 is built in code as a single page "[0]" spoken by girl. A rank message is
			// added only when withRank is set and rankLevel is 1–9. The unit text for newUnitId
			// 1–8 ends with the newline that the page count relies on.
			if (newUnitId != 0)
			{
				text = "[0](girl)";
				if (withRank)
				{
					switch (rankLevel)
					{
					case 1:
						text += "恭喜您晋升为中尉。 可以支配人口15， 以及3种部队。 ";
						break;
					case 2:
						text += "恭喜您晋升为上尉。 可以支配人口20， 以及3种部队。 ";
						break;
					case 3:
						text += "恭喜您晋升为少校。 可以支配人口35， 以及4种部队。 ";
						break;
					case 4:
						text += "恭喜您晋升为中校。 可以支配人口50， 以及4种部队。 ";
						break;
					case 5:
						text += "恭喜您晋升为上校。 可以支配人口70， 以及4种部队。 ";
						break;
					case 6:
						text += "恭喜您晋升为大校。 可以支配人口90， 以及5种部队。 ";
						break;
					case 7:
						text += "恭喜您晋升为少将。 可以支配人口115， 以及5种部队。 ";
						break;
					case 8:
						text += "恭喜您晋升为中将。 可以支配人口140， 以及5种部队。 ";
						break;
					case 9:
						text += "恭喜您晋升为大将。 可以支配人口170， 以及6种部队。 ";
						break;
					}
				}
				switch (newUnitId)
				{
				case 1:
					text += "\u65b0\u5355\u4f4d\uff1a\u7a81\u51fb\u5175\u5f00\u542f\u3002 "
							+ "\u7a81\u51fb\u5175\u53ef\u4ee5\u8ba9\u88ab\u653b\u51fb\u7684\u5355\u4f4d\u7729\u6655\u3002 \n";
					break;
				case 2:
					text += "\u65b0\u5355\u4f4d\uff1a\u5766\u514b\u5f00\u542f\u3002 "
							+ "\u5766\u514b\u53ef\u4ee5\u9ad8\u6548\u7684\u5bf9\u4ed8\u5730\u9762\u4e0a\u7684\u654c\u4eba\u3002 \n";
					break;
				case 3:
					text += "\u65b0\u5355\u4f4d\uff1a\u673a\u67aa\u5175\u5f00\u542f\u3002 "
							+ "\u673a\u67aa\u5175\u53ef\u4ee5\u6709\u6548\u7684\u5730\u964d\u4f4e\u654c\u4eba\u7684\u884c\u8fdb\u901f\u5ea6\u3002 \n";
					break;
				case 4:
					// Once GameProgress.resetCount is nonzero, unit 4 adds only the closing
					// newline, so the page holds just the header and any rank text.
					if (GameProgress.resetCount == 0)
					{
						text +=
								"\u65b0\u5355\u4f4d\uff1a\u5bfc\u5f39\u8f66\u5f00\u542f\u3002 "
										+ "\u5bfc\u5f39\u8f66\u662f\u4e00\u79cd\u6027\u4ef7\u6bd4\u6781\u9ad8\u7684\u5355\u4f4d\u3002 \n";
					} else
					{
						text += "\n";
					}
					break;
				case 5:
					text += "\u65b0\u5355\u4f4d\uff1a\u9632\u7a7a\u70ae\u5f00\u542f\u3002 "
							+ "\u9632\u7a7a\u70ae\u5e94\u4ed8\u7a7a\u519b\u7684\u80fd\u529b\u662f\u65e0\u4ee5\u4f26\u6bd4\u7684\u3002 \n";
					break;
				case 6:
					text += "\u65b0\u5355\u4f4d\uff1a\u72d9\u51fb\u624b\u5f00\u542f\u3002 "
							+ "\u72d9\u51fb\u624b\u6781\u9ad8\u7684\u653b\u51fb\u529b\u548c\u5c04\u7a0b\u4f1a\u8ba9\u4f60\u7231\u4e0d\u91ca\u624b\u3002 \n";
					break;
				case 7:
					text += "\u65b0\u5355\u4f4d\uff1a\u6fc0\u5149\u70ae\u4e86\u5f00\u542f\u3002 "
							+ "\u6fc0\u5149\u70ae\u65e0\u89c6\u654c\u4eba\u62a4\u7532, \u6740\u4f24\u529b\u975e\u5e38\u4f18\u79c0\u3002 \n";
					break;
				case 8:
					text += "\u65b0\u5355\u4f4d\uff1a\u6d32\u9645\u5bfc\u5f39\u5f00\u542f\u3002 "
							+ "\u5b83\u7684\u653b\u51fb\u529b\u548c\u5c04\u7a0b\u53ea\u80fd\u7528\u6050\u6016\u6765\u5f62\u5bb9\u3002 \n";
					break;
				}
			}
			break;
		case 20:
			text = ImageLoader.readText("dialogues/dialogue_a_4_1.bmt");
			break;
		case 21:
			text = ImageLoader.readText("dialogues/dialogue_a_4_2.bmt");
			break;
		case 22:
			text = ImageLoader.readText("dialogues/dialogue_a_4_3.bmt");
			break;
		case 23:
			text = ImageLoader.readText("dialogues/dialogue_b_4_1.bmt");
			break;
		case 24:
			text = ImageLoader.readText("dialogues/dialogue_b_4_2.bmt");
			break;
		case 25:
			text = ImageLoader.readText("dialogues/dialogue_b_4_3.bmt");
			break;
		}
		// Pages are counted as the number of '\n' characters, so every page must end with a
		// newline; "[0](me)hi\n[1](girl)yo\n" gives 2 pages.
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				pageCount++; // 总对话框数量
			}
		}
		pageLines = new String[pageCount];
		pageBodies = new String[pageCount];
		pageSpeakers = new String[pageCount];
		pageWords = new String[pageCount][];
		pageLineCounts = new int[pageCount];
		// Each array has pageCount entries, so page i is found by its "[i]" marker with the
		// newline as end bound. The speaker is then read between "(" and ")", and the body after
		// ")".
		for (int i = 0; i < pageCount; i++)
		{
			if (i < pageLines.length)
			{
				pageLines[i] = ImageLoader.extract(text, "[" + i + "]", "\n", 0);
			}
			if (i < pageBodies.length)
			{
				pageBodies[i] = ImageLoader.extract(pageLines[i], ")", "", 0);
			}
			if (i < pageSpeakers.length)
			{
				pageSpeakers[i] = ImageLoader.extract(pageLines[i], "(", ")", 0);
			}
			if (i < pageWords.length)
			{ // 如果页数小于显示文本的数组
				// The body is wrapped by splitting on Balance.delimiter with a width of 182. The
				// number of resulting lines becomes the page's line count, which handleKey and
				// renderText use for scrolling.
				pageWords[i] = ImageLoader.split(pageBodies[i], Balance.delimiter, 182);
			}
			if (i < pageLineCounts.length)
			{ // 如果页数小于初始化的行数
				pageLineCounts[i] = pageWords[i].length; // 每页的行数等于字符串数组的个数
			}
		}
		// Speaker flags for the first page are set here, and nextPage sets them for later pages.
		// This needs at least one page. A tag other than the four known speakers leaves the flags
		// as they were.
		String speaker = pageSpeakers[0];
		if (speaker.equals("me"))
		{
			speakerMe = true;
			speakerSoldier = false;
			speakerGirl = false;
		} else if (speaker.equals("girl"))
		{
			speakerMe = false;
			speakerSoldier = false;
			speakerGirl = true;
		} else if (speaker.equals("soldier"))
		{
			speakerMe = false;
			speakerSoldier = true;
			speakerGirl = false;
		} else if (speaker.equals("empty"))
		{
			speakerMe = false;
			speakerSoldier = false;
			speakerGirl = false;
		}
		Balance.logger.log("Text loaded");
		Balance.logger.log("TotalPages : " + pageCount);
	}

	private void clearText ()
	{
		pageLines = null;
		pageBodies = null;
		pageSpeakers = null;
		pageWords = null;
	}

	private void clearImages ()
	{
		images = null;
	}

	/**
	 * Script 19 is never treated as empty. Each call on an "empty" page counts one tick, and a
	 * non-empty page resets the count. autoAdvance therefore depends on this being called every
	 * frame; calls made from handleKey count as ticks too.
	 */
	public final boolean isEmptyPage ()
	{
		if (scriptId != 19)
		{
			if (pageSpeakers[currentPage].equals("empty"))
			{
				emptyTicks++;
				return true; // 遇到空白页，累计停留时间
			} else
			{
				emptyTicks = 0;
			}
		}
		return false;
	}

	/**
	 * Once 9 ticks have been counted on an empty page, the count is cleared and the page advances.
	 */
	public final void autoAdvance ()
	{
		if (emptyTicks >= 9)
		{ // 剧情开头空白时间
			emptyTicks = 0;
			nextPage();
		}
	}

	/**
	 * currentPage may reach pageCount; renderText then draws nothing and handleKey reports the
	 * dialogue closed.
	 */
	public final void nextPage ()
	{
		// 跳到下一页
		currentPage++;
		if (currentPage < pageCount)
		{
			// 判断当前页的speaker
            String speaker = pageSpeakers[ currentPage ];
            if( speaker.equals( "me" ) ) {
                speakerMe = true;
                speakerSoldier = false;
                speakerGirl = false;
            }
            else if( speaker.equals( "girl" ) ) {
                speakerMe = false;
                speakerSoldier = false;
                speakerGirl = true;
            }
            else if( speaker.equals( "soldier" ) ) {
                speakerMe = false;
                speakerSoldier = true;
                speakerGirl = false;
            }
            else if( speaker.equals( "empty" ) ) {
                speakerMe = false;
                speakerSoldier = false;
                speakerGirl = false;
            }
		}
	}
}
