/**
 * Prayer times for one day from the sun's declination and the equation of time.
 * calcMethod: 0 Jafari, 1 Karachi, 2 ISNA, 3 Muslim World League, 4 Makkah, 5 Egypt, 6 Typical.
 * asrMethod: 0 shadow factor 1, 1 (Hanafi) shadow factor 2.
 */
public final class PrayerCalculator {
	public int calcMethod = 0;
	public int asrMethod = 0;

	// Sun depression angles in degrees, indexed by calcMethod. An Isha angle of 0 means Isha is
	// 90 minutes after Maghrib.
	private static final double[] FAJR_ANGLES = { 16, 18, 15, 18, 18.5, 19.5, 18 };
	private static final double[] ISHA_ANGLES = { 14, 18, 15, 17, 0, 17.5, 17 };
	private static final double JAFARI_MAGHRIB_ANGLE = 4;
	private static final double SUNRISE_ANGLE = 0.833;

	private double latitude;
	private double declination;

	/**
	 * Returns 24-hour "HH:MM" times: 0 Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 4 Sunset, 5 Maghrib, 6 Isha.
	 */
	public String[] getTimes(double lat, double lng, double timeZoneHours, int year, int month, int day) {
		latitude = lat;
		// Sun position at local solar noon, in days from 2000-01-01 12:00 UT.
		double d = MoonRiseSet.toJulianDay(year, month, day) + 0.5 - lng / 360.0 - 2451545.0;
		double g = Math.toRadians(AstroCalc.normalizeDegrees(357.529 + 0.98560028 * d));
		double q = AstroCalc.normalizeDegrees(280.459 + 0.98564736 * d);
		double l = Math.toRadians(AstroCalc.normalizeDegrees(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double rightAscension = Math.toDegrees(TrigMath.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15.0;
		declination = TrigMath.asin(Math.sin(e) * Math.sin(l));
		double equationOfTime = q / 15.0 - fixHour(rightAscension);
		double noon = fixHour(12 - equationOfTime - lng / 15.0 + timeZoneHours);

		double sunrise = noon - hourAngle(-SUNRISE_ANGLE);
		double sunset = noon + hourAngle(-SUNRISE_ANGLE);
		double night = 24 - (sunset - sunrise);

		double fajrAngle = FAJR_ANGLES[calcMethod];
		double fajr = noon - hourAngle(-fajrAngle);
		if (Double.isNaN(fajr)) {
			fajr = sunrise - fajrAngle / 60.0 * night;
		}

		double phi = Math.toRadians(lat);
		double asrAltitude = Math.toDegrees(TrigMath.atan(1.0 / ((asrMethod == 1 ? 2 : 1)
				+ Math.tan(Math.abs(phi - declination)))));
		double asr = noon + hourAngle(asrAltitude);

		double maghrib = sunset;
		if (calcMethod == 0) {
			maghrib = noon + hourAngle(-JAFARI_MAGHRIB_ANGLE);
		}

		double ishaAngle = ISHA_ANGLES[calcMethod];
		double isha;
		if (ishaAngle == 0) {
			isha = maghrib + 1.5;
		} else {
			isha = noon + hourAngle(-ishaAngle);
			if (Double.isNaN(isha)) {
				isha = sunset + ishaAngle / 60.0 * night;
			}
		}

		double[] times = { fajr, sunrise, noon, asr, sunset, maghrib, isha };
		String[] result = new String[times.length];
		for (int i = 0; i < times.length; i++) {
			result[i] = formatTime(times[i]);
		}
		return result;
	}

	/**
	 * Hours between noon and the moment the sun stands at the given altitude; NaN when it never
	 * does that day.
	 */
	private double hourAngle(double altitude) {
		double phi = Math.toRadians(latitude);
		double cosH = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination))
				/ (Math.cos(phi) * Math.cos(declination));
		return Math.toDegrees(TrigMath.acos(cosH)) / 15.0;
	}

	private static String formatTime(double hours) {
		int minutes = (int) Math.floor(fixHour(hours + 0.5 / 60.0) * 60.0);
		int h = minutes / 60;
		int m = minutes % 60;
		return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}

	private static double fixHour(double h) {
		return h - 24.0 * Math.floor(h / 24.0);
	}
}
