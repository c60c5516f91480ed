import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/** Starts the MIDlet in headless MicroEmulator, sends it keys through the emulator's own key path and waits on its screens. */
public final class Emulator {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static ALMidlet midlet;

	/** The started MIDlet's display, kept so settle() still works once a key has ended the MIDlet. */
	private static Display display;

	/** Starts the MIDlet and waits for the evaluation check's screen. */
	public static ALMidlet start() {
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ALMidlet" });
			}
		};
		host.setDaemon(true);
		host.start();
		waitUntil(() -> ALMidlet.instance != null);
		midlet = ALMidlet.instance;
		waitFor(RegistrationCanvas.class);
		display = Display.getDisplay(midlet);
		return midlet;
	}

	/** Starts, then runs what the evaluation check runs when it passes. */
	public static <T> T startBehindCheck(Class<T> firstScreen) {
		start();
		ALMidlet.startLoading(midlet);
		return waitFor(firstScreen);
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static <T> T waitFor(Class<T> type) {
		waitUntil(() -> type.isInstance(current()));
		return type.cast(current());
	}

	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; current screen " + (midlet == null ? null : current()));
			}
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key the way the emulator's keypad does, and waits until it has been handled. */
	public static void press(int... keys) {
		for (int key : keys) {
			displayAccess().keyPressed(key);
			settle();
		}
	}

	/** Gives a command of the current screen, as the emulator's soft keys do. */
	public static void command(Command command) {
		displayAccess().commandAction(command, current());
		settle();
	}

	/** Waits until the events queued so far have run, or the MIDlet has ended. */
	private static void settle() {
		final boolean[] done = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0] || ALMidlet.instance == null);
	}

	/** Moves the picker's selection onto name and presses Select. */
	public static void select(LocationPicker picker, String name) {
		while (!name.equals(picker.visibleItems[picker.selectedIndex])) {
			press(DOWN);
		}
		press(LEFT_SOFT);
	}

	/** Picks country > city from a fresh picker and waits for the compass. */
	public static QiblaCanvas pick(String country, String city) {
		LocationPicker picker = waitFor(LocationPicker.class);
		select(picker, country);
		select(picker, city);
		return waitFor(QiblaCanvas.class);
	}

	/** Opens the compass menu and activates item index. */
	public static void menu(QiblaCanvas compass, int index) {
		press(LEFT_SOFT);
		while (compass.menu.selectedIndex != index) {
			press(DOWN);
		}
		press(LEFT_SOFT);
	}
}
