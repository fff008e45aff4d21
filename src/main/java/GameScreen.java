/*
 * Runs a full-screen game canvas: the constructor loads the options record, music, effects and
 * sprites, starts the first scene, then starts a thread that executes run(). Each pass of run()
 * applies a pending scene reload, hands queued or decoded keys to the current scene and updates
 * it. It then requests a repaint, waits until paint sets frameReady, and pads the pass to at least
 * 125 ms. The current and previous scenes and the transition flags are static, so the static scene
 * methods change what the next loop pass and paint use. Options and progress are kept in RMS
 * records as big-endian four-byte slots, marked 12 and 16 in slot 0, and storyName must be set
 * before any progress call.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类 - 处理渲染、输入和场景管理
 * 
 * 该类是游戏的核心组件，负责：
 * 1. 渲染循环管理（每帧至少125毫秒）
 * 2. 场景切换
 * 3. 用户输入处理（按键事件分发）
 * 4. 存档管理（RMS持久化）
 * 5. 音频系统（MIDI音乐和音效播放）
 * 6. 界面绘制工具
 */
public class GameScreen extends FullCanvas implements Runnable {

	// ======================== 静态常量和标志 ========================
	
	public static short screenWidth, screenHeight;           // 屏幕尺寸（像素）
	/**
	 * Half the fixed 176 by 208 screen, so 88 and 104; the loading box is laid out around this
	 * point.
	 */
	public static int centerX, centerY;                      // 屏幕中心坐标
	public static short canvasWidth, canvasHeight;           // 画布尺寸
	
	public static int offsetX, offsetY;                      // 渲染偏移量
	/**
	 * With the fixed sizes offsetX and offsetY are 0, topY is 0 + 832 / 7 = 118 and bottomY is 208
	 * - 118 = 90.
	 */
	public static int originX, topY, boxWidth, bottomY;      // 预计算布局值
	public static int areaHeight;                            // 可用区域高度
	
	public static final byte maxMode = 5;
	public static byte soundIndex;
	public static final byte minMode = 3;
	
	public static boolean initialized = false;
	/**
	 * Read by drawLine: when true, a line becomes a filled rectangle spanning both end points.
	 */
	public static boolean filledBoxes = false;               // 填充矩形 vs 线条模式
	public static boolean loading = false;                   // 加载屏幕显示标志
	public static int optionValue;                           // 玩家选项/设置值
	public static boolean hintsOn;                           // 选项标志（存档字段2）
	public static int startMode;                             // 启动模式
	public static Midlet midlet;                             // 主MIDlet引用
	
	// 按键代码常量
	public static final int KEY_SOFT_LEFT = -6;              // 左软键（-6）
	public static final int KEY_SOFT_RIGHT = -7;             // 右软键（-7）
	public static final int KEY_FIRE = -5;                   // 开火/选择按钮
	public static final int KEY_DIGIT_5 = 53;                // 数字键5
	public static final int KEY_UP = -1;                     // 上箭头
	public static final int KEY_DOWN = -2;                   // 下箭头
	public static final int KEY_LEFT = -3;                   // 左箭头
	public static final int KEY_RIGHT = -4;                  // 右箭头
	public static final int KEY_DIGIT_2 = 50;
	public static final int KEY_DIGIT_4 = 52;
	public static final int KEY_DIGIT_6 = 54;
	public static final int KEY_DIGIT_8 = 56;
	
	/**
	 * drawLoading draws a bar of (loadProgress + 1) * 10 pixels and raises this by one per paint
	 * until it reaches 7.
	 */
	public static int loadProgress;                          // 加载进度条 (0-7)

	// 渲染时间管理
	private long frameStartTime;                             // 当前帧开始时间
	private long prevFrameTime;                              // 上一帧时间
	/**
	 * run() first sets this to the absolute start time; afterwards it holds the milliseconds
	 * between the ends of two consecutive paint waits.
	 */
	static long frameDelta;                                  // 帧间时间差（毫秒）
	private boolean running;                                 // 主循环标志
	private static BaseScreen previousScene;                 // 场景过渡的前一场景
	private static BaseScreen currentScene;                  // 活跃活动场景
	/**
	 * paint clears this at the end of each non-loading frame, so a switch skips paintFrame for the
	 * next such frame.
	 */
	static boolean sceneChanged;                             // 场景切换时跳过本帧绘制
	static boolean transitioning;                            // 过渡中：暂停更新，绘制后切换到过渡场景
	/**
	 * When run() sees this set, it disposes the current scene and has it reload itself; keyPressed
	 * drops every key while it is set.
	 */
	public static boolean sceneSwitchPending;                // 下一帧重新加载当前场景
	public static int tickCount;
	public boolean keyHeld = false;
	/**
	 * Written by paint and polled by run() and waitFrames, which sleep in short steps until it
	 * turns true.
	 */
	boolean frameReady;                                      // 渲染完成信号
	Font font = Font.getFont(0, 0, 8);                       // 默认字体资源
	
	// 输入队列系统
	static boolean keyQueued = false;                        // 带队列按键事件
	/**
	 * keyPressed and run() both branch on this value; setInputMode changes it and drops any key
	 * still queued.
	 */
	static int inputMode = 1;                               // 当前输入模式 (0=单键排队, 1=经由keyDecoder)
	int queuedKey;                                           // 待处理按键代码
	KeySequenceDecoder keyDecoder;                           // 按键序列解码器
	
	// 存档管理
	int showCount;                                           // 显示/隐藏通知计数
	/**
	 * loadRecord and saveRecord call equals on this for every record type other than 0, so it must
	 * be set before progress is read or written.
	 */
	public static String storyName;                          // 存档名称（"story"或"survival"）
	public static RecordStore currentStore = null;           // 当前活跃存档
	public static RecordStore optionStore = null;            // 选项存档
	public static RecordStore storyStore = null;             // 故事进度存档
	public static RecordStore survivalStore = null;          // 生存模式存档
	public static RecordEnumeration recordEnum;              // 记录枚举器
	
	// 音频管理
	private static Player[] musicPlayers = new Player[8];    // MIDI音乐播放器 (0-7)
	/**
	 * Entry i holds the data for sound id i + 8, read from "/" + (i + 8) + ".ott" with
	 * soundLengths[i] bytes.
	 */
	private static Sound[] sounds = new Sound[18];           // 音效播放器 (8-25)
	/**
	 * Set by playSound after a successful start and reset to -1 by stopSound; hideNotify copies it
	 * into pendingMusicId before stopping.
	 */
	public static int currentMusicId = -1;                   // 当前播放音乐ID (-1=无)
	public static boolean soundEnabled = true;               // 音效静音/启用标志
	public static int pendingMusicId = 0;                    // 隐藏时停下、恢复时重新播放的音乐ID
	
	// 每个音效缓冲区的字节长度（对应扩展名.ott的数组）
	private static int[] soundLengths = { 24, 13, 16, 18, 14, 16, 19, 24,
			20, 21, 18, 21, 20, 19, 20, 17, 17, 26 };
	
	// 图形资源
	public static Sprite[] sprites;
	
	// 背景地图配置（用于按关卡渲染精灵背景）
	public static final byte[][] bgTable = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 3, 3, 3, 3, 3, 3 },
			{ 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 0, 0, 3, 3,
					3, 3 } };
	
	public static int frameCounter;                          // 通用量动画计时器

	/**
	 * 默认构造函数
	 */
	public GameScreen() {

	}

	/**
	 * 带依赖项的构造函数
	 * 
	 * 初始化顺序：
	 * 1. 内存管理和屏幕初始化
	 * 2. 存档管理和音频加载
	 * 3. 输入系统和精灵资源加载
	 * 4. 场景初始化和按键解码器设置
	 * 5. 渲染循环线程开始
	 * 
	 * @param midlet MIDlet主应用引用
	 */
	public GameScreen(Midlet midlet) {
		System.gc();

		// 初始化屏幕尺寸
		screenWidth = 176;
		screenHeight = 208;

		// 计算屏幕中心
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		// 设置画布尺寸（与屏幕尺寸相同）
		canvasWidth = 176;
		canvasHeight = 208;

		// 计算渲染偏移量（居中到屏幕）
		offsetX = (screenWidth - canvasWidth) >> 1;
		offsetY = (screenHeight - canvasHeight) >> 1;

		// 预计算区域边界
		originX = offsetX;
		boxWidth = canvasWidth;
		topY = offsetY + ((canvasHeight << 2) / 7);
		bottomY = canvasHeight - ((canvasHeight << 2) / 7);
		areaHeight = canvasHeight;

		// 存储MIDlet引用
		this.midlet = midlet;

		// 从RMS加载玩家选项
		loadRecord(0);

		// 初始化音频系统
		loadAudio();
		startMode = 0;

		// 以顺序输入模式开始
		setInputMode(0);
		// The drawing helpers index this array (sprite 10 for background tiles, 0 to 9 for
		// digits), so it is filled before the first scene is entered or ticked.
		sprites = SpriteLoader.loadSprites(0);

		// 初始化菜单输入控制器
		keyDecoder = new KeySequenceDecoder();

		// 初始化并设置初始场景
		Midlet.splashScreen.enter(this);
		// setScene calls tick() on the start screen, so enter must come first.
		setScene(Midlet.splashScreen);

		// 启动独立渲染线程
		Thread thread = new Thread(this);
		// running is set before the thread starts so the first test of the loop condition in run()
		// is true.
		running = true;
		thread.start();
	}

	/**
	 * 显示加载屏幕并设置加载进度起始值。
	 * 阻塞调用线程直到绘制完成，然后恢复。
	 * 
	 * @param frames 加载进度起始值
	 */
	public void waitFrames(int frames) {
		// loading is raised before the repaint request so the requested paint draws the loading
		// box instead of the scene.
		loading = true;
		frameReady = false;
		try {
			repaint();
		} catch (Exception e) {
			System.out.println("repaint exception.......");
		}
		// The value set here is where drawLoading starts counting; a start of 7 makes the first
		// drawn frame clear loading at once.
		loadProgress = frames;
		try {
			// Blocks the caller until paint has run at least once, checking every 10 ms; an
			// interruption ends the wait through the catch.
			while (!frameReady) {
				Thread.sleep(10);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * 渲染加载进度条并推进进度
	 * 
	 * @param g 图形上下文
	 */
	public void drawLoading(Graphics g) {
		try {
			// 设置裁剪框以将绘制限制在加载框内
			g.setClip(centerX - 50, centerY - 20, 100, 40);
			drawPanel(g, centerX - 50, centerY - 20, 100, 40, 1);
			g.setColor(213, 69, 0);
			g.drawString("加载...", centerX - 34, centerY - 12, 0);
			g.setColor(255, 61, 2);
			// At loadProgress 0 the bar is 10 px wide and at 7 it is 80 px, reaching from centerX
			// - 40 to centerX + 40.
			g.fillRect(centerX - 40, centerY + 8, (loadProgress + 1) * 10, 3);
			g.setColor(254, 174, 2);
			// The two highlight lines end at centerX - 41 + width, which is the last column of the
			// bar.
			g.drawLine(centerX - 40, centerY + 7, centerX - 41
					+ (loadProgress + 1) * 10, centerY + 7);
			g.setColor(242, 227, 175);
			g.drawLine(centerX - 40, centerY + 6, centerX - 41
					+ (loadProgress + 1) * 10, centerY + 6);
			// At 7 the full bar has been drawn and loading is cleared so the next paint returns to
			// the scene; below 7 the bar grows one step per paint.
			if (loadProgress == 7) {
				loading = false;
			} else if (loadProgress < 7) {
				loadProgress++;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 清理当前场景资源并触发垃圾回收。
	 * 标志着画布需要重绘以清除前一场景的残影。
	 */
	public static void disposeCurrent() {
		// currentScene still points at the disposed scene afterwards, and run() calls reloadScreen
		// on that same object.
		if (currentScene != null) {
			currentScene.dispose();
			System.gc();
			sceneChanged = true;
		}
	}

	/**
	 * 设置新的活跃场景并清理前一场景的内存。
	 * 
	 * @param nextScene 要激活的BaseScreen实例
	 */
	public static void setScene(BaseScreen nextScene) {
		// The old reference is dropped before gc so the old scene can be reclaimed; the new
		// scene's tick then runs on the caller's thread, not in run().
		currentScene = null;
		System.gc();
		currentScene = nextScene;
		currentScene.tick();
	}

	/**
	 * 跳转到新场景，同时保存当前场景以便后退。
	 * 
	 * @param newScene 要显示的屏幕
	 */
	public static void pushScene(BaseScreen newScene) {
		// The scene being left is not disposed, so popScene can return to it with its state
		// intact.
		previousScene = currentScene;
		sceneChanged = true;
		currentScene = newScene;
	}

	/**
	 * 切换场景并设置过渡标志。
	 * 过渡标志为真时暂停场景更新，绘制后切换到过渡场景。
	 * 
	 * @param screen 要显示的屏幕
	 * @param animate 过渡标志
	 */
	public static void setSceneFlagged(BaseScreen screen, boolean animate) {
		// Nothing is disposed and sceneChanged is not set; with animate true, run() stops calling
		// update and the next paint draws one frame, then switches to Midlet.statusScreen.
		currentScene = screen;
		transitioning = animate;
	}

	/**
	 * 关闭当前场景，返回前一场景，并恢复游戏。
	 * 前一场景必须是BattleScene。
	 */
	public static void popScene() {
		// The scene being left is disposed and released first; then the saved scene becomes
		// current and its startSession call resumes play.
		if (currentScene != null) {
			currentScene.dispose();
			currentScene = null;
			System.gc();
			sceneChanged = true;
		}
		currentScene = previousScene;
		((BattleScene) currentScene).startSession();
	}

	/**
	 * 终止游戏应用程序并释放所有资源。
	 */
	public void exitGame() {
		// Music is stopped before the MIDlet reports itself destroyed.
		stopSound();
		midlet.notifyDestroyed();
	}

	// ======================== 渲染循环 ========================
	
	/**
	 * 主游戏循环 - 在单独线程中运行
	 * 
	 * 更新和渲染场景，每帧至少125毫秒。
	 * 以顺序或并行模式处理用户输入。
	 */
	public void run() {
		// 获取起始时间
		frameStartTime = System.currentTimeMillis();
		// prevFrameTime starts at 0, so the first measured delta equals the whole clock value and
		// the first frame is not padded.
		frameDelta = frameStartTime;
		
		// 主渲染循环
		while (running) {
			// 处理任何待处理的场景切换
			if (sceneSwitchPending) {
				// The reload runs before any input or update reaches the scene in this pass.
				disposeCurrent();
				currentScene.reloadScreen();
				sceneSwitchPending = false;
			}

			int inputEvent;
			
			// 处理经由按键解码器的输入
			if (inputMode == 1 && currentScene.isBusy()) {
				// Decoded keys are taken only while the scene's isBusy returns true, at most one
				// per pass; -1 means nothing is pending.
				if ((inputEvent = keyDecoder.takePendingKey()) != -1) {
					currentScene.onEvent(inputEvent);
				}
			}
			
			// 如果有排队按键事件则处理
			if (inputMode == 0 && keyQueued) {
				// The single key stored by keyPressed is passed with a second argument of 0, and
				// clearing keyQueued lets keyPressed accept the next key.
				currentScene.handleKey(queuedKey, 0);
				keyQueued = false;
			}
			
			// 除非场景过渡时，否则更新游戏状态
			if (!transitioning) {
				currentScene.update();
			}
			
			// 请求画布重绘并等待完成
			frameReady = false;
			repaint();
			try {
				while (!frameReady) {
					Thread.sleep(50);
				}
				frameStartTime = System.currentTimeMillis();
				// Example: if 90 ms passed since the previous frame ended, the loop sleeps 35 ms;
				// at 125 ms or more it goes straight on.
				frameDelta = frameStartTime - prevFrameTime;
				prevFrameTime = frameStartTime;
				
				// 如果帧完成太快，休眠直到目标帧时间
				if (frameDelta < 125) {
					Thread.sleep(125 - frameDelta);
				}
			} // 捕获并输出线程异常
			catch (Exception exp) {
				System.out.println((new StringBuffer()).append("run()..exception").append(exp).toString());
			}
			Thread.yield();
		}
	}

	/**
	 * LCDUI画布回调 - 渲染当前帧
	 * 
	 * 由LCDUI在窗口更新时调用。
	 * 处理加载屏幕、场景过渡，并通知渲染完成。
	 * 
	 * @param g 图形上下文
	 */
	public synchronized void paint(Graphics g) {
		// While loading is set, neither the scene nor its active flag is touched, and sceneChanged
		// keeps its value until a normal frame.
		g.setFont(font);
		
		// 优先处理加载屏幕
		if (loading) {
			drawLoading(g);
		} else {
			// 场景未激活时先完整绘制并激活
			if (!currentScene.isActive()) {
				// A scene made inactive, for instance by showNotify, gets a full paint before its
				// per-frame paint; if a reload is pending, the loading box takes over the
				// following frames.
				currentScene.paint(g);
				currentScene.setActive(true);
				if (sceneSwitchPending)
					loading = true;
			}
			
			// 绘制当前帧（除非场景已更改）
			if (!sceneChanged) {
				currentScene.paintFrame(g);
			}
			
			// 正常渲染后转换到过渡场景
			if (transitioning) {
				// The switch happens after this frame is drawn and clears transitioning, so run()
				// resumes updates on the status screen in its next pass.
				setSceneFlagged(Midlet.statusScreen, false);
			}
			
			sceneChanged = false;
		}
		
		// 向run()循环发出完成信号
		frameReady = true;
		// notify needs the monitor that synchronized holds; run() itself polls frameReady rather
		// than waiting on this object.
		notify();
	}

	/**
	 * 空实现，不绘制任何内容
	 * 
	 * @param g 图形上下文
	 * @param delay 未使用
	 */
	public static void drawFrame(Graphics g, int delay, int layer) {
	}

	/**
	 * 设置输入模式：0=顺序（事件队列），1=并行（直接轮询）
	 * 
	 * @param mode 输入模式标志
	 */
	public static void setInputMode(int mode) {
		// Dropping the queued key keeps a press made under the old mode from reaching the scene
		// under the new one.
		inputMode = mode;
		keyQueued = false;
	}

	/**
	 * LCDUI 按键事件处理器 - 将按键路由到当前场景
	 * 
	 * 处理新的输入事件。在顺序模式下（inputMode==0），单个事件被排队。
	 * 在并行模式下（inputMode==1），事件被缓存供run()发送。
	 * 
	 * @param keyCode Nokia的按键代码常量
	 */
	public void keyPressed(int keyCode) {
		// 当加载场景切换时，抑制输入
		if (sceneSwitchPending) {
			return;
		}
		
		// Queue mode holds one key at a time; presses that arrive while a key is still queued are
		// discarded, not overwritten.
		if (inputMode == 0) {
			// 顺序模式：对单个按键事件进行排队
			if (!keyQueued) {
				queuedKey = keyCode;
				keyQueued = true;
				return;
			}
		} else {
			// 并行模式：将按键交给按键解码器
			if (!(currentScene.isLocked()) && !sceneSwitchPending) {
				// In decoder mode keys are also dropped while the scene's isLocked returns true.
				keyDecoder.addKey(keyCode);
			}
		}
		
		
	}

	// ======================== 小程序生命周期 ========================
	
	/**
	 * 显示通知 - 游戏获得焦点
	 * 
	 * 回来后，让场景重新完整绘制并尝试恢复播放音乐。
	 */
	public void showNotify() {
		// The first call comes with the initial display and is only counted; later calls mark the
		// scene inactive so the next paint redraws it in full.
		if (showCount > 0) {
			currentScene.setActive(false);
			if (!currentScene.equals(Midlet.statusScreen)
					&& !currentScene.equals(Midlet.battleScene)) {
				// The track that hideNotify stopped starts again, looping.
				playSound(pendingMusicId, -1);
			}
		}
		showCount++;
	}

	/**
	 * 隐藏通知 - 游戏失去焦点
	 * 
	 * 停止音频；在游戏场景中通知其切换到状态20。
	 */
	public void hideNotify() {
		// The id is copied before stopSound resets currentMusicId to -1; if an effect was the last
		// sound, its id of 8 or above is what showNotify replays.
		pendingMusicId = currentMusicId;
		stopSound();
		// Event 20 is sent only when the battle scene is current, not paused and no loading box is
		// showing.
		if (currentScene.equals(Midlet.battleScene) && !loading && !Midlet.battleScene.paused) {
			Midlet.battleScene.onEvent(20);
		}
	}

	// ======================== 存档管理（RMS） ========================
	
	/**
	 * 设置当前故事/关卡名称以供存档
	 * 
	 * @param name 故事名称（例如"story"、"survival"）
	 */
	public static void setStoryName(String name) {
		storyName = name;
	}

	/**
	 * 将玩家选项或游戏进度保存到RMS
	 * 
	 * @param recordType 记录类型：0=选项，其他=游戏进度
	 * @param saveData 保存的数据（用于游戏记录）
	 */
	public static void saveRecord(int recordType, SaveData saveData) {
		// Progress fills 26 four-byte slots (bytes 0 to 103) and options fill 3 slots, both within
		// 120 bytes.
		byte[] buffer = new byte[120];

		try {
			// 打开适当的记录存储
			if (recordType == 0) {
				// Options use the "option" store and progress uses the store named by storyName; a
				// name other than story or survival opens nothing here, and the save ends in the
				// catch without writing.
				currentStore = optionStore = RecordStore.openRecordStore("option", true);
			} else if (storyName.equals("story")) {
				currentStore = storyStore = RecordStore.openRecordStore(storyName, true);
			} else if (storyName.equals("survival")) {
				currentStore = survivalStore = RecordStore.openRecordStore(storyName, true);
			}

			// 查找并覆盖现有记录
			recordEnum = currentStore.enumerateRecords(null, null, false);

			while (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				// buffer takes the bytes of each record read, so the new record has the length of
				// the last record read, or 120 bytes when the store is empty; a matching earlier
				// record is deleted so the save replaces it.
				buffer = currentStore.getRecord(recordId);
				int marker = readInt(0, buffer);

				// 删除现有记录以防重复
				if ((recordType == 0 && marker == 12) || (recordType == 1 && marker == 16)) {
					currentStore.deleteRecord(recordId);
					break;
				}
			}

			// Every type other than 0 writes a progress record marked 16.
			if (recordType != 0) {
				// 游戏进度记录
				writeInt(0, buffer, 16); // 记录类型标记

				// 写入保存的数据
				writeInt(1, buffer, saveData.stage);
				writeInt(2, buffer, saveData.dyingTicks);
				writeInt(3, buffer, saveData.level);
				writeInt(4, buffer, saveData.experience);
				writeInt(5, buffer, saveData.experienceNeeded);
				writeInt(6, buffer, saveData.skillPoints);
				writeInt(7, buffer, saveData.gold);
				writeInt(8, buffer, saveData.pendingUpgrades);
				writeInt(9, buffer, saveData.deathCount);

				// 写入数值和标志
				for (int j = 0; j < 5; j++) {
					// Each upgrade level and skill flag pair takes two slots. j = 4 uses slots 18
					// and 19, which leaves 20 onward for hpMax and hp.
					writeInt(10 + (j << 1), buffer, saveData.upgradeLevels[j]);
					if (saveData.unlockedSkills[j]) {
						writeInt(11 + (j << 1), buffer, 1);
					} else {
						writeInt(11 + (j << 1), buffer, 0);
					}
				}

				// 写入额外数组
				for (int j = 0; j < 2; j++) {
					// hpMax takes slots 20 and 21 and hp takes slots 22 to 25, so the arrays must
					// hold at least 2 and 4 entries.
					writeInt(20 + j, buffer, saveData.hpMax[j]);
				}

				for (int j = 0; j < 4; j++) {
					writeInt(22 + j, buffer, saveData.hp[j]);
				}
			} else {
				// 选项记录
				writeInt(0, buffer, 12); // 记录类型标记
				// Slot 1 holds optionValue, which loadRecord maps to soundEnabled, and slot 2
				// holds hintsOn as 1 or 0.
				writeInt(1, buffer, optionValue);
				if (hintsOn) {
					writeInt(2, buffer, 1);
				} else {
					writeInt(2, buffer, 0);
				}
			}
			
			// 将记录添加到存储
			currentStore.addRecord(buffer, 0, buffer.length);
			recordEnum.destroy();
			currentStore.closeRecordStore();
		} catch (Exception e) {
		}

		// Both statics are cleared whether the save succeeded or not.
		currentStore = null;
		recordEnum = null;
	}

	/**
	 * 从RMS加载玩家选项或游戏进度
	 * 
	 * @param recordType 记录类型：0=选项，1=游戏进度，2/3=仅查找游戏进度记录
	 * @return 找到记录时返回Midlet中的存档对象，否则为null
	 */
	public static SaveData loadRecord(int recordType) {
		try {
			// 打开适当的记录存储
			if (recordType == 0) {
				// Stores are opened without creation, so a missing store throws; for options that
				// case writes the defaults in the catch.
				currentStore = optionStore = RecordStore.openRecordStore("option", false);
			} else if (storyName.equals("story")) {
				currentStore = storyStore = RecordStore.openRecordStore(storyName, false);
			} else if (storyName.equals("survival")) {
				currentStore = survivalStore = RecordStore.openRecordStore(storyName, false);
			}

			// 枚举记录以查找匹配项
			recordEnum = currentStore.enumerateRecords(null, null, false);
			byte[] buffer = new byte[120];

			// The first record carrying the wanted marker wins: 12 for options, 16 for types 1 to
			// 3.
			while (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				buffer = currentStore.getRecord(recordId);
				int marker = readInt(0, buffer);

				// 检查预期的记录类型标记
				if ((recordType == 0 && marker == 12)
						|| (recordType == 1 && marker == 16)
						|| (recordType == 2 && marker == 16)
						|| (recordType == 3 && marker == 16)) {
					// optionValue 1 turns sound on and any other value turns it off, so the option
					// record doubles as the sound switch.
					if (recordType == 0) {
						optionValue = readInt(1, buffer);
						if (optionValue == 1) {
							soundEnabled = true;
						} else {
							soundEnabled = false;
						}

						// 解析选项标志
						if (readInt(2, buffer) == 1) {
							hintsOn = true;
						} else {
							hintsOn = false;
						}
					} else if (recordType == 1) {
						// 加载游戏记录数据
						Midlet.saveData.stage = readInt(1, buffer);
						Midlet.saveData.dyingTicks = readInt(2, buffer);
						Midlet.saveData.level = readInt(3, buffer);
						Midlet.saveData.experience = readInt(4, buffer);
						Midlet.saveData.experienceNeeded = readInt(5, buffer);
						Midlet.saveData.skillPoints = readInt(6, buffer);
						Midlet.saveData.gold = readInt(7, buffer);
						Midlet.saveData.pendingUpgrades = readInt(8, buffer);
						Midlet.saveData.deathCount = readInt(9, buffer);

						// 读取值和标志
						for (int j = 0; j < 5; j++) {
							Midlet.saveData.upgradeLevels[j] = readInt(10 + 2 * j, buffer);
							if (readInt(11 + 2 * j, buffer) == 1) {
								Midlet.saveData.unlockedSkills[j] = true;
							} else {
								Midlet.saveData.unlockedSkills[j] = false;
							}
						}

						// 读取额外数组
						for (int j = 0; j < 2; j++) {
							Midlet.saveData.hpMax[j] = readInt(20 + j, buffer);
						}

						for (int j = 0; j < 4; j++) {
							Midlet.saveData.hp[j] = readInt(22 + j, buffer);
						}

					}
					
					// On a match the store is closed and both statics are cleared before
					// returning.
					recordEnum.destroy();
					currentStore.closeRecordStore();
					currentStore = null;
					recordEnum = null;
					return Midlet.saveData;
				}
			}
			// Without a record of the requested type the store is closed all the same.
			recordEnum.destroy();
			currentStore.closeRecordStore();
		} catch (Exception e) {
			// 选项存档不存在时，创建默认选项
			if (recordType == 0) {
				// Defaults are sound on and hints on, saved at once so the next start finds an
				// option record.
				optionValue = 1;
				soundEnabled = true;
				hintsOn = true;
				saveRecord(0, null);
			}
		}
		// null covers a store without the wanted record, a missing store and a failed read.
		return null;
	}

	// ======================== 数据序列化 ========================
	
	/**
	 * 将索引4*i处的字节转换为int（大字节序）
	 * 
	 * @param index 数组中四字节值的索引
	 * @param buffer 从记录检索的字节缓冲区
	 * @return 组装好的整数值
	 */
	public static int readInt(int index, byte[] buffer) {
		// Slot index covers bytes 4*index to 4*index+3, most significant first; bytes 00 00 01 02
		// in slot 0 give 258.
		return (buffer[0 + 4 * index] & 0xff) << 24
				| (buffer[1 + 4 * index] & 0xff) << 16
				| (buffer[2 + 4 * index] & 0xff) << 8 | buffer[3 + 4 * index]
				& 0xff;
	}

	/**
	 * 将int拆分为索引4*i处的字节（大字节序）
	 * 
	 * @param index 要写入的四字节值的索引
	 * @param buffer 目标字节缓冲区
	 * @param value 要编码的整数值
	 */
	public static void writeInt(int index, byte[] buffer, int value) {
		// Slot 2 covers bytes 8 to 11; writing 258 there stores 00 00 01 02, which readInt(2,
		// buffer) turns back into 258.
		buffer[0 + 4 * index] = (byte) (value >> 24 & 0xff);
		buffer[1 + 4 * index] = (byte) (value >> 16 & 0xff);
		buffer[2 + 4 * index] = (byte) (value >> 8 & 0xff);
		buffer[3 + 4 * index] = (byte) (value >> 0 & 0xff);
	}

	/**
	 * 从JAR中读取原始资源文件
	 * 
	 * @param path 资源路径（/前缀）
	 * @param size 预期字节大小
	 * @return 字节数组或错误时null
	 */
	protected static byte[] readResource(String path, int size) {
		// The returned array has exactly size bytes, so size must match the resource, as
		// soundLengths does for the effect files.
		byte[] buffer = new byte[size];
		try {
			InputStream stream = (path.getClass().getResourceAsStream(path));
			stream.read(buffer);
			stream.close();
			return buffer;
		} catch (Exception exception) {
			return null;
		}
	}

	// ======================== 音频系统（MIDI和音效） ========================
	
	/**
	 * 从JAR资源加载MIDI音乐和音效数据。
	 * 初始化音乐播放器（0-7）和音效播放器（8-25）。
	 */
	public void loadAudio() {
		try {
			// 加载8个MIDI音乐曲目
			for (int i = 0; i < 8; i++) {
				// Tracks come from /0.mid to /7.mid, and each player is realized here so playSound
				// only has to rewind and start it.
				InputStream stream = getClass().getResourceAsStream("/" + i + ".mid");
				musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
				musicPlayers[i].realize();
			}

			// 加载具有特定长度的原始音效
			for (int i = 0; i < soundLengths.length; i++) {
				// Sound ids 8 to 25 map to /8.ott to /25.ott; id 8, for example, reads 24 bytes
				// into sounds[0].
				sounds[i] = new Sound(readResource("/" + (i + 8) + ".ott", soundLengths[i]), 1);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * 播放音乐轨道或音效
	 * 
	 * @param musicId 曲目ID（0-7 = 音乐, 8-25 = SFX）
	 * @param loopCount 音乐循环次数（-1视为255）
	 */
	public void playSound(int musicId, int loopCount) {
		// A loop count of -1 becomes 255, so looping music repeats 255 times.
		if (loopCount == -1) {
			loopCount = 255;
		}
		// Negative ids and a muted state return before stopSound runs, so currentMusicId is left
		// as it was.
		if (musicId < 0 || !soundEnabled) {
			return;
		}
		stopSound();
		try {
			if (musicId < 8) {
				// 播放MIDI音乐
				if (musicPlayers[musicId].getMediaTime() > 0L) {
					// A track that has played before is rewound so it starts from the beginning.
					musicPlayers[musicId].setMediaTime(0L);
				}
				musicPlayers[musicId].setLoopCount(loopCount);
				musicPlayers[musicId].start();
			} else {
				// 播放原始音效
				sounds[musicId - 8].play(1);
			}
			// The id is recorded only when no exception was thrown, so stopSound knows what to
			// stop.
			currentMusicId = musicId;
		} catch (Exception exception) {
		}
	}

	/**
	 * 停止当前播放的音乐或音效
	 */
	public void stopSound() {
		try {
			if (currentMusicId != -1) {
				if (currentMusicId < 8) {
					// 停止MIDI音乐
					if (musicPlayers[currentMusicId].getState() == 400) {
						// 400 is the MMAPI STARTED state, so only a running player is stopped.
						musicPlayers[currentMusicId].stop();
					}
				} else {
					// 停止音效
					sounds[currentMusicId - 8].stop();
				}
				currentMusicId = -1;
			}
		} catch (Exception exception) {
		}
	}

	// ======================== UI绘图工具 ========================
	
	/**
	 * 绘制线段，填充模式下改为绘制实心矩形
	 */
	public static void drawLine(Graphics graphics, int x1, int y1, int x2,
			int y2) {
		if (filledBoxes) {
			// A horizontal line from (10, 5) to (20, 5) becomes an 11 by 1 rectangle.
			graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
		} else {
			graphics.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * 在当前菜单位置绘制指示符三角形（白色）
	 */
	public static void drawArrow(Graphics graphics, int x, int y,
			int orientation) {
		graphics.setColor(250, 250, 250);
		// 0 and 1 draw three rows narrowing toward the top and the bottom; 2 draws three columns
		// narrowing to the left, any other value to the right, all within six pixels of (x, y).
		if (orientation == 0 | orientation == 2) {
			for (int i = 3; i > 0; i--) {
				if (orientation == 0) {
					graphics.drawLine(x + i, y + 3 - i, x + 6 - i, y + 3 - i);
				} else {
					graphics.drawLine(x + 3 - i, y + i, x + 3 - i, y + 6 - i);
				}
			}
		} else {
			for (int i = 1; i < 4; i++) {
				if (orientation == 1) {
					graphics.drawLine(x + i, y + i, x + (6 - i), y + i);
				} else {
					graphics.drawLine(x + i, y + i, x + i, (y + 6) - i);
				}
			}
		}
	}

	// ======================== UI背景和面板 ========================
	
	/**
	 * 清屏为黑色，并用10号精灵平铺整个屏幕背景。
	 * 
	 * @param graphics 图形上下文
	 */
	public static void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// With the 176 by 208 screen this gives 4 columns of 40 px and 7 rows of 29 px, with
		// margins of 8 px left and 2 px top.
		int cols = screenWidth / 40;
		int rows = screenHeight / 29;
		int startX = (screenWidth % 40) >> 1;
		int startY = (screenHeight % 29) >> 1;
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				sprites[10].drawWithOffset(graphics, startX + c * 40,
						startY + r * 29, 0);
			}
		}
	}

	/**
	 * 绘制游戏区域的三层边框面板
	 * 
	 * @param graphics 图形上下文
	 * @param x 面板左侧
	 * @param y 面板顶部
	 * @param width 面板宽度
	 * @param height 面板高度
	 * @param filled 非0时内部填充黑色
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int width,
			int height, int filled) {
		// The fill is inset 3 px so it stays inside the three one-pixel rings drawn next.
		if (filled != 0) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
		}
		graphics.setColor(250, 250, 250);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.setColor(82, 90, 124);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	/**
	 * 绘制按钮样式边框和填充。
	 * 
	 * @param graphics 图形上下文
	 * @param x 按钮左侧
	 * @param y 按钮顶部
	 * @param width 按钮宽度
	 * @param height 按钮高度
	 * @param style 样式（0-4），决定边框颜色和内部填充色（0=不填充）
	 */
	public static void drawButton(Graphics graphics, int x, int y, int width,
			int height, int style) {
		// Style 3 gives two blue rings and a grey third; style 4 gives black and grey-blue; any
		// other style gives black with a yellow third ring.
		if (style == 3) {
			graphics.setColor(38, 58, 251);
		} else if (style == 4) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(0, 0, 0);
		}
		graphics.drawRect(x, y, width - 1, height - 1);
		if (style == 3) {
			graphics.setColor(38, 58, 251);
		} else if (style == 4) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(0, 0, 0);
		}
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		if (style == 3) {
			graphics.setColor(131, 142, 161);
		} else if (style == 4) {
			graphics.setColor(82, 90, 124);
		} else {
			graphics.setColor(255, 255, 0);
		}

		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);

	if (style != 3 | style != 4) {
			graphics.setColor(123, 56, 8);
			graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
		}
		// Styles 1 to 4 fill the interior, black for 1, grey for 2 and white for 3 and 4; style 0
		// leaves it open, and styles above 4 fill with the colour last set.
		if (style != 0) {
			if (style == 1) {
				graphics.setColor(0, 0, 0);
			} else if (style == 2) {
				graphics.setColor(100, 100, 100);
			} else if (style == 3 | style == 4) {
				graphics.setColor(255, 255, 255);
			}
			graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
		}
	}

	// ======================== UI绘图工具(框和面板) ========================
	
	/**
	 * 绘制带三层边框的对话面板。
	 * 
	 * @param graphics 图形上下文
	 * @param x 面板左侧
	 * @param y 面板顶部
	 * @param width 面板宽度
	 * @param height 面板高度
	 * @param fillMode 0=内部填充黑色，2=先绘制整屏平铺背景，其他=不填充
	 */
	public static void drawBorderedPanel(Graphics graphics, int x, int y,
			int width, int height, int fillMode) {
		// fillMode also selects the ring colours in drawFrameBorder; values other than 0 and 1,
		// such as 2, set no colour, so the rings take the colour already in the context.
		if (fillMode == 0) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
		} else if (fillMode == 2) {
			// Mode 2 repeats drawBackground's full-screen tiling before the frame is drawn on top.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int cols = screenWidth / 40;
			int rows = screenHeight / 29;
			int startX = (screenWidth % 40) >> 1;
			int startY = (screenHeight % 29) >> 1;
			for (int c = 0; c < cols; c++) {
				for (int r = 0; r < rows; r++) {
					sprites[10].drawWithOffset(graphics, startX + c * 40,
							startY + r * 29, 0);
				}
			}
		}
		drawFrameBorder(graphics, x, y, width, height, fillMode);
	}

	/**
	 * 渲染三层边框框架线（无填充）。
	 * 
	 * @param graphics 图形上下文
	 * @param x 左侧坐标
	 * @param y 顶部坐标
	 * @param width 框架宽度
	 * @param height 框架高度
	 * @param style 风格：0=白/黑/灰蓝，1=黑/棕/黄
	 */
	public static void drawFrameBorder(Graphics graphics, int x, int y,
			int width, int height, int style) {
		if (style == 0) {
			graphics.setColor(250, 250, 250);
		} else if (style == 1) {
			graphics.setColor(0, 0, 0);
		}
		graphics.drawRect(x, y, width - 1, height - 1);
		if (style == 0) {
			graphics.setColor(0, 0, 0);
		} else if (style == 1) {
			graphics.setColor(123, 56, 8);
		}
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		if (style == 0) {
			graphics.setColor(82, 90, 124);
		} else if (style == 1) {
			graphics.setColor(255, 255, 0);
		}
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	/**
	 * 绘制屏幕底部的软键标签。
	 * 
	 * @param graphics 图形上下文
	 * @param type 标签配置：0=左确认，1=右返回，2=确定/返回，3=升级/返回，4-9=其他组合
	 */
	public static void drawSoftKeys(Graphics graphics, int type) {
		graphics.setColor(255, 255, 255);
		switch (type) {
		case 0:
			// Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so labels sit at the left and right
			// edges 18 px above the bottom, y = 190 on this screen.
			graphics.drawString("确定", 5, canvasHeight - 18, 20);
			return;

		case 1:
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 2:
			graphics.drawString("确定", 5, canvasHeight - 18, 20);
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 3:
			graphics.drawString("升级", 5, canvasHeight - 18, 20);
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 4:
			graphics.drawString("确定", 5, canvasHeight - 18, 20);
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 5:
			graphics.drawString("连接", 5, canvasHeight - 18, 20);
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 6:
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 7:
			graphics.drawString("返回", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 8:
			graphics.drawString("继续", 5, canvasHeight - 18, 20);
			graphics.drawString("跳过", canvasWidth - 5, canvasHeight - 18, 24);
			return;

		case 9:
			graphics.drawString("跳过", canvasWidth - 5, canvasHeight - 18, 24);
			return;
		}
	}

	// ======================== GRAPHICS和UTILITIES ========================
	
	/**
	 * 加载特定关卡的背景图像。
	 * 每个关卡有两个图像；返回数组（超出范围时返回null）。
	 * 
	 * @param depth 关卡索引
	 * @param gameMode 游戏模式（0或1）
	 * @return Image[]或null
	 */
	public static Image[] loadBackground(int depth, int gameMode) {
			Image layers[] = null;
			// Story mode has 17 table entries and survival 24, so story depths above 16 have no
			// background.
			if (gameMode == 0 && depth > 16)
				return null;
			if (gameMode == 1 && depth > 23) {
				// Survival depths above 23 wrap back into the table, for example depth 30 becomes
				// 7.
				depth -= 23;
			}
			// The table value picks the file: a value of 3 loads /bg0_3.dat.
			byte bgMap = bgTable[gameMode][depth];

			try {
				ImageStreamReader imgLoader = new ImageStreamReader("/bg0_" + bgMap + ".dat");
				layers = new Image[2];
				// The file holds two images read in order; if reading throws, the array is still
				// returned with unread entries left null.
				layers[0] = imgLoader.readImage();
				layers[1] = imgLoader.readImage();
				if (imgLoader != null) {
					imgLoader.close();
					System.gc();
				}
			} catch (Exception exception) {
				System.out.println("img BG..excep..");
			}
			return layers;

	}

	/**
	 * 增加全局帧计数器以同步动画。
	 */
	public static void incrementFrame() {
		frameCounter++;
	}

	public static int getFrame() {
		return frameCounter;
	}

	public static void resetFrame() {
		frameCounter = 0;
	}

	/**
	 * 计算 value * scale / max；乘积可能溢出时先将 value 和 max 同时减半。
	 * 
	 * @param value 要缩放的值
	 * @param max 除数
	 * @param scale 乘数
	 * @return 缩放后的结果
	 */
	public static int scaleValue(int value, int max, int scale) {
		// Example: value 40000, max 50000, scale 100 halves seven times to 312 and 390, giving
		// 31200 / 390 = 80.
		while (value > (Short.MAX_VALUE / scale)) {
			value /= 2;
			max /= 2;
		}
		return (value * scale) / max;
	}

	/**
	 * 计算幂次方（底数为10）。
	 * 
	 * @param exp 指数
	 * @return 10^exp
	 */
	private static int powerOfTen(int exp) {
		// exp 0 or below gives 1; drawNumber asks for at most 10^5.
		int result = 1;
		for (int i = 0; i < exp; i++) {
			result *= 10;
		}
		return result;
	}

	/**
	 * 用常数值填充字节数组。
	 * 
	 * @param buffer 要填充的字节数组
	 * @param value 要分配的值
	 */
	public static void fillBytes(byte[] buffer, int value) {
		for (int i = 0; i < buffer.length; i++) {
			// The cast keeps the low 8 bits, so 300 becomes 44 and 255 becomes -1.
			buffer[i] = (byte) value;
		}
	}

	/**
	 * 使用数字精灵渲染十进制数值（右对齐）。
	 * 
	 * @param graphics 图形上下文
	 * @param x 数字区域左侧
	 * @param y 数字区域顶部
	 * @param length 对齐用的数字位数
	 * @param score 要显示的数值
	 */
	public static void drawNumber(Graphics graphics, int x, int y, int length,
			int score) {
		int remaining = score;
		int frame = 0;
		int digits = 0;
		// Values of 100000 and above are drawn as their lowest five digits.
		if (remaining < 10) {
			digits = 1;
		} else if (remaining < 100) {
			digits = 2;
		} else if (remaining < 1000) {
			digits = 3;
		} else if (remaining < 10000) {
			digits = 4;
		} else {
			digits = 5;
		}
		for (int i = 0; i < digits; i++) {
			// Example for 472: i = 0 gives 2, i = 1 gives (72 - 2) / 10 = 7, i = 2 gives (472 - 7)
			// / 100 = 4.
			frame = (remaining % powerOfTen(i + 1) - frame) / powerOfTen(i);
			// Digit i is placed 6 px left of digit i - 1, starting at x + 6 * (length - 1), so
			// length fixes the right edge; the sprite index equals the digit.
			sprites[frame].drawWithOffset(graphics, x + 6 * (length - 1) - i
					* 6, y, 0);
		}
	}

	/**
	 * 字符串工具：按像素宽度分割换行文本。
	 * 
	 * 只保留宽度为12的宽字符（编码大于128），按最大宽度分割行，跳过行首空格。
	 * 
	 * @param rawText 原始文本
	 * @param maxWidth 每行最大像素宽度（-1表示不限制）
	 * @param unused 未使用
	 * @return 字符串数组（每行一个）
	 */
	public static final String[] wrapText(String rawText, int maxWidth, int unused) {
		// At most 50 lines fit in this buffer.
		String[] tempLines = new String[50];
		int lineCount = 0;
		char[] chars = rawText.toCharArray();
		// A line takes at most maxWidth / 12 kept characters, well below the maxWidth / 6 + 5 this
		// buffer holds.
		char[] lineBuffer = new char[maxWidth == -1 ? chars.length : (maxWidth / 6) + 5];
		int lineLength = 0;
		int currentWidth = 0;
		for (int i = 0; i < chars.length; i++) {
			int charWidth = 0;
			// Only characters above 128 are copied, at 12 pixels each. Others add no width and are
			// dropped; a line break ends the line.
			if (chars[i] > 128) {
				charWidth = 12;
			} else {
				charWidth = 6;
			}
			// Example with maxWidth 48: four wide characters fill 48 px, the fifth would make 60,
			// so the first four become a line and the fifth starts the next.
			if (charWidth == 12 || chars[i] == '\n') {
				// A newline emits the current line even when it is empty, so two newlines in a row
				// produce an empty string.
				if (chars[i] == '\n'
						|| (maxWidth != -1 && ((currentWidth + charWidth) > maxWidth))) {
					currentWidth = 0;
					tempLines[lineCount++] = new String(lineBuffer, 0,
							lineLength);
					lineLength = 0;
				}
				if (charWidth == 12 && (chars[i] != ' ' || currentWidth != 0 || i == 0)) {
					currentWidth += charWidth;
					lineBuffer[lineLength++] = chars[i];
				}
			}
		}
		// Characters after the last break form the final line; text with no kept characters and no
		// newline yields an empty array.
		if (lineLength > 0
				&& (lineLength > 1 || (lineBuffer[0] != '.' || lineBuffer[0] != '。'))) {
			tempLines[lineCount++] = new String(lineBuffer, 0, lineLength);
		}
		// Lines are copied into an array of exactly lineCount entries.
		String[] result = new String[lineCount];
		System.arraycopy(tempLines, 0, result, 0, lineCount);
		System.gc();
		return result;
	}
}
