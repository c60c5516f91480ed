/*
 * Checks getMoonAge near a new and a full moon in April 2024.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JulianDayTest {
	@Test
	public void moonAgeAtKnownNewAndFullMoons() {
		double newMoon = new JulianDay().getMoonAge(2024, 4, 8, 18, 21, 0);
		// Taking the nearer end accepts an age just under 29.53 as well as just over 0.
		assertEquals(0, Math.min(newMoon, 29.530588853 - newMoon), 1);
		assertEquals(14.8, new JulianDay().getMoonAge(2024, 4, 23, 23, 49, 0), 1);
	}
}
