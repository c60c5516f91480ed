/*
 * Walks the compass menu. The selection wraps between items 0 and 7. Help (4) and About Us (6)
 * open popups that either soft key closes. Disclaimer (5), prayer times (1) and the location
 * picker (0) each open a screen whose right soft key returns to the same compass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompassMenuTest {
	@Test
	public void menuItemsOpenTheirScreensAndReturn() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("UK", "LONDON");

		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(compass.menu.topMenuVisible);
		assertEquals("Select", compass.menu.softKeyLabels[0]);
		// Up from the first item wraps to the last, index 7, and Down from there goes back to 0.
		Emulator.press(Emulator.UP);
		assertEquals(7, compass.menu.selectedIndex);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, compass.menu.selectedIndex);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals("Menu", compass.menu.softKeyLabels[0]);

		Emulator.menu(compass, 4);
		assertEquals("Help", compass.popup.title);
		Emulator.press(Emulator.LEFT_SOFT);
		assertNull(compass.popup);
		Emulator.menu(compass, 6);
		assertEquals("About Us", compass.popup.title);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(compass.popup);
		assertSame(compass, Emulator.current());

		Emulator.menu(compass, 5);
		Emulator.waitFor(DisclaimerCanvas.class);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(QiblaCanvas.class);

		Emulator.menu(compass, 1);
		Emulator.waitFor(PrayerCanvas.class);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(QiblaCanvas.class);

		Emulator.menu(compass, 0);
		LocationPicker picker = Emulator.waitFor(LocationPicker.class);
		// Opened from the compass, the picker labels its right key Back rather than Exit, and Back
		// returns the very same compass object.
		assertEquals("Back", picker.softKeys.softKeyLabels[2]);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertSame(compass, Emulator.waitFor(QiblaCanvas.class));
	}
}
