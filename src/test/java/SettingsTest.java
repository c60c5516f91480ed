/*
 * Checks the settings screen. Done stores the checks as a 0/1 string and applies them to the
 * calculation method, Asr method and prayer times. Back discards changes. Items 7 to 9 on the
 * second tab set volume to 33, 66 or 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	private static SettingsCanvas open(QiblaCanvas compass) {
		Emulator.menu(compass, 2);
		return Emulator.waitFor(SettingsCanvas.class);
	}

	/** Moves to item on the shown tab and checks it. */
	private static void choose(SettingsCanvas settings, int item) {
		// Steps one item at a time toward the target, then Fire checks it.
		while (settings.selectedItem != item) {
			Emulator.press(settings.selectedItem < item ? Emulator.DOWN : Emulator.UP);
		}
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void doneStoresAndAppliesTheChoicesAndBackDiscardsThem() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("PAKISTAN", "LAHORE");
		PrayerCanvas prayers = Emulator.midlet.prayerScreen;
		String[] before = prayers.prayerTimes.clone();

		SettingsCanvas settings = open(compass);
		// Items 6 and 9 on the first tab give calcMethod 5 and asrMethod 1.
		choose(settings, 6);
		choose(settings, 9);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(QiblaCanvas.class);
		assertEquals("000000100100100100010010010", ALMidlet.getSaveDataRMS("SETTINGS"));
		assertEquals(5, AppConstants.calcMethod);
		assertEquals(1, AppConstants.asrMethod);
		// Method 5's 19.5-degree Fajr angle is deeper than method 3's 18, so Fajr is earlier; the
		// Hanafi shadow factor makes Asr later.
		assertTrue(prayers.prayerTimes[0].compareTo(before[0]) < 0);
		assertTrue(prayers.prayerTimes[2].compareTo(before[2]) > 0);

		settings = open(compass);
		// Reopened, the screen shows the stored checks, with item 1 off.
		assertTrue(settings.checked[6] && settings.checked[9] && !settings.checked[1]);
		choose(settings, 2);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(QiblaCanvas.class);
		// Back after checking item 2 leaves the stored string unchanged.
		assertEquals("000000100100100100010010010", ALMidlet.getSaveDataRMS("SETTINGS"));

		int[] levels = { 33, 66, 100 };
		for (int i = 0; i < 3; i++) {
			settings = open(compass);
			Emulator.press(Emulator.RIGHT);
			choose(settings, 7 + i);
			Emulator.press(Emulator.LEFT_SOFT);
			Emulator.waitFor(QiblaCanvas.class);
			assertEquals(levels[i], AppConstants.volume);
		}
	}
}
