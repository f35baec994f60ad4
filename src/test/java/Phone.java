import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Runs GoldenWarrior3 in MicroEmulator with no window, as the host starts it, and plays it by keys and commands. */
public class Phone {
	/**
	 * One host per start. Launch reuses its record stores, so a second launch reads what the first
	 * one wrote.
	 */
	static Common host;
	/** the first screen the MIDlet showed */
	static Displayable first;
	static GoldenWarrior3 midlet;

	/** a new host with empty record stores, the MIDlet started on it */
	static GoldenWarrior3 start(boolean waitSplash) throws Exception {
		if (midlet != null) {
			// the last test's game stops; its MIDlet is left on its own host
			Object game = get(midlet, "canvas");
			set(game, "paused", true);
			set(game, "FirstMove", true);
			// Clearing the current MIDlet means shown() cannot return the old MIDlet's screen, so
			// the waitFor in launch sees the new one.
			MIDletBridge.setCurrentMIDlet(null);
		}
		// The Headless app's "emulator" field is the Common host, which runs without a window.
		host = (Common) get(new Headless(), "emulator");
		// "--rms memory" keeps the record stores in memory, so each new host starts with none. The
		// system class loader lets the MIDlet be cast to the test's own GoldenWarrior3 class.
		host.initParams(new ArrayList(Arrays.asList("--quiet", "--rms", "memory", "--appclassloader", "system",
				"-d", "device/128x128.xml", "GoldenWarrior3")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		return launch(waitSplash);
	}

	/** starts the MIDlet on the host's record stores; returns at its first screen after the splash */
	static GoldenWarrior3 launch(boolean waitSplash) throws Exception {
		host.initMIDlet(true);
		waitFor(() -> shown() != null);
		first = shown();
		// With waitSplash the splash runs in real time; without it, its sleeps are cut short.
		if (waitSplash)
			waitFor(() -> !onBSGeneral());
		else
			skipUntil(() -> !onBSGeneral());
		// Kept so that the next start can stop this game.
		return midlet = (GoldenWarrior3) MIDletBridge.getCurrentMIDlet();
	}

	/** whether the screen shown is BSMenu's splash or top-score screen */
	static boolean onBSGeneral() {
		return shown().getClass().getName().endsWith("BSGeneral");
	}

	/** a new game: Play from the main menu; returns the game canvas once it is shown */
	static GoldenWarrior3Canvas play() throws Exception {
		start(false);
		command("Play");
		waitFor(() -> shown() instanceof GoldenWarrior3Canvas);
		return (GoldenWarrior3Canvas) shown();
	}

	/** puts the player on a screen as the warp cheat does */
	static void moveTo(GoldenWarrior3Canvas game, int screen, int x, int y) throws Exception {
		synchronized (game) {
			set(game, "UserScreen", screen);
			set(game, "UserX", x);
			set(game, "UserY", y);
			// The two calls take no arguments, so they must run after the fields are set.
			call(game, "DrawBackGround");
			call(game, "SetupMonsters");
		}
	}

	static Object call(Object o, String method) throws Exception {
		// Only methods with no parameters that are declared on the object's own class are found,
		// not inherited ones.
		Method m = o.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(o);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable shown() {
		return display().getCurrent();
	}

	static String title() {
		return shown().getTitle();
	}

	/** the labels of the soft key commands on the screen shown */
	static java.util.List<String> commands() throws Exception {
		java.util.List<String> labels = new ArrayList<String>();
		for (Object c : commandVector())
			labels.add(((Command) c).getLabel());
		return labels;
	}

	private static Vector commandVector() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(shown());
	}

	/** fires the command of that label on the screen shown, as its soft key does */
	static void command(String label) throws Exception {
		Displayable d = shown();
		for (Object c : commandVector())
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				// Waits for the screen to change, so a command that leaves the same screen shown
				// fails with a timeout after 10 s.
				waitFor(() -> shown() != d);
				return;
			}
		throw new AssertionError(label + " not in " + commands());
	}

	/** picks the item of that text in the List shown */
	static void select(String item) throws Exception {
		List list = (List) shown();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				// A choice may keep the list shown, so a fixed pause is used here instead of
				// waiting for the screen to change.
				display().commandAction(List.SELECT_COMMAND, list);
				pause(300);
				return;
			}
		throw new AssertionError(item + " not in the list");
	}

	static java.util.List<String> items() {
		List list = (List) shown();
		java.util.List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}

	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		pause(60);
	}

	/** holds a key down for that many game ticks (100 ms each) */
	static void hold(int code, int ticks) {
		display().keyPressed(code);
		// For example, 3 ticks hold the key for 300 ms.
		pause(ticks * 100);
		display().keyReleased(code);
		pause(60);
	}

	/** holds a key down until the condition holds */
	static void holdUntil(int code, Condition c) throws Exception {
		display().keyPressed(code);
		try {
			waitFor(c);
		} finally {
			// Released in finally, so a timed-out condition never leaves the key held for the
			// steps that follow.
			display().keyReleased(code);
			pause(150);
		}
	}

	/** cuts short the sleep of the threads running the named class, as if its wait had passed */
	static void wake(String runner) {
		// A thread is interrupted when it is asleep (its top frame is a sleep method) and any
		// frame on its stack belongs to the named class.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().endsWith(runner) && t.getValue()[0].getMethodName().startsWith("sleep"))
					t.getKey().interrupt();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// Gives up after 10 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(20);
		}
	}

	/** waits, cutting short the game's and the splash's sleeps */
	static void skipUntil(Condition c) throws Exception {
		waitFor(() -> {
			// Wakes the threads on every check, because they can go back to sleep between checks.
			wake("EnvironmentThread");
			wake("BSGeneral");
			return c.holds();
		});
	}

	/** types keys whose codes are their characters: digits, * and # */
	static void type(String keys) {
		// MIDP key codes for these keys equal their character codes, for example '1' is 49 and '#'
		// is 35.
		for (char k : keys.toCharArray())
			key(k);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** whether the record store of that name exists */
	static boolean stored(String name) {
		String[] names = javax.microedition.rms.RecordStore.listRecordStores();
		// listRecordStores gives null when no store exists.
		return names != null && Arrays.asList(names).contains(name);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static int num(Object o, String name) throws Exception {
		// Works for any Number field, such as byte or int; the value is converted with intValue.
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		// Walks up the superclasses and rethrows NoSuchFieldException once a class has no
		// superclass left.
		for (Class c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}
}
