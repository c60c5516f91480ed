/*
 * Checks that scrolling moves 10 a press and clamps at 0 and 20. It also checks the row markers
 * with the clock held one minute after Dhuhr: the Asr row shows the time left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrayerScreenTest {
	@Test
	public void scrollStopsAtBothEndsAndTheRowAfterTheClockIsTheNextPrayer() {
		Emulator.startBehindCheck(LocationPicker.class);
		Emulator.menu(Emulator.pick("EGYPT", "CAIRO"), 1);
		PrayerCanvas prayers = Emulator.waitFor(PrayerCanvas.class);

		int[] down = { 10, 20, 20 };
		for (int i = 0; i < down.length; i++) {
			Emulator.press(Emulator.DOWN);
			assertEquals(down[i], prayers.scrollOffset);
		}
		int[] up = { 10, 0, 0 };
		for (int i = 0; i < up.length; i++) {
			Emulator.press(Emulator.UP);
			assertEquals(up[i], prayers.scrollOffset);
		}

		PrayerClock.stopAt(prayers, prayers.prayerTimes[1], 1);

		int[] asr = PrayerClock.parse(prayers.prayerTimes[2]);
		int left = asr[0] * 60 + asr[1] - (prayers.hours * 60 + prayers.minutes);
		// For example, Asr at 15:30 with the clock at 12:16 leaves 194 minutes, shown as (03:14).
		assertEquals(String.format("(%02d:%02d)", left / 60, left % 60), prayers.timeTexts[2]);
		assertEquals(2, prayers.rowStyles[2]);
		assertEquals(0, prayers.rowStyles[1]);
		// Dhuhr, just passed, has style 0, Asr 2 and Maghrib 1; Fajr has 8 and shows (00:00).
		assertEquals(8, prayers.rowStyles[0]);
		assertEquals(1, prayers.rowStyles[3]);
		assertEquals("(00:00)", prayers.timeTexts[0]);
	}
}
