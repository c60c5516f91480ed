/*
 * With a location already stored, loading goes straight to the compass, creates no picker and
 * fills the shared location fields. saveLocation then parses a new zone, GMT+5:45 giving 5.75
 * hours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SavedLocationTest {
	@Test
	public void aSavedPlaceOpensTheCompassWithoutThePicker() {
		Emulator.start();
		// Stored before startLoading, so loading finds it.
		ALMidlet.SaveDataRMS("ALCOMPASS_LATLONG", "UK > LONDON|51.5074,-0.1278,GMT+0:00");
		ALMidlet.startLoading(Emulator.midlet);

		QiblaCanvas compass = Emulator.waitFor(QiblaCanvas.class);
		assertNull(Emulator.midlet.locationScreen);
		assertEquals("UK > LONDON", compass.statusText);
		assertEquals("LONDON", AppConstants.cityName);
		assertEquals(51.5074, AppConstants.latitude, 0);
		assertEquals(0, AppConstants.utcOffset, 0);

		Emulator.midlet.saveLocation("27.7172,85.3240,GMT+5:45", "NEPAL > KATHMANDU");
		assertEquals(5.75, AppConstants.utcOffset, 0);
	}
}
