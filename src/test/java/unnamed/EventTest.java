/*
 * Walks the hero through region 200's events with simulated keys and checks the queued commands,
 * which command() shows as their op and text. The tests run in name order on one shared game, so
 * each continues from the position and queue the previous one left.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The events of region 200, reached as a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest extends Play {

	@BeforeClass
	public static void startBehindTheCheck() throws Exception {
		start();
	}

	/**
	 * The command at the front of GameScreen's queue.
	 */
	static Object[] head() {
		return (Object[]) GameScreen.commandQueue.elementAt(0);
	}

	@Test
	public void a_entryMessagesCloseByTimeAndByKey() throws Exception {
		// Menu entry 0 starts a game; the first message closes by itself after 2 seconds, and the
		// second waits for a key.
		choose(0);
		waitForPlay();
		waitForMessages();
		assertEquals("2 欢迎来到这里。", command());
		long shown = System.currentTimeMillis();
		waitFor(new Condition() {
			public boolean holds() {
				return command().startsWith("2 按5键");
			}
		}, 3500);
		assertTrue("closes after its 2 seconds", System.currentTimeMillis() - shown >= 1900);
		ticks(30);
		assertTrue("waits for a key", command().startsWith("2 按5键"));
		press(FIRE);
		assertEquals("", command());
	}

	@Test
	public void b_talkingShowsPortraitsLeftAndRightPagedWhenLong() throws Exception {
		walkTo(RIGHT, 11, 2);
		press(FIRE);
		assertTrue(command().startsWith("1 你好"));
		assertEquals("the person's portrait", new Byte((byte) 1), head()[1]);
		assertEquals("on the left", new Byte((byte) 0), head()[3]);
		press(FIRE);
		assertTrue("the second page", command().startsWith("1 你好"));
		// A later page shows up as a non-zero top byte in element 4.
		assertTrue(((Integer) head()[4]).intValue() >> 24 > 0);
		for (int i = 0; i < 20 && command().startsWith("1 你好"); i++) {
			press(FIRE);
		}
		assertEquals("1 这是右侧的头像。", command());
		assertEquals("on the right", new Byte((byte) 1), head()[3]);
		press(FIRE);
	}

	@Test
	public void c_aChoiceTakesTheAnsweredCommand() throws Exception {
		assertTrue(command().startsWith("8 "));
		press(FIRE);
		assertTrue("other keys wait", command().startsWith("8 "));
		// Digit 2 picks the second answer of the choice, while confirm alone answers nothing.
		press(2);
		assertEquals("2 你选择了否。", command());
		press(FIRE);
		assertEquals("the choice's other answer is skipped", "2 对话结束。", command());
		press(FIRE);
		assertEquals("", command());
		// the digit 2 is also up: face the person again
		press(RIGHT);
		press(FIRE);
		for (int i = 0; i < 25 && !command().startsWith("8 "); i++) {
			press(FIRE);
		}
		press(1);
		assertEquals("2 你选择了是。", command());
		press(FIRE);
		assertEquals("2 对话结束。", command());
		press(FIRE);
	}

	@Test
	public void d_aTriggerTileLeadsToTheCutSceneOfTheOtherSmallMap() throws Exception {
		walkTo(DOWN, 11, 5);
		hold(DOWN, 2);
		// Sent as a raw key code rather than through press(), so it stays down until keyReleased
		// below while the commands run.
		game.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM6);
		final Vector seen = new Vector();
		final Object[] last = new Object[1];
		final int[] camera = new int[1];
		waitFor(new Condition() {
			public boolean holds() {
				Object[] h;
				try {
					h = head();
				} catch (ArrayIndexOutOfBoundsException e) {
					return false;
				}
				String c = command();
				// Records each new head command once, and the furthest camera x seen during op 3.
				if (h != last[0]) {
					last[0] = h;
					seen.addElement(c);
				}
				if (c.equals("3")) {
					camera[0] = Math.max(camera[0], Game.cameraX);
				}
				return c.startsWith("2 这里");
			}
		}, 15000);
		game.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM6);
		// The op codes in the order they were queued, ending with the first message of map 1.
		assertEquals("[6, 3, 4, 5, 7, 9, 11, 11, 2 这里是第二张地图。]", seen.toString());
		assertEquals(200 << 4 | 1, Game.levelData);
		assertEquals(102, tile(game.sprites[0]));
		assertTrue("the camera panned", camera[0] > 0);
		assertTrue("joined as it walked", game.sprites[2].active);
		assertTrue(tile(game.sprites[2]) / 100 < 10);
		assertTrue("added", game.sprites[3].active);
		assertTrue(game.sprites[15] instanceof GridChaser);
		dismissMessages();
	}

	@Test
	public void e_theEndingShowsItsPictureThenTheTitle() throws Exception {
		walkTo(DOWN, 1, 5);
		hold(DOWN, 2);
		walkTo(RIGHT, 4, 5);
		walkTo(DOWN, 4, 8);
		waitForMessages();
		assertEquals("2 恭喜通关！", command());
		press(FIRE);
		assertEquals("13", command());
		long shown = System.currentTimeMillis();
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen != null && game.screen.kind == 1;
			}
		}, 6000);
		// The title appears only after the ending picture, which run() keeps up for ENDING_TIME
		// (4000 ms).
		assertTrue(System.currentTimeMillis() - shown >= 3500);
		assertEquals("", command());
	}
}
