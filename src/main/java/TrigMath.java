/**
 * Utility class to provide missing standard library mathematics functions.
 * This is useful for environments like J2ME that lack Math.asin, Math.acos, etc.
 */
public final class TrigMath {

    /**
     * Computes the arc sine of a value; the returned angle is in the range -PI/2
     * through PI/2.
     * <p>
     * Returns NaN if the value is NaN or if its absolute value exceeds 1.
     *
     * @param value The value whose arc sine is to be returned.
     * @return The arc sine of the value.
     */
    public static double asin(double value) {
        if (Double.isNaN(value) || Math.abs(value) > 1.0) {
            return Double.NaN;
        }

        // Special case for zero
        if (value == 0.0) {
            // Returning the argument keeps the sign of zero.
            return value; // Returns 0.0 or -0.0
        }

        // asin(x) = atan2(x, sqrt(1-x^2))
        return atan2(value, Math.sqrt(1.0 - (value * value)));
    }

    /**
     * Computes the arc cosine of a value; the returned angle is in the range 0
     * through PI.
     * <p>
     * Returns NaN if the value is NaN or if its absolute value exceeds 1.
     *
     * @param value The value whose arc cosine is to be returned.
     * @return The arc cosine of the value.
     */
    public static double acos(double value) {
        if (Double.isNaN(value) || Math.abs(value) > 1.0) {
            return Double.NaN;
        }

        // Acos(x) = Atan2(sqrt(1 - x^2), x)
        return atan2(Math.sqrt(1.0 - (value * value)), value);
    }

    /**
     * Computes the arc tangent of a value; the returned angle is in the range -PI/2
     * through PI/2.
     * <p>
     * Special cases:
     * <ul>
     * <li>If the value is NaN, the result is NaN.</li>
     * <li>If the value is zero, the result is a zero with the same sign.</li>
     * </ul>
     *
     * @param value The value whose arc tangent is to be returned.
     * @return The arc tangent of the value.
     */
    public static double atan(double value) {
        if (Double.isNaN(value)) {
            return Double.NaN;
        }
        if (value == 0.0) {
            return value; // Returns 0.0 or -0.0
        }

        // The sign of the result is always the same as the sign of the input.
        boolean isNegative = (value < 0.0);
        // The reduction below works on a non-negative value; the sign is restored at the end.
        value = Math.abs(value);

        // Flag to track if argument was inverted (x > 1)
        boolean isInverted = false;
        int reductionCount = 0;
        
        // atan(x) = PI/2 - atan(1/x) for x > 1
        if (value > 1.0) {
            isInverted = true;
            // After this, value lies in (0, 1].
            value = 1.0 / value;
        }

        // Argument Reduction: atan(x) = 0.5235987755982988 (PI/6) + atan((sqrt(3) * x - 1) / (sqrt(3) + x))
        // This reduction keeps the argument in a range where the approximation is accurate.
        while (value > 0.2617993877991494) { // 0.2617993877991494 is PI / 12
            reductionCount++;
            value = (value * 1.732050807569 - 1.0) * (1.0 / (value + 1.732050807569)); // (sqrt(3) * x - 1) / (sqrt(3) + x)
        }

        // The atan function is approximated using a rational function
        double t2 = value * value;
        // The rational form is odd in value, so a negative reduced argument gives a negative
        // angle.
        double result = (0.55913709 / (t2 + 1.4087812) + 0.60310579 - 0.05160454 * t2) * value;

        // Undo Argument Reduction: Add PI/6 back for each step
        for (; reductionCount > 0; reductionCount--) {
            result += 0.5235987755982988; // 0.5235987755982988 is PI / 6
        }

        // Handle Inversion: if x > 1, angle = PI/2 - angle
        if (isInverted) {
            result = 1.5707963267948966 - result; // PI / 2
        }

        // Handle Sign
        if (isNegative) {
            return -result;
        } else {
            return result;
        }
    }

    /**
     * Computes the angle subtended at the origin by the point having the
     * given rectangular coordinates (x, y). The returned angle is in the range
     * -PI through PI.
     * <p>
     * Special cases:
     * <ul>
     * <li>If y is zero and x is positive, y is returned.</li>
     * <li>If y is zero and x is negative, +PI is returned.</li>
     * <li>If x is zero and y is positive, +PI/2 is returned.</li>
     * <li>If x is zero and y is negative, -PI/2 is returned.</li>
     * </ul>
     *
     * @param y The ordinate coordinate.
     * @param x The abscissa coordinate.
     * @return The angle subtended at the origin.
     */
    public static double atan2(double y, double x) {
        if (Double.isNaN(y) || Double.isNaN(x)) {
            return Double.NaN;
        }
        
        // Handle simple case for undefined behavior of the division
        if (Double.isInfinite(y)) {
            if (y > 0) {
                // +Infinity
                if (Double.isInfinite(x)) {
                    // 2.356194490192345 is 3 * PI/4.
                    return x > 0 ? Math.PI / 4.0 : 2.356194490192345;
                } else if (x != 0.0) {
                    return Math.PI / 2.0;
                }
            } else {
                // -Infinity
                if (Double.isInfinite(x)) {
                    return x > 0 ? -Math.PI / 4.0 : -2.356194490192345;
                } else {
                    return -Math.PI / 2.0;
                }
            }
        } else if (y == 0.0) {
            if (x > 0) {
                // Returning y keeps its sign of zero.
                return y; // +/- 0.0
            } else if (x < 0) {
                return Math.PI;
            }
        } else if (Double.isInfinite(x)) {
            if (x > 0) {
                 // The sign of the zero follows y.
                 return y > 0 ? 0.0 : -0.0;
            } else {
                 return y > 0 ? Math.PI : -Math.PI;
            }
        } else if (x == 0.0) {
            return y > 0 ? Math.PI / 2.0 : -Math.PI / 2.0;
        }

        // General Case: use atan() and determine quadrant/sign
        double result;
        // Dividing the smaller magnitude by the larger keeps the ratio passed to atan within [-1,
        // 1].
        if (Math.abs(x) > Math.abs(y)) {
            // Use atan(y/x) in the main quadrants
            result = atan(y / x);
            if (x < 0) {
                // Adjust for quadrants II and III
                result = (y < 0) ? result - Math.PI : result + Math.PI;
            }
        } else {
            // Use atan(x/y) in the secondary quadrants (for numerical stability)
            result = atan(x / y);
            // The adjustment for sign is different here
            result = ((result < 0) ? -Math.PI / 2.0 : Math.PI / 2.0) - result;
            // For example, y = 2 and x = -1: atan(-0.5) = -0.4636, so -PI/2 + 0.4636 = -1.107, and
            // adding PI gives 2.034.
            if (x < 0) {
                // Adjust for quadrants II and III
                result = (y < 0) ? result - Math.PI : result + Math.PI;
            }
        }

        return result;
    }

}
