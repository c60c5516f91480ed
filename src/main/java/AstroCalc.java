// Sun and moon azimuth calculator
public final class AstroCalc {
    
    public final double getMoonAzimuth(
                    double latitude, double longitude, int day, int month, int year, int hour, int minute, int second, double timezoneHours) {
                               
                                
                double jd = julianDay(day, month, year, hour, minute, second);

                // shift local time to universal time
                double time = jd - (timezoneHours / 24.0);
                return moonAzimuth(time, longitude, latitude);
    }    
    
    // ----------------------------
    // Public API
    // ----------------------------
    public final double getSunAzimuth(
            
        double latitude,
        double longitude,
        int day,
        int month,
        int year,
        int hour,
        int minute,
        int second,
        double timezoneHours
    ) {
            
        double jd = julianDay(day, month, year, hour, minute, second);

        // shift local time to universal time
        double time = jd - (timezoneHours / 24.0);
        double[] result = sunPosition(time, longitude, latitude);
                
        return result[1];
        
    }
    
    private double moonAzimuth(double time, double longitude, double latitude) {
    double Pi = Math.PI;
    double x=0,d=0;
    double Na1=125.1228, Na2=-0.0529538083, I=5.1454;        
    double Pe1=318.0634, Pe2=0.1643573223, A=60.2666, E=0.0549;
    double La1=115.3654, La2=13.0649929509;
    
    double Na  =       normalizeDegrees(Na1 + Na2  * time); // Ascending node (degree)
    double Pe  =       normalizeDegrees(Pe1 + Pe2  * time); // Argument of perigee (degree)
    double La  =       normalizeDegrees(La1 + La2  * time); // Mean anomaly (degree)
    double M   =  normalizeDegrees( La); // Mean anomaly of the moon
    double M1  = M + 180.0 * E / Pi * Math.sin (M * Pi/180.0)*(1+E*Math.cos(M * Pi/180.0)); // Eccentric anomaly
    M  =        normalizeDegrees( M1);
    x  =       A * (Math.cos(M * Pi/180.0) - E    );        
    d  =       A * Math.sin(normalizeDegrees(M)*Pi/180.0   )  *  Math.sqrt( 1.0 - E*E );
    double v   =       TrigMath.atan2(d,x)* 180.0 / Pi ;
    
    double l   =       v + Pe ;
    

    
    double r  =       Math.sqrt(x*x + d*d) ;
    
    double xs,ys,zs,xe,ye,ze;
    xs  =       r * (Math.cos(Na* Pi/180.0) * Math.cos(l* Pi/180.0) - Math.sin(Na * Pi/180.0) * Math.sin(l * Pi/180.0) * Math.cos(I * Pi/180.0));        
    ys  =       r * (Math.sin(Na* Pi/180.0) * Math.cos(l* Pi/180.0) + Math.cos(Na * Pi/180.0) * Math.sin(l * Pi/180.0) * Math.cos(I * Pi/180.0));        
    zs  =       r * Math.sin(l* Pi/180.0)   *                  Math.sin(I * Pi/180.0);        
    
    
    // Convert to Ecliptical Coordinates
    xe  =       xs;        
    ye  =       ys * 1.0 + zs * 0.0;        
    ze  =       ys * 0.0 + zs * 1.0;        

    // Get Ecliptic longitude and latitude
    double lonEcl      =       normalizeDegrees(TrigMath.atan2(ye, xe)* 180.0 / Pi) ;
    double latEcl     =       TrigMath.atan2 (ze, Math.sqrt(xe*xe + ye*ye)) * 180.0 / Pi;
    
    // Calculating perturbations
    // Variables used in calculating the perturbations
    double MSun,LSun,M_Sun,l0,d0,f;
    // Calculate Sun position
    double[] SunPos = sunPosition(time, longitude, latitude);
    LSun    =       SunPos[11];            // Mean longitude of the sun
    MSun    =       SunPos[6];             // Mean anomaly of the sun
    M_Sun   =       normalizeDegrees(La);               // Mean anomaly lunar (M)
    l0      =       normalizeDegrees( Na+Pe+La);        // Mean longitude
    d0      =       normalizeDegrees( l0 - LSun);       // Mean elongation (D)
    f       =       normalizeDegrees( l0 - Na);         // Argument of latitude (F)
    double longSum      = 
            - 1.274 * Math.sin((M_Sun - 2*d0)*Pi/180.0) // Evection
            + 0.658 * Math.sin((2*d0) * Pi/180.0 )      // Variation
            - 0.186 * Math.sin(   (MSun) * Pi/180.0)    // Annual Inequality
            - 0.059 * Math.sin((2 * M_Sun - 2 * d0) * Pi/180.0  )
            - 0.057 * Math.sin((M_Sun - 2*d0 + MSun) * Pi/180.0)
            + 0.053 * Math.sin((M_Sun+2*d0) * Pi/180.0 )
            + 0.046 * Math.sin((2*d0 - MSun) * Pi/180.0 ) 
            + 0.041 * Math.sin((M_Sun - MSun) * Pi/180.0)
            - 0.035 * Math.sin((d0) * Pi/180.0)
            - 0.031 * Math.sin((M_Sun + MSun) * Pi/180.0)
            - 0.015 * Math.sin((2*f-2*d0) * Pi/180.0)
            + 0.011 * Math.sin((M_Sun - 4*d0) * Pi/180.0);
    double latSum      =
            - 0.173 * Math.sin(((f-2*d0)) * Pi/180)
            - 0.055 * Math.sin((( M_Sun - f - 2*d0)) * Pi/180.0)
            - 0.046 * Math.sin(((M_Sun + f - 2*d0)) * Pi/180.0)
            + 0.033 * Math.sin(((f + 2*d0)) * Pi/180.0)
            + 0.017 * Math.sin(((2*M_Sun + f)) * Pi/180.0);
    double rSum         =
            // Moon's distance
            - 0.58 * Math.cos(( M_Sun - 2 * d0)* Pi/180.0)
            - 0.46 * Math.cos((2 * d0)* Pi/180.0 );
    
    // Add longitude perturbation
    lonEcl     += longSum;
    latEcl        += latSum;
    r      += rSum;
    
    
    // Convert to Rectangular Coordinates
    double x2 = r * Math.cos(lonEcl* Pi/180.0) * Math.cos(latEcl* Pi/180.0);
    double y2 = r * Math.sin(lonEcl* Pi/180.0) * Math.cos(latEcl* Pi/180.0);
    double z2 = r * Math.sin(latEcl* Pi/180.0);
    
    double xh = x2;
    double yh = x2 * 0.0 + y2 * Math.cos(SunPos[9]* Pi/180.0) - z2 * Math.sin(SunPos[9]* Pi/180.0);
    double zh = x2 * 0.0 + y2 * Math.sin(SunPos[9]* Pi/180.0) + z2 * Math.cos(SunPos[9]* Pi/180.0);
    
    // Get Equatorial Coordinates
    double asc  =       normalizeDegrees(TrigMath.atan2 (yh, xh)* 180.0 / Pi) ;
    double dec  =       TrigMath.atan2 (zh, Math.sqrt(xh*xh + yh*yh))* 180.0 / Pi ;    
    double HA      =  ((LSun+180.0 + (time-Math.floor(time)) * 360.0) + longitude - asc);

    
    // Get ALT and AZ coordinates
    double cosHA = Math.cos(HA*Pi/180.0 );
    double sinHA = Math.sin(HA*Pi/180.0 );
    double sinLat = Math.sin(latitude*Pi/180.0 );
    double cosLat = Math.cos(latitude*Pi/180.0 );
    double cosDec = Math.cos(dec*Pi/180.0 );
    double sinDec = Math.sin(dec*Pi/180.0 );
    
    x  =       cosHA * cosDec;        
    ye  =       sinHA * cosDec;        
    ze  =       sinDec;        
    double x3 = x * sinLat - ze * cosLat;        
    double y3 = ye;
    double z3 = x * cosLat + ze * sinLat;        
    double alt  =  TrigMath.acos(z3) * 180.0 / Pi;
    refraction(alt - TrigMath.acos(1/r*Math.cos(alt* Pi/180.0 )) * 180.0 / Pi);
    double azi      =       180.0 + TrigMath.atan2(y3, x3)*(180.0 / Pi);
    
    
    // Get the Moon Azimuth, ignore the altitude
    return azi;
    }

    // ----------------------------
    // Static helpers
    // ----------------------------
    static double normalizeDegrees(double i) {
        return i - (Math.floor(i / 360.0)) * 360.0;
    }

    private static double refraction(double i) {
        double A = 0.58804392;
        double B = -0.17941557;
        double C = 0.029906946;
        double D = -0.00251874;
        double E = 8.2622101e-05;
        double k = 0.0;
        double x, y;
        x = Math.abs(i + 0.589);
        k = Math.abs((A + B * x + C * x * x + D * x * x * x + E * x * x * x * x));
        if (i > 10.2) {
            y = i;
            k = 0.01617 * (Math.cos(Math.toRadians(Math.abs(y))) / Math.sin(Math.toRadians(Math.abs(y))));
        } else {
            y = i;
        }
        return y + k;
    }

    // ----------------------------
    // Core routines
    // All angles are degrees
    // ----------------------------
    private double[] sunPosition(double time, double longitudeDeg, double latitudeDeg) {
        double pi = Math.PI;

        // Orbital element coefficients
        double P0 = 282.9404, P1 = 4.70935e-5;      // Perigee
        double E0 = 0.016709, E1 = -1.151e-9;      // Eccentricity
        double M0 = 356.0470, M1 = 0.9856002585;  // Mean anomaly
        double W0 = 23.4393,  W1 = -3.563e-7;     // Inclination

        double[] results = new double[12];

        // Time-dependent mean quantities
        double Per  = P0 + P1 * time; // perigee
        double Ecc  = E0 + E1 * time; // eccentricity
        double Ma   = M0 + M1 * time; // mean anomaly
        double Inc  = W0 + W1 * time; // obliquity

        // Mean longitude
        double L = normalizeDegrees(Per + normalizeDegrees(Ma));

        // M = Ma + E*(180/pi)*SIN(Ma)*(1+E*COS(Ma)) (deg -> used after normalization)
        double M1deg = Ma + (180.0 / pi) * Ecc * Math.sin(Math.toRadians(Ma)) *
                (1.0 + Ecc * Math.cos(Math.toRadians(Ma)));

        // Convert M to principal value
        M1deg = normalizeDegrees(M1deg);
        double x = Math.cos(Math.toRadians(M1deg)) - Ecc;
        double y = Math.sin(Math.toRadians(normalizeDegrees(M1deg))) * Math.sqrt(1.0 - Ecc * Ecc);

        double r = Math.sqrt(x * x + y * y);
        double v = Math.toDegrees(TrigMath.atan2(y, x));

        double l = normalizeDegrees(v + Per);

        // Sun ecliptic rectangular coordinates
        double xs = r * Math.cos(Math.toRadians(l));
        double ys = r * Math.sin(Math.toRadians(l));
        // zs is zero in this model (ecliptic plane)

        // Earth's equatorial rectangular coordinates
        double xe = xs; // * 1 + ys * 0
        double ye = xs * 0.0 + ys * Math.cos(Math.toRadians(Inc));
        double ze = xs * 0.0 + ys * Math.sin(Math.toRadians(Inc));

        double asc = normalizeDegrees(Math.toDegrees(TrigMath.atan2(ye, xe)));
        double dec = Math.toDegrees(TrigMath.atan2(ze, Math.sqrt(xe * xe + ye * ye)));

        // Hour angle
        double HA = (L + 180.0) + (time - Math.floor(time)) * 360.0 + longitudeDeg - asc;

        // Compute altitude & azimuth
        double cosHA = Math.cos(Math.toRadians(HA));
        double sinHA = Math.sin(Math.toRadians(HA));
        double sinLat = Math.sin(Math.toRadians(latitudeDeg));
        double cosLat = Math.cos(Math.toRadians(latitudeDeg));
        double cosDec = Math.cos(Math.toRadians(dec));
        double sinDec = Math.sin(Math.toRadians(dec));

        double x1 = cosHA * cosDec;
        double y1 = sinHA * cosDec;
        double z1 = sinDec;

        double x2 = x1 * sinLat - z1 * cosLat;
        double y2 = y1; // unchanged
        double z2 = x1 * cosLat + z1 * sinLat;

        double alt = TrigMath.acos(z2); // store altitude angle in radians first
        double azi = TrigMath.atan2(y2, x2);

        // Convert alt to degrees
        alt = Math.toDegrees(alt);

        alt = refraction(alt);

        azi = Math.toDegrees(azi) + 180.0;

        // Store results
        results[0] = alt;       // Sun altitude
        results[1] = azi;       // Sun azimuth
        results[2] = dec;       // Sun declination
        results[3] = l;         // True ecliptic longitude of Sun
        results[4] = asc;       // Right ascension of Sun
        results[5] = normalizeDegrees(L + 180.0); // Sun mean longitude + 180
        results[6] = normalizeDegrees(Ma);        // Mean anomaly of Sun
        results[7] = normalizeDegrees(Per);       // Mean ecliptic longitude of perigee
        results[8] = normalizeDegrees(Ecc);       // Eccentricity
        results[9] = normalizeDegrees(Inc);       // Obliquity
        results[10] = Math.toDegrees(TrigMath.acos(z2)); // altitude (deg)
        results[11] = L; // Sun mean longitude

        return results;
    }

    
    // Day number relative to 2000 from D, M, Y + time (h:m:s)
    private double julianDay(int day, int month, int year, double hour, int minute, int second) {
        double dayPart = 367.0 * year
                - floorDiv(7.0 * (year + floorDiv(month + 9.0, 12.0)), 4.0)
                + floorDiv(275.0 * month, 9.0)
                + day
                - 730530.0;

        double fracDay = hour / 24.0 + minute / 1440.0 + second / 86400.0;
        return dayPart + fracDay;
    }

    // Integer part of a / b, truncated toward zero
    private static double floorDiv(double a, double b) {
        return (a - (a % b)) / b;
    }
    
}
