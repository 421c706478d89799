/*
 * Runs a MIDP game's single canvas. A main loop on the calling thread latches key and pointer
 * input each frame, builds the screen state queued by id, and paints it inside a view of at most
 * 240x320 centered in the canvas. State changes go through a fade-out/fade-in overlay that
 * advances inside paint, and the queued state is built only once the fade-out has finished. A
 * second thread animates a loading bar while assets load on the caller's thread, and input and
 * state updates stay blocked until the bar reaches 100. The class also holds two persisted value
 * stores written to records in a fixed field order, and a vertical icon menu that states drive by
 * calling updateMenu and drawMenu each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameState, Runnable {

	public static int viewWidth = 240;
	public static int viewHeight = 320;

	public static int offsetX;
	public static int offsetY;

	public static int canvasWidth;
	public static int canvasHeight;

	/**
	 * Per-category field counts: category 0 (settings) holds 1 int and 3 bytes, category 1
	 * (options) holds 3 ints and 5 bytes; the value arrays below must match them, and the saved
	 * record layout follows these counts.
	 */
	public static final byte intCounts[] = {1, 3};
	public static final byte shortCounts[] = {0, 0};
	public static final byte byteCounts[] = {3, 5};
	public static final byte stringCounts[] = {0, 0};

	private static int intValues[][] = {new int[1], new int[3]};
	public static short shortValues[][] = {new short[0], new short[0]};
	private static byte byteValues[][] = {new byte[3], new byte[5]};
	public static String stringValues[][] = {new String[0], new String[0]};

	private static int heldKeys = 0;
	private static int keysPressedAcc = 0; // Raw input accumulators (written by event thread)
	private static int keysReleasedAcc = 0;
	private static boolean pointerDragging = false;

	private static int rawPointerX;
	private static int rawPointerY;

	private static int frameHeld = 0; // Frame-latched values (read by game thread, via latchInput)
	public static int framePressed = 0;
	public static int pointerX;
	public static int pointerY;

	public static GameCanvas instance;

	private static GameState state = null;
	private static int pendingState = 1;
	private static int pendingSubState;
	public static int subState;

	public static boolean initialLoad = true;

	/**
	 * Frames per transition, indexed by transition type 0..6.
	 */
	private static final byte transitionDurations[] = {8, 10, 10, 8, 8, 16, 16};

	public static int phase = 0; // Phases: 0 = inactive, 1 = fading in (fade-out complete), 2 = fade-out in progress
	private static int transitionType = -2; // -2 = random, -1 = none
	/**
	 * Evaluated once at class load, so every transition picks a new random type even after
	 * transitionType holds an earlier pick.
	 */
	private static boolean randomTransition = transitionType == -2;
	private static byte transitionDuration; // Number of animation frames
	private static byte transitionTime;
	/**
	 * Added to transitionTime on each painted frame; larger values shorten every transition.
	 */
	public static byte transitionSpeed = 1;
	public static int transitionColor = 0xff000000;

	public static ImageList resources;
	private static boolean loadingActive = false;
	private static int loadProgress = 0;

	// Item that opens each menu row (-1: none)
	private static byte menuIdMap[] = {-1, 6, -1};
	/**
	 * Item ids per row, filled by buildMenuRows; rows that are not built stay null.
	 */
	public static byte menuRows[][];
	private static byte menuIndex;

	private static ImageList menuResources;
	public static String message;
	private static MessageBox messageBox = null;

	private static byte currentRow;
	private static byte currentCol;
	private static byte targetRow;
	private static byte targetCol;

	public static byte menuMode = 0; // 0 = Ready, 1 = Info message, 2 = Dynamic message, 3 = Scrolling in, 4 = Scrolling out
	public static byte pendingMode = 0;

	private static boolean menuDirty = false;

	public static short clearRectX;
	public static short clearRectY;
	public static short clearRectWidth;
	public static short clearRectHeight;

	/**
	 * Indices into softKeyRects, not sides; buildSoftKeyRects decides which side each index names.
	 */
	public static int selectedLeft = 0;
	public static int selectedRight = 1;

	public static short softKeyRects[][];

	private static int menuCenterX;
	private static int menuBaseY;
	/**
	 * Spacing between stacked menu items, from 0 (collapsed) to 40 (fully open).
	 */
	private static int menuScroll;
	private static int scrollCurrent;
	private static int scrollTarget;
	private static int unusedIntA = 0;
	private static int unusedIntB = -7680;
	private static int unusedIntC = 9600;

	private static Image menuTitleImage;


	/**
	 * Zeroes every field of the category, strings to empty, then applies defaults: settings get
	 * byte 0 = 2 and byte 1 = 1, options get byte 1 = 20 and byte 0 = 3.
	 */
	public static void resetStore(int category) {
		int i;

		for (i = 0; i < intCounts[category]; i++) {
			intValues[category][i] = 0;
		}

		for (i = 0; i < shortCounts[category]; i++) {
			shortValues[category][i] = 0;
		}

		for (i = 0; i < byteCounts[category]; i++) {
			byteValues[category][i] = 0;
		}

		for (i = 0; i < stringCounts[category]; i++) {
			stringValues[category][i] = "";
		}

		switch (category) {
			case 0:
				setByteSetting(0, 2);
				setByteSetting(1, 1);
				break;

			case 1:
				setByteValue(1, 1, 20);
				setByteValue(1, 0, 3);
				break;
		}
	}

	public static boolean loadStore(int category) {
		int id = category;
		// Options live in record 1 + byte setting 2, clamped to 0..2, so records 1 to 3; settings
		// always use record 0.
		if (category == 1) id += Assets.clamp(getByteSetting(2), 0, 2);

		byte data[];
		if ((data = Assets.loadRecord(id)) == null) return false;

		// Fields are read as ints, shorts, bytes, then strings, matching saveStore; a truncated
		// record throws, returns false, and leaves the fields read so far overwritten.
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			int i;
			for (i = 0; i < intCounts[category]; i++) intValues[category][i] = dis.readInt();
			for (i = 0; i < shortCounts[category]; i++) shortValues[category][i] = dis.readShort();
			for (i = 0; i < byteCounts[category]; i++) byteValues[category][i] = dis.readByte();
			for (i = 0; i < stringCounts[category]; i++) stringValues[category][i] = dis.readUTF();

			dis.close();
			return true;

		} catch (IOException ioe) {
			return false;
		}
	}

	public static void saveStore(int category) {
		int id = category;
		if (category == 1) id += Assets.clamp(getByteSetting(2), 0, 2);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// A write error skips saveRecord, so the stored record keeps its previous contents.
		try {
			int i;
			for (i = 0; i < intCounts[category]; i++) dos.writeInt(intValues[category][i]);
			for (i = 0; i < shortCounts[category]; i++) dos.writeShort(shortValues[category][i]);
			for (i = 0; i < byteCounts[category]; i++) dos.writeByte(byteValues[category][i]);
			for (i = 0; i < stringCounts[category]; i++) dos.writeUTF(stringValues[category][i]);

			dos.close();

			byte data[] = baos.toByteArray();
			baos.close();

			Assets.saveRecord(id, data);

		} catch (IOException ioe) {
		}
	}

	/**
	 * A missing or unreadable settings record is replaced by defaults and written back at once.
	 */
	private static void initStore() {
		if (!loadStore(0)) {
			resetStore(0);
			saveStore(0);
		}
	}

	private static void saveSettings() {
		saveStore(0);
	}

	private static void setByteValue(int category, int index, int value) {
		byteValues[category][index] = (byte)value;
	}

	private static int getIntSetting(int index) {
		return intValues[0][index];
	}

	private static void setIntSetting(int index, int value) {
		intValues[0][index] = value;
	}

	public static byte getByteSetting(int index) {
		return byteValues[0][index];
	}

	public static void setByteSetting(int index, int value) {
		byteValues[0][index] = (byte)value;
	}

	public static int getIntOption(int index) {
		return intValues[1][index];
	}

	public static void setIntOption(int index, int value) {
		intValues[1][index] = value;
	}

	public static byte getByteOption(int index) {
		return byteValues[1][index];
	}

	public static void setByteOption(int index, int value) {
		byteValues[1][index] = (byte)value;
	}

	/**
	 * Maps a key code or game action to one input bit: digits to bits 0-9, '#' 10, '*' 11,
	 * directions 12-15, soft keys and other device codes 16-26, with -8 setting both 26 and 21.
	 * Bit 27 is used by the pointer handlers. Unknown keys map to Integer.MIN_VALUE, bit 31.
	 */
	private static final int keyToFlag(int key) {
		switch (key) {
			case '0': return 1 << 0;
			case '1': return 1 << 1;
			case '2': return 1 << 2;
			case '3': return 1 << 3;
			case '4': return 1 << 4;
			case '5': return 1 << 5;
			case '6': return 1 << 6;
			case '7': return 1 << 7;
			case '8': return 1 << 8;
			case '9': return 1 << 9;
			case '#': return 1 << 10;
			case '*': return 1 << 11;

			// Directions, as key codes and as game actions
			case -1: case 1: return 1 << 12;
			case -2: case 6: return 1 << 13;
			case -3: case 2: return 1 << 14;
			case -4: case 5: return 1 << 15;

			case -6: case -21: case 21: return 1 << 16;
			case -7: case -22: case 22: return 1 << 17;
			case -5: case -20: case 20: return 1 << 18;
			case -10: case 10: return 1 << 19;
			case -11: return 1 << 20;
			case -50: return 1 << 22;
			case -23: case 23: return 1 << 23;
			case -12: return 1 << 24;
			case -9: return 1 << 25;
			case -8: return (1 << 26) | (1 << 21);
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * A press sets both the one-frame accumulator and the held mask; latchInput clears the
	 * accumulator after each snapshot.
	 */
	public final synchronized void keyPressed(int key) {
		final int flag = keyToFlag(key);
		keysPressedAcc |= flag;
		heldKeys |= flag;
	}

	/**
	 * A release only clears the held bit, so a press and release within one frame still report the
	 * press.
	 */
	public final void keyReleased(int key) {
		final int flag = keyToFlag(key);
		keysReleasedAcc |= flag;
		heldKeys &= ~flag;
	}

	/**
	 * The pointer uses bit 27 (0x8000000), the bit isPointerInRect tests, and records the touch
	 * point for the next latch.
	 */
	public final synchronized void pointerPressed(int x, int y) {
		keysPressedAcc |= 0x8000000;
		heldKeys |= 0x8000000;

		pointerDragging = false;
		rawPointerX = x;
		rawPointerY = y;
	}

	public final void pointerReleased(int x, int y) {
		keysReleasedAcc |= 0x8000000;
		heldKeys &= ~0x8000000;

		pointerDragging = false;
		rawPointerX = x;
		rawPointerY = y;
	}

	/**
	 * Drags only move the point and set no press bit, so isPointerInRect stays false while
	 * dragging.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDragging = true;
		rawPointerX = x;
		rawPointerY = y;
	}

	/**
	 * Snapshots the event-thread input once per frame so the game thread sees stable values.
	 * Pressed bits are cleared so each press reports for one frame only; held bits persist until
	 * release. The snapshot holds the canvas's lock, as the event thread's presses do, so no press
	 * comes between reading and clearing the accumulator.
	 */
	private static final void latchInput() {
		synchronized (instance) {
			framePressed = keysPressedAcc;
			frameHeld = heldKeys;
			pointerX = rawPointerX;
			pointerY = rawPointerY;

			keysPressedAcc = 0;
			keysReleasedAcc = 0;
		}
	}

	/**
	 * Drops pending and latched input including held keys, so a key still down must be pressed
	 * again to register.
	 */
	public static final void clearInput() {
		keysPressedAcc = 0;
		heldKeys = 0;
		keysReleasedAcc = 0;

		pointerDragging = false;
		framePressed = 0;
		frameHeld = 0;
	}

	/**
	 * Each test takes a mask and is true if any of its bits is set, e.g. isKeyPressed((1 << 13) |
	 * (1 << 8)) accepts down or '8'.
	 */
	public static final boolean isKeyPressed(int key) {
		if ((framePressed & key) != 0) return true;
		return false;
	}

	public static final boolean isKeyHeld(int key) {
		if ((frameHeld & key) != 0) return true;
		return false;
	}

	public static final boolean isKeyActive(int key) {
		if (((framePressed | frameHeld) & key) != 0) return true;
		return false;
	}

	/**
	 * Only the frame in which a pointer press was latched can hit; the rectangle is in canvas
	 * coordinates, the same space as the pointer point.
	 */
	public static final boolean isPointerInRect(int x, int y, int width, int height) {
		if (isKeyPressed(0x8000000) && Assets.pointInRect(pointerX, pointerY, x, y, width, height)) return true;
		return false;
	}


	/**
	 * Registers the instance whose lock latchInput shares and which startLoading uses for its
	 * thread and repaints.
	 */
	public GameCanvas() {
		instance = this;
	}

	public final void enter() {
	}

	/**
	 * Runs while initialLoad is true: loads the two loading-screen images, starts the loading bar,
	 * then loads settings and sounds. loadTarget rises by 2 + 2 + 3 * 6 = 22, the progress the bar
	 * creeps toward.
	 */
	private static void loadInitialAssets() {
		if (initialLoad) {
			Assets.openPack("/loading.pak");
			resources = new ImageList();
			resources.add(Assets.loadImage(0));
			resources.add(Assets.loadImage(1));
			Assets.closePack();
			startLoading();

			Assets.loadTarget += 2;
			initStore();

			// Counts launches in int setting 0 and clamps the volume level (byte setting 0) into
			// 0..3: 7 + v is clamped to 7..10, so v = 5 becomes 3 and v = -1 becomes 0.
			setIntSetting(0, getIntSetting(0) + 1);
			setByteSetting(0, Assets.clamp(7 + getByteSetting(0), 7, 10) - 7);
			saveStore(0);

			Assets.loadTarget += 2;
			Assets.openPack("/sound.pak");
			int i;
			for (i = 0; i < 3; i++) {
				Assets.loadTarget += 6;
				SoundManager.load(i, 0, 1);
			}

			// Level 0..3 maps to 0, 33, 66 or 100 percent, the values the volume menu items set.
			SoundManager.setVolume(getByteSetting(0) * 100 / 3);
			Assets.closePack();
		}
	}


	@Override
	public final synchronized void sizeChanged(int w, int h) {
		canvasWidth = Math.max(canvasWidth, w);
		canvasHeight = Math.max(canvasHeight, h);

		viewWidth = Math.min(canvasWidth, 240);
		viewHeight = Math.min(canvasHeight, 320);

		offsetX = canvasWidth - viewWidth >> 1;
		offsetY = canvasHeight - viewHeight >> 1;
	}

	/**
	 * Unpausing drops input collected while paused; a call that keeps the flag unchanged does
	 * nothing.
	 */
	public static final void setPaused(boolean paused) {
		if (Assets.paused == paused) return;
		if (!paused) clearInput();

		Assets.paused = paused;
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
	}

	private static void setClipToView(Graphics g) {
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);
	}

	// Runs the main loop until the application quits
	public final void update() {
		Display.getDisplay(Assets.midlet).setCurrent(this);

		setFullScreenMode(true);
		// sizeChanged is called directly so the view layout exists before the first frame.
		sizeChanged(getWidth(), getHeight());

		try {
			while (!Assets.quitRequested) {
				long currentTime = System.currentTimeMillis();

				// Input reaches states only with no transition and no loading bar; otherwise it is
				// discarded each frame so keys pressed during a fade are not acted on afterwards.
				if (phase == 0 && !loadingActive) {
					latchInput();
				} else {
					clearInput();
				}

				// During fade-out (phase 2) or loading the state neither updates nor is replaced;
				// a queued state is built once the fade-out completes and the fade-in begins,
				// behind a covered screen.
				if (phase != 2 && !loadingActive) {
					if (pendingState >= 0) {
						unloadMenu();

						state = null;
						Assets.prepare(8);
						Assets.frameDelay = 66;

						// The splash state (id 1) skips the asset load; initialLoad stays true
						// until a later state has loaded them.
						if (pendingState != 1) loadInitialAssets();
						subState = -1;

						switch (pendingState) {
							case 1: state = new SplashScreen(); break;
							case 2: state = new MainScreen(); break;
							case 6: state = new GameScreen(); break;
							// Any other state id saves settings and ends the loop, which then
							// releases the sounds.
							default:
								saveSettings();

								Assets.quitRequested = true;
								beginTransition(2);
								// continue re-tests the loop condition, now false, so the loop
								// ends and the sounds are released.
								continue;
						}

						if (pendingState != 1) initialLoad = false;
						pendingState = -1;
					}

					// gotoState queues sub-state 0 with the state, so enter runs right after the
					// new state is built.
					if (pendingSubState >= 0) {
						subState = pendingSubState;
						pendingSubState = -1;
						state.enter();
					}

					state.update();
				}

				repaint();
				// serviceRepaints waits for paint, and with it one transition step, before the
				// frame's time is measured.
				serviceRepaints();
				Assets.frameCount++;

				// Sleeps the rest of frameDelay (66 ms after each state switch, about 15 frames
				// per second); a frame that ran long only yields.
				long elapsed = System.currentTimeMillis() - currentTime;
				if (elapsed < Assets.frameDelay) {
					Thread.sleep(Assets.frameDelay - elapsed);
				} else {
					Thread.yield();
				}
			}

			SoundManager.release();

		} catch (Exception e) {
		}
	}

	private static void startFadeOut() {
		beginTransition(2);
	}

	/**
	 * With transitionType -1 transitions are off and phase goes straight to 0. Otherwise each
	 * phase, fade-out and fade-in alike, restarts time at 0 and takes its duration from
	 * transitionDurations, e.g. type 5 runs 16 steps.
	 */
	private static final void beginTransition(int phase) {
		if (transitionType == -1) {
			GameCanvas.phase = 0;
			return;
		}

		GameCanvas.phase = phase;
		transitionTime = 0;

		if (randomTransition) transitionType = Assets.random(0, 6);
		transitionDuration = transitionDurations[transitionType];
	}

	/**
	 * The switch happens in update after the fade-out ends; ids other than 1, 2 and 6 end the
	 * application.
	 */
	public static final void gotoState(int state) {
		switchState(state, 0);
	}

	private static void queueState(int state, int subState) {
		pendingState = state;
		pendingSubState = subState;
	}

	private static void switchState(int state, int subState) {
		queueState(state, subState);
		startFadeOut();
	}

	public static final void queueSubState(int subState) {
		pendingSubState = subState;
	}


	/**
	 * Starts run() on a new thread; the synchronous repaint shows the loading screen before the
	 * caller loads assets on its own thread.
	 */
	public static void startLoading() {
		Assets.loadTarget = 0;
		loadProgress = 0;
		loadingActive = true;

		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void drawLoading(Graphics g) {
		Assets.fillRect(g, offsetX, offsetY, viewWidth, viewHeight, 0xff000000);
		// The bar is 100 pixels wide, so loadProgress (0..100) is also its filled width.
		Assets.fillRect(g, offsetX + (viewWidth - 100 >> 1), offsetY + (viewHeight + 5 >> 1), 100, 5, 0xff808080);
		Assets.fillRect(g, offsetX + (viewWidth - 100 >> 1), offsetY + (viewHeight + 5 >> 1), loadProgress, 5, 0xffc0c0c0);

		Image loadIcon = resources.images[0];
		Image hourglassIcon = resources.images[1];

		Assets.drawImage(g, loadIcon, offsetX + viewWidth - loadIcon.getWidth() - (hourglassIcon.getWidth() << 2), offsetY + viewHeight - loadIcon.getHeight() - 1, 0);
		for (int i = 1; i < 4; i++) {
			Assets.drawImage(g, hourglassIcon, offsetX + viewWidth - (i * (hourglassIcon.getWidth() + 1)), offsetY + viewHeight - hourglassIcon.getHeight() - 1, 0);
		}
	}

	/**
	 * Eases loadProgress toward Assets.loadTarget by a quarter of the gap, at least 1, never past
	 * it: target 22 from 0 gives 5, 9, 12, 14 and so on. It runs until paint clears loadingActive
	 * after progress reaches 100, so loadTarget must reach 100, as enterMenu sets it to its
	 * targetProgress.
	 */
	public final void run() {
		long currentTime = System.currentTimeMillis();

		while (loadingActive) {
			loadProgress += Math.max(1, Assets.loadTarget - loadProgress >> 2);
			if (loadProgress > Assets.loadTarget) loadProgress = Assets.loadTarget;

			GameCanvas.this.repaint();
			serviceRepaints();

			long dt;
			try {
				dt = System.currentTimeMillis() - currentTime;
				Thread.sleep(Math.max(1, Assets.frameDelay - dt));

			} catch (InterruptedException e) {
			}

			currentTime = System.currentTimeMillis();
		}
	}

	@Override
	public final void paint(Graphics g) {
		// Paints black letterbox bars when the canvas exceeds 240x320, using the same halved
		// margins as offsetX and offsetY.
		if (viewHeight < canvasHeight || viewWidth < canvasWidth) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0);

			final int dy = canvasHeight - viewHeight >> 1;
			g.fillRect(0, 0, canvasWidth, dy);
			g.fillRect(0, dy + viewHeight, canvasWidth, dy);

			if (viewWidth < canvasWidth) {
				final int dx = canvasWidth - viewWidth >> 1;
				g.fillRect(0, dy, dx, viewHeight);
				g.fillRect(dx + viewWidth, dy, dx, viewHeight);
			}
		}

		setClipToView(g);

		// The loading screen replaces the state and any transition; loading ends here, on the
		// paint after the bar is full.
		if (loadingActive) {
			drawLoading(g);

			if (loadProgress >= 100) {
				loadingActive = false;
			}

			return;
		}

		if (state != null) state.paint(g);

		// Each overlay draws an amount t that rises from 0 to transitionDuration in fade-out
		// (phase 2) and falls back in fade-in (phase 1), covering the view fully at t = duration.
		if (phase == 0) return;
		int size;
		int row;
		int col;
		int color;
		int width;
		int height;
		int stripes;
		int stripe;
		int stripeSize;
		switch (transitionType) {
			case 3:
				// Type 3 fades the whole view with alpha 255 * t / duration, e.g. t = 4 of 8 gives
				// 127, over transitionColor's RGB.
				color = 255 * (phase == 2 ? transitionTime : transitionDuration - transitionTime) / transitionDuration;
				color = color << 24 | transitionColor & 0xffffff;
				Assets.fillRect(g, offsetX, offsetY, viewWidth, viewHeight, color);
				break;

			case 1:
				// Bars close from both edges, each up to half the view: 320 * 10 / (10 << 1) = 160
				// at full time.
				size = viewHeight * (phase == 2 ? transitionTime : transitionDuration - transitionTime) / (transitionDuration << 1);

				Assets.fillRect(g, offsetX, offsetY, viewWidth, size, transitionColor);
				Assets.fillRect(g, offsetX, offsetY + viewHeight - size, viewWidth, size, transitionColor);
				break;

			case 2:
				size = viewWidth * (phase == 2 ? transitionTime : transitionDuration - transitionTime) / (transitionDuration << 1);

				Assets.fillRect(g, offsetX, offsetY, size, viewHeight, transitionColor);
				Assets.fillRect(g, offsetX + viewWidth - size, offsetY, size, viewHeight, transitionColor);
				break;

			case 0:
				// A centered square grows from 0 to 16 pixels in every 16-pixel cell; the loops
				// add one row and column to cover partial cells at the edges.
				size = 16 * (phase == 2 ? transitionTime : transitionDuration - transitionTime) / transitionDuration;

				for (row = viewHeight / 16; row >= 0; row--) {
					for (col = viewWidth / 16; col >= 0; col--) {
						Assets.fillRect(g, offsetX + col * 16 + (16 - size) / 2, offsetY + row * 16 + (16 - size) / 2, size, size, transitionColor);
					}
				}
				break;

			case 4:
				// The ellipse grows to 1.5 times the view size, enough to cover its corners.
				if (phase == 1) {
					width = viewWidth * 3 * (transitionDuration - transitionTime) / (transitionDuration << 1);
					height = viewHeight * 3 * (transitionDuration - transitionTime) / (transitionDuration << 1);

				} else {
					width = viewWidth * 3 * transitionTime / (transitionDuration << 1);
					height = viewHeight * 3 * transitionTime / (transitionDuration << 1);
				}

				g.setColor(transitionColor);
				g.fillArc(offsetX + (viewWidth - width >> 1), offsetY + (viewHeight - height >> 1), width, height, 0, 360);
				break;

			case 5:
				// Stripes (10, or 11 when the view is not a multiple of 10) follow a staggered
				// wave: stripe n grows once t passes n, size = stripeSize * (t - n) / (duration -
				// stripes). For 320 pixels stripe 0 at t = 3 is 32 * 3 / 6 = 16; fade-in uncovers
				// each stripe from its top edge.
				stripes = 10;
				if ((stripeSize = viewHeight / 10) * 10 < viewHeight) stripes++;

				for (stripe = 0; stripe <= stripes; stripe++) {
					size = stripeSize * (transitionTime - stripe) / (transitionDuration - stripes);
					final int y = phase == 1 ? offsetY + size + stripe * stripeSize : offsetY + stripe * stripeSize;
					final int h = phase == 1 ? stripeSize - size : size;

					Assets.fillRect(g, offsetX, y, viewWidth, h, transitionColor);
				}
				break;

			case 6:
				stripes = 10;
				if ((stripeSize = viewWidth / 10) * 10 < viewWidth) stripes++;

				for (stripe = 0; stripe <= stripes; stripe++) {
					size = stripeSize * (transitionTime - stripe) / (transitionDuration - stripes);
					final int x = phase == 1 ? offsetX + size + stripe * stripeSize : offsetX + stripe * stripeSize;
					final int w = phase == 1 ? stripeSize - size : size;

					Assets.fillRect(g, x, offsetY, w, viewHeight, transitionColor);
				}
				break;

			default:
				phase = 0;
				break;
		}

		// A finished fade-out starts the fade-in and a finished fade-in ends at phase 0; the last
		// step is capped so t lands on duration, e.g. speed 3 of 8 goes 0, 3, 6, 8.
		if (transitionTime >= transitionDuration) {
			if (phase == 2) {
				beginTransition(1);
			} else {
				phase = 0;
			}
			return;
		}

		transitionTime += transitionSpeed;
		if (transitionTime > transitionDuration) transitionTime = transitionDuration;
	}

	/**
	 * Hiding pauses sound and sets the paused flag; showNotify resumes sound and drops input but
	 * leaves the flag set until setPaused(false).
	 */
	@Override
	public final void hideNotify() {
		SoundManager.pause();
		setPaused(true);
	}

	@Override
	public final void showNotify() {
		SoundManager.resume();
		clearInput();
	}


	/**
	 * Loads the menu with topRow as its top row and queues scroll-in. If targetProgress exceeds
	 * currentProgress, the bar receives 5%, 30% and 30% of the difference, then targetProgress:
	 * from 0 to 100 it starts the bar and reaches 5, 35, 65, then 100.
	 */
	public static void enterMenu(int topRow, int currentProgress, int targetProgress) {
		int delta;
		if ((delta = targetProgress - currentProgress) > 0) {
			if (currentProgress == 0) {
				startLoading();
			}

			Assets.loadTarget += (5 * delta) / 100;
		}

		menuCenterX = offsetX + (viewWidth >> 1);
		// Items hang upward from a base 20 pixels below the view.
		menuBaseY = offsetY + viewHeight + 20;
		pendingMode = 3;

		menuIndex = (byte)topRow;
		currentRow = menuIndex;
		currentCol = 0;
		targetRow = menuIndex;
		targetCol = 0;

		if (delta > 0) Assets.loadTarget += (30 * delta) / 100;

		Assets.openPack("/menu.pak");
		menuResources = new ImageList();
		int i;
		for (i = 0; i < 22; i++) menuResources.add(Assets.loadImage(i));
		Assets.closePack();

		if (delta > 0) Assets.loadTarget += (30 * delta) / 100;

		// One slot per menuIdMap entry; only the top row and settings row are built, and null rows
		// are skipped when searching.
		menuRows = new byte[menuIdMap.length][];
		buildMenuRows();
		buildSoftKeyRects();

		if (delta > 0) Assets.loadTarget = targetProgress;
	}

	/**
	 * Called on every state switch, so menu images do not outlive the state that entered the menu.
	 */
	public static void unloadMenu() {
		menuResources = null;
		menuRows = null;
		softKeyRects = null;
	}

	/**
	 * Row 0 or 2 is built only as the top row; the settings row is rebuilt after each volume
	 * change so its icon shows the current level.
	 */
	private static void buildMenuRows() {
		switch (menuIndex) {
			case 0:
				menuRows[0] = new byte[]{3, 6, 4, 5, 2};
				break;

			case 2:
				menuRows[2] = new byte[]{0, 6, 4, 5, 1};
				break;
		}

		// Settings row: the current volume item, then back
		menuRows[1] = new byte[]{
			(byte)(7 + getByteSetting(0)),
			0
		};
	}

	/**
	 * Items that open another row are handled in updateMenu and never reach here. Item 2 ends the
	 * application through gotoState(0); items 4 and 5 fade out and open the info or dynamic
	 * message; items 3 and 6 only return to the caller.
	 */
	private static void handleMenuAction(int menuItem) {
		switch (menuItem) {
			case 2:
				gotoState(0);
				break;

			case 3:
				return;

			case 4:
				startFadeOut();
				pendingMode = 1;
				return;

			case 5:
				startFadeOut();
				pendingMode = 2;
				return;

			case 6:
				return;

			// Each volume item switches to the next level
			case 7:
				// Level 0 shows item 7, which sets level 1 at 33 percent; level 3 shows item 10,
				// which wraps back to 0.
				setByteSetting(0, 1);
				SoundManager.setVolume(33);
				menuDirty = true;
				buildMenuRows();
				return;

			case 8:
				setByteSetting(0, 2);
				SoundManager.setVolume(66);
				menuDirty = true;
				buildMenuRows();
				return;

			case 9:
				setByteSetting(0, 3);
				SoundManager.setVolume(100);
				menuDirty = true;
				buildMenuRows();
				return;

			case 10:
				setByteSetting(0, 0);
				SoundManager.setVolume(0);
				menuDirty = true;
				buildMenuRows();
				return;

			case 11:
			case 12:
				// Item 11 sets byte setting 1 to 1, item 12 sets it to 0.
				setByteSetting(1, 12 - menuItem);
				menuDirty = true;
				buildMenuRows();
				return;
		}
	}

	private static void drawMenuIcon(Graphics g, int menuItem, int x, int y) {
		menuResources.draw(g, menuItem, x, y, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The hit box is the icon's size centered on (x, y), where drawMenuIcon centers it.
	 */
	private static boolean isItemHit(int col, int x, int y) {
		final int width = menuResources.getWidth(menuRows[currentRow][col]);
		final int height = menuResources.getHeight(menuRows[currentRow][col]);

		return isPointerInRect(x - (width >> 1), y - (height >> 1), width, height);
	}


	public static final void drawSoftKeys(Graphics g, boolean drawLeft, boolean drawRight) {
		short rect[];
		if (drawLeft) {
			rect = softKeyRects[selectedLeft];
			menuResources.draw(g, 13, rect[0], rect[1], rect[2], rect[3], 0, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (drawRight) {
			rect = softKeyRects[selectedRight];
			menuResources.draw(g, 19, rect[0], rect[1], rect[2], rect[3], 0, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Both rects use image 13's size, 1 pixel inside the bottom corners; when Assets.hasFlag(36,
	 * 4) holds, index 0 is the left rect, otherwise the two are swapped.
	 */
	private static void buildSoftKeyRects() {
		final short height = (short)menuResources.getHeight(13);
		final short width = (short)menuResources.getWidth(13);

		final short leftRect[] = {(short)(offsetX + 1), (short)(offsetY + viewHeight - height - 1), width, height};
		final short rightRect[] = {(short)(offsetX + viewWidth - width - 1), (short)(offsetY + viewHeight - height - 1), width, height};

		softKeyRects = Assets.hasFlag(36, 4) ? (new short[][]{leftRect, rightRect}) : (new short[][]{rightRect, leftRect});
	}

	/**
	 * key is an index into softKeyRects, such as selectedLeft, not a key code.
	 */
	public static final boolean isSoftKeyHit(int key) {
		short rect[];
		return isPointerInRect((rect = softKeyRects[key])[0], rect[1], rect[2], rect[3]);
	}


	/**
	 * The step is 21/64 of the gap clamped to 6..50 pixels, and an overshoot snaps to the target:
	 * a gap of 100 moves 2100 / 64 = 32, a gap of 3 moves 6 and snaps.
	 */
	private static void animateScroll() {
		int dy;
		if (scrollCurrent > scrollTarget) {
			dy = scrollCurrent - scrollTarget;

			scrollCurrent -= Math.min(Math.max(dy * 21, 384), 3200) / 64;
			if (scrollCurrent >= scrollTarget) return;

		} else if (scrollCurrent < scrollTarget) {
			dy = scrollTarget - scrollCurrent;

			scrollCurrent += Math.min(Math.max(dy * 21, 384), 3200) / 64;
			if (scrollCurrent <= scrollTarget) return;

		} else {
			return;
		}

		scrollCurrent = scrollTarget;
	}

	/**
	 * Returns -1 normally, the id of an item acted on, or -2 once the top row has scrolled out
	 * after back. A mode set in pendingMode takes effect at the next call, which builds that
	 * mode's message box or scroll targets.
	 */
	public static int updateMenu() {
		if (pendingMode >= 0) {
			menuMode = pendingMode;
			pendingMode = -1;
			messageBox = null;

			switch (menuMode) {
				case 1:
					messageBox = new MessageBox(0, viewWidth - 10, viewHeight - 33 - 13, 0xffffffff, 0xff000000, 0, 0);
					messageBox.setText(Assets.decodeText(Assets.loadResource("/menu.pak", 22)));
					menuTitleImage = Assets.loadImage("/menu.pak", 17);
					break;

				case 2:
					messageBox = new MessageBox(2, viewWidth - 10, viewHeight - 33 - 30, 0xffffffff, 0xff000000, 0, 0);
					menuTitleImage = Assets.loadImage("/menu.pak", 18);
					messageBox.setText(message);
					messageBox.mode = 3;
					break;

				case 3:
					// Spacing starts at 0 and the scroll aims at the selected item's final height:
					// 5 items at column 1 target menuBaseY - 160.
					scrollTarget = menuBaseY - (menuRows[currentRow].length - currentCol) * 40;
					scrollCurrent = menuBaseY;
					menuScroll = 0;
					break;

				case 4:
					scrollTarget = menuBaseY;
					break;
			}
		}

		int result = -1;

		byte nextMode;
		switch (menuMode) {
			case 0:
				byte oldCol = currentCol;

				// Item 0 is the back item of a row
				if (!isKeyPressed(1 << 17) && !isSoftKeyHit(selectedRight) && (menuRows[currentRow][currentCol] != 0 || !isKeyPressed((1 << 18) | (1 << 16) | (1 << 5)) && !isSoftKeyHit(selectedLeft))) {
					// The outer test fails for back (right soft key or its tap) and for select on
					// item 0, which leave the row below. Select (fire, left soft key or '5') on an
					// item that opens a built row scrolls out toward it; other items go to
					// handleMenuAction and are returned.
					if (isKeyPressed((1 << 18) | (1 << 16) | (1 << 5)) || isSoftKeyHit(selectedLeft)) {
						boolean found = false;
						for (byte row = 0; row < menuIdMap.length; row++) {
							if (menuRows[currentRow][currentCol] == menuIdMap[row] && menuRows[row] != null) {
								targetRow = row;
								targetCol = 0;
								found = true;
								break;
							}
						}

						if (found) {
							pendingMode = 4;
						} else {
							handleMenuAction(result = menuRows[currentRow][currentCol]);
						}

					} else if (isKeyPressed((1 << 13) | (1 << 8))) {
						currentCol = (byte)(currentCol + 1);

					} else if (isKeyPressed((1 << 12) | (1 << 2))) {
						// Adding length - 1 steps back one after the wrap below, e.g. column 0 of
						// 5 becomes 4.
						currentCol = (byte)(currentCol + (menuRows[currentRow].length - 1));
					}

				} else {
					// Settings are written once on leaving a row if a volume item changed them.
					if (menuDirty) {
						menuDirty = false;
						saveStore(0);
					}

					// A sub-row returns to the row and column of the item that opened it; from the
					// top row, targetRow -1 makes the scroll-out end with -2.
					if (currentRow != menuIndex) {
						boolean found = false;
						for (byte row = 0; row < menuRows.length; row++) {
							if (menuRows[row] != null) {
								for (byte col = 0; col < menuRows[row].length; col++) {
									if (menuRows[row][col] == menuIdMap[currentRow]) {
										targetRow = row;
										targetCol = col;
										found = true;
										break;
									}
								}

								if (found) break;
							}
						}

					} else {
						targetRow = -1;
					}

					pendingMode = 4;
				}

				// A tap only moves the selection; activating still needs a select key in a later
				// frame.
				for (int col = 0; col < menuRows[currentRow].length; col++) {
					if (isItemHit(col, menuCenterX, menuBaseY - menuScroll * (menuRows[currentRow].length - col))) {
						currentCol = (byte)col;
						break;
					}
				}

				// Column changes wrap here and retarget the scroll so the selected item settles at
				// the same height.
				if (oldCol != currentCol) {
					currentCol %= menuRows[currentRow].length;
					scrollTarget = menuBaseY - ((menuRows[currentRow].length - currentCol) * 40);
				}

				animateScroll();
				return result;

			case 1:
			case 2:
				messageBox.update();

				// Back closes the message with a fade and scrolls the menu in again.
				if (isKeyPressed(1 << 17) || isSoftKeyHit(selectedRight)) {
					startFadeOut();
					nextMode = 3;
					break;
				}
				return result;

			case 3:
				// Spacing grows by 21/64 of the remaining gap clamped to 3..20 pixels: from 0 it
				// moves 840 / 64 = 13. Mode 0 starts once spacing is 40 and the scroll has
				// settled.
				menuScroll += Math.min(Math.max((40 - menuScroll) * 21, 192), 1280) / 64;
				if (menuScroll >= 40) {
					menuScroll = 40;

					if (scrollCurrent != scrollTarget) animateScroll();

					if (scrollCurrent == scrollTarget) {
						nextMode = 0;
						break;
					}
				}
				return result;

			case 4:
				// Only after spacing and scroll both settle does it switch rows or report -2, then
				// scroll in again.
				menuScroll -= 20;
				animateScroll();

				if (menuScroll <= 0) {
					menuScroll = 0;

					if (scrollCurrent == scrollTarget) {
						if (targetRow != -1) {
							currentCol = targetCol;
							currentRow = targetRow;
						} else {
							result = -2;
						}
						nextMode = 3;
						break;
					}

				}
				return result;

			default: return result;
		}

		// Modes that break hand their next mode over through pendingMode, applied on the next
		// call.
		pendingMode = nextMode;
		return result;
	}

	/**
	 * Messages draw only their box and title; the item column draws in modes 0, 3 and 4, with soft
	 * keys only in mode 0. Column i sits menuScroll * (length - i) above menuBaseY, so column 0 is
	 * highest.
	 */
	public static void drawMenu(Graphics g) {
		switch (menuMode) {
			case 0:
				drawSoftKeys(g, true, true);
				break;

			case 1:
			case 2:
				messageBox.paint(g, offsetX + 6, offsetY + 33);
				Assets.drawImage(g, menuTitleImage, offsetX + (viewWidth >> 1) - (menuTitleImage.getWidth() >> 1), offsetY + 10, 0);
				return;

			case 3:
			case 4:
				break;

			default:
				return;
		}

		final Image CIRCLE_NORMAL = menuResources.images[14];
		final Image CIRCLE_SELECTED = menuResources.images[16];

		for (int i = 2; i > 0; i--) {
			// Image 15 is drawn on both sides at scrollCurrent's height, with transform 0 on the
			// left and 2 on the right.
			Assets.drawImage(g, menuResources.images[15], i == 2 ? offsetX + 10 : offsetX + viewWidth - menuResources.images[15].getWidth() - 10, scrollCurrent - CIRCLE_NORMAL.getHeight() - 5, i == 2 ? 0 : 2);
		}

		// Each item draws a normal circle, the selected circle over it for currentCol, then its
		// icon, all centered on one point.
		for (int col = menuRows[currentRow].length - 1; col >= 0; col--) {
			Assets.drawImage(g, CIRCLE_NORMAL, menuCenterX - (CIRCLE_NORMAL.getWidth() >> 1), menuBaseY - menuScroll * (menuRows[currentRow].length - col) - (CIRCLE_NORMAL.getHeight() >> 1), 0);
			if (col == currentCol) {
				Assets.drawImage(g, CIRCLE_SELECTED, menuCenterX - (CIRCLE_SELECTED.getWidth() >> 1), menuBaseY - menuScroll * (menuRows[currentRow].length - col) - (CIRCLE_SELECTED.getHeight() >> 1), 0);
			}

			drawMenuIcon(g, menuRows[currentRow][col], menuCenterX, menuBaseY - menuScroll * (menuRows[currentRow].length - col));
		}
	}

}
