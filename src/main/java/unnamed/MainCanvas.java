/*
 * Runs a MIDP game's frame loop, screen state machine, input translation and text drawing from one
 * full-screen canvas. A background thread calls repaint and serviceRepaints about every 40 ms.
 * Each paint first turns the key bits gathered by the key and pointer callbacks into pressed,
 * released and double-tap masks, then drives the current screen through init, logic, paint and
 * exit tasks. The logo, confirm dialog, intro, main menu, about and help screens are handled here,
 * and any other state value is passed to the shared ZombieGame instance. Nearly all state is
 * static and shared by the callbacks, the loop and the screen handlers; screens change by setting
 * nextState and transitionPending, or stateChanged through setState, and paint acts on these in
 * later frames. Text helpers draw plain, wrapped and color-tagged strings, and the pay callbacks
 * send the player back to the menu, the shop or a loading screen.
 */
package unnamed;

import com.bw.pay.common.PayListener;
import com.bw.pay.common.h;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 主画布类
 * 负责游戏的整体生命周期、界面渲染、状态管理以及事件处理
 */
public class MainCanvas extends Canvas implements Runnable,PlayerListener,PayListener{

	/**
	 * The single game logic object. runState hands it every state not listed in its switch,
	 * together with the current task code.
	 */
	public static ZombieGame gameLogic = new ZombieGame();

	/**
	 * Because stateChanged starts true and screenState defaults to 0, which equals SCREEN_LOGO,
	 * the first paint runs the logo screen's TASK_INIT.
	 */
	public MainCanvas() {//构造函数
		this.setFullScreenMode(true);
		nextState = SCREEN_LOGO;
		stateChanged = true;
	}

	/**
	 * Each call starts a new thread running run(), so the frame loop should be started only once.
	 */
	public final void startLoop() {
		new Thread(this).start();
	}

	/**
	 * Set at the top of each paint and used by every screen handler to draw; it is meant to be
	 * drawn on only during that paint call.
	 */
	static Graphics screenGraphics;
	
	// update and render
	protected final void paint(Graphics g) {
		screenGraphics = g;
		// Key edges are computed once per paint, before any handler runs, so every task in this
		// frame sees the same pressed and released masks.
		updateKeys();
		if(lastState != screenState) lastState = screenState;
		
		// A state change takes three paints. The first runs TASK_EXIT of the old screen and
		// switches screenState, the next runs TASK_INIT of the new screen, and only the third runs
		// logic and paint. The screens in this class draw nothing during the two transition
		// paints.
		if (stateChanged) {
			runState(TASK_INIT);
			stateChanged = false;
		} else if (transitionPending) {
			runState(TASK_EXIT);
			// setState raises stateChanged, so a nextState written during TASK_EXIT, as the intro
			// screen does, is still the value used here.
			setState(nextState);
			transitionPending = false;
		} else {
			// Logic runs before paint, so a key pressed this frame already changes what is drawn.
			runState(TASK_LOGIC);
			runState(TASK_PAINT);
		}
	}
	
	// run state actions
	public static void runState(int s) {
		try{
			switch (screenState) {
			case SCREEN_LOGO:
				screen_logo(s);
				break;
			case SCREEN_CONFIRM:
				screen_confirm(s);
				break;
			case SCREEN_INTRO:
				screen_intro(s);
				break;
			case SCREEN_MAIN_MENU:
				screen_mainMenu(s);
				break;
			case SCREEN_ABOUT:
				screen_about(s);
				break;
			case SCREEN_INSTRUCTION:
				screen_instruction(s);
				break;
			// SCREEN_INSET_OPTION has no handler here, so while in that state nothing is updated
			// or drawn.
			case SCREEN_INSET_OPTION:
				break;
				
			//////////////////////stage/////////////////////////
			default :
				// Every state value without its own case, such as SCREEN_INGAME, SCREEN_INITSTAGE,
				// SCREEN_OPTION_MENU or SCREEN_SHOP, is run by the game logic object.
				gameLogic.handleState(s);

			}
			
			//count frame
			if(s == TASK_LOGIC){
				// frameCount goes up once per logic pass, which is once per normal frame;
				// transition frames do not add to it. The logo timings and the blink rates below
				// are counted in these units.
				frameCount++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	// game loop
	public final void run() {
		exitRequested = false;
		while (!exitRequested) {
			// While paused, the loop does not repaint, but it keeps testing the flag without
			// sleeping.
			if (!paused) {
				// Marks the start of the frame, so the wait below covers render time plus idle
				// time.
				lastFrameTime = System.currentTimeMillis();
				repaint();
				// serviceRepaints blocks until paint has run, so the frame's update and drawing
				// finish inside its own time slot.
				serviceRepaints();
				long sleepTime = System.currentTimeMillis();
				// Busy-waits, yielding the thread, until FRAME_TIME ms have passed since the frame
				// began, which caps the rate near 25 frames a second. If the clock reads earlier
				// than lastFrameTime, the wait ends at once instead of hanging. A frame that
				// already took more than 40 ms gets no wait.
				while(sleepTime >= lastFrameTime 
						&& (sleepTime-lastFrameTime) < FRAME_TIME){
					Thread.yield();
					sleepTime = System.currentTimeMillis();
				}
			}
		}
		// Reached only after exitRequested is set, for example by answering yes in the exit
		// dialog.
		BWMidlet.instance.destroyApp(true);
	}
	
	// pause game
	public final void hideNotify() {
		// The guard means a hide notification that arrives before BWMidlet.canvas is set does not
		// pause the game.
		if(BWMidlet.canvas != null) pauseGame();
	}

	// resume game
	public final void showNotify() {
		// Only clears the flag. Any transition that pauseGame queued runs on the next paint.
		resumeGame();
	}

	/*------------------------------- Logic -----------------------------------------*/
	
	
	// pause game
	public static void pauseGame() {
		// Pausing in the middle of a round queues a move to the option menu, which happens once
		// painting resumes.
		if (screenState==SCREEN_INGAME) {
			nextState = SCREEN_OPTION_MENU;
			transitionPending = true;
		}
		ZombieGame.stopMusic();
		paused = true;
	}

	// resume game
	public static void resumeGame() {
		paused = false;
	}

	// reset key buffer
	static void resetKeys() {
		// Clears every input mask, including the raw keyState fed by the callbacks, so no key
		// stays held or waits as a pending double tap.
		keysHeld           = 0;
		keysPressed        = 0;
		keysReleased       = 0;
		keysDoubleTap      = 0;

		pendingTap         = 0;

		tapTimer           = 0;

		keyState           = 0;
	}

	// update Keys
	static void updateKeys() {
		// keyState is the raw set of held key bits written by the key callbacks, and comparing it
		// with last frame's keysHeld gives the edges. Example: keysHeld 0x20 and keyState 0x220
		// give pressed 0x200 and released 0.
		int newKeysHeld = keyState;
		keysPressed     = ~keysHeld &  newKeysHeld;
		keysReleased    =  keysHeld & ~newKeysHeld;
		keysHeld        =  newKeysHeld;

		tapTimer++; // might ovf here but better make sure that counter is always increasing (for some extreme cases that keysPressed never == 0)

		// if any key pressed , try to get double tap information
		if (keysPressed != 0)
		{
			// looking forward for a double tab or builds a new pending tap
			if (pendingTap != 0 && tapTimer < DOUBLE_TAP_MAX_TIME && pendingTap == keysPressed)
			{
				// gotcha
				keysDoubleTap = keysPressed;
				// Clearing pendingTap means a third quick press starts a new pending tap instead
				// of giving another double tap.
				pendingTap    = 0;
			}
			else // set as a pending tap
			{
				tapTimer      = 0;
				keysDoubleTap = 0;
				pendingTap    = keysPressed;
			}
		}
		else
		// clear double tap information
		{
			// keysDoubleTap therefore stays set for one frame only; the next frame without a new
			// press clears it.
			if (keysDoubleTap != 0)
			{
				keysDoubleTap = 0;
			}
		}
	}

	// is key held?
	static boolean isKeyHeld(final int key) {
		// key may combine several bits, and the test is true if any one of them is held.
		// isKeyPressed and isKeyReleased work the same way.
		return (keysHeld & key) != 0;
	}

	// is any key pressed
	static boolean isAnyKeyPressed() {
		return keysPressed != 0;
	}

	// is key pressed
	static boolean isKeyPressed(final int key) {
		return (keysPressed & key) != 0;
	}

	// is key released
	static boolean isKeyReleased(final int key) {
		return (keysReleased & key) != 0;
	}

	/**
	 * Only records the bit; the pressed edge shows up at the next paint's updateKeys. A code that
	 * maps to mask 0 changes nothing.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = getKeyMask(keyCode);
		keyState |= mask;
	}

	protected final void keyReleased(int keyCode) {
		// Clears the bit for this code. Codes that share a mask, such as -6 and 21, clear it for
		// each other.
		keyState &= ~getKeyMask(keyCode);
	}

	// touch areas are turned into key codes
	protected final void pointerPressed(int x, int y) {
		// isInsideRect includes both edges, so these bottom corners cover x 0 to 60 and x 180 to
		// 240, with y 290 to 320. They send codes 21 and 22, which getKeyMask turns into the left
		// and right soft keys. They are tested on every screen, before the screen-specific areas.
		if (isInsideRect(x, y, 0, 290, 60, 30)) {
			keyPressed(21);
		} else if (isInsideRect(x, y, 180, 290, 60, 30)) {
			keyPressed(22);
		}
		if (screenState == SCREEN_CONFIRM) {
			// Row hit areas for the yes/no dialog, each two font heights tall. With a 16 px font
			// the first covers y 152 to 183 and the second y 192 to 223.
			if (isInsideRange(y, 160 - textFont.getHeight() / 2, textFont.getHeight() * 2)) {
				selectedIndex = 0;
				keyPressed(21);
				return;
			}
			if (isInsideRange(y, 160 + 5 * textFont.getHeight() / 2 - textFont.getHeight() / 2, textFont.getHeight() * 2)) {
				selectedIndex = 1;
				keyPressed(21);
				return;
			}
		} else if (screenState == SCREEN_INTRO) {
			// On the intro screen any tap acts as key 5, which is enough because that screen
			// reacts to any key.
			keyPressed(Canvas.KEY_NUM5);
		} else if (screenState == SCREEN_MAIN_MENU || screenState == SCREEN_OPTION_MENU) {
			// Strips at the top and near the bottom act as up (code 1) and down (code 6). The edge
			// rows y 0, 40, 260 and 300 belong to neither strip.
			if (y > 0 && y < 40) {
				keyPressed(1);
			} else if (y > 260 && y < 300) {
				keyPressed(6);
			}
			if (screenState == SCREEN_MAIN_MENU) {
				// Menu rows are 27 px tall and start at y 80. A tap on an unselected row only
				// selects it; a tap on the row already selected confirms with soft left. Example:
				// y 140 gives (140 - 80) / 27 = 2.
				if (isInsideRange(y, 80, 27 * mainMenuItems.length)) {
					if (selectedIndex != (y - 80) / 27) {
						selectedIndex = (y - 80) / 27;
					} else {
						keyPressed(21);
					}
				}
			} else if (isInsideRange(y, 91, 27 * optionMenuItems.length)) {
				if (selectedIndex != (y - 91) / 27) {
					selectedIndex = (y - 91) / 27;
				} else {
					keyPressed(21);
				}
			}
		} else if (screenState == 26 || screenState == SCREEN_SHOP || screenState == 29) {
			if (isInsideRect(x, y, 0, 0, 60, 256)) {
				keyPressed(2);
			} else if (isInsideRect(x, y, 180, 0, 60, 256)) {
				keyPressed(5);
			} else if (isInsideRect(x, y, 60, 0, 120, 256)) {
				keyPressed(21);
			}
		} else if (screenState == SCREEN_INGAME) {
			// Each of the nine spawn points gets a 61 by 61 px hit box, edges included, reaching
			// 60 px up from the point. The first match sends digit key 1 to 9, because the Canvas
			// digit codes are consecutive.
			for (int i = 0; i < 9; i++) {
				if (x >= ZombieGame.spawnPoints[i][0] - 30 && x <= ZombieGame.spawnPoints[i][0] + 30
						&& y >= ZombieGame.spawnPoints[i][1] - 60 && y <= ZombieGame.spawnPoints[i][1]) {
					keyPressed(Canvas.KEY_NUM1 + i);
					return;
				}
			}
		}
	}

	/**
	 * Release areas mirror pointerPressed, and the mask cleared depends only on where the finger
	 * lifts. If the finger lifts in a different area from where it pressed, that area's code is
	 * released instead.
	 */
	protected final void pointerReleased(int x, int y) {
		if (isInsideRect(x, y, 0, 290, 60, 30)) {
			keyReleased(21);
		} else if (isInsideRect(x, y, 180, 290, 60, 30)) {
			keyReleased(22);
		}
		// selectedIndex is not changed on release, since the press already made the selection.
		if (screenState == SCREEN_CONFIRM) {
			if (isInsideRange(y, 160 - textFont.getHeight() / 2, textFont.getHeight() * 2)) {
				keyReleased(21);
				return;
			}
			if (isInsideRange(y, 160 + 5 * textFont.getHeight() / 2 - textFont.getHeight() / 2, textFont.getHeight() * 2)) {
				keyReleased(21);
				return;
			}
		} else if (screenState == SCREEN_INTRO) {
			keyReleased(Canvas.KEY_NUM5);
		} else if (screenState == SCREEN_MAIN_MENU || screenState == SCREEN_OPTION_MENU) {
			if (y > 0 && y < 40) {
				keyReleased(1);
			} else if (y > 260 && y < 300) {
				keyReleased(6);
			}
			if (screenState == SCREEN_MAIN_MENU) {
				// Any lift inside the menu rows releases soft left, whether the press selected a
				// row or confirmed it.
				if (isInsideRange(y, 80, 27 * mainMenuItems.length)) {
					keyReleased(21);
				}
			} else if (isInsideRange(y, 91, 27 * optionMenuItems.length)) {
				keyReleased(21);
			}
		} else if (screenState == 26 || screenState == SCREEN_SHOP || screenState == 29) {
			if (isInsideRect(x, y, 0, 0, 60, 256)) {
				keyReleased(2);
			} else if (isInsideRect(x, y, 180, 0, 60, 256)) {
				keyReleased(5);
			} else if (isInsideRect(x, y, 60, 0, 120, 256)) {
				keyReleased(21);
			}
		} else if (screenState == SCREEN_INGAME) {
			for (int i = 0; i < 9; i++) {
				if (x >= ZombieGame.spawnPoints[i][0] - 30 && x <= ZombieGame.spawnPoints[i][0] + 30
						&& y >= ZombieGame.spawnPoints[i][1] - 60 && y <= ZombieGame.spawnPoints[i][1]) {
					keyReleased(Canvas.KEY_NUM1 + i);
					return;
				}
			}
		}
	}

	// device key codes and the codes sent by the touch handlers
	static int getKeyMask(int keyCode) {
		// The negative codes and the small positive codes sent by the touch handlers map to the
		// same masks, so a tap and a key press look the same to the game. The small positive codes
		// do not clash with the digit, star and pound codes, which are those keys' character
		// codes. Unknown codes give 0.
		switch (keyCode) {
		case -7:
		case 22:
			return KEY_SOFT_RIGHT;
		case -6:
		case 21:
			return KEY_SOFT_LEFT;
		case -5:
		case 20:
			return KEY_FIRE;
		case -4:
		case 5:
			return KEY_RIGHT;
		case -3:
		case 2:
			return KEY_LEFT;
		case -2:
		case 6:
			return KEY_DOWN;
		case -1:
		case 1:
			return KEY_UP;
		case Canvas.KEY_POUND:
			return KEY_POUND;
		case Canvas.KEY_STAR:
			return KEY_STAR;
		case Canvas.KEY_NUM0:
			return KEY_NUM0;
		case Canvas.KEY_NUM1:
			return KEY_NUM1;
		case Canvas.KEY_NUM2:
			return KEY_NUM2;
		case Canvas.KEY_NUM3:
			return KEY_NUM3;
		case Canvas.KEY_NUM4:
			return KEY_NUM4;
		case Canvas.KEY_NUM5:
			return KEY_NUM5;
		case Canvas.KEY_NUM6:
			return KEY_NUM6;
		case Canvas.KEY_NUM7:
			return KEY_NUM7;
		case Canvas.KEY_NUM8:
			return KEY_NUM8;
		case Canvas.KEY_NUM9:
			return KEY_NUM9;
		default:
			return 0;
		}
	}

	// Defines

	// time between updates
	static final int FRAME_TIME = 40;

	/**
	 * Counted in paints, not milliseconds. A repeat within 3 paints is a double tap, which is
	 * about 120 ms at FRAME_TIME.
	 */
	static final int DOUBLE_TAP_MAX_TIME = 4;

	// input
	static final int KEY_SOFT_LEFT  = 0x10000;
	static final int KEY_SOFT_RIGHT = 0x20000;
	static final int KEY_FIRE       = 0x40000;
	/**
	 * Each key has its own bit, so masks can be ORed into one test, as handleMenuInput does with
	 * KEY_UP | KEY_NUM2. The soft keys and fire sit above the low 16 bits.
	 */
	static final int KEY_UP = 0x1;
	static final int KEY_DOWN = 0x2;
	static final int KEY_LEFT = 0x4;
	static final int KEY_RIGHT = 0x8;
	static final int KEY_NUM0 = 0x10;
	static final int KEY_NUM1 = 0x20;
	static final int KEY_NUM2 = 0x40;
	static final int KEY_NUM3 = 0x80;
	static final int KEY_NUM4 = 0x100;
	static final int KEY_NUM5 = 0x200;
	static final int KEY_NUM6 = 0x400;
	static final int KEY_NUM7 = 0x800;
	static final int KEY_NUM8 = 0x1000;
	static final int KEY_NUM9 = 0x2000;
	static final int KEY_STAR = 0x4000;
	static final int KEY_POUND = 0x8000;

	// input
	static int keysHeld;
	/**
	 * Per-frame edges from updateKeys. keysPressed holds the bits that went down since the last
	 * paint, and keysReleased holds the bits that went up.
	 */
	static int keysPressed;
	static int keysReleased;
	static int keysDoubleTap;

	// temp key hold
	static int pendingTap;

	// pending to clear double tap
	static int tapTimer;

	// key state
	static int keyState;

	// pause flag
	static volatile boolean paused;

	// exit flag
	static boolean exitRequested;

	// start time of the current frame
	static long lastFrameTime;
	
	/**
	 * Handlers and touch areas use fixed coordinates for this 240 by 320 layout, not the size the
	 * canvas reports.
	 */
	static final int SCREEN_WIDTH = 240;
	static final int SCREEN_HEIGHT = 320;
	
	// Constants defining the data
	static final int
		// splash screen
		SCREEN_LOGO = 0,
		// yes/no dialog
		SCREEN_CONFIRM = 0x2,
		SCREEN_INTRO = 0x3,
		// main menu
		SCREEN_MAIN_MENU = 0x4,
		SCREEN_ABOUT = 0x5,
		SCREEN_INSTRUCTION = 0x6,
		SCREEN_INITSTAGE = 0xa,
		SCREEN_INGAME = 0xb,
		SCREEN_OPTION_MENU = 0xc,
		SCREEN_SETTINGS = 0xd,
		SCREEN_DATA_CLEARED = 0xe,
		SCREEN_LOADING = 0x16,
		SCREEN_SHOP = 0x1b,

		// ((GLOBAL)) ask SoftKeys
		SCREEN_INSET_OPTION			= 0x64,
		

		// tasks when change states
		TASK_INIT              = 0,
		TASK_PAINT             = 1,
		TASK_LOGIC			   = 2,
		TASK_EXIT              = 3;

	/**
	 * Set by setState. It makes the next paint run TASK_INIT of screenState instead of logic and
	 * paint.
	 */
	static boolean stateChanged = false;

	/**
	 * Set by handlers to ask paint to run TASK_EXIT of the current screen and then switch to
	 * nextState.
	 */
	static boolean transitionPending = false;

	/**
	 * Counts logic passes. It times the logo, blinks the intro prompt and animates the menu HUD.
	 */
	static int frameCount;

	// zeroed when a round starts
	static int gameTicks;

	// current state
	static int screenState;

	// next state logo
	static int nextState;

	// text font
	public static Font textFont;

	// theme colors
	public static int clearColor = 0x0;
	/**
	 * panelColor and panelBorderColor hold the same values that drawConfirm writes as literals for
	 * its option boxes, so changing these fields changes only the outer panel.
	 */
	public static int panelColor = 0xFEF6CC;
	public static int panelBorderColor = 0xC0843A;
	public static int textColor = 0x0;
	public static int whiteColor = 0xFFFFFF;
	public static int highlightColor = 0xFF00;

	public static BSprite splashSprite;
	public static BSprite menuSprite;
	
	
	/**
	 * Drives the logo screen's staged loading, one step per logic frame.
	 */
	static int loadStep=0;

	/*-------------------------------------------------------------------------------*/
	
	/*--------------------------------- Graphics ------------------------------------*/
	static int selectedIndex;

	/**
	 * Loaded lazily from /menu_bg.png and kept for later screens. It stays null if the image
	 * cannot be read.
	 */
	static Image menuBackground;
	
	static BSprite titleSprite;

	
	/**
	 * Set by the sound question in the first confirm dialog.
	 */
	static boolean sfxEnabled;
	static boolean vibrationEnabled;
	public static boolean firstRun=true;

	/**
	 * Player events are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}
	/**
	 * Shared by randomRange.
	 */
	public static Random random=new Random();
	
	/**
	 * Sets the clip to the filled rectangle but restores only the color, so any drawing after this
	 * call stays clipped to the rectangle. The callers here fill the whole screen.
	 */
	static void fillRectColor(Graphics g, int x, int y, int width, int height, int color){
		int colbak = g.getColor();
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
		
		/////////reset///////////////////////////////////
		g.setColor(colbak);
	}
	/**
	 * Returns a value from min to max inclusive, and swaps the bounds if they are reversed.
	 * Example: randomRange(5, 3) swaps them to 3 and 5, and a random 17 gives 17 % 3 + 3 = 5.
	 */
	public  static int randomRange(int min, int max){
		if(max == min){
			return min;
		}else{
			if(max<min){
				int v=min;
				min=max;
				max=v;
			}
			int i = random.nextInt();
			if(i < 0){i = -i;}
			return (i)%(max-min+1)+min;
		}
	}

	/**
	 * Pressing 4, 6, 4, 6 on a menu toggles cheatActive, which makes drawMenu show a line of red
	 * text.
	 */
	static final int cheatCombo[]={KEY_NUM4, KEY_NUM6, KEY_NUM4, KEY_NUM6};
	/**
	 * Index of the next expected combo key.
	 */
	static int comboIndex=0;

	/**
	 * Switches state without running the old screen's TASK_EXIT; paint calls this only after
	 * running the exit task itself.
	 */
	static void setState(int id) {
		screenState = id;
		stateChanged = true;
	}

	/**
	 * Reads the whole resource, in as many reads as it takes, and returns null if anything fails.
	 */
	static byte[] loadBytes(final String fileName) {
		// getResourceAsStream is called on String's class, so a name must start with a slash to
		// resolve from the resource root.
		try {
			DataInputStream is = new DataInputStream(
					fileName.getClass().getResourceAsStream(fileName));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			// read may return fewer bytes than asked for, so the loop keeps appending until the
			// end of the stream.
			for (int n = is.read(b); n != -1; n = is.read(b)) {
				out.write(b, 0, n);
			}
			is.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * id indexes the array directly, so an id outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String getString(int id, final String strs []){
		return strs[id];
	}

	static String[] loadStrings(final String resName)
	{
		DataInputStream in;
		String[] g =  null;
		try
		{
			in = new DataInputStream(resName.getClass().getResourceAsStream(resName));

			// The resource starts with a 4-byte big-endian count, followed by that many strings in
			// DataInput UTF form: a 2-byte length, then modified UTF-8. Example: the bytes 00 00
			// 00 03 mean three strings.
			int length = ((in.readByte()&0xff) << 24) + ((in.readByte()&0xFF) << 16) +
						 ((in.readByte()&0xFF) << 8) + (in.readByte()&0xFF);
			g = new String[length];
			for (int i = 0; i < length; i++) {
				g[i] = in.readUTF();
			}
			in.close();

			System.gc();
		}
		catch (Exception e)
		{
			// On any error the exception is printed and g is returned as it stands. It is null if
			// the count was never read; otherwise it is an array whose unread entries are null.
			e.printStackTrace();
		}
		return g;
	}
	
    /**
     * The whole resource is handed to BSprite.load with offset 0.
     */
    static final BSprite loadSprite(final String fileName) {
		
		BSprite sprite = new BSprite();
		sprite.load(loadBytes(fileName), 0);
		return sprite;
	}

	
	/*------------------------------------menu--------------------------------------------------*/
	static void drawMenu(final byte[] options) {
		
		// Frames are numbered from base: 0 for the main menu and 22 for the option menu. Frames
		// base to base+3 are painted around the background, and each item then takes three frames
		// starting at base+4.
		int base = 0;
		if (options == mainMenuItems) {
			base = 0;
		} else if (options == optionMenuItems) {
			base = 22;
		} else {
			// Any other array gets a base of -100.
			base = -100;
		}
		menuSprite.paintAnimFrame(screenGraphics, base, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0);
		
		// useBackground is true on the main menu side and false after an option menu choice. When
		// it is false, the game's own background is drawn instead of the menu image.
		if(useBackground){
			if (menuBackground == null) {
				try {
					menuBackground = Image.createImage("/menu_bg.png");
				} catch (IOException e) {
				}
			}
			screenGraphics.drawImage(menuBackground, 0, 0, 0);
		}else{
			ZombieGame.drawBackground(screenGraphics);
		}
		menuSprite.paintAnimFrame(screenGraphics, base + 1, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0);
		menuSprite.paintAnimFrame(screenGraphics, base + 2, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0);

		menuSprite.paintAnimFrame(screenGraphics, base  + 3, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0);
		
		// each item has three frames, the second one is the selected look
		for (int i = 0; i < options.length; ++i) {
			if (selectedIndex == i) {
				menuSprite
						.paintFrameFrom(
								screenGraphics,
								menuSprite,
								base + 4 + 3 * i + 1, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0, false);
			} else {
				menuSprite
						.paintFrameFrom(
								screenGraphics,
								menuSprite,
								base + 4 + 3 * i, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0, 0, 0, false);
			}
		}
		
		// frameCount / 2 % 2 changes the HUD animation frame every two logic frames: 0 for counts
		// 0 and 1, and 1 for counts 2 and 3.
		ZombieGame.hudSprite.paintAnimFrame(screenGraphics, 0, frameCount/2%2==0?0:1, SCREEN_WIDTH/2, 20, 0, 0,0);
		ZombieGame.hudSprite.paintAnimFrame(screenGraphics, 1, frameCount/2%2==0?0:1, SCREEN_WIDTH/2,280, 0, 0,0);
		if(cheatActive){
			screenGraphics.setColor(0xFF0000);
			screenGraphics.drawString("GOD COMING", 5, 20, 0);
		}
	}
	/**
	 * Moves forward when the expected key is pressed this frame. Any other press resets to the
	 * start and is not counted as a first step. Example: 4, 4, 6, 4, 6 fails, because the second 4
	 * resets the index and the following 6 is not the expected 4. When the last key arrives it
	 * returns true and rewinds.
	 */
	static private boolean checkCombo(){
		if(isKeyPressed(cheatCombo[comboIndex])){
			++comboIndex;
			if(comboIndex == cheatCombo.length) {
				comboIndex=0;
				return true;
			}
		}else if(isAnyKeyPressed()){
			comboIndex = 0;
		}
			
		return false;
	}
	
	static boolean cheatActive;
	/**
	 * options is compared by reference with the static arrays below, so callers must pass those
	 * arrays themselves, not copies.
	 */
	static void handleMenuInput(final byte []options) {
		if(checkCombo()) {
			cheatActive=!cheatActive;
		}

		// Up and down wrap around, so up from item 0 selects the last item.
		if (isKeyPressed(KEY_UP | KEY_NUM2)) {

			--selectedIndex;
			if (selectedIndex < 0) {
				selectedIndex = options.length - 1;
			}
		} else if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
			++selectedIndex;
			if (selectedIndex >= options.length) {
				selectedIndex = 0;
			}
		} else if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
			// In the yes/no dialog, menuKind decides what yes and no mean. The menuKind values
			// m_sound, m_sure, m_del and m_quitToMenu must stay distinct.
			if (options == confirmOptions) {
				if(menuKind == m_sound){
					if(options[selectedIndex] == yes){
						//open sfx
						sfxEnabled=true;
					}else{
						//close sfx
						sfxEnabled=false;
					}
					// The sound question leads to the intro screen whichever answer is chosen.
					nextState = SCREEN_INTRO;
					transitionPending = true;
				}else if(menuKind == m_sure){
					
					if(options[selectedIndex] == yes){
						// Ends the loop in run, which then destroys the midlet.
						exitRequested = true;
					}else{
						transitionPending = true;
						nextState = SCREEN_MAIN_MENU;
					}
				}else if(menuKind == m_quitToMenu){
					if(options[selectedIndex] == yes){
					//	exit
						nextState = SCREEN_MAIN_MENU;
						// Leaving a round restarts the menu music, clears the background sprite
						// caches and releases game resources before the main menu's init runs.
						useBackground=true;
						ZombieGame.playMusic(0, 1, true);
						ZombieGame.bgSprite.clearCache();
						ZombieGame.skySprite.clearCache();
						ZombieGame.skyAltSprite.clearCache();
						ZombieGame.releaseResources();
					}else{
						nextState = SCREEN_OPTION_MENU;
					}
					
					transitionPending = true;
				}else if(menuKind == m_del){
					if(options[selectedIndex] == yes){
						nextState = SCREEN_DATA_CLEARED;
					}else{
						nextState = SCREEN_SETTINGS;
					}
					
					transitionPending = true;
				}
			} else if (options == mainMenuItems) {
				// Story and arcade set ZombieGame.mode to 0 and 1 before the stage is set up.
				if(options[selectedIndex] == m_story){
					ZombieGame.mode=0;
					nextState = SCREEN_INITSTAGE;
				}else if(options[selectedIndex] == m_arcade){
					ZombieGame.mode=1;
					nextState = SCREEN_INITSTAGE;
				}else if(options[selectedIndex] == m_about){
					nextState = SCREEN_ABOUT;
				}else if(options[selectedIndex] == m_settings){
					nextState = SCREEN_SETTINGS;
				}else if(options[selectedIndex] == m_help){
					nextState = SCREEN_INSTRUCTION;
				}else if(options[selectedIndex] == m_exit){
					menuKind = m_sure;
					nextState = SCREEN_CONFIRM;
				}
				// Set on every confirm in the main menu. useBackground marks the screens that
				// follow as reached from the main menu.
				transitionPending = true;
				useBackground=true;
			} else if (options == optionMenuItems) {
				if (options[selectedIndex] == m_play) {
					// Resuming writes screenState directly and cancels any pending transition.
					// Neither the option menu's exit task nor the game's init task runs, so the
					// round goes on where it stopped.
					screenState = SCREEN_INGAME;
					transitionPending = false;
				}
				else if (options[selectedIndex] == m_quit) {
					nextState = SCREEN_CONFIRM;
					menuKind = m_quitToMenu;
					transitionPending = true;
				} else if (options[selectedIndex] == m_settings) {
					nextState = SCREEN_SETTINGS;
					transitionPending = true;
				} else if(options[selectedIndex] == m_about){
					nextState = SCREEN_ABOUT;
					transitionPending = true;
				} else if(options[selectedIndex] == m_exit){
					menuKind = m_sure;
					nextState = SCREEN_CONFIRM;
					transitionPending = true;
				}
				// false tells the about screen and the dialogs to draw the game background and to
				// return to the option menu.
				useBackground=false;
			} 
		}else if(isKeyPressed(KEY_SOFT_RIGHT)){
			// The right soft key resumes play from the option menu in the same direct way; on the
			// other menus it does nothing here.
			if(options == optionMenuItems){
				screenState = SCREEN_INGAME;
				transitionPending = false;
			}
		}
		
	}
	
	
	
	// yes/no dialog
	static void drawConfirm() {
		// Filling the whole screen also sets the clip to the full screen.
		fillRectColor(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, clearColor);
		// Outside the main menu the game background is drawn behind the dialog; on the main menu
		// side only the black fill shows.
		if(!useBackground){
			ZombieGame.drawBackground(screenGraphics);
		}
		
		screenGraphics.setColor(panelBorderColor);
		screenGraphics.fillRoundRect(SCREEN_WIDTH / 2 - 52, 58, 104, 64, 10, 10);
		screenGraphics.setColor(panelColor);
		screenGraphics.fillRoundRect(SCREEN_WIDTH / 2 - 50, 60, 100, 60, 10, 10);
		
		// Frames 30 to 33 of the menu sprite hold the four questions, chosen by menuKind.
		if(menuKind == m_sound){
			menuSprite.paintFrame(screenGraphics, 33, SCREEN_WIDTH / 2, 90, 0, 0, 0);
		}else if(menuKind == m_quitToMenu){
			menuSprite.paintFrame(screenGraphics, 32, SCREEN_WIDTH / 2, 90, 0, 0, 0);
		}else if(menuKind == m_sure){
			menuSprite.paintFrame(screenGraphics, 31, SCREEN_WIDTH / 2, 90, 0, 0, 0);
		}else if(menuKind == m_del){
			menuSprite.paintFrame(screenGraphics, 30, SCREEN_WIDTH / 2, 90, 0, 0, 0);
		}

		screenGraphics.setColor(0xC0843A);
		
		// The option boxes sit at y 160 and at 160 plus 1.5 font heights. Each has a 54 px border
		// that is 2 px larger on every side than its 50 px fill. With a 16 px font the second box
		// starts at 184.
		screenGraphics.fillRect(SCREEN_WIDTH / 2 - 27, SCREEN_HEIGHT / 2 - 2, 54,
				textFont.getHeight()+4);
		screenGraphics.fillRect(SCREEN_WIDTH / 2 - 27, SCREEN_HEIGHT / 2
				+ 3 * textFont.getHeight() / 2 - 2, 54,
				textFont.getHeight()+4);

		screenGraphics.setColor(0xFEF6CC);
		screenGraphics.fillRect(SCREEN_WIDTH / 2 - 25, SCREEN_HEIGHT / 2, 50, textFont.getHeight());
		screenGraphics.fillRect(SCREEN_WIDTH / 2 - 25, SCREEN_HEIGHT / 2
				+ 3 * textFont.getHeight() / 2, 50, textFont.getHeight());

		// confirmOptions holds string ids, so the labels come from the loaded language table.
		for (int i = 0; i < confirmOptions.length; ++i) {
			if (selectedIndex == i) {
				// outlined text for the selected option
				drawText(screenGraphics, getString(confirmOptions[i],language),SCREEN_WIDTH / 2 -1,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2 - 1, STRING_CENTER,0xFF0000, textFont);
				
				drawText(screenGraphics, getString(confirmOptions[i],language),SCREEN_WIDTH / 2 +1,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2 + 1, STRING_CENTER,0xFF0000, textFont);
				
				drawText(screenGraphics, getString(confirmOptions[i],language),SCREEN_WIDTH / 2 -1,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2 + 1, STRING_CENTER, 0xFF0000, textFont);
				
				
				drawText(screenGraphics, getString(confirmOptions[i],language),SCREEN_WIDTH / 2 +1,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2 - 1, STRING_CENTER,0xFF0000, textFont);
				
				
				
				drawText(screenGraphics, getString(confirmOptions[i],language),SCREEN_WIDTH / 2 ,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2, STRING_CENTER,0x772200, textFont);
			} else {
				drawText(screenGraphics, getString(confirmOptions[i],language), SCREEN_WIDTH / 2,
						SCREEN_HEIGHT / 2 + 3 * i * textFont.getHeight() / 2, STRING_CENTER, 0x0, textFont);
			}
		}

		// Frame 15 of the menu sprite goes on the left soft key, and the right one is left empty.
		drawSoftKeys(screenGraphics, 15, -1);
	}
	//////////////////////////////
	public static final byte   yes=17;
	public static final byte   no=18;
	
	static final int m_sure=13;
	public static final byte   mode0=19;
	public static final byte   mode1=20;
	//主菜单
	static final int m_story=4;
	/**
	 * Menu item ids, stored in the item arrays and matched in handleMenuInput. Within one array
	 * each id must differ, or the later item can never be reached.
	 */
	static final int m_arcade=5;
	static final int m_settings=8;
	static final int m_about=9;
	static final int m_help=10;
	static final int m_exit=11;
	static final int m_quit=12;
	static final int m_play=7;

	// dialog kinds
	static final int m_sound=15;
	static final int m_del=16;
	/**
	 * Declared as byte, like menuKind, so 0xe fits without a cast.
	 */
	final static byte m_quitToMenu = 0xe;

	static int purchaseAmount;
	
	/**
	 * yes (17) and no (18) are indexes into language, used both as the dialog labels and as the
	 * values compared against the selection. selectedIndex 1 means no.
	 */
	static final byte [] confirmOptions = { yes, no } ;
	/**
	 * Int constants can fill byte arrays because each one is a compile-time constant within byte
	 * range.
	 */
	static final byte [] mainMenuItems={m_story,m_arcade,m_about,m_settings,m_help,m_exit};
	static final byte [] optionMenuItems={m_play,m_quit,m_about,m_settings,m_exit};
	// settings rows: sound, vibration and, from the main menu, reset data
	static final byte [] mainOptionItems={0,1,2};
	static final byte [] pauseOptionItems={0,1};
	static final byte [] allModes = {mode0, mode1, 21};
	static final byte [] selectMod = {mode0,mode1};
	// arcade starts counted for the trial, saved at byte 26
	static int trialCount;
	static boolean purchase1Done;
	static boolean purchase3Done;
	public static int payItem;
	
	
	/**
	 * True on the main menu screens and false once an option menu item is chosen during play.
	 * Screens read it to pick the background and the screen to return to.
	 */
	static boolean useBackground=true;
	
	/**
	 * Uses the first character of language[0] as the sample width, so strings must already be
	 * loaded.
	 */
	public static int charWidth(Font f){
		return f.charWidth(getString(0,language).charAt(0));
	}

	// draws one line; HCENTER and RIGHT anchors are turned into LEFT
	static boolean drawText(Graphics g, String str, int x, int y, int anchor, int color, Font font) {
		int a = anchor;
		int h = font.getHeight();
		// A string whose top lies more than one line above or below the screen is skipped, and
		// false is returned.
		if(str==null||y<-h || y>SCREEN_HEIGHT+h){
			return false;
		}
		Font tmpFont=g.getFont();
		int oldColor=g.getColor();
		char chars[] = str.toCharArray();
		int stringWidth = font.charsWidth(chars, 0, str.length());
		
			// Centering is done by shifting x left by (width + 1) / 2 and switching to a LEFT
			// anchor, keeping the vertical bit. Example: a 51 px string centered at 120 is drawn
			// from x 94.
			if ((a & Graphics.HCENTER) != 0) {
				x-=(stringWidth+1)/2;
				a ^= Graphics.HCENTER;
				a |= Graphics.LEFT;
			} else if ((a & Graphics.RIGHT) != 0) {
				x-=stringWidth;
				a ^= Graphics.RIGHT;
				a |= Graphics.LEFT;
			}
			g.setFont(font);
			g.setColor(color);
			g.drawString(str, x, y, a);
			// The font and color are restored, so the caller's settings survive.
			g.setFont(tmpFont);
			g.setColor(oldColor);
		
		return true;
	}
	
	/**
	 * limit is a pixel width; 0 or less disables wrapping. Wrapping counts characters, using the
	 * width of the first character of language[0]. Example: 162 / 9 gives 18 characters a line.
	 * Returns false if not even one character fits.
	 */
	static boolean drawWrappedText(Graphics g, String source, int xx, int yy, int anchor, Font f, int limit) {
		// wrapWidth is a shared static field. With wrapping off it keeps whatever value the last
		// wrapped call left.
		boolean textWrap = limit>0;
		String str = source;
		int x = xx;
		int y = yy;
		int h = f.getHeight();
		int a = anchor;
		int lineBreak;
		if(str==null){
			return false;
		}
		int charW = charWidth(f);
		if(textWrap){
			wrapWidth = limit / charW;
		}
		if(textWrap && wrapWidth < 1){
			return false;
		}
		while (str.length() > 0) {
			// look for color tags and new lines
			lineBreak = str.indexOf("\\c", 0);
			int hasNewline = str.indexOf( "\\n", 0);
			if(lineBreak == -1&&hasNewline == -1){//no tags
				if(textWrap){
					// Plain text is cut every wrapWidth characters. Example: 40 characters with
					// wrapWidth 18 give lines of 18, 18 and 4 at y, y+h and y+2h. y is not
					// advanced past the last line, since nothing follows it.
					while(str.length()>wrapWidth){
						String tmp=str.substring(0, wrapWidth);
						str=str.substring(wrapWidth, str.length());
						drawText(g, tmp, x, y, a, textColor, f);
						y = y + h;
					}
				}
				drawText(g, str, x, y, a, textColor, f);
				str = "";
				x = xx;
			}else if(lineBreak != -1&&hasNewline == -1){
				if(textWrap){
					// Seeding both halves with str makes the loop run at least once. Each pass
					// draws the head that splitLine returns and carries on with the tail until the
					// tail is empty.
					String[] tmp = new String[]{str,str};
					while(tmp[1].length()!= 0){
						tmp=splitLine(tmp[1],wrapWidth);
						drawRichText(g, tmp[0],x, y, a, f);
						y = y + h;
					}
					str = tmp[1];
				}else{
					drawRichText(g, str,x, y, a, f);
					str="";
				}
				x = xx;
			}else if(lineBreak == -1&&hasNewline != -1||(lineBreak != -1&&hasNewline != -1&&lineBreak>hasNewline)){//has newline
				String tmp = str.substring(0, hasNewline);
				str = str.substring(hasNewline + 2, str.length());
				if(textWrap){
					while(tmp.length()>wrapWidth){
						String tmp2 = tmp.substring(wrapWidth, tmp.length());
						
						drawText(g, tmp.substring(0, wrapWidth), x, y, a, textColor, f);
						tmp=tmp2;
						y = y + h;
					}
				}
				drawText(g, tmp, x, y, a, textColor, f);					
				y = y + h;
				x = xx;
			}else if(lineBreak != -1&&hasNewline != -1&&lineBreak<hasNewline){//has \c
				// When a color tag comes before the newline, only the text up to the newline is
				// drawn here as rich text, wrapped with splitLine, and the rest goes round the
				// outer loop again.
				int len = str.length();
				String tmp = str.substring(0, hasNewline);
				str = str.substring(hasNewline + 2, len);
				if(textWrap){
					String[] tmp2 = new String[]{tmp,tmp};
					while(tmp2[1].length()!= 0){
						// Unlike the tags-only branch, this one splits tmp2[0] and then moves the
						// tail into it, stopping once the tail is empty.
						tmp2=splitLine(tmp2[0],wrapWidth);
						drawRichText(g, tmp2[0],x, y, a, f);
						tmp2[0] = tmp2[1];
						y = y + h;
					}					
				}else{
					drawRichText(g, tmp,x, y, a, f);
					y = y + h;
				}
				x = xx;				
			}

		}
		return true;
	}
	
	// draws a line with color tags of the form \c|0xRRGGBB|text\c
	static boolean drawRichText(Graphics g, String source, int xx, int y, int anchor, Font font) {
		int colorTagCount;
		String str = source;
		int colorTagPosition;
		int x = xx;
		int a = anchor;
		int lastColorStart=0;
		// Each colored segment carries 12 characters of opening markup (backslash, c, bar, 0x, six
		// digits, bar) and a 2-character close, 14 in all. Their widths are subtracted so
		// centering uses only the visible text.
		colorTagCount=countOccurrences(str, "\\c|");
		colorTagPosition=str.indexOf("\\c|");
		int l=0;
		for(int i=0; i < colorTagCount; ++i){
			// Every opening tag is taken as exactly 12 characters, so a color must be written as
			// 0x followed by six hex digits.
			l+=font.charsWidth((str.substring(colorTagPosition, colorTagPosition+12)+"\\c").toCharArray(), 0, (str.substring(colorTagPosition, colorTagPosition+12)+"\\c").toCharArray().length);
			colorTagPosition=str.indexOf("\\c|", colorTagPosition + 1);
		}
		int stringWidth = font.charsWidth(str.toCharArray(), 0, str.length()) - l;

			if ((a & Graphics.HCENTER) != 0) {
				x-=(stringWidth+1)/2;
				a ^= Graphics.HCENTER;
				a |= Graphics.LEFT;
			} else if ((a & Graphics.RIGHT) != 0) {
				x-=stringWidth;
				a ^= Graphics.RIGHT;
				a |= Graphics.LEFT;
			}
			
			
			// Each pass draws the plain text before the next tag in textColor, then the tagged
			// text in its own color. x moves forward by each part's width, and everything through
			// the closing tag is dropped. lastColorStart stays 0, so the plain part always starts
			// at the front of the remaining string.
			while(str.indexOf("\\c|") != -1){
				drawText(g, str.substring(lastColorStart, str.indexOf("\\c|")), x, y, a, textColor, font);
				x += font.charsWidth(str.substring(lastColorStart, str.indexOf("\\c|")).toCharArray(), 0, str.substring(lastColorStart, str.indexOf("\\c|")).toCharArray().length);
				int nc=parseColor(str.substring(str.indexOf("\\c|") + 3, str.indexOf("|", str.indexOf("\\c|") + 3)));
				
				String drawStr=str.substring(str.indexOf("|", str.indexOf("\\c|") + 3) + 1, str.indexOf("\\c", str.indexOf("|", str.indexOf("\\c|") + 3)));
				str=str.substring(str.indexOf("\\c", str.indexOf("|", str.indexOf("\\c|") + 3)) + 2, str.length());
				
				drawText(g, drawStr, x, y, a,nc, font);
				x += font.charsWidth(drawStr.toCharArray(), 0, drawStr.toCharArray().length); 
			}

			// Whatever follows the last closing tag is drawn in textColor.
			drawText(g,str,x,y,a, textColor, font);

		return true;
	}
	
	/**
	 * Characters per line, set by drawWrappedText.
	 */
	public static int wrapWidth;
	/**
	 * Returns {head, tail}, measured in characters with tag markup not counted. Without tags it
	 * cuts at limit: "abcdefghij" with limit 4 gives "abcd" and "efghij", and a string no longer
	 * than limit gives the whole string and "".
	 */
	static String[] splitLine(String str, int limit) {
		String[] splittedLines = new String[2];
		int lineBreak = -1;
		lineBreak = str.indexOf("\\c|", 0);// first color tag
		// Position of the first colored segment's closing tag. The search starts 12 past the tag
		// start to skip the opening markup.
		int nextLineBreak=str.indexOf("\\c", lineBreak+12);
		if (lineBreak != -1) {
			if (countOccurrences(str, "\\c|") > 1) {
				splittedLines[0] = str.substring(0, str.indexOf("\\c|", nextLineBreak));
				splittedLines[1] = str.substring(str.indexOf("\\c|", nextLineBreak), str.length());
			}else{
				// With one tag, the first candidate head runs through its closing tag; with more
				// tags, it runs up to the start of the next tag.
				splittedLines[0] = str.substring(0, nextLineBreak+2);
				splittedLines[1] = str.substring(nextLineBreak+2, str.length());
			}

			// Loops until the head's visible length equals limit, or until no tail remains and the
			// head is not too long. A head that is too long is trimmed; one that is too short
			// borrows from the tail through a recursive call asking for the missing count.
			while (splittedLines[0].length() - 14*countOccurrences(splittedLines[0],"\\c|") > limit || (splittedLines[0].length() - 14*countOccurrences(splittedLines[0],"\\c|") < limit && splittedLines[1].length() > 0)) {
				if(splittedLines[0].length() - 14*countOccurrences(splittedLines[0],"\\c|") > limit){//有剩余
					String savedSplittedLine = splittedLines[0];
					// When the tag starts at or after the cut, a plain cut at limit leaves the
					// whole tag in the tail.
					if(lineBreak >= limit){
						splittedLines[0] = savedSplittedLine.substring(0, limit);
						splittedLines[1] = savedSplittedLine.substring(limit,savedSplittedLine.length())+splittedLines[1];
					}else if(lineBreak <limit&&limit<=nextLineBreak-12){
						splittedLines[0] = savedSplittedLine.substring(0, limit+12).concat("\\c");
						splittedLines[1] = savedSplittedLine.substring(lineBreak, lineBreak+12).concat(savedSplittedLine.substring(limit+12,savedSplittedLine.length()))+splittedLines[1];
					}else{
						// When the cut falls after the colored text, the head takes limit visible
						// characters plus the 14 markup characters.
						splittedLines[0] = savedSplittedLine.substring(0, limit+14);
						splittedLines[1] = savedSplittedLine.substring(limit+14,savedSplittedLine.length())+splittedLines[1];
					}
					
				}else if(splittedLines[0].length() - 14*countOccurrences(splittedLines[0],"\\c|") < limit){//不够
						// Example: a head with 3 visible characters and limit 10 asks the tail for
						// 7 more.
						int diff = limit-(splittedLines[0].length() - 14*countOccurrences(splittedLines[0],"\\c|"));
						String[] tmp = splitLine(splittedLines[1],diff);
						splittedLines[0]=splittedLines[0]+tmp[0];
						splittedLines[1]=tmp[1];
				}
			}
			return splittedLines;
		}
		if (str.length() <= limit) {
			splittedLines[0] = str;
			splittedLines[1] = "";
		} else {
			splittedLines[0] = str.substring(0, limit);
			splittedLines[1] = str.substring(limit, str.length());
		}

		return splittedLines;
	}
	
	/**
	 * Accepts 0x followed by six hex digits in either case, after trimming. Shorter input, or
	 * input without the prefix, gives -1, and characters after the sixth digit are ignored.
	 * Example: "0x1A2B3C" gives 0x1A2B3C.
	 */
	static int parseColor(String source) {
		String inputStr;
		char inputCharArr[];
		if (source == null) {
			return -1;
		}
		inputStr = source.trim();
		if (inputStr.length() < 8
				|| !(inputStr.startsWith("0x"))) {
			return -1;
		}

		inputCharArr = inputStr.substring(2,
				(inputStr).length()).toLowerCase().trim()
				.toCharArray();
		return hexDigit(inputCharArr[0]) * 0x100000 +
				hexDigit(inputCharArr[1]) * 0x10000 + hexDigit(inputCharArr[2]) * 0x1000 +
				hexDigit(inputCharArr[3]) * 0x100 + hexDigit(inputCharArr[4]) * 0x10 +
				hexDigit(inputCharArr[5]);
	}

	/**
	 * Only lowercase letters are recognised, which is why parseColor lowercases first. Any other
	 * character gives -1.
	 */
	static int hexDigit(char digit) {
		switch (digit) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'a':
			return 10;
		case 'b':
			return 11;
		case 'c':
			return 12;
		case 'd':
			return 13;
		case 'e':
			return 14;
		case 'f':
			return 15;
		}

		return -1;
	}
	
	/**
	 * Counts overlapping matches, since each search restarts one past the last match: "aaa"
	 * contains "aa" twice. An empty str gives 0.
	 */
	static int countOccurrences(String str,String substr)
	{     
		int ret = 0;
		for(int i=0; i != -1&&i<str.length()&&str.indexOf(substr, i)!=-1; i=str.indexOf(substr, i)+1){
			ret++;
		}
		return ret;
	}
	
	
	//draw Text
	final static int STRING_CENTER = 0x11; // Graphics.HCENTER|Graphics.TOP
	/*-------------------------------------------------------------------------------*/
	
	static String [] language;
	

	/**
	 * Shared by the about and help screens for their scrolling text.
	 */
	static int lineCount;
	static int textX;
	static int textY;
	static int charsPerLine;
	static int scrollStep;
	static int lineHeight;
	static String currentText;
	/**
	 * Starts at -10 so that it differs from every state before the first paint.
	 */
	static int lastState = -10;
	
	/**
	 * Called from the logo screen's staged loading.
	 */
	static void initStage(){
		ZombieGame.loadMusic();
	}

	/////////////////////////////////////////////////////

	static void screen_logo(int c) {
		switch (c) {
		case TASK_INIT:
			titleSprite = loadSprite("/begamer.bsprite");
			loadStep=0;
			break;

		case TASK_PAINT:
			// While frameCount is below 20 the screen is white, with logoImage centered if one was
			// set; up to 40 it is plain white; after that it is black with the title frame. Each
			// phase lasts about 0.8 s at FRAME_TIME.
			if (frameCount < 20) {
				fillRectColor(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xFFFFFF);

				if (logoImage != null) {
					screenGraphics.drawImage(logoImage, SCREEN_WIDTH/2,
							SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else if (frameCount < 40) {
				fillRectColor(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xFFFFFF);

			} else {
				fillRectColor(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x0);

				titleSprite.paintFrameFrom(screenGraphics, titleSprite, 0, SCREEN_WIDTH/2,
						SCREEN_HEIGHT / 2, 0, 0, 0, false);
			}
			break;
		case TASK_LOGIC:
			// Loading is spread over one step per frame so the screen keeps painting: step 1 reads
			// the strings, step 2 picks the font and step 3 loads the music. The order matters,
			// because later screens need language and textFont.
			switch(loadStep){
			case 0:
				
				break;
			case 1:		
				language=loadStrings("/string.strings");
				break;
			case 2:
				textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				// This second font is created but not kept.
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);	
				break;
			case 3:
				initStage();
				break;
			default:
				// From step 4 on it waits until frameCount passes 100, about 4 s. It then loads
				// the menu and HUD sprites once and queues the confirm dialog.
				if(loadStep>=4&&frameCount>100){
					menuSprite = loadSprite("/main_menu.bsprite");
					menuSprite.buildCache(0, 0, -1, -1);
					menuSprite.finishLoading();
					
					ZombieGame.hudSprite = loadSprite("/interface.bsprite");
					ZombieGame.hudSprite.buildCache(0, 0, -1, -1);
					ZombieGame.hudSprite.finishLoading();
					
					
					nextState = SCREEN_CONFIRM;
					transitionPending = true;
				}
				break;
			}
			++loadStep;
			break;
		case TASK_EXIT:
			// release unusing resources
			titleSprite = null;
			logoImage = null;
			System.gc();
			// Sets menuKind so the first dialog shown is the sound question, whose answer leads to
			// the intro.
			menuKind = m_sound;
			break;
		}
	}

	static void screen_confirm(int c) {
		switch (c) {
		case TASK_INIT:
			// The dialog opens with the second option, no, selected.
			selectedIndex = 1;
			break;
		case TASK_PAINT:
			drawConfirm();

			break;
		case TASK_LOGIC:
			handleMenuInput(confirmOptions);
			break;
		case TASK_EXIT:
			break;
		}
	}

	static void screen_intro(int c) {
		switch (c) {
		case TASK_INIT:
			splashSprite = loadSprite("/splash.bsprite");
			splashSprite.buildCache(0,0,-1,-1);
			splashSprite.finishLoading();
			ZombieGame.playMusic(0, 1, false);
			break;
		case TASK_PAINT:
			splashSprite.paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			// Prompt string 0 blinks, shown for 5 logic frames out of every 10.
			if ((frameCount) % 10 < 5) {
				drawText(screenGraphics, getString(0,language), SCREEN_WIDTH / 2, 280, STRING_CENTER, highlightColor, textFont);
			}

			break;
		case TASK_LOGIC:
			// any key continues
			if(isAnyKeyPressed()){
				transitionPending = true;
			}
			break;
		case TASK_EXIT:
			splashSprite = null;
			System.gc();
			// nextState is written here in TASK_EXIT, which paint runs before setState reads it.
			nextState = SCREEN_MAIN_MENU;
			break;
		}
	}

	static void screen_mainMenu(int c) {
		switch (c) {
		case TASK_INIT:
			selectedIndex=0;
			useBackground=true;
			if (menuBackground == null) {
				try {
					menuBackground = Image.createImage("/menu_bg.png");
				} catch (IOException e) {
				}
			}
			break;
		case TASK_PAINT:
			drawMenu(mainMenuItems);

			drawSoftKeys(screenGraphics, 15,-1);
			break;
		case TASK_LOGIC:
				handleMenuInput(mainMenuItems);
			break;
		case TASK_EXIT:
			break;
		}
	}
	
	static void screen_about(int c) {
		switch (c) {
		case TASK_INIT:
			currentText = getString(146,language);
			int charWidth = charWidth(textFont);
			// Estimates the line count as visible characters divided by characters per line, plus
			// the newline count. Example: 300 visible characters with a 9 px character give 300 /
			// 18 = 16 lines, plus one per newline.
			lineCount = (currentText.length()-countOccurrences(currentText, "\\c|")*14) / (162/charWidth)
					+ countOccurrences(currentText,"\\n");
			lineHeight = textFont.getHeight();
			// The scroll position starts at the bottom of the text window.
			ZombieGame.textY = 220;
			if(ZombieGame.paperSprite == null){
				ZombieGame.paperSprite = loadSprite("/paper.bsprite");	
			}		
			break;
		case TASK_PAINT:
			if(useBackground){
				screenGraphics.drawImage(menuBackground, 0, 0, 0);
			}else{
				ZombieGame.drawBackground(screenGraphics);
			}
			
			ZombieGame.shadeRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			
			if(ZombieGame.paperSprite != null){
				ZombieGame.paperSprite.paintFrame(screenGraphics, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2-30, 0, 0, 0);
			}
			
			drawWrappedText(screenGraphics, getString(9,language), SCREEN_WIDTH/2, 40,
					STRING_CENTER, textFont, 0);
			
			// Text is clipped to y 80 to 220. It moves up 2 px a frame and restarts at 220 once
			// its estimated bottom is above 80.
			screenGraphics.setClip(0, 80, SCREEN_WIDTH, 140);
			drawWrappedText(screenGraphics, currentText, SCREEN_WIDTH/2, ZombieGame.textY,
					STRING_CENTER, textFont, 162);
		    
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			
			ZombieGame.textY -=2;
			if(ZombieGame.textY+lineCount*lineHeight < 80){//auto loop
				ZombieGame.textY = 220;
			}

			drawSoftKeys(screenGraphics, -1, 16);
			break;
		case TASK_LOGIC:
			if(isKeyPressed(KEY_SOFT_RIGHT)){
				// Returns to whichever menu it came from, as recorded by useBackground.
				if(useBackground){
					nextState = SCREEN_MAIN_MENU;
				}else{
					nextState = SCREEN_OPTION_MENU;
				}
				
				transitionPending = true;
			}
			break;
		case TASK_EXIT:
			if(useBackground){
				// The paper sprite is kept when the about screen was opened during play.
				ZombieGame.paperSprite = null;
			}
			break;
		}
	}
	static void screen_instruction(int c) {
		switch (c) {
		case TASK_INIT:
			currentText = getString(25,language);
			scrollStep = 3;
			textX = 120;
			textY = 280;
			lineHeight = textFont.getHeight();
			// Characters per line are the screen width over the width of string 0's first
			// character. Text is drawn without wrapping, so only newlines break lines.
			charsPerLine = SCREEN_WIDTH / textFont.charWidth(getString(0,language).charAt(0));
			lineCount = (currentText.length()-countOccurrences(currentText, "\\c|")*14) / charsPerLine
					+ countOccurrences(currentText,"\\n");				
			break;
		case TASK_PAINT:
			fillRectColor(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, clearColor);
			if(useBackground){
				screenGraphics.drawImage(menuBackground, 0, 0, 0);
			}else{
				ZombieGame.drawBackground(screenGraphics);
			}
			screenGraphics.setClip(0, 40, SCREEN_WIDTH, 240);
			drawWrappedText(screenGraphics, currentText, textX, textY, STRING_CENTER, textFont, 0);
			// Restarts at 280 once the text has moved up by its estimated height plus the 240 px
			// window. Example: 20 lines of 16 px restart when textY reaches 280 - 560 = -280.
			if(textY <= 280 - (lineCount * lineHeight + 240)){
				textY = 280;
			}else{
				textY -= scrollStep;
			}
			
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Soft Key
			drawSoftKeys(screenGraphics, -1, 16);
			break;
		case TASK_LOGIC:
			if(isKeyPressed(KEY_SOFT_RIGHT)){
				// Always returns to the main menu, whatever useBackground says.
				nextState = SCREEN_MAIN_MENU;
				transitionPending = true;
			}
			break;
		case TASK_EXIT:
			break;
		}
	}

	

	/**
	 * Picks which question the confirm dialog asks and how handleMenuInput reads its answer.
	 */
	static byte menuKind;
	public static Image logoImage;
	
	/**
	 * left and right are frame indexes in the menu sprite, with -1 meaning none. Frame 14, the bar
	 * at bottom center, is drawn first.
	 */
	static void drawSoftKeys(Graphics g, int left, int right) {
		
		menuSprite.paintFrame(g, 14, SCREEN_WIDTH/2, SCREEN_HEIGHT, 0, 0, 0);
		
		
		if (left != -1) {
			menuSprite.paintFrame(g, left, 5, SCREEN_HEIGHT-20, 0, 0, 0);
		}

		if (right != -1) {
			menuSprite.paintFrame(g, right, 208, SCREEN_HEIGHT-20, 0, 0, 0);
		}
		
	}
	
	/**
	 * Both edges count as inside, so the tested area is width + 1 by height + 1 pixels. A point at
	 * x 60 hits both a rect starting at 0 with width 60 and a rect starting at 60.
	 */
	static boolean isInsideRect(int px, int py, int x, int y, int width, int height){
		
			if(px < x){
				return false;
			}
			if(px > x+width){
				return false;
			}
			if(py < y){
				return false;
			}
			if(py > y+height){
				return false;
			}
			return true;
		
	}
	
	/**
	 * Includes x and excludes x + width, so the tested range is width pixels.
	 */
	static boolean isInsideRange(int p, int x, int width){
		
		if(p < x){
			return false;
		}
		if(p >= x+width){
			return false;
		}
		return true;
	
}
	
	static final void startPayment(final String itemName,int item) {
		int[] a={200};
		h.a(BWMidlet.instance, BWMidlet.display,
				itemName,
				a,
				BWMidlet.canvas, BWMidlet.canvas);
				// payItem tells the pay callbacks which item a result belongs to: item 0 leads to
				// the loading screen, and items 1 and 3 lead to the shop.
				payItem=item;
	}
		

	public final void onPayInit() {
		System.out.println("pay inited");

	}

	public final void onPayCancel() {
		onPayFailed();
	}

	public final void onPayFailed() {

		// Failure and cancel send item 0 back to the main menu and items 1 and 3 back to the shop.
		// Any other item keeps the current state.
		if (payItem==0) {
			nextState = SCREEN_MAIN_MENU;
			transitionPending = true;
		} else if(payItem==1||payItem==3){
			nextState = SCREEN_SHOP;
			transitionPending = true;
		} 
			
		// The canvas is made current again and the key state cleared, so keys held when the
		// display changed do not stay set.
		BWMidlet.display.setCurrent(BWMidlet.canvas);
		resetKeys();
		System.out.println("pay Failed");
		
	}

	public final void onPaySuccess() {		

		switch (payItem) {
		case 0:
			// Item 0 unlocks arcade for good (a trial count of 100 is never counted) and goes on
			// to its loading screen; items 1 and 3 set their purchase flags.
			trialCount=100;
			nextState = SCREEN_LOADING;
			transitionPending = true;
			break;
		case 1:
			purchase1Done=true;
			nextState = SCREEN_SHOP;
			transitionPending = true;
			break;
		case 3:
			purchase3Done=true;
			nextState = SCREEN_SHOP;
			transitionPending = true;
			break;
		default:
			break;
		}
		// The purchase result is saved and then persisted straight away.
		ZombieGame.saveGame();
		ZombieGame.persistSave(true);
		BWMidlet.display.setCurrent(BWMidlet.canvas);
		System.out.println("pay Success");
		

	}
	

}
