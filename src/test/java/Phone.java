import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * The phone the tests hold: MicroEmulator's headless device with the MIDlet _Project started on it,
 * and a GameController whose loop the test runs tick by tick (its own thread is stopped).
 */
final class Phone {

	/**
	 * Key codes handed straight to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

	final GameController game;
	private final Graphics screen = Image.createImage(320, 240).getGraphics();

	private Phone(GameController game) {
		this.game = game;
		// With running false the controller's own loop stops and only tick() steps the game; the
		// pause gives that thread time to leave its loop first.
		game.running = false;
		pause(250);
	}

	/** The MIDlet as MicroEmulator starts it, saves left as they are. */
	static synchronized Phone started() {
		// MicroEmulator is started once and reused; a test that quits the MIDlet starts it again
		// itself.
		if (_Project.instance == null) {
			Headless.main(new String[] {"--usesystemclassloader", "_Project"});
		}
		Display display = Display.getDisplay(_Project.instance);
		// Waits up to 100 x 20 ms for the MIDlet to show its GameController.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
			pause(20);
		}
		return new Phone((GameController) display.getCurrent());
	}

	/** A new controller on the started phone, as after a restart: it loads what was saved, and the MIDlet holds it. */
	static Phone restarted() {
		started();
		GameController game = new GameController();
		// The MIDlet holds the new controller, so it is the one the game reaches from there.
		Battlefield.set(_Project.instance, "controller", game);
		return new Phone(game);
	}

	/** A new controller with no saves at all. */
	static Phone fresh() {
		started();
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when there are no stores.
		for (int i = 0; stores != null && i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// The tip state is static and outlives a test, so it is reset together with the saves.
		TipThread.state = 0;
		return restarted();
	}

	/**
	 * The test's own purchase: for this call only, an "sms" connection that delivers, then the player
	 * buys the game from the main menu (Start game, OK, a key, OK on the second page, a key, back).
	 * Ends on the main menu.
	 */
	static Phone bought() {
		Phone phone = fresh().toMainMenu();
		Object sms = delivering();
		try {
			phone.buy();
			phone.press(FIRE);
			phone.settle(29);
			// OK on the purchase's second page.
			phone.send();
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
		// Checked after the connection is removed, so a failure leaves no delivering "sms" behind.
		if (!phone.game.purchased) {
			throw new AssertionError("the purchase did not go through");
		}
		phone.press(FIRE);
		phone.settle(3);
		phone.press(BACK);
		phone.waitFor(2);
		phone.tick(20);
		return phone;
	}

	/** Registers an "sms" connection that delivers, until ImplFactory.unregistedGCF("sms", it). */
	static Object delivering() {
		// Every connector call, whatever its URL, is answered with a MessageConnection proxy.
		Object sms = Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {ConnectorDelegate.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return delivering(MessageConnection.class);
			}
		});
		ImplFactory.registerGCF("sms", sms);
		return sms;
	}

	/**
	 * Bought, then a new campaign (mode select, easy, the story's three pages), the world map's
	 * opening dialogue and the first stage's briefing: ends in battle (state 6), on the arsenal.
	 */
	static Phone inBattle() {
		Phone phone = bought();
		phone.settle(2);
		phone.newCampaign();
		for (int page = 0; page < 3; page++) {
			phone.tick(100);
			phone.press(FIRE);
		}
		phone.settle(8);
		return phone.intoBattle();
	}

	/** Bought, a campaign saved at this stage with these places won (easy), then a restart to the main menu. */
	static Phone saved(int stage, int[] won) {
		Phone phone = bought();
		GameProgress save = phone.game.saveData;
		save.stage = (byte) stage;
		for (int i = 0; i < won.length; i++) {
			save.buttons[won[i]] = true;
		}
		save.active = true;
		save.enemyHealthPerWave = 25;
		save.enemyBaseHealth = 5;
		save.killReward = 10;
		save.startingGold = 350;
		// Record 1 holds the campaign.
		phone.game.saveRecord((byte) 1);
		return restarted().toMainMenu();
	}

	/** From the logos: sound on (OK), the intro skipped (FIRE): settled on the main menu (state 2). */
	Phone toMainMenu() {
		tick(60);
		press(OK);
		waitFor(1);
		tick(50);
		press(FIRE);
		settle(2);
		return this;
	}

	/** From the main menu of a game not bought: Start game, the purchase (state 18), OK, and the SMS's answer shown. */
	void buy() {
		press(FIRE);
		settle(18);
		send();
	}

	/** OK on a purchase page, and the SMS's answer shown. */
	void send() {
		press(OK);
		// State 4 lasts while the message goes out on its own thread; up to 100 x 10 ms is waited.
		for (int i = 0; i < 100 && TipThread.state == 4; i++) {
			pause(10);
		}
		tick(2);
	}

	/** From the main menu of a bought game: Start game, campaign, easy: settled on the story (state 27). */
	Phone newCampaign() {
		press(FIRE);
		settle(3);
		press(FIRE);
		settle(24);
		press(FIRE);
		settle(27);
		return this;
	}

	/** From the main menu with a saved campaign: Start game, campaign: settled on its menu (continue, restart: state 20). */
	Phone toCampaignMenu() {
		press(FIRE);
		settle(3);
		press(FIRE);
		settle(20);
		return this;
	}

	/** From the main menu with a saved campaign: Start game, campaign, continue: settled on its world map (state 8). */
	Phone continued() {
		toCampaignMenu();
		press(DOWN);
		press(FIRE);
		waitFor(16);
		settle(8);
		return this;
	}

	/** From the world map: FIRE through its dialogues, on the place under the cursor and through its briefing: settled in battle (state 6). */
	Phone intoBattle() {
		// While the world map (state 8) stays, 12 ticks then FIRE, at most 100 times.
		for (int i = 0; i < 100 && GameController.currentAction == 8; i++) {
			tick(12);
			press(FIRE);
		}
		settle(6);
		return this;
	}

	/** Ticks until the state is the one given and its transition has ended, then 10 more. */
	void settle(int state) {
		waitFor(state);
		while (game.screen.effectActive) {
			tick(1);
		}
		tick(10);
	}

	private static Object delivering(Class type) {
		return Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("newMessage") ? delivering(TextMessage.class) : null;
			}
		});
	}

	void tick(int count) {
		for (int i = 0; i < count; i++) {
			// Input first, so a key pressed before this tick is seen in it.
			game.screen.handleInput();
			game.screen.tick();
			game.screen.renderFrame(screen);
		}
	}

	/** A key pressed and released, with the ticks it takes the game to see it. */
	void press(int key) {
		// A tick between press and release lets the game see the key held.
		game.keyPressed(key);
		tick(1);
		game.keyReleased(key);
		tick(1);
	}

	/** Ticks until the screen's state is the one given (transitions play for some ticks). */
	void waitFor(int state) {
		// At most 2000 ticks, then the test fails naming the state reached.
		for (int i = 0; i < 2000 && GameController.currentAction != state; i++) {
			tick(1);
		}
		if (GameController.currentAction != state) {
			throw new AssertionError("state " + GameController.currentAction + ", not " + state);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
