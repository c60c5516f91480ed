/**
 * Computes the local hour and minute of moonrise and moonset for one day, from a low-precision
 * series for the moon's position. computeRiseSetTimes samples that position at three half-day
 * steps, then walks 24 hours, interpolating right ascension and declination to each hour's end.
 * For each hour it calls evaluateAltitude, which fits a parabola to altitude minus horizon and
 * records any zero crossing in riseTime or setTime. The rightAscensions, declinations and
 * altitudes arrays pass the start, midpoint and end of the current hour between these calls.
 * riseTime and setTime are never reset, so a day with no crossing keeps earlier values or zeros.
 */
public final class MoonRiseSet {
    private static double degToRad = 0.017453292519943295;

    // Sidereal advance per hour of mean solar time, in radians.
    private double hourAngleScale = 0.26251616834300473;
    /**
     * {hour, minute} of the last recorded rise; setTime holds the same for the set, and both are
     * written only when a crossing is found.
     */
    public double[] riseTime;
    public double[] setTime;
    /**
     * Filled by computeMoonPosition: [0] right ascension and [1] declination in radians, and [2]
     * the value later passed as evaluateAltitude's parallax.
     */
    public double[] moonEquatorialCoords = new double[3];
    /**
     * In these three arrays, index 0 is the start of the current hour, 2 its end and 1 the
     * midpoint.
     */
    public double[] rightAscensions = new double[3];
    public double[] declinations = new double[3];
    public double[] altitudes = new double[3];

    public MoonRiseSet() {
        this.riseTime = new double[2];
        this.setTime = new double[2];
    }

    /**
     * Julian day at 0h of a calendar date; January and February count as months 13 and 14 of the
     * prior year, and years from 1583 on get the Gregorian century correction. For 2000-01-01:
     * year 1999, m 13, century 19, correction -13, giving 2452653 + 428 + 1 - 13 - 1524.5 =
     * 2451544.5.
     */
    public static double toJulianDay(int year, int month, int day) {
        double m = month;
        double d = day;
        int gregorian = 0;
        double correction = 0;
        double century;

        if (year >= 1583) {
            gregorian = 1;
        }
        if (m == 1 || m == 2) {
            year--;
            m += 12;
        }

        century = Math.floor(year / 100.0);
        if (gregorian != 0) {
            correction = 2 - century + Math.floor(century / 4);
        }

        double yearPart = Math.floor(365.25 * (year + 4716));
        double monthPart = Math.floor(30.6001 * (m + 1));
        return yearPart + monthPart + d + correction - 1524.5;
    }

    /**
     * Returns {riseHour, riseMinute, setHour, setMinute}. Its inputs are used as follows: y has
     * 2451545.0 (the J2000 epoch) subtracted; -r/24 shifts the start of the day; g serves as
     * latitude in degrees; and s/360 is added to sidereal time as a fraction of a day.
     */
    public final double[] computeRiseSetTimes(double y, double r, double g, double s) {
        double b = -r;
        double h = y - 2451545.0;
        double[][] p = new double[3][];

        for (int i = 0; i < 3; i++) {
            p[i] = new double[3];
            for (int j = 0; j < 3; j++) {
                p[i][j] = 0;
            }
        }

        double tStar = s / 360;
        double sidereal = siderealTime(tStar, h, b / 24);
        double cursor = h + b / 24;

        // Moon position at the start, middle and end of the day.
        for (int i = 0; i < 3; i++) {
            computeMoonPosition(cursor);
            p[i][0] = this.moonEquatorialCoords[0];
            p[i][1] = this.moonEquatorialCoords[1];
            p[i][2] = this.moonEquatorialCoords[2];
            cursor += 0.5;
        }

        // Unwraps right ascension so the samples increase: 6.2 followed by 0.1 becomes about 6.38,
        // so interpolation does not sweep backwards round the circle.
        if (p[1][0] <= p[0][0]) {
            p[1][0] += 2 * Math.PI;
        }
        if (p[2][0] <= p[1][0]) {
            p[2][0] += 2 * Math.PI;
        }

        this.rightAscensions[0] = p[0][0];
        this.declinations[0] = p[0][1];

        // Each pass interpolates to the hour's end, evaluates the hour, then copies the end values
        // into the start slots so the next hour begins where this one ended.
        for (int hour = 0; hour < 24; hour++) {
            double t = (hour + 1) / 24.0;
            this.rightAscensions[2] = interpolate(p[0][0], p[1][0], p[2][0], t);
            this.declinations[2] = interpolate(p[0][1], p[1][1], p[2][1], t);
            this.altitudes[2] = evaluateAltitude(hour, b, sidereal, g, p[1][2]);
            this.rightAscensions[0] = this.rightAscensions[2];
            this.declinations[0] = this.declinations[2];
            this.altitudes[0] = this.altitudes[2];
        }

        double[] result = new double[4];
        result[0] = this.riseTime[0];
        result[1] = this.riseTime[1];
        result[2] = this.setTime[0];
        result[3] = this.setTime[1];
        return result;
    }

    /**
     * Sums sidereal seconds, divides them into days, keeps the fraction of a turn and converts it
     * to radians.
     */
    private static double siderealTime(double tStar, double day, double eastLongitudeHours) {
        double sTime0 = 24110.5 + 8640184.813 * day / 36525.0 + 86636.6 * eastLongitudeHours + 86400.0 * tStar;
        sTime0 /= 86400;
        sTime0 -= Math.floor(sTime0);
        sTime0 = sTime0 * 360 * degToRad;
        return sTime0;
    }

    /**
     * Each argument grows linearly with day count a, is cut to its fraction of a revolution and
     * scaled to radians. Three series (term13, term20, term34) then give the coordinates.
     */
    private double[] computeMoonPosition(double a) {
        double alpha = 0.606434 + 0.03660110129 * a;
        double beta = 0.374897 + 0.03629164709 * a;
        double gamma = 0.259091 + 0.0367481952 * a;
        double delta = 0.827362 + 0.03386319198 * a;
        double epsilon = 0.347343 - 0.00014709391 * a;
        double zeta = 0.993126 + 0.0027377785 * a;

        alpha -= Math.floor(alpha);
        beta -= Math.floor(beta);
        gamma -= Math.floor(gamma);
        delta -= Math.floor(delta);
        epsilon -= Math.floor(epsilon);
        zeta -= Math.floor(zeta);

        alpha *= (2 * Math.PI);
        beta *= (2 * Math.PI);
        gamma *= (2 * Math.PI);
        delta *= (2 * Math.PI);
        epsilon *= (2 * Math.PI);
        zeta *= (2 * Math.PI);

        double term1 = 0.39558 * Math.sin(gamma + epsilon);
        double term2 = term1 + 0.082 * Math.sin(gamma);
        double term3 = term2 + 0.03257 * Math.sin(beta - gamma - epsilon);
        double term4 = term3 + 0.01092 * Math.sin(beta + gamma + epsilon);
        double term5 = term4 + 0.00666 * Math.sin(beta - gamma);
        double term6 = term5 - 0.00644 * Math.sin(beta + gamma - 2 * delta + epsilon);
        double term7 = term6 - 0.00331 * Math.sin(gamma - 2 * delta + epsilon);
        double term8 = term7 - 0.00304 * Math.sin(gamma - 2 * delta);
        double term9 = term8 - 0.0024 * Math.sin(beta - gamma - 2 * delta - epsilon);
        double term10 = term9 + 0.00226 * Math.sin(beta + gamma);
        double term11 = term10 - 0.00108 * Math.sin(beta + gamma - 2 * delta);
        double term12 = term11 - 0.00079 * Math.sin(gamma - epsilon);
        double term13 = term12 + 0.00078 * Math.sin(gamma + 2 * delta + epsilon);

        double term14 = 1 - 0.10828 * Math.cos(beta);
        double term15 = term14 - 0.0188 * Math.cos(beta - 2 * delta);
        double term16 = term15 - 0.01479 * Math.cos(2 * delta);
        double term17 = term16 + 0.00181 * Math.cos(2 * beta - 2 * delta);
        double term18 = term17 - 0.00147 * Math.cos(2 * beta);
        double term19 = term18 - 0.00105 * Math.cos(2 * delta - zeta);
        double term20 = term19 - 0.00075 * Math.cos(beta - 2 * delta + zeta);

        double term21 = 0.10478 * Math.sin(beta);
        double term22 = term21 - 0.04105 * Math.sin(2 * gamma + 2 * epsilon);
        double term23 = term22 - 0.0213 * Math.sin(beta - 2 * delta);
        double term24 = term23 - 0.01779 * Math.sin(2 * gamma + epsilon);
        double term25 = term24 + 0.01774 * Math.sin(epsilon);
        double term26 = term25 + 0.00987 * Math.sin(2 * delta);
        double term27 = term26 - 0.00338 * Math.sin(beta - 2 * gamma - 2 * epsilon);
        double term28 = term27 - 0.00309 * Math.sin(zeta);
        double term29 = term28 - 0.0019 * Math.sin(2 * gamma);
        double term30 = term29 - 0.00144 * Math.sin(beta + epsilon);
        double term31 = term30 - 0.00144 * Math.sin(beta - 2 * gamma - epsilon);
        double term32 = term31 - 0.00113 * Math.sin(beta + 2 * gamma + 2 * epsilon);
        double term33 = term32 - 0.00094 * Math.sin(beta - 2 * delta + zeta);
        double term34 = term33 - 0.00092 * Math.sin(2 * beta - 2 * delta);

        double yParallax = Math.sqrt(term20 - term13 * term13);
        double sinArg = term34 / yParallax;
        // atan(x / sqrt(1 - x^2)) gives asin(x).
        this.moonEquatorialCoords[0] = alpha + TrigMath.atan(sinArg / Math.sqrt(1 - sinArg * sinArg));

        double declArg = term13 / Math.sqrt(term20);
        this.moonEquatorialCoords[1] = TrigMath.atan(declArg / Math.sqrt(1 - declArg * declArg));
        this.moonEquatorialCoords[2] = 60.40974 * Math.sqrt(term20);

        return this.moonEquatorialCoords;
    }

    /**
     * Quadratic through (0, v1), (0.5, v2) and (1, v3). For 0, 1, 4 at n = 0.25: a = 1, b = 2,
     * result 0.25 * (2 - 1) = 0.25, matching 4n².
     */
    private static double interpolate(double v1, double v2, double v3, double n) {
        double a = v2 - v1;
        double b = v3 - v2 - a;
        return v1 + n * (2 * a + b * (2 * n - 1));
    }

    private double evaluateAltitude(double hour, double eastLongitudeDeg, double sTime0, double latitudeDeg, double parallax) {
        double[] hourAngles = new double[3];

        if (this.rightAscensions[2] < this.rightAscensions[0]) {
            this.rightAscensions[2] += 2 * Math.PI;
        }
        // Hour angles advance by hourAngleScale per elapsed hour; the midpoint is their average.
        hourAngles[0] = sTime0 - this.rightAscensions[0] + hour * this.hourAngleScale;
        hourAngles[2] = sTime0 - this.rightAscensions[2] + hour * this.hourAngleScale + this.hourAngleScale;
        hourAngles[1] = (hourAngles[2] + hourAngles[0]) / 2;
        this.declinations[1] = (this.declinations[2] + this.declinations[0]) / 2;

        double sinLat = Math.sin(degToRad * latitudeDeg);
        double cosLat = Math.cos(degToRad * latitudeDeg);
        // The altitudes below are sin(altitude) minus this threshold, so a sign change between
        // samples marks a crossing.
        double horizon = Math.cos(degToRad * (90.567 - 41.685 / parallax));

        // Only hour 0 computes the start value; later hours reuse the end value the caller copied
        // into altitudes[0].
        if (hour <= 0) {
            this.altitudes[0] = sinLat * Math.sin(this.declinations[0]) + cosLat * Math.cos(this.declinations[0]) * Math.cos(hourAngles[0]) - horizon;
        }

        this.altitudes[2] = sinLat * Math.sin(this.declinations[2]) + cosLat * Math.cos(this.declinations[2]) * Math.cos(hourAngles[2]) - horizon;

        // No horizon crossing within this hour.
        if (sign(this.altitudes[0]) == sign(this.altitudes[2])) {
            return this.altitudes[2];
        }

        this.altitudes[1] = sinLat * Math.sin(this.declinations[1]) + cosLat * Math.cos(this.declinations[1]) * Math.cos(hourAngles[1]) - horizon;

        // Parabola a e² + b e + altitudes[0] through the samples at e = 0, 0.5 and 1; a root in
        // [0, 1] is the crossing's fraction of the hour.
        double a = 2 * this.altitudes[2] - 4 * this.altitudes[1] + 2 * this.altitudes[0];
        double b = 4 * this.altitudes[1] - 3 * this.altitudes[0] - this.altitudes[2];
        double disc = b * b - 4 * a * this.altitudes[0];

        if (disc < 0) {
            return this.altitudes[2];
        }

        disc = Math.sqrt(disc);

        double e = (-b + disc) / (2 * a);
        if (e > 1 || e < 0) {
            e = (-b - disc) / (2 * a);
        }

        // Adding 1/120 hour (30 s) makes the floors round to the nearest minute: hour 5 with e
        // 0.7958 gives 5.8042 h, so 5:48 rather than 5:47.
        double hours = hour + e + 0.008333333333333333;
        double hourBase = Math.floor(hours);
        double minutes = (hours - hourBase) * 60;
        double minuteBase = Math.floor(minutes);
        double riseSetHA = hourAngles[0] + e * (hourAngles[2] - hourAngles[0]);
        TrigMath.atan2(-Math.cos(this.declinations[1]) * Math.sin(riseSetHA), cosLat * Math.sin(this.declinations[1]) - sinLat * Math.cos(this.declinations[1]) * Math.cos(riseSetHA));

        // A start or end value of exactly 0 fails both strict tests, so that crossing is not
        // recorded.
        if (this.altitudes[0] < 0 && this.altitudes[2] > 0) {
            this.riseTime[0] = hourBase;
            this.riseTime[1] = minuteBase;
        }
        if (this.altitudes[0] > 0 && this.altitudes[2] < 0) {
            this.setTime[0] = hourBase;
            this.setTime[1] = minuteBase;
        }

        return this.altitudes[2];
    }

    /**
     * Zero and NaN both give 0.
     */
    private static double sign(double z) {
        if (z > 0) {
            return 1;
        }
        if (z < 0) {
            return -1;
        }
        return 0;
    }
}
