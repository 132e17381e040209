package app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet jar in MicroEmulator (headless, 360x640) in this JVM, with
 * the stand-in servers of stubs/, and presses its keys and screen. The app's
 * classes are the emulator's (its class loader): they are reached by name.
 */
public final class Phone {
	public static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Empty unless start gets an ad kind; the shutdown hook then stops nothing.
	 */
	private static Process[] stubs = new Process[0];
	private static ClassLoader app;
	private static ByteArrayOutputStream output = new ByteArrayOutputStream();

	/** Starts the stand-ins (adKind: text, png, gif; null: no servers) and the app. */
	public static void start(String adKind) throws Exception {
		if (adKind != null) {
			stubs = new Process[] { stub(8701, "stubs/ad_server.py", "--kind", adKind), stub(8702, "stubs/content_server.py") };
		}
		// Kills the Python servers when the JVM exits, failed tests included, so ports 8701 and
		// 8702 are free for the next run.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (Process p : stubs) {
				p.destroy();
			}
		}));
		PrintStream console = System.out;
		// Prints still reach the console and are also kept for output(); the lock is there because
		// any app thread may print.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (output) {
					output.write(b);
				}
			}
		}, true));
		// listFiles has no defined order, so target is expected to hold exactly one jar.
		File jar = new File("target").listFiles((dir, name) -> name.endsWith(".jar"))[0];
		Headless.main(new String[] { "--appclassloader", "delegating", "--resizableDevice", "360", "640", jar.getPath() });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
		// type, call and get load through this loader and work only once it is set.
		app = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(() -> view() > 0 && !changing());
	}

	private static Process stub(int port, String... command) throws Exception {
		String[] line = new String[command.length + 1];
		line[0] = "python3";
		System.arraycopy(command, 0, line, 1, command.length);
		Process process = new ProcessBuilder(line).inheritIO().start();
		// Up to 100 tries 100 ms apart: a server gets about 10 s to accept a connection.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stub did not start: " + command[0]);
	}

	/** Stops the ad server (0) or the content server (1). */
	public static void stopServer(int which) throws Exception {
		stubs[which].destroy();
		// Waiting for the exit frees the port, so a restart's probe cannot reach the old process.
		stubs[which].waitFor();
	}

	/** Starts a server again: the ad server handing out another kind of ad, or the content server on a folder. */
	public static void restartServer(int which, String option, String value) throws Exception {
		stopServer(which);
		stubs[which] = which == 0 ? stub(8701, "stubs/ad_server.py", option, value)
				: stub(8702, "stubs/content_server.py", option, value);
	}

	/** Starts the app again from its settings, as a new start does, and waits for its start view. */
	public static void restart() throws Exception {
		Object midlet = get("app.ads.GameMidlet", "instance");
		midlet.getClass().getMethod("initSystemProps").invoke(midlet);
		settle();
	}

	/** Whether the app has ended (its game thread stopped). */
	public static boolean ended() throws Exception {
		Field thread = type("app.ads.GameMidlet").getDeclaredField("gameThread");
		thread.setAccessible(true);
		return thread.get(get("app.ads.GameMidlet", "instance")) == null;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition) throws Exception {
		// 150 tries 100 ms apart: about 15 s.
		for (int i = 0; i < 150; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then waits for the view it leads to. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	/** Types into the phone's text entry on screen and ends it with its OK (or its other command). */
	public static void type(String text, boolean ok) throws Exception {
		waitFor(() -> display().getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display().getCurrent();
		box.setString(text);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(box)) {
			// ok true fires every OK command, ok false every command of another type; all matches
			// fire, not just the first.
			if ((((Command) c).getCommandType() == Command.OK) == ok) {
				display().commandAction((Command) c, box);
			}
		}
		settle();
	}

	public static boolean onCanvas() {
		return display().getCurrent() instanceof Canvas;
	}

	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	/** Waits until a view change under way has ended. */
	public static void settle() throws Exception {
		// Lets a key or tap start its view change first; polled at once, changing() could be false
		// before the change begins.
		Thread.sleep(250);
		waitFor(() -> !changing());
		Thread.sleep(250);
	}

	private static boolean changing() throws Exception {
		return (Boolean) call("app.ads.GameMidlet", "isViewChangePending")
				|| (Integer) get("app.ads.GameMidlet", "pendingViewId") != -1000
				|| !(Boolean) get("app.ads.GameMidlet", "viewReady");
	}

	public static int view() throws Exception {
		return (Integer) call("app.ads.GameMidlet", "getCurrentViewId");
	}

	public static int viewOf(String name) throws Exception {
		return Integer.parseInt(prop("view." + name));
	}

	public static String prop(String key) throws Exception {
		return (String) call("app.ads.GameMidlet", "getProperty", key);
	}

	/** Sets a setting as the app's own code does (with its checks). */
	public static void setProp(String key, String value) throws Exception {
		call("app.ads.GameMidlet", "setProperty", key, value, true);
	}

	/** Goes to a view by its number, as a soft key's view does. */
	public static void go(int viewId) throws Exception {
		call("app.ads.GameMidlet", "queueViewSwitch", viewId);
		settle();
	}

	/** Goes to the main menu: the ad view comes first, its Continue leads on. */
	public static void toMain() throws Exception {
		go(viewOf("main"));
		// The ad view is up once its right soft key leads to main; only then does SOFT2 go on.
		waitFor(() -> (Integer) call("app.ads.GameMidlet", "getRightSoftKeyView") == viewOf("main"));
		key(SOFT2);
	}

	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, app);
	}

	/** Calls a static method of the app (the first of that name and arity). */
	public static Object call(String type, String method, Object... args) throws Exception {
		for (Method m : type(type).getDeclaredMethods()) {
			// Matches by name and argument count only; among same-arity overloads the first in
			// getDeclaredMethods order wins, and that order is unspecified.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Calls a method of an object of the app (the first public one of that name and arity), as the game thread does. */
	public static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// Needed when the declaring class is not public, even for a public method.
				m.setAccessible(true);
				// Holds drawLock, as the game thread does, so the call and the game thread's work
				// under this lock exclude each other.
				synchronized (field(get("app.ads.GameMidlet", "instance"), "drawLock")) {
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The element an XML text holds, parsed by the app. */
	public static Object xml(String text) throws Exception {
		Object parser = type("lib.xml.XmlParser").newInstance();
		Object document = parser.getClass().getMethod("parse", String.class).invoke(parser, text);
		return ((Vector<?>) field(document, "children")).elementAt(0);
	}

	/** Makes and starts a design of the app from a view's XML, in the view's bounds. */
	public static Object design(String view) throws Exception {
		Object design = type("app.resources.DesignPanel").newInstance();
		invoke(design, "setBounds", 0, 0, 360, 600);
		invoke(design, "start", 0, 0, xml(view), false);
		return design;
	}

	/** Paints a view or a part of one on a blank screen. */
	public static Image paint(Object widget) throws Exception {
		Image screen = Image.createImage(360, 640);
		invoke(widget, "paint", screen.getGraphics());
		return screen;
	}

	/** What the app has printed since the last call. */
	public static String output() {
		synchronized (output) {
			// Read and reset under one lock, so bytes written in between are not lost.
			String text = output.toString();
			output.reset();
			return text;
		}
	}

	/** A field of an object of the app. */
	public static Object field(Object of, String name) throws Exception {
		// getDeclaredField sees one class's own fields only, so the walk climbs the superclasses;
		// the nearest declaration wins.
		for (Class<?> c = of.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(of);
			} catch (NoSuchFieldException inSuperclass) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The view on screen. */
	public static Object currentView() throws Exception {
		return field(get("app.ads.GameMidlet", "instance"), "currentView");
	}

	/** A static field of the app. */
	public static Object get(String type, String name) throws Exception {
		Field f = type(type).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
