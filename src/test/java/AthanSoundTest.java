/*
 * Drives the compass menu's Athan item and checks the player it starts: AMR content, started state
 * and volume 66. It then checks that Stop on the prayer screen's alert closes the player and
 * clears the shared player and alert. Finally it checks that, when left alone, the player closes
 * only after the clip has played. playAthan leaves the prayer screen shown with its alert up and
 * AppConstants.paused set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class AthanSoundTest {
	/** Play Athan from the compass menu; returns the player once it has started. */
	static Player playAthan(QiblaCanvas compass) {
		Emulator.menu(compass, 3);
		PrayerCanvas prayers = Emulator.waitFor(PrayerCanvas.class);
		assertEquals("Stop Athan sound?", String.join(" ", prayers.alert.lines));
		assertEquals("Stop", prayers.alert.buttons.softKeyLabels[0]);
		// The shared player is read only once paused has turned true, the point at which this test
		// treats playback as started.
		Emulator.waitUntil(() -> AppConstants.paused);
		return AppConstants.player;
	}

	@Test
	public void playAthanPlaysUntilStoppedOrUntilTheClipEnds() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("SAUDI ARABIA", "MAKKAH");

		Player player = playAthan(compass);
		assertEquals("audio/amr", player.getContentType());
		assertEquals(Player.STARTED, player.getState());
		assertEquals(66, ((VolumeControl) player.getControl("VolumeControl")).getLevel());

		PrayerCanvas prayers = Emulator.midlet.prayerScreen;
		// The right soft key leaves the prayer screen shown while the alert is up; only the left
		// key, Stop, ends playback.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(prayers.isShown());
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitUntil(() -> !AppConstants.paused);
		assertEquals(Player.CLOSED, player.getState());
		assertNull(AppConstants.player);
		assertNull(prayers.alert);

		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(QiblaCanvas.class);
		long started = System.currentTimeMillis();
		Player alone = playAthan(compass);
		Emulator.waitUntil(() -> alone.getState() == Player.CLOSED);
		// Left alone, the player must stay open for at least 9.5 s from the menu press.
		assertTrue(System.currentTimeMillis() - started >= 9500);
		assertFalse(AppConstants.paused);
		assertNull(prayers.alert);
	}
}
