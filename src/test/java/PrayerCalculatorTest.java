/*
 * Checks PrayerCalculator for London in 2024 against known times, within two minutes, and against
 * its rules. The times stay in order and Hanafi Asr comes later. Makkah's Isha is 90 minutes after
 * Maghrib, and Jafari's Maghrib follows sunset. In June, when method 3's Fajr angle is never
 * reached, the night-fraction fallback still gives valid times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrayerCalculatorTest {
	private static String[] london(int method, int asr, int month, int day) {
		PrayerCalculator calculator = new PrayerCalculator();
		calculator.calcMethod = method;
		calculator.asrMethod = asr;
		return calculator.getTimes(51.5074, -0.1278, 0, 2024, month, day);
	}

	private static int minutes(String time) {
		// Minutes since midnight; 06:02 gives 362.
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
	}

	private static void assertNear(String expected, String actual) {
		assertTrue(expected + " vs " + actual, Math.abs(minutes(expected) - minutes(actual)) <= 2);
	}

	@Test
	public void londonEquinoxWithMuslimWorldLeague() {
		String[] times = london(3, 0, 3, 20);
		assertEquals(7, times.length);
		assertNear("06:02", times[1]);
		assertNear("12:08", times[2]);
		assertNear("18:14", times[4]);
		// Outside Jafari, Maghrib is sunset itself.
		assertEquals(times[4], times[5]);
		for (int i = 1; i < times.length; i++) {
			assertTrue(times[i - 1] + " before " + times[i], minutes(times[i - 1]) <= minutes(times[i]));
		}
	}

	@Test
	public void asrAndMaghribAndIshaRules() {
		// Shadow factor 2 needs a lower sun, so Asr is later.
		assertTrue(minutes(london(3, 1, 3, 20)[3]) > minutes(london(3, 0, 3, 20)[3]));

		String[] makkah = london(4, 0, 3, 20);
		assertEquals(minutes(makkah[5]) + 90, minutes(makkah[6]));

		String[] jafari = london(0, 0, 3, 20);
		assertTrue(minutes(jafari[5]) > minutes(jafari[4]));
	}

	@Test
	public void londonInJuneWhereTheSunNeverReachesEighteenDegrees() {
		String[] times = london(3, 0, 6, 21);
		for (int i = 0; i < times.length; i++) {
			assertTrue(times[i], times[i].matches("\\d\\d:\\d\\d"));
		}
		// Fajr falls back to sunrise less 18/60 of the night; a 7-hour night puts it 2.1 hours
		// before sunrise.
		assertTrue(minutes(times[0]) < minutes(times[1]));
		assertTrue(minutes(times[6]) > minutes(times[5]));
	}
}
