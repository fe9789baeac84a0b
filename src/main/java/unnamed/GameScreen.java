/*
 * Drives the non-gameplay screens and chooses their behaviour in update() and paint() by the kind
 * byte given to the constructor: kind 0 is the startup logo, 1 the title menu, 3 loading and 4 the
 * in-game menu. It also runs a static queue of scripted commands (dialogue pages, choices, sprite
 * moves, turns, flashes, fades, map changes), which Game steps with processCommands and draws with
 * drawCommand. A loading screen starts a worker thread whose run() either rebuilds local data or
 * downloads a map package over HTTP, parses it and hands it to Game for storage. The worker
 * reports progress through loadStage, hasError and stateChanged, which updateLoading turns into
 * repaint requests. Paged text goes through wrapText and drawWrappedText, whose packed return
 * value carries the next line index back into each command's scroll word.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.midlet.MainMidlet;

/**
 * 界面类，包括游戏动画、菜单、对话框等
 *
 */
 public final class GameScreen implements Runnable {

	// 人物对话框显示的行数
	public static byte dialogueRows;
	// 人物对话框的最小高度
	public static short dialogueMinHeight;
	// 普通对话框每页显示的行数
	public static byte rowsPerPage;
	/**
	 * Maps each settings row to the value it edits: 0 music, 1 sound, 2 vibration, 3 difficulty.
	 * There is one row here, of kind 3, so the settings page shows only difficulty; the loop bound
	 * 1 in drawSettings and the option count 1 in updateSettings must match this array's length.
	 */
	private static final byte[] menuKinds = { 3 };
	/**
	 * Frames 0 and 1 are drawn in the bottom soft-key corners and frames 2 and 3 as the up and
	 * down scroll arrows. The sheet is fetched when a title screen is built, and drawButtons and
	 * drawArrows draw nothing while it is still null.
	 */
	public static SpriteSheet buttons;
	// 按住星号键的次数
	private int starTicks = 0;
	// 完成
	private boolean finished;
	// 选中的项
	private int selectedIndex;
	/**
	 * Committed difficulty. applySettings copies it into the per-screen difficulty field, and
	 * updateSettings writes it back only on confirm.
	 */
	public static byte defaultDifficulty;
	// 难度
	public byte difficulty;
	// 下载的记录数据
	private Object[] loadedObjects;
	// 记录集名称
	private String[] recordNames;
	// 保存数据
	private byte[] saveData;
	// 下载的程序数据
	private byte[] rawData;
	/**
	 * Resolved at most once per run and then cached in this static field. Each download appends
	 * the map id and a version parameter to it.
	 */
	public static String serverAddress;
	/**
	 * Ending picture, loaded lazily on the first draw of command 13 and kept afterwards.
	 */
	private static Image edImage;
	// 对话框消息文本
	private String errorMessage = "";
	// 默认小字体
	public static Font font = Font.getFont(
		Font.FACE_SYSTEM, 
		Font.STYLE_PLAIN,
		Font.SIZE_SMALL);
	/**
	 * Labels of the in-game menu (kind 4). On this screen selectedIndex counts from 1 to 4, which
	 * is why drawMenu compares it with i + 1.
	 */
	private static final String[] mainMenuItems = {
		"继续游戏", "游戏设置", "帮    助", "退出游戏" };
	/**
	 * Sent as the first int of every download request and replaced by the server's value only
	 * after the reply has parsed successfully.
	 */
	public static int sessionId;
	/**
	 * Tile that fills the inside of every frame. It is loaded lazily; if loading fails, frames are
	 * drawn as borders only and the load is tried again on the next call.
	 */
	public static Image gridImage;
	// 帮助文本内容
	public String[] helpLines;
	/**
	 * Index of the option picked in a choice command (8), set when key code 12 + i is pressed.
	 */
	public static int selectedCommand;
	// 任务类型
	public int taskType = 0;
	/**
	 * 0 while downloading (the only stage that can be cancelled), 1 while saving, 2 while loading.
	 * The worker thread writes it, and drawLoading and updateLoading read it.
	 */
	private int loadStage;
	// 工作线程
	private volatile Thread worker;
	// Game引用
	private Game owner;
	// 启动标志图片
	private Image logoImage;
	// 动画阶段
	private byte splashPhase = 0; 
	// 标题画面背景图
	private static Image splashImage;
	// 菜单项背景
	private static Image backgroundImage;
	// 精灵框，框选当前项
	private static Image frameImage;
	// 标题菜单
	private static String[] menuItems = {
		"开始游戏", "读取进度", "游戏设置", "帮助", "关于", "退出游戏" };
	static {
		// 用空格把两个字的菜单项撑开，与四个字的菜单项等宽
		int gap = font.stringWidth("帮") * 2
			/ font.stringWidth(" ");
		// Builds a run of spaces as wide as two Chinese characters, so the two-character items
		// match the four-character ones. For example, with a 12-pixel character and a 4-pixel
		// space, gap = 24 / 4 = 6, and "帮" + 6 spaces + "助" measures 12 + 24 + 12 = 48, the same
		// as four characters.
		String pad = "";
		for (int i = 0; i < gap; i++) {
			pad += ' ';
		}
		// Indexes 3 and 4 are the two-character items; updateTitle's switch depends on this order
		// of menuItems.
		menuItems[3] = "帮" + pad + "助";
		menuItems[4] = "关" + pad + "于";
	}
	// 可见的帮助行数
	private int visibleRows = 7;
	// 帮助滚动偏移
	private int scrollOffset = 0;
	// 命令数组栈，用于执行命令
	public static Vector commandQueue;
	/**
	 * Global music flag. run() saves it in soundOn and clears it for the length of a load, then
	 * restores it; updateSettings and a cancelled load also write it.
	 */
	public static boolean musicEnabled = true;
	// 音乐是否开启
	public boolean musicOn;
	// 默认的音效设置
	public static boolean defaultSound = true;
	// 音效是否开启
	public boolean soundOn;
	// 默认的振动设置
	public static boolean defaultVibration = true;
	// 振动是否开启
	public boolean vibrationOn;
	/**
	 * When set, openConnection sends every request to this host and carries the original host in
	 * an X-Online-Host header.
	 */
	public static String proxyHost;
	/**
	 * Seeded from the clock, so randomInt gives a different sequence on each run.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	// 状态是否已更新
	private boolean stateChanged;
	// 选中的设置项
	public int settingIndex;
	// 是否清记录
	public boolean confirmClear;
	// 是否有错误
	private boolean hasError;
	// 是否询问退出
	public boolean confirmExit = false;
	// 显示帮助
	public boolean showingHelp;
	// 没有保存的数据
	public boolean noSaveData = false;
	// 游戏暂停
	private boolean paused;
	// 询问重新开始新游戏
	public boolean confirmNewGame = false;
	// 显示设置
	public boolean showingSettings = false;
	// 开始时间
	private long startTime;
	/**
	 * Screen kind: 0 splash, 1 title, 3 loading, 4 in-game menu. paint, update, release and
	 * isBlocking all switch on it, and any other value makes paint and update do nothing.
	 */
	public byte kind;
	// 用户代理
	public static String userAgent;

	static {
		// Static initialisers run in textual order, so font is already set here. Game.screenHeight
		// is read only once, when this class initialises, so a later change of screen height does
		// not reach rowsPerPage.
		commandQueue = new Vector();
		// Worked example for a 14-pixel font: dialogueMinHeight = 2*14 + 1*2 + 8 = 38. On a
		// 208-pixel-high screen, rowsPerPage = (208 - 8 + 2) / 16 = 12 lines per page.
		dialogueRows = 2;
		// 对话框高度 = dialogueRows行文字 + 行间距 + 内边距 + 框边
		dialogueMinHeight = (short)(dialogueRows *font.getHeight() + (dialogueRows-1) *2 + 4 + 4 + 0 + 0);
		// 每页显示数目=(屏高-内边距-框边+2)/每行高度
		rowsPerPage = (byte) ((Game.screenHeight - 4 - 4 - 0 - 0 + 2) / (font
			.getHeight() + 2));
	}
/**
 * 创建界面
 * @param kind 界面类型
 */
	public GameScreen(byte kind) {
		// owner is captured from Game.game at construction, so a screen always acts on the Game
		// that was current when it was built.
		this.kind = kind;
		owner = Game.game;
		switch (kind) {
		case 0:
			try {
				logoImage = Image.createImage("/logo.png");
			} catch (Exception ex) {
			}
			// Start of the splash timeline; updateSplash and drawSplash measure their 1000, 3000
			// and 4100 ms thresholds from it.
			startTime = System.currentTimeMillis();
			break;
		// Images are loaded only when their static field is null, so every title screen shares
		// them, and an image freed by the in-game menu is reloaded here. A failed load leaves the
		// later images unset. Both paths end in break, so control never falls into case 4.
		case 1:
			// 初始化
			Game.loadResources();
			try {
				if (splashImage == null) {
					splashImage = Image.createImage("/splash.png");
				}
				if (backgroundImage == null) {
					backgroundImage = Image.createImage("/menubk.png");
				}
				if (frameImage == null) {
					frameImage = Image.createImage("/menuframe.png");
				}
				buttons = Game.game.getSpriteSheet("buttons");
				break;
			} catch (Exception e) {
				break;
			}
		case 4:
			try {
				if (backgroundImage == null) {
					backgroundImage = Image.createImage("/menubk.png");
				}
				if (frameImage == null) {
					frameImage = Image.createImage("/menuframe.png");
				}
			} catch (Exception ex) {
			}
			// The in-game menu counts from 1, so index 1 selects its first item.
			selectedIndex = 1;
			break;
		default:
			break;
		}
	}
/**
 * 检查数据块的和
 * @param data
 * @return
 */
	private static short checksum(byte[] data) {
		// XORs the even-indexed bytes into high and the odd-indexed bytes into low; the last byte
		// of an odd-length array goes into high. For example, {1, 2, 3} gives high = 1 ^ 3 = 2 and
		// low = 2, so the result is 0x0202. parseMap accepts a package only when the whole result
		// is 0.
		byte high = 0, low = 0;
		for (int i = 0; i < data.length; i += 2) {
			if (i < data.length - 1) {
				high ^= data[i];
				low ^= data[i + 1];
			} else {
				high ^= data[i];
			}
		}
		return (short) (high << 8 | low & 0xff);
	}
/**
 * 选项移动算法
 * @param left 是否也响应左右键
 * @param optionCount
 * @param settings
 * @return
 */
	private boolean moveSelection(boolean left, int optionCount, boolean settings) {
		// Key 0 (and key 2 when left is true) steps back, and key 1 (and key 3) steps forward,
		// both wrapping. For example, with 6 options, index 0 goes back to 5 and index 5 goes
		// forward to 0. The settings flag decides whether settingIndex or selectedIndex is
		// written, and the true result tells callers to skip their other key handling for this
		// update.
		int index = settings ? settingIndex : selectedIndex;
		if (Game.isKeyPressed(0, true)
			|| left && Game.isKeyPressed(2, true)) {
			index--;
			if (index < 0) {
				index = optionCount - 1;
			}
			if (settings) {
				settingIndex = index;
			} else {
				selectedIndex = index;
			}
			return true;
		} else if (Game.isKeyPressed(1, true)
			|| left && Game.isKeyPressed(3, true)) {
			index++;
			if (index >= optionCount) {
				index = 0;
			}
			if (settings) {
				settingIndex = index;
			} else {
				selectedIndex = index;
			}
			return true;
		} else {
			return false;
		}
	}

	/** 释放资源 */
	public final void release() {
		// For a loading screen, clearing worker makes the running thread fail its worker ==
		// currentThread checks, so it gives up at its next check without storing data or closing
		// the screen.
		switch (kind) {
		case 0:
			logoImage = null;
			break;
		case 1:
			break;
		case 3:
			worker = null;
			break;
		default:
		}
	}

	/**
	 * 从服务端下载数据
	 * 
	 * @param mapId
	 *            要下载的地图ID
	 * @param bigMapId
	 *            本地已有数据的地图ID
	 * @param data
	 *            数据
	 * @return 是否成功
	 */
	private boolean fetchData(short mapId, short bigMapId, byte[] data) {
		// Two phases: first find the server address if none is cached yet, then post the request
		// and install the reply. Every failure ends up in the catch blocks below, which set
		// errorMessage, hasError and stateChanged and return false.
		try {
			// 获取服务器地址
			if (serverAddress == null) {
				HttpConnection conn = openConnection(
					"http://resolver.example:7000/wans/resolve2?an=DavinciCode1.0&mt=NK-60&pt=http");
				DataInputStream dis = null;
				try {
					// The address comes from a response header; when the header is absent, the
					// trimmed UTF-8 body is used instead. Both 200 and a temporary-redirect status
					// are accepted.
					conn.setRequestMethod(HttpConnection.GET);
					int code = conn.getResponseCode();
					if (code == HttpConnection.HTTP_OK
						|| code == HttpConnection.HTTP_MOVED_TEMP) {
						// 提取地址
						serverAddress = conn.getHeaderField("wansaddr");
						if (serverAddress == null) {
							dis = conn.openDataInputStream();
							byte[] bytes = readAll(dis);
							dis.close();
							serverAddress = new String(bytes, "UTF-8").trim();
						}
					}
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
					} catch (Throwable t) {
					}
					try {
						conn.close();
					} catch (Throwable t) {
					}
				}
			}
			// Still null means neither the header nor the body gave an address, or the resolve
			// status was not accepted.
			if (serverAddress == null) {
				throw new Exception("服务器忙，请稍后重试。");
			}
			// 连接服务器
			if (worker != Thread.currentThread()) {
				// A replaced or cleared worker means the screen was cancelled. Returning true
				// without setting hasError lets run() reach its own worker check and stop quietly.
				return true;
			}
			HttpConnection conn = openConnection(serverAddress + mapId
				+ "&version=900");
			DataInputStream dis = null;

			try {
				// Request body: the int session id, then either the short bigMapId followed by the
				// local save bytes, or the short -1 when there is no local data.
				conn.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos = conn.openDataOutputStream();
				// 发送查询请求
				dos.writeInt(sessionId);
				if (data != null) {
					dos.writeShort(bigMapId);
					dos.write(data);
				} else {
					dos.writeShort(-1);
				}
				dos.close();
				// Any status outside 200 to 299 becomes an exception carrying the user-facing busy
				// message.
				int code = conn.getResponseCode();
				if (code < HttpConnection.HTTP_OK
					|| code >= 300) {
					throw new Exception("服务器忙，请稍后重试。");
				}
				dis = conn.openDataInputStream();
				// 获取会话ID
				int sid = dis.readInt();
				byte[] bytes = readAll(dis);
				dis.close();
				// 解析下载的数据
				parseMap(bytes);
				// The new session id is stored only after parseMap succeeded, so a corrupt reply
				// keeps the old id.
				sessionId = sid;
				Game.resetInput();
				// The user can cancel while the reply is being parsed; in that case nothing is
				// written to storage.
				if (worker != Thread.currentThread()) {
					return true;
				}
				// Stage 1 makes drawLoading show the saving message, and stateChanged makes the
				// next update request that repaint.
				loadStage = 1;
				stateChanged = true;
				// Hands over the four buffers that parseMap just filled; a false result is
				// reported as a storage-space error.
				if (!Game
					.storeData(rawData, recordNames, loadedObjects, saveData)) {
					throw new Exception(
						"数据安装失败，可能是存储空间不足，请删除部分程序后再试。");
				}
				return true;
			} finally {
				// Runs whether or not the download succeeded, so the parsed package arrays are
				// never left referenced by the screen.
				rawData = null;
				recordNames = null;
				loadedObjects = null;
				saveData = null;
				try {
					if (dis != null) {
						dis.close();
					}
				} catch (Throwable t) {
				}
				try {
					conn.close();
				} catch (Throwable t) {
				}
			}
		} catch (IOException ex) {
			// IOException text is never shown to the user; the generic busy message replaces it.
			// Other exceptions, including those thrown here with user-facing text, show their own
			// message, with the busy message as a fallback when it is null.
			errorMessage = "服务器忙，请稍后重试。";
			hasError = true;
			stateChanged = true;
			return false;
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			if (errorMessage == null) {
				errorMessage = "服务器忙，请稍后重试。";
			}
			hasError = true;
			stateChanged = true;
			return false;
		}
	}

	/**
	 * 绘制屏幕对象
	 * 
	 * @param g
	 */
	public final void paint(Graphics g) {
		// Kinds without a branch here, such as 2, paint nothing.
		switch (kind) {
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawTitle(g);
			break;
		case 3:
			drawLoading(g);
			break;
		case 4:
			drawMenu(g);
		}
	}

	/**
	 * 绘制边框
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (gridImage == null) {
			try {
				gridImage = Image.createImage("/grid.png");
			} catch (Exception ex) {
			}
		}
		// Draws two one-pixel borders, grey outside and black inside, so the grid fill begins 2
		// pixels in from every edge.
		g.setColor(0x666666);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0x000000);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		if (gridImage == null) {
			return;
		}

		// The current clip is saved and narrowed to the frame's interior so the last row and
		// column of tiles are cut at the border, then restored for the caller. For example, a
		// 90-pixel-wide frame with a 16-pixel tile places tiles at x+2, 18, 34, 50, 66 and 82, and
		// the last one is cut off at x+88.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g
			.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x + 2, y + 2, width - 4, height - 4);
		for (int left = x + 2; left < x + width - 2; left += gridImage
			.getWidth()) {
			for (int top = y + 2; top < y + height - 2; top += gridImage
				.getHeight()) {
				g.drawImage(gridImage, left, top, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * 绘制软键文字
	 * 
	 * @param g
	 * @param left
	 * @param right
	 */
	private static void drawButtons(Graphics g, String left, String right) {
		// The label strings are only tested for null: frame 0 is drawn bottom-left and frame 1
		// bottom-right, and the text itself is never drawn here.
		if (buttons == null) {
			return;
		}
		if (left != null) {
			buttons.drawFrame(g, 0, 0, Game.screenHeight - buttons.frameHeight);
		}
		if (right != null) {
			buttons.drawFrame(g, 1, Game.screenWidth - buttons.frameWidth,
				Game.screenHeight - buttons.frameHeight);
		}
	}

	/**
	 * 绘制菜单列表
	 * 
	 * @param g
	 */
	private void drawMenu(Graphics g) {
		// Earlier drawing may have narrowed the clip, so it is reset to the full screen first.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		// Overlays are checked in the same order that updateMenu checks them, so the dialog on
		// screen is always the one receiving keys.
		if (showingSettings) {
			// 设置界面
			drawSettings(g);
		} else if (showingHelp) {
			// 帮助界面
			drawHelp(g);
		} else if (confirmExit) {
			// 是否退出显示
			drawDialog(g, "退出游戏", "此操作将退出游戏操作界面，是否继续？", false);
			drawButtons(g, "确认", "取消");
		} else if (finished) {
			// Nothing is drawn; updateMenu closes the screen on its next call.
			return;
		} else {
			// Four background strips are stacked and centred vertically by the background height,
			// while each row steps down by the frame image's height. The text sits 6 pixels below
			// each row's top.
			int backWidth = backgroundImage.getWidth(), 
				backHeight = backgroundImage.getHeight();
			int menux = (Game.screenWidth - backWidth) / 2;
			int menuy = (Game.screenHeight - (backHeight * 4)) / 2;
			for (int i = 0; i < 4; i++) {
				g.drawImage(backgroundImage, menux, (menuy) + frameImage.getHeight() * i, 0);
				String msg = mainMenuItems[i];
				int textWidth = font.stringWidth(msg);
				g.setFont(font);
				g.setColor(0xffffff);
				g.drawString(msg, (Game.screenWidth - textWidth) / 2, menuy
					+ frameImage.getHeight() * i + 6, Graphics.LEFT
					| Graphics.TOP);
				if ((i + 1) == selectedIndex) {
					g.drawImage(frameImage, menux, (menuy) + frameImage.getHeight() * i, 0);
				}
			}
			drawButtons(g, "确认", "取消");
		}
	}

	/**
	 * 绘制帮助信息
	 * 
	 * @param g
	 */
	private void drawHelp(Graphics g) {
		// musicOn is reused as the help-or-about flag set by loadHelp. The heading is centred
		// using the width of "帮助" for both titles, which have the same length.
		drawFrame(g, 0, 0, Game.screenWidth - 0 - 0, Game.screenHeight - 0 - 0);
		// 绘制表头
		int menuTop = 0;
		g.setFont(font);
		drawShadowText(g, musicOn ? "帮助" : "关于", Game.screenWidth / 2
			- font.stringWidth("帮助") / 2, menuTop + 4, 0xffff33);
		int y = menuTop + 4 + (font.getHeight() + 2);
		// 绘制分隔线
		g.setColor(0xcc99cc);
		g.drawLine(4, y, Game.screenWidth - 4 - 0, y);
		y += 4;
		// 绘制菜单项
		for (int i = scrollOffset; i < scrollOffset + visibleRows
			&& i < helpLines.length; i++) {
			drawShadowText(g, helpLines[i], 4, y, 0xffff33);
			y += font.getHeight() + 2;
		}
		// 绘制方向键指示图
		drawArrows(g, Game.screenWidth / 2 - 5, Game.screenHeight - 16,
			scrollOffset > 0, scrollOffset + visibleRows < helpLines.length);
		// 绘制右软键
		drawButtons(g, null, "返回");
	}

	/**
	 * 绘制下载对话框
	 * 
	 * @param g
	 */
	private void drawLoading(Graphics g) {
		int screenWidth = Game.screenWidth, screenHeight = Game.screenHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Only the download stage offers a cancel key; the saving and loading stages show no soft
		// key. An error replaces the progress message with errorMessage and a confirm key.
		if (!hasError) {
			if (loadStage == 0) {
				// 下载
				drawDialog(g, "请稍候", "正在下载数据...", false);
				drawButtons(g, null, "取消");
			} else if (loadStage == 1) {
				// 保存数据，与处理文件
				drawDialog(g, "请稍候", "正在保存数据...", false);
			} else {
				// 载入数据
				drawDialog(g, "请稍候", "正在载入...", false);
			}
		} else {
			drawDialog(g, "提示", errorMessage, false);
			drawButtons(g, "确认", null);
		}
	}

	/**
	 * 绘制启动标志
	 * 
	 * @param g
	 */
	private void drawSplash(Graphics g) {
		// Phases 0 and 1 draw on white and phase 2 on black. The logo field holds a different
		// image in each phase, because updateSplash replaces it.
		g.setColor((splashPhase == 2) ? 0x000000 : 0xffffff);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		if (logoImage == null) {
			return;
		}
		if (splashPhase < 2) {
			// 绘制
			g.drawImage(logoImage,
				(Game.screenWidth - logoImage.getWidth()) / 2,
				(Game.screenHeight - logoImage.getHeight()) / 2, Graphics.LEFT
					| Graphics.TOP);
		} else if (splashPhase == 2) {
			long time = System.currentTimeMillis();
			// Time elapsed since the 3000 ms mark at which phase 2 began. Once it reaches 1100
			// (4100 ms after start), the logo is dropped, the loading text is painted and the
			// phase becomes 3. The screen therefore moves on only after paint has run this branch.
			time = time - startTime - 3000;
			g.drawImage(logoImage,
				(Game.screenWidth - logoImage.getWidth()) / 2,
				(Game.screenHeight - logoImage.getHeight()) / 2, Graphics.LEFT
					| Graphics.TOP);
			if (time >= 1100) {
				logoImage = null;
				g.setColor(0);
				g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				g.setColor(0xff0000);
				g.setFont(font);
				g.drawString("正在载入，请稍候...", Game.screenWidth / 2,
					(Game.screenHeight - font.getHeight()) / 2, Graphics.TOP
						| Graphics.HCENTER);
				splashPhase = 3;
			}
		}
	}

	/**
	 * 绘制标题
	 * 
	 * @param g
	 */
	private void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (splashImage != null) {
			// The title picture is centred on screen; the one-line menu sits 5 pixels above the
			// bottom edge, its frame drawn over its background.
			int splashY = (Game.screenHeight - splashImage.getHeight()) / 2;
			g.drawImage(splashImage,
				(Game.screenWidth - splashImage.getWidth()) / 2, splashY,
				Graphics.LEFT | Graphics.TOP);
		}
		g.drawImage(backgroundImage,
			(Game.screenWidth - backgroundImage.getWidth()) / 2,
			Game.screenHeight - backgroundImage.getHeight() - 5, 0);
		g.drawImage(frameImage,
			(Game.screenWidth - backgroundImage.getWidth()) / 2,
			Game.screenHeight - backgroundImage.getHeight() - 5, 0);
		// The title shows only the selected item, cycled with moveSelection over all six menuItems
		// entries.
		String msg = menuItems[selectedIndex];
		int startX = (Game.screenWidth - font.stringWidth(msg)) / 2;
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(msg, startX, Game.screenHeight - backgroundImage.getHeight(), Graphics.LEFT
			| Graphics.TOP);
		// Overlays are checked in the same order as in updateTitle. With no overlay, only the
		// confirm key is shown.
		if (showingSettings) {
			drawSettings(g);
		} else if (showingHelp) {
			drawHelp(g);
		} else if (confirmNewGame) {
			drawDialog(g, "开始游戏", "此操作将删除所有存盘数据，确认？", false);
			drawButtons(g, "确认", "取消");
		} else if (noSaveData) {
			drawDialog(g, "读取进度", "没有存盘数据！", false);
			drawButtons(g, "确认", null);
		} else if (confirmClear) {
			drawDialog(g, "清除", "此操作将删除下载数据，确认？", false);
			drawButtons(g, "确认", "取消");
		} else {
			drawButtons(g, "确认", null);
		}
	}

	/**
	 * 绘制对话框
	 * 
	 * @param g
	 * @param title
	 *            标题
	 * @param text
	 *            消息文字
	 * @param bottom
	 *            是否贴底显示（否则垂直居中）
	 * @return 对话框顶部的Y位置
	 */
	private static int drawDialog(Graphics g, String title, String text,
		boolean bottom) {
		return drawWrappedText(g, title, text, bottom, true, 0, 0, 0, 0, 100);
	}

	/**
	 * 绘制自动换行的文本
	 * 
	 * @param g
	 * @param title
	 *            标题
	 * @param text
	 *            文本内容
	 * @param bottom
	 *            是否贴底显示（否则垂直居中）
	 * @param autoWidth
	 *            是否按内容自动调整宽度
	 * @param pad
	 *            左侧额外填充
	 * @param exPad
	 *            右侧额外填充
	 * @param minHeight
	 *            最小高度
	 * @param scrollY
	 *            从第几行开始显示内容
	 * @param visibleRows
	 *            显示的行数
	 * @return 高16位：下一行索引，当为0时表示没有剩余的行；低16位：对话框顶部的Y位置
	 */
	private static int drawWrappedText(Graphics g, String title, String text,
		boolean bottom, boolean autoWidth, int pad, int exPad, int minHeight,
		int scrollY, int visibleRows) {
		// 计算宽度
		int innerWidth = Game.screenWidth - 4 - 0 - 4 - 0 - pad - exPad;
		// Wrap width is the screen width minus 8 pixels of border and padding and minus both side
		// pads; drawCommand reserves 24 pixels on one side for a portrait.
		String[] lines = wrapText(text, font, innerWidth);
		// 计算对话框高度
		int width = 0;
		// Number of lines shown from scrollY. For example, with 5 lines and visibleRows 2, scrollY
		// 2 shows 2 lines (since 4 < 5) and scrollY 4 shows the single remaining line.
		int lineCount = scrollY + visibleRows < lines.length ? visibleRows
			: lines.length - scrollY;
		// The box is as wide as the widest visible line or the title, plus 8 pixels of padding and
		// both pads. Without autoWidth the box spans the full screen width from x = 0.
		if (autoWidth) {
			for (int i = scrollY; i < scrollY + lineCount; i++) {
				String line = lines[i];
				int textWidth = font.stringWidth(line);
				if (textWidth > width) {
					width = textWidth;
				}
			}
			if (title != null) {
				int textWidth = font.stringWidth(title);
				if (textWidth > width) {
					width = textWidth;
				}
			}
			width += pad + exPad + 4 + 0 + 4 + 0;
		} else {
			width = Game.screenWidth;
		}
		// Height is the line heights plus 2 pixels between lines plus 8 of padding, plus font
		// height + 6 for a title row (2 below the title and 4 below the separator). For example, a
		// 14-pixel font with 3 lines and a title gives 42 + 4 + 8 + 20 = 74, raised to minHeight
		// if it is smaller.
		int height = lineCount * font.getHeight() + (lineCount - 1) * 2 + 4
			+ 4 + 0 + 0;
		if (title != null) {
			height += font.getHeight() + 6;
		}
		if (height < minHeight) {
			height = minHeight;
		}
		int x = autoWidth ? (Game.screenWidth - width) / 2 : 0;
		// bottom docks the box to the screen's lower edge; otherwise halving y centres it
		// vertically.
		int y = Game.screenHeight - height;
		if (!bottom) {
			y /= 2;
		}
		// 绘制对话框
		if (g != null) {
			drawFrame(g, x + 0, y + 0, width - 0 - 0, height - 0 - 0);
		}
		int _contentX = x + 0 + 4 + pad;
		int _contentY = y + 0 + 4;
		if (g != null) {
			// 绘制消息
			g.setFont(font);
		}
		if (title != null) {
			if (g != null) {
				// The title is centred over the area between the two pads, not over the whole
				// screen.
				drawShadowText(g, title,
					(Game.screenWidth + pad - exPad - font.stringWidth(title)) / 2, _contentY, 0xffff33);
			}
			_contentY += font.getHeight() + 2;
			if (g != null) {
				g.setColor(0xcc99cc);
				g.drawLine(_contentX, _contentY, x + width - exPad - 4 - 0, _contentY);
			}
			_contentY += 4;
		}
		for (int i = scrollY; i < scrollY + lineCount; i++) {
			if (g != null) {
				drawShadowText(g, lines[i], _contentX, _contentY, 0xffff33);
			}
			_contentY += font.getHeight() + 2;
		}
		if (scrollY + lineCount < lines.length) {
			return ((scrollY + lineCount) << 16) | y;
		} else {
			return y;
		}
	}

	/**
	 * 绘制方向键指示图
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param up
	 *            指示可以向上滚屏
	 * @param down
	 *            指示可以向下滚屏
	 */
	private static void drawArrows(Graphics g, int x, int y, boolean up,
		boolean down) {
		// Up and down use frames 2 and 3 of the buttons sheet, 2 and 9 pixels below y. Nothing is
		// drawn while the sheet is not loaded.
		if (buttons == null) {
			return;
		}
		if (up) {
			buttons.drawFrame(g, 2, x, y + 2);
		}
		if (down) {
			buttons.drawFrame(g, 3, x, y + 9);
		}
	}

	/**
	 * 绘制设置项
	 * 
	 * @param g
	 */
	private void drawSettings(Graphics g) {
		// 计算表格高度
		int height = 2 * font.getHeight() + 0 + 6 + 4 + 4 + 0 + 0;
		// 绘制表格
		int y = (Game.screenHeight - height) / 2;
		// The box holds a heading and one row: two font heights plus 6 pixels of heading spacing
		// plus 8 of padding. It spans the full width and is centred vertically.
		drawFrame(g, 0, y + 0, Game.screenWidth - 0 - 0, height - 0 - 0);
		// 绘制表头
		y += 0 + 4;
		g.setFont(font);
		drawShadowText(g, "游戏设置", 
			Game.screenWidth / 2 - font.stringWidth("游戏设置") / 2, y, 0xffff33);
		y += font.getHeight() + 2;
		// 绘制分隔线
		g.setColor(0xcc99cc);
		g.drawLine(4, y, Game.screenWidth - 4 - 0, y);
		y += 4;
		// 绘制菜单项
		int x = 19;
		// 遍历所有菜单项
		for (int i = 0; i < 1; i++) {
			String label = "";
			// The selected row is drawn orange-red and the others yellow; with a single row, that
			// row is always selected.
			int color = settingIndex == i ? 0xff3300 : 0xffff33;
			// Difficulty values 0, 1 and 2 show as low, medium and high; any other value would
			// leave an empty slot between the brackets.
			switch (menuKinds[i]) {
			case 0:
				label = "音乐：< " + (musicOn ? "开" : "关") + " >";
				break;
			case 1:
				label = "音效：< " + (soundOn ? "开" : "关") + " >";
				break;
			case 2:
				label = "振动：< " + (vibrationOn ? "开" : "关") + " >";
				break;
			case 3:
				label = "难度：< ";
				if (difficulty == 0) {
					label += "低";
				} else if (difficulty == 1) {
					label += "中";
				} else if (difficulty == 2) {
					label += "高";
				}
				label += " >";
				break;
			default:
				break;
			}
			drawShadowText(g, label, x, y, color);
			y += font.getHeight() + 2;
		}
		// 绘制软键
		drawButtons(g, "确认", "取消");
	}

	/**
	 * 绘制阴影文字
	 * 
	 * @param g
	 * @param str
	 * @param x
	 * @param y
	 * @param color
	 *            颜色
	 */
	public static void drawShadowText(Graphics g, String str, int x, int y,
		int color) {
		// A black copy is drawn 1 pixel down and to the right first, then the coloured text on
		// top. The Graphics colour is left set to color afterwards.
		g.setColor(0);
		g.drawString(str, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(color);
		g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 执行队首命令
	 * 
	 * @return 是否有命令正在执行
	 */
	public static boolean processCommands() {
		// 判断是否有命令
		if (commandQueue.size() == 0) {
			return false;
		}
		// 执行第一条命令
		Object[] command = (Object[]) commandQueue.elementAt(0);
		// Each entry is an Object array whose element 0 is a Byte command code and whose last
		// element is the Integer counter added by enqueueCommand. Only the head entry is stepped
		// per call, and it leaves the queue only when its case decides it is done. The method
		// returns true while a command is active and false only for an empty queue or a finished
		// ending.
		switch ((Byte) command[0]) {
		case 6: {
			// 0-命令
			// 1-地图ID
			// 2-精灵过图后的X
			// 3-精灵过图后的Y
			// 移除当前命令
			commandQueue.removeElementAt(0);
			// The map change removes itself before doing any work, then resets every active
			// GridChaser in sprite slots 11 to 20 and unloads sprites.
			Game.nextCommand();
			for (int i = 11; i <= 20; i++) {
				if (Game.game.sprites[i] != null
					&& Game.game.sprites[i].active) {
					if (Game.game.sprites[i] instanceof GridChaser) {
						GridChaser guard = (GridChaser) Game.game.sprites[i];
						guard.resetState();
					}
				}
			}
			Game.game.unloadSprites();
			// 判断是否需要载入小地图数据
			short mapId = (Short) command[1];
			// mapId keeps the map number in bits 4 to 15 and level flags in the low 4 bits (run()
			// applies levelData & 0xf). For example, 0x0C83 is map 0xC8 with flags 3, and newMap
			// compares only the map number with currentMap.
			boolean newMap = ((mapId >> 4) & 0xfff) != Game.game.currentMap;
			byte tileX = (Byte) command[2];
			byte tileY = (Byte) command[3];
			Game.levelData = mapId;
			Sprite hero = Game.game.sprites[0];
			// Puts the hero's feet on the bottom of tile row tileY. For example, tileHeight 16,
			// tileY 4 and a 24-pixel frame give y = 16*5 - 24 = 56.
			hero.setDirection(hero.facing, true);
			hero.setPosition(Game.game.tileWidth * tileX, Game.game.tileHeight
				* (tileY + 1) - hero.getFrameHeight());
			if (newMap) {
				// 保存上一地图
				if (!Game.game.saveGame()) {
					enqueueCommand(new Object[] { new Byte((byte) 2),
						"存盘失败，存储空间可能不足。", new Byte((byte) -1) });
					return true;
				}
			}
			// On the same map, a loading screen with task 1 rebuilds it from the package;
			// loadStage 2 means no download and no cancel. On a new map, a title screen and then a
			// loading screen with task 0 are pushed in that order.
			if (!newMap) {
				GameScreen gs = new GameScreen((byte)3);
				gs.setLoadTask();
				Game.game.setScreen(gs, true);
			} else {
				// 加载、解析数据
				Game.game.resetView();
				Game.game.clearStack();
				if (Game.isLevelLoaded((short) ((Game.levelData >> 4) & 0xfff))) {
					Game.setState((byte) 2);
				}
				Game.game.setScreen(new GameScreen((byte)1), true);
				Game.game.setScreen(new GameScreen((byte)3), true);
			}
			break;
		}
		case 9: {
			// 0-命令
			// 1-程序计数
			int tick = (Integer) command[1];
			command[1] = new Integer(tick + 1);
			if (tick > 5) {
				commandQueue.removeElementAt(0);
				Game.nextCommand();
			}
			break;
		}
		case 8: {
			// 0-命令
			// 1-文字
			// 2-数目
			// 3-执行累计时间
			byte optionCount = (Byte) command[2];
			// 检测按键以控制选项
			for (byte i = 0; i < optionCount; i++) {
				// Key code 12 + i picks option i, and break stops at the first pressed option.
				if (Game.isKeyPressed(12 + i, true)) {
					selectedCommand = i;
					commandQueue.removeElementAt(0);
					Game.nextCommand();
					break;
				}
			}
			// 翻到下一页
			int scroll = (Integer) command[3];
			// The scroll word keeps a tick counter in bits 0 to 15 (used by case 2), the next line
			// index in bits 16 to 23 (written by drawCommand) and the first line to show in bits
			// 24 and up. Confirm copies the next index into the top byte. For example, 5 lines
			// shown 2 per page give a next index of 2, then 4. A choice does not end on confirm at
			// its last page; only an option key ends it.
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				int scrollPage = (scroll >> 16) & 0xff;
				if (scrollPage != 0) {
					scroll = (scroll & 0xffffff) | ((scrollPage) << 24);
				}
			} else {
				// With no relevant key this step, the frame is not redrawn.
				Game.game.needsRepaint = false;
			}
			command[3] = new Integer(scroll);
			break;
		}
		case 1: {
			// 0-命令
			// 1-头像精灵ID
			// 2-对话
			// 3-右侧停靠
			// 4-执行累计时间
			int scroll = (Integer) command[4];
			// 是否跳过下一页
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				// Confirm on the last page (next index 0) ends the dialogue; otherwise it turns to
				// the next page.
				int scrollPage = (scroll >> 16) & 0xff;
				if (scrollPage == 0) {
					commandQueue.removeElementAt(0);
					Game.nextCommand();
				} else {
					scroll = (scroll & 0xffffff) | ((scrollPage) << 24);
				}
			} else {
				Game.game.needsRepaint = false;
			}
			command[4] = new Integer(scroll);
			break;
		}
		case 2: {
			// 0-命令
			// 1-对话
			// 2-滞留时间（秒）
			// 3-执行累计时间 | 滚动条
			byte sec = (Byte) command[2];
			int scroll = (Integer) command[3];
			// A duration of -1 waits for a key only. Otherwise the low 16 bits count steps, and
			// the message ends when steps times tickMillis exceed sec*1000. For example,
			// tickMillis 100 and sec 2 end it when the count read is 21.
			if (sec != -1) {
				// 是否超时
				int now = scroll & 0xffff;
				if (now * Game.tickMillis > sec * 1000) {
					commandQueue.removeElementAt(0);
					Game.nextCommand();
					break;
				}
				// Only the low 16 bits are bumped, keeping the page bits above them.
				scroll = (scroll & 0xffff0000) | (now + 1);
			}
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				int scrollPage = (scroll >> 16) & 0xff;
				if (scrollPage == 0) {
					commandQueue.removeElementAt(0);
					Game.nextCommand();
				} else {
					scroll = (scroll & 0xffffff) | ((scrollPage) << 24);
				}
			} else {
				Game.game.needsRepaint = false;
			}
			command[3] = new Integer(scroll);
			break;
		}
		case 4: {
			// 0-命令
			// 1-精灵ID
			// 2-方向
			// 3-格数
			// 4-是否执行加入动作
			// 5-执行累计时间
			Sprite sprite = Game.game.sprites[(Byte) command[1]];
			byte direction = (Byte) command[2];
			byte distance = (Byte) command[3];
			boolean join = (Boolean) command[4];

			int time = (Integer) command[5];
			int stepX = distance * Game.game.tileWidth;
			int stepY = distance * Game.game.tileHeight;
			// Type 2 sprites jump the whole distance in one step, on both axes at once: direction
			// 0 gives (+x, -y), 1 gives (+x, +y), 2 gives (-x, +y) and 3 gives (-x, -y). The
			// command then ends at once.
			if (sprite.type == 2) {
				// 类型2的精灵直接平移
				switch (direction) {
				case 0:
					sprite.translate(stepX, -stepY);
					break;
				case 1:
					sprite.translate(stepX, stepY);
					break;
				case 2:
					sprite.translate(-stepX, stepY);
					break;
				case 3:
					sprite.translate(-stepX, -stepY);
					break;
				default:
					break;
				}
				// 跳过动画
				commandQueue.removeElementAt(0);
				Game.nextCommand();
			} else {
				// 其他精灵缓速移动，计算总移动tick数
				if (time == 0) {
					// The counter starts at 0 from enqueueCommand, which marks the first call;
					// that call sets the step count to 1 + stepY / speed. For example, tileHeight
					// 16, distance 3 and speed 4 give 13 moving steps, and the command ends on the
					// fourteenth call. Each step moves by speed pixels: right for 1, left for 3,
					// down for 2, up for 0.
					time = 1 + stepY / sprite.speed;
				} else {
					time--;
				}
				command[5] = new Integer(time);
				// 是否仍在移动
				if (time > 0) {
					sprite.setDirection(direction, false);
					sprite.move(direction == 1 ? sprite.speed : direction == 3 ? -sprite.speed : 0,
						direction == 2 ? sprite.speed : direction == 0 ? -sprite.speed : 0);
					if (join) {
						Game.game.addSprite(sprite, false);
					}
				} else {
					// 移动完成
					commandQueue.removeElementAt(0);
					Game.nextCommand();
				}
			}
			break;
		}
		case 7: {
			// 0-命令
			// 1-精灵ID
			Sprite sprite = Game.game.sprites[(Byte) command[1]];
			// 加入精灵
			if (!Game.game.addSprite(sprite, false)) {
				commandQueue.removeElementAt(0);
				Game.nextCommand();
			}
			break;
		}
		case 5: {
			// 0-命令
			// 1-精灵ID
			// 2-调用次数 i
			Sprite sprite = Game.game.sprites[(Byte) command[1]];
			// Turns the sprite a quarter clockwise per step (up, right, down, left) for four
			// steps, which is one full turn. The fifth call removes the command.
			int i = (Integer) command[2];
			if (i < 4) {
				int dir = 0;
				switch (sprite.facing) {
				case GridChaser.DIRECTION_UP:
					dir = GridChaser.DIRECTION_RIGHT;
					break;
				case GridChaser.DIRECTION_RIGHT:
					dir = GridChaser.DIRECTION_DOWN;
					break;
				case GridChaser.DIRECTION_LEFT:
					dir = GridChaser.DIRECTION_UP;
					break;
				default:
					dir = GridChaser.DIRECTION_LEFT;
					break;
				}
				sprite.setDirection((byte) dir, true);
				command[2] = new Integer(i + 1);
				break;
			}
			// 移除当前命令
			commandQueue.removeElementAt(0);
			Game.nextCommand();
			break;
		}
		case 11: {
			// 0-命令
			// 1-是否为淡入
			// 2-执行累计时间
			int count = (Integer) command[2];
			// The counter read runs from 0 to 5, and drawCommand turns it into overlay alpha. The
			// command ends on the sixth step, when the count read is 5.
			command[2] = new Integer(count + 1);
			if (count >= 5) {
				commandQueue.removeElementAt(0);
				Game.nextCommand();
			}
			break;
		}
		case 3: {
			// 0-命令
			// 1-X位置
			// 2-Y位置
			int x = (Byte) command[1] * Game.game.tileWidth;
			int y = (Byte) command[2] * Game.game.tileHeight;
			if (!Game.game.moveTo(x, y, false)) {
				// 已到达
				commandQueue.removeElementAt(0);
				Game.nextCommand();
			}
			break;
		}
		case 12:
			// Returns to the title: the title screen is pushed before clearStack, and this case
			// does not call Game.nextCommand.
			GameScreen title = new GameScreen((byte)1);
			Game.game.setScreen(title, true);
			Game.game.needsRepaint = true;
			commandQueue.removeElementAt(0);
			Game.game.clearStack();
			break;
		case 21:
			// Task 2 restarts the level through a loading screen, which resets guards and sprites.
			GameScreen loading = new GameScreen((byte)3);
			loading.setRestartTask();
			Game.game.setScreen(loading, true);
			commandQueue.removeElementAt(0);
			break;
		case 13:
			// 播放结束画面，计时结束后退出播放
			if (Game.elapsedTime == 0) {
				return true;
			} else {
				commandQueue.removeElementAt(0);
				return false;
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * 处理退出确认
	 */
	private void handleBack() {
		// Throughout this class, key codes 4 and 9 confirm and 10 cancels. Confirming here clears
		// the screen stack and returns to the title.
		if (Game.isKeyPressed(4, true)
			|| Game.isKeyPressed(9, true)) {
			confirmExit = false;
			Game.game.clearStack();
			Game.game.setScreen(new GameScreen((byte)1), true);
		} else if (Game.isKeyPressed(10, true)) {
			confirmExit = false;
		} else {
			Game.game.needsRepaint = false;
		}
	}

	/**
	 * 将文字自动换行
	 * 
	 * @param text
	 *            待转换的文字
	 * @param font
	 *            字体
	 * @param width
	 *            最大宽度
	 * @return 行数组
	 */
	private static String[] wrapText(String text, Font font, int width) {
		// Explicit '\n' breaks a line, and a '\r' just before it is dropped. Otherwise character
		// widths add up, and when the next character would overflow a non-empty line, the line
		// breaks before that character. For punctuation, i steps back one so the previous
		// character moves down with it. For example, with width 30 and 10-pixel characters, "ABC。"
		// wraps to "AB" and "C。". The curWidth != 0 test means a single character wider than the
		// limit still gets a line of its own.
		Vector lines = new Vector();
		int start = 0, curWidth = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			// 检测主动换行符
			char c = text.charAt(i);
			if (c == '\n') {
				if (i > 0 && text.charAt(i - 1) == '\r') {
					lines.addElement(text.substring(start, i - 1));
				} else {
					lines.addElement(text.substring(start, i));
				}
				start = i + 1;
				curWidth = 0;
				continue;
			}
			// 检测自动换行
			int charWidth = font.charWidth(c);
			if (curWidth != 0 && curWidth + charWidth > width) {
				// 避免标点行首，把前一个字符移动到下一行
				if (",.?:\"!;，。？：“”！；".indexOf(c) >= 0) {
					--i;
					charWidth = font.charWidth(text.charAt(i));
				}
				lines.addElement(text.substring(start, i));
				start = i;
				curWidth = charWidth;
			} else {
				curWidth += charWidth;
			}
		}
		// Remaining text is added only when it has width, so a trailing newline adds no empty line
		// and empty text gives an empty array.
		if (curWidth > 0) {
			lines.addElement(text.substring(start));
		}
		String[] res = new String[lines.size()];
		lines.copyInto(res);
		return res;
	}

	/** 屏幕是否为阻塞模式 */
	public final boolean isBlocking() {
		// Every kind blocks except 4; kind 9 blocks unless paused is set.
		switch (kind) {
		case 0:
		case 1:
		case 3:
			return true;
		case 4:
			return false;
		case 5:
		case 6:
		case 7:
		case 8:
			return true;
		case 9:
			return !paused;
		default:
		}
		return true;
	}

	/**
	 * 读取数据流
	 * 
	 * @param dis
	 * @return 读取得到的字节数据组，超过40000字节时返回null
	 * @throws IOException
	 */
	public static byte[] readAll(DataInputStream dis) throws IOException {
		// Reads in 256-byte chunks and gives up with null as soon as the running total reaches
		// 40000, so a body of exactly 40000 bytes is also rejected.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len, curLen = 0;
		byte[] temp = new byte[256];
		while ((len = dis.read(temp)) != -1) {
			curLen += len;
			if (curLen >= 40000) {
				return null;
			}
			bos.write(temp, 0, len);
		}
		byte[] buf = bos.toByteArray();
		bos.close();
		return buf;
	}

	/**
	 * 打开一个HTTP连接
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private static HttpConnection openConnection(String url) throws IOException {
		String endpoint = url;
		String host = null;
		if (proxyHost != null) {
			// 确定主机位置
			int hostEndPos = url.indexOf('/', 7);
			if (hostEndPos >= 0) {
				// 设置代理
				// http开头
				endpoint = url.substring(0, 7)
					+ proxyHost + url.substring(hostEndPos);
				host = url.substring(7, hostEndPos);
			}
		}
		// 打开连接
		HttpConnection conn = (HttpConnection) Connector
			.open(endpoint);
		if (host != null) {
			// 添加头
			conn.setRequestProperty("X-Online-Host", host);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		// These two headers are always set, along with User-Agent when userAgent is not null.
		conn.setRequestProperty("Content-Language", "en-US");
		conn.setRequestProperty("Connection", "close");
		return conn;
	}

	/**
	 * 更新帮助
	 */
	private void updateHelp() {
		// Scrolls a whole page of visibleRows at a time. Offsets start at 0 and change only in
		// page steps, so the > 0 guard keeps them non-negative. Key 10 closes help and drops the
		// wrapped lines.
		if (Game.isKeyPressed(0, true)
			|| Game.isKeyPressed(2, true)) {
			if (scrollOffset > 0) {
				scrollOffset -= visibleRows;
			}
		} else if (Game.isKeyPressed(1, true)
			|| Game.isKeyPressed(3, true)) {
			if (scrollOffset + visibleRows < helpLines.length) {
				scrollOffset += visibleRows;
			}
		} else {
			if (Game.isKeyPressed(10, true)) {
				showingHelp = false;
				helpLines = null;
			} else {
				Game.game.needsRepaint = false;
			}
		}
	}

	/**
	 * 加载帮助
	 * 
	 * @param isHelp true-帮助，false-关于
	 */
	private void loadHelp(boolean isHelp) {
		// Stores the help-or-about choice in musicOn for drawHelp's heading; applySettings
		// overwrites it when settings open.
		musicOn = isHelp;
		// 重置可滚动偏移
		scrollOffset = 0;
		// 计算可见的行
		int screenHeight = Game.screenHeight;
		// Rows below the heading: screen height minus 8 of border, the heading row and 10 pixels
		// of separator space, plus 2, divided by the row pitch. For example, a 208-pixel screen
		// with a 14-pixel font gives (208 - 8 - 14 - 10 + 2) / 16 = 11.
		visibleRows = (screenHeight - 4 - 0 - 4 - 0
			- font.getHeight() - 10 + 2)
			/ (font.getHeight() + 2);
		// 换行
		String help = "";
		if (isHelp) {
			// Both texts rely on '\n' for paragraph breaks, which wrapText keeps as line breaks.
			help = "\u6e38\u620f\u7b80\u4ecb\uff1a\n  \u54c8\u4f5b\u5927\u5b66\u7684\u7b26\u53f7\u5b66\u4e13\u5bb6\u7f57\u4f2f\u7279\u00b7\u5170\u767b\u5728\u6cd5\u56fd\u5df4\u9ece\u51fa\u5dee\u671f\u95f4\u7684\u4e00\u4e2a\u5348\u591c\u63a5\u5230\u4e00\u4e2a\u7d27\u6025\u7535\u8bdd\uff0c\u5f97\u77e5\u5362\u6d6e\u5bab\u535a\u7269\u9986\u5e74\u8fc8\u7684\u9986\u957f\u88ab\u4eba\u6740\u5bb3\u5728\u5362\u6d6e\u5bab\u7684\u535a\u7269\u9986\u91cc\uff0c\u4eba\u4eec\u5728\u4ed6\u7684\u5c38\u4f53\u65c1\u8fb9\u53d1\u73b0\u4e86\u4e00\u4e2a\u96be\u4ee5\u6349\u6478\u7684\u5bc6\u7801\u3002\u5170\u767b\u4e0e\u6cd5\u56fd\u4e00\u4f4d\u9887\u6709\u5929\u5206\u7684\u5bc6\u7801\u7834\u8bd1\u4e13\u5bb6\u7d22\u83f2\u00b7\u5948\u8299\uff0c\u5728\u5bf9\u4e00\u5927\u5806\u602a\u5f02\u7684\u5bc6\u7801\u8fdb\u884c\u6574\u7406\u7684\u8fc7\u7a0b\u5f53\u4e2d\uff0c\u53d1\u73b0\u4e00\u8fde\u4e32\u7684\u7ebf\u7d22\u5c31\u9690\u85cf\u5728\u8fbe\u82ac\u5947\u7684\u827a\u672f\u4f5c\u54c1\u5f53\u4e2d\uff0c\u6df1\u611f\u9707\u60ca\u3002\u8fd9\u4e9b\u7ebf\u7d22\uff0c\u5927\u5bb6\u90fd\u6e05\u695a\u53ef\u89c1\uff0c\u7136\u800c\u5374\u88ab\u753b\u5bb6\u5de7\u5999\u5730\u9690\u85cf\u8d77\u6765\u3002\u5170\u767b\u65e0\u610f\u4e4b\u4e2d\u975e\u5e38\u9707\u60ca\u5730\u53d1\u73b0\uff0c\u5df2\u6545\u7684\u535a\u7269\u9986\u9986\u957f\u662f\u5ccb\u5c71\u9690\u4fee\u4f1a\u7684\u6210\u5458-\u8fd9\u662f\u4e00\u4e2a\u771f\u5b9e\u5b58\u5728\u7684\u79d8\u5bc6\u7ec4\u7ec7\uff0c\u5176\u6210\u5458\u5305\u62ec\u827e\u6492\u514b\u00b7\u725b\u987f\u7235\u58eb\u3001\u6ce2\u63d0\u5207\u5229\u3001\u7ef4\u514b\u591a\u00b7\u96e8\u679c\u4e0e\u8fbe\u82ac\u5947\uff0c\u8fd9\u65e0\u7591\u7ed9\u4ed6\u4eec\u589e\u52a0\u4e86\u98ce\u9669\u3002\u5170\u767b\u611f\u89c9\u5230\u4ed6\u4eec\u662f\u5728\u627e\u5bfb\u4e00\u4e2a\u77f3\u7834\u5929\u60ca\u7684\u5386\u53f2\u79d8\u5bc6\uff0c\u8fd9\u662f\u4e2a\u6570\u4e16\u7eaa\u4ee5\u6765\u5c31\u8bc1\u660e\u4e86\u7684\u65e2\u80fd\u7ed9\u4eba\u542f\u8fea\u53c8\u5f88\u5371\u9669\u7684\u79d8\u5bc6\u3002\u5728\u8fd9\u573a\u8db3\u8ff9\u904d\u53ca\u5df4\u9ece\u4ee5\u53ca\u4f26\u6566\u7684\u8ffd\u9010\u4e2d\uff0c\u5170\u767b\u4e0e\u5948\u8299\u53d1\u73b0\u4ed6\u4eec\u5728\u8ddf\u4e00\u4f4d\u59cb\u7ec8\u4e0d\u9732\u9762\u7684\u5e55\u540e\u64cd\u7eb5\u8005\u6597\u667a\u6597\u52c7\u3002\u4ed6\u4eec\u5fc5\u987b\u89e3\u5f00\u8fd9\u4e2a\u9519\u7efc\u590d\u6742\u7684\u8c1c\u56e2\uff0c\u5426\u5219\uff0c\u5ccb\u5c71\u9690\u4fee\u4f1a\u63a9\u76d6\u7684\u79d8\u5bc6\uff0c\u90a3\u9690\u85cf\u4e86\u591a\u5e74\u7684\u4ee4\u4eba\u9707\u60ca\u7684\u53e4\u8001\u771f\u76f8\uff0c\u5c06\u6c38\u8fdc\u6d88\u901d\u5728\u5386\u53f2\u7684\u5c18\u57c3\u4e4b\u4e2d\u3002\n  \u6e38\u620f\u4e3a\u4e86\u5fe0\u5b9e\u4e8e\u539f\u4f5c\uff0c\u6211\u4eec\u6ca1\u6709\u8bbe\u8ba1\u592a\u591a\u7684\u6253\u6597\uff0c\u800c\u662f\u4ee5\u8eb2\u907f\u654c\u4eba\u7684\u9677\u9631\u548c\u76d1\u89c6\u4e3a\u4e3b\uff0c\u8fd9\u4e2a\u5267\u60c5\u901a\u8fc7\u4e00\u4e9b\u6bd4\u8f83\u9690\u853d\u548c\u4e25\u5bc6\u7684\u903b\u8f91\u63a8\u7406\u6765\u8fdb\u884c\uff0c\u4f46\u662f\u6211\u4eec\u4e5f\u8bbe\u8ba1\u4e00\u4e9b\u6bd4\u8f83\u7b80\u5355\u7684\u9053\u5177\u6765\u8ba9\u73a9\u5bb6\u4f7f\u7528\uff0c\u518d\u5371\u673a\u7684\u65f6\u523b\u8fdb\u884c\u9003\u751f\u3002\u6e38\u620f\u7684\u4e3b\u8981\u5356\u70b9\u662f\u5728\u89e3\u8c1c\u90e8\u5206\uff0c\u9700\u8981\u7ecf\u8fc7\u5f88\u591a\u7ec6\u81f4\u7684\u8c03\u67e5\u6765\u5b8c\u6210\u4efb\u52a1\n\n\u6e38\u620f\u89c4\u5219\uff1a\u8fd9\u662f\u4e00\u6b3e\u79bb\u7ebfRPG\u6e38\u620f\n\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n[5]\u653b\u51fb\u6216\u5bf9\u8bdd\n[2/4/6/8]-\u63a7\u5236\u4eba\u7269\u8d70\u52a8\n[*/#]-\u63a7\u5236\u9009\u62e9\u7269\u54c1\n[0]-\u663e\u793a\u9009\u62e9\u7269\u54c1\u7684\u8be6\u7ec6\u4fe1\u606f\n[\u5de6\u8f6f\u952e]-\u547c\u51fa\u83dc\u5355\u6216\u8005\u786e\u5b9a\n[\u53f3\u8f6f\u952e]-\u8fd4\u56de\n[\u65b9\u5411\u952e]-\u5728\u6e38\u620f\u4e2d\u63a7\u5236\u4eba\u7269\u8d70\u52a8\uff1b\u5728\u83dc\u5355\u754c\u9762\u4e2d\uff0c\u4e0a\u4e0b\u952e\u5207\u6362\u4e0d\u540c\u7684\u8bbe\u7f6e\u9879\uff0c\u5de6\u53f3\u952e\u8bbe\u7f6e\u4e0d\u540c\u7684\u503c\u3002\n\n\u6280\u5de7\u63d0\u793a\uff1a\n1\u3001\u5bf9\u8bdd\u4e2d\u6697\u542b\u5f88\u591a\u7ebf\u7d22\uff0c\u6240\u4ee5\u4e00\u5b9a\u8981\u4ed4\u7ec6\u9605\u8bfb\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234\n\u5ba2\u670dEMAIL\uff1aservice@games.example";
		} else {
			help = "晨光互动代理发行\n发行商网站：\nhttp://games.example\n客服电话：\n010-55501234\n\n游戏版本：V1.7";
		}
		helpLines = wrapText(help, font, Game.screenWidth - 4 - 0 - 4 - 0);
		showingHelp = true;
	}

	/**
	 * 打开设置界面，载入当前设置
	 */
	private void applySettings() {
		// 载入当前设置项
		soundOn = defaultSound;
		// Working copies only; the statics change when updateSettings confirms, and cancel simply
		// discards these values.
		musicOn = musicEnabled;
		vibrationOn = defaultVibration;
		difficulty = defaultDifficulty;
		settingIndex = 0;
		// 显示设置
		showingSettings = true;
	}

	/**
	 * 此方法由Game的主循环调用后台处理
	 */
	public final void update() {
		switch (kind) {
		case 0:
			updateSplash();
			break;
		case 1:
			updateTitle();
			break;
		case 3:
			updateLoading();
			break;
		case 4:
			updateMenu();
		}
	}

	/**
	 * 更新菜单
	 */
	private void updateMenu() {
		// The precedence of overlays matches drawMenu.
		if (showingSettings) {
			updateSettings();
		} else if (showingHelp) {
			updateHelp();
		} else if (confirmExit) {
			handleBack();
		} else if (finished) {
			// The static images are freed here; a later title or menu screen reloads them because
			// it checks for null.
			backgroundImage = null;
			frameImage = null;
			owner.setScreen(null, true);
		} else {
			// 处理键
			if (Game.isKeyPressed(1, true)) {
				selectedIndex++;
				if(selectedIndex > mainMenuItems.length){
					selectedIndex = mainMenuItems.length;
				}
			} else if (Game.isKeyPressed(0, true)) {
				selectedIndex--;
				if(selectedIndex == 0)
					selectedIndex = 1;
			} else if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				switch (selectedIndex) {
				case 1:
					// 继续游戏
					owner.setScreen(null,true);
					backgroundImage = null;
					frameImage = null;
					break;
				case 2:
					// 游戏设置
					applySettings();
					break;
				case 3:
					// 帮助
					loadHelp(true);
					showingHelp=true;
					break;
				case 4:
					// 退出游戏
					confirmExit = true;
					break;
				default:
					break;
				}
			} else if (Game.isKeyPressed(10, true)) {
				owner.setScreen(null,true);
			}
		}
	}

	/**
	 * 更新载入部分，即保存文件部分
	 */
	private void updateLoading() {
		// 下载是一个异步操作
		if (worker == null) {
			// The worker starts on the first update rather than in the constructor. worker stays
			// set after the thread ends, so it is never started twice.
			worker = new Thread(this);
			worker.start();
		}
		// After an error, confirm clears the stack and returns to the title.
		if (hasError) {
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				Game.game.clearStack();
				Game.game.setScreen(new GameScreen((byte)1), true);
			} else {
				// Repaints only when the worker changed state since the last update. The worker
				// thread writes stateChanged and this method clears it.
				Game.game.needsRepaint = stateChanged;
				stateChanged = false;
			}
		} else {
			// Cancel is honoured only during download. Clearing worker makes the thread stop
			// without storing, and musicEnabled is restored from soundOn here because run()'s
			// finally skips the restore for a stale thread.
			if (loadStage == 0
				&& Game.isKeyPressed(10, true)) {
				worker = null;
				Game.game.clearStack();
				Game.game.setScreen(new GameScreen((byte)1), true);
				musicEnabled = soundOn;
				Game.game.playSound(0, 0);
			} else {
				Game.game.needsRepaint = stateChanged;
				stateChanged = false;
			}
		}
	}

	/**
	 * 更新启动画面
	 */
	private void updateSplash() {
		// After 1000 ms the second image replaces the logo (phase 1); after 3000 ms the third
		// image does (phase 2). Phase 3 is set by drawSplash, and in phases 0 to 2 this method
		// returns early without touching needsRepaint.
		if (System.currentTimeMillis() - startTime > 1000
			&& splashPhase == 0) {
			try {
				logoImage = Image.createImage("/logo2.png");
			} catch (Exception ex) {
			}
			splashPhase = 1;
		} else if (System.currentTimeMillis() - startTime > 3000
			&& splashPhase == 1) {
			try {
			logoImage = Image.createImage("/press5.png");
			} catch (Exception ex) {
			}
			splashPhase = 2;
		} else if (splashPhase != 3) {
			return;
		} else if (splashPhase == 3) {
			// Leaves the splash for the title, then loads the bundled package and map; an
			// IOException is ignored.
			owner.setScreen(new GameScreen((byte) 1), true);
			try {
				Game.game.loadPackage("/200.pkge");
				Game.game.loadMap();
				Game.game.release();
			} catch (java.io.IOException ex) {
			}
			Game.game.playSound(0, 0);
		} else {
			owner.needsRepaint = false;
		}

	}

	/**
	 * 更新游戏标题
	 */
	private void updateTitle() {
		// The precedence of overlays matches drawTitle.
		if (showingSettings) {
			updateSettings();
		} else if (showingHelp) {
			updateHelp();
		} else if (confirmNewGame) {
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				// A new game deletes all records before the loading screen (task 0) fetches or
				// builds the first map.
				confirmNewGame = false;
				Game.deleteAllRecords();
				owner.setScreen(new GameScreen((byte)3), true);
			} else if (Game.isKeyPressed(10, true)) {
				confirmNewGame = false;
			} else {
				Game.game.needsRepaint = false;
			}
		} else if (noSaveData) {
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				noSaveData = false;
			} else {
				Game.game.needsRepaint = false;
			}
		} else if (confirmClear) {
			if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				// The record stores "dir" and "file" are deleted independently, so a missing store
				// does not stop the other deletion.
				confirmClear = false;
				// 清除
				Game.setState((byte) 2);
				try {
					RecordStore.deleteRecordStore("dir");
				} catch (Exception ex) {
				}
				try {
				RecordStore.deleteRecordStore("file");
				} catch (Exception ex) {
				}
			} else if (Game.isKeyPressed(10, true)) {
				confirmClear = false;
			} else {
				Game.game.needsRepaint = false;
			}
		} else {
			// 移动游标
			if (moveSelection(true, menuItems.length, false)) {
				// 游标已移动
			} else if (Game.isKeyPressed(4, true)
				|| Game.isKeyPressed(9, true)) {
				// 执行菜单的项
				switch (selectedIndex) {
				case 0: {
					// 开始游戏
					// 浏览存盘文件内容
					byte[] buf = Game.getRecord((byte) 1);
					// Record 1 decides the case: when it exists, the player is first asked to
					// confirm deleting all save data.
					if (buf != null) {
						confirmNewGame = true;
					} else {
						// 直接开始游戏
						splashImage = null;
						Game.deleteAllRecords();
						owner.setScreen(new GameScreen((byte)3), true);
					}
					break;
				}
				case 1: {
					// 读取进度
					byte[] buf = Game.getRecord((byte) 1);
					// Without record 1 there is nothing to load, so only the notice dialog is
					// raised.
					if (buf == null) {
						// 没有存盘数据
						noSaveData = true;
					} else {
						// 切换
						splashImage = null;
						owner.setScreen(new GameScreen((byte)3), true);
					}
					break;
				}
				case 2: {
					// 游戏设置
					applySettings();
					break;
				}
				case 3:
					// 帮助
					loadHelp(true);
					break;
				case 4:
					// 关于本游戏
					loadHelp(false);
					break;
				case 5:
					// Exit stops music and drops the canvas that the midlet holds; no screen
					// switch happens here.
					Game.game.stopMusic();
					MainMidlet.instance.canvas = null;
					break;
				}
			} else if (Game.isKeyPressed(21, false)) {
				// 累计超过50次后询问清除下载数据
				starTicks++;
				// Key 21 is tested with false as the second argument, unlike the other keys. Each
				// update where it counts adds 1, and the 51st asks whether to clear the downloaded
				// data.
				if (starTicks > 50) {
					starTicks = 0;
					confirmClear = true;
				}
			} else {
				owner.needsRepaint = false;
			}
		}
	}

	/**
	 * 填充背景（用来显示淡入和淡出）
	 * 
	 * @param g
	 * @param color
	 */
	private static void fillScreen(Graphics g, int color) {
		// Packs a 32-bit ARGB colour into 4444 format using the top nibble of each channel, then
		// draws one row buffer per screen line with alpha enabled. For example, fade count 2 gives
		// 100 << 24 = 0x64000000, so c = 0x6000, a translucent black.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		short[] rgb = new short[Game.screenWidth];
		int c = ((color & 0xf0000000) >> 16) | ((color & 0xf00000) >> 12)
			| ((color & 0xf000) >> 8) | ((color & 0xf0) >> 4);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = (short) c;
		}
		for (int y = 0; y < Game.screenHeight; y++) {
			dg.drawPixels(rgb, true, 0, Game.screenWidth, 0, y,
				Game.screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * 绘制当前命令，由Game.paint调用
	 * 
	 * @param g
	 */
	public static void drawCommand(Graphics g) {
		// Only the head command is drawn. Moves, turns, joins and camera moves (4, 5, 7, 3) have
		// no drawing of their own.
		if (commandQueue.size() == 0) {
			return;
		}
		// 执行第一条命令
		Object[] command = (Object[]) commandQueue.elementAt(0);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		switch ((Byte) command[0]) {
		case 1: {
			// 对话
			byte faceId = (Byte) command[1];
			byte place = (Byte) command[3];
			int scroll = (Integer) command[4];
			// Portrait dialogue: full width, docked at the bottom, with 24 pixels reserved on the
			// left when place is 0 and on the right otherwise. It starts at the line in the scroll
			// word's top byte and shows dialogueRows lines.
			int next = drawWrappedText(g, null, (String) command[2], true, false,
				place == 0 ? 24 : 0, place == 0 ? 0 : 24, dialogueMinHeight,
				scroll >> 24, dialogueRows);
			// Only bits 16 to 23 are replaced by the next line index, which is 0 on the last page;
			// processCommands reads it on confirm.
			command[4] = new Integer(scroll & ~0xff0000 | next & 0xff0000);
			// 绘制头像
			Sprite sprite = Game.game.sprites[faceId];
			if (sprite != null) {
				int y = Game.screenHeight - sprite.getFrameHeight() - 5;
				int x = place == 0 ? 3 : Game.screenWidth - 3
					- sprite.getFrameWidth();

				// Types 0 and 2 show their first animation frame as the portrait; other types show
				// their current frame.
				if (sprite.type == 2 || sprite.type == 0) {
					sprite.spriteSheet.drawFrame(g, sprite.frames[0], x, y);
				} else {
					sprite.spriteSheet.drawFrame(g, sprite.frameIndex, x, y);
				}
			}
			drawButtons(g, "确定", null);
			break;
		}
		case 2: {
			// 对话
			int scroll = (Integer) command[3];
			// Plain messages are centred, sized to their text and paged by rowsPerPage.
			int next = drawWrappedText(g, null, (String) command[1], false, true,
				0, 0, 0, scroll >> 24, rowsPerPage);
			command[3] = new Integer(scroll & ~0xff0000 | next & 0xff0000);

			drawButtons(g, "确定", null);
			break;
		}
		case 4: {
			break;
		}
		case 7: {
			break;
		}
		case 8: {
			// 选项
			int scroll = (Integer) command[3];
			int next = drawWrappedText(g, null, (String) command[1], false, true,
				0, 0, 0, scroll >> 24, rowsPerPage);
			command[3] = new Integer(scroll & ~0xff0000 | next & 0xff0000);
			// 还有下一页时显示翻页
			if ((next & 0xff0000) != 0) {
				drawButtons(g, "翻页", null);
			}
			break;
		}
		case 9: {
			// 全屏闪烁效果
			int tick = (Integer) command[1];
			if (tick % 2 == 0) {
				g.setColor(0x000000);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			break;
		}
		case 11: {
			boolean state = (Boolean) command[1];
			int count = (Integer) command[2];
			if (state) {
				// With state true the black overlay's alpha rises 0, 50, ..., 250 as the count
				// runs 0 to 5; with state false it falls from 250 to 0.
				fillScreen(g, 50 * count << 24);
			} else {
				fillScreen(g, 50 * (5 - count) << 24);
			}
			break;
		}
		case 6: {
			// 清屏
			g.setColor(0x000000);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			break;
		}
		case 3: {
			break;
		}
		case 5: {
			break;
		}
		case 13:
			// 绘制结束画面
			g.setColor(0x000000);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			// Loaded once and then reused for every later frame of the ending.
			if (edImage == null) {
				try {
					edImage = Image.createImage("/ed.png");
				} catch (IOException ex) {
				}
			}
			g.drawImage(edImage,
				(Game.screenWidth - edImage.getWidth()) / 2,
				(Game.screenHeight - edImage.getHeight()) / 2, Graphics.LEFT
					| Graphics.TOP);
			break;
		default:
			break;
		}
	}

	/**
	 * 解析地图
	 * 
	 * @param data
	 * @throws Exception
	 */
	private void parseMap(byte[] data) throws Exception {
		// Package layout: the bytes "RPG", a status byte, an int total size and two ignored
		// shorts. A nonzero status is followed by a UTF message that is shown to the user as is,
		// because it is not an IOException. Every IOException, including a truncated stream,
		// becomes the generic format message.
		try {
			// 超过40000字节的数据读取时为null
			if (data == null) {
				throw new IOException();
			}
			// 第一次解析
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				data));
			if (data[0] != 'R' || data[1] != 'P' || data[2] != 'G') {
				throw new IOException();
			}
			// 识别文件
			dis.skip(3);
			byte status = dis.readByte();
			int size = dis.readInt();
			dis.readShort();
			dis.readShort();
			if (status != 0) {
				// 错误数据
				throw new Exception(dis.readUTF());
			}
			// The declared size must equal the received length, and the whole package must XOR to
			// zero under checksum.
			if (data.length != size) {
				throw new IOException();
			} else if (checksum(data) != 0) {
				throw new IOException();
			}
			// 首先读取程序
			rawData = new byte[dis.readShort() & 0xffff];
			// A block with an unsigned 16-bit length comes first, then an ignored short, a short
			// entry count, that many UTF names, and that many length-prefixed blobs in the same
			// order.
			dis.readFully(rawData);
			// 接着读取记录文件
			int saveIndex = -1;
			Vector entryNames = new Vector();
			dis.readShort();
			int entryCount = dis.readShort();
			for (int i = 0; i < entryCount; i++) {
				String name = dis.readUTF();
				entryNames.addElement(name);
				if (name.equals("save")) {
					saveIndex = i;
				}
			}
			// 以名称为索引读取资源文件的内容
			Vector fileEntries = new Vector();
			for (int i = 0; i < entryCount; i++) {
				// Lengths are read as unsigned, so each blob can hold up to 65535 bytes.
				int dataLen = dis.readShort() & 0xffff;
				byte[] entryData = new byte[dataLen];
				dis.readFully(entryData);
				fileEntries.addElement(entryData);
			}
			// 提取存档文件内容
			if (saveIndex != -1) {
				// The entry named "save" goes to saveData and is removed from both vectors at the
				// same index, keeping names and blobs aligned. If several names match, the last
				// one is used.
				saveData = (byte[]) fileEntries.elementAt(saveIndex);
				entryNames.removeElementAt(saveIndex);
				fileEntries.removeElementAt(saveIndex);
			}
			recordNames = new String[entryNames.size()];
			loadedObjects = new Object[fileEntries.size()];
			entryNames.copyInto(recordNames);
			fileEntries.copyInto(loadedObjects);
		} catch (IOException ex) {
			throw new Exception("地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！");
		}
	}

	/** 输出运行时内存 */
	public static void logMemory(String text) {
		// Collects garbage first so the printed figure, total minus free, is closer to live heap
		// use.
		System.gc();
		System.out.println(text
			+ ": "
			+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
				.freeMemory()));
	}

	/** 产生指定范围之间的随机数 */
	public static int randomInt(int min, int max) {
		// nextInt() % range can be negative, so the sign is dropped, giving 0 to max - min. For
		// example, min 3 and max 5 give range 3; -7 % 3 = -1, which becomes 1, so the result is 4.
		int rvalue = random.nextInt() % (max - min + 1);
		if (rvalue < 0) {
			rvalue = -rvalue;
		}
		return min + rvalue;
	}

	/**
	 * 后台载入任务
	 */
	public final void run() {
		try {
			// 停止音乐
			Game.game.stopMusic();
			// The music flag is parked in soundOn for the length of the load; the finally block,
			// or the cancel path in updateLoading, puts it back.
			soundOn = musicEnabled;
			musicEnabled = false;
			// 判断任务类型
			switch (taskType) {
			// Task 0 takes the map number from bits 4 to 15 of levelData. When that map is not
			// loaded locally, it is compared with the id in the stored level record (200 when none
			// exists), and only a different id triggers a download that sends record 2 as local
			// data.
			case 0: {
				// 载入
				// 清除所有精灵
				Game.game.clearSprites();
				Game.game.loadMapInfo();

				// 检测地图数据
				short mapId = (short) ((Game.levelData >> 4) & 0xfff);

				if (!Game.isLevelLoaded(mapId)) {
					byte[] data = Game.readLevelRecord();
					short storedMapId = data == null ? 200 : Game.readLevelId(data,
						0);
					// 下载区域地图
					if (mapId != storedMapId) {
						byte[] storedSave = Game.getRecord((byte) 2);
						if (!fetchData(mapId, storedMapId, storedSave)) {
							// The error is already recorded, so returning here skips the final
							// setScreen(null) and the error dialog stays on screen.
							return;
						}
					}
				} else {
					// 绘制地图
					Game.game.prepareRender();
				}
				if (worker != Thread.currentThread()) {
					return;
				}
				// Only the current worker may reach this point, so a cancelled load never shows
				// the loading stage or saves.
				loadStage = 2;
				stateChanged = true;
				Game.game.onLoaded();
				Game.game.saveGame();
				break;
			}
			// Task 1 rebuilds the current map from the bundled package: sprites, map, flags from
			// the low 4 bits of levelData and the hero. It then enters at Game.entryPoint and
			// saves.
			case 1: {
				Game.game.clearSprites();
				System.gc();
				Game.game.loadPackage("/200.pkge");
				// 加载所有精灵资源
				Game.game.loadSprites();

				// 初始化地图
				Game.game.initMap();
				Game.game.setLevelFlags(Game.levelData & 0xf);
				Game.game.release();
				Game.game.addSprite(Game.game.sprites[0], true);

				// 进入游戏
				Game.startLevel(Game.entryPoint);
				Game.game.saveGame();
				break;
			}
			// Task 2 restarts in place: the guards in slots 11 to 20 are reset, then all sprites,
			// then the hero is re-added; unlike the other tasks, nothing is saved.
			case 2: {
				// 重新开始
				for(int i=11;i<=20;i++){
					if(Game.game.sprites[i] != null){
						if(Game.game.sprites[i] instanceof GridChaser){
							GridChaser guard = (GridChaser)Game.game.sprites[i];
							guard.resetState();
							System.out.println("reset ms:"+ guard.moveInterval);
						}
					}
				}
				Game.game.resetSprites();

				Game.game.addSprite(Game.game.sprites[0], true);

				// 进入游戏
				Game.startLevel(Game.entryPoint);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			// Any exception shows a generic load error and returns before the screen would be
			// closed.
			errorMessage = "载入数据错误！";
			hasError = true;
			stateChanged = true;
			ex.printStackTrace();
			return;
		} finally {
			// A cancelled thread leaves music and input alone, because updateLoading has already
			// handled them.
			if (worker == Thread.currentThread()) {
				// 恢复音乐
				musicEnabled = soundOn;
				Game.resetInput();
				Game.game.playSound(0, 0);
			}
		}
		// 载入完成，关闭当前界面
		Game.game.setScreen(null, true);
	}

	/**
	 * 添加命令
	 * 
	 * @param cmd
	 */
	public static void enqueueCommand(Object[] cmd) {
		// Appends an Integer 0 as a new last element, which every command case uses as its counter
		// or scroll word. For example, {2, text, -1} is stored as {2, text, -1, 0}, and case 2
		// reads index 3.
		Object[] newCmd = new Object[cmd.length + 1];
		System.arraycopy(cmd, 0, newCmd, 0, cmd.length);
		newCmd[cmd.length] = new Integer(0);
		// 加入队列
		commandQueue.addElement(newCmd);
		Game.nextCommand();
	}

	/**
	 * 设置为加载任务
	 */
	private void setLoadTask() {
		// Starting at stage 2 shows the loading message at once and never offers cancel, since
		// cancel is accepted only at stage 0.
		taskType = 1;
		loadStage = 2;
		stateChanged = true;
	}

	/**
	 * 设置为恢复游戏
	 */
	private void setRestartTask() {
		// The same as setLoadTask, except that run() takes the restart branch.
		taskType = 2;
		loadStage = 2;
		stateChanged = true;
	}

	/**
	 * 更新设置项
	 */
	private void updateSettings() {
		// Left and right edit the row's value; difficulty wraps within 0 to 2 in both directions.
		// Confirm commits the working values to the statics, turns music on or off to match and
		// clears key state; cancel discards them.
		if (moveSelection(false, 1, true)) {
			// 移动游标
		} else if (Game.isKeyPressed(2, true)) {
			// 向左切换
			switch (menuKinds[settingIndex]) {
			case 0:
				musicOn = !musicOn;
				break;
			case 1:
				soundOn = !soundOn;
				break;
			case 2:
				vibrationOn = !vibrationOn;
				break;
			case 3:
				--difficulty;
				if (difficulty < 0) {
					difficulty = 2;
				}
				break;
			default:
				break;
			}
		} else if (Game.isKeyPressed(3, true)) {
			// 向右切换
			switch (menuKinds[settingIndex]) {
			case 0:
				musicOn = !musicOn;
				break;
			case 1:
				soundOn = !soundOn;
				break;
			case 2:
				vibrationOn = !vibrationOn;
				break;
			case 3:
				++difficulty;
				if (difficulty > 2) {
					difficulty = 0;
				}
				break;
			default:
				break;
			}
		} else if (Game.isKeyPressed(4, true)
			|| Game.isKeyPressed(9, true)) {
			// 保存设置
			musicEnabled = musicOn;
			if (musicEnabled) {
				Game.game.playSound(0, 0);
			} else {
				Game.game.stopMusic();
			}
			defaultSound = soundOn;
			defaultVibration = vibrationOn;
			defaultDifficulty = difficulty;
			// 重置按键状态
			Game.resetInput();
			// 返回菜单
			showingSettings = false;
		} else if (Game.isKeyPressed(10, true)) {
			// 返回菜单
			showingSettings = false;
		} else {
			Game.game.needsRepaint = false;
		}
	}
}
