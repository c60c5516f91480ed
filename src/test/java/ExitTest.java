/*
 * Checks the delay getAlarmDelay gives before the next prayer and the exit flow. No on the exit
 * popup keeps the compass. Yes ends the MIDlet, which prints the delay less
 * AppConstants.alarmOffset; the test captures that by swapping System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenAsksForAnAlarmBeforeTheNextPrayer() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("TURKEY", "ISTANBUL");
		PrayerCanvas prayers = Emulator.midlet.prayerScreen;

		// At 30 minutes before Asr the delay is 20 minutes with the Athan alert on, 10 minutes
		// sooner. It is the full 30 with the alert off, and 0, no alarm, with sound off.
		PrayerClock.stopAt(prayers, prayers.prayerTimes[2], -30);
		assertEquals(20 * 60000L, prayers.getAlarmDelay());
		AppConstants.athanAlertEnabled = false;
		assertEquals(30 * 60000L, prayers.getAlarmDelay());
		AppConstants.soundEnabled = false;
		assertEquals(0, prayers.getAlarmDelay());
		AppConstants.soundEnabled = true;

		Emulator.menu(compass, 7);
		assertEquals("Do you want to exit the application?", String.join(" ", compass.popup.lines));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(compass.popup);
		assertSame(compass, Emulator.current());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush makes every line printed before the MIDlet ends reach the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			Emulator.menu(compass, 7);
			Emulator.press(Emulator.LEFT_SOFT);
			Emulator.waitUntil(() -> ALMidlet.instance == null);
		} finally {
			// Restored in finally so a timeout does not leave output captured.
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains(String.valueOf(30 * 60000L - AppConstants.alarmOffset)));
	}
}
