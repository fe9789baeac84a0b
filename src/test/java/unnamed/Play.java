package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.midlet.MainMidlet;

import com.sincetimes.billing.midp.TrialOnLaunches;

/**
 * Starts the MIDlet in MicroEmulator's headless device and plays it through the canvas as a
 * player would: keys pressed on the canvas, the game's own loop running in real time.
 */
public abstract class Play {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 2, DOWN = 8, LEFT = 4, RIGHT = 6,
		FIRE = 5, STAR = Canvas.KEY_STAR;

	static Game game;

	/** Starts as users do; a test that plays sets the billing stand-in paid first. */
	static void launch() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", MainMidlet.class.getName() });
	}

	/** Starts behind the billing check and waits for the title. */
	static void start() throws Exception {
		TrialOnLaunches.setPaid(true);
		launch();
		waitFor(new Condition() {
			public boolean holds() {
				return Game.game != null && Game.game.screen != null && Game.game.screen.kind == 1;
			}
		}, 15000);
		game = Game.game;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitForPlay() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen == null && game.sprites[0] != null;
			}
		}, 10000);
	}

	static void waitForMessages() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.commandQueue.size() > 0;
			}
		}, 5000);
	}

	static boolean midletRuns() {
		return MIDletBridge.getCurrentMIDlet() == MainMidlet.instance;
	}

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * Game.tickMillis + 30);
	}

	/** Presses and releases a digit key (2/4/6/8 move, 5 fire) or a soft key. */
	static void press(int key) throws InterruptedException {
		hold(key, 2);
	}

	static void hold(int key, int n) throws InterruptedException {
		int code = key < 0 || key > 9 ? key : Canvas.KEY_NUM0 + key;
		game.keyPressed(code);
		ticks(n);
		game.keyReleased(code);
		ticks(1);
	}

	/** The head of the command queue: the command number and its text, if any. */
	static String command() {
		if (GameScreen.commandQueue.size() == 0) {
			return "";
		}
		Object[] c = (Object[]) GameScreen.commandQueue.elementAt(0);
		for (int i = 1; i < c.length; i++) {
			if (c[i] instanceof String) {
				return c[0] + " " + c[i];
			}
		}
		return c[0].toString();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The tile a sprite stands on, as x * 100 + y. */
	static int tile(Sprite s) {
		return (s.x + s.getFrameWidth() / 2) / game.tileWidth * 100
			+ (s.y + s.getFrameHeight() - 4) / game.tileHeight;
	}

	/** Puts a sprite on a tile, as the map data does. */
	static void place(Sprite s, int x, int y) {
		s.setPosition(x * game.tileWidth + (game.tileWidth - s.getFrameWidth()) / 2, (y + 1)
			* game.tileHeight - s.getFrameHeight());
	}

	/** From the title: moves the selection to the item and confirms it. */
	static void choose(int item) throws Exception {
		while (((Integer) field(game.screen, "selectedIndex")).intValue() != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Confirms every message and dialogue until the queue is empty. */
	static void dismissMessages() throws InterruptedException {
		for (int i = 0; i < 20 && GameScreen.commandQueue.size() > 0; i++) {
			press(FIRE);
		}
	}

	/** 开始游戏 from the title, through its entry messages to play. */
	static void newGame() throws Exception {
		choose(0);
		if (game.screen != null && game.screen.confirmNewGame) {
			press(FIRE);
		}
		waitForPlay();
		waitForMessages();
		dismissMessages();
	}

	/** Walks the hero: holds a direction key until its tile is reached. */
	static void walkTo(final int key, final int x, final int y) throws InterruptedException {
		int code = Canvas.KEY_NUM0 + key;
		game.keyPressed(code);
		try {
			waitFor(new Condition() {
				public boolean holds() {
					return tile(game.sprites[0]) == x * 100 + y;
				}
			}, 8000);
		} finally {
			game.keyReleased(code);
		}
		ticks(1);
	}
}
