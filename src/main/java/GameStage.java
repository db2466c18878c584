/*
 * Runs one battle of a grid-based tower-defence game on a 320x240 screen. It loads the stage's map
 * and images, keeps the lists of towers, enemies, projectiles, effects and birds, and routes each
 * tick, paint and key press through a screen state machine held in static fields. Set-up needs
 * setStage first, the three image loaders before createSprites, createSprites before bindSprites,
 * and loadStageMap before initMap, because each step reads what an earlier one built and paint and
 * tick use those fields without null checks. In play the cursor moves over 32-pixel tiles, the
 * build list and placement sub-mode add units whose tiles get an occupancy attribute, and the
 * tower panel sells or upgrades them, with all gold and population going through the shared
 * Economy. Unit selection before the battle decides which units can be built and frees the images
 * of the rest, while the win, lose and pause screens hand control back to the canvas and the save
 * data.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance runs one battle, but stage, screen, prevScreen and subScreen are static, so they
 * are shared by all instances and keep their values when a new GameStage is built. Inside this
 * class, setStage, setScreen and setSubScreen are the only writers of those four fields.
 */
public final class GameStage {
    /**
     * The canvas switches the whole application into other states through enterState, nextState
     * and returnState when a stage is left, restarted, lost or won.
     */
    private GameScreen canvas;
    public GameController game;
    /**
     * While true, the wave manager, crate drops and bird spawns are not ticked, and each key is
     * offered to the tutorial overlay before any screen handler sees it.
     */
    public boolean tutorialShown;
    private TutorialOverlay tutorial;
    /**
     * Direction of the held arrow key: 0 none, 1 up, 2 down, 3 left, 4 right. The first press in
     * play sets it and any key release clears it, so a second direction key has no effect until
     * the first is released.
     */
    private byte scrollDir;
    /**
     * Ticks since the held key went down. tickPlay starts repeating the move once this reaches 5,
     * and resets it to 0 on every tick where no key is held.
     */
    private int scrollTicks;
    /**
     * Remaining base lives, reset to 20 by setStage. loseLives removes them and opens the lose
     * screen once they run out.
     */
    private int lives;
    /**
     * One x,y pixel pair for each of stages 0 to 7.
     */
    public static final int[][] stagePositions = {{179, 23}, {146, 31}, {106, 47}, {78, 65}, {80, 96}, {103, 127}, {155, 133}, {113, 83}};
    /**
     * Current stage index, 0 to 8. Stage 8 is a separate mode: it rewrites the enemy and gold
     * tuning, shows moves instead of score, hides the wave total, and sells population capacity on
     * the star key.
     */
    public static byte stage;
    /**
     * Active screen code: 0 play, 1 unit selection, 2 build list, 3 tower panel, 4 lose, 5 win, 9
     * pause menu, 10 crate tutorial, 11 population purchase. setScreen ignores every other value,
     * so no other code is ever stored.
     */
    private static byte screen;
    /**
     * The screen that was active before the last accepted setScreen call. The menu's Continue
     * entry returns to it.
     */
    private static byte prevScreen;
    /**
     * Play sub-mode. In 0 the tile cursor moves and opens panels; in 1 a ghost of the unit picked
     * in the build list follows the cursor until it is placed or cancelled.
     */
    private static byte subScreen;
    /**
     * Top-left corner of the 320x240 view, in map pixels. It only ever changes in 32-pixel steps
     * from 0, so it stays on the tile grid.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Map-pixel position of the top-left corner of the tile under the cursor. It starts at (160,
     * 96) and moves in 32-pixel steps, so cursorX/32 and cursorY/32 give its tile column and row.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Value of game.actionCount when the minimap started opening or closing. updateMinimapAnim
     * measures the transition from it.
     */
    private int animStartTick;
    /**
     * These shifts centre the minimap, drawn at 2 pixels per tile, in the 80x80 box that starts at
     * (5, 20). An offset of 40 - cols puts the map's middle at x=45; for example, a 30-column map
     * gets offset 10 and spans x=15 to 75.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Index 0 to 11 in the 4x3 unit grid of the selection screen. The column is index % 4 and the
     * row is index / 4.
     */
    private byte arsenalCursor;
    /**
     * Position in the selection screen's top row: 0 to 5 are the unit slots and 6 is the OK
     * button.
     */
    private byte slotCursor;
    /**
     * Focused entry in the pause menu. optionCount is how many entries up and down wrap over: 5
     * for the main list and 2 for the options page.
     */
    private byte optionCursor;
    private byte optionCount;
    /**
     * Help viewer state: the page (0 to 2), the index of the first visible line, and how many
     * lines fit in the 155-pixel text area.
     */
    private byte helpPage;
    private byte helpScroll;
    private byte helpLines;
    /**
     * Unit id held by each equipment slot, or -1 when the slot is empty. Only the first
     * getSlotCount() entries are usable; the rest are drawn locked.
     */
    private byte[] slotUnits;
    /**
     * One flag per unit id, true while that unit sits in some slot. The selection handler keeps it
     * in step with slotUnits, so a unit can occupy at most one slot.
     */
    private boolean[] unitChosen;
    /**
     * Units offered in the build list during play. They are packed in ascending unit id when OK is
     * confirmed, and the remaining entries are padded with -1.
     */
    private byte[] loadout;
    /**
     * True while the cursor is on the top slot row. False while it is in the unit grid, choosing
     * what goes into the slot at slotCursor.
     */
    private boolean selectingSlot;
    /**
     * Focused cell 0 to 5 in the build list's 2x3 grid, stored as column + row * 2.
     */
    private byte loadoutCursor;
    /**
     * Focused entry of the tower panel: 0 sell, 1 upgrade, 2 information.
     */
    private byte sellCursor;
    /**
     * Range in tiles of the unit being placed. It sizes the range overlay drawn under the
     * placement ghost.
     */
    private byte placementRange;
    /**
     * Each popup flag keeps its message box on screen until its timer reaches 10, then both are
     * cleared. The timers advance once per paint call, not per tick.
     */
    private boolean notEnoughGold;
    private boolean notAvailable;
    private boolean alreadySelected;
    private byte notEnoughTimer;
    private byte notAvailTimer;
    private byte alreadySelectedTimer;
    private boolean popLimitShown;
    private byte popLimitTimer;
    /**
     * While true, the ready prompt is drawn and every key goes to handleConfirmKey instead of the
     * screen handler.
     */
    private boolean confirmPrompt;
    /**
     * Counter handed to GameScreen.drawWrappedText. Each paint that draws wrapped text increments
     * it, and the key handlers reset it to 0 so that a newly focused text starts from its
     * beginning.
     */
    private int textScroll;
    /**
     * Toggled by key 118 in play. When set, the current wave's enemy statistics are drawn in a
     * panel.
     */
    private boolean showWaveInfo;
    /**
     * Copied from saveData.hasLevelUp() on each play tick.
     */
    public boolean levelUp;
    /**
     * Red screen flash shown after the base loses lives. flashTick counts the paint calls since
     * the flash started, up to 10.
     */
    private boolean flashActive;
    private byte flashTick;
    /**
     * Pause menu page: 0 main list, 1 restart confirmation, 2 quit confirmation, 3 help viewer, 4
     * options.
     */
    private byte menuState;
    /**
     * Live game objects, painted each frame in a fixed order. The towers list also holds supply
     * crates, stored as towers of kind 12.
     */
    public ObjectList towers;
    public ObjectList enemies;
    public ObjectList bullets;
    public ObjectList effects;
    /**
     * Created by initMap once the map exists. Its update() result is stored in waveCountdown.
     */
    public EnemyWaveManager wave;
    public Economy economy;
    /**
     * crateTimer counts play ticks up to crateInterval and stops there. spawnBonusCrate drops a
     * crate when the two values are equal.
     */
    private int crateTimer;
    private int crateInterval;
    /**
     * birdTimer counts play ticks, and a bird spawns once it reaches birdInterval.
     */
    private int birdTimer;
    private int birdInterval;
    /**
     * Play ticks since the tip ticker last restarted. paintTipBar turns this into the text's x
     * position.
     */
    private int tipsTimer;
    /**
     * Last value returned by wave.update(). paintWaveWarning reads it to show the countdown and
     * the fifth-wave warning.
     */
    private int waveCountdown;
    private Image buttonMenuImg;
    private Image buttonBuildImg;
    /**
     * Grid icons indexed by unit id. Only unlocked units get an icon; locked ones stay null and
     * are drawn with the lock image instead.
     */
    private Image[] unitImages;
    private Image statusBarImg;
    private Image shadowImg;
    private Image selectorRedImg;
    private Image selectorBlueImg;
    private Image selectorGreenImg;
    private Sprite selectorGreenSprite;
    private SpriteAnimator selectorAnim;
    private Image frameImg;
    private Sprite frameSprite;
    private SpriteAnimator frameAnim;
    private Image hpAndScoreImg;
    private Image monitorImg;
    private Image lockImg;
    private Image okImg;
    private Sprite okSprite;
    private SpriteAnimator okAnim;
    private Image uncertainImg;
    private Image[] mapImages;
    public TileMapRenderer map;
    private Image mapFrameImg;
    private Sprite mapFrameSprite;
    private SpriteAnimator mapFrameAnim;
    private Image statusBarUp1Img;
    private Image statusBarUp2Img;
    private Image mapCursorImg;
    public Sprite mapCursorSprite;
    private SpriteAnimator mapCursorAnim;
    public Image fireRangeImg;
    private Image updatingImg;
    private Image updateImg;
    private Image levelImg;
    private Image rankImg;
    private Image sellImg;
    private Image infoImg;
    private Image teleporterImg;
    private Image parachuteImg;
    public Sprite teleporterSprite;
    public Sprite parachuteSprite;
    private Image buildingImg;
    public Sprite buildingSprite;
    public Sprite updatingSprite;
    public Sprite levelSprite;
    private Image statusBar02Img;
    private Image flyingPuppyImg;
    private Sprite flyingPuppySprite;
    private SpriteAnimator flyingPuppyAnim;
    private Image puppyAppearImg;
    private Sprite puppyAppearSprite;
    private SpriteAnimator puppyAppearAnim;
    public Image numberImg;
    public Image yellowNumberImg;
    public Image plusImg;
    /**
     * Full tower images indexed by unit id. releaseUnusedTowers nulls the entries of units not
     * chosen for this stage. Image 9 also supplies the rocket projectile frames.
     */
    private Image[] towerImages;
    private Image[] projImages;
    private Image[] explodeImages;
    public Image enemyStopImg;
    public Image enemySlowdownImg;
    public Image gameEndImg;
    public Image menuContinueImg;
    public Image menuRestartImg;
    public Image menuHelpImg;
    public Image menuOptionsImg;
    public Image menuQuitImg;
    public Image menuCursorImg;
    public Image upArrowImg;
    public Image downArrowImg;
    public Image leftArrowImg;
    public Image rightArrowImg;
    public Sprite[] towerSprites;
    public Sprite[] projSprites;
    public Sprite[] explodeSprites;
    public Sprite enemyStopSprite;
    public Sprite enemySlowdownSprite;
    public Sprite gameEndSprite;
    private SpriteAnimator placementAnim;
    private SpriteAnimator previewAnim;
    private SpriteAnimator backdropAnim;
    /**
     * The tower that the cursor actions work on. tickPlay sets it to the first tower whose
     * selected flag is set, and leaves it unchanged when no tower is selected.
     */
    private Tower selectedTower;
    private Image stageSelectImg;
    private Sprite stageSelectSprite;
    private SpriteAnimator stageSelectAnim;
    private Image priceImg;
    private Image largeNumbersImg;
    /**
     * Name images indexed by unit id, drawn above the unit preview.
     */
    private Image[] towerTextImgs;
    private Image[] birdImgs;
    private Sprite[] birdSprites;
    /**
     * Birds flying over the map. spawnBird adds them.
     */
    public ObjectList birds;
    private Image flagImg;
    /**
     * Help text read from info_help.bmt. helpSections holds its three sections, and helpPages
     * holds those sections after ImageLoader.splitLines has wrapped them to width 169.
     */
    private String helpText;
    private String[] helpSections;
    private String[][] helpPages;
    /**
     * Tip strings in shuffled order, joined into tipsText for the scrolling ticker. tipsWidth is
     * the pixel width of that text, and tipsScrollLimit is the number of ticks one full pass takes
     * at tipsSpeed pixels per tick.
     */
    private String[] tips;
    private String tipsText;
    private int tipsWidth;
    private int tipsScrollLimit;
    private int tipsSpeed;
    private Image pressFiveImg;
    private Sprite pressFiveSprite;
    private SpriteAnimator pressFiveAnim;
    private Image buyPopulationImg;
    private Sprite buyPopulationSprite;
    private SpriteAnimator buyPopulationAnim;

    /**
     * Starts on stage 0. setStage builds the economy, object lists, selection state and tip
     * ticker, so only images, sprites and the map are left to the loader methods.
     */
    public GameStage(GameScreen canvas, GameController game) {
        this.canvas = canvas;
        this.game = game;
        setStage((byte) 0);
        Balance.logger.log("stageMachine created.");
    }

    /**
     * Resets all per-battle state for the given stage and opens the unit selection screen. It must
     * run before loadMenuImages, createSprites, bindSprites and loadStageMap, because each of
     * those branches on stage.
     */
    public final void setStage(byte newStage) {
        // Logs the stage being left, since the field is only assigned afterwards.
        Balance.logger.log("currentStage : " + stage);
        stage = newStage;
        // Stage 8 overwrites these save-data tuning values before the Economy is built below.
        // paintWaveInfo later reads the enemy health and kill reward values back from saveData.
        if(stage == 8) {
            this.game.saveData.enemyBaseHealth = 40;
            this.game.saveData.killReward = 50;
            this.game.saveData.enemyHealthPerWave = 8;
            this.game.saveData.startingGold = 280;
        }

        // A fresh Economy is built for each stage, and initStats runs before the HUD reads any
        // gold or population.
        this.economy = new Economy(this);
        this.economy.initStats();
        // Opens unit selection in browsing sub-mode; setScreen(1) also resets the text scroll.
        this.setScreen(1);
        this.setSubScreen(0);
        // Rebuilds the selection state: twelve unit flags, six slots and six build-list entries,
        // with the cursor on the first slot of the top row.
        this.unitChosen = new boolean[12];
        this.slotUnits = new byte[6];
        this.loadout = new byte[6];
        this.arsenalCursor = 0;
        this.slotCursor = 0;
        this.selectingSlot = true;
        for(int i = 0; i < 12; ++i) {
            this.unitChosen[i] = false;
        }

        for(int i = 0; i < this.slotUnits.length; ++i) {
            this.slotUnits[i] = -1;
        }

        // From save stage 1 on, the slots saved by the last confirmed selection are restored and
        // their units marked as chosen. Saved ids must lie in 0 to 11, and getSlotCount() must be
        // at most 6, or the array writes below fail.
        if(this.game.saveData.stage >= 1) {
            for(int i = 0; i < this.game.saveData.getSlotCount(); ++i) {
                this.slotUnits[i] = this.game.saveData.slots[i];
                if(this.slotUnits[i] >= 0) {
                    this.unitChosen[this.slotUnits[i]] = true;
                }
            }
        }

        for(int i = 0; i < this.loadout.length; ++i) {
            this.loadout[i] = -1;
        }

        // New lists are made for every stage, so no towers, enemies, bullets or effects from an
        // earlier battle carry over.
        this.towers = new ObjectList();
        this.enemies = new ObjectList();
        this.bullets = new ObjectList();
        this.effects = new ObjectList();
        this.cameraX = 0;
        this.cameraY = 0;
        // The cursor starts 5 tiles right of and 3 tiles below the view's top-left corner.
        this.cursorX = 160 + this.cameraX;
        this.cursorY = 96 + this.cameraY;
        this.lives = 20;
        this.notEnoughGold = false;
        this.popLimitShown = false;
        this.notEnoughTimer = 0;
        this.popLimitTimer = 0;
        this.waveCountdown = 0;
        this.confirmPrompt = false;
        this.notAvailable = false;
        this.notAvailTimer = 0;
        this.flashActive = false;
        this.flashTick = 0;
        this.alreadySelected = false;
        this.alreadySelectedTimer = 0;
        this.textScroll = 0;
        // Crates only exist from save stage 1 onward, or on stage 8. When neither holds,
        // crateInterval keeps its old value, which has no effect because tickPlay guards both
        // crate spawning and crateTimer with the same condition.
        if(this.game.saveData.stage >= 1 || stage == 8) {
            this.crateInterval = 900 + ImageLoader.random(200);
        }

        // The first bird comes after 100 ticks plus a random extra. Later birds use the longer
        // 300-plus interval that spawnBird sets.
        this.birdInterval = 100 + ImageLoader.random(100);
        this.birds = new ObjectList();
        this.showWaveInfo = false;
        this.levelUp = false;
        // The ticker moves 3 pixels per play tick.
        this.tipsSpeed = 3;
        this.tips = new String[16];
        this.tips[0] = "\u5149\u6807\u5728\u5355\u4f4d\u4e0a\u70b9\u51fb5\u952e/\u4e2d\u952e\u53ef\u4ee5\u6253\u5f00\u5355\u4f4d\u64cd\u4f5c\u9762\u677f\uff0c\u53ef\u4ee5\u8fdb\u884c\u5347\u7ea7\u6216\u51fa\u552e\u7b49\u64cd\u4f5c";
        this.tips[1] = "\u5355\u4f4d\u5347\u7ea7\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u653b\u51fb\u529b\uff0c\u653b\u51fb\u901f\u5ea6\u548c\u4e00\u4e9b\u5176\u4ed6\u6548\u679c";
        this.tips[2] = "\u70b9\u51fb0\u952e\u53ef\u4ee5\u6253\u5f00\u5173\u95ed\u5c0f\u5730\u56fe";
        this.tips[3] = "\u6bcf\u7b2c\u4e94\u6ce2\u654c\u4eba\u4e3a\u7a7a\u4e2d\u5355\u4f4d";
        this.tips[4] = "\u5766\u514b\u548c\u69b4\u5f39\u5175\u65e0\u6cd5\u653b\u51fb\u7a7a\u4e2d\u5355\u4f4d";
        this.tips[5] = "\u70b9\u51fb7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u654c\u4eba\u4fe1\u606f";
        this.tips[6] = "\u5f00\u5c40\u4e00\u4e2a\u673a\u67aa\u5175\u548c\u4e00\u4e2a\u69b4\u5f39\u5175\u4f1a\u6bd4\u8f83\u7a33";
        this.tips[7] = "\u5355\u4f4d\u6700\u597d\u653e\u7f6e\u5728\u53ef\u4ee5\u591a\u6b21\u6253\u51fb\u654c\u4eba\u7684\u4f4d\u7f6e";
        this.tips[8] = "\u7729\u6655\u548c\u51cf\u901f\u5355\u4f4d\u914d\u5408\u9762\u6740\u5355\u4f4d\u6548\u679c\u975e\u5e38\u597d";
        this.tips[9] = "\u72d9\u51fb\u624b\u7684\u79d2\u6740\u6982\u7387\u5e76\u4e0d\u662f\u592a\u9ad8\uff0c\u4e0d\u53ef\u8fc7\u5206\u4f9d\u8d56";
        this.tips[10] = "\u9632\u7a7a\u70ae\u7684\u5bf9\u7a7a\u6548\u679c\u65e0\u4e0e\u4f26\u6bd4";
        this.tips[11] = "\u8865\u7ed9\u7269\u8d44\u7684\u964d\u843d\u5730\u70b9\u53ef\u4ee5\u5728\u5c0f\u5730\u56fe\u67e5\u770b";
        this.tips[12] = "\u957f\u65f6\u95f4\u4e0d\u62fe\u53d6\u8865\u7ed9\u7269\u8d44\u4f1a\u81ea\u52a8\u9500\u6bc1";
        this.tips[13] = "\u5355\u4f4d\u552e\u4ef7\u662f\u7d2f\u8ba1\u6295\u5165\u768450%\u91d1\u989d";
        this.tips[14] = "\u529f\u52cb\u8d8a\u9ad8\u519b\u8854\u8d8a\u9ad8\uff0c\u519b\u8854\u53ef\u4ee5\u8ba9\u4f60\u62e5\u6709\u66f4\u591a\u4eba\u53e3\u548c\u53ef\u540c\u65f6\u652f\u914d\u5355\u4f4d";
        this.tips[15] = "\u602a\u7269\u5bf9\u51fa\u53e3\u7684\u4f24\u5bb3\u5e76\u4e0d\u4e00\u6837\uff0c\u6709\u7684\u662f1\u70b9\uff0c\u6709\u7684\u662f2\u70b9";
        // Swaps each position with a randomly chosen one, so the tips appear in a different order
        // each stage.
        for(int i = 0; i < this.tips.length; ++i) {
            int other = ImageLoader.random(this.tips.length);
            String swap = this.tips[other];
            this.tips[other] = this.tips[i];
            this.tips[i] = swap;
        }

        this.tipsText = "";
        // A run of spaces after every tip keeps neighbouring tips apart on the ticker and leaves
        // blank space after the last one.
        for(int i = 0; i < this.tips.length; ++i) {
            this.tipsText += this.tips[i] + "                 ";
        }

        this.tipsWidth = Balance.font.stringWidth(this.tipsText);
        // The text starts at x=320 and moves tipsSpeed pixels per tick. After this many ticks it
        // has moved width + 120 pixels, which puts its end (the trailing spaces) at x=200. For
        // example, a 3000-pixel text gives (3000+120)/3 = 1040 ticks before paintTipBar restarts
        // it.
        this.tipsScrollLimit = (this.tipsWidth + 120) / this.tipsSpeed;
    }

    /**
     * Switches to a screen code and runs its entry set-up. Every handled case first stores the
     * current code in prevScreen. Codes 6 to 8, and any other value not listed, are ignored and
     * leave both fields unchanged.
     */
    private void setScreen(int newScreen) {
        switch(newScreen) {
            case 0: {
                prevScreen = screen;
                screen = 0;
                return;
            }
            case 1: {
                prevScreen = screen;
                screen = 1;
                this.textScroll = 0;
                return;
            }
            case 2: {
                prevScreen = screen;
                screen = 2;
                // The build list's preview follows the focused entry. Here it is rebuilt only for
                // cursor positions 0 to 4 that hold a unit; handleLoadoutKey rebuilds it on every
                // key.
                if(this.loadoutCursor < 5 && this.loadout[this.loadoutCursor] >= 0) {
                    this.previewAnim = new SpriteAnimator(this.towerSprites[this.loadout[this.loadoutCursor]]);
                }

                this.textScroll = 0;
                return;
            }
            case 3: {
                prevScreen = screen;
                screen = 3;
                // The tower panel always opens with Upgrade focused.
                this.sellCursor = 1;
                this.textScroll = 0;
                return;
            }
            case 4: {
                prevScreen = screen;
                screen = 4;
                // Animation 0 of the end backdrop is the lose intro. tickLoseWait switches to the
                // looping animation 2 once the intro finishes.
                this.backdropAnim.setAnimation(0);
                return;
            }
            case 5: {
                prevScreen = screen;
                screen = 5;
                // Animation 1 is the win intro, and tickWinWait follows it with animation 3.
                this.backdropAnim.setAnimation(1);
                return;
            }
            case 9: {
                prevScreen = screen;
                screen = 9;
                // Opening the menu always lands on the main list's first entry, with help page 0
                // scrolled to the top.
                this.optionCount = 5;
                this.optionCursor = 0;
                this.helpPage = 0;
                this.helpScroll = 0;
                // The number of whole help lines that fit in 155 pixels; a 16-pixel font gives 9.
                this.helpLines = (byte)(155 / Balance.fontHeight);
                this.menuState = 0;
                this.backdropAnim.setAnimation(4);
                this.backdropAnim.setAnimation(4);
                return;
            }
            case 10: {
                prevScreen = screen;
                screen = 10;
                // menuIndex is the tutorial page and actionCount counts the ticks spent on it.
                // paintTutorial waits 5 ticks before showing the text.
                this.game.menuIndex = 0;
                this.game.actionCount = 0;
                return;
            }
            case 11: {
                prevScreen = screen;
                screen = 11;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only 0 and 1 are accepted; any other value leaves subScreen as it was.
     */
    private void setSubScreen(int newSubScreen) {
        switch(newSubScreen) {
            case 0: {
                subScreen = 0;
                return;
            }
            case 1: {
                subScreen = 1;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Changes the pause-menu page. Pages 1 and 2 keep the main list's cursor and count, and
     * returning with setMenuState(0) resets them anyway. Page 3 sets optionCount to 0 because help
     * scrolls on its own, and page 4 has two options.
     */
    private void setMenuState(byte state) {
        switch(state) {
            case 0: {
                this.menuState = 0;
                this.optionCount = 5;
                this.optionCursor = 0;
                return;
            }
            case 1: {
                this.menuState = 1;
                return;
            }
            case 2: {
                this.menuState = 2;
                return;
            }
            case 3: {
                this.menuState = 3;
                this.optionCount = 0;
                this.optionCursor = 0;
                this.helpScroll = 0;
                return;
            }
            case 4: {
                this.menuState = 4;
                this.optionCount = 2;
                this.optionCursor = 0;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Prepares the loaded map for play, so loadStageMap must already have set map and mapImages.
     * It splits the tileset, places the 320x240 view at the camera, clears occupancy marks from
     * the tiles of that first view, and centres the minimap. The wave manager is built last, once
     * the map is ready.
     */
    public final void initMap() {
        this.map.splitImages(this.mapImages);
        this.map.setViewSize(320, 240);
        this.map.setViewPosition(this.cameraX, this.cameraY);
        // Covers tile columns from cameraX/32 up to, but not including, (cameraX+320)/32, and rows
        // the same way. With the camera at 0 that is columns 0 to 9 and rows 0 to 6, since 240/32
        // truncates to 7.
        for(int col = this.cameraX / 32; col < (this.cameraX + 320) / 32; ++col) {
            for(int row = this.cameraY / 32; row < (this.cameraY + 240) / 32; ++row) {
                // attribute 15 marks a tile taken by a unit
                if(this.map.getAttribute(col, row) == 15) {
                    this.map.setAttribute(col, row, 0);
                }
            }
        }

        this.mapOffsetX = 40 - this.map.cols;
        this.mapOffsetY = 40 - this.map.rows;
        this.wave = new EnemyWaveManager(this, this.game);
    }

    /**
     * Wraps the sprites from createSprites in animators, so it must run after createSprites.
     * backdropAnim plays the end sprite: animations 0 and 2 for losing, 1 and 3 for winning, and 4
     * behind the pause menu. The stage-select animator exists only where crates can appear,
     * because the minimap draws falling crates with it.
     */
    public final void bindSprites() {
        this.frameAnim = new SpriteAnimator(this.frameSprite);
        this.mapFrameAnim = new SpriteAnimator(this.mapFrameSprite);
        this.mapCursorAnim = new SpriteAnimator(this.mapCursorSprite);
        this.backdropAnim = new SpriteAnimator(this.gameEndSprite);
        if(this.game.saveData.stage >= 1 || stage == 8) {
            this.stageSelectAnim = new SpriteAnimator(this.stageSelectSprite);
        }

        // Starts the selection screen's preview on the first saved slot. slots[0] must be below
        // 12, because it indexes towerSprites.
        if(this.game.saveData.slots[0] >= 0 && this.towerSprites[this.game.saveData.slots[0]] != null) {
            this.previewAnim = new SpriteAnimator(this.towerSprites[this.game.saveData.slots[0]]);
        }
    }

    /**
     * Stages 0 to 8 load maps 1 to 9. Any other stage leaves map null; paint tolerates that, but
     * initMap does not.
     */
    public final void loadStageMap() {
        switch(stage) {
            case 0: {
                this.loadMap1();
                return;
            }
            case 1: {
                this.loadMap2();
                return;
            }
            case 2: {
                this.loadMap3();
                return;
            }
            case 3: {
                this.loadMap4();
                return;
            }
            case 4: {
                this.loadMap5();
                return;
            }
            case 5: {
                this.loadMap6();
                return;
            }
            case 6: {
                this.loadMap7();
                return;
            }
            case 7: {
                this.loadMap8();
                return;
            }
            case 8: {
                this.loadMap9();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Loads the images for play, effects and the pause menu. The rank image name is built from the
     * saved player level. Crate images load only from save stage 1 onward or on stage 8, the same
     * condition that guards their sprites in createSprites.
     */
    public final void loadMenuImages() {
        this.buttonMenuImg = ImageLoader.loadImage("button_menu");
        this.buttonBuildImg = ImageLoader.loadImage("button_build");
        ImageLoader.loadImage("button_modify");
        this.fireRangeImg = ImageLoader.loadImage("game/firerange");
        this.updatingImg = ImageLoader.loadImage("towers/updating");
        // Projectile slots 0 to 3 are filled here. Slot 4 of projSprites takes its frames from
        // tower image 9 in createSprites.
        this.projImages = new Image[5];
        this.explodeImages = new Image[9];
        this.projImages[0] = ImageLoader.loadImage("towers/cannon_proj");
        this.projImages[1] = ImageLoader.loadImage("towers/missile");
        this.projImages[3] = ImageLoader.loadImage("towers/laser");
        this.projImages[2] = ImageLoader.loadImage("towers/bazooka_proj");
        this.explodeImages[1] = ImageLoader.loadImage("game/big_explode");
        this.explodeImages[0] = ImageLoader.loadImage("game/small_explode");
        this.explodeImages[2] = ImageLoader.loadImage("game/huge_explode");
        this.explodeImages[3] = ImageLoader.loadImage("game/massive_explode");
        this.explodeImages[4] = ImageLoader.loadImage("game/effect_sell");
        this.explodeImages[5] = ImageLoader.loadImage("game/effect_enemy_die");
        this.explodeImages[7] = ImageLoader.loadImage("game/laserhit");
        this.explodeImages[8] = ImageLoader.loadImage("game/reduce_hp");
        this.teleporterImg = ImageLoader.loadImage("game/teleporter");
        this.buildingImg = ImageLoader.loadImage("towers/building");
        this.updatingImg = ImageLoader.loadImage("towers/updating");
        this.levelImg = ImageLoader.loadImage("towers/level");
        this.numberImg = ImageLoader.loadImage("game/num");
        this.yellowNumberImg = ImageLoader.loadImage("game/yellow_num");
        this.plusImg = ImageLoader.loadImage("game/plus");
        this.enemyStopImg = ImageLoader.loadImage("enemy/enemy_stop");
        this.enemySlowdownImg = ImageLoader.loadImage("enemy/enemy_slowdown");
        this.rankImg = ImageLoader.loadImage("game/rank" + this.game.saveData.level);
        this.gameEndImg = ImageLoader.loadImage("game/end");
        this.menuContinueImg = ImageLoader.loadImage("menu/menu_continue");
        this.menuRestartImg = ImageLoader.loadImage("menu/menu_restart");
        this.menuHelpImg = ImageLoader.loadImage("menu/menu_help");
        this.menuOptionsImg = ImageLoader.loadImage("menu/menu_options");
        this.menuQuitImg = ImageLoader.loadImage("menu/menu_quit");
        this.menuCursorImg = ImageLoader.loadImage("menu/menu_cursor");
        ImageLoader.loadImage("menu/menu_yes");
        ImageLoader.loadImage("menu/menu_no");
        if(this.game.saveData.stage >= 1 || stage == 8) {
            this.parachuteImg = ImageLoader.loadImage("game/parachute");
            this.stageSelectImg = ImageLoader.loadImage("worldmap/stage_select");
        }

        this.birdImgs = new Image[2];
        this.birdSprites = new Sprite[2];
        this.birdImgs[0] = ImageLoader.loadImage("game/bird1");
        this.birdImgs[1] = ImageLoader.loadImage("game/bird2");
        // Both bird sprites are built now, and spawnBird picks one of them at random each time.
        this.birdSprites[0] = new Sprite("/game/bird1.sprite", this.birdImgs[0]);
        this.birdSprites[1] = new Sprite("/game/bird2.sprite", this.birdImgs[1]);
        // Only stage 8 shows the population-purchase button in the HUD. paintHud null-checks
        // buyPopulationAnim before using it.
        if(stage == 8) {
            this.buyPopulationImg = ImageLoader.loadImage("game/buy_population");
            this.buyPopulationSprite = new Sprite("/game/buy_population.sprite", this.buyPopulationImg);
            this.buyPopulationAnim = new SpriteAnimator(this.buyPopulationSprite);
        }
    }

    /**
     * Pairs each loaded image with its frame file. It reads towerImages from loadTowerImages, the
     * projectile and explosion images from loadMenuImages, and the frame, minimap and cursor
     * images from loadHudImages, so all three must run first.
     */
    public final void createSprites() {
        this.frameSprite = new Sprite("/frame.sprite", this.frameImg);
        this.towerSprites = new Sprite[12];
        this.projSprites = new Sprite[5];
        this.explodeSprites = new Sprite[9];
        this.mapFrameSprite = new Sprite("/game/mapframe.sprite", this.mapFrameImg);
        this.mapCursorSprite = new Sprite("/game/mapcursor.sprite", this.mapCursorImg);
        this.projSprites[0] = new Sprite("/towers/cannon_proj.sprite", this.projImages[0]);
        this.projSprites[1] = new Sprite("/towers/missile.sprite", this.projImages[1]);
        this.projSprites[3] = new Sprite("/towers/laser.sprite", this.projImages[3]);
        this.projSprites[2] = new Sprite("/towers/bazooka_proj.sprite", this.projImages[2]);
        // The rocket projectile reuses the sheet of tower 9 with its own frame file.
        this.projSprites[4] = new Sprite("/towers/rocket.sprite", this.towerImages[9]);
        this.explodeSprites[1] = new Sprite("/game/big_explode.sprite", this.explodeImages[1]);
        this.explodeSprites[0] = new Sprite("/game/small_explode.sprite", this.explodeImages[0]);
        this.explodeSprites[2] = new Sprite("/game/huge_explode.sprite", this.explodeImages[2]);
        this.explodeSprites[3] = new Sprite("/game/massive_explode.sprite", this.explodeImages[3]);
        this.explodeSprites[4] = new Sprite("/game/effect_sell.sprite", this.explodeImages[4]);
        this.explodeSprites[5] = new Sprite("/game/effect_enemy_die.sprite", this.explodeImages[5]);
        this.explodeSprites[7] = new Sprite("/game/laserhit.sprite", this.explodeImages[7]);
        this.explodeSprites[8] = new Sprite("/game/reduce_hp.sprite", this.explodeImages[8]);
        // One sprite per unit id, 0 to 11, read from towers/<id>.sprite.
        for(int i = 0; i < this.towerImages.length; ++i) {
            this.towerSprites[i] = new Sprite("/towers/" + i + ".sprite", this.towerImages[i]);
        }

        this.updatingSprite = new Sprite("/towers/updating.sprite", this.updatingImg);
        this.buildingSprite = new Sprite("/towers/building.sprite", this.buildingImg);
        this.teleporterSprite = new Sprite("/game/teleporter.sprite", this.teleporterImg);
        this.levelSprite = new Sprite("/towers/level.sprite", this.levelImg);
        this.enemyStopSprite = new Sprite("/enemy/enemy_stop.sprite", this.enemyStopImg);
        this.enemySlowdownSprite = new Sprite("/enemy/enemy_slowdown.sprite", this.enemySlowdownImg);
        this.gameEndSprite = new Sprite("/game/end.sprite", this.gameEndImg);
        if(this.game.saveData.stage >= 1 || stage == 8) {
            this.parachuteSprite = new Sprite("/game/parachute.sprite", this.parachuteImg);
            this.stageSelectSprite = new Sprite("/worldmap/stage_select.sprite", this.stageSelectImg);
        }
    }

    /**
     * Grid icons load only for units the save marks as unlocked. The full tower image and the name
     * image load for all 12 ids, and releaseUnusedTowers later frees the full images of units not
     * chosen.
     */
    public final void loadTowerImages() {
        this.towerImages = new Image[12];
        this.towerTextImgs = new Image[12];
        this.unitImages = new Image[12];
        for(int i = 0; i < this.unitImages.length; ++i) {
            if(this.game.saveData.getUnlockedUnits()[i]) {
                this.unitImages[i] = ImageLoader.loadImage("arsenal/" + i);
            }
        }

        for(int i = 0; i < this.towerImages.length; ++i) {
            this.towerImages[i] = ImageLoader.loadImage("towers/" + i);
            this.towerTextImgs[i] = ImageLoader.loadImage("towers/tower_text_" + i);
        }
    }

    /**
     * Loads the selection-screen and HUD images, parses the help file into three wrapped pages,
     * and builds the small animators for the selector, the OK button, the flying and appearing
     * puppy, and the press-five hint.
     */
    public final void loadHudImages() {
        this.selectorRedImg = ImageLoader.loadImage("arsenal/selector_red");
        this.selectorBlueImg = ImageLoader.loadImage("arsenal/selector_blue");
        this.selectorGreenImg = ImageLoader.loadImage("arsenal/selector_green");
        this.selectorGreenSprite = new Sprite("/arsenal/selector_green.sprite", this.selectorGreenImg);
        this.selectorAnim = new SpriteAnimator(this.selectorGreenSprite);
        this.statusBarImg = ImageLoader.loadImage("arsenal/status_bar01");
        this.statusBar02Img = ImageLoader.loadImage("arsenal/status_bar02");
        this.hpAndScoreImg = ImageLoader.loadImage("game/hp_and_score");
        this.statusBarUp1Img = ImageLoader.loadImage("game/statusbarup1");
        this.statusBarUp2Img = ImageLoader.loadImage("game/statusbarup2");
        this.mapFrameImg = ImageLoader.loadImage("game/mapframe");
        this.mapCursorImg = ImageLoader.loadImage("game/mapcursor");
        this.shadowImg = ImageLoader.loadImage("arsenal/shadow");
        this.monitorImg = ImageLoader.loadImage("arsenal/monitor");
        this.frameImg = ImageLoader.loadImage("frame");
        this.lockImg = ImageLoader.loadImage("arsenal/lock");
        this.okImg = ImageLoader.loadImage("arsenal/ok");
        this.okSprite = new Sprite("/arsenal/ok.sprite", this.okImg);
        this.okAnim = new SpriteAnimator(this.okSprite);
        this.uncertainImg = ImageLoader.loadImage("arsenal/uncertain");
        this.infoImg = ImageLoader.loadImage("game/information");
        this.sellImg = ImageLoader.loadImage("game/sell");
        this.updateImg = ImageLoader.loadImage("game/update");
        this.priceImg = ImageLoader.loadImage("game/price");
        this.largeNumbersImg = ImageLoader.loadImage("game/large_numbers");
        this.flagImg = ImageLoader.loadImage("arsenal/flag");
        this.helpText = ImageLoader.readText("info_help.bmt");
        this.helpSections = new String[3];
        // Each section is taken from the help text by its bracketed tag and the !! marker, then
        // wrapped at width 169 to match the help viewer's text column.
        this.helpSections[0] = ImageLoader.extract(this.helpText, "[Explain]", "!!", 0);
        this.helpSections[1] = ImageLoader.extract(this.helpText, "[Control]", "!!", 0);
        this.helpSections[2] = ImageLoader.extract(this.helpText, "[Tips]", "!!", 0);
        this.helpPages = new String[3][];
        this.helpPages[0] = ImageLoader.splitLines(this.helpSections[0], Balance.font, 169);
        this.helpPages[1] = ImageLoader.splitLines(this.helpSections[1], Balance.font, 169);
        this.helpPages[2] = ImageLoader.splitLines(this.helpSections[2], Balance.font, 169);
        this.upArrowImg = ImageLoader.loadImage("menu/up_arrow");
        this.downArrowImg = ImageLoader.loadImage("menu/down_arrow");
        this.leftArrowImg = ImageLoader.loadImage("menu/left_arrow");
        this.rightArrowImg = ImageLoader.loadImage("menu/right_arrow");
        this.flyingPuppyImg = ImageLoader.loadImage("game/flying_puppy");
        this.flyingPuppySprite = new Sprite("game/flying_puppy.sprite", this.flyingPuppyImg);
        this.flyingPuppyAnim = new SpriteAnimator(this.flyingPuppySprite);
        this.puppyAppearImg = ImageLoader.loadImage("game/puppy_appear");
        this.puppyAppearSprite = new Sprite("game/puppy_appear.sprite", this.puppyAppearImg);
        this.puppyAppearAnim = new SpriteAnimator(this.puppyAppearSprite);
        this.pressFiveImg = ImageLoader.loadImage("worldmap/five");
        this.pressFiveSprite = new Sprite("/worldmap/press_five.sprite", this.pressFiveImg);
        this.pressFiveAnim = new SpriteAnimator(this.pressFiveSprite);
    }

    /**
     * Drops the references to the map, most lists and most loaded images, sprites and animators,
     * so the memory can be reclaimed when the battle ends. The bullets and effects lists are kept.
     * Afterwards, paint and tick would fail, because they read towers and the images without null
     * checks; a new battle needs the loaders again.
     */
    public final void releaseImages() {
        this.map = null;
        this.mapImages = null;
        this.enemies = null;
        this.towers = null;
        this.wave = null;
        this.birds = null;
        this.birdSprites = null;
        this.birdImgs = null;
        this.previewAnim = null;
        this.frameAnim = null;
        this.frameSprite = null;
        this.mapFrameAnim = null;
        this.mapFrameSprite = null;
        this.frameImg = null;
        this.mapFrameImg = null;
        this.selectorAnim = null;
        this.selectorGreenSprite = null;
        this.selectorRedImg = null;
        this.selectorBlueImg = null;
        this.selectorGreenImg = null;
        this.statusBarImg = null;
        this.shadowImg = null;
        this.hpAndScoreImg = null;
        this.monitorImg = null;
        this.statusBar02Img = null;
        this.unitImages = null;
        this.lockImg = null;
        this.okAnim = null;
        this.okSprite = null;
        this.okImg = null;
        this.uncertainImg = null;
        this.statusBarUp1Img = null;
        this.statusBarUp2Img = null;
        this.mapCursorAnim = null;
        this.mapCursorSprite = null;
        this.mapCursorImg = null;
        this.towerImages = null;
        this.towerTextImgs = null;
        this.projImages = null;
        this.explodeImages = null;
        this.towerSprites = null;
        this.projSprites = null;
        this.explodeSprites = null;
        this.mapImages = null;
        this.map = null;
        this.enemyStopSprite = null;
        this.teleporterSprite = null;
        this.updatingSprite = null;
        this.buildingSprite = null;
        this.levelSprite = null;
        this.enemyStopImg = null;
        this.buildingImg = null;
        this.teleporterImg = null;
        this.updatingImg = null;
        this.numberImg = null;
        this.levelImg = null;
        this.infoImg = null;
        this.updateImg = null;
        this.sellImg = null;
        this.backdropAnim = null;
        this.gameEndSprite = null;
        this.gameEndImg = null;
        this.plusImg = null;
        this.yellowNumberImg = null;
        this.rankImg = null;
        this.fireRangeImg = null;
        this.menuContinueImg = null;
        this.menuRestartImg = null;
        this.menuHelpImg = null;
        this.menuOptionsImg = null;
        this.menuQuitImg = null;
        this.buttonMenuImg = null;
        this.buttonBuildImg = null;
        this.menuCursorImg = null;
        this.stageSelectAnim = null;
        this.stageSelectSprite = null;
        this.stageSelectImg = null;
        this.enemySlowdownSprite = null;
        this.enemySlowdownImg = null;
        this.parachuteImg = null;
        this.priceImg = null;
        this.largeNumbersImg = null;
        this.upArrowImg = null;
        this.downArrowImg = null;
        this.leftArrowImg = null;
        this.rightArrowImg = null;
        this.flyingPuppyAnim = null;
        this.flyingPuppySprite = null;
        this.flyingPuppyImg = null;
        this.puppyAppearAnim = null;
        this.puppyAppearSprite = null;
        this.puppyAppearImg = null;
        this.pressFiveAnim = null;
        this.pressFiveSprite = null;
        this.pressFiveImg = null;
        this.flagImg = null;
        this.tutorial = null;
        this.selectedTower = null;
        this.buyPopulationAnim = null;
        this.buyPopulationSprite = null;
        this.buyPopulationImg = null;
    }

    /**
     * Stage 0 also creates the TutorialOverlay. No other stage does, so tutorial is null on every
     * other stage and paint and handleKey skip it. Maps 1 to 3 share tileset mapres1, maps 4 to 6
     * mapres2, and maps 7 to 9 mapres3.
     */
    private void loadMap1() {
        this.tutorial = new TutorialOverlay(this);
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres1");
        this.map = new TileMapRenderer("/map/map1.sce", (byte)0);
    }

    private void loadMap2() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres1");
        this.map = new TileMapRenderer("/map/map2.sce", (byte)0);
    }

    private void loadMap3() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres1");
        this.map = new TileMapRenderer("/map/map3.sce", (byte)0);
    }

    private void loadMap4() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres2");
        this.map = new TileMapRenderer("/map/map4.sce", (byte)0);
    }

    private void loadMap5() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres2");
        this.map = new TileMapRenderer("/map/map5.sce", (byte)0);
    }

    private void loadMap6() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres2");
        this.map = new TileMapRenderer("/map/map6.sce", (byte)0);
    }

    private void loadMap7() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres3");
        this.map = new TileMapRenderer("/map/map7.sce", (byte)0);
    }

    private void loadMap8() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres3");
        this.map = new TileMapRenderer("/map/map8.sce", (byte)0);
    }

    private void loadMap9() {
        this.mapImages = new Image[1];
        this.mapImages[0] = ImageLoader.loadImage("map/mapres3");
        this.map = new TileMapRenderer("/map/map9.sce", (byte)0);
    }

    /**
     * Draws one frame from back to front: map, wave layer, enemies, towers, effects, projectiles
     * and birds, then the HUD and the active screen's overlay. The popups, crate notice, ready
     * prompt and tutorial overlay go on top. The map, wave and enemies are null-checked; the other
     * lists and images are assumed loaded.
     */
    public final void paint(Graphics graphics) {
        if(this.map != null) {
            this.map.setViewPosition(this.cameraX, this.cameraY);
            this.map.paint(graphics);
        }

        if(this.wave != null) {
            this.wave.draw(graphics);
        }

        if(this.enemies != null && !this.enemies.isEmpty()) {
            for(int i = 0; i < this.enemies.size; ++i) {
                ((Enemy)this.enemies.get(i)).draw(graphics);
            }
        }

        if(!this.towers.isEmpty()) {
            for(int i = 0; i < this.towers.size; ++i) {
                ((Tower)this.towers.get(i)).draw(graphics);
            }
        }

        if(!this.effects.isEmpty()) {
            for(int i = 0; i < this.effects.size; ++i) {
                ((Effect)this.effects.get(i)).draw(graphics);
            }
        }

        if(!this.bullets.isEmpty()) {
            for(int i = 0; i < this.bullets.size; ++i) {
                ((Projectile)this.bullets.get(i)).render(graphics);
            }
        }

        if(!this.birds.isEmpty()) {
            for(int i = 0; i < this.birds.size; ++i) {
                ((Bird)this.birds.get(i)).draw(graphics);
            }
        }

        // On every screen except play, the HUD goes underneath that screen's panel. In play it is
        // drawn after the cursor instead, so it covers the cursor near the bars.
        if(screen != 0) {
            this.paintHud(graphics);
        }

        switch(screen) {
            case 0: {
                this.paintMap(graphics);
                break;
            }
            case 1: {
                this.paintArsenal(graphics);
                break;
            }
            case 2: {
                this.paintLoadout(graphics);
                break;
            }
            case 3: {
                this.paintSellPanel(graphics);
                break;
            }
            case 4: {
                this.paintLoseScreen(graphics);
                break;
            }
            case 5: {
                this.paintWinScreen(graphics);
                break;
            }
            case 9: {
                this.paintMenu(graphics);
                break;
            }
            case 10: {
                this.paintTutorial(graphics);
                break;
            }
            case 11: {
                this.paintBuyPopulation(graphics);
                break;
            }
            default: {
                break;
            }
        }

        // In play, the wave panel is drawn with the HUD, below the popups.
        if(screen == 0) {
            this.paintHud(graphics);
            this.paintWaveInfo(graphics);
        }

        this.paintNotEnough(graphics);
        this.paintNotAvailable(graphics);
        this.paintPopLimit(graphics);
        this.paintAlreadySelected(graphics);
        this.paintFlash(graphics);
        // Outside play, the wave panel is drawn after the popups, so it covers them.
        if(screen != 0) {
            this.paintWaveInfo(graphics);
        }
        // The crate notice can only appear where crates can spawn.
        if(this.game.saveData.stage >= 1 || stage == 8) {
            this.paintBonusReached(graphics);
        }

        this.paintConfirmPrompt(graphics);
        if(this.tutorialShown && this.tutorial != null) {
            this.tutorial.paint(graphics);
        }
    }

    /**
     * Draws the top-right and bottom-left status bars with gold, population, capacity, score or
     * moves, lives and wave numbers, plus either the rank badge or, on stage 8, the population
     * button. The two bottom bars are stacked upward from y=240 using their own image heights.
     */
    private void paintHud(Graphics graphics) {
        GfxUtil.drawImage(graphics, this.statusBarUp2Img, 320 - this.statusBarUp2Img.getWidth(), 0, 0);
        GfxUtil.drawImage(graphics, this.statusBarUp1Img, 320 - this.statusBarUp1Img.getWidth(), this.statusBarUp2Img.getHeight(), 0);
        GfxUtil.drawLine(graphics, 93, 3, 91, 9, 16777215);
        GfxUtil.drawImage(graphics, this.statusBarImg, 0, 240 - this.statusBarImg.getHeight(), 0);
        GfxUtil.drawImage(graphics, this.statusBar02Img, 0, 240 - this.statusBarImg.getHeight() - this.statusBar02Img.getHeight(), 0);
        GfxUtil.drawImage(graphics, this.hpAndScoreImg, 67, 223, 0);
        // The flying-puppy animation runs while wave+1 is a multiple of 5, for example on waves 4
        // and 9 (shown as 5 and 10). It uses animation 1 while the wave is active and 0 before it
        // starts. The lose and win screens hide it.
        if((this.wave.wave + 1) % 5 == 0 && screen != 4 && screen != 5) {
            if(!this.wave.active) {
                if(this.flyingPuppyAnim.animIndex != 0) {
                    this.flyingPuppyAnim.setAnimation(0);
                }
            }
            else if(this.flyingPuppyAnim.animIndex != 1) {
                this.flyingPuppyAnim.setAnimation(1);
            }

            this.flyingPuppyAnim.drawAndAdvance(graphics, 50, 295);
        }

        // The appear animation plays only while the wave's waitTimer is between 1 and 6, on waves
        // where wave or wave+1 is a multiple of 5: for example wave 4 or 5, but never wave 0.
        if(this.wave.wave > 0 && (this.wave.wave % 5 == 0 || (this.wave.wave + 1) % 5 == 0) && this.wave.waitTimer > 0 && this.wave.waitTimer < 7) {
            this.puppyAppearAnim.drawAndAdvance(graphics, 55, 295);
        }

        // Each value is drawn at a fixed pixel position on the bar art with the same digit image
        // and spacing arguments: gold at x=205, capacity at 115 and population at 90 on the top
        // bar.
        GfxUtil.drawNumber(graphics, this.numberImg, this.economy.gold, 205, 3, 5, 7, 1, false, 24);
        GfxUtil.drawNumber(graphics, this.numberImg, this.economy.capacity, 115, 3, 5, 7, 1, false, 24);
        GfxUtil.drawNumber(graphics, this.numberImg, this.economy.population, 90, 3, 5, 7, 1, false, 24);
        // Stage 8 shows the saved move count where other stages show the score.
        if(stage != 8) {
            GfxUtil.drawNumber(graphics, this.numberImg, this.game.saveData.score, 179, 226, 5, 7, 1, false, 24);
        }
        else {
            GfxUtil.drawNumber(graphics, this.numberImg, this.game.saveData.moves, 179, 226, 5, 7, 1, false, 24);
        }

        GfxUtil.drawNumber(graphics, this.numberImg, this.lives, 97, 226, 5, 7, 1, false, 24);
        // Other stages show the current wave (counted from 1) and the wave total. Stage 8 blacks
        // out the total's area and shows only the current wave, moved into the total's position.
        if(stage != 8) {
            GfxUtil.drawNumber(graphics, this.numberImg, this.wave.wave + 1, 76, 209, 5, 7, 1, false, 24);
            GfxUtil.drawNumber(graphics, this.numberImg, this.wave.waveCount, 91, 209, 5, 7, 1, false, 24);
        }
        else {
            GfxUtil.fillRectangle(graphics, 65, 207, 26, 10, 0);
            GfxUtil.drawNumber(graphics, this.numberImg, this.wave.wave + 1, 91, 209, 5, 7, 1, false, 24);
        }

        if(stage != 8) {
            GfxUtil.drawImage(graphics, this.rankImg, 320, 0, Graphics.TOP | Graphics.RIGHT);
        }
        else if(this.buyPopulationAnim != null) {
            // The button uses animation 0 once gold reaches 5000, and animation 1 below that.
            if(this.economy.gold >= 5000) {
                if(this.buyPopulationAnim.animIndex != 0) {
                    this.buyPopulationAnim.setAnimation(0);
                }
            }
            else if(this.buyPopulationAnim.animIndex != 1) {
                this.buyPopulationAnim.setAnimation(1);
            }

            this.buyPopulationAnim.drawAndAdvance(graphics, 308, 0);
        }

        switch(screen) {
            case 0: {
                // The menu and build soft-key labels appear only while browsing in play, not while
                // a unit is being placed.
                if(subScreen == 0) {
                    GfxUtil.drawImage(graphics, this.buttonMenuImg, 6, 240, Graphics.BOTTOM | Graphics.LEFT);
                    GfxUtil.drawImage(graphics, this.buttonBuildImg, 314, 240, Graphics.BOTTOM | Graphics.RIGHT);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Dialog over the minimap asking whether to spend populationPrice gold. handleBuyPopulationKey
     * answers it, raising capacity by 5 on a purchase.
     */
    private void paintBuyPopulation(Graphics graphics) {
        this.paintMinimap(graphics);
        GameScreen.drawFrame(graphics, 160, 120, 200, 150, 3);
        GfxUtil.drawText(graphics, "\u662f\u5426\u82b1\u8d39" + this.economy.populationPrice + "\u91d1\u94b1", 160, 131 - Balance.fontHeight, 16777215, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawText(graphics, "\u8d2d\u4e705\u70b9\u4eba\u53e3\u4e0a\u9650?", 160, 131 + Balance.fontHeight, 16777215, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * After its first 5 ticks, draws tutorial page menuIndex (0 to 2) in a framed box with the
     * press-five hint, passing the tick count to drawWrappedText. Any other page index draws
     * nothing beyond the minimap.
     */
    private void paintTutorial(Graphics graphics) {
        this.paintMinimap(graphics);
        if(this.game.actionCount >= 5) {
            switch(this.game.menuIndex) {
                case 0: {
                    GameScreen.drawFrame(graphics, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(graphics, "\u672c\u5173\u5361\u5f00\u59cb\u7a7a\u519b\u5c06\u6bcf\u9694\u4e00\u5b9a\u65f6\u95f4\u5f80\u6218\u573a\u5185\u6295\u653e\u7269\u8d44\u3002", 18, 107, 203, 102, this.game.actionCount, 16777215);
                    this.pressFiveAnim.drawAndAdvance(graphics, 211, 194);
                    return;
                }
                case 1: {
                    GameScreen.drawFrame(graphics, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(graphics, "\u7269\u8d44\u5230\u8fbe\u540e\u96f7\u8fbe\u4f1a\u8fdb\u884c\u63d0\u793a\uff08\u753b\u9762\u53f3\u4e0a\u65b9\u63d0\u793a\u4fe1\u606f\uff09\u3002", 18, 107, 203, 102, this.game.actionCount, 16777215);
                    this.pressFiveAnim.drawAndAdvance(graphics, 211, 194);
                    return;
                }
                case 2: {
                    GameScreen.drawFrame(graphics, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(graphics, "\u53ef\u4ee5\u6253\u5f00\u5c0f\u5730\u56fe\u67e5\u770b\u7269\u8d44\u964d\u843d\u5730\u70b9\uff0c\u628a\u5149\u6807\u632a\u5230\u7269\u8d44\u4e0a\u70b9\u51fb5\u952e/\u4e2d\u952e/\u5de6\u952e\u5373\u53ef\u62fe\u53d6\u7269\u8d44\u3002", 18, 107, 203, 102, this.game.actionCount, 16777215);
                    this.pressFiveAnim.drawAndAdvance(graphics, 211, 194);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Draws the pause menu over the minimap and, unless instant help is off, the tip ticker. Every
     * page except help uses backdrop animation 4 centred on the screen; help uses frame animation
     * 3 along the bottom.
     */
    private void paintMenu(Graphics graphics) {
        this.paintMinimap(graphics);
        if(!this.game.saveData.instantHelpOff) {
            this.paintTipBar(graphics);
        }

        if(this.menuState != 3) {
            if(this.backdropAnim.animIndex != 4) {
                this.backdropAnim.setAnimation(4);
            }

            this.backdropAnim.drawAndAdvance(graphics, 160, 120);
        }
        else {
            if(this.frameAnim.animIndex != 3) {
                this.frameAnim.setAnimation(3);
            }

            this.frameAnim.drawAndAdvance(graphics, 160, 230);
        }

        switch(this.menuState) {
            case 0: {
                GfxUtil.drawImage(graphics, this.menuContinueImg, 160, 60, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawImage(graphics, this.menuRestartImg, 160, 85, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawImage(graphics, this.menuHelpImg, 160, 110, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawImage(graphics, this.menuOptionsImg, 160, 135, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawImage(graphics, this.menuQuitImg, 160, 160, Graphics.TOP | Graphics.HCENTER);
                // The cursor sits 9 pixels above each entry. Entries start at y=60 and are 25
                // apart, so entry 2 puts the cursor at 51 + 50 = 101.
                GfxUtil.drawImage(graphics, this.menuCursorImg, 160, 51 + 25 * this.optionCursor, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            case 1: {
                GfxUtil.drawText(graphics, "\u662f\u5426\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb", 160, 120, 65535, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            case 2: {
                GfxUtil.drawText(graphics, "\u662f\u5426\u786e\u5b9a\u56de\u4e3b\u83dc\u5355", 160, 120, 65535, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            case 3: {
                GfxUtil.drawImage(graphics, this.menuHelpImg, 160, 20, Graphics.TOP | Graphics.HCENTER);
                // Only pages 0 to 2 exist. Each must hold at least helpLines lines, because the
                // loop reads index helpScroll + line without a length check.
                if(this.helpPage < 3) {
                    for(int line = 0; line < this.helpLines; ++line) {
                        GfxUtil.drawText(graphics, this.helpPages[this.helpPage][this.helpScroll + line], 60, 50 + line * Balance.fontHeight, 65535, Graphics.TOP | Graphics.LEFT);
                    }

                    GfxUtil.drawLine(graphics, 260, 198, 260, 50, 65535);
                    // Scroll thumb on a 148-pixel track: its top is helpScroll * 148 / length and
                    // its height helpLines * 148 / length. For example, 30 lines with 9 visible at
                    // scroll 6 gives top 50 + 29 = 79 and height 44.
                    GfxUtil.fillRectangle(graphics, 257, 50 + this.helpScroll * 148 / this.helpPages[this.helpPage].length, 7, this.helpLines * 148 / this.helpPages[this.helpPage].length, 65535);
                    GfxUtil.drawImage(graphics, this.upArrowImg, 260, 45, Graphics.VCENTER | Graphics.HCENTER);
                    GfxUtil.drawImage(graphics, this.downArrowImg, 260, 203, Graphics.VCENTER | Graphics.HCENTER);
                    GfxUtil.drawImage(graphics, this.leftArrowImg, 124, 206, Graphics.VCENTER | Graphics.HCENTER);
                    GfxUtil.drawImage(graphics, this.rightArrowImg, 171, 206, Graphics.VCENTER | Graphics.HCENTER);
                    // Three page dots: the current page gets the 5x5 box and the others 3x3 boxes.
                    switch(this.helpPage) {
                        case 0: {
                            GfxUtil.drawOutlineRect(graphics, 135, 204, 5, 5, 65535);
                            GfxUtil.drawOutlineRect(graphics, 146, 205, 3, 3, 65535);
                            GfxUtil.drawOutlineRect(graphics, 156, 205, 3, 3, 65535);
                            return;
                        }
                        case 1: {
                            GfxUtil.drawOutlineRect(graphics, 136, 205, 3, 3, 65535);
                            GfxUtil.drawOutlineRect(graphics, 145, 204, 5, 5, 65535);
                            GfxUtil.drawOutlineRect(graphics, 156, 205, 3, 3, 65535);
                            return;
                        }
                        case 2: {
                            GfxUtil.drawOutlineRect(graphics, 136, 205, 3, 3, 65535);
                            GfxUtil.drawOutlineRect(graphics, 146, 205, 3, 3, 65535);
                            GfxUtil.drawOutlineRect(graphics, 155, 204, 5, 5, 65535);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    return;
                }

                break;
            }
            case 4: {
                GfxUtil.drawImage(graphics, this.menuOptionsImg, 160, 60, Graphics.TOP | Graphics.HCENTER);
                // The focused option is wrapped in angle brackets. Both rows always show the
                // current music and instant-help state.
                switch(this.optionCursor) {
                    case 0: {
                        if(this.game.musicEnabled) {
                            GfxUtil.drawText(graphics, "< \u58f0\u97f3 : \u5f00 >", 160, 100, 65535, Graphics.TOP | Graphics.HCENTER);
                        }
                        else {
                            GfxUtil.drawText(graphics, "< \u58f0\u97f3 : \u5173 >", 160, 100, 65535, Graphics.TOP | Graphics.HCENTER);
                        }

                        if(!this.game.saveData.instantHelpOff) {
                            GfxUtil.drawText(graphics, "\u5373\u65f6\u5e2e\u52a9 : \u5f00", 160, 120, 65535, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }

                        GfxUtil.drawText(graphics, "\u5373\u65f6\u5e2e\u52a9 : \u5173", 160, 120, 65535, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    case 1: {
                        if(this.game.musicEnabled) {
                            GfxUtil.drawText(graphics, "\u58f0\u97f3 : \u5f00", 160, 100, 65535, Graphics.TOP | Graphics.HCENTER);
                        }
                        else {
                            GfxUtil.drawText(graphics, "\u58f0\u97f3 : \u5173", 160, 100, 65535, Graphics.TOP | Graphics.HCENTER);
                        }

                        if(!this.game.saveData.instantHelpOff) {
                            GfxUtil.drawText(graphics, "< \u5373\u65f6\u5e2e\u52a9 : \u5f00 >", 160, 120, 65535, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }

                        GfxUtil.drawText(graphics, "< \u5373\u65f6\u5e2e\u52a9 : \u5173 >", 160, 120, 65535, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * The continue prompt appears only in the looping win animation 3. It blinks off on ticks
     * where actionCount is a multiple of 5.
     */
    private void paintWinScreen(Graphics graphics) {
        this.paintMinimap(graphics);
        this.backdropAnim.drawAndAdvance(graphics, 160, 120);
        if(this.backdropAnim.animIndex == 3 && this.game.actionCount % 5 != 0) {
            GfxUtil.drawText(graphics, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 140, 65535, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Same as the win screen, but tied to the lose loop, animation 2.
     */
    private void paintLoseScreen(Graphics graphics) {
        this.paintMinimap(graphics);
        this.backdropAnim.drawAndAdvance(graphics, 160, 120);
        if(this.backdropAnim.animIndex == 2 && this.game.actionCount % 5 != 0) {
            GfxUtil.drawText(graphics, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 140, 65535, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the play overlays: the cursor or placement ghost, minimap, tip ticker and wave
     * warnings. With Balance.debug set it also draws a 32-pixel grid, red boxes on tiles whose
     * tile flag 1 is set, and each non-zero tile attribute as a number.
     */
    public final void paintMap(Graphics graphics) {
        switch(subScreen) {
            case 0: {
                this.paintCursor(graphics);
                break;
            }
            case 1: {
                this.paintSelectedTower(graphics);
                break;
            }
            default: {
                break;
            }
        }

        this.paintMinimap(graphics);
        if(!this.game.saveData.instantHelpOff) {
            this.paintTipBar(graphics);
        }

        this.paintWaveWarning(graphics);
        if(Balance.debug) {
            int color = graphics.getColor();
            graphics.setColor(65280);
            for(int row = 0; row <= 7; ++row) {
                graphics.drawLine(0, row * 32, 320, row * 32);
            }

            for(int col = 0; col <= 10; ++col) {
                graphics.drawLine(col * 32, 0, col * 32, 240);
            }

            graphics.setColor(65280);
            // Walks the visible tiles of every map layer, so the debug boxes match exactly what
            // canBuildAt tests.
            for(int col = this.cameraX / 32; col <= (this.cameraX + 320) / 32; ++col) {
                for(int row = this.cameraY / 32; row < (this.cameraY + 240) / 32; ++row) {
                    for(int layer = 0; layer < this.map.layers; ++layer) {
                        if(this.map.getTile(layer, col, row) >= 1 && this.map.hasFlag(this.map.getTile(layer, col, row), (byte)1)) {
                            graphics.setColor(16711680);
                            graphics.drawRect(col * 32 - this.cameraX + 1, row * 32 - this.cameraY + 1, 30, 30);
                        }
                    }

                    graphics.setColor(16777215);
                    if(this.map.getAttribute(col, row) != 0) {
                        graphics.drawString("" + this.map.getAttribute(col, row), col * 32 - this.cameraX, row * 32 - this.cameraY, 0);
                    }
                }
            }

            graphics.setColor(color);
            return;
        }
    }

    /**
     * Draws the selection screen: a 4x3 unit grid at (137 + 31*col, 50 + 31*row) with red frames
     * on chosen units, and a top row of six slots plus OK at x = 50 + 30*slot. The focused unit or
     * slot shows its preview, price and description below.
     */
    private void paintArsenal(Graphics graphics) {
        this.paintMinimap(graphics);
        GameScreen.drawFrame(graphics, 160, 120, 310, 230, 3);
        GfxUtil.drawLine(graphics, 20, 45, 300, 45, 65535);
        GfxUtil.drawLine(graphics, 20, 150, 300, 150, 65535);
        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 4; ++col) {
                if(!this.unitChosen[row * 4 + col]) {
                    GfxUtil.drawImage(graphics, this.selectorBlueImg, 137 + col * 31, 50 + row * 31, 0);
                }
                else if(this.unitChosen[row * 4 + col]) {
                    GfxUtil.drawImage(graphics, this.selectorRedImg, 137 + col * 31, 50 + row * 31, 0);
                }

                if(this.game.saveData.getUnlockedUnits()[row * 4 + col]) {
                    GfxUtil.drawImage(graphics, this.unitImages[row * 4 + col], 137 + col * 31, 50 + row * 31, 0);
                }
                else {
                    GfxUtil.drawImage(graphics, this.lockImg, 137 + col * 31, 50 + row * 31, 0);
                }
            }
        }

        if(!this.selectingSlot) {
            // In the grid, the animated selector, info panel, price, description and a flag over
            // the slot being filled all follow arsenalCursor.
            this.selectorAnim.drawAndAdvance(graphics, 137 + this.arsenalCursor % 4 * 31, 50 + this.arsenalCursor / 4 * 31);
            this.paintUnitInfo(graphics, this.arsenalCursor, 50, 75);
            if(this.arsenalCursor >= 0) {
                GfxUtil.drawImage(graphics, this.priceImg, 90, 130, Graphics.TOP | Graphics.RIGHT);
                GfxUtil.drawNumber(graphics, this.largeNumbersImg, Tower.getBuildCost(this.arsenalCursor), 95, 132, 8, 12, 1, false, 20);
            }

            this.paintPreview(graphics, this.arsenalCursor);
            // The flag's centre is the slot's x + 15; slot 2 gives 50 + 60 + 15 = 125.
            GfxUtil.drawImage(graphics, this.flagImg, 50 + this.slotCursor * 30 + 15, 45, Graphics.BOTTOM | Graphics.HCENTER);
        }

        for(int slot = 0; slot < 7; ++slot) {
            GfxUtil.drawImage(graphics, this.selectorBlueImg, 50 + slot * 30, 10, 0);
            if(slot < 6) {
                // Slots at or beyond getSlotCount() are drawn locked. A filled slot's icon needs
                // its unit to be unlocked, since unitImages only holds unlocked units.
                if(this.canvas.game.saveData.getSlotCount() > slot) {
                    if(this.slotUnits[slot] == -1) {
                        GfxUtil.drawImage(graphics, this.uncertainImg, 50 + slot * 30, 10, 0);
                    }
                    else {
                        GfxUtil.drawImage(graphics, this.unitImages[this.slotUnits[slot]], 50 + slot * 30, 10, 0);
                    }
                }
                else {
                    GfxUtil.drawImage(graphics, this.lockImg, 50 + slot * 30, 10, 0);
                }
            }
            else if(slot == 6) {
                // The OK button animates only when every usable slot is filled; otherwise its
                // first frame is drawn still.
                if(this.allUnitsEquipped()) {
                    this.okAnim.drawAndAdvance(graphics, 50 + slot * 30, 10);
                }
                else {
                    this.okAnim.drawFrame(graphics, 50 + slot * 30, 10, 0, (byte)0);
                }
            }
        }

        if(this.selectingSlot) {
            this.selectorAnim.drawAndAdvance(graphics, 50 + this.slotCursor * 30, 10);
            // previewAnim must be non-null here, because paintUnitInfo draws through it.
            if(this.slotCursor < 6 && this.slotUnits[this.slotCursor] != -1 && this.previewAnim != null) {
                this.paintUnitInfo(graphics, this.slotUnits[this.slotCursor], 50, 75);
                if(this.slotUnits[this.slotCursor] >= 0) {
                    GfxUtil.drawImage(graphics, this.priceImg, 90, 130, Graphics.TOP | Graphics.RIGHT);
                    GfxUtil.drawNumber(graphics, this.largeNumbersImg, Tower.getBuildCost(this.slotUnits[this.slotCursor]), 95, 132, 8, 12, 1, false, 20);
                }
            }

            // The hint text scrolls while the cursor is on the slot row.
            GameScreen.drawWrappedText(graphics, "\u6309'5'\u952e\u5728\u4e0b\u65b9\u8fdb\u884c\u9009\u62e9", 50, 155, 220, 70, this.textScroll++, 65535);
        }
    }

    /**
     * Draws the build list: the chosen units in a 2x3 grid at (180 + 35*col, 30 + 35*row), with -1
     * entries shown locked, plus the focused unit's preview, price and description.
     */
    private void paintLoadout(Graphics graphics) {
        this.paintMinimap(graphics);
        GameScreen.drawFrame(graphics, 160, 120, 310, 230, 3);
        GfxUtil.drawLine(graphics, 30, 145, 290, 145, 65535);
        for(int col = 0; col < 2; ++col) {
            for(int row = 0; row < 3; ++row) {
                GfxUtil.drawImage(graphics, this.selectorBlueImg, 180 + col * 35, 30 + row * 35, 0);
                // The cell index is col + row * 2, the same scheme as loadoutCursor, so cell 3 is
                // column 1 of row 1.
                if(this.loadout[col + row * 2] >= 0) {
                    GfxUtil.drawImage(graphics, this.unitImages[this.loadout[col + row * 2]], 180 + col * 35, 30 + row * 35, 0);
                }
                else if(this.loadout[col + row * 2] == -1) {
                    GfxUtil.drawImage(graphics, this.lockImg, 180 + col * 35, 30 + row * 35, 0);
                }

                if(col + row * 2 == this.loadoutCursor) {
                    this.selectorAnim.drawAndAdvance(graphics, 180 + col * 35, 30 + row * 35);
                }
            }
        }

        // An empty cell passes -1, which paintUnitInfo and paintPreview both skip.
        this.paintUnitInfo(graphics, this.loadout[this.loadoutCursor], 65, 60);
        if(this.loadout[this.loadoutCursor] >= 0 && this.loadout[this.loadoutCursor] < 12) {
            GfxUtil.drawImage(graphics, this.priceImg, 100, 120, Graphics.TOP | Graphics.RIGHT);
            GfxUtil.drawNumber(graphics, this.largeNumbersImg, Tower.getBuildCost(this.loadout[this.loadoutCursor]), 105, 122, 8, 12, 1, false, 20);
        }

        this.paintPreview(graphics, this.loadout[this.loadoutCursor]);
    }

    /**
     * Tower panel with sell, upgrade and info icons 32 pixels apart; the selector sits 7 pixels
     * above the focused icon. The text below depends on the entry: the sell price, an upgrade
     * description picked by the tower's level and kind, or the tower's statistics.
     */
    private void paintSellPanel(Graphics graphics) {
        this.paintMinimap(graphics);
        if(this.frameAnim.animIndex != 1) {
            this.frameAnim.setAnimation(1);
        }

        this.frameAnim.drawAndAdvance(graphics, 200, 240 - this.statusBarImg.getHeight());
        GfxUtil.drawImage(graphics, this.sellImg, 275, 25, 0);
        GfxUtil.drawImage(graphics, this.updateImg, 275, 57, 0);
        GfxUtil.drawImage(graphics, this.infoImg, 275, 89, 0);
        this.selectorAnim.drawAndAdvance(graphics, 266, 18 + 32 * this.sellCursor);
        switch(this.sellCursor) {
            case 0: {
                GameScreen.drawWrappedText(graphics, "\u552e\u4ef7 : " + this.selectedTower.getSellPrice(), 100, 148, 201, 55, this.textScroll++, 65535);
                return;
            }
            case 1: {
                // Levels 0 to 2 describe the next upgrade, chosen by kind. Level 3 gets the
                // maximum-level message, and any other level shows no text.
                switch(this.selectedTower.level) {
                    case 0: {
                        switch(this.selectedTower.kind) {
                            case 4: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 10: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u8865\u7ed9\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            default: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch(this.selectedTower.kind) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 4: 
                            case 5: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 6: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 7: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 8: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 9: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n" + " \u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 10: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u8865\u7ed9\u901f\u5ea6\u3002 \n", 20, 227, 190, 56, this.textScroll++, 65535);
                                break;
                            }
                            case 11: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u8f83\u5c11\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            default: {
                                break;
                            }
                        }

                        return;
                    }
                    case 2: {
                        switch(this.selectedTower.kind) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 4: 
                            case 5: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u901f\u5ea6\u3002", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 6: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 7: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 8: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 9: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            case 10: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u8f83\u591a\u8865\u7ed9\u901f\u5ea6\u3002 \n" + "\u63d0\u9ad8\u4e00\u70b9\u8865\u7ed9\u91cf\u3002", 100, 148, 201, 55, this.textScroll++, 65535);
                                break;
                            }
                            case 11: {
                                GameScreen.drawWrappedText(graphics, "\u5347\u7ea7\u4ef7\u683c : " + this.selectedTower.getUpgradePrice() + " \n" + "\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n" + "\u63d0\u9ad8\u8f83\u5c11\u653b\u51fb\u901f\u5ea6\u3002 \n", 100, 148, 201, 55, this.textScroll++, 65535);
                                return;
                            }
                            default: {
                                break;
                            }
                        }

                        return;
                    }
                    case 3: {
                        GameScreen.drawWrappedText(graphics, "\u8be5\u5355\u4f4d\u5df2\u7ecf\u662f\u6700\u9ad8\u7b49\u7ea7\u4e86\u3002", 100, 148, 201, 55, this.textScroll++, 65535);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                return;
            }
            case 2: {
                // Kind 10 shows its supply rate and amount from the same Tower tables. Other kinds
                // list attack, fire delay, range, population, single or area damage, and any
                // special effect.
                String info;
                if(this.selectedTower.kind != 10) {
                    info = "\u653b\u51fb\u529b : " + Tower.getAttackPower(this.selectedTower.kind, this.selectedTower.level) + " \n";
                    info += "\u653b\u51fb\u95f4\u9694 : " + Tower.getFireDelay(this.selectedTower.kind, this.selectedTower.level) + " \n";
                    info += "\u5c04\u7a0b : " + Tower.getRadius(this.selectedTower.kind) + " \n";
                    info += "\u5360\u7528\u4eba\u53e3 : " + Tower.getPopulation(this.selectedTower.kind) + " \n";
                    switch(this.selectedTower.kind) {
                        case 0: 
                        case 1: 
                        case 3: 
                        case 4: 
                        case 7: 
                        case 11: {
                            info += "\u4f24\u5bb3\u65b9\u5f0f : \u5355\u4f53 \n";
                            break;
                        }
                        case 2: 
                        case 5: 
                        case 6: 
                        case 8: 
                        case 9: 
                        case 10: {
                            info += "\u4f24\u5bb3\u65b9\u5f0f : \u7fa4\u4f53 \n";
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    switch(this.selectedTower.kind) {
                        case 1: {
                            info += "\u7279\u6b8a\u6548\u679c : \u6982\u7387\u7729\u6655 \n";
                            break;
                        }
                        case 3: {
                            info += "\u7279\u6b8a\u6548\u679c : \u51cf\u901f \n";
                            break;
                        }
                        case 4: {
                            info += "\u7279\u6b8a\u6548\u679c : \u6982\u7387\u79d2\u6740 \n";
                            break;
                        }
                        case 5: {
                            info += "\u7279\u6b8a\u6548\u679c : \u51cf\u4f4e\u62a4\u7532, \u51cf\u901f \n";
                            break;
                        }
                        case 7: {
                            info += "\u7279\u6b8a\u6548\u679c : \u65e0\u89c6\u62a4\u7532 \n";
                            break;
                        }
                        case 11: {
                            info += "\u7279\u6b8a\u6548\u679c : \u65e0\u9650\u5347\u7ea7 \n";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    info = "\u8865\u7ed9\u9891\u7387 : " + Tower.getFireDelay(this.selectedTower.kind, this.selectedTower.level) + " \n";
                    info += "\u8865\u7ed9\u91cf : " + Tower.getAttackPower(this.selectedTower.kind, this.selectedTower.level);
                }

                GameScreen.drawWrappedText(graphics, info, 100, 148, 201, 55, this.textScroll++, 65535);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Converts the cursor from map to screen pixels and raises it 8 pixels.
     */
    private void paintCursor(Graphics graphics) {
        this.mapCursorAnim.drawAndAdvance(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8);
    }

    /**
     * Draws the placement ghost: the unit's first frame at the cursor, its range tiles, then the
     * cursor animation on top. The three kind groups match the 1x1, 2x2 and 1x2 footprints used by
     * canPlaceUnit, and all three draw the same way.
     */
    private void paintSelectedTower(Graphics graphics) {
        switch(this.loadout[this.loadoutCursor]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 10: 
            case 11: {
                this.placementAnim.drawFrame(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8, 0, (byte)0);
                this.paintTowerRange(this.placementRange, graphics, this.cursorX, this.cursorY, this.loadout[this.loadoutCursor]);
                this.mapCursorAnim.drawAndAdvance(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8);
                return;
            }
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                this.placementAnim.drawFrame(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8, 0, (byte)0);
                this.paintTowerRange(this.placementRange, graphics, this.cursorX, this.cursorY, this.loadout[this.loadoutCursor]);
                this.mapCursorAnim.drawAndAdvance(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8);
                return;
            }
            case 6: {
                this.placementAnim.drawFrame(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8, 0, (byte)0);
                this.paintTowerRange(this.placementRange, graphics, this.cursorX, this.cursorY, this.loadout[this.loadoutCursor]);
                this.mapCursorAnim.drawAndAdvance(graphics, this.cursorX - this.cameraX, this.cursorY - this.cameraY - 8);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs one logic step for the active screen. Screens 1, 2, 3 and 11 have no tick, so towers,
     * waves and projectiles stand still while those panels are open. The minimap transition is
     * advanced on every screen.
     */
    public final void tick() {
        switch(screen) {
            case 0: {
                this.tickPlay();
                break;
            }
            case 4: {
                this.tickLoseWait();
                break;
            }
            case 5: {
                this.tickWinWait();
                break;
            }
            case 9: {
                this.tickMenu();
                break;
            }
            case 10: {
                this.tickTutorial();
                break;
            }
            default: {
                break;
            }
        }

        this.updateMinimapAnim();
    }

    /**
     * Counts ticks on the current tutorial page; paintTutorial holds the text back until the count
     * reaches 5.
     */
    private void tickTutorial() {
        this.game.actionCount++;
    }

    /**
     * Counts menu ticks through the shared actionCount, which also times the minimap transition.
     */
    private void tickMenu() {
        this.game.actionCount++;
    }

    /**
     * Once the win intro finishes, switches to the looping animation 3 that accepts the continue
     * key. actionCount drives the prompt's blinking.
     */
    private void tickWinWait() {
        if(this.backdropAnim.finished && this.backdropAnim.animIndex != 3) {
            this.backdropAnim.setAnimation(3);
        }

        this.game.actionCount++;
    }

    /**
     * Once the lose intro finishes, switches to the looping animation 2 that accepts the continue
     * key.
     */
    private void tickLoseWait() {
        if(this.backdropAnim.finished && this.backdropAnim.animIndex != 2) {
            this.backdropAnim.setAnimation(2);
        }

        this.game.actionCount++;
    }

    /**
     * One play step: refresh the cursor's look, advance the wave unless the tutorial is showing,
     * update towers, effects and projectiles, find the selected tower, spawn crates and birds,
     * repeat a held move, check for victory, and advance the timers.
     */
    private void tickPlay() {
        switch(subScreen) {
            case 0: {
                this.updateCursorTile();
                break;
            }
            case 1: {
                this.updateCursorSprite();
                break;
            }
            default: {
                break;
            }
        }

        // wave.update() returns the countdown that paintWaveWarning shows. While the tutorial
        // overlay is up, waveCountdown keeps its last value.
        if(!this.tutorialShown) {
            this.waveCountdown = this.wave.update();
        }

        if(!this.towers.isEmpty()) {
            for(int i = 0; i < this.towers.size; ++i) {
                ((Tower)this.towers.get(i)).update();
            }
        }

        if(!this.effects.isEmpty()) {
            for(int i = 0; i < this.effects.size; ++i) {
                ((Effect)this.effects.get(i)).update();
            }
        }

        if(!this.bullets.isEmpty()) {
            for(int i = 0; i < this.bullets.size; ++i) {
                ((Projectile)this.bullets.get(i)).update();
            }
        }

        // The panel and crate pickup in handleCursorKey act on this tower, so it must be refreshed
        // before the next key press arrives.
        for(int i = 0; i < this.towers.size; ++i) {
            Tower tower = (Tower)this.towers.get(i);
            if(tower.selected) {
                this.selectedTower = tower;
                break;
            }
        }

        if(!this.tutorialShown) {
            if(this.game.saveData.stage >= 1 || stage == 8) {
                this.spawnBonusCrate();
            }

            this.spawnBird();
        }

        // a held direction key repeats the cursor move after 5 ticks
        if(this.scrollDir != 0) {
            if(this.scrollTicks >= 5) {
                switch(this.scrollDir) {
                    case 1: {
                        // Up stops at row 0. The camera follows when the cursor comes within 64
                        // pixels of the view's top: with camera 64 and cursor 128, the cursor
                        // moves to 96 and, since 96 - 64 = 32 < 64, the camera moves to 32.
                        if(this.cursorY >= 32) {
                            this.cursorY -= 32;
                            if(this.cursorY - this.cameraY < 64 && this.cameraY >= 32) {
                                this.cameraY -= 32;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Down keeps one tile free below the cursor. The camera scrolls when less
                        // than 64 pixels remain below the cursor's tile and the view's bottom is
                        // at least a tile above the map's bottom. For example, camera 0 and cursor
                        // 160 on a 480-pixel map: the cursor goes to 192, 240 - 192 - 32 = 16 < 64
                        // and 240 <= 448, so the camera moves to 32.
                        if(this.cursorY + 32 <= this.map.getPixelHeight() - 32) {
                            this.cursorY += 32;
                            if(this.cameraY + 240 - this.cursorY - 32 < 64 && this.cameraY + 240 <= this.map.getPixelHeight() - 32) {
                                this.cameraY += 32;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Left mirrors up, with the 64-pixel margin on the view's left edge.
                        if(this.cursorX >= 32) {
                            this.cursorX -= 32;
                            if(this.cursorX - this.cameraX < 64 && this.cameraX >= 32) {
                                this.cameraX -= 32;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Right measures with the cursor animation's width and scrolls only once
                        // the cursor is in the view's last column (gap under 32). The repeat uses
                        // these browsing limits even while a unit is being placed.
                        if(this.cursorX + this.mapCursorAnim.getWidth() <= this.map.getPixelWidth() - 32) {
                            this.cursorX += 32;
                            if(this.cameraX + 320 - this.cursorX - 32 < 32 && this.cameraX + 320 <= this.map.getPixelWidth() - 32) {
                                this.cameraX += 32;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // Counts only while a key is held. After the first 5 ticks, each tick repeats the
            // move, so holding for 8 ticks gives 3 extra tiles.
            ++this.scrollTicks;
        }
        else {
            this.scrollTicks = 0;
        }

        // Victory needs the wave manager finished, lives left and no enemies alive. The win screen
        // stops tickPlay from running, so this fires once.
        if(this.wave.finished && this.lives > 0 && this.enemies.isEmpty()) {
            this.setScreen(5);
        }

        this.levelUp = this.game.saveData.hasLevelUp();
        // crateTimer stops at crateInterval instead of wrapping. If the random tile chosen by
        // spawnBonusCrate is unusable, the values stay equal and it tries another tile on the next
        // tick.
        if((this.game.saveData.stage >= 1 || stage == 8) && this.crateTimer < this.crateInterval && !this.tutorialShown) {
            ++this.crateTimer;
        }

        ++this.birdTimer;
        ++this.tipsTimer;
    }

    /**
     * While browsing, the cursor uses animation 1 on buildable tiles and 0 elsewhere; occupancy is
     * not checked here. setAnimation is only called when the wanted animation differs from the
     * current one.
     */
    private void updateCursorTile() {
        if(this.canBuildAt(this.cursorX, this.cursorY) && this.mapCursorAnim.animIndex != 1) {
            this.mapCursorAnim.setAnimation(1);
        }

        if(!this.canBuildAt(this.cursorX, this.cursorY) && this.mapCursorAnim.animIndex != 0) {
            this.mapCursorAnim.setAnimation(0);
        }
    }

    /**
     * While placing, picks the cursor animation from the unit's footprint and whether it fits on
     * free tiles. 1x1 kinds use 2 when it fits and 0 when it does not; 2x2 kinds use 5 and 3; kind
     * 6 (1x2) uses 8 and 6.
     */
    private void updateCursorSprite() {
        boolean placeable = this.canPlaceUnit(this.cursorX, this.cursorY);
        boolean occupied = this.isOccupiedArea(this.cursorX, this.cursorY);
        if(placeable && !occupied) {
            switch(this.loadout[this.loadoutCursor]) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 10: 
                case 11: {
                    if(this.mapCursorAnim.animIndex != 2) {
                        this.mapCursorAnim.setAnimation(2);
                    }

                    break;
                }
                case 5: 
                case 7: 
                case 8: 
                case 9: {
                    if(this.mapCursorAnim.animIndex != 5) {
                        this.mapCursorAnim.setAnimation(5);
                    }

                    break;
                }
                case 6: {
                    if(this.mapCursorAnim.animIndex != 8) {
                        this.mapCursorAnim.setAnimation(8);
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        if(!placeable || occupied) {
            switch(this.loadout[this.loadoutCursor]) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 10: 
                case 11: {
                    if(this.mapCursorAnim.animIndex != 0) {
                        this.mapCursorAnim.setAnimation(0);
                        return;
                    }

                    break;
                }
                case 5: 
                case 7: 
                case 8: 
                case 9: {
                    if(this.mapCursorAnim.animIndex != 3) {
                        this.mapCursorAnim.setAnimation(3);
                        return;
                    }

                    break;
                }
                case 6: {
                    if(this.mapCursorAnim.animIndex != 6) {
                        this.mapCursorAnim.setAnimation(6);
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Key entry point. While the tutorial overlay is shown, it gets the key first, and a true
     * result swallows the key. Otherwise an open ready prompt takes the key, and failing that the
     * active screen's handler. Codes -1 to -5, and the alternatives 116, 98, 102, 104 and 103, act
     * as up, down, left, right and select; -6 and -7 are the two soft keys.
     */
    public final void handleKey(int key) {
        int consumed = 0;
        if(!this.tutorialShown) {
            consumed = 0;
        }
        else if(this.tutorial != null) {
            if(!this.tutorial.handleKey(key)) {
                consumed = 0;
            }
            else {
                consumed = 1;
            }
        }

        if(consumed == 0) {
            if(this.confirmPrompt) {
                this.handleConfirmKey(key);
                return;
            }

            switch(screen) {
                case 0: {
                    this.handleKeyAction(key);
                    return;
                }
                case 1: {
                    this.handleSelectKey(key);
                    return;
                }
                case 2: {
                    this.handleLoadoutKey(key);
                    return;
                }
                case 3: {
                    this.handleUnitPanelKey(key);
                    return;
                }
                case 4: {
                    this.handleLoseKey(key);
                    return;
                }
                case 5: {
                    this.handleWinKey(key);
                    return;
                }
                case 9: {
                    this.handleMenuKey(key);
                    return;
                }
                case 10: {
                    this.handleTutorialKey(key);
                    return;
                }
                case 11: {
                    this.handleBuyPopulationKey(key);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Any key release in play ends key repeat, whichever key was released.
     */
    public final void handleKeyReleased(int key) {
        switch(screen) {
            case 0: {
                this.clearScroll(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * -7 cancels. -6 buys when gold covers populationPrice, spending it and raising capacity by 5.
     * With too little gold it shows the not-enough popup and still closes the dialog.
     */
    private void handleBuyPopulationKey(int key) {
        switch(key) {
            case -7: {
                this.setScreen(0);
                break;
            }
            case -6: {
                if(this.economy.gold >= this.economy.populationPrice) {
                    this.economy.spendGold(this.economy.populationPrice);
                    this.economy.upgradeCapacity(5);
                    this.setScreen(0);
                    return;
                }

                this.notEnoughGold = true;
                this.setScreen(0);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Select advances the tutorial page and restarts its tick count. Confirming on page 2 returns
     * to play browsing, and menuIndex is still incremented to 3.
     */
    private void handleTutorialKey(int key) {
        switch(key) {
            case -6: 
            case -5: 
            case 103: {
                if(this.game.menuIndex >= 2) {
                    this.setScreen(0);
                    this.setSubScreen(0);
                }

                this.game.actionCount = 0;
                ++this.game.menuIndex;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Pause menu keys. -7 backs out: from the main list to play browsing, from any other page to
     * the main list. Select acts on the main list as Continue, Restart, Help, Options or Quit; it
     * also confirms a restart or quit, closes help, or toggles the focused option.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case -7: {
                switch(this.menuState) {
                    case 0: {
                        // Backing out goes to play directly, not to prevScreen as Continue does.
                        this.setScreen(0);
                        this.setSubScreen(0);
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: {
                        this.setMenuState((byte)0);
                        return;
                    }
                    default: {
                        break;
                    }
                }

                return;
            }
            case -6: 
            case -5: 
            case 103: {
                switch(this.menuState) {
                    case 0: {
                        switch(this.optionCursor) {
                            case 0: {
                                // Continue returns to the screen that opened the menu; this also
                                // stores 9 in prevScreen.
                                this.setScreen(prevScreen);
                                return;
                            }
                            case 1: {
                                this.setMenuState((byte)1);
                                return;
                            }
                            case 2: {
                                this.setMenuState((byte)3);
                                return;
                            }
                            case 3: {
                                this.setMenuState((byte)4);
                                return;
                            }
                            case 4: {
                                this.setMenuState((byte)2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        return;
                    }
                    case 1: {
                        // Restart hands over to canvas state 16, with 6 queued next and the
                        // current action remembered as the return point.
                        this.canvas.enterState((byte)16);
                        this.canvas.nextState = 6;
                        this.canvas.returnState = GameController.currentAction;
                        return;
                    }
                    case 2: {
                        // Quit returns to canvas state 2 and resets the shared menu index.
                        this.canvas.enterState((byte)2);
                        this.game.menuIndex = 0;
                        return;
                    }
                    case 3: {
                        this.setMenuState((byte)0);
                        return;
                    }
                    case 4: {
                        // In options, select is replayed as a left press through handleKey, which
                        // toggles the focused option.
                        this.handleKey(-3);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -4: 
            case 104: {
                switch(this.menuState) {
                    case 3: {
                        // Right cycles the help pages 0, 1, 2, 0 and scrolls the new page to the
                        // top. In options it toggles the focused setting.
                        if(this.helpPage < 2) {
                            ++this.helpPage;
                        }
                        else {
                            this.helpPage = 0;
                        }

                        this.helpScroll = 0;
                        return;
                    }
                    case 4: {
                        switch(this.optionCursor) {
                            case 0: {
                                // Music is stopped before its flag is cleared, and started after
                                // its flag is set.
                                if(this.game.musicEnabled) {
                                    this.game.stopMedia((byte)1);
                                    this.game.musicEnabled = false;
                                    return;
                                }

                                this.game.musicEnabled = true;
                                this.game.startMedia((byte)1);
                                return;
                            }
                            case 1: {
                                if(this.game.saveData.instantHelpOff) {
                                    this.game.saveData.instantHelpOff = false;
                                    return;
                                }

                                this.game.saveData.instantHelpOff = true;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }

                return;
            }
            case -3: 
            case 102: {
                switch(this.menuState) {
                    case 3: {
                        // Left cycles the help pages backwards, from 0 to 2.
                        if(this.helpPage > 0) {
                            --this.helpPage;
                        }
                        else {
                            this.helpPage = 2;
                        }

                        this.helpScroll = 0;
                        return;
                    }
                    case 4: {
                        switch(this.optionCursor) {
                            case 0: {
                                if(this.game.musicEnabled) {
                                    this.game.stopMedia((byte)1);
                                    this.game.musicEnabled = false;
                                    return;
                                }

                                this.game.musicEnabled = true;
                                this.game.startMedia((byte)1);
                                return;
                            }
                            case 1: {
                                if(this.game.saveData.instantHelpOff) {
                                    this.game.saveData.instantHelpOff = false;
                                    return;
                                }

                                this.game.saveData.instantHelpOff = true;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }

                return;
            }
            case -2: 
            case 98: {
                switch(this.menuState) {
                    case 1: 
                    case 2: {
                        return;
                    }
                    case 3: {
                        // Help scrolls down until its last line is visible: with 30 lines and 9
                        // per page, helpScroll stops at 21.
                        if(this.helpScroll + this.helpLines < this.helpPages[this.helpPage].length) {
                            ++this.helpScroll;
                            return;
                        }

                        return;
                    }
                    case 4: {
                        // Options has two rows, so up and down both just swap the focus.
                        switch(this.optionCursor) {
                            case 0: {
                                this.optionCursor = 1;
                                return;
                            }
                            case 1: {
                                this.optionCursor = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        return;
                    }
                    default: {
                        // The main list wraps: down on entry 4 goes to 0.
                        if(this.optionCursor < this.optionCount - 1) {
                            ++this.optionCursor;
                            return;
                        }

                        this.optionCursor = 0;
                        return;
                    }
                }
            }
            case -1: 
            case 116: {
                switch(this.menuState) {
                    case 1: 
                    case 2: {
                        return;
                    }
                    case 3: {
                        if(this.helpScroll > 0) {
                            --this.helpScroll;
                            return;
                        }

                        return;
                    }
                    case 4: {
                        switch(this.optionCursor) {
                            case 0: {
                                this.optionCursor = 1;
                                return;
                            }
                            case 1: {
                                this.optionCursor = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        return;
                    }
                    default: {
                        // Up on entry 0 wraps to optionCount - 1.
                        if(this.optionCursor > 0) {
                            --this.optionCursor;
                            return;
                        }

                        this.optionCursor = (byte)(this.optionCount - 1);
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * The first key during the win intro jumps to the looping animation 3; a key in the loop
     * records the result and leaves. Clearing stage 7 with save stage 7 or more ends the campaign:
     * hard mode is unlocked once, the app enters state 19, and the save records are written and
     * reset. Otherwise the saved stage advances and canvas state 8 is queued behind state 16.
     */
    private void handleWinKey(int key) {
        if(this.backdropAnim.animIndex == 3) {
            // Marks this stage as cleared in the save's buttons flags before any record is
            // written.
            this.game.saveData.buttons[stage] = true;
            if(this.game.saveData.stage >= 7 && stage == 7) {
                if(!this.game.saveData.hardUnlocked) {
                    this.game.saveData.hardUnlocked = true;
                    this.game.saveData.showUnlockNotice = true;
                }

                this.canvas.enterState((byte)19);
                // Writes records in a fixed order: record 1 after clear(), then the high result
                // into record 2, then reset().
                this.game.saveData.clear();
                this.game.saveRecord((byte)1);
                if(stage == 8) {
                    this.game.saveData.recordHighMoves();
                }
                else {
                    this.game.saveData.recordHighScore();
                }

                this.game.saveRecord((byte)2);
                this.game.saveData.reset();
                return;
            }

            this.canvas.enterState((byte)16);
            this.canvas.nextState = 8;
            this.canvas.returnState = GameController.currentAction;
            // The advanced stage is saved into record 1 before finished is cleared and record 4 is
            // written; the high score then goes into record 2.
            this.game.saveData.advanceStage();
            this.game.saveData.active = true;
            this.canvas.game.saveRecord((byte)1);
            this.game.saveData.finished = false;
            this.game.saveRecord((byte)4);
            this.game.saveData.recordHighScore();
            this.game.saveRecord((byte)2);
            return;
        }

        this.backdropAnim.setAnimation(3);
    }

    /**
     * The first key during the lose intro jumps to loop 2. The next key records the high score (or
     * high moves on stage 8), saves record 2, reloads record 1, and returns to canvas state 2.
     */
    private void handleLoseKey(int key) {
        if(this.backdropAnim.animIndex == 2) {
            if(stage == 8) {
                this.game.saveData.recordHighMoves();
            }
            else {
                this.game.saveData.recordHighScore();
            }

            this.game.saveRecord((byte)2);
            this.game.loadRecord((byte)1);
            this.canvas.enterState((byte)2);
            return;
        }

        this.backdropAnim.setAnimation(2);
    }

    /**
     * Play keys: 118 toggles the wave information panel and restarts its text. The same key is
     * still passed on to the browsing or placement handler, and both ignore it.
     */
    public final void handleKeyAction(int key) {
        if(key == 118) {
            this.textScroll = 0;
            if(this.showWaveInfo) {
                this.showWaveInfo = false;
            }
            else {
                this.showWaveInfo = true;
            }
        }

        switch(subScreen) {
            case 0: {
                this.handleCursorKey(key);
                return;
            }
            case 1: {
                this.handlePlacementKey(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void clearScroll(int key) {
        this.scrollDir = 0;
    }

    /**
     * Keys for the selection screen. -7 leaves the stage from the slot row, or returns from the
     * grid to the slot row. Select fills a slot, opens the grid, or confirms on OK. The arrows
     * move within the slot row or the grid, with wrap-around. After any key, the preview animator
     * is rebuilt for the focused unit.
     */
    public final void handleSelectKey(int key) {
        this.textScroll = 0;
        switch(key) {
            case -7: {
                if(this.selectingSlot) {
                    // Backing out of selection on stage 8 goes straight to canvas state 2; other
                    // stages go through state 16 to state 8.
                    if(stage == 8) {
                        this.canvas.enterState((byte)2);
                        break;
                    }

                    this.canvas.enterState((byte)16);
                    this.canvas.nextState = 8;
                    this.canvas.returnState = GameController.currentAction;
                    break;
                }

                this.selectingSlot = true;
                break;
            }
            case -6: 
            case -5: 
            case 103: {
                if(!this.selectingSlot) {
                    // A free, unlocked unit replaces whatever the slot held. The old unit's chosen
                    // flag is cleared, so it can be picked again.
                    if(!this.unitChosen[this.arsenalCursor] && this.game.saveData.getUnlockedUnits()[this.arsenalCursor]) {
                        if(this.slotUnits[this.slotCursor] != -1) {
                            this.unitChosen[this.slotUnits[this.slotCursor]] = false;
                        }

                        this.slotUnits[this.slotCursor] = this.arsenalCursor;
                        this.unitChosen[this.arsenalCursor] = true;
                        this.selectingSlot = true;
                        // move to the first empty slot, or to the OK button when all are filled
                        for(int slot = 0; slot < this.game.saveData.getSlotCount(); ++slot) {
                            if(this.slotUnits[slot] == -1) {
                                this.slotCursor = (byte)slot;
                                break;
                            }

                            // This is set on each filled slot the loop passes, so it ends on 6
                            // only when no usable slot is empty; for example, slots [3, -1] stop
                            // at 1.
                            this.slotCursor = 6;
                        }

                        break;
                    }

                    // Otherwise the unit is locked, already in this slot (so the cursor simply
                    // goes back up), or in another slot, which raises the already-selected popup.
                    if(!this.game.saveData.getUnlockedUnits()[this.arsenalCursor]) {
                        this.notAvailable = true;
                        break;
                    }

                    if(this.arsenalCursor == this.slotUnits[this.slotCursor]) {
                        this.selectingSlot = true;
                        break;
                    }

                    this.alreadySelected = true;
                    break;
                }

                // Select on an unlocked slot opens the grid on the first unlocked unit not yet
                // chosen, or on 0 if there is none.
                if(this.selectingSlot && this.slotCursor < 6 && this.slotCursor < this.game.saveData.getSlotCount()) {
                    this.selectingSlot = false;
                    this.arsenalCursor = 0;
                    for(int unit = 0; unit < 12; ++unit) {
                        if(!this.unitChosen[unit] && this.game.saveData.getUnlockedUnits()[unit]) {
                            this.arsenalCursor = (byte)unit;
                            break;
                        }
                    }

                    break;
                }

                // Confirming on OK raises the ready prompt, even with empty slots, and builds the
                // loadout.
                if(this.slotCursor == 6) {
                    this.confirmPrompt = true;
                    int count = 0;
                    // Chosen units are packed in id order, not slot order: slots [7, 2] give
                    // loadout [2, 7, -1, ...]. At most six units can be chosen, because each
                    // chosen flag belongs to one of the six slots.
                    for(int unit = 0; unit < 12; ++unit) {
                        if(this.unitChosen[unit]) {
                            this.loadout[count] = (byte)unit;
                            ++count;
                        }
                    }

                    // The save slots get the first getSlotCount() loadout entries and -1 beyond
                    // them, so the next stage restores the same units.
                    byte[] newSlots = new byte[this.game.saveData.slots.length];
                    for(int slot = 0; slot < this.game.saveData.slots.length; ++slot) {
                        if(slot < this.game.saveData.getSlotCount()) {
                            newSlots[slot] = this.loadout[slot];
                        }
                        else {
                            newSlots[slot] = -1;
                        }
                    }

                    this.game.saveData.slots = newSlots;
                    this.game.actionCount = 0;
                }

                break;
            }
            case -4: 
            case 104: {
                if(!this.selectingSlot) {
                    // In the grid, right walks the ids 0 to 11 and wraps back to 0.
                    if(this.arsenalCursor < 11) {
                        ++this.arsenalCursor;
                        break;
                    }

                    if(this.arsenalCursor >= 11) {
                        this.arsenalCursor = 0;
                    }

                    break;
                }

                // With no unit equipped, the OK button is skipped and right cycles 0 to 5;
                // otherwise it cycles 0 to 6.
                if(this.noUnitsEquipped()) {
                    if(this.slotCursor < 5) {
                        ++this.slotCursor;
                        break;
                    }

                    if(this.slotCursor >= 5) {
                        this.slotCursor = 0;
                    }

                    break;
                }

                if(this.slotCursor < 6) {
                    ++this.slotCursor;
                    break;
                }

                if(this.slotCursor >= 6) {
                    this.slotCursor = 0;
                }

                break;
            }
            case -3: 
            case 102: {
                // Left wraps from 0 to 11 in the grid. In the slot row it wraps from 0 to 5, or to
                // OK when any unit is equipped.
                if(!this.selectingSlot) {
                    if(this.arsenalCursor > 0) {
                        --this.arsenalCursor;
                    }
                    else if(this.arsenalCursor <= 0) {
                        this.arsenalCursor = 11;
                    }
                }

                if(this.selectingSlot) {
                    if(this.slotCursor > 0) {
                        --this.slotCursor;
                        break;
                    }

                    if(this.slotCursor <= 0) {
                        if(this.noUnitsEquipped()) {
                            this.slotCursor = 5;
                            break;
                        }

                        this.slotCursor = 6;
                    }
                }

                break;
            }
            case -2: 
            case 98: {
                if(!this.selectingSlot) {
                    // Down adds a row of 4 and wraps from the bottom row to the top: 9 becomes 1.
                    if(this.arsenalCursor < 8) {
                        this.arsenalCursor += 4;
                        break;
                    }

                    if(this.arsenalCursor > 7) {
                        this.arsenalCursor -= 8;
                    }
                }

                break;
            }
            case -1: 
            case 116: {
                if(!this.selectingSlot) {
                    // Up removes a row of 4 and wraps from the top row to the bottom: 2 becomes
                    // 10.
                    if(this.arsenalCursor > 3) {
                        this.arsenalCursor -= 4;
                        break;
                    }

                    if(this.arsenalCursor <= 3) {
                        this.arsenalCursor += 8;
                    }
                }

                break;
            }
            default: {
                break;
            }
        }

        // A fresh animator is made after every key. The towerSprites null checks matter once
        // releaseUnusedTowers has run.
        if(this.towerSprites[this.arsenalCursor] != null && !this.selectingSlot) {
            this.previewAnim = new SpriteAnimator(this.towerSprites[this.arsenalCursor]);
            return;
        }

        if(this.slotCursor < 6 && this.slotUnits[this.slotCursor] >= 0 && this.towerSprites[this.slotUnits[this.slotCursor]] != null && this.selectingSlot) {
            this.previewAnim = new SpriteAnimator(this.towerSprites[this.slotUnits[this.slotCursor]]);
        }
    }

    /**
     * Frees the sprites and full images of units not chosen before the battle starts, then asks
     * for garbage collection. Only chosen units can reach the loadout, so placement and previews
     * still find their sprites.
     */
    private void releaseUnusedTowers() {
        if(this.previewAnim != null) {
            this.previewAnim = null;
        }

        for(int unit = 0; unit < 12; ++unit) {
            if(!this.unitChosen[unit]) {
                if(this.towerSprites[unit] != null) {
                    this.towerSprites[unit] = null;
                }

                if(this.towerImages[unit] != null) {
                    this.towerImages[unit] = null;
                }
            }
        }

        System.gc();
    }

    /**
     * Build-list keys. Select enters placement when the focused unit is affordable and fits under
     * the population cap; otherwise it shows a popup. The arrows move in the 2x3 grid with
     * wrap-around, and -7 closes the list.
     */
    public final void handleLoadoutKey(int key) {
        this.textScroll = 0;
        switch(key) {
            case -7: {
                this.setScreen(0);
                break;
            }
            case -6: 
            case -5: 
            case 103: {
                byte type = this.loadout[this.loadoutCursor];
                if(type >= 0) {
                    if(Tower.getBuildCost(type) <= this.economy.gold) {
                        // Population check: with population 8 and capacity 10, a unit of
                        // population 4 is refused, since 12 > 10.
                        if(Tower.getPopulation(type) + this.economy.population <= this.economy.capacity) {
                            this.setScreen(0);
                            this.setSubScreen(1);
                            // The ghost and the range overlay come from the chosen unit;
                            // paintSelectedTower draws them until the unit is placed or cancelled.
                            this.placementAnim = new SpriteAnimator(this.towerSprites[type]);
                            this.placementRange = Tower.getRadius(type);
                            break;
                        }

                        this.popLimitShown = true;
                        break;
                    }

                    this.notEnoughGold = true;
                }

                break;
            }
            case -4: 
            case -3: 
            case 102: 
            case 104: {
                // Left and right both switch the column: even cells move right and odd cells move
                // left.
                if(this.loadoutCursor % 2 == 0) {
                    ++this.loadoutCursor;
                    break;
                }

                --this.loadoutCursor;
                break;
            }
            case -2: 
            case 98: {
                // Down moves one row and wraps from the bottom row: 4 goes to 0, and 1 goes to 3.
                if(this.loadoutCursor >= 4) {
                    this.loadoutCursor -= 4;
                    break;
                }

                this.loadoutCursor += 2;
                break;
            }
            case -1: 
            case 116: {
                // Up wraps from the top row to the bottom: 1 goes to 5.
                if(this.loadoutCursor <= 1) {
                    this.loadoutCursor = (byte)(4 + this.loadoutCursor);
                    break;
                }

                this.loadoutCursor -= 2;
                break;
            }
            default: {
                break;
            }
        }

        // Loadout units were chosen, so releaseUnusedTowers kept their sprites.
        if(this.loadout[this.loadoutCursor] >= 0) {
            this.previewAnim = new SpriteAnimator(this.towerSprites[this.loadout[this.loadoutCursor]]);
        }
    }

    /**
     * Tower panel keys. -7 returns to browsing; select sells or upgrades (info does nothing); up
     * and down cycle the three entries with wrap-around.
     */
    public final void handleUnitPanelKey(int key) {
        this.textScroll = 0;
        switch(key) {
            case -7: {
                this.setScreen(0);
                if(subScreen != 0) {
                    this.setSubScreen(0);
                    return;
                }

                break;
            }
            case -6: 
            case -5: 
            case 103: {
                switch(this.sellCursor) {
                    case 0: {
                        this.sellTower();
                        return;
                    }
                    case 1: {
                        // The upgrade price is checked against gold here; upgradeTower then spends
                        // it.
                        if(this.selectedTower.getUpgradePrice() <= this.economy.gold) {
                            this.upgradeTower();
                            return;
                        }

                        this.notEnoughGold = true;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -2: 
            case 98: {
                if(this.sellCursor < 2) {
                    ++this.sellCursor;
                    return;
                }

                this.sellCursor = 0;
                return;
            }
            case -1: 
            case 116: {
                if(this.sellCursor > 0) {
                    --this.sellCursor;
                    return;
                }

                this.sellCursor = 2;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Browsing keys. -7, -5 and 103 act on the tile under the cursor: a crate is collected, a
     * unit's panel opens, or an unoccupied tile opens the build list. -6 opens the pause menu, the
     * arrows move one tile on the first press, star opens the purchase dialog on stage 8, and 109
     * toggles the minimap.
     */
    private void handleCursorKey(int key) {
        switch(key) {
            case -7: 
            case -5: 
            case 103: {
                if(this.isOccupied(this.cursorX, this.cursorY)) {
                    switch(this.selectedTower.kind) {
                        // kind 12 is a dropped supply crate that is picked up
                        case 12: {
                            // A crate can only be taken once its phaseTimer reaches 50, and only
                            // while it is the selected tower.
                            if(this.selectedTower.selected && this.selectedTower.phaseTimer >= 50) {
                                this.towers.remove(this.selectedTower);
                                this.freeTile(this.cursorX, this.cursorY);
                                // Bonus gold is 50 plus random(100 + 15 * wave); on wave 4 the
                                // argument is 160. The amount is shown by a type 6 effect next to
                                // a type 4 puff at the tile's centre.
                                int bonus = 50 + ImageLoader.random(100 + 15 * this.wave.wave);
                                this.economy.addGold(bonus);
                                this.effects.add(new Effect(this, (byte)4, this.cursorX + 16, this.cursorY + 16));
                                this.effects.add(new Effect(this, (byte)6, this.cursorX, this.cursorY, bonus));
                                return;
                            }

                            return;
                        }
                        default: {
                            // Other units open their panel only when they are selected and idle.
                            if(this.selectedTower.selected && this.selectedTower.isIdle()) {
                                this.setScreen(3);
                                return;
                            }

                            return;
                        }
                    }
                }

                // An unoccupied tile opens the build list whether or not it is buildable;
                // placement checks the tile later.
                this.setScreen(2);
                return;
            }
            case -6: {
                this.setScreen(9);
                return;
            }
            case -4: 
            case 104: {
                // The cursor moves only on the first press; tickPlay repeats the move while
                // scrollDir stays set.
                if(this.scrollDir == 0) {
                    this.scrollDir = 4;
                    if(this.cursorX + this.mapCursorAnim.getWidth() <= this.map.getPixelWidth() - 32) {
                        this.cursorX += 32;
                        // The camera scrolls right once the cursor reaches the view's last column.
                        // With camera 0, the cursor moving from 256 to 288 gives 320 - 288 - 32 =
                        // 0 < 32, so the camera moves to 32 if the map is at least 352 pixels
                        // wide.
                        if(this.cameraX + 320 - this.cursorX - 32 < 32 && this.cameraX + 320 <= this.map.getPixelWidth() - 32) {
                            this.cameraX += 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -3: 
            case 102: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 3;
                    if(this.cursorX >= 32) {
                        this.cursorX -= 32;
                        // Left scrolls when the cursor is within two columns of the view's left
                        // edge.
                        if(this.cursorX - this.cameraX < 64 && this.cameraX >= 32) {
                            this.cameraX -= 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -2: 
            case 98: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 2;
                    if(this.cursorY + 32 <= this.map.getPixelHeight() - 32) {
                        this.cursorY += 32;
                        // Down scrolls when less than two tiles of view remain below the cursor's
                        // tile.
                        if(this.cameraY + 240 - this.cursorY - 32 < 64 && this.cameraY + 240 <= this.map.getPixelHeight() - 32) {
                            this.cameraY += 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -1: 
            case 116: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 1;
                    if(this.cursorY >= 32) {
                        this.cursorY -= 32;
                        if(this.cursorY - this.cameraY < 64 && this.cameraY >= 32) {
                            this.cameraY -= 32;
                            return;
                        }
                    }
                }

                break;
            }
            // Only stage 8 sells population; on other stages star is ignored.
            case Canvas.KEY_STAR: {
                if(stage == 8) {
                    this.setScreen(11);
                }

                break;
            }
            case 109: {
                this.toggleMinimap();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Placement keys. Select builds when every tile of the footprint is buildable and free; -7
     * cancels back to browsing. Moves here keep the cursor one more tile from the right and bottom
     * map edges than browsing does, so a 2x2 footprint stays on the map, and they scroll with
     * smaller margins.
     */
    private void handlePlacementKey(int key) {
        switch(key) {
            case -7: {
                this.setScreen(0);
                this.setSubScreen(0);
                return;
            }
            case -6: 
            case -5: 
            case 103: {
                if(this.canPlaceUnit(this.cursorX, this.cursorY) && !this.isOccupiedArea(this.cursorX, this.cursorY)) {
                    // The sub-mode is switched before buildTower, which still reads the loadout
                    // entry under loadoutCursor to find the footprint.
                    this.setSubScreen(0);
                    this.buildTower(this.loadout[this.loadoutCursor]);
                    this.placementAnim = null;
                    System.gc();
                    return;
                }

                break;
            }
            case -4: 
            case 104: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 4;
                    if(this.cursorX + this.mapCursorAnim.getWidth() <= this.map.getPixelWidth() - 64) {
                        this.cursorX += 32;
                        // Scrolls right only once the cursor's tile has moved past the view's
                        // right edge, where the gap turns negative.
                        if(this.cameraX + 320 - this.cursorX - 32 < 0 && this.cameraX + 320 <= this.map.getPixelWidth() - 32) {
                            this.cameraX += 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -3: 
            case 102: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 3;
                    if(this.cursorX >= 32) {
                        this.cursorX -= 32;
                        // Left and up scroll only when the cursor is in the view's first column or
                        // row.
                        if(this.cursorX - this.cameraX < 32 && this.cameraX >= 32) {
                            this.cameraX -= 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -2: 
            case 98: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 2;
                    if(this.cursorY + 32 <= this.map.getPixelHeight() - 64) {
                        this.cursorY += 32;
                        // Down scrolls only when the cursor's tile is in the view's last row.
                        if(this.cameraY + 240 - this.cursorY - 32 < 32 && this.cameraY + 240 <= this.map.getPixelHeight() - 32) {
                            this.cameraY += 32;
                            return;
                        }
                    }
                }

                break;
            }
            case -1: 
            case 116: {
                if(this.scrollDir == 0) {
                    this.scrollDir = 1;
                    if(this.cursorY >= 32) {
                        this.cursorY -= 32;
                        if(this.cursorY - this.cameraY < 32 && this.cameraY >= 32) {
                            this.cameraY -= 32;
                            return;
                        }
                    }
                }

                break;
            }
            case 109: {
                this.toggleMinimap();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The popup lasts 10 paint calls rather than ticks, so its duration follows the frame rate.
     */
    private void paintNotEnough(Graphics graphics) {
        if(this.notEnoughGold) {
            GameScreen.drawFrame(graphics, 160, 120, 150, 47, 3);
            GfxUtil.drawText(graphics, "\u91d1\u94b1\u4e0d\u8db3", 160, 120 - Balance.fontHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
            ++this.notEnoughTimer;
            if(this.notEnoughTimer >= 10) {
                this.notEnoughGold = false;
                this.notEnoughTimer = 0;
            }
        }
    }

    /**
     * Same 10-paint lifetime, for a locked unit picked in the grid.
     */
    private void paintNotAvailable(Graphics graphics) {
        if(this.notAvailable) {
            GameScreen.drawFrame(graphics, 160, 120, 150, 47, 3);
            GfxUtil.drawText(graphics, "\u6b64\u5355\u4f4d\u5c1a\u672a\u5f00\u542f", 160, 120 - Balance.fontHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
            ++this.notAvailTimer;
            if(this.notAvailTimer >= 10) {
                this.notAvailable = false;
                this.notAvailTimer = 0;
            }
        }
    }

    /**
     * Same 10-paint lifetime, for a unit already placed in another slot.
     */
    private void paintAlreadySelected(Graphics graphics) {
        if(this.alreadySelected) {
            GameScreen.drawFrame(graphics, 160, 120, 150, 47, 3);
            GfxUtil.drawText(graphics, "\u6b64\u5355\u4f4d\u5df2\u9009", 160, 120 - Balance.fontHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
            ++this.alreadySelectedTimer;
            if(this.alreadySelectedTimer >= 10) {
                this.alreadySelected = false;
                this.alreadySelectedTimer = 0;
            }
        }
    }

    /**
     * Same 10-paint lifetime, for a unit whose population would exceed capacity.
     */
    private void paintPopLimit(Graphics graphics) {
        if(this.popLimitShown) {
            GameScreen.drawFrame(graphics, 160, 120, 150, 47, 3);
            GfxUtil.drawText(graphics, "\u4eba\u53e3\u4e0a\u9650\u5df2\u6ee1", 160, 120 - Balance.fontHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
            ++this.popLimitTimer;
            if(this.popLimitTimer >= 10) {
                this.popLimitShown = false;
                this.popLimitTimer = 0;
            }
        }
    }

    /**
     * Red overlay whose alpha argument falls by 6 per frame, since 100 - 8t + 2t = 100 - 6t: frame
     * 0 uses 100 and frame 9 uses 46, after which the flash ends.
     */
    private void paintFlash(Graphics graphics) {
        if(this.flashActive) {
            GfxUtil.fillArgbRect(graphics, 0, 0, 320, 240, 16711680, 100 - (this.flashTick << 3) + (this.flashTick << 1));
            ++this.flashTick;
            if(this.flashTick >= 10) {
                this.flashTick = 0;
                this.flashActive = false;
            }
        }
    }

    /**
     * Shows the arrival notice while the first crate found in towers has a phaseTimer below 100.
     */
    private void paintBonusReached(Graphics graphics) {
        Tower crate = null;
        for(int i = 0; i < this.towers.size; ++i) {
            Tower tower = (Tower)this.towers.get(i);
            if(tower.kind == 12) {
                crate = tower;
                break;
            }
        }

        if(crate != null && crate.phaseTimer < 100) {
            GfxUtil.drawOutlinedText(graphics, "\u8865\u7ed9\u7269\u8d44\u62b5\u8fbe!!", 310, 30, 65280, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Shows a warning while waveCountdown is between 1 and 40, past wave 0, when wave+1 is a
     * multiple of 5. From 50 upward it shows a countdown message instead, green below 70 and red
     * from 70.
     */
    private void paintWaveWarning(Graphics graphics) {
        if(this.waveCountdown > 0 && this.waveCountdown <= 40 && this.wave.wave > 0 && (this.wave.wave + 1) % 5 == 0) {
            GfxUtil.drawOutlinedText(graphics, "\u6ce8\u610f : \u4e0b\u4e00\u6ce2\u654c\u4eba\u4e3a\u7a7a\u4e2d\u5355\u4f4d !", 160, 120 - (Balance.fontHeight >> 1), 16711680, 0, Graphics.TOP | Graphics.HCENTER);
        }

        if(this.waveCountdown >= 50 && this.waveCountdown < 70) {
            // The time left is (100 - countdown) tenths: countdown 73 gives 27, printed as 2.7.
            GfxUtil.drawOutlinedText(graphics, "\u654c\u4eba\u5c06\u5728" + (100 - this.waveCountdown) / 10 + "." + (100 - this.waveCountdown) % 10 + "\u79d2\u540e\u5230\u8fbe", 160, 120 - (Balance.fontHeight >> 1), 65280, 0, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawOutlinedText(graphics, "\u8bf7\u5c3d\u5feb\u8865\u5145\u5175\u529b!", 160, 120 - (Balance.fontHeight >> 1) + Balance.fontHeight, 65280, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if(this.waveCountdown >= 70) {
            GfxUtil.drawOutlinedText(graphics, "\u654c\u4eba\u5c06\u5728" + (100 - this.waveCountdown) / 10 + "." + (100 - this.waveCountdown) % 10 + "\u79d2\u540e\u5230\u8fbe", 160, 120 - (Balance.fontHeight >> 1), 16711680, 0, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawOutlinedText(graphics, "\u8bf7\u5c3d\u5feb\u8865\u5145\u5175\u529b!", 160, 120 - (Balance.fontHeight >> 1) + Balance.fontHeight, 65280, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the tip ticker in a frame just above the bottom bar, clipped to a 150-pixel strip
     * starting at x=165, with the text starting at x = 320 - tipsTimer * tipsSpeed. The clip is
     * restored to the full screen afterwards, and the timer restarts once the text has passed.
     */
    private void paintTipBar(Graphics graphics) {
        GameScreen.drawFrame(graphics, 320, 240 - this.statusBarImg.getHeight(), 160, Balance.fontHeight + 5, 36);
        graphics.setClip(165, 240 - this.statusBarImg.getHeight() - Balance.fontHeight - 5, 150, Balance.fontHeight + 5);
        GfxUtil.drawText(graphics, this.tipsText, 320 - this.tipsTimer * this.tipsSpeed, 240 - this.statusBarImg.getHeight() - 2, 16776960, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 320, 240);
        if(this.tipsTimer >= this.tipsScrollLimit) {
            this.tipsTimer = 0;
        }
    }

    /**
     * Draws the question and its two answer labels; handleConfirmKey handles the keys.
     */
    private void paintConfirmPrompt(Graphics graphics) {
        if(this.confirmPrompt) {
            GameScreen.drawFrame(graphics, 160, 120, 146, 104, 3);
            GfxUtil.drawText(graphics, "\u4f60\u51c6\u5907\u597d\u4e86?", 160, 100, 16777215, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawText(graphics, "\u662f", 110, 143, 16777215, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawText(graphics, "\u5426", 210, 143, 16777215, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Answers the ready prompt, which only the selection screen raises. -7 dismisses it; select
     * frees unused unit images and starts the battle. On save stage 1, outside stage 8, the crate
     * tutorial comes first, since stage 1 is the first stage on which crates drop.
     */
    private void handleConfirmKey(int key) {
        switch(key) {
            case -7: {
                switch(screen) {
                    case 1: {
                        this.confirmPrompt = false;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -6: 
            case -5: 
            case 103: {
                switch(screen) {
                    case 1: {
                        this.releaseUnusedTowers();
                        if(this.game.saveData.stage == 1 && stage != 8) {
                            this.setScreen(10);
                        }
                        else {
                            this.setScreen(0);
                            this.setSubScreen(0);
                        }

                        this.confirmPrompt = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the preview monitor for a unit id from 0 to 11: the monitor and shadow, the unit's
     * preview animation at a per-kind offset, and its name image. Most kinds use animation 6, kind
     * 9 uses 1 and kind 10 uses 0. previewAnim must have been built from that unit's sprite; any
     * other id draws nothing.
     */
    private void paintUnitInfo(Graphics graphics, byte type, int x, int y) {
        if(type >= 0 && type < 12) {
            GfxUtil.drawImage(graphics, this.monitorImg, x + 36, y + 25, Graphics.VCENTER | Graphics.HCENTER);
            GfxUtil.drawImage(graphics, this.shadowImg, x + 36, y + 35, Graphics.VCENTER | Graphics.HCENTER);
            switch(type) {
                case 0: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                case 1: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                case 2: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                case 3: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                case 4: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                case 5: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 5, y);
                    break;
                }
                case 6: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 28, y - 15);
                    break;
                }
                case 7: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x, y - 10);
                    break;
                }
                case 8: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 15, y);
                    break;
                }
                case 9: {
                    if(this.previewAnim.animIndex != 1) {
                        this.previewAnim.setAnimation(1);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x, y);
                    break;
                }
                case 10: {
                    if(this.previewAnim.animIndex != 0) {
                        this.previewAnim.setAnimation(0);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 20);
                    break;
                }
                case 11: {
                    if(this.previewAnim.animIndex != 6) {
                        this.previewAnim.setAnimation(6);
                    }

                    this.previewAnim.drawAndAdvance(graphics, x + 20, y + 10);
                    break;
                }
                default: {
                    break;
                }
            }

            GfxUtil.drawImage(graphics, this.towerTextImgs[type], x + 36, y - 15, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the range overlay for a unit at map pixel (x, y). The mask from Tower.buildMask is
     * indexed [col][row] and starts range tiles up and to the left of the unit, inset by 6 pixels;
     * range 3 at screen position (96, 64) starts at (6, -26).
     */
    private void paintTowerRange(byte range, Graphics graphics, int x, int y, byte type) {
        int left = x - this.cameraX + 6 - range * 32;
        int top = y - this.cameraY + 6 - range * 32;
        boolean[][] mask = Tower.buildMask(range, Tower.getHeightTiles(type), Tower.getWidthTiles(type));
        for(int col = 0; col < mask.length; ++col) {
            for(int row = 0; row < mask[0].length; ++row) {
                if(mask[col][row]) {
                    GfxUtil.drawImage(graphics, this.fireRangeImg, left + col * 32, top + row * 32, 0);
                }
            }
        }
    }

    /**
     * Fixed description text per unit id, scrolled with textScroll. Ids without a case, such as
     * -1, draw nothing.
     */
    private void paintPreview(Graphics graphics, byte type) {
        switch(type) {
            case 0: {
                GameScreen.drawWrappedText(graphics, "\u521d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u666e\u901a \n\u653b\u51fb\u529b : \u666e\u901a \n\u5c04\u7a0b : 3 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 1: {
                GameScreen.drawWrappedText(graphics, "\u521d\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u6982\u7387\u7729\u6655 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u975e\u5e38\u5feb \n\u653b\u51fb\u529b : \u4f4e \n\u5c04\u7a0b : 3 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 2: {
                GameScreen.drawWrappedText(graphics, "\u521d\u7ea7\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u5c0f\u9762\u79ef\u4f24\u5bb3 \n\u653b\u51fb\u65b9\u5f0f : \u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u8f83\u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 3: {
                GameScreen.drawWrappedText(graphics, "\u4e2d\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u51cf\u901f \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 2 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 4: {
                GameScreen.drawWrappedText(graphics, "\u9ad8\u7ea7\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u6982\u7387\u79d2\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u975e\u5e38\u6162 \n\u653b\u51fb\u529b : \u975e\u5e38\u9ad8 \n\u5c04\u7a0b : 8 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 5: {
                GameScreen.drawWrappedText(graphics, "\u4e2d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u975e\u5e38\u9ad8 \n\u5c04\u7a0b : 5 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 6: {
                GameScreen.drawWrappedText(graphics, "\u4e2d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 6 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 2\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 7: {
                GameScreen.drawWrappedText(graphics, "\u9ad8\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u65e0\u89c6\u62a4\u7532 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6781\u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 8: {
                GameScreen.drawWrappedText(graphics, "\u9ad8\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a \n\u653b\u51fb\u901f\u5ea6 : \u6781\u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 9: {
                GameScreen.drawWrappedText(graphics, "\u6162\u901f\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6781\u6162 \n\u653b\u51fb\u529b : \u6781\u9ad8 \n\u5c04\u7a0b : 12 \n\u5360\u7528\u4eba\u53e3 : 6 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            case 10: {
                GameScreen.drawWrappedText(graphics, "\u8865\u7ed9\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u751f\u4ea7\u91d1\u5e01 \n\u8865\u7ed9\u9891\u7387 : 80 \n\u6bcf\u6b21\u8865\u7ed9 : 7 \n\u5360\u7528\u4eba\u53e3 : 2 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                break;
            }
            case 11: {
                GameScreen.drawWrappedText(graphics, "\u82f1\u96c4\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9ad8\u653b\u51fb, \u6982\u7387\u7729\u6655 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 50, 155, 220, 70, this.textScroll++, 65535);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds the enemy information panel for the current wave from Enemy's tables. It covers
     * health from the save's base and per-wave values, armour (a negative value shown as 0),
     * ground or air movement, speed, any immunities, the kill reward and the exit damage.
     */
    private void paintWaveInfo(Graphics graphics) {
        if(this.showWaveInfo) {
            byte enemyType = this.wave.enemyId;
            String info = "\u5f53\u524d\u6ce2\u6b21 : " + (this.wave.wave + 1) + " \n";
            info += "\u751f\u547d\u503c : " + Enemy.computeHealth(enemyType, (byte)this.wave.wave, this.game.saveData.enemyHealthPerWave, this.game.saveData.enemyBaseHealth) + " \n";
            if(Enemy.computeArmor(enemyType, (byte)this.wave.wave) < 0) {
                info += "\u9632\u5fa1\u529b : 0 \n";
            }
            else {
                info += "\u9632\u5fa1\u529b : " + Enemy.computeArmor(enemyType, (byte)this.wave.wave) + " \n";
            }

            if(Enemy.isGroundType(enemyType)) {
                info += "\u884c\u52a8\u65b9\u5f0f : \u5730\u9762 \n";
            }
            else {
                info += "\u884c\u52a8\u65b9\u5f0f : \u7a7a\u4e2d \n";
            }

            info += "\u79fb\u52a8\u901f\u5ea6 : " + Enemy.getSpeed(enemyType) + " \n";
            if(Enemy.isInstantKillImmuneType(enemyType)) {
                info += "\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u79d2\u6740 \n";
            }

            if(Enemy.isSlowImmuneType(enemyType)) {
                info += "\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u51cf\u901f \n";
            }

            if(Enemy.isFreezeImmuneType(enemyType)) {
                info += "\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u7729\u6655 \n";
            }

            info += "\u63d0\u4f9b\u91d1\u94b1 : " + Enemy.offsetByLevel(this.game.saveData.killReward, (byte)this.wave.wave) + " \n";
            info += "\u51fa\u53e3\u4f24\u5bb3 : " + Enemy.getExitDamage(this.wave.enemyId) + " \n";
            if(this.frameAnim.animIndex != 3) {
                this.frameAnim.setAnimation(3);
            }

            this.frameAnim.drawAndAdvance(graphics, 160, 240 - this.statusBarImg.getHeight());
            GameScreen.drawWrappedText(graphics, info, 59, 10, 199, 194, this.textScroll++, 65535);
        }
    }

    /**
     * The frame animation doubles as the minimap's open state: 0 closed, 2 opening, 1 open, 3
     * closing. Contents are drawn only in state 1, and a map x becomes minimap x as 2 * x / 32 + 5
     * + mapOffsetX.
     */
    private void paintMinimap(Graphics graphics) {
        this.mapFrameAnim.drawAndAdvance(graphics, 0, 15);
        // each map tile is drawn as a 2x2 pixel block
        if(this.mapFrameAnim.animIndex == 1) {
            for(int col = 0; col < this.map.cols; ++col) {
                for(int row = 0; row < this.map.rows; ++row) {
                    // Tiles with attribute 1 to 10 are filled; attributes 5 to 8 get a magenta
                    // plus mark on top and attribute 9 a cyan one.
                    if(this.map.getAttribute(col, row) > 0 && this.map.getAttribute(col, row) < 11) {
                        GfxUtil.fillRectangle(graphics, col * 2 + 5 + this.mapOffsetX, row * 2 + 20 + this.mapOffsetY, 2, 2, 39236);
                        if(this.map.getAttribute(col, row) >= 5 && this.map.getAttribute(col, row) <= 8) {
                            GfxUtil.fillRectangle(graphics, col * 2 + 5 + this.mapOffsetX - 1, row * 2 + 20 + this.mapOffsetY - 2, 2, 4, 16711935);
                            GfxUtil.fillRectangle(graphics, col * 2 + 5 + this.mapOffsetX - 2, row * 2 + 20 + this.mapOffsetY - 1, 4, 2, 16711935);
                        }

                        if(this.map.getAttribute(col, row) == 9) {
                            GfxUtil.fillRectangle(graphics, col * 2 + 5 + this.mapOffsetX - 1, row * 2 + 20 + this.mapOffsetY - 2, 2, 4, 65535);
                            GfxUtil.fillRectangle(graphics, col * 2 + 5 + this.mapOffsetX - 2, row * 2 + 20 + this.mapOffsetY - 1, 4, 2, 65535);
                        }
                    }
                }
            }
        }

        if(!this.towers.isEmpty() && this.mapFrameAnim.animIndex == 1) {
            for(int i = 0; i < this.towers.size; ++i) {
                Tower tower = (Tower)this.towers.get(i);
                int towerX = tower.posX;
                int towerY = tower.posY;
                switch(tower.kind) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 10: 
                    case 11: {
                        // Tower markers match the footprint: 2x2 pixels for one tile, 4x4 for 2x2
                        // units, and 2x4 for kind 6. A tower at (320, 160) lands 20 and 10 pixels
                        // into the minimap.
                        GfxUtil.fillRectangle(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY, 2, 2, 15964160);
                        break;
                    }
                    case 5: 
                    case 7: 
                    case 9: {
                        GfxUtil.fillRectangle(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY, 4, 4, 15964160);
                        break;
                    }
                    case 6: {
                        GfxUtil.fillRectangle(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY, 2, 4, 15964160);
                        break;
                    }
                    case 12: {
                        // Crates show the animated marker until phaseTimer 114, a steady white dot
                        // until 208, and then a dot that blinks on even timer values.
                        if(tower.phaseTimer < 114) {
                            this.stageSelectAnim.drawAndAdvance(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY);
                            break;
                        }

                        if(tower.phaseTimer >= 114 && tower.phaseTimer < 208) {
                            GfxUtil.fillRectangle(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY, 2, 2, 16777215);
                            break;
                        }

                        if(tower.phaseTimer >= 208 && tower.phaseTimer % 2 == 0) {
                            GfxUtil.fillRectangle(graphics, 2 * towerX / 32 + 5 + this.mapOffsetX, 2 * towerY / 32 + 20 + this.mapOffsetY, 2, 2, 16777215);
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // A selected, idle combat tower shows its range mask at 2 pixels per tile, clipped
                // to the minimap box (x 6 to 84, y 21 to 99).
                if(tower.kind != 10 && tower.selected && tower.isIdle() && tower.kind != 12) {
                    int rangeLeft = 2 * towerX / 32 - 2 * Tower.getRadius(tower.kind) + this.mapOffsetX + 5;
                    int rangeTop = 2 * towerY / 32 - 2 * Tower.getRadius(tower.kind) + this.mapOffsetY + 20;
                    boolean[][] mask = tower.rangeMask;
                    for(int col = 0; col < mask.length; ++col) {
                        for(int row = 0; row < mask.length; ++row) {
                            if(mask[col][row] && rangeLeft + 2 * col > 5 && rangeLeft + 2 * col < 85 && rangeTop + 2 * row > 20 && rangeTop + 2 * row < 100) {
                                GfxUtil.fillArgbRect(graphics, rangeLeft + 2 * col, rangeTop + 2 * row, 2, 2, 41193, 128);
                            }
                        }
                    }
                }
            }
        }

        if(!this.enemies.isEmpty() && this.mapFrameAnim.animIndex == 1) {
            for(int i = 0; i < this.enemies.size; ++i) {
                int enemyX = ((Enemy)this.enemies.get(i)).posX;
                int enemyY = ((Enemy)this.enemies.get(i)).posY;
                // Each enemy gets a 4x4 plus centred on its minimap pixel.
                GfxUtil.fillArgbRect(graphics, 2 * enemyX / 32 + 5 + this.mapOffsetX - 1, 2 * enemyY / 32 + 20 + this.mapOffsetY - 1, 4, 2, 9582116, 255);
                GfxUtil.fillArgbRect(graphics, 2 * enemyX / 32 + 5 + this.mapOffsetX, 2 * enemyY / 32 + 20 + this.mapOffsetY - 2, 2, 4, 9582116, 255);
            }
        }

        if(this.mapFrameAnim.animIndex == 1) {
            // The view rectangle is 20x15 minimap pixels, the 320x240 view at 1/16 scale.
            GfxUtil.drawOutlineRect(graphics, 2 * this.cameraX / 32 + 5 + this.mapOffsetX, 2 * this.cameraY / 32 + 20 + this.mapOffsetY, 20, 15, 16777215);
        }
    }

    /**
     * A tile is buildable when some layer has a tile with flag 1 and no layer has a tile with flag
     * 64; tile value 0 counts as empty. Occupancy is checked separately by isOccupied.
     */
    private boolean canBuildAt(int x, int y) {
        int col = x / 32;
        int row = y / 32;
        for(int layer = 0; layer < this.map.layers; ++layer) {
            if(this.map.getTile(layer, col, row) >= 1 && this.map.hasFlag(this.map.getTile(layer, col, row), (byte)64)) {
                return false;
            }
        }

        for(int layer = 0; layer < this.map.layers; ++layer) {
            if(this.map.getTile(layer, col, row) >= 1 && this.map.hasFlag(this.map.getTile(layer, col, row), (byte)1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Footprint test for the unit under loadoutCursor. Kinds 0 to 4, 10 and 11 need one tile;
     * kinds 5, 7, 8 and 9 need a 2x2 block; kind 6 needs two tiles stacked vertically. -1 and any
     * other id never fit.
     */
    private boolean canPlaceUnit(int x, int y) {
        switch(this.loadout[this.loadoutCursor]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 10: 
            case 11: {
                return this.canBuildAt(x, y);
            }
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                if(this.canBuildAt(x, y) && this.canBuildAt(x + 32, y) && this.canBuildAt(x, y + 32) && this.canBuildAt(x + 32, y + 32)) {
                    return true;
                }

                return false;
            }
            case 6: {
                if(this.canBuildAt(x, y) && this.canBuildAt(x, y + 32)) {
                    return true;
                }

                return false;
            }
            default: {
                return false;
            }
        }
    }

    private boolean isOccupied(int x, int y) {
        if(15 == this.map.getAttribute(x / 32, y / 32)) {
            return true;
        }

        return false;
    }

    /**
     * True when any tile of the same footprint carries the occupancy mark.
     */
    private boolean isOccupiedArea(int x, int y) {
        switch(this.loadout[this.loadoutCursor]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 10: 
            case 11: {
                return this.isOccupied(x, y);
            }
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                if(!this.isOccupied(x, y) && !this.isOccupied(x + 32, y) && !this.isOccupied(x, y + 32) && !this.isOccupied(x + 32, y + 32)) {
                    return false;
                }

                return true;
            }
            case 6: {
                if(!this.isOccupied(x, y) && !this.isOccupied(x, y + 32)) {
                    return false;
                }

                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Overwrites whatever attribute the tile had. freeTile later resets it to 0, not to its
     * earlier value, so an occupied and freed tile ends with attribute 0.
     */
    private void occupyTile(int x, int y) {
        if(15 != this.map.getAttribute(x / 32, y / 32)) {
            this.map.setAttribute(x / 32, y / 32, 15);
        }
    }

    public final void freeTile(int x, int y) {
        if(15 == this.map.getAttribute(x / 32, y / 32)) {
            this.map.setAttribute(x / 32, y / 32, 0);
        }
    }

    /**
     * Marks the footprint of the unit under loadoutCursor, so it must run before the cursor moves;
     * buildTower calls it right after adding the tower.
     */
    private void occupyArea(int x, int y) {
        switch(this.loadout[this.loadoutCursor]) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 10: 
            case 11: {
                this.occupyTile(x, y);
                return;
            }
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                this.occupyTile(x, y);
                this.occupyTile(x, y + 32);
                this.occupyTile(x + 32, y);
                this.occupyTile(x + 32, y + 32);
                return;
            }
            case 6: {
                this.occupyTile(x, y);
                this.occupyTile(x, y + 32);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Takes the kind explicitly, because a sold tower need not match the build-list cursor.
     */
    private void freeArea(int x, int y, int kind) {
        switch(kind) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 10: 
            case 11: {
                this.freeTile(x, y);
                return;
            }
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                this.freeTile(x, y);
                this.freeTile(x, y + 32);
                this.freeTile(x + 32, y);
                this.freeTile(x + 32, y + 32);
                return;
            }
            case 6: {
                this.freeTile(x, y);
                this.freeTile(x, y + 32);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ends an opening or closing transition exactly 3 actionCount steps after toggleMinimap:
     * opening settles to state 1 and closing to state 0.
     */
    private void updateMinimapAnim() {
        if(this.mapFrameAnim.animIndex == 2 && this.game.actionCount - this.animStartTick == 3) {
            this.mapFrameAnim.setAnimation(1);
            this.animStartTick = 0;
        }

        if(this.mapFrameAnim.animIndex == 3 && this.game.actionCount - this.animStartTick == 3) {
            this.mapFrameAnim.setAnimation(0);
            this.animStartTick = 0;
        }
    }

    /**
     * Starts opening when the minimap is closed, or closing when it is open; presses during a
     * transition are ignored.
     */
    private void toggleMinimap() {
        if(this.mapFrameAnim.animIndex == 0) {
            this.animStartTick = this.game.actionCount;
            this.mapFrameAnim.setAnimation(2);
            return;
        }

        if(this.mapFrameAnim.animIndex == 1) {
            this.animStartTick = this.game.actionCount;
            this.mapFrameAnim.setAnimation(3);
        }
    }

    /**
     * Charges the build cost, then reserves population. The && runs tryStore only after spendGold
     * succeeds, and the tower and its tile marks are added only when both calls return true, with
     * the tower anchored at the cursor's map position.
     */
    private void buildTower(byte type) {
        if(this.economy.spendGold(Tower.getBuildCost(type)) && this.economy.tryStore(Tower.getPopulation(type))) {
            this.towers.add(new Tower(type, this, this.cursorX, this.cursorY));
            this.occupyArea(this.cursorX, this.cursorY);
        }
    }

    /**
     * Once the price is paid, sets the tower's mode to 2 and returns to browsing.
     */
    private void upgradeTower() {
        if(this.economy.spendGold(this.selectedTower.getUpgradePrice())) {
            this.selectedTower.mode = 2;
            this.setScreen(0);
            this.setSubScreen(0);
        }
    }

    /**
     * Refunds the sell price, returns the population, clears the footprint tiles, removes the
     * tower, and plays effect 4 at its centre before returning to browsing.
     */
    private void sellTower() {
        this.economy.addGold(this.selectedTower.getSellPrice());
        this.economy.tryRelease(Tower.getPopulation(this.selectedTower.kind));
        this.freeArea(this.selectedTower.posX, this.selectedTower.posY, this.selectedTower.kind);
        this.towers.remove(this.selectedTower);
        this.effects.add(new Effect(this, (byte)4, this.selectedTower.centerX, this.selectedTower.centerY));
        this.setScreen(0);
        this.setSubScreen(0);
    }

    /**
     * Damage equal to or above the remaining lives ends the stage: lives 2 with damage 2 go to the
     * lose screen, while lives 3 with damage 2 leave 1 life, a flash, and a type 8 effect showing
     * the loss.
     */
    public final void loseLives(int damage) {
        if(this.lives > damage) {
            this.lives -= damage;
            this.flashActive = true;
            this.flashTick = 0;
            this.effects.add(new Effect(this, (byte)8, 98, 144, damage));
            return;
        }

        this.lives = 0;
        this.enterLoseScreen();
    }

    private void enterLoseScreen() {
        this.setScreen(4);
    }

    /**
     * Picks the drop tile as column 2 + random(cols - 4) and row 2 + random(rows - 4). A
     * buildable, unoccupied tile is marked occupied and gets a kind-12 tower, and the timer
     * restarts with a new interval of 900 plus a random extra.
     */
    private void spawnBonusCrate() {
        if(this.crateTimer == this.crateInterval) {
            int col = 2 + ImageLoader.random(this.map.cols - 4);
            int row = 2 + ImageLoader.random(this.map.rows - 4);
            if(this.canBuildAt(col * 32, row * 32) && !this.isOccupied(col * 32, row * 32)) {
                this.occupyTile(col * 32, row * 32);
                this.towers.add(new Tower((byte)12, this, col * 32, row * 32));
                this.crateTimer = 0;
                this.crateInterval = 900 + ImageLoader.random(200);
            }
        }
    }

    /**
     * Resets the timer, adds a bird with one of the two sprites, and draws a new interval of 300
     * plus a random extra.
     */
    private void spawnBird() {
        if(this.birdTimer >= this.birdInterval) {
            this.birdTimer = 0;
            this.birds.add(new Bird(this.birdSprites[ImageLoader.random(2)], this));
            this.birdInterval = 300 + ImageLoader.random(300);
        }
    }

    /**
     * Only usable slots count, so with two slots holding [4, 1] this is true even though slots 2
     * to 5 hold -1.
     */
    private boolean allUnitsEquipped() {
        for(int slot = 0; slot < this.game.saveData.getSlotCount(); ++slot) {
            if(this.slotUnits[slot] == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when no usable slot holds a unit, which includes the case of zero usable slots.
     */
    private boolean noUnitsEquipped() {
        for(int slot = 0; slot < this.game.saveData.getSlotCount(); ++slot) {
            if(this.slotUnits[slot] >= 0) {
                return false;
            }
        }

        return true;
    }
}
