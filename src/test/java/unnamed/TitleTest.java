package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.midlet.MainMidlet;

/** The splash, the title menu and its dialogs, and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Play {

	@BeforeClass
	public static void startBehindTheCheck() throws Exception {
		// the splash (logo, logo2, press5, the loading line) ends on the title
		start();
		assertTrue(midletRuns());
	}

	@Test
	public void a_settingsChangeTheDifficultyAndCancelKeepsIt() throws Exception {
		choose(2);
		assertTrue(game.screen.showingSettings);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertFalse(game.screen.showingSettings);
		assertEquals(2, GameScreen.defaultDifficulty);
		choose(2);
		press(LEFT);
		assertEquals(1, game.screen.difficulty);
		press(SOFT_RIGHT);
		assertFalse(game.screen.showingSettings);
		assertEquals(2, GameScreen.defaultDifficulty);
		// left from 低 wraps to 高
		choose(2);
		press(RIGHT);
		press(FIRE);
		assertEquals(0, GameScreen.defaultDifficulty);
	}

	@Test
	public void b_helpPagesAndAboutClose() throws Exception {
		choose(3);
		assertTrue(game.screen.showingHelp);
		assertTrue(game.screen.helpLines.length > 7);
		press(DOWN);
		int page = ((Integer) field(game.screen, "scrollOffset")).intValue();
		assertTrue(page > 0);
		press(UP);
		assertEquals(0, ((Integer) field(game.screen, "scrollOffset")).intValue());
		press(SOFT_RIGHT);
		assertFalse(game.screen.showingHelp);
		choose(4);
		assertTrue(game.screen.showingHelp);
		assertFalse("about, not help", game.screen.musicOn);
		press(SOFT_RIGHT);
		assertFalse(game.screen.showingHelp);
	}

	@Test
	public void c_loadWithoutSaveSaysSoUntilConfirmed() throws Exception {
		choose(1);
		assertTrue(game.screen.noSaveData);
		press(DOWN);
		assertTrue(game.screen.noSaveData);
		press(FIRE);
		assertFalse(game.screen.noSaveData);
		assertEquals(1, game.screen.kind);
	}

	@Test
	public void d_onlyHoldingStarAsksToClearTheDownloads() throws Exception {
		press(STAR);
		ticks(60);
		assertFalse(game.screen.confirmClear);
		hold(STAR, 60);
		assertTrue(game.screen.confirmClear);
		press(SOFT_RIGHT);
		assertFalse(game.screen.confirmClear);
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		Thread loop = findLoop();
		choose(5);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertNull(MainMidlet.instance.canvas);
		assertFalse(midletRuns());
	}

	static Thread findLoop() {
		Thread[] all = new Thread[Thread.activeCount() + 5];
		for (int i = Thread.enumerate(all) - 1; i >= 0; i--) {
			StackTraceElement[] stack = all[i].getStackTrace();
			for (int j = 0; j < stack.length; j++) {
				if (stack[j].getClassName().equals(Game.class.getName())
					&& stack[j].getMethodName().equals("run")) {
					return all[i];
				}
			}
		}
		return null;
	}
}
