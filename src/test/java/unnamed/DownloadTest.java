/*
 * Plays through regions that are fetched over HTTP from a MapServer started on a free local port,
 * with the JVM proxy properties pointing at it. The tests run in name order on one shared game, so
 * each starts where the previous one left off. The sequence is: walking into region 201 and back,
 * loading in 201 with the server stopped, clearing downloads, cancelling, and error screens. Last
 * come package checks and readAll limits called directly on GameScreen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.MapServer;

import com.sun.net.httpserver.HttpServer;

/** Other regions through the server stand-in, started here on a free port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest extends Play {

	static HttpServer server;
	static ServerSocket silent;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		// Port 0 lets the system pick a free port.
		server = MapServer.start(0, new File("stubs/regions"));
		proxy(server.getAddress().getPort());
		start();
		newGame();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop(0);
	}

	static void proxy(int port) {
		// The standard JVM proxy properties send HTTP requests to this local port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	static int freePort() throws Exception {
		// The socket is closed before returning, so nothing listens on the port; test e uses it as
		// a server that is down.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static int installed() {
		// Returns -1 when no region is installed, else the id in the first two bytes of the
		// installed program.
		byte[] program = Game.readLevelRecord();
		return program == null ? -1 : Game.readLevelId(program, 0);
	}

	static void waitForPlayIn(final int levelData) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				// Play means the given levelData with no screen shown; the arrival messages are
				// then awaited and closed.
				return Game.levelData == levelData && game.screen == null;
			}
		}, 10000);
		waitForMessages();
		dismissMessages();
	}

	static void waitForTitle() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				// Screen kind 1 is waited for as the title.
				return game.screen != null && game.screen.kind == 1;
			}
		}, 10000);
	}

	/** From map 1 of region 200, just arrived: up to row 1 and right onto the trigger. */
	static void walkToRegion201() throws Exception {
		hold(UP, 10);
		walkTo(RIGHT, 14, 1);
	}

	static void exitToTitle() throws Exception {
		press(SOFT_LEFT);
		// The left soft key opens the menu, entry 4 leads out and confirm accepts.
		choose(4);
		press(FIRE);
	}

	@Test
	public void a_walkIntoRegion201AndBackBothDownloaded() throws Exception {
		// From map 0 the hero walks onto the trigger into map 1, then on into region 201 and back;
		// both regions end up installed from the server.
		walkTo(DOWN, 2, 5);
		hold(DOWN, 2);
		walkTo(RIGHT, 14, 5);
		waitForPlayIn(200 << 4 | 1);
		walkToRegion201();
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen != null && game.screen.kind == 3;
			}
		}, 3000);
		waitForPlayIn(201 << 4);
		assertEquals(201, game.currentMap);
		assertEquals(201, installed());
		assertEquals(202, tile(game.sprites[0]));
		walkTo(DOWN, 2, 6);
		walkTo(RIGHT, 10, 6);
		waitForPlayIn(200 << 4 | 1);
		assertEquals("region 200 came from the server too", 200, installed());
		assertEquals(1301, tile(game.sprites[0]));
	}

	@Test
	public void b_loadAfterLeavingIn201PlaysOnWithoutTheServer() throws Exception {
		walkTo(RIGHT, 14, 1);
		waitForPlayIn(201 << 4);
		exitToTitle();
		// The server is stopped before loading, so playing on shows that the installed copy of 201
		// is used.
		server.stop(0);
		choose(1);
		waitForPlayIn(201 << 4);
		assertEquals(202, tile(game.sprites[0]));
		// Restarted on a new port for the later tests.
		server = MapServer.start(0, new File("stubs/regions"));
		proxy(server.getAddress().getPort());
	}

	@Test
	public void c_clearingTheDownloadsMakesTheNextEntryDownloadAgain() throws Exception {
		exitToTitle();
		// Holding star for 60 ticks on the title asks whether to clear the downloads, and confirm
		// clears them.
		hold(STAR, 60);
		assertTrue(game.screen.confirmClear);
		press(FIRE);
		assertEquals(-1, installed());
		choose(1);
		waitForPlayIn(201 << 4);
		assertEquals(201, installed());
	}

	@Test
	public void d_theRightSoftKeyCancelsTheDownload() throws Exception {
		exitToTitle();
		hold(STAR, 60);
		press(FIRE);
		// A socket that is never read from or answered keeps the download at stage 0 until the
		// right soft key cancels it back to the title.
		silent = new ServerSocket(0);
		proxy(silent.getLocalPort());
		choose(1);
		ticks(5);
		assertEquals(3, game.screen.kind);
		assertEquals(0, ((Integer) field(game.screen, "loadStage")).intValue());
		press(SOFT_RIGHT);
		assertEquals(1, game.screen.kind);
		silent.close();
	}

	@Test
	public void e_aServerDownOrAnErrorIsShownAndLeadsToTheTitle() throws Exception {
		// Nothing listens on this port, and the screen must report it as the server being busy.
		proxy(freePort());
		choose(1);
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen != null && game.screen.kind == 3
					&& "服务器忙，请稍后重试。".equals(error());
			}
		}, 10000);
		press(FIRE);
		waitForTitle();
		// A server holding only region 200 makes the request for 201 fail with its own message.
		File regions = Files.createTempDirectory("regions").toFile();
		Files.copy(new File("stubs/regions/200.txt").toPath(), new File(regions, "200.txt").toPath());
		HttpServer lacking = MapServer.start(0, regions);
		proxy(lacking.getAddress().getPort());
		choose(1);
		waitFor(new Condition() {
			public boolean holds() {
				return "没有区域201的数据。".equals(error());
			}
		}, 10000);
		press(FIRE);
		waitForTitle();
		lacking.stop(0);
	}

	static String error() {
		try {
			return game.screen == null ? null : (String) field(game.screen, "errorMessage");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs a private GameScreen method on a fresh kind 3 screen and rethrows what it threw, so
	 * rejection() can read the message.
	 */
	static Object call(String name, Class type, Object arg) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, new Class[] { type });
		m.setAccessible(true);
		try {
			return m.invoke(new GameScreen((byte) 3), new Object[] { arg });
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** "RPG", the status, the size, two shorts that zero the checksum, the body. */
	static byte[] pack(byte[] body, int fix) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RPG");
		out.writeByte(0);
		out.writeInt(12 + body.length);
		out.writeShort(fix);
		out.writeShort(0);
		out.write(body);
		return bytes.toByteArray();
	}

	static String rejection(byte[] data) throws Exception {
		try {
			call("parseMap", byte[].class, data);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void f_packagesAreCheckedBeforeUse() throws Exception {
		// The value expected for {1, 2, 3} has the bytes at even offsets XORed into the high byte
		// and the odd ones into the low byte.
		assertEquals(new Short((short) ((1 ^ 3) << 8 | 2)), call("checksum", byte[].class,
			new byte[] { 1, 2, 3 }));
		byte[] body = tools.PackTool.body(tools.PackTool.compile(new File(
			"stubs/regions/201.txt")), new byte[] { 7 });
		byte[] data = pack(body, 0);
		// Packed once with 0 to get the checksum, then again with that checksum in place of the 0,
		// which must make parseMap accept it.
		data = pack(body, ((Short) call("checksum", byte[].class, data)).shortValue());
		assertNull(rejection(data));
		String bad = "地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！";
		byte[] header = data.clone();
		// Each copy breaks one check: the magic text, the checksum after one bit is flipped, and
		// the length after two bytes are dropped.
		header[2] = 'X';
		assertEquals(bad, rejection(header));
		byte[] sum = data.clone();
		sum[data.length - 1] ^= 1;
		assertEquals(bad, rejection(sum));
		assertEquals(bad, rejection(java.util.Arrays.copyOf(data, data.length - 2)));
		byte[] status = data.clone();
		// A non-zero status byte makes parseMap report the UTF text at offset 12 instead of
		// reading a body.
		status[3] = 1;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		new DataOutputStream(message).writeUTF("区域维护中");
		System.arraycopy(message.toByteArray(), 0, status, 12, message.size());
		assertEquals("the server's message", "区域维护中", rejection(status));
	}

	@Test
	public void g_readAllStopsAt40000BytesAndTheProxyHostRewritesTheUrl() throws Exception {
		// readAll accepts 39999 bytes and returns null at 40000.
		assertEquals(39999, GameScreen.readAll(new DataInputStream(new ByteArrayInputStream(
			new byte[39999]))).length);
		assertNull(GameScreen.readAll(new DataInputStream(new ByteArrayInputStream(
			new byte[40000]))));
		// With the proxy property cleared, GameScreen.proxyHost alone must route the request to
		// the local server, which answers 200 with the expected header.
		System.clearProperty("http.proxyHost");
		GameScreen.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
		Method open = GameScreen.class.getDeclaredMethod("openConnection",
			new Class[] { String.class });
		open.setAccessible(true);
		HttpConnection conn = (HttpConnection) open.invoke(null,
			new Object[] { "http://resolver.example:7000/wans/resolve2?an=x" });
		assertEquals(200, conn.getResponseCode());
		assertNotNull(conn.getHeaderField("wansaddr"));
		conn.close();
		GameScreen.proxyHost = null;
	}
}
