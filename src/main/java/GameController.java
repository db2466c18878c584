/*
 * Full-screen MIDP canvas that runs the game loop on its own thread and hands each frame's input,
 * logic and drawing to GameScreen, which gets a back reference through bindGame. Around that loop
 * it keeps UI state that other code reads: the current action set by setState, the laid-out text
 * pages, the music player and the purchase flag. Progress lives in GameProgress and is written to
 * and read from four RMS stores, whose byte layouts saveRecord and loadRecord must keep identical.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameController extends Canvas implements Runnable {

    /**
     * Set by setState; updateProgress reads it to recognise the second purchase page (29).
     */
    public static byte currentAction;
    public static byte pendingAction = -1;
    public static boolean actionBusy;
    public static boolean useFirstTips;

    public GameScreen screen;
    public GameProgress saveData;
    public boolean running;

    public int actionCount;
    public byte menuIndex;
    public byte menuItemCount;
    public boolean cinematicSkippable;

    public boolean musicEnabled;
    public boolean soundEnabled;
    public Player musicPlayer;

    public boolean purchased;
    public int chapter;
    public boolean chapterDone;

    // 文字页: pageLines[页][行]
    public String[][] pageLines;
    public int pageCount;
    public int scrollIndex;
    public int textOffset;
    public int linesPerPage;
    public int maxLineWidth;
    public int boxX;
    public int boxY;
    public int boxHeight;

    /**
     * Records 1 to 4 are loaded before the screen is created and bound, so GameScreen starts from
     * the saved values; running is set before the thread starts, otherwise run would exit at once.
     */
    public GameController() {
        setFullScreenMode(true);
        this.saveData = new GameProgress();
        for (byte kind = 1; kind <= 4; kind++) {
            loadRecord(kind);
        }
        this.screen = new GameScreen();
        this.screen.bindGame(this);
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Fixed-rate loop: each frame reads input, advances the game, then paints. The frame budget is
     * 1000 / Balance.getTimeScale() ms; at 20 that is 50 ms, so a frame that took 30 ms sleeps 20
     * ms, and a frame over budget starts the next one at once. Clearing running ends the thread
     * after the current frame.
     */
    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.screen.handleInput();
            this.screen.tick();
            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the next
            // input is read.
            serviceRepaints();
            long wait = 1000 / Balance.getTimeScale()
                    - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt only cuts short this frame's wait; the loop goes on.
                    Balance.logger.log("tick interrupted");
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        this.screen.renderFrame(g);
    }

    // 数字键按字母键处理: 0 m, 2 t, 4 f, 5 g, 6 h, 7 v, 8 b
    private static final int[] DIGIT_KEYS = {109, 49, 116, 51, 102, 103, 104, 118, 98, 57};

    /**
     * Digit keys are looked up in DIGIT_KEYS by their offset from KEY_NUM0, which relies on MIDP's
     * consecutive codes for 0 to 9; every other code, the directional ones included, passes
     * through unchanged.
     */
    private static int letterKey(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? DIGIT_KEYS[keyCode - KEY_NUM0] : keyCode;
    }

    protected final void keyPressed(int keyCode) {
        // Only the latest code is kept, so a second press before GameScreen consumes the value
        // overwrites the first.
        this.screen.keyCode = letterKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.screen.releasedKey = letterKey(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        this.screen.setPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.screen.setPointerReleased(x, y);
    }

    /**
     * Called when the canvas leaves the screen: the game pauses and the music stops, but the
     * player is kept so that startMedia can resume it.
     */
    protected final void hideNotify() {
        this.screen.paused = true;
        stopMedia((byte) 1);
    }

    /**
     * Entering a state resets its frame counter, the cursor and the screen's idle and
     * confirm/cancel flags, so input left from the old state can't act in the new one. States not
     * listed keep the previous menuItemCount. For 8 the cursor starts at the saved stage target,
     * and mapState is chosen in this priority: a finished campaign (3), a pending promotion notice
     * (2), otherwise the plain map (0).
     */
    public final void setState(byte state) {
        currentAction = state;
        this.actionCount = 0;
        this.menuIndex = 0;
        this.screen.idleCounter = 0;
        this.screen.confirmed = false;
        this.screen.cancelled = false;
        switch (state) {
        case 2:
            this.menuItemCount = 6;
            break;
        case 3:
        case 4:
        case 20:
        case 21:
            this.menuItemCount = 2;
            break;
        case 24:
            this.menuItemCount = 3;
            break;
        case 8:
            this.menuIndex = this.saveData.getStageTarget();
            if (this.saveData.finished) {
                this.screen.mapState = 3;
            } else if (this.screen.promotionNotice != null) {
                this.screen.mapState = 2;
            } else {
                this.screen.mapState = 0;
            }
            break;
        }
    }

    // 文字页的排版: 1 帮助, 2 关于, 8 读取, 9 购买, 4 购买之后
    public final void layoutPage(byte kind) {
        // Each kind loads its text resource, wraps it to width pixels and places the text box;
        // help becomes three pages, taken from the sections between its tags and the next "!!".
        // The shared tail resets scrolling, works out how many lines fit (a 150-pixel box with a
        // 15-pixel font holds 10) and measures the widest line over all pages.
        String text;
        int width = 280;
        switch (kind) {
        case 1:
            text = ImageLoader.readText("info_help.bmt");
            width = 169;
            this.pageLines = new String[3][];
            this.pageLines[0] = ImageLoader.splitLines(ImageLoader.extract(text, "[Explain]", "!!", 0), Balance.font, width);
            this.pageLines[1] = ImageLoader.splitLines(ImageLoader.extract(text, "[Control]", "!!", 0), Balance.font, width);
            this.pageLines[2] = ImageLoader.splitLines(ImageLoader.extract(text, "[Tips]", "!!", 0), Balance.font, width);
            this.boxX = 55;
            this.boxY = 45;
            this.boxHeight = 150;
            break;
        case 2:
            text = ImageLoader.readText("info_about.bmt");
            this.pageLines = new String[1][];
            this.pageLines[0] = ImageLoader.splitLines(text, Balance.font, width);
            this.boxX = 20;
            this.boxY = 20;
            this.boxHeight = 190;
            break;
        case 8:
            text = ImageLoader.readText("info_loading.bmt");
            width = 240;
            this.pageLines = new String[1][];
            this.pageLines[0] = ImageLoader.splitLines(text, Balance.font, width);
            this.boxX = 160;
            this.boxY = 40;
            this.boxHeight = 140;
            break;
        case 4:
        case 9:
            // 每个购买章节一页, 只有章节0 "开启关卡"
            text = ImageLoader.readText("info_buy.bmt");
            this.pageLines = new String[1][];
            this.pageLines[0] = ImageLoader.splitLines(ImageLoader.extract(text, kind == 9 ? "[Buy]" : "[Bought]", "!!", 0), Balance.font, width);
            this.boxX = 20;
            this.boxY = 20 + Balance.fontHeight;
            // The box starts one font height down and is shortened by two font heights plus 30
            // pixels, e.g. 240 - 30 - 30 = 180 for a 15-pixel font.
            this.boxHeight = 240 - 2 * Balance.fontHeight - 30;
            break;
        }
        this.pageCount = this.pageLines.length;
        this.scrollIndex = 0;
        this.textOffset = 0;
        this.linesPerPage = this.boxHeight / Balance.fontHeight;
        this.maxLineWidth = 0;
        for (int p = 0; p < this.pageLines.length; p++) {
            for (int i = 0; i < this.pageLines[p].length; i++) {
                if (Balance.font.stringWidth(this.pageLines[p][i]) > this.maxLineWidth) {
                    this.maxLineWidth = Balance.font.stringWidth(this.pageLines[p][i]);
                }
            }
        }
    }

    /**
     * Frees the wrapped lines; pageCount and scrolling go back to 0.
     */
    public final void clearPages() {
        this.pageLines = null;
        this.pageCount = 0;
        this.scrollIndex = 0;
        this.textOffset = 0;
    }

    // 声音: 通道1是音乐; 曲目 1 片头, 3 世界地图, 4 战斗
    public final void playMedia(byte channel, byte track) {
        // Builds a looping MIDI player from /sound/music<track>.mid, realized and prefetched ahead
        // of time; it makes no sound until startMedia is called. A failure is only logged.
        switch (channel) {
        case 1:
            try {
                this.musicPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream("/sound/music" + track + ".mid"), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                this.musicPlayer.setLoopCount(-1);
            } catch (Exception e) {
                Balance.logger.log("music " + track + ": " + e);
            }
            break;
        }
    }

    public final void startMedia(byte channel) {
        switch (channel) {
        case 1:
            // Plays only when music is enabled and a player exists, so a disabled setting or a
            // failed load stays silent.
            if (this.musicEnabled && this.musicPlayer != null) {
                try {
                    this.musicPlayer.start();
                } catch (Exception e) {
                    Balance.logger.log("music start: " + e);
                }
            }
            break;
        }
    }

    public final void stopMedia(byte channel) {
        switch (channel) {
        case 1:
            if (this.musicPlayer != null) {
                try {
                    this.musicPlayer.stop();
                } catch (Exception e) {
                    Balance.logger.log("music stop: " + e);
                }
            }
            break;
        }
    }

    public final void releaseMedia(byte channel) {
        switch (channel) {
        case 1:
            // Closing frees the player's resources; nulling it makes later start and stop calls
            // skip it until playMedia builds a new one.
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
                this.musicPlayer = null;
            }
            break;
        }
    }

    // 存档 (RMS "save" + kind): 1 战役, 2 排行榜, 3 已购买, 4 已读开场对话
    public final void saveRecord(byte kind) {
        // Each kind is serialised into memory first, then stored as the single record of store
        // "save"+kind: a new store receives it through addRecord as record 1, and later saves
        // overwrite record 1. Array lengths are not written, so loadRecord depends on the same
        // GameProgress array sizes, and the field order here must match it exactly. The store is
        // closed even when writing fails; any error is logged and that save is skipped.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (kind) {
            case 1:
                out.writeBoolean(this.saveData.active);
                out.writeInt(this.saveData.score);
                out.writeByte(this.saveData.stage);
                for (int i = 0; i < this.saveData.buttons.length; i++) {
                    out.writeBoolean(this.saveData.buttons[i]);
                }
                for (int i = 0; i < this.saveData.slots.length; i++) {
                    out.writeByte(this.saveData.slots[i]);
                }
                out.writeInt(this.saveData.enemyHealthPerWave);
                out.writeInt(this.saveData.enemyBaseHealth);
                out.writeInt(this.saveData.killReward);
                out.writeInt(this.saveData.startingGold);
                out.writeBoolean(this.saveData.hardUnlocked);
                break;
            case 2:
                for (int i = 0; i < this.saveData.highScores.length; i++) {
                    out.writeInt(this.saveData.highScores[i]);
                }
                for (int i = 0; i < this.saveData.highMoves.length; i++) {
                    out.writeInt(this.saveData.highMoves[i]);
                }
                break;
            case 3:
                out.writeBoolean(this.purchased);
                break;
            case 4:
                out.writeBoolean(this.saveData.finished);
                break;
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + kind, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            Balance.logger.log("save " + kind + ": " + e);
        }
    }

    public final void loadRecord(byte kind) {
        try {
            // Opening with create set to false makes a kind that was never saved throw, so the
            // defaults stay. The record is copied out before the store closes and is parsed
            // afterwards. A short record throws part-way: the fields read so far keep their new
            // values and the rest stay unchanged.
            RecordStore store = RecordStore.openRecordStore("save" + kind, false);
            DataInputStream in;
            try {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
            switch (kind) {
            case 1:
                this.saveData.active = in.readBoolean();
                this.saveData.score = in.readInt();
                this.saveData.stage = in.readByte();
                for (int i = 0; i < this.saveData.buttons.length; i++) {
                    this.saveData.buttons[i] = in.readBoolean();
                }
                for (int i = 0; i < this.saveData.slots.length; i++) {
                    this.saveData.slots[i] = in.readByte();
                }
                this.saveData.enemyHealthPerWave = in.readInt();
                this.saveData.enemyBaseHealth = in.readInt();
                this.saveData.killReward = in.readInt();
                this.saveData.startingGold = in.readInt();
                this.saveData.hardUnlocked = in.readBoolean();
                break;
            case 2:
                for (int i = 0; i < this.saveData.highScores.length; i++) {
                    this.saveData.highScores[i] = in.readInt();
                }
                for (int i = 0; i < this.saveData.highMoves.length; i++) {
                    this.saveData.highMoves[i] = in.readInt();
                }
                break;
            case 3:
                this.purchased = in.readBoolean();
                break;
            case 4:
                this.saveData.finished = in.readBoolean();
                break;
            }
        } catch (Exception e) {
            // 没有存档: 保留初始值
            Balance.logger.log("load " + kind + ": " + e);
        }
    }

    // 购买
    public final void startTipThread() {
        // State 4 is set before the thread starts, so a 1 left from an earlier run is not taken as
        // success by updateProgress.
        TipThread.state = 4;
        new TipThread().start();
    }

    // 购买页每帧: 第二页(29)的短信发送成功才开启游戏, 第一页的只通向第二页
    public final void updateProgress() {
        // Polled every frame: success counts only on action 29, and chapterDone makes the purchase
        // flag save once rather than every frame.
        if (TipThread.state == 1 && !this.chapterDone && currentAction == 29) {
            this.purchased = true;
            saveRecord((byte) 3);
            this.chapterDone = true;
        }
    }

    // 离开购买页, 回到主菜单
    public final void enterChapter() {
        this.screen.enterState((byte) 2);
    }

    // 付费之后进入游戏
    public final void leaveChapter() {
        this.screen.enterState((byte) 3);
    }

    public final void openUrl(String url) {
        try {
            // Passes the URL to the MIDlet's platformRequest; errors are logged and ignored.
            _Project.instance.platformRequest(url);
        } catch (Exception e) {
            Balance.logger.log("url: " + e);
        }
    }
}
