/*
 * Runs the game on a canvas whose own thread ticks every tickMillis. Each tick it updates the
 * current screen, runs queued event commands through GameScreen, or moves the world, and then
 * repaints. Map data comes from a package, which is either an installed download in record stores
 * or a jar resource. loadMap adopts the package, and section then splits it per small map into
 * tiles, sprites, settings and events; onLoaded shows the call order this needs. Events are arrays
 * of decoded commands that nextCommand feeds one at a time into GameScreen.commandQueue, and the
 * world stays frozen while that queue is non-empty. Input arrives as key bits set by keyPressed
 * and read by isKeyPressed, and saves and downloaded regions live in the save, dir and file record
 * stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.midlet.MainMidlet;

/**
 * 游戏画布，也是游戏线程：主循环、地图、精灵世界、事件与记录存储
 *
 */
public class Game extends Canvas implements Runnable {

	// 唯一的游戏实例
	public static Game game;
	// 屏幕尺寸
	public static int screenWidth, screenHeight;
	// 每次循环的毫秒数
	public static int tickMillis = 100;
	// 镜头位置（像素）
	public static int cameraX, cameraY;
	// 高12位：区域地图ID，低4位：区域内的小地图
	public static short levelData = 200 << 4;
	// 小地图的入口事件
	public static int entryPoint = -1;
	// 结束画面之后经过的时间，显示结束画面期间为0
	public static long elapsedTime;
	// 屏幕需要重绘
	public boolean needsRepaint;
	// 世界经过的循环数
	public long elapsedTicks;
	// 精灵，按ID索引：0为主角，11..20为守卫
	public Sprite[] sprites = new Sprite[32];
	// 已载入的区域地图ID
	public short currentMap;
	// 每个难度的视野（格）
	public byte[] sightRanges = new byte[3];
	// 地图尺寸（格）、格子尺寸、地图尺寸（像素）
	public int mapWidth, mapHeight, tileWidth, tileHeight, width, height;

	// 上、下、左、右、确认对应的游戏动作与数字键
	private static final int[] ACTIONS = { UP, DOWN, LEFT, RIGHT, FIRE };
	/**
	 * Index i of ACTIONS and DIGITS gives key bit i, so the digit keys 2, 8, 4, 6 and 5 also count
	 * as up, down, left, right and confirm.
	 */
	private static final int[] DIGITS = { KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5 };
	// 方向键0..3对应的精灵方向（0上 1右 2下 3左）及各方向的格子偏移
	private static final byte[] KEY_DIRECTIONS = { GridChaser.DIRECTION_UP, GridChaser.DIRECTION_DOWN,
		GridChaser.DIRECTION_LEFT, GridChaser.DIRECTION_RIGHT };
	/**
	 * Indexed by a sprite's facing; when added to a tile packed by tileOf, STEP_X goes into the
	 * high x byte and STEP_Y into the low y byte.
	 */
	private static final int[] STEP_X = { 0, 1, 0, -1 }, STEP_Y = { -1, 0, 1, 0 };
	// 各命令的参数：b-字节 u-文字 s-短整数 z-布尔
	public static final String[] COMMAND_ARGS = { "", "bub", "ub", "bb", "bbbz", "b", "sbb",
		"b", "ub", "", "", "z", "", "", "", "", "", "", "", "", "", "" };
	// 结束画面显示的毫秒数
	private static final int ENDING_TIME = 4000;

	// 按住的键与按下后未处理的键
	private static int keyStates, keyHits;
	// 当前界面
	GameScreen screen;
	// 已载入的帧图
	private static Hashtable sheets = new Hashtable();
	/**
	 * Handed to every GridChaser that loadSprites creates or refreshes.
	 */
	private static SpriteSheet alertAnimation;
	// 2：载入的区域需要重新读取
	private static byte state = 2;
	// 数据包的程序与命名文件
	private byte[] buffer;
	/**
	 * Named files of the current package, which loadSheet consults before the jar; it is null
	 * after release(), so later sheets come only from the jar.
	 */
	private Hashtable files;
	// 当前区域的程序
	private byte[] program;
	// 小地图的格子：最高位为不可通行，低7位为帧，0x7f不绘制
	private byte[] tiles;
	/**
	 * paint draws tile frames from it at the tile size read by loadMap.
	 */
	private SpriteSheet tileSheet;
	// 精灵的事件，-1为没有
	private byte[] spriteEvents = new byte[32];
	// 进入小地图时精灵的位置、方向与是否出场
	private short[] startStates = new short[32 * 4];
	// 触发格：x、y、事件
	private byte[] triggers = new byte[0];
	// 小地图的事件，每个事件是命令数组
	private Object[][][] events;
	// 正在执行的事件、下一条命令、选项之后的位置
	private static Object[][] event;
	/**
	 * eventPos is the index of the next command in event; choiceEnd, when above zero, is where the
	 * event resumes after the answer picked for a choice (op 8) has been queued.
	 */
	private static int eventPos, choiceEnd;
	/**
	 * Set when an op 13 command is queued; run() keeps elapsedTime at 0 for ENDING_TIME
	 * milliseconds after it.
	 */
	private static long endingStart;
	// 存盘中的主角位置与方向
	private short[] heroSave;
	// 主角上次所在的格
	private int lastTile;
	/**
	 * The only MIDI player; playSound closes it before creating another.
	 */
	private Player music;

	/**
	 * Sets the static game field first, because the static helpers (loadSheet, tileOf, startLevel)
	 * reach instance state through it. Full-screen mode is requested before getWidth and getHeight
	 * are read.
	 */
	public Game(MainMidlet midlet) {
		game = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Starts on a screen of kind 0; while screen is non-null, run() updates that screen
		// instead of the world.
		screen = new GameScreen((byte) 0);
	}

	/**
	 * 主循环：每tickMillis毫秒更新一次界面、命令或世界，然后重绘
	 */
	public void run() {
		// Loops for as long as the MIDlet shows this canvas; once another canvas replaces it, the
		// loop ends and shutdown runs.
		while (MainMidlet.instance.canvas == this) {
			long start = System.currentTimeMillis();
			if (!MainMidlet.paused) {
				// endingStart is 0 until an ending begins, so normally this is the whole time
				// since then, and during the ending it stays 0. Example: with an ending at 10000
				// ms, elapsedTime is 0 at 12000 and 4500 at 14500.
				elapsedTime = start - endingStart < ENDING_TIME ? 0 : start - endingStart;
				needsRepaint = true;
				// Snapshot of the hits present now; a key pressed while this tick runs sets new
				// bits that survive the clear below.
				int hits = keyHits;
				// Read once into a local because update() may replace screen through setScreen.
				GameScreen current = screen;
				if (current != null) {
					current.update();
				} else if (!GameScreen.processCommands()) {
					updateWorld();
				}
				// With no screen shown, the world is repainted every tick whatever needsRepaint
				// says.
				if (needsRepaint || screen == null) {
					repaint();
					serviceRepaints();
				}
				// 只清除本次开始前已有的按键，本次之中按下的留给下一次
				keyHits &= ~hits;
			}
			try {
				// Sleeps the rest of the tick but never less than 10 ms: with tickMillis 100, a 30
				// ms tick sleeps 70 ms and a 150 ms tick sleeps 10 ms.
				Thread.sleep(Math.max(10, tickMillis - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
		shutdown();
	}

	/**
	 * 世界的一次更新：主角操作、精灵、触发格与镜头
	 */
	private void updateWorld() {
		// Queues the next command of a running event first; if one is queued, the return below
		// keeps the hero and the sprites still while it plays.
		nextCommand();
		ChaserSprite hero = (ChaserSprite) sprites[0];
		if (GameScreen.commandQueue.size() > 0 || hero == null) {
			return;
		}
		// Key 9 is the left soft key; its press is consumed, and the old screen is not released
		// when screen kind 4 opens.
		if (isKeyPressed(9, true)) {
			setScreen(new GameScreen((byte) 4), false);
			return;
		}
		// Confirm is consumed, so holding it does not repeat the action every tick.
		if (isKeyPressed(4, true)) {
			if (hero.target != null) {
				// 击晕前方的守卫
				hero.target.startAlert();
			} else {
				// 与前方的精灵对话
				int ahead = tileOf(hero) + (STEP_X[hero.facing] << 8) + STEP_Y[hero.facing];
				// ahead is the packed tile in front of the hero: facing right (1) from x 5, y 3
				// (0x0503) adds 0x100 and gives 0x0603. The first active non-hero sprite standing
				// there with an event starts it, and an event byte of -1 means none.
				for (int i = 1; i < sprites.length; i++) {
					if (sprites[i] != null && sprites[i].active && spriteEvents[i] >= 0
						&& tileOf(sprites[i]) == ahead) {
						startEvent(spriteEvents[i]);
						break;
					}
				}
			}
		} else {
			// Direction keys are read without consuming them, so a held key keeps the hero
			// walking; the first pressed key in the order up, down, left, right wins.
			for (int k = 0; k < 4; k++) {
				if (isKeyPressed(k, false)) {
					hero.walking = true;
					hero.setDirection(KEY_DIRECTIONS[k], false);
					break;
				}
			}
		}
		// Only active sprites move, and the hero at index 0 updates first.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].active) {
				sprites[i].update();
			}
		}
		// Counts world ticks only; ticks spent on a screen or on queued commands are not counted.
		elapsedTicks++;
		// 触发格
		int tile = tileOf(hero);
		// Triggers fire only on entering a new tile, so standing on one does not repeat its event;
		// startLevel primes lastTile with the arrival tile, so that tile does not fire either.
		if (tile != lastTile) {
			lastTile = tile;
			for (int i = 0; i < triggers.length; i += 3) {
				// Each trigger is three bytes: x, y and an event index; x and y are compared in
				// the same x<<8|y packing that tileOf returns.
				if (tile == (triggers[i] << 8 | triggers[i + 1])) {
					startEvent(triggers[i + 2]);
				}
			}
		}
		// The camera follows the hero only after the sprites have moved this tick.
		prepareRender();
	}

	protected void paint(Graphics g) {
		GameScreen current = screen;
		// A blocking screen covers the whole display, so the map and the sprites are skipped.
		if (current != null && current.isBlocking()) {
			current.paint(g);
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (tiles != null) {
			// Only tiles inside the camera are drawn, clamped to the map. Example: camera y 40, a
			// 176-pixel screen and 16-pixel tiles give rows 2 to 13, or to mapHeight-1 if that is
			// smaller.
			int lastRow = Math.min(mapHeight - 1, (cameraY + screenHeight) / tileHeight);
			int lastCol = Math.min(mapWidth - 1, (cameraX + screenWidth) / tileWidth);
			for (int row = Math.max(0, cameraY / tileHeight); row <= lastRow; row++) {
				for (int col = Math.max(0, cameraX / tileWidth); col <= lastCol; col++) {
					// The mask drops the impassable bit, which plays no part in the picture.
					int frame = tiles[row * mapWidth + col] & 0x7f;
					if (frame != 0x7f) {
						tileSheet.drawFrame(g, frame, col * tileWidth - cameraX, row
							* tileHeight - cameraY);
					}
				}
			}
		}
		// 高ID的精灵先画，主角在最上面
		for (int i = sprites.length - 1; i >= 0; i--) {
			// Drawn from the highest ID down, so lower IDs overlap higher ones and the hero (0) is
			// drawn last; sprites outside the camera rectangle are skipped.
			if (sprites[i] != null
				&& sprites[i].intersects(cameraX, cameraY, screenWidth, screenHeight)) {
				sprites[i].paint(g);
			}
		}
		// Blinking selection marks are drawn after all sprites, so none covers them.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] instanceof SelectionSprite) {
				((SelectionSprite) sprites[i]).paintBlinking(g);
			}
		}
		// The command overlay and then any non-blocking screen go on top of the world.
		GameScreen.drawCommand(g);
		if (current != null) {
			current.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		// One key may map to several bits, and all of them are set both as held and as hit; a tap
		// released before the next tick is therefore still seen.
		int bits = keyBits(keyCode);
		keyStates |= bits;
		keyHits |= bits;
	}

	protected void keyReleased(int keyCode) {
		// Clears only the held bits; a pending hit stays until isKeyPressed consumes it or run()
		// clears it after the tick.
		keyStates &= ~keyBits(keyCode);
	}

	/**
	 * 键码对应的键：0上 1下 2左 3右 4确认 9左软键 10右软键 11..20数字0..9 21星号
	 */
	private int keyBits(int keyCode) {
		int bits = 0, action = 0;
		// getGameAction can throw for a code that is not a key, and such a key then gets no game
		// action.
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Digit keys take bits 11..20: KEY_NUM2 gives 1 << 13, and the loop below also adds
			// bit 0 (up) for it.
			bits = 1 << (11 + keyCode - KEY_NUM0);
		} else if (keyCode == KEY_STAR) {
			bits = 1 << 21;
		} else if (keyCode == -6) {
			// The codes -6 and -7 are read as the left soft key (bit 9) and the right soft key
			// (bit 10).
			bits = 1 << 9;
		} else if (keyCode == -7) {
			bits = 1 << 10;
		}
		// Either the device's game action or the matching digit sets bits 0..4.
		for (int i = 0; i < ACTIONS.length; i++) {
			if (action == ACTIONS[i] || keyCode == DIGITS[i]) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	/**
	 * @param key 键
	 * @param clear 是否消耗这次按键
	 * @return 键是否按下
	 */
	public static boolean isKeyPressed(int key, boolean clear) {
		int bit = 1 << key;
		// A key that is held or was hit both count, so a short tap between ticks is not lost.
		boolean pressed = ((keyStates | keyHits) & bit) != 0;
		// Clearing also drops the held bit, so a key that stays down reports again only after it
		// is pressed anew.
		if (clear) {
			keyStates &= ~bit;
			keyHits &= ~bit;
		}
		return pressed;
	}

	public static void resetInput() {
		keyStates = 0;
		keyHits = 0;
	}

	/**
	 * 切换界面
	 * 
	 * @param s 新界面，null回到游戏
	 * @param release 是否释放旧界面
	 */
	public void setScreen(GameScreen s, boolean release) {
		// With release false, the old screen is dropped without calling its release(); updateWorld
		// opens the menu this way.
		if (release && screen != null) {
			screen.release();
		}
		screen = s;
		needsRepaint = true;
	}

	/** 宿主暂停：丢弃按键，主循环在MainMidlet.paused期间停止世界 */
	public void pause() {
		// Drops pending and held keys, so nothing pressed before the pause acts after it.
		resetInput();
	}

	public void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/** 停止音乐；未暂停时结束MIDlet */
	public static void shutdown() {
		// Called when run() ends; notifyDestroyed is skipped while paused.
		game.stopMusic();
		if (!MainMidlet.paused) {
			MainMidlet.instance.notifyDestroyed();
		}
	}

	public void playSound(int id, int loop) {
		// Nothing plays while music is turned off in GameScreen, and a track already playing is
		// not stopped in that case.
		if (!GameScreen.musicEnabled) {
			return;
		}
		stopMusic();
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"),
				"audio/midi");
			// A loop argument of 0 means repeat forever (-1 for Player.setLoopCount); any other
			// value is passed on as the play count.
			music.setLoopCount(loop == 0 ? -1 : loop);
			music.start();
		} catch (Exception e) {
			// Any failure to open or start leaves no player, so stopMusic has nothing to close.
			music = null;
		}
	}

	public void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	/** 载入公用的帧图：软键与箭头、警觉图标、被击晕的动画 */
	public static void loadResources() {
		// Loaded only into the cache; the sheet is fetched later by name through getSpriteSheet.
		loadSheet("buttons", 16, 8);
		GridChaser.alertIcon = loadSheet("alert", 8, 8);
		alertAnimation = loadSheet("alertanim", 16, 24);
	}

	public SpriteSheet getSpriteSheet(String name) {
		return (SpriteSheet) sheets.get(name);
	}

	/**
	 * 载入帧图：数据包中的同名文件，否则jar中的/name.png
	 */
	private static SpriteSheet loadSheet(String name, int frameWidth, int frameHeight) {
		// Sheets are cached by name, so the frame size of the first load wins for later calls with
		// the same name.
		SpriteSheet sheet = (SpriteSheet) sheets.get(name);
		if (sheet == null) {
			// A failed read caches nothing and returns null, so the next call with the same name
			// tries again.
			try {
				// Files of the current package override the jar; once release() has run, only the
				// jar is used.
				byte[] png = game.files == null ? null : (byte[]) game.files.get(name);
				Image image = png != null ? Image.createImage(png, 0, png.length) : Image
					.createImage("/" + name + ".png");
				// One frame per full cell: a 64x24 image with 16x8 frames gives 4 x 3 = 12 frames,
				// and partial cells at the edges are dropped.
				short[] frames = new short[(image.getWidth() / frameWidth)
					* (image.getHeight() / frameHeight)];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = (short) (i << 8);
				}
				sheet = new SpriteSheet(image, (short) frameWidth, (short) frameHeight, frames,
					null);
				sheets.put(name, sheet);
			} catch (IOException e) {
			}
		}
		return sheet;
	}

	/**
	 * 读取数据包：已安装的下载区域是当前区域时代替jar中的文件
	 */
	public void loadPackage(String path) throws IOException {
		// An installed download is used only when its region id (its first two bytes) equals the
		// region in levelData's upper 12 bits. Example: levelData 200<<4|1 = 3201 gives region
		// 200.
		byte[] data = readLevelRecord();
		files = new Hashtable();
		if (data != null && readLevelId(data, 0) == ((levelData >> 4) & 0xfff)) {
			// Record 1 of dir holds a short count and the file names; file record i+2 holds the
			// file for name i, and file record 1 holds the program.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("dir", 1)));
			for (int i = 0, n = in.readShort(); i < n; i++) {
				files.put(in.readUTF(), read("file", i + 2));
			}
			buffer = data;
			return;
		}
		// Jar layout: an unsigned short length, the program bytes, a short that is skipped, the
		// name count, the names, and then each file as an unsigned short length plus its bytes, in
		// name order.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			// & 0xffff reads the length as unsigned, so programs of up to 65535 bytes load.
			buffer = new byte[in.readShort() & 0xffff];
			in.readFully(buffer);
			in.readShort();
			String[] names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			for (int i = 0; i < names.length; i++) {
				byte[] file = new byte[in.readShort() & 0xffff];
				in.readFully(file);
				files.put(names[i], file);
			}
		} finally {
			in.close();
		}
	}

	/** 采用数据包的程序：区域ID与格子尺寸 */
	public void loadMap() {
		// Header layout: bytes 0-1 hold the region id, byte 2 the tile width and byte 3 the tile
		// height. This must run after loadPackage and before any section read.
		program = buffer;
		currentMap = readLevelId(program, 0);
		tileWidth = program[2];
		tileHeight = program[3];
		// Leaving state 2 lets isLevelLoaded report the region as loaded.
		state = 0;
	}

	/** 释放数据包 */
	public void release() {
		// Call this only after the package's sheets have been loaded, since loadSheet then falls
		// back to the jar.
		buffer = null;
		files = null;
	}

	/**
	 * 小地图的数据段：0格子 1精灵 2设置 3事件
	 */
	private DataInputStream section(int map, int part) throws IOException {
		// Skips the 4-byte header; after it, every small map has four sections, each prefixed by a
		// short byte length.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(program));
		in.skipBytes(4);
		// Skips map*4+part whole sections, so map 1, part 2 skips six.
		for (int i = map * 4 + part; i > 0; i--) {
			in.skipBytes(in.readShort());
		}
		// Reads this section's own length, leaving the stream at its first byte.
		in.readShort();
		return in;
	}

	public void initMap() throws IOException {
		DataInputStream in = section(levelData & 0xf, 0);
		// Section 0 holds the tile sheet name, the map width and height in tiles (signed bytes),
		// and then width*height tile bytes row by row.
		tileSheet = loadSheet(in.readUTF(), tileWidth, tileHeight);
		mapWidth = in.readByte();
		mapHeight = in.readByte();
		tiles = new byte[mapWidth * mapHeight];
		in.readFully(tiles);
		width = mapWidth * tileWidth;
		height = mapHeight * tileHeight;
	}

	/**
	 * 载入小地图的精灵；主角只在没有时创建
	 */
	public void loadSprites() throws IOException {
		DataInputStream in = section(levelData & 0xf, 1);
		// Each sprite record holds id, kind, type, sheet name, frame width and height, tile x,
		// tile y, direction, speed, four bound bytes, the active flag and an event index.
		for (int n = in.readByte(); n > 0; n--) {
			int id = in.readByte(), kind = in.readByte();
			byte type = in.readByte();
			SpriteSheet sheet = loadSheet(in.readUTF(), in.readByte(), in.readByte());
			int tx = in.readByte(), ty = in.readByte();
			byte direction = in.readByte();
			// A sprite already in its slot, such as the hero carried over from another map, keeps
			// its place and direction; only the settings below are refreshed.
			Sprite s = sprites[id];
			if (s == null) {
				// Kind 0 makes a ChaserSprite, 1 a GridChaser, 2 a PlainSprite and anything else a
				// SelectionSprite.
				s = kind == 0 ? new ChaserSprite(type, sheet) : kind == 1 ? (Sprite) new GridChaser(
					type, sheet) : kind == 2 ? (Sprite) new PlainSprite(type, sheet)
					: new SelectionSprite(type, sheet);
				sprites[id] = s;
				// Centred across the tile with its feet on the tile's bottom edge: 16x16 tiles and
				// a 16x24 frame at tile (3, 2) give x 48, y 24.
				s.setPosition(tx * tileWidth + (tileWidth - sheet.frameWidth) / 2, (ty + 1)
					* tileHeight - sheet.frameHeight);
				s.setDirection(direction, true);
			}
			s.speed = in.readByte();
			s.setBounds(in.readByte(), in.readByte(), in.readByte(), in.readByte());
			s.active = in.readBoolean();
			spriteEvents[id] = in.readByte();
			if (s instanceof GridChaser) {
				((GridChaser) s).alertAnimation = alertAnimation;
			}
		}
		// A loaded save overrides the hero's position once and is then cleared, so later maps do
		// not apply it again.
		if (heroSave != null) {
			sprites[0].setPosition(heroSave[0], heroSave[1]);
			sprites[0].setDirection((byte) heroSave[2], true);
			heroSave = null;
		}
	}

	/**
	 * 小地图的设置：视野、入口事件、守卫的模式与路径、触发格、事件
	 */
	public void setLevelFlags(int map) throws IOException {
		// The guard ids read here must already name GridChaser sprites, so loadSprites has to run
		// first.
		DataInputStream in = section(map, 2);
		// One sight range for each of the three difficulty levels.
		in.readFully(sightRanges);
		entryPoint = in.readByte();
		for (int n = in.readByte(); n > 0; n--) {
			GridChaser guard = (GridChaser) sprites[in.readByte()];
			guard.mode = in.readByte();
			int points = in.readByte();
			// A guard given no points keeps its current path.
			if (points > 0) {
				Vector path = new Vector();
				for (int i = 0; i < points; i++) {
					// Path points are packed as x << 8 | y, the same packing tileOf uses.
					path.addElement(new Short((short) (in.readByte() << 8 | in.readByte())));
				}
				guard.setPath(path);
			}
		}
		// Three bytes per trigger.
		triggers = new byte[in.readByte() * 3];
		in.readFully(triggers);
		in = section(map, 3);
		// Section 3 holds the event count, then for each event a command count and its commands;
		// each command is an op byte followed by the arguments that COMMAND_ARGS[op] describes.
		events = new Object[in.readByte()][][];
		for (int e = 0; e < events.length; e++) {
			events[e] = new Object[in.readByte()][];
			for (int c = 0; c < events[e].length; c++) {
				byte op = in.readByte();
				String args = COMMAND_ARGS[op];
				// Slot 0 holds the op, so op 1 ("bub") becomes {op, Byte, String, Byte}.
				Object[] command = new Object[args.length() + 1];
				command[0] = new Byte(op);
				for (int i = 0; i < args.length(); i++) {
					switch (args.charAt(i)) {
					case 'b':
						command[i + 1] = new Byte(in.readByte());
						break;
					case 'u':
						command[i + 1] = in.readUTF();
						break;
					case 's':
						command[i + 1] = new Short(in.readShort());
						break;
					// 'z', and any other letter, reads a boolean.
					default:
						command[i + 1] = new Boolean(in.readBoolean());
					}
				}
				events[e][c] = command;
			}
		}
	}

	/** 镜头对准主角，不超出地图 */
	public void prepareRender() {
		// Centres the camera on the middle of the hero's frame.
		Sprite hero = sprites[0];
		if (hero != null) {
			cameraX = clampCamera(hero.x + hero.getFrameWidth() / 2 - screenWidth / 2, width,
				screenWidth);
			cameraY = clampCamera(hero.y + hero.getFrameHeight() / 2 - screenHeight / 2, height,
				screenHeight);
		}
	}

	private static int clampCamera(int value, int size, int screen) {
		// A map no larger than the screen is centred with a negative offset (160 wide on a 176
		// screen gives -8). Otherwise the value is clamped to 0..size-screen, so 212 on a
		// 320-pixel map becomes 144.
		return size <= screen ? (size - screen) / 2 : Math.max(0, Math.min(value, size - screen));
	}

	public void resetView() {
		setCamera(0, 0);
	}

	/**
	 * 镜头移向指定位置
	 * 
	 * @return 是否仍在移动
	 */
	public boolean moveTo(int x, int y, boolean b) {
		// The target is centred on the tile at (x, y) and clamped the same way as the follow
		// camera.
		int tx = clampCamera(x + tileWidth / 2 - screenWidth / 2, width, screenWidth);
		int ty = clampCamera(y + tileHeight / 2 - screenHeight / 2, height, screenHeight);
		if (tx == cameraX && ty == cameraY) {
			return false;
		}
		// Moves at most 8 pixels per axis per call, so callers repeat it while it returns true.
		cameraX += Math.max(-8, Math.min(8, tx - cameraX));
		cameraY += Math.max(-8, Math.min(8, ty - cameraY));
		return true;
	}

	/** 精灵站立的格：高8位x，低8位y */
	private static int tileOf(Sprite s) {
		// Uses the frame's horizontal centre and a point 4 pixels above its bottom. Example: x 48,
		// y 24 with a 16x24 frame and 16-pixel tiles gives column 3, row 2, packed as 0x0302.
		return (s.x + s.getFrameWidth() / 2) / game.tileWidth << 8
			| (s.y + s.getFrameHeight() - 4) / game.tileHeight;
	}

	public boolean isWalkable(int row, int col) {
		// Anything outside the map counts as blocked; inside it, a negative tile byte (top bit
		// set) is impassable.
		return row >= 0 && row < mapHeight && col >= 0 && col < mapWidth
			&& tiles[row * mapWidth + col] >= 0;
	}

	/** 像素区域是否压在不可通行的格上 */
	public boolean isBlocked(int left, int top, int right, int bottom) {
		// right and bottom are exclusive, hence the -1: left 16 and right 32 with 16-pixel tiles
		// check column 1 only.
		for (int row = top / tileHeight; row <= (bottom - 1) / tileHeight; row++) {
			for (int col = left / tileWidth; col <= (right - 1) / tileWidth; col++) {
				if (!isWalkable(row, col)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 精灵的碰撞区是否碰到其他精灵 */
	public boolean hitsObstacle(Sprite sprite) {
		for (int i = 0; i < sprites.length; i++) {
			// Every other non-null slot is passed to collidesWith.
			if (sprites[i] != null && sprites[i] != sprite && sprite.collidesWith(sprites[i])) {
				return true;
			}
		}
		return false;
	}

	/** 格上是否站着精灵（标记除外） */
	public static boolean isOccupied(byte tx, byte ty) {
		for (int i = 0; i < game.sprites.length; i++) {
			Sprite s = game.sprites[i];
			// Selection marks never occupy a tile, and inactive sprites do not either.
			if (s != null && s.active && !(s instanceof SelectionSprite)
				&& tileOf(s) == (tx << 8 | ty)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 精灵出场
	 * 
	 * @param force 即使碰到其他精灵也出场
	 * @return 是否仍需等待（位置被占）
	 */
	public boolean addSprite(Sprite s, boolean force) {
		// A sprite that is already active is left alone and reports no wait.
		if (!s.active) {
			s.active = true;
			// The sprite is switched on before the overlap test and switched back off if the test
			// hits, so a waiting sprite stays hidden; true tells the caller to try again later.
			if (!force && hitsObstacle(s)) {
				s.active = false;
				return true;
			}
		}
		return false;
	}

	/** 清除主角以外的精灵与地图的帧图 */
	public void clearSprites() {
		// Also empties the whole sheet cache, so the next loadSheet for any name reads the image
		// again.
		unloadSprites();
		sheets.clear();
	}

	/** 移除小地图的精灵 */
	public void unloadSprites() {
		// Slot 0 is kept, so the hero carries over into the next map.
		for (int i = 1; i < sprites.length; i++) {
			sprites[i] = null;
		}
		if (sprites[0] != null) {
			((ChaserSprite) sprites[0]).clearFollowers();
		}
	}

	/** 精灵回到进入小地图时的位置 */
	public void resetSprites() {
		// Restores the snapshot that startLevel took; the hero must exist, because its followers
		// are cleared at the end.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].setPosition(startStates[i * 4], startStates[i * 4 + 1]);
				sprites[i].setDirection((byte) startStates[i * 4 + 2], true);
				sprites[i].active = startStates[i * 4 + 3] != 0;
			}
		}
		((ChaserSprite) sprites[0]).clearFollowers();
	}

	/**
	 * 进入小地图：记下精灵的位置，执行入口事件
	 */
	public static void startLevel(int entry) {
		// Snapshot of every sprite for resetSprites, taken after loading and before the entry
		// event moves anything.
		Sprite[] sprites = game.sprites;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				game.startStates[i * 4] = sprites[i].x;
				game.startStates[i * 4 + 1] = sprites[i].y;
				game.startStates[i * 4 + 2] = sprites[i].facing;
				game.startStates[i * 4 + 3] = (short) (sprites[i].active ? 1 : 0);
			}
		}
		// Primes lastTile with the arrival tile, so a trigger under the hero does not fire on the
		// first tick.
		game.lastTile = tileOf(sprites[0]);
		game.prepareRender();
		// Drops any command left over from the previous map.
		game.clearStack();
		// An entryPoint of -1 means the map has no entry event.
		if (entry >= 0) {
			startEvent(entry);
		}
	}

	private static void startEvent(int index) {
		// Replaces any running event. Its first command is queued at once only if the queue is
		// empty; otherwise the nextCommand call in updateWorld queues it later.
		event = game.events[index];
		eventPos = 0;
		choiceEnd = 0;
		nextCommand();
	}

	/**
	 * 命令队列为空时送入正在执行的事件的下一条命令；选项之后送入选中的那条
	 */
	public static void nextCommand() {
		// Commands go one at a time: nothing is fed while GameScreen still holds a queued command.
		if (GameScreen.commandQueue.size() > 0 || event == null) {
			return;
		}
		Object[] command;
		// After a choice, the answer is picked from the commands that follow it. Example: a choice
		// at index 3 with two answers leaves eventPos 4 and choiceEnd 6; answer 1 runs event[5],
		// and the event resumes at 6.
		if (choiceEnd > 0) {
			command = event[eventPos + GameScreen.selectedCommand];
			eventPos = choiceEnd;
			choiceEnd = 0;
		} else if (eventPos < event.length) {
			command = event[eventPos++];
		} else {
			// The event ends once its last command has been queued and consumed.
			event = null;
			return;
		}
		byte op = ((Byte) command[0]).byteValue();
		if (op == 8) {
			// command[2] is the number of answers the choice has.
			choiceEnd = eventPos + ((Byte) command[2]).byteValue();
		} else if (op == 13) {
			// Starts the ending timer that run() uses for elapsedTime.
			endingStart = System.currentTimeMillis();
			elapsedTime = 0;
		}
		GameScreen.enqueueCommand(command);
	}

	/** 清空命令数组栈与正在执行的事件 */
	public void clearStack() {
		GameScreen.commandQueue.removeAllElements();
		event = null;
		choiceEnd = 0;
	}

	public static void showMessage(String text, byte seconds) {
		// Has the same shape as a decoded op 2 command (text, then a byte) but is queued directly
		// rather than through an event.
		GameScreen.enqueueCommand(new Object[] { new Byte((byte) 2), text, new Byte(seconds) });
	}

	/**
	 * 读取存盘：没有存盘时为新游戏的起点
	 */
	public void loadMapInfo() throws IOException {
		// Record 1 layout, as saveGame writes it: a short levelData, a short x, a short y and a
		// byte facing.
		byte[] data = getRecord((byte) 1);
		// The hero is dropped so loadSprites creates it anew; without a save, the game starts at
		// region 200, map 0.
		sprites[0] = null;
		levelData = 200 << 4;
		heroSave = null;
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			levelData = in.readShort();
			heroSave = new short[] { in.readShort(), in.readShort(), in.readByte() };
		}
	}

	/**
	 * 数据就绪后进入游戏
	 */
	public void onLoaded() throws IOException {
		// The order matters. loadMap needs the package buffer and sets the tile size that
		// loadSprites and initMap use, guards must exist before setLevelFlags, and release must
		// wait until every sheet of the package has loaded.
		loadPackage("/200.pkge");
		loadMap();
		loadSprites();
		initMap();
		setLevelFlags(levelData & 0xf);
		release();
		// The hero enters with force, even if it overlaps another sprite.
		addSprite(sprites[0], true);
		// startLevel comes last, so its snapshot holds the final positions, including a saved one.
		startLevel(entryPoint);
	}

	/**
	 * 存盘：记录1为存盘，记录2为当前区域的记录（离开时发回服务器）
	 * 
	 * @return 是否成功
	 */
	public boolean saveGame() {
		// A missing hero throws inside the try, and the method returns false.
		Sprite hero = sprites[0];
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeShort(levelData);
			out.writeShort(hero.x);
			out.writeShort(hero.y);
			out.writeByte(hero.facing);
			byte[] save = bos.toByteArray();
			write("save", 1, save);
			// Record 2 is written only while the loaded map is the region being played.
			if (((levelData >> 4) & 0xfff) == currentMap) {
				write("save", 2, save);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] getRecord(byte id) {
		return read("save", id);
	}

	public static void deleteAllRecords() {
		try {
			// This throws when the store does not exist, which is ignored.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
	}

	/**
	 * 安装下载的区域：目录、程序与文件，以及区域的记录
	 * 
	 * @return 是否成功
	 */
	public static boolean storeData(byte[] data, String[] names, Object[] entries, byte[] save) {
		try {
			try {
				// Old downloads are removed first, and a missing store is ignored.
				RecordStore.deleteRecordStore("dir");
				RecordStore.deleteRecordStore("file");
			} catch (RecordStoreException e) {
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// dir record 1 holds a short count and then the names. entries[i] pairs with names[i]
			// and goes into file record i+2, next to the program in file record 1, matching what
			// loadPackage reads.
			out.writeShort(names.length);
			for (int i = 0; i < names.length; i++) {
				out.writeUTF(names[i]);
			}
			write("dir", 1, bos.toByteArray());
			write("file", 1, data);
			for (int i = 0; i < entries.length; i++) {
				write("file", i + 2, (byte[]) entries[i]);
			}
			if (save != null) {
				write("save", 2, save);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** @return 已安装区域的程序，没有时为null */
	public static byte[] readLevelRecord() {
		return read("file", 1);
	}

	public static short readLevelId(byte[] data, int offset) {
		// Builds a big-endian short from two unsigned bytes: 0x00, 0xC8 gives 200.
		return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
	}

	public static boolean isLevelLoaded(short region) {
		// State 2 forces a reload even when the same region's program is still held.
		return state != 2 && game.program != null && game.currentMap == region;
	}

	public static void setState(byte value) {
		state = value;
	}

	private static byte[] read(String name, int id) {
		try {
			// Opening without create makes a missing store throw; any failure, including a missing
			// record, returns null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static void write(String name, int id, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// Record ids are handed out in order from 1, so empty records are added until the id
			// exists: on an empty store, id 2 adds records 1 and 2 before setting record 2.
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}
}
