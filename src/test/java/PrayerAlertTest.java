/*
 * Checks the prayer screen's two sounds around Asr in Lagos. Ten minutes before, a looping MIDI
 * reminder comes with its own alert. At the minute itself, the AMR Athan plays. Once the settings
 * are changed, neither alert nor player appears. started and stop work through the shared
 * AppConstants.player and the paused flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.media.SilentPlayer;

import org.junit.Test;

public class PrayerAlertTest {
	private static Player started(PrayerCanvas prayers, String message) {
		assertEquals(message, String.join(" ", prayers.alert.lines));
		// Polls, because the player may not yet be set or started when the alert is shown.
		Emulator.waitUntil(() -> AppConstants.player != null && AppConstants.player.getState() == Player.STARTED);
		return AppConstants.player;
	}

	private static void stop() {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitUntil(() -> !AppConstants.paused);
	}

	@Test
	public void reminderBeforeAndAthanAtThePrayerFollowTheSettings() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("NIGERIA", "LAGOS");
		Emulator.menu(compass, 1);
		PrayerCanvas prayers = Emulator.waitFor(PrayerCanvas.class);

		PrayerClock.stopAt(prayers, prayers.prayerTimes[2], -10);
		Player reminder = started(prayers, "Stop Athan alert sound?");
		assertEquals("audio/midi", reminder.getContentType());
		// The reminder is set to loop 60 times.
		assertEquals(60, ((SilentPlayer) reminder).loopCount);
		stop();

		PrayerClock.stopAt(prayers, prayers.prayerTimes[2], 0);
		assertEquals("audio/amr", started(prayers, "Stop Athan sound?").getContentType());
		stop();

		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.menu(Emulator.waitFor(QiblaCanvas.class), 2);
		Emulator.waitFor(SettingsCanvas.class);
		// Right opens the second tab; Down, Fire, Down, Down, Fire toggle two of its items, and
		// the left soft key stores them.
		Emulator.press(Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT_SOFT);
		// Characters 11 to 20 of the stored settings carry the toggles that the last step shows
		// silence both sounds.
		assertEquals("0010010010", ALMidlet.getSaveDataRMS("SETTINGS").substring(11, 21));

		PrayerClock.stopAt(prayers, prayers.prayerTimes[2], -10);
		// Both moments are replayed, and after half a second neither has left an alert or a
		// player.
		PrayerClock.stopAt(prayers, prayers.prayerTimes[2], 0);
		Emulator.sleep(500);
		assertNull(prayers.alert);
		assertNull(AppConstants.player);
	}
}
