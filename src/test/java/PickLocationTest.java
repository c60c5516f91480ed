/*
 * Picks Delhi and checks what the app derives from it against independent sums: the saved record
 * and UTC offset, the sun bearing on the compass, the moon's age and image, and the Qibla bearing
 * read off a painted frame. It also checks the moon's rise and set and the method 3 prayer times.
 * greenMarkerAngle turns pixels into a bearing, and angleDifference compares angles across the
 * 0/360 seam.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PickLocationTest {
	private static final double LAT = 28.6139, LON = 77.2090;

	@Test
	public void pickingDelhiSavesItAndShowsTheCompassAndPrayerTimes() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("INDIA", "DELHI");

		// The record is the label, then after | the latitude, longitude and zone as text.
		assertEquals("INDIA > DELHI|28.6139,77.2090,GMT+5:30", ALMidlet.getSaveDataRMS("ALCOMPASS_LATLONG"));
		assertEquals("INDIA > DELHI", compass.statusText);
		assertEquals(5.5, AppConstants.utcOffset, 0);

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		double sun = new AstroCalc().getSunAzimuth(LAT, LON, utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH) + 1,
				utc.get(Calendar.YEAR), utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), 0);
		// The dial is turned by minus the sun's azimuth, to within a degree.
		assertEquals(0, angleDifference(-sun, compass.compassAngle), 1);
		double age = new JulianDay().getMoonAge(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
				utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), 0);
		// The moon day is the age rounded to whole days and capped at 30; for example, an age of
		// 29.5 rounds to 30, and that number goes into the image path.
		assertEquals(Math.min(30, Math.round(age)), compass.moonDay);
		assertEquals("/Images/moon" + compass.moonDay + ".png", AppConstants.moonImagePath);

		// The green marker, once its swing-in has settled, points at the Qibla bearing on the dial.
		Emulator.waitUntil(() -> compass.phase == 2);
		Image frame = Image.createImage(compass.getWidth(), compass.getHeight());
		compass.paint(frame.getGraphics());
		// Initial great-circle bearing from Delhi to 21.422482, 39.826213, in degrees clockwise
		// from north.
		double qibla = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(39.826213 - LON)) * Math.cos(Math.toRadians(21.422482)),
				Math.cos(Math.toRadians(LAT)) * Math.sin(Math.toRadians(21.422482))
						- Math.sin(Math.toRadians(LAT)) * Math.cos(Math.toRadians(21.422482)) * Math.cos(Math.toRadians(39.826213 - LON))));
		// On screen the marker sits at the dial's rotation plus that bearing, within 4 degrees.
		assertEquals(0, angleDifference(compass.compassAngle + qibla, greenMarkerAngle(frame)), 4);

		// The moon's rise and set, in Delhi's 5.5 hours.
		Calendar delhi = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
		double[] moon = new MoonRiseSet().computeRiseSetTimes(MoonRiseSet.toJulianDay(delhi.get(Calendar.YEAR),
				delhi.get(Calendar.MONTH) + 1, delhi.get(Calendar.DAY_OF_MONTH)), 5.5, LAT, LON);
		// Rise and set come as hour and minute pairs, truncated to whole numbers before
		// zero-padding.
		assertEquals(String.format("%02d:%02d", (int) moon[0], (int) moon[1]), AppConstants.moonRiseText);
		assertEquals(String.format("%02d:%02d", (int) moon[2], (int) moon[3]), AppConstants.moonSetText);

		Emulator.menu(compass, 1);
		PrayerCanvas prayers = Emulator.waitFor(PrayerCanvas.class);
		PrayerCalculator calculator = new PrayerCalculator();
		calculator.calcMethod = 3;
		String[] times = calculator.getTimes(LAT, LON, 5.5, prayers.year, prayers.month, prayers.day);
		// The screen lists five of the seven times: indices 0, 2, 3, 5 and 6, Fajr, Dhuhr, Asr,
		// Maghrib and Isha.
		assertEquals(String.join(",", times[0], times[2], times[3], times[5], times[6]), String.join(",", prayers.prayerTimes));
		for (int i = 1; i < 5; i++) {
			// String comparison orders these times because both fields are zero-padded.
			assertTrue(prayers.prayerTimes[i - 1].compareTo(prayers.prayerTimes[i]) < 0);
		}
	}

	/** Bearing, clockwise from the top of the screen, of the pure green pixels seen from the centre. */
	private static double greenMarkerAngle(Image frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getRGB(pixels, 0, width, 0, 0, width, height);
		double x = 0, y = 0;
		for (int i = 0; i < pixels.length; i++) {
			// The mean of every pure green pixel's offset from the centre points at the marker.
			if ((pixels[i] & 0xFFFFFF) == 0x00FF00) {
				x += i % width - width / 2;
				y += i / width - height / 2;
			}
		}
		// Screen y grows downward, so -y is the upward part, and atan2(x, -y) is a bearing
		// clockwise from the top.
		return Math.toDegrees(Math.atan2(x, -y));
	}

	private static double angleDifference(double a, double b) {
		// Maps a - b into -180 to 180; for a = 350 and b = 10, (340 + 540) % 360 - 180 gives -20,
		// and a negative remainder is lifted by the 540.
		return ((a - b) % 360 + 540) % 360 - 180;
	}
}
