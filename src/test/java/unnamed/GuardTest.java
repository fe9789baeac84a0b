package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.midlet.MainMidlet;

/** The guards of region 200 in play, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardTest extends Play {

	static GridChaser stander, patroller;

	@BeforeClass
	public static void play() throws Exception {
		start();
		newGame();
		stander = (GridChaser) game.sprites[11];
		patroller = (GridChaser) game.sprites[12];
	}

	@After
	public void goOn() {
		MainMidlet.paused = false;
		GameScreen.defaultDifficulty = 0;
	}

	/** Stops the world between ticks, so a test can set the scene. */
	static void freeze() throws InterruptedException {
		MainMidlet.paused = true;
		ticks(1);
	}

	static Object call(GridChaser g, String name, Class[] types, Object[] args) throws Exception {
		Method m = GridChaser.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(g, args);
	}

	static int detect(GridChaser g) throws Exception {
		return ((Integer) call(g, "detectTarget", new Class[0], new Object[0])).intValue();
	}

	static long alertStart(GridChaser g) throws Exception {
		return ((Long) field(g, "alertStart")).longValue();
	}

	/** Sets the stander and the hero on their tiles, facing their ways, and lets the world go. */
	static void scene(int x, int y, int direction, int heroX, int heroY, int heroDirection)
		throws InterruptedException {
		freeze();
		setUp(stander, x, y, direction);
		setUp(game.sprites[0], heroX, heroY, heroDirection);
		MainMidlet.paused = false;
	}

	static void setUp(Sprite s, int x, int y, int direction) {
		place(s, x, y);
		s.setDirection((byte) direction, true);
	}

	@Test
	public void a_standingTurnsClockwiseAndPatrolWalksItsPath() throws Exception {
		int facing = stander.facing;
		waitFor(new Condition() {
			public boolean holds() {
				return tile(patroller) == 908;
			}
		}, 8000);
		assertEquals(2000, stander.moveInterval);
		assertEquals((facing + 1) % 4, stander.facing, 1);
		// two seconds at each point of its path, then on to the next
		ticks(12);
		assertEquals(908, tile(patroller));
		waitFor(new Condition() {
			public boolean holds() {
				return tile(patroller) == 909;
			}
		}, 3000);
	}

	@Test
	public void b_sightGrowsWithTheDifficultyAndWallsBlockIt() throws Exception {
		freeze();
		Sprite hero = game.sprites[0];
		setUp(stander, 13, 11, 3);
		setUp(hero, 9, 11, 0);
		assertEquals("4 tiles away, sight 3", 0, detect(stander));
		assertEquals(GridChaser.BEHAVIOR_PATROLLING, stander.behavior);
		GameScreen.defaultDifficulty = 1;
		setUp(hero, 9, 6, 0);
		setUp(patroller, 9, 2, 2);
		assertEquals("4 tiles away, sight 5, nothing between", 1, detect(patroller));
		assertEquals(GridChaser.BEHAVIOR_CHASING, patroller.behavior);
		patroller.resetState();
		setUp(patroller, 5, 1, 2);
		setUp(hero, 5, 5, 0);
		assertEquals("the wall at (5,3)-(5,4) between", 0, detect(patroller));
		// the corner (14,12) walled off: seen, but no path reaches it
		GameScreen.defaultDifficulty = 2;
		byte[] tiles = (byte[]) field(game, "tiles");
		int left = 12 * game.mapWidth + 13, above = 11 * game.mapWidth + 14;
		byte leftTile = tiles[left], aboveTile = tiles[above];
		tiles[left] = tiles[above] = -1;
		setUp(patroller, 10, 8, 2);
		setUp(hero, 14, 12, 0);
		try {
			assertEquals("seen, out of reach", 1, detect(patroller));
		} finally {
			tiles[left] = leftTile;
			tiles[above] = aboveTile;
		}
		assertEquals(GridChaser.BEHAVIOR_PATROLLING, patroller.behavior);
		setUp(stander, 13, 11, 3);
		setUp(hero, 12, 11, 1);
		assertEquals("just ahead: caught", 3, detect(stander));
	}

	@Test
	public void c_seenHeroIsChasedFollowedAndLeft() throws Exception {
		freeze();
		stander.resetState();
		patroller.active = false;
		GameScreen.defaultDifficulty = 1;
		scene(8, 12, 0, 8, 8, 3);
		ticks(2);
		assertEquals(GridChaser.BEHAVIOR_CHASING, stander.behavior);
		assertTrue("the alert icon shows", alertStart(stander) > 0);
		walkTo(LEFT, 6, 8);
		walkTo(UP, 6, 7);
		waitFor(new Condition() {
			public boolean holds() {
				return stander.behavior == GridChaser.BEHAVIOR_FOLLOWING;
			}
		}, 8000);
		GameScreen.defaultDifficulty = 0;
		assertTrue("the tile where the hero turned", ((Vector) field(stander, "pendingMoves"))
			.contains(new Short((short) (6 << 8 | 8))));
		walkTo(UP, 6, 5);
		walkTo(LEFT, 2, 5);
		waitFor(new Condition() {
			public boolean holds() {
				return stander.behavior == GridChaser.BEHAVIOR_PATROLLING
					&& tile(stander) == 812;
			}
		}, 20000);
		assertEquals("not caught", "", command());
		patroller.active = true;
	}

	@Test
	public void d_fireStunsTheGuardAheadForEightSeconds() throws Exception {
		scene(13, 11, 0, 12, 11, 1);
		Sprite hero = game.sprites[0];
		ticks(1);
		assertSame(stander, ((ChaserSprite) hero).target);
		press(FIRE);
		assertTrue(stander.alerted);
		int facing = stander.facing;
		ticks(2);
		long stunned = alertStart(stander);
		assertNull("a stunned guard is no target", ((ChaserSprite) hero).target);
		// it neither turns nor sees the hero while stunned
		waitFor(new Condition() {
			public boolean holds() {
				return !stander.alerted;
			}
		}, 9000);
		assertTrue(System.currentTimeMillis() - stunned >= 8000);
		assertEquals(facing, stander.facing);
		assertEquals("", command());
	}

	@Test
	public void e_caughtRestartsTheSmallMap() throws Exception {
		scene(13, 11, 3, 11, 11, 0);
		Sprite hero = game.sprites[0];
		waitForMessages();
		assertEquals("2 你被抓住了!", command());
		press(FIRE);
		waitForPlay();
		waitForMessages();
		assertEquals("the entry event runs again", "2 欢迎来到这里。", command());
		assertEquals(202, tile(hero));
		assertEquals(1311, tile(stander));
		assertEquals(3, stander.facing);
		assertEquals(GridChaser.BEHAVIOR_PATROLLING, stander.behavior);
		dismissMessages();
	}

	@Test
	public void f_pathsArePackedTurningPointsAndReplayOrBounce() throws Exception {
		freeze();
		Vector path = (Vector) call(patroller, "findPath", new Class[] { int.class, int.class,
			int.class, int.class }, new Object[] { new Integer(4), new Integer(2),
			new Integer(7), new Integer(5) });
		int steps = 0;
		for (int i = 0; i < path.size(); i++) {
			int p = ((Short) path.elementAt(i)).shortValue();
			assertTrue(game.isWalkable(p & 0xff, p >> 8));
			if (i > 0) {
				int q = ((Short) path.elementAt(i - 1)).shortValue();
				assertTrue("one axis a leg", (p >> 8) == (q >> 8) || (p & 0xff) == (q & 0xff));
				steps += Math.abs((p >> 8) - (q >> 8)) + Math.abs((p & 0xff) - (q & 0xff));
			}
		}
		assertEquals(4 << 8 | 2, ((Short) path.firstElement()).shortValue());
		assertEquals(7 << 8 | 5, ((Short) path.lastElement()).shortValue());
		assertEquals("around the wall at (5,3)-(6,4), shortest", 6, steps);

		GridChaser g = new GridChaser((byte) 0, patroller.spriteSheet);
		g.speed = 100;
		g.behavior = GridChaser.BEHAVIOR_RETURNING;
		Vector bounce = new Vector();
		bounce.addElement(new Short((short) (1 << 8 | 1)));
		bounce.addElement(new Short((short) (3 << 8 | 1)));
		bounce.addElement(new Short((short) (3 << 8 | 2)));
		g.setPath(bounce);
		assertEquals("bounces", "1 2 1 0 1 2 1 0 ", walk(g, 8));
		bounce.setElementAt(bounce.firstElement(), 2);
		g.setPath(bounce);
		assertEquals("a closed path replays", 0, g.pathLoops);
		g.pathIndex = 1;
		g.stepSign = 1;
		assertEquals("1 2 1 2 1 ", walk(g, 5));

		// a saved negative step comes back negative
		g.stepSign = -1;
		call(g, "pushPath", new Class[] { byte.class, Vector.class }, new Object[] {
			new Byte(GridChaser.BEHAVIOR_FOLLOWING), new Vector() });
		assertEquals(1, g.stepSign);
		g.resetState();
		assertEquals(-1, g.stepSign);
		assertEquals(GridChaser.BEHAVIOR_RETURNING, g.behavior);
	}

	/** Walks a guard along its path, a point a call: the path index it heads to each time. */
	static String walk(GridChaser g, int n) throws Exception {
		String indices = "";
		for (int i = 0; i < n; i++) {
			byte index = g.pathIndex;
			indices += index + " ";
			for (int k = 0; k < 20 && g.pathIndex == index; k++) {
				call(g, "followPath", new Class[0], new Object[0]);
			}
		}
		return indices;
	}

	@Test
	public void g_wandererWalksTurnsAndStands() throws Exception {
		walkTo(DOWN, 2, 5);
		hold(DOWN, 2);
		walkTo(RIGHT, 14, 5);
		waitFor(new Condition() {
			public boolean holds() {
				return Game.levelData == (200 << 4 | 1) && game.screen == null
					&& command().startsWith("2 ");
			}
		}, 15000);
		dismissMessages();
		GridChaser wanderer = (GridChaser) game.sprites[13];
		assertEquals(GridChaser.MODE_WANDER, wanderer.mode);
		int moves = 0, turns = 0, stands = 0;
		for (int i = 0; i < 60; i++) {
			int x = wanderer.x, y = wanderer.y, facing = wanderer.facing;
			ticks(1);
			if (x != wanderer.x || y != wanderer.y) {
				moves++;
			} else if (facing != wanderer.facing) {
				turns++;
			} else {
				stands++;
			}
		}
		assertTrue(moves > 10 && turns > 0 && stands > 5);
	}
}
