/*
 * Holds the program's shared mutable state in public static fields: layout metrics, text colour,
 * user settings, location and time-zone data, a media player and sound path, moon display text and
 * run flags. Any class can read and change these fields directly. Beside the state it offers two
 * tests that match (key, code) pairs against fixed lists, and a Vector-based string splitter.
 */
import java.util.Vector;

import javax.microedition.media.Player;

public final class AppConstants {
    public static int lineHeight = 16;
    public static int fontHeight = 14;
    public static int smallFontHeight = 14;

    public static int textColor = 25856;

    public static int screenState = 0;
    public static String[] labels = null;
    public static boolean soundEnabled = true;
    public static boolean athanAlertEnabled = true;
    public static double latitude = Double.NaN;
    public static double longitude = Double.NaN;
    public static double utcOffset = Double.NaN;
    public static String timeZoneId = null;
    public static String countryName = null;
    public static String cityName = null;
    public static Player player = null;
    public static String soundPath = null;
    public static String moonImagePath = "/Images/moon.png";
    public static String moonRiseText = "00:00";

    public static String moonSetText = "00:00";

    public static boolean paused = false;
    public static boolean running = false;
    /** The chosen place's "lat,lon,GMT+h:mm". */
    public static String latLng = null;
    /** How much earlier than the next prayer the push alarm fires, in milliseconds. */
    public static long alarmOffset = 60000L;

    /**
     * Returns true only for the listed (key, code) combinations, so a key value counts only with
     * certain codes; for example, key -6 is accepted with code 0, Integer.MIN_VALUE, 8 or -6.
     */
    public static final boolean isLeftSoftKey(int key, int code) {
        if ((code == 0 && key == -21) || ((code == Integer.MIN_VALUE || code == 0) && key == -6) || ((code == 8 || code == 0) && key == -1) || (code == 0 && key == 57345) || (code == 8 && key == -6) || (code == 0 && key == 21) || (code == 0 && key == -202)) {
            return true;
        }
        if (code == -6 && key == -6) {
            return true;
        }
        return false;
    }

    /**
     * Same shape as isLeftSoftKey but with its own pairs; no key value appears in both lists, so
     * one press never counts as both soft keys.
     */
    public static final boolean isRightSoftKey(int key, int code) {
        if ((code == 0 && key == -22) || ((code == Integer.MIN_VALUE || code == 0) && key == -7) || ((code == 8 || code == 0) && key == -4) || (code == 0 && key == 57346) || (code == 8 && key == -7) || (code == 0 && key == 22) || (code == 0 && key == -203)) {
            return true;
        }
        if (code == -7 && key == -7) {
            return true;
        }
        return false;
    }

    public static boolean stopRequested = false;
    public static long refreshIntervalMs = 60000L;
    public static int volume = 66;
    public static int daylightSavingOff = 1;
    public static int locationTime = 1;
    public static int asrMethod = 0;
    public static int calcMethod = 3;

    /**
     * Splits on each exact, non-overlapping occurrence of separator, scanning left to right, with
     * limit as in String.split: negative means unlimited and keeps a trailing empty part, positive
     * allows at most limit parts, and zero is unlimited but trims. A null or empty separator
     * returns a one-element array holding input, even when input is null. Otherwise, null or empty
     * input gives an empty array.
     */
    public static String[] splitString(String input, String separator, int limit) {
        String[] result;
        if (separator == null || separator.length() == 0) {
            result = new String[1];
            result[0] = input;
            return result;
        } else if (input == null) {
            return new String[0];
        } else {
            int maxParts = Integer.MAX_VALUE;
            // With limit 0 a trailing empty part is dropped.
            boolean trimTrailingEmpty = true;
            if (limit < 0) {
                maxParts = Integer.MAX_VALUE;
                trimTrailingEmpty = false;
            } else if (limit > 0) {
                // At most limit - 1 separators are consumed: "a,b,c" with limit 2 gives ["a",
                // "b,c"], and limit 1 never splits.
                maxParts = limit - 1;
                trimTrailingEmpty = false;
            }

            StringBuffer segment = new StringBuffer();
            Vector parts = new Vector();
            char[] chars = input.toCharArray();
            boolean justSplit = false;
            int splitCount = 0;
            int idx = 0;
            while (idx < chars.length) {
                // Once splitCount reaches maxParts, matching stops and the remaining chars,
                // separators included, go into the last part.
                if (idx + separator.length() <= chars.length && splitCount < maxParts) {
                    String token = new String(chars, idx, separator.length());
                    if (token.equals(separator)) {
                        parts.addElement(segment.toString());
                        segment.setLength(0);
                        justSplit = true;
                        splitCount++;
                        // Lands on the separator's last char so the increment below steps just
                        // past it.
                        idx = (idx + separator.length()) - 1;
                    } else {
                        segment.append(chars[idx]);
                        justSplit = false;
                    }
                } else {
                    segment.append(chars[idx]);
                    justSplit = false;
                }
                idx = idx + 1;
            }
            // Only the final empty part is dropped: "a,," with limit 0 gives ["a", ""], and "a,b,"
            // gives ["a", "b"], or ["a", "b", ""] with limit -1.
            if (segment.length() > 0 || (justSplit && !trimTrailingEmpty)) {
                parts.addElement(segment.toString());
            }

            result = new String[parts.size()];
            for (int index = 0; index < result.length; index++) {
                result[index] = (String) parts.elementAt(index);
            }
            return result;
        }
    }

    public static int screenWidth = 0;
    public static int screenHeight = 0;
}
