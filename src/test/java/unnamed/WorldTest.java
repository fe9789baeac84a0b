package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.midlet.MainMidlet;

import com.sincetimes.billing.midp.TrialOnLaunches;

/** New game, walking, the camera, the marker, the in-game menu, save and load, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends Play {

	@BeforeClass
	public static void startBehindTheCheck() throws Exception {
		start();
	}

	@Test
	public void a_newGamePlaysTheFirstSmallMap() throws Exception {
		newGame();
		assertEquals(200 << 4, Game.levelData);
		assertEquals(200, game.currentMap);
		assertEquals(202, tile(game.sprites[0]));
		assertNotNull(Game.getRecord((byte) 1));
	}

	@Test
	public void b_wallsSpritesAndTheCameraHoldTheHero() throws Exception {
		Sprite hero = game.sprites[0];
		hold(UP, 15);
		assertEquals("the wall above row 1 stops it", 201, tile(hero));
		assertTrue(hero.y + hero.getFrameHeight() - hero.height >= game.tileHeight);
		game.keyPressed(Canvas.KEY_NUM6);
		ticks(2);
		assertTrue("walking frames", hero.frames.length > 1);
		game.keyReleased(Canvas.KEY_NUM6);
		ticks(1);
		assertEquals("standing frame", 1, hero.frames.length);
		walkTo(DOWN, 3, 2);
		hold(RIGHT, 40);
		assertEquals("the person at (12,2) stops it", 1102, tile(hero));
		assertTrue(Game.cameraX > 0 && Game.cameraX <= game.width - Game.screenWidth);
		hold(LEFT, 60);
		assertEquals("the wall left of column 1 stops it", 102, tile(hero));
		assertEquals("the camera stays inside the map", 0, Game.cameraX);
	}

	@Test
	public void c_markerBlinksWhileItsTileIsTaken() throws Exception {
		SelectionSprite marker = (SelectionSprite) game.sprites[21];
		walkTo(RIGHT, 7, 2);
		assertEquals(-1, marker.blinkTimer);
		walkTo(RIGHT, 8, 2);
		ticks(2);
		assertTrue(marker.blinkTimer != -1);
		walkTo(RIGHT, 9, 2);
		ticks(1);
		assertEquals(-1, marker.blinkTimer);
	}

	@Test
	public void d_pauseStopsTheWorldAndResumeGoesOn() throws Exception {
		long before = game.elapsedTicks;
		MIDletBridge.getMIDletAccess(MainMidlet.instance).pauseApp();
		assertTrue(MainMidlet.paused);
		int x = game.sprites[0].x;
		hold(LEFT, 5);
		assertEquals(x, game.sprites[0].x);
		assertTrue(game.elapsedTicks - before <= 1);
		assertTrue(midletRuns());
		// the billing check ran once, at the first start: a resume does not ask again
		TrialOnLaunches.setPaid(false);
		MIDletBridge.getMIDletAccess(MainMidlet.instance).startApp();
		TrialOnLaunches.setPaid(true);
		assertTrue(midletRuns());
		assertFalse(MainMidlet.paused);
		hold(LEFT, 5);
		assertTrue(game.sprites[0].x < x);
		assertTrue(game.elapsedTicks - before > 4);
	}

	@Test
	public void e_inGameMenuGoesOnAndExitsToTheTitle() throws Exception {
		press(SOFT_LEFT);
		assertEquals(4, game.screen.kind);
		long ticks = game.elapsedTicks;
		press(FIRE);
		assertNull("继续游戏", game.screen);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		assertTrue("游戏设置", game.screen.showingSettings);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		assertTrue("帮助", game.screen.showingHelp);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		assertTrue("退出游戏 asks", game.screen.confirmExit);
		press(SOFT_RIGHT);
		assertEquals(4, game.screen.kind);
		press(FIRE);
		assertTrue(game.screen.confirmExit);
		assertTrue("the world waits under the menu", game.elapsedTicks - ticks < 5);
		press(FIRE);
		assertEquals(1, game.screen.kind);
	}

	@Test
	public void f_loadPutsTheHeroBackInTheSavedMapAndPlace() throws Exception {
		newGame();
		walkTo(DOWN, 2, 5);
		hold(DOWN, 2);
		walkTo(RIGHT, 14, 5);
		waitFor(new Condition() {
			public boolean holds() {
				return Game.levelData == (200 << 4 | 1) && game.screen == null;
			}
		}, 5000);
		assertEquals(102, tile(game.sprites[0]));
		waitFor(new Condition() {
			public boolean holds() {
				return command().startsWith("2 ");
			}
		}, 10000);
		dismissMessages();
		hold(RIGHT, 5);
		assertTrue(tile(game.sprites[0]) != 102);
		press(SOFT_LEFT);
		choose(4);
		press(FIRE);
		choose(1);
		waitForPlay();
		assertEquals(200 << 4 | 1, Game.levelData);
		assertEquals(102, tile(game.sprites[0]));
	}

	@Test
	public void g_newGameWithASaveAsksFirst() throws Exception {
		dismissMessages();
		press(SOFT_LEFT);
		choose(4);
		press(FIRE);
		choose(0);
		assertTrue(game.screen.confirmNewGame);
		press(SOFT_RIGHT);
		assertFalse(game.screen.confirmNewGame);
		assertEquals(1, game.screen.kind);
		choose(0);
		press(FIRE);
		waitForPlay();
		assertEquals(200 << 4, Game.levelData);
		assertEquals(202, tile(game.sprites[0]));
	}
}
