/**
 * Age of the moon from the mean synodic month, counted from the new moon of 2000-01-06 18:14 UT.
 */
public final class JulianDay {
	private static final double SYNODIC_MONTH = 29.530588853;
	private static final double NEW_MOON_2000 = 2451550.26;

	/**
	 * Days since the last new moon, from 0 up to 29.53.
	 */
	public double getMoonAge(int year, int month, int day, int hour, int minute, int second) {
		double jd = MoonRiseSet.toJulianDay(year, month, day)
				+ (hour + minute / 60.0 + second / 3600.0) / 24.0;
		double age = (jd - NEW_MOON_2000) % SYNODIC_MONTH;
		if (age < 0) {
			age += SYNODIC_MONTH;
		}
		return age;
	}
}
