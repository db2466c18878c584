/*
 * Runs every screen of the game on a 320x240 canvas as one state machine keyed by
 * GameController.currentAction: tick advances the current screen, handleInput turns queued key and
 * touch events into that screen's actions, and renderFrame draws it, each through a switch on the
 * same state number. changeState frees the old screen's images and loads the new one's, while
 * enterState first plays a covering transition and lets updateEffect switch state at its midpoint.
 * Battle and world-map assets are built piece by piece during the loading screen, state 16. Fields
 * such as confirmed, cancelled and idleCounter, plus the controller's actionCount and menuIndex,
 * carry each screen's progress between handlers, updates and draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the images and sprites of the screen now shown are held; fields for other screens stay null
 * until loadStateResources or updateLoading fills them, and releaseStateResources sets them back
 * to null, so a draw method may only use the fields its own screen loads.
 */
public final class GameScreen {

    /**
     * Assigned at the start of every renderFrame and used by all draw methods during that frame;
     * nothing else assigns it, so it is only meaningful inside a render pass.
     */
    private Graphics graphics;
    public GameController game;
    /**
     * Created in bindGame; the state 6 screen is handled by it, and this class forwards ticks, key
     * presses, key releases and paints to it.
     */
    public GameStage battle;
    /**
     * Three portraits loaded at world-map loading tick 25 and handed to every DialogueBox built in
     * that same tick; dropped when state 8 is released.
     */
    private Image[] actorImages;
    /**
     * Opening, briefing and promotion boxes are built at world-map loading tick 25 according to
     * the saved stage; they drive mapState 0, 1 and 2 of drawWorldMap and handleWorldMapKey.
     */
    public DialogueBox openingDialogue;
    public DialogueBox briefingDialogue;
    /**
     * Only built when the saved stage is not 0, so mapState 2 is only usable after the first
     * stage.
     */
    public DialogueBox promotionNotice;
    /**
     * Ending text for state 19, read and split into lines no wider than 280 pixels when that state
     * loads; drawInfoEnd draws infoLines.
     */
    private String infoText;
    private String[] infoLines;
    /**
     * Pixels the ending text rises per tick; scrollLimit is the tick at which updateInfoEnd
     * leaves, and scrollOffset is the current rise, recomputed every frame from actionCount.
     */
    private int scrollRatio;
    private int scrollLimit;
    private int scrollOffset;
    /**
     * Offsets added to the world map, its cursors, frame and buttons while a dialogue page is
     * empty; updateWorldMap flips them between -5 and +5 on the parity of shakeStep, and shaking
     * also blocks world-map keys and hides the key prompt.
     */
    private int shakeX;
    private int shakeY;
    private boolean shaking;
    private int shakeStep;
    /**
     * Screen the loading state 16 prepares and then enters after 35 ticks; updateLoading only has
     * a schedule for 6 and 8.
     */
    public byte nextState;
    /**
     * State that was active when the loading screen was requested; drawWorldMap shows its saved
     * notice while this is 6.
     */
    public byte returnState;
    /**
     * Chooses which prompt drawConfirmDialog shows; 28 gives the exit prompt set by
     * updateMainMenu.
     */
    public byte menuNext;
    /**
     * Screen the confirm dialog was opened from; updateConfirm uses it to decide what Yes and No
     * do, and drawConfirmDialog shows the restart prompt when it is 20.
     */
    public byte confirmReturnState;
    /**
     * Stage given to battle.setStage at loading tick 5: the world-map slot at menuIndex, or 8 when
     * mode select starts from index 1.
     */
    public byte stageIndex;
    /**
     * World-map sub-screen: 0 opening dialogue, 1 briefing, 2 promotion notice, 3 stage select, 4
     * an empty frame; it selects both the drawing in drawWorldMap and the key handling in
     * handleWorldMapKey.
     */
    public byte mapState;
    /**
     * Story part shown in state 27, 0 to 2; set to 0 each time state 27 loads.
     */
    public byte cgStep;
    /**
     * Static because drawScrollText, a static method, also sets it; drawStory raises it each
     * frame, handleStoryKey only advances while it is set, and clearing it on an advance hides the
     * key prompt for the rest of that frame.
     */
    public static boolean waitingKey = false;
    
    private Image logoC;
    private Image logoM;
    /**
     * Animated scene for the state 1 cinematic, built from cgData when state 1 loads, then painted
     * and stepped inside drawCinematic.
     */
    public MapSprite cgPlayer;
    public MapData cgData;
    private Image pressAnyKey;
    private Image okButton;
    private Image backButton;
    private Image skipButton;
    private Image menuBackground;
    private Image menuList7;
    private Image menuList3;
    private Image menuList2;
    /**
     * Six main-menu item labels, menu_cover0 to menu_cover5, drawn 24 pixels apart by
     * drawMainMenu.
     */
    private Image[] coverImages;
    private Image battleModeImg;
    private Image challengeModeImg;
    private Image battleScore;
    private Image challengeScore;
    private Image menuRank;
    private Image menuScore;
    private Image menuNum;
    private Image menuYes;
    private Image menuNo;
    private Image cgImage1;
    private Image cgImage2;
    private Image cgImage3;
    private String storyPart1;
    private String storyPart2;
    private String storyPart3;
    public Image upArrow;
    public Image downArrow;
    public Image leftArrow;
    public Image rightArrow;
    private Image easyImg;
    private Image normalImg;
    private Image hardImg;
    private Image menuOptions;
    private Image menuHelp;
    private Image menuRestart;
    private Image menuContinue;
    private Image menuCursor;
    private Image laserPointImg;
    /**
     * Pointer animation used by the list menus: loaders start it on animation 1, the update
     * methods switch it to 0 at tick 1 and 2 at tick 5, the key handlers to 3 on a choice, and
     * back to 1 four ticks after that choice.
     */
    private Sprite laserPointSprite;
    public SpriteAnimator laserPointAnimator;
    private Image frameImg;
    private Sprite frameSprite;
    /**
     * Text frame drawn near the bottom of many screens; loaders start it on animation 2 or 3, and
     * callers that need animation 2 check animIndex and set it again before drawing.
     */
    public SpriteAnimator frameAnimator;
    private Image worldMapImg;
    private Image fiveImg;
    private Image cursorRedImg;
    private Image cursorBlueImg;

    private Image stageSelectImg;
    private Sprite cursorRedSprite;
    private Sprite cursorBlueSprite;

    private Sprite stageSelectSprite;
    private Sprite fiveSprite;
    /**
     * Key prompt for the story and the world map, loaded with state 27 and again at world-map
     * loading tick 30.
     */
    private SpriteAnimator fiveAnimator;
    public SpriteAnimator cursorRedAnimator;
    public SpriteAnimator cursorBlueAnimator;

    public SpriteAnimator stageSelectAnimator;
    private Image menuLock;
    private Image copyrightImg;
    private Image cgBackImg = null;
    private Image coverImg;
    private Image soundAskImg;
    private Image exitBackImg;

    /**
     * Step of the opening sequence: 0 and 1 show one logo each for 20 ticks, 2 waits for the sound
     * choice, 3 makes drawLogo hand over to the cinematic.
     */
    private int introPhase;

    /**
     * Address that handleExitKey passes to the controller's openUrl before quitting.
     */
    private String gameUrl = "http://portal.example/go";
    /**
     * Transition being run, 1 to 6 as set up in startEffect; this and the effect fields below are
     * filled by startEffect and zeroed by stopEffect.
     */
    public byte effectType;
    public boolean effectActive;
    /**
     * False for the covering half started by enterState and true for the uncovering half or for a
     * transition that must not change state; every drawing routine receives it as its forward
     * flag.
     */
    public boolean effectOnce;
    /**
     * Ticks in one half of a transition; updateEffect lets effectCounter climb to effectLength + 1
     * before it ends that half.
     */
    public int effectLength;
    private int effectStepX;
    private int effectStepY;
    private int effectSizeX;
    private int effectSizeY;
    private int effectColor;
    public int effectCounter;
    /**
     * Last pressed key, 0 meaning none; handleInput consumes and zeroes it. Handlers read -1/116
     * as up, -2/98 as down, -3/102 as left, -4/104 as right, -5/103 as select, and -6 and -7 as
     * the keys that bottom-left and bottom-right touches are mapped to.
     */
    public int keyCode;
    /**
     * Last released key, 0 meaning none; only the battle screen reacts to it.
     */
    public int releasedKey;
    /**
     * Latest touch position from setPointerPressed or setPointerReleased; handleInput treats a 0
     * in either coordinate as no touch and zeroes both after use.
     */
    private int touchX;
    private int touchY;
    /**
     * While set, renderFrame only draws a hint, tick advances nothing, and handleInput resumes on
     * any key or touch.
     */
    public boolean paused;
    /**
     * Pixel scroll of the purchase text, changed by the purchase key handlers in steps of one box
     * height less one font height.
     */
    public int scrollY;
    /**
     * Set by a list menu's key handler when select or back is pressed; it blocks further keys and
     * makes the update method start counting idleCounter.
     */
    public boolean confirmed;
    /**
     * Ticks since the choice was confirmed; at 4 the pointer returns to animation 1 and from 7 the
     * update method acts on the choice.
     */
    public int idleCounter;
    /**
     * Set when back was pressed instead of select; at idleCounter 7 the update method returns to
     * the parent screen instead of acting on menuIndex.
     */
    public boolean cancelled;
    
	/**
	 * Must run before tick, handleInput or renderFrame, which all dereference game and battle. It
	 * builds the battle screen around this object and the controller, enters state 0 through
	 * changeState, which releases whichever state the controller reports as current, and clears
	 * the world-map shake.
	 */
	public final void bindGame(GameController game){
		this.game = game;
		this.battle = new GameStage(this, game);
		changeState((byte) 0);
		this.shakeX = 0;
		this.shakeY = 0;
		this.shaking = false;
	}

	/**
	 * Screen change through a transition: the target goes into GameController.pendingAction and a
	 * covering effect starts with once false, so updateEffect calls changeState with that target
	 * once the screen is fully covered and then plays the uncovering half. Adding 1 keeps the
	 * style off 0, a type drawEffect has no case for.
	 */
	public final void enterState(byte targetState) {
        GameController.pendingAction = targetState;
        startEffect(ImageLoader.random(5) + 1, false);
    }

   /**
    * Immediate screen change. It must be called while GameController.currentAction still holds the
    * screen being left, because both switches below read that value to decide what to release and
    * how to enter.
    */
   public final void changeState(byte state) {
       boolean exited = true;
       boolean entered = true;
       // Leaving the main menu (2) for the purchase screen (18) keeps the menu's images loaded;
       // leaving either purchase screen (18 or 29) clears the controller's laid-out text pages and
       // its chapterDone flag.
       switch (GameController.currentAction) {
       case 2:
           exited = state == 18 ? false : true;
           break;
       case 18:
           this.game.clearPages();
           this.game.chapterDone = false;
           break;
       case 29:
           this.game.clearPages();
           this.game.chapterDone = false;
           break;
       }
       // The old screen's resources are dropped before the new one's are loaded, so both sets are
       // not held in memory together.
       if(exited){
           releaseStateResources(GameController.currentAction);
       }
       // Entering a purchase screen lays out its text with the same number its draw method later
       // passes to drawStoryText: 9 for state 18 and 4 for state 29.
       switch (state) {
       case 2:
           entered = GameController.currentAction == 18 ? false : true;
           break;
       case 18:
           this.game.chapterDone = false;
           this.game.layoutPage((byte) 9);
           break;
       case 29:
           this.game.chapterDone = false;
           this.game.layoutPage((byte) 4);
           break;
       }
       // setState comes last so the controller only reports the new state once the fields its draw
       // and update methods use have been filled.
       loadStateResources(state);
       this.game.setState(state);
   }

    /**
     * Loads the images, sprites and text a screen draws, after a System.gc call that reclaims what
     * releaseStateResources has just dropped. States 6 and 8 load nothing here because
     * updateLoading builds their assets while the loading screen runs; states with no case, such
     * as 10 and 18, draw only text.
     */
    public final void loadStateResources(byte kind) {
        System.gc();
        switch (kind) {
        case 0:
            {
                // A failed logo image is printed and skipped; the counters below are reset either
                // way, so the sequence always starts at phase 0 with actionCount 0.
                try {
                    coverImg = ImageLoader.loadImage("logo/cover");
                    soundAskImg = ImageLoader.loadImage("logo/soundAsk");
                    logoM = ImageLoader.loadImage("logo/logo_m");
                    logoC = ImageLoader.loadImage("logo/logo_c");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.game.actionCount = 0;
                this.introPhase = 0;
            }
            break;
        case 1:
            {
                // Loads the cinematic background, key prompt and animated scene, then switches
                // music channel 1 to track 1 with a loop count of -1: the old player is stopped
                // and released before the new one is prepared and started.
                Balance.logger.log("Loading CG");
                cgBackImg = ImageLoader.loadImage("cg/cg_back");
                pressAnyKey = ImageLoader.loadImage("pressanykey");
                try {
                    cgData = TileMapLoader.loadTileMap("/cg/cg.anu", false,
                            ResourceLoader.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The scene is anchored at the screen centre, 160 by 120, and set to loop count -1
                // and action 0 before drawCinematic first paints it.
                cgPlayer = new MapSprite(cgData, 160, 120);
                cgPlayer.loopCount = -1;
                cgPlayer.setAction(0);
                this.game.stopMedia((byte) 1);
                this.game.releaseMedia((byte) 1);
                this.game.playMedia((byte) 1, (byte) 1);
                this.game.musicPlayer.setLoopCount(-1);
                this.game.startMedia((byte) 1);
            }
            break;
        case 2:
            {
                Balance.logger.log("Loading Cover");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                menuList7 = ImageLoader.loadImage("menu/menu_list_7");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                // Six labels, one for each main-menu entry that updateMainMenu handles at menu
                // indices 0 to 5.
                coverImages = new Image[6];
                int i = 0;
                while (i < coverImages.length) {
                    coverImages[i] = ImageLoader.loadImage("menu/menu_cover" + i);
                    i++;
                }
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                // The pointer starts on animation 1; updateMainMenu moves it to 0 at tick 1 and to
                // 2 at tick 5.
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                laserPointAnimator.setAnimation(1);
                break;
            }
        case 3:
            {
                Balance.logger.log("Loading MenuPlay");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuList2 = ImageLoader.loadImage("menu/menu_list_2");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                battleModeImg = ImageLoader.loadImage("menu/battle_mode");
                challengeModeImg = ImageLoader.loadImage("menu/challenge_mode");
                menuLock = ImageLoader.loadImage("menu/menu_lock");
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                // The frame is only loaded while the save is not valid, which is also the only
                // case in which drawModeSelect draws it beside the lock on the challenge entry.
                if (!this.game.saveData.isValid()) {
                    frameImg = ImageLoader.loadImage("frame");
                    frameSprite = new Sprite("/frame.sprite", frameImg);
                    frameAnimator = new SpriteAnimator(frameSprite);
                    frameAnimator.setAnimation(2);
                }
                laserPointAnimator.setAnimation(1);
                break;
            }
        case 4:
            {
                Balance.logger.log("Loading Rank");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuList2 = ImageLoader.loadImage("menu/menu_list_2");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                battleScore = ImageLoader.loadImage("menu/battle_score");
                challengeScore = ImageLoader.loadImage("menu/challenge_score");
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                laserPointAnimator.setAnimation(1);
                break;
            }
        case 5:
            {
                Balance.logger.log("Loading More Games");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                frameAnimator.setAnimation(3);
                break;
            }
        case 6:
            {
                break;
            }
        case 7:
            {
                break;
            }
        case 8:
            {
                Balance.logger.log("Loading worldMap");
                break;
            }
        case 9:
            {
                break;
            }
        case 11:
            {
                Balance.logger.log("Loading Options");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuOptions = ImageLoader.loadImage("menu/menu_options");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                frameAnimator.setAnimation(3);
                break;
            }
        case 12:
            {
                Balance.logger.log("Loading Help");
                // Lays the help pages out before the first draw; drawHelp and handleHelpKey then
                // read pageLines, linesPerPage, textOffset and scrollIndex from the controller.
                this.game.layoutPage((byte) 1);
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuHelp = ImageLoader.loadImage("menu/menu_help");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                upArrow = ImageLoader.loadImage("menu/up_arrow");
                downArrow = ImageLoader.loadImage("menu/down_arrow");
                leftArrow = ImageLoader.loadImage("menu/left_arrow");
                rightArrow = ImageLoader.loadImage("menu/right_arrow");
                frameAnimator.setAnimation(3);
                break;
            }
        case 13:
            {
                Balance.logger.log("Loading About");
                // Lays out the text that drawAbout shows through drawStoryText.
                this.game.layoutPage((byte) 2);
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                frameAnimator.setAnimation(3);
                break;
            }
        case 14:
            {
                Balance.logger.log("Loading BattleScore");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                battleScore = ImageLoader.loadImage("menu/battle_score");
                menuRank = ImageLoader.loadImage("menu/menu_rank");
                menuScore = ImageLoader.loadImage("menu/menu_score");
                menuNum = ImageLoader.loadImage("menu/menu_num");
                frameAnimator.setAnimation(3);
                break;
            }
        case 15:
            {
                Balance.logger.log("Loading ChallengeScore");
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                challengeScore = ImageLoader.loadImage("menu/challenge_score");
                menuRank = ImageLoader.loadImage("menu/menu_rank");
                menuScore = ImageLoader.loadImage("menu/menu_score");
                menuNum = ImageLoader.loadImage("menu/menu_num");
                frameAnimator.setAnimation(3);
                break;
            }
        case 16:
            {
                Balance.logger.log("Loading loading");
                // The loading screen itself only needs its text laid out; the assets of the screen
                // it leads to are loaded tick by tick in updateLoading.
                this.game.layoutPage((byte) 8);
                break;
            }
        case 19:
            {
                // Ending text is wrapped to at most 280 pixels per line and scrolled 2 pixels per
                // tick.
                this.infoText = ImageLoader.readText("info_end.bmt");
                this.infoLines = ImageLoader.splitLines(infoText,
                        Balance.font, 280);
                this.scrollRatio = 2;
                // Ticks needed for the text to rise from the bottom edge until its last line has
                // passed the top: 30 lines of a 16-pixel font give (480 + 240) / 2 = 360 ticks,
                // after which updateInfoEnd leaves the screen.
                this.scrollLimit = (this.infoLines.length * Balance.fontHeight + 240) / scrollRatio;
                break;
            }
        case 20:
            {
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuList2 = ImageLoader.loadImage("menu/menu_list_2");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                menuRestart = ImageLoader.loadImage("menu/menu_restart");
                menuContinue = ImageLoader.loadImage("menu/menu_continue");
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                laserPointAnimator.setAnimation(1);
                break;
            }
        case 21:
            {
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuList2 = ImageLoader.loadImage("menu/menu_list_2");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                menuYes = ImageLoader.loadImage("menu/menu_yes");
                menuNo = ImageLoader.loadImage("menu/menu_no");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                frameAnimator.setAnimation(2);
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                laserPointAnimator.setAnimation(1);
                break;
            }
        case 24:
            {
                menuBackground = ImageLoader.loadImage("menu/menu_background");
                okButton = ImageLoader.loadImage("button_OK");
                backButton = ImageLoader.loadImage("button_back");
                menuList3 = ImageLoader.loadImage("menu/menu_list_3");
                menuCursor = ImageLoader.loadImage("menu/menu_cursor");
                easyImg = ImageLoader.loadImage("menu/easy");
                normalImg = ImageLoader.loadImage("menu/normal");
                hardImg = ImageLoader.loadImage("menu/hard");
                frameImg = ImageLoader.loadImage("frame");
                frameSprite = new Sprite("/frame.sprite", frameImg);
                frameAnimator = new SpriteAnimator(frameSprite);
                frameAnimator.setAnimation(2);
                laserPointImg = ImageLoader.loadImage("menu/menu_laserpoint");
                laserPointSprite = new Sprite("/menu/menu_laserpoint.sprite",
                        laserPointImg);
                laserPointAnimator = new SpriteAnimator(laserPointSprite);
                laserPointAnimator.setAnimation(1);
                menuLock = ImageLoader.loadImage("menu/menu_lock");
                break;
            }
        case 25:
            {
                copyrightImg = ImageLoader.loadImage("copyright");
            }
        case 26:
            {
                break;
            }
        case 27:
            {
                // Each run of the story starts from part 0; the three images and texts set here
                // are drawn and scrolled by drawStory.
                cgStep = 0;
                fiveImg = ImageLoader.loadImage("worldmap/five");
                fiveSprite = new Sprite("/worldmap/press_five.sprite", fiveImg);
                fiveAnimator = new SpriteAnimator(fiveSprite);
                skipButton = ImageLoader.loadImage("button_skip");
                cgImage1 = ImageLoader.loadImage("cg/cg_image1");
                cgImage2 = ImageLoader.loadImage("cg/cg_image2");
                cgImage3 = ImageLoader.loadImage("cg/cg_image3");
                storyPart1 = "2012\u5e74\uff0c\u4eba\u7c7b\u8d56\u4ee5\u751f\u5b58\u7684\u5bb6\u56ed\u5df2\u7ecf\u53d7\u5230\u94f6\u6cb3\u7cfb\u5916\u661f\u751f\u7269\u7684\u4e25\u91cd\u5a01\u80c1\uff0c\u5927\u6279\u7684\u5916\u661f\u751f\u7269\u901a\u8fc7\u661f\u9645\u4e4b\u95e8\u6e90\u6e90\u4e0d\u65ad\u7684\u6d8c\u5165\u5730\u7403\uff0c\u6211\u4eec\u7684\u5730\u7403\u6b63\u5728\u9762\u4e34\u4e00\u573a\u7a7a\u524d\u7684\u6d69\u52ab\u3002";
                storyPart2 = "\u5168\u4e16\u754c\u6700\u4f18\u79c0\u7684\u90e8\u961f\u7cbe\u82f1\u88ab\u6d3e\u9063\u5230\u4e9a\u4e01\u6e7e\uff0c\u7b51\u8d77\u5c42\u5c42\u9632\u7ebf\u4e0e\u5916\u661f\u751f\u7269\u505a\u7740\u6b8a\u6b7b\u7684\u6218\u6597\u3002\u7531\u4e8e\u4eba\u7c7b\u7684\u987d\u5f3a\uff0c\u5916\u661f\u751f\u7269\u4fb5\u7565\u7684\u6b65\u4f10\u6709\u6240\u6682\u7f13\u2026";
                storyPart3 = "\u4f46\u662f\u7531\u4e8e\u79d1\u6280\u4e0e\u6570\u91cf\u4e0a\u7684\u52a3\u52bf,\u8fd8\u4e0d\u80fd\u5f7b\u5e95\u6d88\u706d\u8fd9\u4e9b\u751f\u7269,\u6211\u4eec\u7684\u90e8\u961f\u635f\u5931\u60e8\u91cd,\u5bb6\u56ed\u6b63\u5728\u4e00\u70b9\u70b9\u88ab\u4fb5\u8680,\u8fd9\u65f6\u7684\u6211\u4eec\u9700\u8981\u4e00\u540d\u82f1\u96c4,\u4e00\u540d\u5e26\u9886\u6211\u4eec\u8d70\u51fa\u9ed1\u6697\u7684\u82f1\u96c4\u2026\u2026";
                break;
            }
        case 28:
            {
                exitBackImg = ImageLoader.loadImage("logo/exit_back");
                break;
            }
        }
    }

    /**
     * Drops the references that loadStateResources or updateLoading set for the given screen so
     * the garbage collector can reclaim them, then calls System.gc. State 16 has no case, which
     * lets the battle or world-map assets built during loading survive into the screen that
     * loading enters.
     */
    public final void releaseStateResources(byte state) {
        switch (state) {
        case 0:
            logoM = null;
            logoC = null;
            cgPlayer = null;
            cgData = null;
            coverImg = null;
            soundAskImg = null;
            break;
        case 1:
            cgPlayer = null;
            cgData = null;
            pressAnyKey = null;
            cgBackImg = null;
            break;
        case 2:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList7 = null;
            menuCursor = null;
            coverImages = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            break;
        case 3:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList2 = null;
            menuCursor = null;
            battleModeImg = null;
            challengeModeImg = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            menuLock = null;
            break;
        case 4:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList2 = null;
            menuCursor = null;
            battleScore = null;
            challengeScore = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            break;
        case 5:
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            break;
        case 6:
            // The battle screen owns its images and frees them itself.
            this.battle.releaseImages();
            break;
        case 8:
            cursorBlueSprite = null;
            cursorRedSprite = null;
            stageSelectSprite = null;
            cursorRedAnimator = null;
            cursorBlueAnimator = null;
            stageSelectAnimator = null;
            fiveAnimator = null;
            fiveSprite = null;
            menuBackground = null;
            okButton = null;
            backButton = null;
            worldMapImg = null;
            cursorRedImg = null;
            cursorBlueImg = null;
            stageSelectImg = null;
            fiveImg = null;
            // Each dialogue box is unloaded before its reference is dropped; the null checks cover
            // boxes that were not built, such as the promotion notice when the saved stage is 0.
            if (openingDialogue != null) {
                openingDialogue.unload();
            }
            if (briefingDialogue != null) {
                briefingDialogue.unload();
            }
            if (promotionNotice != null) {
                promotionNotice.unload();
            }
            openingDialogue = null;
            briefingDialogue = null;
            promotionNotice = null;
            actorImages = null;
            fiveImg = null;
            // Also clears the text pages the controller has laid out.
            game.clearPages();
            break;
        case 11:
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            break;
        case 12:
            game.clearPages();
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            break;
        case 13:
            game.clearPages();
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            break;
        case 14:
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            menuRank = null;
            menuScore = null;
            battleScore = null;
            menuNum = null;
            break;
        case 15:
            menuBackground = null;
            okButton = null;
            backButton = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            menuRank = null;
            menuScore = null;
            challengeScore = null;
            menuNum = null;
            break;
        case 19:
            infoText = null;
            infoLines = null;
            break;
        case 20:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList2 = null;
            menuCursor = null;
            battleModeImg = null;
            challengeModeImg = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            break;
        case 21:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList2 = null;
            menuCursor = null;
            battleModeImg = null;
            challengeModeImg = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            break;
        case 24:
            menuBackground = null;
            okButton = null;
            backButton = null;
            menuList3 = null;
            menuCursor = null;
            easyImg = null;
            normalImg = null;
            hardImg = null;
            frameAnimator = null;
            frameSprite = null;
            frameImg = null;
            laserPointAnimator = null;
            laserPointSprite = null;
            laserPointImg = null;
            menuLock = null;
            break;
        case 25:
            copyrightImg = null;
            break;
        case 27:
            cgImage1 = null;
            cgImage2 = null;
            cgImage3 = null;
            break;
        case 28:
            exitBackImg = null;
            break;
        }
        System.gc();
    }

    /**
     * Fills the whole 320x240 screen black at the start of each frame, so every draw method paints
     * over a blank screen.
     */
    private void clearScreen() {
        GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 0);
    }

    /**
     * Overlays the running transition; renderFrame calls it last so it covers the screen's own
     * drawing. effectOnce is passed as each routine's forward flag: false while covering, so bars
     * grow with effectCounter, true while uncovering, so they shrink.
     */
    private void drawEffect() {
        if (this.effectActive) {
            switch (this.effectType) {
            case 1:
                drawStripesH(this.graphics, this.effectStepY,
                        this.effectSizeY, this.effectColor,
                        this.effectCounter, this.effectOnce);
                break;
            case 2:
                drawStripesV(this.graphics, this.effectStepX,
                        this.effectSizeX, this.effectColor,
                        this.effectCounter, this.effectOnce);
                break;
            case 3:
                drawWipeV(this.graphics, this.effectStepY, this.effectSizeY,
                        this.effectColor, this.effectCounter, this.effectOnce);
                break;
            case 4:
                drawWipeH(this.graphics, this.effectStepX, this.effectSizeX,
                        this.effectColor, this.effectCounter, this.effectOnce);
                break;
            case 5:
                drawGrid(this.graphics, this.effectStepX, this.effectSizeX,
                        this.effectStepY, this.effectSizeY, this.effectColor,
                        this.effectCounter, this.effectOnce);
                break;
            case 6:
                drawFade(this.graphics, this.effectColor, this.effectCounter,
                        this.effectOnce);
                break;
            }
        }
    }

    /**
     * White text (16777215 is 0xFFFFFF) in the top-left corner; renderFrame draws nothing else
     * while paused.
     */
    private void drawPausedHint() {
        GfxUtil.drawText(this.graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                5, 5, 16777215, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Phases 0 and 1 show one logo each on a white screen, phase 2 shows the cover and the sound
     * question on black, and phase 3 frees the logo images and switches to the cinematic from
     * inside the render pass, so the fade started by handleLogoKey plays over the cinematic and it
     * appears from black.
     */
    private void drawLogo() {
        switch (this.introPhase) {
        case 0:
            GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 16777215);
            GfxUtil.drawImage(this.graphics, logoM, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 1:
            GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 16777215);
            GfxUtil.drawImage(this.graphics, logoC, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 2:
            GfxUtil.drawImage(this.graphics, coverImg, 160, 50, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawImage(this.graphics, soundAskImg, 160, 240, Graphics.BOTTOM | Graphics.HCENTER);
            break;
        case 3:
            releaseStateResources((byte) 0);
            changeState((byte) 1);
            break;
        }
    }

    /**
     * The scene is painted and then stepped in the same pass, so its animation advances once per
     * rendered frame. The key prompt is centred by subtracting half its width from 160, appears
     * from tick 30, just before updateCinematic allows a skip, and is hidden on every tick
     * divisible by 5, which makes it blink.
     */
    private void drawCinematic() {
        GfxUtil.drawImage(this.graphics, cgBackImg, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        cgPlayer.paint(this.graphics);
        cgPlayer.update();
        if (this.game.actionCount >= 30
                && this.game.actionCount % 5 != 0) {
            GfxUtil.drawImage(
                    this.graphics,
                    pressAnyKey,
                    160 - pressAnyKey.getWidth() / 2,
                    190, 0);
        }
    }

    /**
     * Shows story part cgStep: its image, and its text scrolling up through a 226x80 box. A part
     * ends by itself when actionCount equals the value drawScrollText returns, the tick at which
     * the last line has left the box; the final part then requests the loading screen aimed at the
     * world map.
     */
    private void drawStory() {
        // Raised on every frame so the key prompt shows and handleStoryKey accepts a press at any
        // time; it is only cleared on the frame a part advances.
        waitingKey = true;
        switch(cgStep){
        case 0:
            GfxUtil.drawImage(this.graphics, cgImage1, 160, -30, Graphics.TOP | Graphics.HCENTER);
            if(drawScrollText(this.graphics, storyPart1, 50, cgImage1.getHeight() - 20, 226, 
                    80, this.game.actionCount, 16777215) == this.game.actionCount){
                this.cgStep = 1;
                this.game.actionCount = 0;
                waitingKey = false;
            }
            break;
        case 1:
            GfxUtil.drawImage(this.graphics, cgImage2, 160, -30, Graphics.TOP | Graphics.HCENTER);
            if(drawScrollText(this.graphics, storyPart2, 50, cgImage1.getHeight() - 20, 226, 
                    80, this.game.actionCount, 16777215) == this.game.actionCount){
                this.cgStep = 2;
                this.game.actionCount = 0;
                waitingKey = false;
            }
            break;
        case 2:
            GfxUtil.drawImage(this.graphics, cgImage3, 160, -30, Graphics.TOP | Graphics.HCENTER);
            if(drawScrollText(this.graphics, storyPart3, 50, cgImage1.getHeight() - 20, 226,
                    80, this.game.actionCount, 16777215) == this.game.actionCount){
                this.enterState((byte) 16);
                this.nextState = 8;
                this.returnState = GameController.currentAction;
                this.game.actionCount = 0;
                waitingKey = false;
            }
            if(game.saveData.active){
                GfxUtil.drawImage(this.graphics, skipButton, 320, 240, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
        if(waitingKey){
            this.fiveAnimator.drawAndAdvance(this.graphics, 310, 230);
        }
        
    }

    /**
     * Background and OK button are null-checked here. The list only appears after tick 6 and until
     * a choice is confirmed, the same window in which handleMainMenuKey accepts keys.
     */
    private void drawMainMenu() {
        if (this.menuBackground != null) {
            GfxUtil.drawImage(this.graphics, this.menuBackground, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (okButton != null) {
            GfxUtil.drawImage(this.graphics, okButton, 0,
                    240 - okButton.getHeight(), 0);
        }
        this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        // 选项框
        if (this.game.actionCount > 6
                && !this.confirmed) {
            // The list box's top is 120 minus half its height minus 12, which centres it on the
            // screen and lifts it by 12 pixels.
            GfxUtil.drawImageSubregion(
                    this.graphics,
                    menuList7,
                    110,
                    120 - menuList7.getHeight()/2 - 12,
                    0,
                    0,
                    menuList7.getWidth(),
                    menuList7.getHeight(),
                    (byte) 0, 0);
            // 选项内容
            for (int i = 0; i < coverImages.length; i++) {
                // Item i sits at y = 40 + 24i and the cursor at 30 + 24 * menuIndex, so the cursor
                // stays 10 pixels above the selected item; for index 2 the item is at 88 and the
                // cursor at 78.
                GfxUtil.drawImage(this.graphics, coverImages[i],
                        165, 40 + i * 24, 0);
            }
            // 光标
            GfxUtil.drawImage(this.graphics, menuCursor,
                    136, 30 + this.game.menuIndex * 24, 0);
        }
    }

    /**
     * Two entries; while the save is not valid the challenge entry carries a lock and, when
     * selected, the frame shows an explanation, matching handleModeSelectKey, which will not
     * confirm index 1 in that case.
     */
    private void drawModeSelect() {
        GfxUtil.drawImage(this.graphics, menuBackground, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, okButton, 0,
                240 - okButton.getHeight(), 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        if (this.game.actionCount > 6
                && !this.confirmed) {
            GfxUtil.drawImage(this.graphics, menuList2, 110, 88, 0);
            GfxUtil.drawImage(this.graphics, battleModeImg, 164, 90, 0);
            GfxUtil.drawImage(this.graphics, challengeModeImg, 164, 114, 0);
            GfxUtil.drawImage(this.graphics, menuCursor,
                    138, 80 + this.game.menuIndex * 24, 0);
            if (!this.game.saveData.isValid()) {
                GfxUtil.drawImage(this.graphics, menuLock, 242, 114, Graphics.TOP | Graphics.LEFT);
                if (this.game.menuIndex == 1) {
                    if (this.frameAnimator.animIndex != 2) {
                        this.frameAnimator.setAnimation(2);
                    }
                    this.frameAnimator.drawAndAdvance(this.graphics, 160, 210);
                    drawWrappedText(this.graphics, "\u4f60\u9700\u8981\u5728\u4efb\u610f\u96be\u5ea6\u901a\u5173\u540e\u624d\u80fd\u6253\u5f00\u6b64\u6a21\u5f0f",
                            20, 213, 200, 60, this.game.actionCount, 65535);
                }
            }
        }
    }

    /**
     * Same layout as mode select with the two score-table entries; the cursor at 80 + 24 *
     * menuIndex stays 9 pixels above the items at 89 and 113.
     */
    private void drawRankMenu() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        GfxUtil.drawImage(this.graphics, okButton, 0,
                240 - okButton.getHeight(), 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        if (this.game.actionCount > 6
                && !this.confirmed) {
            GfxUtil.drawImage(this.graphics, menuList2, 110, 87, 0);
            GfxUtil.drawImage(this.graphics, battleScore, 164, 89, 0);
            GfxUtil.drawImage(this.graphics, challengeScore, 164, 113, 0);
            GfxUtil.drawImage(this.graphics, menuCursor,
                    137, 80 + this.game.menuIndex * 24, 0);
        }
    }

    /**
     * Only the background, the two buttons and the frame just above the OK button;
     * handleMoreGamesKey only reacts to -7.
     */
    public final void drawMoreGames() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        GfxUtil.drawImage(this.graphics, okButton, 0,
                240 - okButton.getHeight(), 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics,
                160, 240 - okButton.getHeight() - 20);
    }

    /**
     * The battle screen paints itself with this frame's Graphics.
     */
    private void drawBattle() {
        this.battle.paint(this.graphics);
    }

    /**
     * The Graphics colour is saved and restored around the white lines so later drawing in the
     * frame starts from the colour it had before.
     */
    private void drawChallengeMode() {
        int color = this.graphics.getColor();
        this.graphics.setColor(16777215);
        this.graphics.drawString("ChallengeMode(Working in progress~~)",
                5, 5, 0);
        this.graphics.drawString(
                "Game.count = " + this.game.actionCount, 5, 15, 0);
        this.graphics.setColor(color);
    }

    /**
     * Every element is offset by shakeX and shakeY so the whole map shakes as one. For each of the
     * 8 slots that computeVisibleSlots marks visible, a red cursor is drawn when buttons[i] is set
     * and a blue one otherwise, its frame being actionCount modulo the animator's sequence count:
     * with 4 frames, tick 10 shows frame 2.
     */
    private void drawWorldMap() {
        GfxUtil.drawImage(this.graphics, this.worldMapImg, 160
                + this.shakeX, this.shakeY - 30, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 8; i++) {
            if (this.game.saveData.computeVisibleSlots()[i]) {
                if (this.game.saveData.buttons[i]) {
                    if (this.cursorRedAnimator != null) {
                        this.cursorRedAnimator.drawFrame(
                                this.graphics,
                                GameStage.stagePositions[i][0] + this.shakeX,
                                GameStage.stagePositions[i][1] + this.shakeY,
                                this.game.actionCount
                                        % this.cursorRedAnimator
                                                .getSequenceCount(), (byte) 0);
                    }
                } else {
                    if (this.cursorBlueAnimator != null) {
                        this.cursorBlueAnimator
                                .drawFrame(
                                        this.graphics,
                                        GameStage.stagePositions[i][0] + this.shakeX,
                                        GameStage.stagePositions[i][1] + this.shakeY,
                                        this.game.actionCount
                                                % this.cursorBlueAnimator
                                                        .getSequenceCount(), (byte) 0);
                    }
                }
            }
        }
        
        // In the dialogue and stage-select sub-screens text appears from tick 3, and the key
        // prompt from tick 10 while not shaking, the same gate handleWorldMapKey uses for keys.
        switch(mapState){
        case 0:
            // The opening and briefing dialogues are only shown while the saved stage is below 8.
            if(this.game.saveData.stage < 8){
                this.openingDialogue.renderImages(this.graphics);
                if (this.frameAnimator.animIndex != 2) {
                    this.frameAnimator.setAnimation(2);
                }
                this.frameAnimator.drawAndAdvance(this.graphics, 160 + this.shakeX, 240 + this.shakeY);
                if(this.game.actionCount >= 3){
                    this.openingDialogue.renderText(graphics);
                }
                if (this.game.actionCount >= 10 && !this.shaking) {
                    this.fiveAnimator.drawAndAdvance(this.graphics, 258, 216);
                }
            }
            break;
        case 1:
            if(this.game.saveData.stage < 8){
                if(this.briefingDialogue != null){
                    this.briefingDialogue.renderImages(this.graphics);
                }
                if (this.frameAnimator.animIndex != 2) {
                    this.frameAnimator.setAnimation(2);
                }
                this.frameAnimator.drawAndAdvance(this.graphics, 160 + this.shakeX, 240 + this.shakeY);
                if(this.game.actionCount >= 3){
                    if(this.briefingDialogue != null){
                        this.briefingDialogue.renderText(graphics);
                    }
                }
                if (this.game.actionCount >= 10 && !this.shaking) {
                    this.fiveAnimator.drawAndAdvance(this.graphics, 258, 216);
                }
            }
            break;
        // Relies on promotionNotice having been built, which updateLoading only does when the
        // saved stage is not 0.
        case 2:
            this.promotionNotice.renderImages(this.graphics);
            if (this.frameAnimator.animIndex != 2) {
                this.frameAnimator.setAnimation(2);
            }
            this.frameAnimator.drawAndAdvance(this.graphics, 160 + this.shakeX, 240 + this.shakeY);
            if(this.game.actionCount >= 3){
                this.promotionNotice.renderText(graphics);
            }
            if (this.game.actionCount >= 10 && !this.shaking) {
                this.fiveAnimator.drawAndAdvance(this.graphics, 258, 216);
            }
            break;
        // Stage select: the highlight sits on the slot at menuIndex and, from tick 3, the frame
        // shows that slot's description; an index outside 0 to 7 gets the default text.
        case 3:
            this.stageSelectAnimator.drawAndAdvance(
                    this.graphics,
                    GameStage.stagePositions[this.game.menuIndex][0] + this.shakeX,
                    GameStage.stagePositions[this.game.menuIndex][1] + this.shakeY);
            if (this.frameAnimator.animIndex != 2) {
                this.frameAnimator.setAnimation(2);
            }
            this.frameAnimator.drawAndAdvance(this.graphics, 160 + this.shakeX, 240 + this.shakeY);
            if(this.game.actionCount >= 3){
                switch (this.game.menuIndex) {
                case 0:
                    drawWrappedText(this.graphics, "\u54c8\u73ed\u5e02: \n\u6cbf\u6d77\u5c0f\u57ce\u5e02, \u5e38\u5e74\u4e0b\u96e8, \u6c14\u5019\u6f6e\u6e7f, \u6709\u4e2d\u8f6c\u7ad9\u63a5\u5f85\u70b9",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 1:
                    drawWrappedText(this.graphics, "\u6770\u963f\u5c14\u5e02 : \n\u56db\u9762\u73af\u5c71\u5c0f\u57ce, \u6709\u8f83\u5148\u8fdb\u7684\u673a\u573a",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 2:
                    drawWrappedText(this.graphics, "\u963f\u8428\u5e03\u5e02 : \n\u5384\u7acb\u7279\u91cc\u4e9a\u4e1c\u90e8\u6e2f\u5e02\u3002\u5730\u7406\u4f4d\u7f6e\u5341\u5206\u91cd\u8981\uff0c\u822a\u8fd0\u4e1a\u53d1\u8fbe\u3002\u6709\u540e\u5907\u519b\u4e8b\u529b\u91cf\u548c\u8865\u7ed9\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 3:
                    drawWrappedText(this.graphics, "\u963f\u585e\u5854\u5e02 \uff1a \n\u82cf\u4f0a\u58eb\u8fd0\u6cb3\u822a\u8fd0\u96c6\u6563\u5730\uff0c\u4ed3\u50a8\u4e1a\u5341\u5206\u53d1\u8fbe\u3002\u6709\u540e\u5907\u519b\u4e8b\u529b\u91cf\u548c\u8865\u7ed9\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 4:
                    drawWrappedText(this.graphics, "\u8fea\u57fa\u52d2\u5e02 \uff1a \n\u5409\u5e03\u63d0\u897f\u5357\u90e8\u57ce\u9547\uff0c\u755c\u7267\u4e1a\u53d1\u8fbe\uff0c\u5730\u4e0b\u6c34\u8d44\u6e90\u4e30\u5bcc\u3002\u6709\u5927\u91cf\u540e\u5907\u7cae\u98df\u8865\u7ed9\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 5:
                    drawWrappedText(this.graphics, "\u535a\u62c9\u9a6c\u5e02 \uff1a \n\u51e0\u5185\u4e9a\u6bd4\u7ecd\u897f\u90e8\u57ce\u9547\uff0c\u5de5\u4e1a\u53d1\u8fbe\uff0c\u6709\u5927\u91cf\u897f\u6e38\u77ff\u8109\u3002\u6709\u519b\u4e8b\u79d1\u7814\u5355\u4f4d\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 6:
                    drawWrappedText(this.graphics, "\u57c3\u91cc\u52a0\u535a\u5e02 \uff1a \n\u7d22\u9a6c\u91cc\u5317\u90e8\u57ce\u9547\uff0c\u4e9a\u4e01\u6e7e\u519b\u4e8b\u603b\u90e8\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                case 7:
                    drawWrappedText(this.graphics, "\u6df1\u6d77\u4e4b\u95e8 \uff1a \n\u4e9a\u4e01\u6e7e\u661f\u9645\u4e4b\u95e8\u7684\u6839\u6e90\uff0c\u5f02\u5e38\u78c1\u573a\u7684\u7f6a\u9b41\u7978\u9996\u3002",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                default:
                    drawWrappedText(this.graphics, "\u5929\u5916\u6709\u5929, \u5929\u4e0a\u4eba\u95f4. (\u672c\u5ea7\u7b11\u800c\u4e0d\u8bed)",
                            60, 165, 182, 60, this.game.actionCount, 65535);
                    break;
                }
            }
            if (this.game.actionCount >= 10 && !this.shaking) {
                this.fiveAnimator.drawAndAdvance(this.graphics, 258, 216);
            }
            // For the first 30 ticks after arriving with returnState 6, a framed notice is centred
            // on the screen, sized to the text's width plus 20 and one font height plus 20.
            if(this.returnState == 6 && this.game.actionCount < 30){
                drawFrame(this.graphics, 160, 120, Balance.font.stringWidth("\u6e38\u620f\u5df2\u7ecf\u4fdd\u5b58!") + 20, Balance.fontHeight + 20, 3);
                GfxUtil.drawText(this.graphics, "\u6e38\u620f\u5df2\u7ecf\u4fdd\u5b58!", 
                        160, 120 - Balance.fontHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 4:
            if (this.frameAnimator.animIndex != 2) {
                this.frameAnimator.setAnimation(2);
            }
            this.frameAnimator.drawAndAdvance(this.graphics, 160 + this.shakeX, 240 + this.shakeY);
            break;
        }
        // The OK and Back buttons shake with the map.
        GfxUtil.drawImage(this.graphics, okButton, 0 + this.shakeX,
                240 - okButton.getHeight() + this.shakeY, 0);
        GfxUtil.drawImage(this.graphics, backButton, 320 - backButton.getWidth() + this.shakeX,
                240 - okButton.getHeight() + this.shakeY, 0);
    }
    
    /**
     * One row per entry, 25 pixels apart from y 100: the rank i + 1 at x 110 and the stored score
     * at x 210, both drawn from the menuNum image.
     */
    private void drawBattleRanking() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics, 160, 232);
        GfxUtil.drawImage(this.graphics, battleScore, 160, 30, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, menuRank, 110, 60, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, menuScore, 210, 60, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.game.saveData.highMoves.length; i++) {
            GfxUtil.drawNumber(this.graphics, menuNum, i + 1,
                    110, 100 + i * 25, 13, 17, 3, false, 17);
            GfxUtil.drawNumber(this.graphics, menuNum,
                    this.game.saveData.highScores[i], 210,
                    100 + i * 25, 13, 17, 3, false, 17);
        }
    }

    /**
     * Same table as drawBattleRanking, filled from saveData.highMoves.
     */
    private void drawChallengeRanking() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics, 160, 232);
        GfxUtil.drawImage(this.graphics, challengeScore, 160, 30, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, menuRank, 110, 60, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, menuScore, 210, 60, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.game.saveData.highMoves.length; i++) {
            GfxUtil.drawNumber(this.graphics, menuNum, i + 1,
                    110, 100 + i * 25, 13, 17, 3, false, 17);
            GfxUtil.drawNumber(this.graphics, menuNum,
                    this.game.saveData.highMoves[i], 210,
                    100 + i * 25, 13, 17, 3, false, 17);
        }
    }

    /**
     * Debug text showing the tick count, menuIndex and menuItemCount, drawn in white with the
     * previous colour restored afterwards.
     */
    private void drawDebugMenu() {
        int color = this.graphics.getColor();
        this.graphics.setColor(16777215);
        this.graphics.drawString("Menu(Working in progress~~)", 5, 5, 0);
        this.graphics.drawString(
                "Game.count = " + this.game.actionCount, 5, 15, 0);
        this.graphics.drawString("Game.index = " + this.game.menuIndex, 5, 25, 0);
        this.graphics.drawString("Game.menuItemNumber = "
                + this.game.menuItemCount, 5, 35, 0);
        this.graphics.setColor(color);
    }

    /**
     * Two setting rows around the screen centre, sound one line above y 120 and instant help one
     * line below; the row at menuIndex is wrapped in angle brackets to mark it. The on or off text
     * follows game.musicEnabled and the inverse of saveData.instantHelpOff.
     */
    private void drawOptions() {
        GfxUtil.drawImage(this.graphics, menuBackground, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics, 160, 230);
        GfxUtil.drawImage(this.graphics, menuOptions, 160, 20, Graphics.TOP | Graphics.HCENTER);
        switch (this.game.menuIndex) {
        case 0:
            if (this.game.musicEnabled) {
                GfxUtil.drawText(this.graphics, "< \u58f0\u97f3 : \u5f00 >",
                        160, 120 - Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            } else {
                GfxUtil.drawText(this.graphics, "< \u58f0\u97f3 : \u5173 >",
                        160, 120 - Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            }
            if (!this.game.saveData.instantHelpOff) {
                GfxUtil.drawText(this.graphics,
                        "\u5373\u65f6\u5e2e\u52a9 : \u5f00", 160, 120 + Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            } else {
                GfxUtil.drawText(this.graphics,
                        "\u5373\u65f6\u5e2e\u52a9 : \u5173", 160, 120 + Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 1:
            if (this.game.musicEnabled) {
                GfxUtil.drawText(this.graphics, "\u58f0\u97f3 : \u5f00", 160,
                        120 - Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            } else {
                GfxUtil.drawText(this.graphics, "\u58f0\u97f3 : \u5173", 160,
                        120 - Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            }
            if (!this.game.saveData.instantHelpOff) {
                GfxUtil.drawText(this.graphics,
                        "< \u5373\u65f6\u5e2e\u52a9 : \u5f00 >", 160, 120 + Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            } else {
                GfxUtil.drawText(this.graphics,
                        "< \u5373\u65f6\u5e2e\u52a9 : \u5173 >", 160, 120 + Balance.fontHeight, 65535, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        }
    }

    /**
     * Text page on the left, a scroll bar on a 150-pixel track from y 45 to 195 at x 250, and
     * three page markers between the left and right arrows at the bottom.
     */
    private void drawHelp() {
        GfxUtil.drawImage(this.graphics, menuBackground, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics, 160, 230);
        GfxUtil.drawImage(this.graphics, menuHelp, 160, 20, Graphics.TOP | Graphics.HCENTER);
        drawStoryText(20);
        GfxUtil.drawLine(this.graphics, 250, 195, 250, 45, 65535);
        // Thumb position and height are the visible window's share of the track: with 30 lines, 10
        // per page and textOffset 5, it starts at 45 + 5 * 150 / 30 = 70 and is 10 * 150 / 30 = 50
        // pixels tall. The current page must hold at least one line, since its length is the
        // divisor.
        GfxUtil.fillRectangle(this.graphics, 247, 45 + this.game.textOffset * 150
                        / this.game.pageLines[this.game.scrollIndex].length,
                        7, this.game.linesPerPage * 150
                                / this.game.pageLines[this.game.scrollIndex].length,
                        65535);
        GfxUtil.drawImage(this.graphics, this.upArrow, 250, 39, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, this.downArrow, 250, 201, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, this.leftArrow, 114, 200, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawImage(this.graphics, this.rightArrow, 161, 200, Graphics.VCENTER | Graphics.HCENTER);
        // The marker for the current page is drawn 5x5 and the other two 3x3; only pages 0 to 2
        // have a pattern.
        switch (this.game.scrollIndex) {
        case 0:
            GfxUtil.drawOutlineRect(this.graphics, 125, 199, 5, 5, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 136, 200, 3, 3, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 146, 200, 3, 3, 65535);
            break;
        case 1:
            GfxUtil.drawOutlineRect(this.graphics, 126, 200, 3, 3, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 135, 199, 5, 5, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 146, 200, 3, 3, 65535);
            break;
        case 2:
            GfxUtil.drawOutlineRect(this.graphics, 126, 200, 3, 3, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 136, 200, 3, 3, 65535);
            GfxUtil.drawOutlineRect(this.graphics, 145, 199, 5, 5, 65535);
            break;
        }
    }

    /**
     * Background, back button, frame and the laid-out about text, drawn from the top-left of the
     * text box.
     */
    private void drawAbout() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.frameAnimator.drawAndAdvance(this.graphics, 160, 230);
        drawStoryText(20);
    }

    /**
     * The bar fills 160 pixels over the 35 ticks updateLoading takes, 160 * actionCount / 35, so
     * tick 14 shows 64 pixels; the label gains one dot per tick and starts over every 4 ticks.
     */
    private void drawLoading() {
        drawStoryText(17);
        GfxUtil.fillRectangle(this.graphics, 80, 190,
                160 * this.game.actionCount / 35, 3, 65535);
        switch (this.game.actionCount % 4) {
        case 0:
            GfxUtil.drawText(this.graphics, "\u8bfb\u53d6\u4e2d", 190, 200, 65535, Graphics.TOP | Graphics.LEFT);
            break;
        case 1:
            GfxUtil.drawText(this.graphics, "\u8bfb\u53d6\u4e2d.", 190, 200, 65535, Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            GfxUtil.drawText(this.graphics, "\u8bfb\u53d6\u4e2d..", 190, 200, 65535, Graphics.TOP | Graphics.LEFT);
            break;
        case 3:
            GfxUtil.drawText(this.graphics, "\u8bfb\u53d6\u4e2d...", 190, 200, 65535, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    /**
     * At tick 0 the offset is -240, so the first line starts at the bottom edge; each tick the
     * text rises scrollRatio pixels. Every line is drawn each frame, and lines outside the screen
     * fall outside the canvas.
     */
    private void drawInfoEnd() {
        this.scrollOffset = this.game.actionCount * this.scrollRatio - 240;
        for (int q = 0; q < this.infoLines.length; q++) {
            GfxUtil.drawText(this.graphics, this.infoLines[q], 160,
                    q * Balance.fontHeight - this.scrollOffset,
                    16777215, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Three fixed white lines; any key leaves through handleUnlockNoticeKey.
     */
    private void drawUnlockNotice() {
        GfxUtil.drawText(this.graphics, "\u6311\u6218\u6a21\u5f0f\u5f00\u542f\uff01", 160,
                50, 16777215, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawText(this.graphics, "\u5730\u72f1\u96be\u5ea6\u5f00\u542f\uff01", 160,
                150, 16777215, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawText(this.graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160,
                240, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Black screen with the exit background, three centred outlined lines and two labels in the
     * bottom corners for the -6 and -7 keys that handleExitKey answers.
     */
    private void drawExit() {
        GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 0);
        GfxUtil.drawImage(this.graphics, exitBackImg, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        GfxUtil.drawOutlinedText(this.graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
                160, 120 - Balance.fontHeight, 15856442, 8599592, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawOutlinedText(this.graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                160, 120, 15856442, 8599592, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawOutlinedText(this.graphics, "wap.portal.example", 160,
                120 + Balance.fontHeight, 15856442, 8599592, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawOutlinedText(this.graphics, "\u786e\u5b9a", 30, 210,
                15856442, 8599592, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawOutlinedText(this.graphics, "\u9000\u51fa", 290, 210,
                15856442, 8599592, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Restart and continue entries with null-guarded images; the cursor at 80 + 24 * menuIndex
     * stays 9 pixels above the items at 89 and 113.
     */
    private void drawPauseMenu() {
        if (this.menuBackground != null) {
            GfxUtil.drawImage(this.graphics, this.menuBackground, 0, 0, 0);
        }
        if (okButton != null) {
            GfxUtil.drawImage(this.graphics, okButton, 0,
                    240 - okButton.getHeight(), 0);
        }
        if (backButton != null) {
            GfxUtil.drawImage(this.graphics, backButton,
                    320 - backButton.getWidth(), 240 - okButton.getHeight(), 0);
        }
        if (laserPointAnimator != null) {
            this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        }
        if (this.game.actionCount > 6
                && !this.confirmed) {
            GfxUtil.drawImage(this.graphics, menuList2, 110, 87, 0);
            GfxUtil.drawImage(this.graphics, menuRestart, 170, 89, 0);
            GfxUtil.drawImage(this.graphics, menuContinue, 170, 113, 0);
            GfxUtil.drawImage(this.graphics, menuCursor,
                    137, 80 + this.game.menuIndex * 24, 0);
        }
    }

    /**
     * Yes and No entries; the explanatory text in the frame is chosen by confirmReturnState (20
     * gives the restart prompt) and menuNext (28 gives the exit prompt).
     */
    private void drawConfirmDialog() {
        GfxUtil.drawImage(this.graphics, menuBackground, 0, 0, 0);
        if (okButton != null) {
            GfxUtil.drawImage(this.graphics, okButton, 0,
                    240 - okButton.getHeight(), 0);
        }
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        if (this.game.actionCount > 6
                && !this.confirmed) {
            GfxUtil.drawImage(this.graphics, menuList2, 110, 87, 0);
            GfxUtil.drawImage(this.graphics, menuYes, 164, 89, 0);
            GfxUtil.drawImage(this.graphics, menuNo, 164, 113, 0);
            GfxUtil.drawImage(this.graphics, menuCursor,
                    137, 80 + this.game.menuIndex * 24, 0);
            switch (confirmReturnState) {
                case 20:
                    {
                        if (this.frameAnimator.animIndex != 2) {
                            this.frameAnimator.setAnimation(2);
                        }
                        this.frameAnimator.drawAndAdvance(this.graphics, 160, 240);
                        drawWrappedText(this.graphics, "\u91cd\u65b0\u5f00\u59cb\u5c06\u6e05\u9664\u539f\u6765\u7684\u8bb0\u5f55,\u786e\u5b9a\u7ee7\u7eed\u4e48?",
                                63, 165, 200, 60, this.game.actionCount, 65535);
                        break;
                    }
            }
            switch (this.menuNext) {
                case 28:
                    {
                        if (this.frameAnimator.animIndex != 2) {
                            this.frameAnimator.setAnimation(2);
                        }
                        this.frameAnimator.drawAndAdvance(this.graphics, 160, 240);
                        drawWrappedText(this.graphics, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5e76\u6253\u5f00\u4e92\u8054\u7f51?",
                                63, 165, 200, 60,
                                this.game.actionCount, 65535);
                        break;
                    }
            }
        }
    }

    /**
     * Content follows TipThread.state: 4 shows a waiting message wrapped at 220 pixels, 2 and 3 a
     * failure line, 1 a success line, and any other value the current chapter's laid-out text. The
     * two key labels are hidden in state 4, when handlePurchaseKey ignores every key.
     */
    private void drawPurchase() {
        GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 0);
        if (TipThread.state == 4) {
            String[] strArr = ImageLoader.splitLines("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u540e\u3002\u8bf7\u4e0d\u8981\u9000\u51fa\u6e38\u620f\uff0c\u4e5f\u4e0d\u9700\u8981\u56de\u590d\u77ed\u4fe1\u6536\u4ef6\u7bb1\u4e2d\u7684\u77ed\u4fe1\uff0c\u5426\u5219\u65e0\u6cd5\u6b63\u5e38\u5f00\u542f\u6e38\u620f", Balance.font, 220);
            for (int j = 0; j < strArr.length; j++) {
                GfxUtil.drawText(this.graphics, strArr[j],
                        160, 60 + j * Balance.fontHeight, 16777215, 33);
            }
        } else if (TipThread.state == 2 || TipThread.state == 3) {
            GfxUtil.drawText(this.graphics, "\u8d2d\u4e70\u5931\u8d25!", 160,
                    120, 16777215, 33);
        } else if (TipThread.state == 1) {
            GfxUtil.drawText(this.graphics, "\u8d2d\u4e70\u6210\u529f!", 160,
                    120, 16777215, 33);
        } else {
            // Points the text page at the current chapter on every frame before drawing it with
            // the same layout number changeState used when laying it out.
            this.game.scrollIndex = this.game.chapter;
            drawStoryText(9);
        }
        String title = null;
        // Only chapter 0 has a title.
        switch (game.chapter) {
        case 0:
            title = "\u5f00\u542f\u5173\u5361";
            break;
        }
        GfxUtil.drawOutlinedText(this.graphics, title, 160, 12, 16777215, 0, 17);
        if (TipThread.state != 4) {
            GfxUtil.drawOutlinedText(this.graphics, "\u786e\u5b9a", 2, 240 - Balance.fontHeight - 2
                    , 15856442, 8599592, 0);
            GfxUtil.drawOutlinedText(this.graphics, "\u8fd4\u56de", 318, 240 - Balance.fontHeight - 2
                    , 15856442, 8599592, 24);
        }
    }

    /**
     * Same as drawPurchase, but for state 29, with the text drawn using layout number 4 as laid
     * out by changeState.
     */
    private void drawPurchaseResume() {
        GfxUtil.fillRectangle(this.graphics, 0, 0, 320, 240, 0);
        if (TipThread.state == 4) {
            String[] strArr = ImageLoader.splitLines("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u540e\u3002\u8bf7\u4e0d\u8981\u9000\u51fa\u6e38\u620f\uff0c\u4e5f\u4e0d\u9700\u8981\u56de\u590d\u77ed\u4fe1\u6536\u4ef6\u7bb1\u4e2d\u7684\u77ed\u4fe1\uff0c\u5426\u5219\u65e0\u6cd5\u6b63\u5e38\u5f00\u542f\u6e38\u620f", Balance.font, 220);
            for (int j = 0; j < strArr.length; j++) {
                GfxUtil.drawText(this.graphics, strArr[j],
                        160, 60 + j * Balance.fontHeight, 16777215, 33);
            }
        } else if (TipThread.state == 2 || TipThread.state == 3) {
            GfxUtil.drawText(this.graphics, "\u8d2d\u4e70\u5931\u8d25!", 160,
                    120, 16777215, 33);
        } else if (TipThread.state == 1) {
            GfxUtil.drawText(this.graphics, "\u8d2d\u4e70\u6210\u529f!", 160,
                    120, 16777215, 33);
        } else {
            this.game.scrollIndex = this.game.chapter;
            drawStoryText(4);
        }
        String title = null;
        switch (game.chapter) {
        case 0:
            title = "\u5f00\u542f\u5173\u5361";
            break;
        }
        GfxUtil.drawOutlinedText(this.graphics, title, 160, 12, 16777215, 0, 17);
        if (TipThread.state != 4) {
            GfxUtil.drawOutlinedText(this.graphics, "\u786e\u5b9a", 2, 240 - Balance.fontHeight - 2
                    , 15856442, 8599592, 0);
            GfxUtil.drawOutlinedText(this.graphics, "\u8fd4\u56de", 318, 240 - Balance.fontHeight - 2
                    , 15856442, 8599592, 24);
        }
    }

    /**
     * Three entries; while hard is locked the third carries a lock and, when selected, the frame
     * explains it, matching handleDifficultyKey, which will not confirm index 2 then. The cursor
     * at 77 + 24 * menuIndex stays 10 pixels above the items at 87, 111 and 135.
     */
    private void drawDifficultySelect() {
        GfxUtil.drawImage(this.graphics, menuBackground, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        if (okButton != null) {
            GfxUtil.drawImage(this.graphics, okButton, 0,
                    240 - okButton.getHeight(), 0);
        }
        GfxUtil.drawImage(this.graphics, backButton,
                320 - backButton.getWidth(),
                240 - okButton.getHeight(), 0);
        this.laserPointAnimator.drawAndAdvance(this.graphics, 110, 124);
        if (this.game.actionCount > 6
                && !this.confirmed) {
            GfxUtil.drawImage(this.graphics, menuList3, 110, 85, 0);
            GfxUtil.drawImage(this.graphics, easyImg, 160, 87, 0);
            GfxUtil.drawImage(this.graphics, normalImg, 160, 111, 0);
            GfxUtil.drawImage(this.graphics, hardImg, 160, 135, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImage(this.graphics, menuCursor,
                    135, 77 + this.game.menuIndex * 24, 0);
            if (!this.game.saveData.hardUnlocked) {
                GfxUtil.drawImage(this.graphics, menuLock, 244, 135, Graphics.TOP | Graphics.LEFT);
                if (this.game.menuIndex == 2) {
                    if (this.frameAnimator.animIndex != 2) {
                        this.frameAnimator.setAnimation(2);
                    }
                    this.frameAnimator.drawAndAdvance(this.graphics, 160, 240);
                    drawWrappedText(this.graphics, "\u4f60\u9700\u8981\u5728\u4efb\u610f\u96be\u5ea6\u901a\u5173\u624d\u80fd\u6253\u5f00\u6b64\u6a21\u5f0f",
                            60, 165, 200, 60, this.game.actionCount, 65535);
                }
            }
        }
    }

    /**
     * Resets the counter and sets one style's geometry: 1 full-width stripes, 2 full-height
     * stripes, 3 staggered full-width bands, 4 staggered full-height bands, 5 a grid, 6 a fade.
     * For style 1 each stripe grows 2 pixels a tick and fills its 16-pixel step after 8 ticks; for
     * style 5 the bars reach 24 and 32 pixels after 8 of the 10 ticks.
     */
    private void startEffect(int style, boolean once) {
        this.effectType = (byte) style;
        this.effectOnce = once;
        this.effectActive = true;
        this.effectCounter = 0;
        switch (style) {
        case 1:
            this.effectLength = 8;
            this.effectStepY = 16;
            this.effectSizeY = 2;
            this.effectColor = 0;
            break;
        case 2:
            this.effectLength = 8;
            this.effectStepX = 16;
            this.effectSizeX = 2;
            this.effectColor = 0;
            break;
        case 3:
            this.effectLength = 13;
            this.effectStepY = 32;
            this.effectSizeY = 8;
            this.effectColor = 0;
            break;
        case 4:
            this.effectLength = 12;
            this.effectStepX = 30;
            this.effectSizeX = 6;
            this.effectColor = 0;
            break;
        case 5:
            this.effectLength = 10;
            this.effectStepX = 24;
            this.effectSizeX = 3;
            this.effectStepY = 32;
            this.effectSizeY = 4;
            this.effectColor = 0;
            break;
        case 6:
            this.effectLength = 15;
            this.effectColor = 0;
            break;
        }
    }

    /**
     * Ends the transition and zeroes its geometry; screen updates and input resume, since tick and
     * handleInput both check effectActive.
     */
    private void stopEffect() {
        this.effectActive = false;
        this.effectCounter = 0;
        this.effectLength = 0;
        this.effectStepX = 0;
        this.effectStepY = 0;
        this.effectSizeX = 0;
        this.effectSizeY = 0;
        this.effectColor = 0;
    }

    /**
     * Fills 240 / step full-width stripes, one starting every step pixels. While covering each is
     * progress * size tall; while uncovering it is step minus that. Style 1 at covering progress 4
     * gives 15 stripes 8 pixels tall, half the screen black.
     */
    private void drawStripesH(
            Graphics g,
            int step,
            int size,
            int color,
            int progress,
            boolean forward) {
        int dy = 240 / step;
        int num;
        if (forward) {
            num = step - progress * size;
        } else {
            num = progress * size;
        }
        for (int i = 0; i < dy; i++) {
            GfxUtil.fillRectangle(g, 0, i * step, 320, num, color);
        }
    }

    /**
     * Same as drawStripesH turned sideways: 320 / step full-height columns, so style 2 draws 20
     * columns, each progress * 2 pixels wide while covering.
     */
    private void drawStripesV(
            Graphics g,
            int step,
            int size,
            int color,
            int progress,
            boolean forward) {
        int dx = 320 / step;
        int num;
        if (forward) {
            num = step - progress * size;
        } else {
            num = progress * size;
        }
        for (int i = 0; i < dx; i++) {
            GfxUtil.fillRectangle(g, i * step, 0, num, 240, color);
        }
    }

    /**
     * Full-width bands, one per step pixels, each centred on its own midpoint. Band i lags i ticks
     * behind band 0: while covering, band 0 is centred at 240 - step / 2 and grows first, so cover
     * spreads from the bottom up; while uncovering, band 0 is centred at step / 2 and shrinks
     * first. Style 3 at covering progress 3 gives bands 24, 16 and 8 pixels tall.
     */
    private void drawWipeV(
            Graphics g,
            int step,
            int size,
            int color,
            int progress,
            boolean forward) {
        int dy = 240 / step;
        int sy;
        int num;
        if (forward) {
            sy = step / 2;
            for (int i = 0; i < dy; i++) {
                num = step - (progress - i) * size;
                GfxUtil.fillRectangle(g, 0, sy + i * step - num / 2, 320, num, color);
            }
        } else {
            sy = 240 - step / 2;
            for (int i = 0; i < dy; i++) {
                num = (progress - i) * size;
                GfxUtil.fillRectangle(g, 0, sy - i * step - num / 2, 320, num, color);
            }
        }
    }

    /**
     * Same as drawWipeV turned sideways: 320 / step full-height bands, so style 4 draws 10 bands;
     * cover spreads from the right edge leftward, and the picture returns from the left edge
     * rightward.
     */
    private void drawWipeH(
            Graphics g,
            int step,
            int size,
            int color,
            int progress,
            boolean forward) {
        int dx = 320 / step;
        int sx;
        int num;
        if (forward) {
            sx = step / 2;
            for (int i = 0; i < dx; i++) {
                num = step - (progress - i) * size;
                GfxUtil.fillRectangle(g, sx + i * step - num / 2, 0, num, 240, color);
            }
        } else {
            sx = 320 - step / 2;
            for (int i = 0; i < dx; i++) {
                num = (progress - i) * size;
                GfxUtil.fillRectangle(g, sx - i * step - num / 2, 0, num, 240, color);
            }
        }
    }

    /**
     * Draws dx + 1 columns and dy + 1 rows centred on grid lines every stepx and stepy pixels,
     * shifted one pixel left and up; the extra line reaches the right and bottom edges. Style 5
     * gives 320 / 24 + 1 = 14 columns and 240 / 32 + 1 = 8 rows, and while covering both sizes
     * reach their step at progress 8 (3 * 8 = 24, 4 * 8 = 32).
     */
    private void drawGrid(
            Graphics g,
            int stepx,
            int sizex,
            int stepy,
            int sizey,
            int color,
            int progress,
            boolean forward) {
        int dx = 320 / stepx;
        int dy = 240 / stepy;
        int numx;
        int numy;
        if (forward) {
            numx = stepx - progress * sizex;
            numy = stepy - progress * sizey;
        } else {
            numx = progress * sizex;
            numy = progress * sizey;
        }
        for (int i = 0; i < dx + 1; i++) {
            GfxUtil.fillRectangle(g, -1 + i * stepx - numx / 2, 0, numx, 240, color);
        }
        for (int i = 0; i < dy + 1; i++) {
            GfxUtil.fillRectangle(g, 0, -1 + i * stepy - numy / 2, 320, numy, color);
        }
    }

    /**
     * Alpha moves in steps of 255 / effectLength, 17 for style 6's 15 ticks: rising 0, 17 ... 255
     * while covering and falling while uncovering. The counter reaches 16 before a half ends,
     * giving 272 or -17, which the clamps turn into 255 and 0. Alpha goes into the top byte of the
     * ARGB colour.
     */
    private void drawFade(Graphics g, int color, int progress, boolean forward) {
        int alpha;
        if (forward) {
            alpha = (this.effectLength - progress) * (255 / this.effectLength);
        } else {
            alpha = progress * (255 / this.effectLength);
        }
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        GfxUtil.fillArgbRect(g, 0, 0, 320, 240, color | alpha << 24, 0);
    }

    /**
     * Draws one frame: records the Graphics, clears the screen, draws the current screen chosen by
     * GameController.currentAction and finally the transition overlay, so a running transition
     * always covers the screen.
     */
    public final void renderFrame(Graphics g) {
        this.graphics = g;
        // Compares the Font reference, so the font is only set when a different object is
        // installed.
        if (this.graphics.getFont() != Balance.font) {
            this.graphics.setFont(Balance.font);
        }
        clearScreen();
        if (paused) {
            drawPausedHint();
            return;
        }
        switch (GameController.currentAction) {
        case 0:
            drawLogo();
            break;
        case 1:
            drawCinematic();
            break;
        case 2:
            drawMainMenu();
            break;
        case 3:
            drawModeSelect();
            break;
        case 4:
            drawRankMenu();
            break;
        case 5:
            drawMoreGames();
            break;
        case 6:
            drawBattle();
            break;
        case 7:
            drawChallengeMode();
            break;
        case 8:
            drawWorldMap();
            break;
        case 10:
            drawDebugMenu();
            break;
        case 11:
            drawOptions();
            break;
        case 12:
            drawHelp();
            break;
        case 13:
            drawAbout();
            break;
        case 14:
            drawBattleRanking();
            break;
        case 15:
            drawChallengeRanking();
            break;
        case 16:
            drawLoading();
            break;
        case 18:
            drawPurchase();
            break;
        case 19:
            drawInfoEnd();
            break;
        case 20:
            drawPauseMenu();
            break;
        case 21:
            drawConfirmDialog();
            break;
        case 24:
            drawDifficultySelect();
            break;
        case 25:
            drawCopyright();
            break;
        case 26:
            drawUnlockNotice();
            break;
        case 27:
            drawStory();
            break;
        case 28:
            drawExit();
            break;
        case 29:
            drawPurchaseResume();
            break;
        }
        drawEffect();
    }

	private void drawCopyright() {
        GfxUtil.drawImage(this.graphics, copyrightImg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the visible window of the current page: lines textOffset to textOffset + linesPerPage
     * - 1, stopping at the page's end, one font height apart from (boxX, boxY). The anchor is a
     * Graphics anchor sum: HCENTER shifts left by half of maxLineWidth, RIGHT by all of it,
     * VCENTER up by half the visible block, BOTTOM by all of it. Values with no case, such as 20
     * (TOP plus LEFT), 9 or 4, leave both offsets 0.
     */
    public final void drawStoryText(int anchor) {
        int offsetX = 0;
        int offsetY = 0;
        int maxLine;
        // The block height uses the lines actually visible, the smaller of page length and
        // linesPerPage: a 3-line page with 10 per page, anchored at VCENTER, moves up 1.5 font
        // heights.
        if (this.game.pageLines[this.game.scrollIndex].length > this.game.linesPerPage) {
            maxLine = this.game.linesPerPage;
        } else {
            maxLine = this.game.pageLines[this.game.scrollIndex].length;
        }
        switch (anchor) {
        case 3:
            offsetX = 0 - (this.game.maxLineWidth >> 1);
            offsetY = 0 - (Balance.fontHeight * maxLine >> 1);
            break;
        case 6:
            offsetY = 0 - (Balance.fontHeight * maxLine >> 1);
            break;
        case 10:
            offsetX = 0 - this.game.maxLineWidth;
            offsetY = 0 - (Balance.fontHeight * maxLine >> 1);
            break;
        case 17:
            offsetX = 0 - (this.game.maxLineWidth >> 1);
            break;
        case 24:
            offsetX = 0 - this.game.maxLineWidth;
            break;
        case 33:
            offsetX = 0 - (this.game.maxLineWidth >> 1);
            offsetY = 0 - Balance.fontHeight * maxLine;
            break;
        case 36:
            offsetY = 0 - Balance.fontHeight * maxLine;
            break;
        case 40:
            offsetX = 0 - this.game.maxLineWidth;
            offsetY = 0 - Balance.fontHeight * maxLine;
            break;
        }
        for (int i = this.game.textOffset; i < this.game.textOffset
                + this.game.linesPerPage && i < this.game.pageLines[this.game.scrollIndex].length; i++) {
            // Text is cyan (65535 is 0x00FFFF) except on the loading screen, where it is white.
            if (GameController.currentAction != 16) {
                GfxUtil.drawText(this.graphics,
                        this.game.pageLines[this.game.scrollIndex][i], offsetX
                                + this.game.boxX, offsetY + this.game.boxY + (i - this.game.textOffset)
                                * Balance.fontHeight, 65535, 0);
            } else {
                GfxUtil.drawText(this.graphics,
                        this.game.pageLines[this.game.scrollIndex][i], offsetX
                                + this.game.boxX, offsetY + this.game.boxY + (i - this.game.textOffset)
                                * Balance.fontHeight, 16777215, 0);
            }
        }
    }

    /**
     * Clears the pause and restarts music channel 1 if music is on.
     */
    private void resumeFromPause() {
        this.paused = false;
        if (this.game.musicEnabled) {
            this.game.startMedia((byte) 1);
        }
    }

    /**
     * Only the sound question in phase 2 reacts: -7 turns music and sound effects off, -6 turns
     * them on; either moves to phase 3 and starts a fade with once true, so no state change is
     * queued and drawLogo makes the switch.
     */
    private void handleLogoKey() {
        if (this.introPhase == 2) {
            switch (this.keyCode) {
            case -7:
                this.introPhase = 3;
                this.game.musicEnabled = false;
                this.game.soundEnabled = false;
                startEffect(6, true);
                break;
            case -6:
                this.introPhase = 3;
                this.game.musicEnabled = true;
                this.game.soundEnabled = true;
                startEffect(6, true);
                break;
            }
        }
    }

    /**
     * Any key leaves for the main menu through a transition once updateCinematic has marked the
     * scene skippable.
     */
    private void handleCinematicKey() {
        if (this.game.cinematicSkippable) {
            enterState((byte) 2);
        }
    }

    /**
     * Select skips ahead the same way drawStory advances when a part ends, resetting actionCount
     * so the next text scrolls in from the bottom; on part 2 it requests the loading screen aimed
     * at the world map and records the story as the return state.
     */
    private void handleStoryKey() {
        switch (this.keyCode) {
        case -5:
        case 103:
            if(waitingKey){
                switch(cgStep){
                case 0:
                    this.cgStep = 1;
                    waitingKey = false;
                    this.game.actionCount = 0;
                    break;
                case 1:
                    this.cgStep = 2;
                    waitingKey = false;
                    this.game.actionCount = 0;
                    break;
                case 2:
                    this.enterState((byte) 16);
                    this.nextState = 8;
                    this.returnState = GameController.currentAction;
                    waitingKey = false;
                    this.game.actionCount = 0;
                    break;
                }
            }
            break;
        }
    }

    /**
     * Keys count from tick 7 until a choice is made. Select confirms the choice and plays pointer
     * animation 3, and updateMainMenu acts on it seven ticks later. Up and down move menuIndex
     * with wrap-around over menuItemCount entries: with 6 items, down from 5 goes to 0 and up from
     * 0 goes to 5.
     */
    private void handleMainMenuKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -6:
            case -5:
            case 103:
                this.cancelled = false;
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * Like the main menu, plus -7 as back, which sets cancelled so updateModeSelect returns to the
     * main menu. Select on index 1 is ignored unless the save is valid, the case drawModeSelect
     * marks with a lock.
     */
    private void handleModeSelectKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -7:
                if (!this.cancelled) {
                    this.cancelled = true;
                }
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -6:
            case -5:
            case 103:
                if (this.game.menuIndex == 1) {
                    if (this.game.saveData.isValid()) {
                        this.cancelled = false;
                        if (!this.confirmed) {
                            this.confirmed = true;
                        }
                        this.laserPointAnimator.setAnimation(3);
                    }
                } else {
                    this.cancelled = false;
                    if (!this.confirmed) {
                        this.confirmed = true;
                    }
                    this.laserPointAnimator.setAnimation(3);
                }
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * Same pattern as handleModeSelectKey without any locked entry: -7 cancels back to the main
     * menu, select confirms either score table.
     */
    private void handleRankMenuKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -7:
                if (!this.cancelled) {
                    this.cancelled = true;
                }
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -6:
            case -5:
            case 103:
                this.cancelled = false;
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * -7 returns to the main menu at once, without a transition.
     */
    private void handleMoreGamesKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 2);
            break;
        }
    }

    /**
     * Key presses in battle are handled entirely by the battle screen.
     */
    private void handleBattleKey() {
        this.battle.handleKey(this.keyCode);
    }

    /**
     * Key releases in battle are handled by the battle screen as well.
     */
    private void handleBattleKeyRelease() {
        this.battle.handleKeyReleased(this.releasedKey);
    }

    /**
     * -7 returns to the main menu through a transition.
     */
    private void handleChallengeModeKey() {
        switch (this.keyCode) {
        case -7:
            enterState((byte) 2);
            break;
        }
    }

    /**
     * Keys are ignored while the map shakes and during the first 10 ticks of each page, the window
     * in which drawWorldMap hides the key prompt. -7 requests the main menu in every sub-screen.
     * In the three dialogue sub-screens the key goes to the dialogue box, and a false result from
     * its handleKey moves on to the next sub-screen.
     */
    private void handleWorldMapKey() {
        if(!this.shaking && this.game.actionCount >= 10){
            if (this.keyCode == -7) {
                enterState((byte) 2);
            }
            switch(this.mapState){
            case 0:
                // When the opening dialogue ends, stage select opens, the save is marked finished
                // and record 4 is stored; while it continues, select restarts the tick count so
                // the next page waits 10 ticks again.
                if(!this.openingDialogue.handleKey(this.keyCode)){ 
                    this.mapState = 3;
                    this.game.actionCount = 0;
                    this.game.saveData.finished = true;
                    this.game.saveRecord((byte) 4);
                } else {
                    switch (this.keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        this.game.actionCount = 0;
                        break;
                    }
                }
                break;
            case 1:
                // When the briefing ends, the loading screen prepares the battle for the slot at
                // menuIndex.
                if(!this.briefingDialogue.handleKey(this.keyCode)){
                    this.enterState((byte) 16);
                    this.nextState = 6;
                    this.returnState = GameController.currentAction;
                    this.stageIndex = this.game.menuIndex;
                    this.game.actionCount = 0;
                } else {
                    switch (this.keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        this.game.actionCount = 0;
                        break;
                    }
                }
                break;
            case 2:
                // When the promotion notice ends, the opening dialogue follows.
                if(!this.promotionNotice.handleKey(this.keyCode)){
                    this.mapState = 0;
                    this.game.actionCount = 0;
                } else {
                    switch (this.keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        this.game.actionCount = 0;
                        break;
                    }
                }
                break;
            case 3:
                switch (this.keyCode) {
                case -7:
                    this.enterState((byte) 2);
                    this.game.actionCount = 0;
                    break;
                case -6:
                case -5:
                case 103:
                    // Select on a slot whose button flag is clear, before stage 8, shows that
                    // stage's briefing first; any other slot loads the battle directly.
                    if(!this.game.saveData.buttons[this.game.menuIndex] && this.game.saveData.stage < 8){
                        this.mapState = 1;
                        this.game.actionCount = 0;
                    } else {
                        this.enterState((byte) 16);
                        this.nextState = 6;
                        this.returnState = GameController.currentAction;
                        this.stageIndex = this.game.menuIndex;
                    }
                    break;
                // Right and down move to the next visible slot, left and up to the previous one,
                // skipping hidden slots.
                case -4:
                case -2:
                case 98:
                case 104:
                    this.selectNextSlot();
                    break;
                case -3:
                case -1:
                case 102:
                case 116:
                    this.selectPrevSlot();
                    break;
                }
                break;
            }
        }

    }

    /**
     * -7 leaves for the main menu through a transition.
     */
    private void handleIdleStateKey() {
        switch (this.keyCode) {
        case -7:
            enterState((byte) 2);
            break;
        }
    }

    /**
     * -7 returns to the main menu at once.
     */
    private void handleDebugMenuKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 2);
            break;
        }
    }

    /**
     * -7 returns to the ranking menu (state 4) at once.
     */
    private void handleChallengeRankingKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 4);
            break;
        }
    }

    /**
     * -7 returns to the ranking menu (state 4) at once.
     */
    private void handleBattleRankingKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 4);
            break;
        }
    }

    /**
     * -7 returns to the main menu directly. Left or right toggles the setting on the selected row:
     * row 0 stops or starts music channel 1 together with musicEnabled, row 1 flips
     * instantHelpOff. Up or down swaps between the two rows.
     */
    private void handleOptionsKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 2);
            break;
        case -4:
        case -3:
        case 102:
        case 104:
            switch (this.game.menuIndex) {
            case 0:
                if (this.game.musicEnabled) {
                    this.game.stopMedia((byte) 1);
                    this.game.musicEnabled = false;
                } else {
                    this.game.musicEnabled = true;
                    this.game.startMedia((byte) 1);
                }
                break;
            case 1:
                if (this.game.saveData.instantHelpOff) {
                    this.game.saveData.instantHelpOff = false;
                } else {
                    this.game.saveData.instantHelpOff = true;
                }
                break;
            }
            break;
        case -2:
        case -1:
        case 98:
        case 116:
            switch (this.game.menuIndex) {
            case 0:
                this.game.menuIndex = 1;
                break;
            case 1:
                this.game.menuIndex = 0;
                break;
            }
            break;
        }
    }

    /**
     * Left and right flip pages with wrap-around over pageCount and return the window to the top.
     * Up and down move the window one line, down stopping once the last linesPerPage lines are
     * shown: with 30 lines and 10 per page textOffset stops at 20.
     */
    private void handleHelpKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 2);
            break;
        case -4:
        case 104:
            if (this.game.scrollIndex < this.game.pageCount - 1) {
                this.game.scrollIndex++;
            } else {
                this.game.scrollIndex = 0;
            }
            this.game.textOffset = 0;
            break;
        case -3:
        case 102:
            if (this.game.scrollIndex > 0) {
                this.game.scrollIndex--;
            } else {
                this.game.scrollIndex = this.game.pageCount - 1;
            }
            this.game.textOffset = 0;
            break;
        case -2:
        case 98:
            if (this.game.textOffset < this.game.pageLines[this.game.scrollIndex].length
                    - this.game.linesPerPage) {
                this.game.textOffset++;
            }
            break;
        case -1:
        case 116:
            if (this.game.textOffset > 0) {
                this.game.textOffset--;
            }
            break;
        }
    }

    private void handleAboutKey() {
        switch (this.keyCode) {
        case -7:
            changeState((byte) 2);
            break;
        }
    }

    /**
     * Same list-menu pattern; -7 cancels, which updatePauseMenu turns into a return to mode select
     * (state 3).
     */
    private void handlePauseMenuKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -7:
                this.cancelled = true;
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -6:
            case -5:
            case 103:
                if (!this.cancelled) {
                    this.cancelled = false;
                }
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * Same list-menu pattern; a cancel goes back to the main menu in updateConfirm, whichever
     * screen opened the dialog.
     */
    private void handleConfirmKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -7:
                this.cancelled = true;
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -6:
            case -5:
            case 103:
                if (!this.cancelled) {
                    this.cancelled = false;
                }
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * Same list-menu pattern; select on index 2 is ignored until hard is unlocked, matching the
     * lock drawn by drawDifficultySelect.
     */
    private void handleDifficultyKey() {
        if (this.game.actionCount > 6
                && !this.confirmed) {
            switch (this.keyCode) {
            case -7:
                this.cancelled = true;
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                this.laserPointAnimator.setAnimation(3);
                break;
            case -6:
            case -5:
            case 103:
                if (this.game.menuIndex == 2) {
                    if (this.game.saveData.hardUnlocked) {
                        if (!this.cancelled) {
                            this.cancelled = false;
                        }
                        if (!this.confirmed) {
                            this.confirmed = true;
                        }
                        this.laserPointAnimator.setAnimation(3);
                        break;
                    }
                } else {
                    if (!this.cancelled) {
                        this.cancelled = false;
                    }
                    if (!this.confirmed) {
                        this.confirmed = true;
                    }
                    this.laserPointAnimator.setAnimation(3);
                    break;
                }
                break;
            case -2:
            case 98:
                if (this.game.menuIndex < this.game.menuItemCount - 1) {
                    this.game.menuIndex++;
                } else {
                    this.game.menuIndex = 0;
                }
                break;
            case -1:
            case 116:
                if (this.game.menuIndex > 0) {
                    this.game.menuIndex--;
                } else {
                    this.game.menuIndex = (byte) (this.game.menuItemCount - 1);
                }
                break;
            }
        }
    }

    /**
     * Every key is ignored while TipThread.state is 4. In state 0, -7 calls enterChapter and sets
     * useFirstTips, -6 starts the tip thread, and up and down scroll scrollY. Once a result is
     * shown, any select or soft key sets TipThread back to 0 and clears chapterDone, and after a
     * success it also moves on to state 29 through a transition.
     */
    private void handlePurchaseKey() {
        if (TipThread.state != 4) {
            if (TipThread.state == 0) {
                switch (this.keyCode) {
                case -7:
                    this.game.enterChapter();
                    GameController.useFirstTips = true;
                    break;
                case -6:
                    this.game.startTipThread();
                    break;
                case -2:
                case 98:
                    // Down scrolls while the offset is below the text height minus the box height;
                    // each step is one box height less one line, so with a 100-pixel box and a
                    // 16-pixel font a press moves 84 pixels and the last line seen stays on
                    // screen.
                    if (this.scrollY < this.game.pageLines[this.game.scrollIndex].length
                            * Balance.fontHeight - this.game.boxHeight) {
                        this.scrollY += this.game.boxHeight - Balance.fontHeight;
                    }
                    break;
                case -1:
                case 116:
                    if (this.scrollY > 0) {
                        this.scrollY -= this.game.boxHeight - Balance.fontHeight;
                    }
                    break;
                }
            } else {
                switch (this.keyCode) {
                case -7:
                case -6:
                case -5:
                case 103:
                    if (TipThread.state == 1) {
                        enterState((byte) 29);
                    }
                    TipThread.state = 0;
                    this.game.chapterDone = false;
                    break;
                }
            }
        }
    }

    /**
     * Same as handlePurchaseKey except that a shown result is closed with leaveChapter after a
     * success and enterChapter otherwise, with no state change here.
     */
    private void handlePurchaseResumeKey() {
        if (TipThread.state != 4) {
            if (TipThread.state == 0) {
                switch (this.keyCode) {
                case -7:
                    this.game.enterChapter();
                    GameController.useFirstTips = true;
                    break;
                case -6:
                    this.game.startTipThread();
                    break;
                case -2:
                case 98:
                    if (this.scrollY < this.game.pageLines[this.game.scrollIndex].length
                            * Balance.fontHeight - this.game.boxHeight) {
                        this.scrollY += this.game.boxHeight - Balance.fontHeight;
                    }
                    break;
                case -1:
                case 116:
                    if (this.scrollY > 0) {
                        this.scrollY -= this.game.boxHeight - Balance.fontHeight;
                    }
                    break;
                }
            } else {
                switch (this.keyCode) {
                case -7:
                case -6:
                case -5:
                case 103:
                    if (TipThread.state == 1) {
                        this.game.leaveChapter();
                    } else {
                        this.game.enterChapter();
                    }
                    TipThread.state = 0;
                    break;
                }
            }
        }
    }

    /**
     * A touch anywhere acts as select, which handleInput then treats as the key that resumes the
     * game.
     */
    private void pointerPaused() {
        if (ImageLoader.inRect(this.touchX, this.touchY, 0, 0, 320, 240)) {
            this.keyCode = -5;
        }
    }

    /**
     * The 40x35 areas in the bottom corners become -6 on the left and -7 on the right, the keys
     * handleLogoKey answers.
     */
    private void pointerLogo() {
        if (ImageLoader.inRect(this.touchX, this.touchY, 0, 205, 40, 35)) {
            this.keyCode = -6;
        } else if (ImageLoader.inRect(this.touchX, this.touchY, 280, 205, 40, 35)) {
            this.keyCode = -7;
        }
    }

    /**
     * A touch anywhere acts as select, which skips the cinematic once it is skippable.
     */
    private void pointerCinematic() {
        if (ImageLoader.inRect(this.touchX, this.touchY, 0, 0, 320, 240)) {
            this.keyCode = -5;
        }
    }

    /**
     * The same bottom-corner areas as the logo screen become -6 and -7 for the purchase key
     * handlers.
     */
    private void pointerPurchase() {
        if (ImageLoader.inRect(this.touchX, this.touchY, 0, 205, 40, 35)) {
            this.keyCode = -6;
        } else if (ImageLoader.inRect(this.touchX, this.touchY, 280, 205, 40, 35)) {
            this.keyCode = -7;
        }
    }

    /**
     * Only stores the position; handleInput converts it into a key on its next call.
     */
    public final void setPointerPressed(int x, int y) {
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Stores the position the same way as a press.
     */
    public final void setPointerReleased(int x, int y) {
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * -7 quits the application; -6 does nothing.
     */
    private void handleCopyrightKey() {
        switch (this.keyCode) {
        case -7:
            _Project.instance.quit();
            break;
        case -6:
            return;
        }
    }

    /**
     * Any key leaves for the main menu through a transition.
     */
    private void handleUnlockNoticeKey() {
        enterState((byte) 2);
    }

    /**
     * -6 opens gameUrl through the controller and then quits; -7 quits; other keys do nothing.
     */
    private void handleExitKey() {
        switch (this.keyCode) {
        case -7:
            _Project.instance.quit();
            break;
        case -6:
            this.game.openUrl(gameUrl);
            _Project.instance.quit();
            break;
        default:
            break;
        }
    }

    /**
     * Processes the events queued since the previous call. While a transition runs every queued
     * event is dropped, so nothing pressed during it is acted on later. While paused any touch
     * becomes select and any key resumes. Otherwise a touch is first converted into a key code for
     * the screens that accept touches (0, 1, 18 and 29), so the key dispatch below handles it in
     * the same call.
     */
    public final void handleInput() {
        if (this.effectActive && !paused) {
            this.keyCode = 0;
            this.releasedKey = 0;
            this.touchX = 0;
            this.touchY = 0;
            return;
        } else if (this.paused) {
            // A 0 coordinate means no touch, so a touch exactly on row 0 or column 0 is ignored.
            if (this.touchX != 0 && this.touchY != 0) {
                pointerPaused();
                this.touchX = 0;
                this.touchY = 0;
            }
            // Any key, including one just made from a touch, ends the pause; the key itself is
            // then discarded.
            if (this.keyCode != 0) {
                resumeFromPause();
                this.keyCode = 0;
                return;
            }
        } else {
            if (this.touchX != 0 && this.touchY != 0) {
                switch (GameController.currentAction) {
                case 0:
                    pointerLogo();
                    break;
                case 1:
                    pointerCinematic();
                    break;
                case 18:
                    pointerPurchase();
                    break;
                case 29:
                    pointerPurchase();
                    break;
                }
                this.touchX = 0;
                this.touchY = 0;
            }
            // keyCode is zeroed after dispatch, so each press is handled once.
            if (this.keyCode != 0) {
                switch (GameController.currentAction) {
                case 0:
                    handleLogoKey();
                    break;
                case 1:
                    handleCinematicKey();
                    break;
                case 2:
                    handleMainMenuKey();
                    break;
                case 3:
                    handleModeSelectKey();
                    break;
                case 4:
                    handleRankMenuKey();
                    break;
                case 5:
                    handleMoreGamesKey();
                    break;
                case 6:
                    handleBattleKey();
                    break;
                case 7:
                    handleChallengeModeKey();
                    break;
                case 8:
                    handleWorldMapKey();
                    break;
                case 9:
                    handleIdleStateKey();
                    break;
                case 10:
                    handleDebugMenuKey();
                    break;
                case 11:
                    handleOptionsKey();
                    break;
                case 12:
                    handleHelpKey();
                    break;
                case 13:
                    handleAboutKey();
                    break;
                case 14:
                    handleBattleRankingKey();
                    break;
                case 15:
                    handleChallengeRankingKey();
                    break;
                case 18:
                    handlePurchaseKey();
                    break;
                case 20:
                    handlePauseMenuKey();
                    break;
                case 21:
                    handleConfirmKey();
                    break;
                case 24:
                    handleDifficultyKey();
                    break;
                case 25:
                    handleCopyrightKey();
                    break;
                case 26:
                    handleUnlockNoticeKey();
                    break;
                case 27:
                    handleStoryKey();
                    break;
                case 28:
                    handleExitKey();
                    break;
                case 29:
                    handlePurchaseResumeKey();
                    break;
                }
                this.keyCode = 0;
            }
            // Key releases only matter in battle.
            if (this.releasedKey != 0) {
                switch (GameController.currentAction) {
                case 6:
                    handleBattleKeyRelease();
                    break;
                }
                this.releasedKey = 0;
            }
        }
    }

    /**
     * Counts the current half up to effectLength + 1. A finished uncovering half (once true) ends
     * the transition. A finished covering half switches to GameController.pendingAction unless it
     * is -1, while the screen is fully covered, then restarts the same style with once true to
     * uncover the new screen. Style 1, for example, covers for ten ticks, switches, and uncovers
     * over the next ten.
     */
    private void updateEffect() {
        if (this.effectActive) {
            if (this.effectCounter <= this.effectLength) {
                this.effectCounter++;
            } else {
                if (this.effectOnce) {
                    stopEffect();
                } else {
                    if (GameController.pendingAction != -1) {
                        changeState(GameController.pendingAction);
                    }
                    startEffect(this.effectType, true);
                }
            }
        }
    }

    /**
     * Phases 0 and 1 last 20 ticks each; in phase 2 the counter stops and the screen waits for
     * handleLogoKey.
     */
    private void updateLogo() {
        if (introPhase < 2) {
            this.game.actionCount++;
            if (this.game.actionCount == 20) {
                introPhase++;
                this.game.actionCount = 0;
            }
        }
    }

    /**
     * Skipping becomes possible once more than 30 ticks have passed.
     */
    private void updateCinematic() {
        if (this.game.actionCount > 30) {
            this.game.cinematicSkippable = true;
        } else {
            this.game.cinematicSkippable = false;
        }
        this.game.actionCount++;
    }

    /**
     * The story's scroll position is this counter; drawStory and handleStoryKey reset it at each
     * new part.
     */
    private void updateStory() {
        this.game.actionCount++;
    }

    /**
     * Ticks 1 and 5 play the pointer's opening animations. After a choice, idleCounter counts
     * ticks: at 4 the pointer returns to animation 1, from 7 the choice is carried out. Index 0
     * opens the purchase screen if not purchased, else mode select; 1 to 4 open ranking, options,
     * help and about; 5 opens the exit confirmation. enterState stops update calls until its
     * transition switches, so that branch is not repeated.
     */
    private void updateMainMenu() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7 && !this.cancelled) {
            switch (this.game.menuIndex) {
            case 0:
                if (!this.game.purchased) {
                    this.game.chapter = 0;
                    enterState((byte) 18);
                } else {
                    changeState((byte) 3);
                }
                break;
            case 1:
                changeState((byte) 4);
                break;
            case 2:
                changeState((byte) 11);
                break;
            case 3:
                changeState((byte) 12);
                break;
            case 4:
                changeState((byte) 13);
                break;
            case 5:
                // menuNext and confirmReturnState are set after the switch but before the dialog's
                // first frame; they give it the exit prompt and make Yes quit.
                changeState((byte) 21);
                this.menuNext = 28;
                this.confirmReturnState = 2;
                break;
            }
        }
        this.game.actionCount++;
    }

    /**
     * Acts only once the game is purchased. Index 0 with an active save opens the restart or
     * continue menu (state 20); without one it clears the save, stores record 1 and opens
     * difficulty select. Index 1 loads the battle with stageIndex 8 through the loading screen. A
     * cancel returns to the main menu.
     */
    private void updateModeSelect() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7 && this.game.purchased) {
            if (!this.cancelled) {
                switch (this.game.menuIndex) {
                case 0:
                    if (this.game.saveData.active) {
                        this.game.saveData.reset();
                        changeState((byte) 20);
                    } else {
                        this.game.saveData.clear();
                        this.game.saveRecord((byte) 1);
                        this.game.saveData.reset();
                        changeState((byte) 24);
                    }
                    break;
                case 1:
                    this.game.saveData.reset();
                    enterState((byte) 16);
                    this.nextState = 6;
                    this.returnState = GameController.currentAction;
                    this.stageIndex = 8;
                    break;
                }
            } else {
                changeState((byte) 2);
            }
        }
        this.game.actionCount++;
    }

    /**
     * Purchase progress is advanced by the controller; this screen keeps no counter of its own.
     */
    private void updatePurchase() {
        this.game.updateProgress();
    }

    private void updatePurchaseResume() {
        this.game.updateProgress();
    }

    /**
     * Same timing as updateMainMenu; index 0 opens the battle score table (14), index 1 the
     * challenge table (15), and a cancel returns to the main menu.
     */
    private void updateRankMenu() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7) {
            if (!this.cancelled) {
                switch (this.game.menuIndex) {
                case 0:
                    changeState((byte) 14);
                    break;
                case 1:
                    changeState((byte) 15);
                    break;
                }
            } else {
                changeState((byte) 2);
            }
        }
        this.game.actionCount++;
    }

    /**
     * The battle advances before the shared tick counter.
     */
    private void updateBattle() {
        this.battle.tick();
        this.game.actionCount++;
    }

    private void updateChallengeMode() {
        this.game.actionCount++;
    }

    /**
     * While an opening or briefing dialogue is on an empty page the map shakes: shaking follows
     * isEmptyPage each tick and the offsets flip between -5 and +5 on shakeStep's parity, so steps
     * 0, 1 and 2 give -5, +5 and -5. The offsets return to 0 as soon as a page has content.
     * autoAdvance runs on every tick.
     */
    private void updateWorldMap() {
        switch(mapState){
        case 0:
            if(this.game.saveData.stage < 8){
                this.shaking = this.openingDialogue.isEmptyPage();
                this.openingDialogue.autoAdvance();
                if(this.shaking){
                    switch(this.shakeStep % 2){
                    case 0:
                        this.shakeX = -5;
                        this.shakeY = -5;
                        break;
                    case 1:
                        this.shakeX = 5;
                        this.shakeY = 5;
                        break;
                    }
                    this.shakeStep++;
                } else {
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            }
            break;
        case 1:
            if(this.game.saveData.stage < 8){
                this.shaking = this.briefingDialogue.isEmptyPage();
                this.briefingDialogue.autoAdvance();
                if(this.shaking){
                    switch(this.shakeStep % 2){
                    case 0:
                        this.shakeX = -5;
                        this.shakeY = -5;
                        break;
                    case 1:
                        this.shakeX = 5;
                        this.shakeY = 5;
                        break;
                    }
                    this.shakeStep++;
                } else {
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            }
            break;
        }
        this.game.actionCount++;
    }

    /**
     * Screens without timed logic only advance the tick counter that their draw methods and key
     * gates read.
     */
    private void updateIdleState() {
        this.game.actionCount++;
    }

    private void updateDebugMenu() {
        this.game.actionCount++;
    }

    private void updateOptions() {
        this.game.actionCount++;
    }

    private void updateHelp() {
        this.game.actionCount++;
    }

    private void updateAbout() {
        this.game.actionCount++;
    }

    // Loads the next screen's resources a piece at a time while the loading bar runs.
    private void updateLoading() {
        // Each asset group is loaded on its own tick so the bar keeps moving between loads; at
        // tick 35, when drawLoading's bar is full, the transition into the target screen begins.
        switch (this.nextState) {
        case 6:
            if (this.game.actionCount >= 35) {
                enterState((byte) 6);
            } else {
                if (this.game.actionCount < 35) {
                    switch (this.game.actionCount) {
                    // Tick 5 switches music channel 1 to track 4 and sets the stage; the tutorial
                    // is only shown for stage 0 on a save whose stage is still 0.
                    case 5:
                        this.game.stopMedia((byte) 1);
                        this.game.releaseMedia((byte) 1);
                        this.game.playMedia((byte) 1, (byte) 4);
                        this.battle.setStage(this.stageIndex);
                        if(this.game.saveData.stage == 0 && this.stageIndex == 0){
                            this.battle.tutorialShown = true;
                        }else {
                            this.battle.tutorialShown = false;
                        }
                        this.battle.loadStageMap();
                        Balance.logger.log("BattleMode : Stage...");
                        break;
                    case 10:
                        this.battle.loadHudImages();
                        Balance.logger.log("BattleMode : UI...");
                        break;
                    case 15:
                        this.battle.loadTowerImages();
                        Balance.logger.log("BattleMode : Images of Towers...");
                        break;
                    case 20:
                        this.battle.loadMenuImages();
                        Balance.logger.log("BattleMode : Images for game...");
                        break;
                    case 25:
                        this.battle.createSprites();
                        Balance.logger.log("BattleMode : SpriteData...");
                        this.battle.bindSprites();
                        Balance.logger.log("BattleMode : Sprites...");
                        break;
                    // Music starts at tick 29, after the last asset group.
                    case 29:
                        this.battle.initMap();
                        Balance.logger.log("BattleMode : Map and EnemyGenerator...");
                        this.game.startMedia((byte) 1);
                        break;
                    }
                }
            }
            break;
        case 8:
            if (this.game.actionCount >= 35) {
                enterState((byte) 8);
            } else {
                switch (game.actionCount) {
                // Tick 1 switches music channel 1 to track 3; it is started at tick 30 once the
                // key-prompt sprite is loaded.
                case 1:
                    this.game.stopMedia((byte) 1);
                    this.game.releaseMedia((byte) 1);
                    this.game.playMedia((byte) 1, (byte) 3);
                    break;
                case 10:
                    // The save state is reset before the map assets are loaded.
                    this.game.saveData.reset();
                    ImageLoader.loadImage("worldmap/map_frame");
                    okButton = ImageLoader.loadImage("button_OK");
                    backButton = ImageLoader.loadImage("button_back");
                    Balance.logger.log("WorldMap : BackGround & Buttons...");
                    break;
                case 15:
                    worldMapImg = ImageLoader
                            .loadImage("worldmap/world_map");
                    cursorRedImg = ImageLoader
                            .loadImage("worldmap/map_cursor_red");
                    cursorBlueImg = ImageLoader
                            .loadImage("worldmap/map_cursor_blue");
                    stageSelectImg = ImageLoader
                            .loadImage("worldmap/stage_select");
                    cursorRedSprite = new Sprite(
                            "/worldmap/map_cursor_red.sprite", cursorRedImg);
                    cursorBlueSprite = new Sprite(
                            "/worldmap/map_cursor_blue.sprite", cursorBlueImg);
                    stageSelectSprite = new Sprite("/worldmap/stage_select.sprite", stageSelectImg);
                    cursorRedAnimator = new SpriteAnimator(cursorRedSprite);
                    cursorBlueAnimator = new SpriteAnimator(cursorBlueSprite);
                    stageSelectAnimator = new SpriteAnimator(stageSelectSprite);
                    Balance.logger.log("WorldMap : Cursor and WorldMap...");
                    break;
                case 25:
                    frameImg = ImageLoader.loadImage("frame");
                    frameSprite = new Sprite("/frame.sprite", frameImg);
                    frameAnimator = new SpriteAnimator(frameSprite);
                    // The portraits are shared by every dialogue box built below.
                    actorImages = new Image[3];
                    actorImages[0] = ImageLoader
                            .loadImage("Actors/actor1");
                    actorImages[1] = ImageLoader
                            .loadImage("Actors/actor2");
                    actorImages[2] = ImageLoader
                            .loadImage("Actors/actor3");
                    // The promotion notice takes the saved level, the saved stage and the battle's
                    // levelUp value, and is only built when the saved stage is not 0.
                    if (this.game.saveData.stage != 0) {
                        promotionNotice = new DialogueBox((byte) 19, actorImages,
                                game.saveData.level, this.game.saveData.stage, this.battle.levelUp);
                    }

                    // Saved stages 0 to 3 and 5 to 7 use opening box n and briefing box n + 10;
                    // stage 8 has only an opening box, 18.
                    switch (this.game.saveData.stage) {
                    case 0:
                        openingDialogue = new DialogueBox((byte) 0, actorImages);
                        briefingDialogue = new DialogueBox((byte) 10, actorImages);
                        break;
                    case 1:
                        openingDialogue = new DialogueBox((byte) 1, actorImages);
                        briefingDialogue = new DialogueBox((byte) 11, actorImages);
                        break;
                    case 2:
                        openingDialogue = new DialogueBox((byte) 2, actorImages);
                        briefingDialogue = new DialogueBox((byte) 12, actorImages);
                        break;
                    case 3:
                        openingDialogue = new DialogueBox((byte) 3, actorImages);
                        briefingDialogue = new DialogueBox((byte) 13, actorImages);
                        break;
                    case 4:
                        // At stage 4 the boxes depend on how many of slots 2, 3 and 4 have their
                        // button flag set, counted into GameProgress.resetCount: 0, 1 and 2 give
                        // boxes 20 and 23, 21 and 24, 22 and 25.
                        GameProgress.resetCount = 0;
                        for (int j = 2; j < 5; j++) {
                            if (this.game.saveData.buttons[j]) {
                                GameProgress.resetCount++;
                            }
                        }
                        switch (GameProgress.resetCount) {
                        case 0:
                            openingDialogue = new DialogueBox((byte) 20, actorImages);
                            briefingDialogue = new DialogueBox((byte) 23, actorImages);
                            break;
                        case 1:
                            openingDialogue = new DialogueBox((byte) 21, actorImages);
                            briefingDialogue = new DialogueBox((byte) 24, actorImages);
                            break;
                        case 2:
                            openingDialogue = new DialogueBox((byte) 22, actorImages);
                            briefingDialogue = new DialogueBox((byte) 25, actorImages);
                            break;
                        }
                        break;
                    case 5:
                        openingDialogue = new DialogueBox((byte) 5, actorImages);
                        briefingDialogue = new DialogueBox((byte) 15, actorImages);
                        break;
                    case 6:
                        openingDialogue = new DialogueBox((byte) 6, actorImages);
                        briefingDialogue = new DialogueBox((byte) 16, actorImages);
                        break;
                    case 7:
                        openingDialogue = new DialogueBox((byte) 7, actorImages);
                        briefingDialogue = new DialogueBox((byte) 17, actorImages);
                        break;
                    case 8:
                        openingDialogue = new DialogueBox((byte) 18, actorImages);
                        break;
                    }
                    Balance.logger.log("WorldMap : TextFrames...");
                    break;
                case 30:
                    fiveImg = ImageLoader.loadImage("worldmap/five");
                    fiveSprite = new Sprite("/worldmap/press_five.sprite", fiveImg);
                    fiveAnimator = new SpriteAnimator(fiveSprite);
                    Balance.logger.log("WorldMap : Press 5...");
                    this.game.startMedia((byte) 1);
                    break;
                }
            }
            break;
        }
        this.game.actionCount++;
    }

    /**
     * When the tick count reaches scrollLimit, where the text has left the screen, it opens the
     * unlock notice if the save asks for it and the main menu otherwise. An exact match suffices
     * because the transition stops updates until the screen has changed.
     */
    private void updateInfoEnd() {
        if (this.game.actionCount == this.scrollLimit) {
            if (this.game.saveData.showUnlockNotice) {
                enterState((byte) 26);
            } else {
                enterState((byte) 2);
            }
        }
        this.game.actionCount++;
    }

    /**
     * Index 0 asks before restarting (confirm dialog with confirmReturnState 20); index 1 resets
     * the save state and reloads the world map through the loading screen. A cancel returns to
     * mode select.
     */
    private void updatePauseMenu() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7) {
            if (!this.cancelled) {
                switch (this.game.menuIndex) {
                case 0:
                    changeState((byte) 21);
                    this.menuNext = 16;
                    this.confirmReturnState = 20;
                    break;
                case 1:
                    this.game.saveData.reset();
                    enterState((byte) 16);
                    this.nextState = 8;
                    this.returnState = GameController.currentAction;
                    break;
                }
            } else {
                changeState((byte) 3);
            }
        }
        this.game.actionCount++;
    }

    /**
     * Yes (index 0) on the restart path clears the save, stores record 1 and opens difficulty
     * select; Yes on any other path quits. No returns to the main menu or the pause menu depending
     * on confirmReturnState, and a cancel returns to the main menu.
     */
    private void updateConfirm() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7) {
            if (!this.cancelled) {
                switch (this.game.menuIndex) {
                case 0:
                    if (this.confirmReturnState == 20) {
                        this.game.saveData.clear();
                        this.game.saveRecord((byte) 1);
                        this.game.saveData.reset();
                        changeState((byte) 24);
                        break;
                    }
                    _Project.instance.quit();
                    break;
                case 1:
                    switch (this.confirmReturnState) {
                    case 2:
                        changeState((byte) 2);
                        break;
                    case 20:
                        changeState((byte) 20);
                        break;
                    }
                    break;
                }
            } else {
                changeState((byte) 2);
            }
        }
        this.game.actionCount++;
    }

    /**
     * Writes the chosen difficulty into the save and starts the story through a transition. Harder
     * settings raise both enemy health values and lower the kill reward and starting gold: easy
     * 25, 5, 10, 350; normal 30, 20, 9, 280; hard 40, 70, 7, 220. A cancel returns to the main
     * menu.
     */
    private void updateDifficulty() {
        if (this.game.actionCount == 1) {
            this.laserPointAnimator.setAnimation(0);
        }
        if (this.game.actionCount == 5) {
            this.laserPointAnimator.setAnimation(2);
        }
        if (this.confirmed) {
            this.idleCounter++;
        }
        if (this.idleCounter == 4) {
            this.laserPointAnimator.setAnimation(1);
        }
        if (this.idleCounter >= 7) {
            if (!this.cancelled) {
                switch (this.game.menuIndex) {
                case 0:
                    this.game.saveData.enemyHealthPerWave = 25;
                    this.game.saveData.enemyBaseHealth = 5;
                    this.game.saveData.killReward = 10;
                    this.game.saveData.startingGold = 350;
                    break;
                case 1:
                    this.game.saveData.enemyHealthPerWave = 30;
                    this.game.saveData.enemyBaseHealth = 20;
                    this.game.saveData.killReward = 9;
                    this.game.saveData.startingGold = 280;
                    break;
                case 2:
                    this.game.saveData.enemyHealthPerWave = 40;
                    this.game.saveData.enemyBaseHealth = 70;
                    this.game.saveData.killReward = 7;
                    this.game.saveData.startingGold = 220;
                    break;
                }
                enterState((byte) 27);
            } else {
                changeState((byte) 2);
            }
        }
        this.game.actionCount++;
    }

    /**
     * When GameController.actionBusy is clear the call only sets it again, so one tick is skipped
     * each time it is cleared. While paused nothing advances. Screen updates are skipped while a
     * transition runs, but updateEffect still runs so the transition can finish.
     */
    public final void tick() {
        if (GameController.actionBusy) {
            if (paused) {
                return;
            }
            if (!this.effectActive) {
                switch (GameController.currentAction) {
                case 0:
                    updateLogo();
                    break;
                case 1:
                    updateCinematic();
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateModeSelect();
                    break;
                case 4:
                    updateRankMenu();
                    break;
                case 6:
                    updateBattle();
                    break;
                case 7:
                    updateChallengeMode();
                    break;
                case 8:
                    updateWorldMap();
                    break;
                case 9:
                    updateIdleState();
                    break;
                case 10:
                    updateDebugMenu();
                    break;
                case 11:
                    updateOptions();
                    break;
                case 12:
                    updateHelp();
                    break;
                case 13:
                    updateAbout();
                    break;
                case 16:
                    updateLoading();
                    break;
                case 18:
                    updatePurchase();
                    break;
                case 19:
                    updateInfoEnd();
                    break;
                case 20:
                    updatePauseMenu();
                    break;
                case 21:
                    updateConfirm();
                    break;
                case 24:
                    updateDifficulty();
                    break;
                case 27:
                    updateStory();
                    break;
                case 29:
                    updatePurchaseResume();
                    break;
                }
            }
            updateEffect();
        } else {
            GameController.actionBusy = true;
        }
    }

    // 分行显示文本
    public static final int drawWrappedText(
            Graphics g,
            String text,
            int x,
            int y,
            int w,
            int h,
            int ticks,
            int color) {
        // Draws text wrapped to w - 5 pixels inside a w x h clip. If all lines fit they stay
        // still; otherwise they scroll in a loop of total ticks: 10 ticks resting at the top, 2
        // pixels per tick, then a rest at the bottom. With h 60, a 16-pixel font and 6 lines the
        // overflow is 36 and total is 38: shift 0 for ticks 0 to 9, (t - 10) * 2 up to 36 at 28,
        // and 36 from 29 to 37.
        int maxLine = h / Balance.fontHeight;
        int shift;
        String lines[] = ImageLoader.splitLines(text, Balance.font, w - 5);
        int numLine = lines.length;
        // Only used in the scrolling branch, where the overflow is positive and total is at least
        // 20, so the modulo below never divides by zero.
        int total = (Balance.fontHeight * numLine - h) / 2 + 20;
        g.setClip(x, y, w, h);
        if (numLine <= maxLine) {
            for (int i = 0; i < numLine; i++) {
                GfxUtil.drawText(g, lines[i], x, y + i * Balance.fontHeight, color, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (ticks % total < 10) {
                shift = 0;
            } else if (ticks % total > total - 10) {
                shift = Balance.fontHeight * numLine - h;
            } else {
                shift = (ticks % total - 10) * 2;
            }
            for (int i = 0; i < numLine; i++) {
                GfxUtil.drawText(g, lines[i], x, y - shift + i * Balance.fontHeight, color, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip so later drawing is not cut off.
        g.setClip(0, 0, 320, 240);
        return total;
    }

    public static final int drawScrollText(
            Graphics g,
            String text,
            int x,
            int y,
            int w,
            int h,
            int ticks,
            int color) {
        // Scrolls wrapped text up through a w x h clip at one pixel per tick, starting just below
        // the box: shift = ticks mod total - h is -h at tick 0 and reaches the text height at
        // total, when the last line has left the top. With 5 lines of 16 pixels and h 80, total is
        // 160 and the first line reaches the box top at tick 80. waitingKey is raised once all the
        // text has entered, from tick total - h and not before tick 10.
        int shift;
        String lines[] = ImageLoader.splitLines(text, Balance.font, w - 5);
        int numLine = lines.length;
        int total = Balance.fontHeight * numLine + h;
        g.setClip(x, y, w, h);
        shift = ticks % total - h;
        for(int i = 0 ; i < numLine ; i++){
            GfxUtil.drawText(g, lines[i], x, y + i * Balance.fontHeight - shift, color , Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 320, 240);
        if(ticks >= total - h && ticks >= 10){
            waitingKey = true;
        }
        return total;
    }  

    /**
     * Steps menuIndex forward over the 8 slots with wrap-around and repeats while the new slot is
     * hidden, so it stops on the next visible one: with only slots 0 and 3 visible, index 0 passes
     * 1 and 2 and stops at 3. At least one slot must be visible, since each call recurses until it
     * finds one.
     */
    public final void selectNextSlot() {
        if (++this.game.menuIndex >= 8) {
            this.game.menuIndex = 0;
        }
        if(this.game.menuIndex < this.game.saveData.computeVisibleSlots().length && !this.game.saveData.computeVisibleSlots()[this.game.menuIndex]){
            selectNextSlot();
        }
    }

    /**
     * Mirror of selectNextSlot: steps back with wrap-around from 0 to 7 and recurses past hidden
     * slots, so it also needs at least one visible slot.
     */
    public final void selectPrevSlot() {
        if (--this.game.menuIndex < 0) {
            this.game.menuIndex = 7;
        }
        if(this.game.menuIndex < this.game.saveData.computeVisibleSlots().length && !this.game.saveData.computeVisibleSlots()[this.game.menuIndex]){
            selectPrevSlot();
        }
    }

    // 绘制框架
    public final static void drawFrame(Graphics g, int x, int y, int w, int h,
            int style) {
        // Draws five nested outlines one pixel apart around a fillArgbRect fill inset by 4 pixels.
        // style sets what (x, y) is: 3 the centre, 20 the top-left corner, 36 the corner from
        // which both w and h are subtracted. Any other style draws nothing. drawWorldMap uses
        // style 3 to centre its saved notice.
        switch (style) {
        case 3:
            GfxUtil.fillArgbRect(g, x - w / 2 + 4, y - h / 2 + 4, w - 8, h - 8, 0, 200);
            GfxUtil.drawOutlineRect(g, x - w / 2, y - h / 2, w, h, 1643800);
            GfxUtil.drawOutlineRect(g, x - w / 2 + 1, y - h / 2 + 1, w - 2, h - 2, 4952472);
            GfxUtil.drawOutlineRect(g, x - w / 2 + 2, y - h / 2 + 2, w - 4, h - 4, 1177085);
            GfxUtil.drawOutlineRect(g, x - w / 2 + 3, y - h / 2 + 3, w - 6, h - 6, 4952472);
            GfxUtil.drawOutlineRect(g, x - w / 2 + 4, y - h / 2 + 4, w - 8, h - 8, 1643800);
            return;
        case 20:
            GfxUtil.fillArgbRect(g, x + 4, y + 4, w - 8, h - 8, 0, 200);
            GfxUtil.drawOutlineRect(g, x, y, w, h, 1643800);
            GfxUtil.drawOutlineRect(g, x + 1, y + 1, w - 2, h - 2, 4952472);
            GfxUtil.drawOutlineRect(g, x + 2, y + 2, w - 4, h - 4, 1177085);
            GfxUtil.drawOutlineRect(g, x + 3, y + 3, w - 6, h - 6, 4952472);
            GfxUtil.drawOutlineRect(g, x + 4, y + 4, w - 8, h - 8, 1643800);
            break;
        case 36:
            GfxUtil.fillArgbRect(g, x - w + 4, y - h + 4, w - 8, h - 8, 0, 200);
            GfxUtil.drawOutlineRect(g, x - w, y - h, w, h, 1643800);
            GfxUtil.drawOutlineRect(g, x - w + 1, y - h + 1, w - 2, h - 2, 4952472);
            GfxUtil.drawOutlineRect(g, x - w + 2, y - h + 2, w - 4, h - 4, 1177085);
            GfxUtil.drawOutlineRect(g, x - w + 3, y - h + 3, w - 6, h - 6, 4952472);
            GfxUtil.drawOutlineRect(g, x - w + 4, y - h + 4, w - 8, h - 8, 1643800);
            return;
        default:
            break;
        }
    }

}
