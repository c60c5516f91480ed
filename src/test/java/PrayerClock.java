/** Holds the prayer screen's clock still at a chosen minute, as its clock thread would show it. */
public final class PrayerClock {
	public static int[] parse(String time) {
		return new int[] { Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)) };
	}

	/**
	 * Stops the clock thread's updates, sets the clock to time plus minutes, at second 30, and runs
	 * the minute's row update.
	 */
	public static void stopAt(PrayerCanvas prayers, String time, int minutes) {
		prayers.updating = true;
		Emulator.sleep(1100);
		int[] at = parse(time);
		int total = at[0] * 60 + at[1] + minutes;
		prayers.hours = total / 60;
		prayers.minutes = total % 60;
		prayers.seconds = 30;
		PrayerCanvas.recomputeRows(prayers);
	}
}
