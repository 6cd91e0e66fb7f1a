/*
 * Full-screen canvas that runs the app's frame loop on its own thread, shows a splash while
 * startup runs, then forwards painting, keys and pointer events to the main screen. paint advances
 * startup one step per frame: it reads the screen size, creates the splash, sets state 0 and
 * starts a StartupThread; init loads resources, creates the session and sets state 1. Half a
 * second after the splash is created, a frame in state 1 moves to state 2, where input is
 * delivered and tick runs. showNotify starts the loop thread and hideNotify stops it by clearing
 * the reference the loop checks.
 */
package vft.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import platform.BaseCanvas;
import platform.BaseMIDlet;
import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class MainCanvas extends BaseCanvas implements Runnable {
	/**
	 * 0 and 1 during startup, 2 once the main screen is active; input and ticks apply only in
	 * state 2.
	 */
	private int state;
	/**
	 * Counts startup frames and selects the step paint performs.
	 */
	private int paintStep;

	private long startTime;
	private long stateStart;
	/**
	 * Target milliseconds per frame: 200 until init derives it from the fps property.
	 */
	private int frameDelayMs;
	private int lastPingTime = 0;

	/**
	 * Changed only by pause and resume; while it is set the loop draws and ticks once more, then
	 * stops.
	 */
	private volatile boolean paused = false;
	// set on user input; the main loop clears it after each frame and freezes drawing
	// once no input has arrived for 30 seconds
	private volatile boolean inputArrived = true;
	/**
	 * While set, input handlers only record the input and return, so the first key or touch after
	 * a freeze just wakes drawing and is not delivered.
	 */
	private volatile boolean drawFrozen = false;
	
	private static int screenWidth = -1;
	private static int screenHeight = -1;
	/**
	 * Milliseconds since construction, rewritten on every loop pass and read statically by other
	 * classes.
	 */
	private static int elapsedMs;

	private MainScreen mainScreen;
	private Session session;

	private Thread loopThread = null;

	private ProgressDialog splash;

	public MainCanvas() {
		setFullScreenMode(true);
		startTime = System.currentTimeMillis();
		frameDelayMs = 200;
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		inputArrived = true;
		if (drawFrozen) {
			return;
		}

		if (state == 2 && mainScreen != null) {
			mainScreen.pointerEvent(x, y, 1);
		}
	}

	@Override
	protected final void pointerDragged(int x, int y) {
		inputArrived = true;
		if (drawFrozen) {
			return;
		}

		if (state == 2 && mainScreen != null) {
			mainScreen.pointerEvent(x, y, 2);
		}
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		inputArrived = true;
		if (drawFrozen) {
			return;
		}

		if (state == 2 && mainScreen != null) {
			mainScreen.pointerEvent(x, y, 3);
		}
	}

	public final void forwardKey(int keyCode) {
		keyPressed(keyCode);
	}

	@Override
	public final void onKeyDown(int keyCode) {
		inputArrived = true;
		if (drawFrozen) {
			return;
		}

		if (state == 2 && mainScreen != null && !session.isFinished()) {
			// Integer.MAX_VALUE marks "no game action": only negative key codes are mapped, and a
			// code getGameAction rejects keeps the marker.
			int gameAction = Integer.MAX_VALUE;
			if (keyCode < 0) {
				try {
					gameAction = getGameAction(keyCode);
				} catch (IllegalArgumentException ex) {
					gameAction = Integer.MAX_VALUE;
				}
			}
			mainScreen.handleKey(keyCode, gameAction);
		}
	}

	@Override
	public final void onKeyUp(int keyCode) {
		if (state == 2 && mainScreen != null && !session.isFinished()) {
			if (keyCode < 0) {
				try {
					getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
					return;
				}
			}
		}
	}

	/**
	 * Is called by the system when this <code>Canvas</code> is hidden; stops the main loop.
	 */
	@Override
	protected final synchronized void hideNotify() {
		// The running loop sees that its thread no longer matches loopThread and ends after its
		// current pass.
		loopThread = null;
	}

	/**
	 * Is called by the system when this <code>Canvas</code> is shown; starts the main loop if needed.
	 */
	@Override
	protected final synchronized void showNotify() {
		inputArrived = true;
		// A thread is started only when none is recorded, so repeated show calls never run two
		// loops.
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
		if (mainScreen != null) {
			mainScreen.showNotify();
		}
	}

	/**
	 * Pauses the game loop.
	 * 
	 * @see #resume()
	 */
	public final void pause() {
		paused = true;
	}

	/**
	 * Resumes the game loop.
	 * 
	 * @see #pause()
	 */
	public final void resume() {
		paused = false;
	}

	/**
	 * 
	 * @return thread of this canvas
	 */
	private synchronized Thread getLoopThread() {
		return loopThread;
	}
	
	private synchronized void clearLoopThread() {
		loopThread = null;
	}

	/**
	 * The main loop: repaints, runs the periodic tasks and sleeps until the next frame.
	 * While paused or frozen only one more frame is drawn.
	 */
	public final void run() {
		long tm = System.currentTimeMillis();
		boolean cpuHalted = false;
		long lastAliveTime = tm;
		// In state 0 the session is not consulted, so the loop can run before init creates one;
		// the loop also ends once loopThread is cleared or replaced.
		while ((state == 0 || !session.isFinished()) && Thread.currentThread() == getLoopThread()) {
			if (!paused && !drawFrozen) {
				cpuHalted = false;
				repaint();
				tick();
			} else if (!cpuHalted) {
				cpuHalted = true;
				repaint();
				tick();
			}

			long now = System.currentTimeMillis();
			elapsedMs = (int) (now - startTime);
			// Keeps frames on a fixed schedule: with a 200 ms delay, a frame scheduled at 1000
			// that finishes at 1150 sleeps 50 ms and the next is scheduled at 1200. A late frame
			// sleeps 10 ms and restarts the schedule from now rather than catching up.
			long sleepTime = tm + frameDelayMs - now;
			if (sleepTime > 0) {
				// sleep at least 10 ms
				if (sleepTime < 10) {
					sleepTime = 10;
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException ignore) {
				}
				tm += frameDelayMs;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {
				}
				tm = now;
			}

			// input since the last frame keeps drawing alive; 30 seconds without input freeze it
			if (inputArrived) {
				lastAliveTime = now;
				drawFrozen = false;
				inputArrived = false;
				// Skips the idle check on a pass where input arrived.
				continue;
			}
			if (now - lastAliveTime > 30000) {
				drawFrozen = true;
			}
		}
		if (session != null && session.isFinished()) {
			BaseMIDlet.getInstance().exit();
		}
	}

	private void tick() {
		if (state == 2) {
			// 15 seconds tick
			if (elapsedMs - lastPingTime > 15000) {
				lastPingTime = elapsedMs;
				session.getConnection().keepAlive();
			}
			// Scheduled tasks run on every ticking frame in state 2, including the one extra frame
			// after a pause.
			TaskScheduler.getInstance().processTasks();
		}
	}

	/**
	 * Draw the graphics to the <code>Canvas</code>.
	 * 
	 * @param g the graphics object to be used for rendering the <code>Canvas</code>.
	 */
	protected final void paint(Graphics g) {
		if (state == 0 || state == 1) {
			// Step 0 does nothing, step 1 records the size, step 2 creates the splash and stamps
			// stateStart, and step 3 sets state 0, starts StartupThread and falls through to
			// default. Every later frame paints the splash until the switch below.
			switch (paintStep) {
			case 0:
				break;

			case 1:
				screenWidth = getWidth();
				screenHeight = getHeight();
				break;

			case 2:
				splash = new ProgressDialog();
				splash.setMessage("Starting ExampleChat...");
				stateStart = elapsedMs;
				splash.paint(g);
				break;

			case 3:
				state = 0;
				new StartupThread(this).start();

			default:
				splash.paint(g);
				// stateStart is stamped when the splash is created; with stateStart 600, the first
				// frame in state 1 at elapsed 1100 or later switches to state 2 and drops the
				// splash.
				if (state == 1 && elapsedMs - stateStart >= 500) {
					state = 2;
					splash = null;
				}
				break;
			}

			paintStep++;
		} else if (drawFrozen) {
			// While frozen, only a black fill is drawn and the main screen is not painted.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			mainScreen.paint(g);
		}
	}

	/**
	 * Drops the session, the screen and the loop thread reference and requests garbage collection,
	 * then shows a modal error alert with Exit and Download commands handled by
	 * OutOfMemoryCommandListener, and finally shuts the dropped session down.
	 */
	public final void showOutOfMemory() {
		Session dropped = session;
		session = null;
		Session.destroy();
		clearLoopThread();
		mainScreen = null;
		System.gc();

		Resources str = Resources.getInstance();
		// Device information is loaded only if it is not already present, so the message can
		// include it.
		if (str.getProperty("device") == null) {
			str.loadDeviceInfo();
		}
		String message = "Your phone does not have enough memory to continue. "
				+ "Please report this to ExampleChat at this address: feedback@examplechat.example, "
				+ "so we can fix this issue. Please make sure to include the following information: \n"
				+ "Phone type: " + str.getProperty("device") + ", build: " + str.getProperty("build") + "\n"
				+ "For now, you can download the previous version.";

		Alert alarm = new Alert("Out of Memory", message, null, AlertType.ERROR);
		alarm.setTimeout(Alert.FOREVER);

		final Command exitCommand = new Command("Exit", Command.EXIT, 1);
		alarm.addCommand(exitCommand);
		
		final Command previousCommand = new Command("Download", Command.OK, 1);
		alarm.addCommand(previousCommand);

		alarm.setCommandListener(new OutOfMemoryCommandListener(this, exitCommand, previousCommand));
		Display.getDisplay( BaseMIDlet.getInstance())
			.setCurrent(alarm);

		if (dropped != null) {
			dropped.shutdown();
		}
		state = 1;
	}

	
	public static int getElapsed() {
		return elapsedMs;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Updates the static size other classes read and tells the main screen, if one exists.
	 */
	protected final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		if (mainScreen != null) {
			mainScreen.onSizeChanged();
		}
	}

	/**
	 * Loads strings for the device language, for example en.txt for a locale starting with "en",
	 * and falls back to en.txt if that load fails. It then loads a second strings file, sets the
	 * frame delay and creates the session and screen. On OutOfMemoryError it shows the error alert,
	 * which sets the state itself.
	 */
	static void init(MainCanvas canvas) {
		try {
			ServerConfig.getInstance().setMidlet(BaseMIDlet.getInstance());

			Resources str = Resources.getInstance();

			String locale = Resources.getLocale();
			String lang = locale.substring(0, 2).toLowerCase();

			if (!str.load(lang + ".txt", false)) {
				str.load("en.txt", false);
			}

			str.load("language.txt", true);
			str.init();
			// The fps property must hold a positive integer; 5 gives 200 ms per frame.
			canvas.frameDelayMs = 1000 / Integer.parseInt(str.getProperty("fps"));
			canvas.session = Session.create(canvas);
			canvas.mainScreen = canvas.session.getScreen();
		} catch (OutOfMemoryError ex) {
			canvas.showOutOfMemory();
			return;
		}
		canvas.state = 1;
	}

}
