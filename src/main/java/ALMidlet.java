/*
 * Runs a MIDlet that shows a splash, then a disclaimer or registration screen, loads label strings
 * and settings on background threads, and then shows the compass or location screen. Location and
 * settings persist as RMS stores holding one record each. The location is saved as "place|latLng"
 * and split back into showLocation's two arguments on the next start. The static instance marks a
 * started application and is cleared before every notifyDestroyed, so startApp knows whether to
 * start over or resume. previousDisplayable and pausedDisplayable hold screens to return to after
 * settings, location picking or a pause.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ALMidlet extends MIDlet {
	/**
	 * Non-null from the first startApp until exit; startApp, the worker threads and SearchForm
	 * reach the Display through it.
	 */
	public static ALMidlet instance = null;
	public PrayerCanvas prayerScreen = null;
	public QiblaCanvas compassScreen = null;
	/**
	 * Screen to return to through restoreScreen. saveCurrentScreen fills it only when it is empty,
	 * while showLocationScreen and showSettingsScreen overwrite it.
	 */
	public Displayable previousDisplayable = null;
	/**
	 * Set by savePausedScreen and used once by showApplication on resume; exitIfStillShown needs
	 * it to be non-null.
	 */
	public Displayable pausedDisplayable = null;
	public LocationPicker locationScreen = null;
	/**
	 * Shared by SaveDataRMS and getSaveDataRMS, which open it, use it, and close and null it
	 * before returning.
	 */
	public static RecordStore recordStore = null;

	public void startApp() {
		// startApp is called again on resume, so startup runs only while instance is null, and a
		// resume shows the screen that savePausedScreen put aside. Both exit paths clear instance.
		if (ALMidlet.instance == null) {
			new TextRenderer();
			ALMidlet.instance = this;
			// The splash appears at once, and startupSequence replaces it from its own thread
			// after at least a second.
			Display.getDisplay(this).setCurrent(new SplashCanvas());
			startupSequence();
			AppConstants.running = true;
		} else {
			showApplication();
		}
	}

	public void pauseApp() {
	}

	/**
	 * When the prayer screen reports a pending alarm, exits through scheduleRestartAndExit so that
	 * a push alarm can launch the MIDlet again; otherwise it exits at once. The unconditional flag
	 * is not read.
	 */
	public void destroyApp(boolean unconditional) {
		if (this.prayerScreen != null) {
			long delay = this.prayerScreen.getAlarmDelay();
			String className = this.getClass().getName();
			if (delay <= 0) {
				ALMidlet.instance = null;
				notifyDestroyed();
				return;
			}
			// The restart is moved alarmOffset earlier when the delay allows it. For example, a
			// delay of 600000 with an offset of 60000 registers 540000 ms ahead, and a delay no
			// larger than the offset is kept as is rather than going negative.
			if (delay > AppConstants.alarmOffset) {
				delay -= AppConstants.alarmOffset;
			}
			scheduleRestartAndExit(delay, className);
		} else {
			ALMidlet.instance = null;
			notifyDestroyed();
			return;
		}
	}

	/**
	 * On a new thread, reads the labels, then the settings, waits a second and then picks the home
	 * screen.
	 */
	private void loadResourcesAsync() {
		Thread loaderThread = new Thread() {
			private final ALMidlet owner;

			{
				owner = ALMidlet.this;
			}

			public final void run() {
				owner.readtextfile("Images/Countrycity");
				owner.loadSettings();
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				owner.showHomeScreen();
			}
		};
		loaderThread.start();
	}

	/**
	 * Returns to an existing compass or location screen if one was built. On the first pass it
	 * reads the saved location: with none saved it opens the picker with going back disabled, and
	 * otherwise the stored text is split at its first '|', so "A > B|1,2" calls
	 * showLocation("1,2", "A > B").
	 */
	public void showHomeScreen() {
		if ((this.compassScreen != null) || (locationScreen != null)) {
			if (this.compassScreen != null) {
				Display.getDisplay(this).setCurrent(compassScreen);
			} else if (locationScreen != null) {
				Display.getDisplay(this).setCurrent(locationScreen);
			} else {
				return;
			}
		} else {
			String locationData;
			if ((locationData = getSaveDataRMS("ALCOMPASS_LATLONG")) == null) {
				// showLocationScreen creates locationScreen, which applyLocationOption needs; the
				// picker is then initialized a second time with canGoBack false.
				showLocationScreen();
				applyLocationOption(false);
			} else {
				showLocation(
						locationData.substring(locationData.indexOf('|') + 1),
						locationData.substring(0, locationData.indexOf('|')));
			}
		}
	}

	/**
	 * Builds ImageUtil and holds the splash for a second. When getDateStatus gives 0 it shows the
	 * disclaimer and starts loading; any other status shows the registration screen and loads
	 * nothing.
	 */
	private void startupSequence() {
		Thread thread2 = new Thread() {
			private final ALMidlet owner;

			{
				owner = ALMidlet.this;
			}

			public final void run() {
				new ImageUtil();
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int status;
				if ((status = ALMidlet.getDateStatusOf(this.owner)) == 0) {
					Display.getDisplay(ALMidlet.instance)
							.setCurrent(new DisclaimerCanvas(false));
					ALMidlet.startLoading(this.owner);
					return;
				}
				Display.getDisplay(ALMidlet.instance).setCurrent(
						new RegistrationCanvas());
				return;
			}
		};
		thread2.start();
	}

	// 0 between 2009-11-10 and 2009-11-30, 1 otherwise
	private static int getDateStatus() {
		// The date becomes one yyyymmdd number, so a range check is two comparisons.
		// Calendar.MONTH counts from 0, hence the 1 +, so March 5 of year Y gives 10000·Y + 305.
		Calendar now = Calendar.getInstance();
		long currentDate = 10000 * now.get(Calendar.YEAR) + 100
				* (1 + now.get(Calendar.MONTH)) + now.get(Calendar.DAY_OF_MONTH);
		if (currentDate >= 20091110 && currentDate <= 20091130) {
			return 0;
		}
		return 1;
	}

	/**
	 * Expects the resource "/" + fname + ".utt" to hold one unsigned byte giving a count, then
	 * that many readUTF strings. A count of 0 makes the first store throw; that exception, like a
	 * read error, is caught and printed and leaves AppConstants.labels unchanged.
	 */
	public void readtextfile(String fname) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream(
					"/" + fname + ".utt"));
			String[] labels = new String[dis.readByte() & 0xFF];
			int i = 0;
			do {
				labels[i] = dis.readUTF();
			} while (++i < labels.length);
			AppConstants.labels = labels;
		} catch (Exception e) {
			System.out.println("Failed to load menus strings " + e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Waits a second on a new thread, then exits through destroyApp if the screen saved by
	 * savePausedScreen is still shown; pausedDisplayable must be non-null by then.
	 */
	public void exitIfStillShown() {
		Thread hideThread = new Thread() {
			private final ALMidlet owner;

			{
				owner = ALMidlet.this;
			}

			public final void run() {
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (owner.pausedDisplayable.isShown()) {
					owner.destroyApp(true);
				}
				return;
			}
		};
		hideThread.start();
	}

	/**
	 * Sets the compass status text and the country, city and latLng globals, shows the compass for
	 * latLng, then creates the prayer screen or refreshes the existing one.
	 */
	public final void showLocation(String latLng, String place) {
		AppConstants.running = true;
		if (compassScreen == null) {
			compassScreen = new QiblaCanvas();
		}
		compassScreen.statusText = place;
		String[] temp;
		// place needs at least one '>'. For example, "INDIA > DELHI" sets countryName to "INDIA"
		// and cityName to "DELHI".
		temp = AppConstants.splitString(place, ">", Integer.MAX_VALUE);
		AppConstants.countryName = temp[0].trim().toUpperCase();
		AppConstants.cityName = temp[1].trim().toUpperCase();
		AppConstants.latLng = latLng;
		Display.getDisplay(this).setCurrent(compassScreen);
		compassScreen.refresh(AppConstants.latLng);
		if (prayerScreen == null) {
			prayerScreen = new PrayerCanvas();
		} else {
			prayerScreen.refresh();
		}
		return;
	}

	public String[] wrapText(String s, int font, int maxWidth) {
		return wrapText(s, font, maxWidth, 0, 0);
	}

	/**
	 * Wraps s into lines narrower than maxWidth pixels in the font. A '|' forces a break, each
	 * line is trimmed, and an empty s gives an empty array. k and l are not read.
	 */
	public String[] wrapText(String s, int font, int maxWidth, int k, int l) {
		// m is the start of the line being built, and k2 scans ahead until that line is too wide
		// or the text ends.
		int m = 0;
		Vector vector = new Vector();
		for (int k2 = 0; k2 < s.length(); k2++) {
			if (s.charAt(k2) == '|') {
				vector.addElement(s.substring(m, k2));
				m = k2 + 1;
			} else if (TextRenderer.measureText(s.substring(m, k2), font) >= maxWidth
					|| k2 >= s.length() - 1) {
				// Reached when the text from m to k2 is at least maxWidth wide or k2 is the last
				// character. Only the last character takes the else branch, which emits everything
				// that is left.
				if (k2 < s.length() - 1) {
					int l2;
					// A line whose last space is its final character is emitted whole.
					if ((l2 = s.substring(m, k2).lastIndexOf(' ')) >= 0
							&& l2 >= s.substring(m, k2).length() - 1) {
						vector.addElement(s.substring(m, k2));
					} else {
						int lineLength;
						int breakIndex;
						// With no space, or only a leading one, the line is cut hard. The cut
						// starts where getFitLength reports overflow with a 15-pixel margin and is
						// then nudged around short pieces. A '-' is added when the kept text has
						// an inner space and some of the line is left over.
						if (l2 <= 0) {
							String line = s.substring(m, k2).trim();
							int l1 = line.length();
							int k1;
							for (k1 = getFitLength(line, maxWidth - 15, font); line
									.substring(k1).trim().indexOf(' ') == 1
									|| k1 == l1 - 1; k1++)
								;
							String s1 = line.substring(0, k1);
							for (; s1.lastIndexOf(' ') == k1 - 2; k1 -= 2)
								;
							if (k1 < s1.length()) {
								s1 = s1.substring(0, k1 + 1);
							}
							if (k1 < l1 && s1.lastIndexOf(' ') >= 0
									&& s1.lastIndexOf(' ') < s1.length() - 1) {
								s1 = (new StringBuffer()).append(s1)
										.append("-").toString();
							}
							vector.addElement(s1.trim());
							lineLength = l1;
							breakIndex = k1;
						} else {
							// Otherwise the line ends at its last space, and the scan resumes from
							// there.
							vector.addElement(s.substring(m, k2).substring(0,
									l2));
							lineLength = s.substring(m, k2).length();
							breakIndex = l2;
						}
						// step back to the position where the line was broken
						k2 = k2 - (lineLength - breakIndex);
					}
					m = k2;
				} else {
					vector.addElement(s.substring(m, s.length()));
				}
			}
		}

		// Each line is trimmed again, so a space at a break neither starts nor ends a line.
		String as[] = new String[vector.size()];
		for (int i3 = 0; i3 < as.length; i3++) {
			as[i3] = vector.elementAt(i3).toString().trim();
		}

		return as;
	}

	/**
	 * Returns the length of the first prefix wider than maxWidth, one character more than fits.
	 * If "abc" fits but "abcd" does not, it returns 4. If every prefix tested fits, it returns
	 * s.length().
	 */
	public int getFitLength(String s, int maxWidth, int font) {
		// Only prefixes of length 1 to s.length()-1 are measured, so the whole string is never
		// tested. A one-character s returns 1 and an empty s returns 0, both without measuring.
		int k = 0;
		boolean flag = false;
		for (int j1 = 1; j1 < s.length(); j1++) {
			if (TextRenderer.measureText(s.substring(0, j1), font) > maxWidth) {
				k = j1;
				flag = true;
				break;
			}
		}
		if (!flag)
			k = s.length();
		return k;
	}

	/**
	 * Keeps the earliest saved screen: while one is held, later calls do nothing until
	 * restoreScreen clears it.
	 */
	public final void saveCurrentScreen() {
		if (previousDisplayable == null) {
			previousDisplayable = Display.getDisplay(this).getCurrent();
		}
	}

	public final void restoreScreen() {
		if (previousDisplayable != null) {
			Display.getDisplay(this).setCurrent(previousDisplayable);
			previousDisplayable = null;
		}
	}

	// UPDATE LOCATION
	public final void applyLocationOption(boolean value) {
		// Needs the locationScreen created by showLocationScreen; canGoBack is set before
		// initialize runs again.
		locationScreen.canGoBack = value;
		locationScreen.initialize();
	}

	/**
	 * Always builds a fresh picker and, unlike saveCurrentScreen, overwrites previousDisplayable
	 * with the current screen.
	 */
	public final void showLocationScreen() {
		previousDisplayable = Display.getDisplay(this).getCurrent();
		locationScreen = new LocationPicker();
		locationScreen.loadCountries();
		locationScreen.initialize();

		Display.getDisplay(this).setCurrent(locationScreen);
	}

	// INFO
	public final void showInfoScreen() {
		Display.getDisplay(this).setCurrent(new DisclaimerCanvas(true));
	}

	/**
	 * Resume path from startApp: shows the screen saved by savePausedScreen once and then clears
	 * it. With none saved, the display is left as it is.
	 */
	public void showApplication() {
		System.out.println("show app");
		if (pausedDisplayable != null) {
			Display.getDisplay(this).setCurrent(pausedDisplayable);
			pausedDisplayable = null;
		}
	}

	/**
	 * A null current screen keeps the screen saved earlier. setCurrent(null) asks the device to
	 * move the application to the background.
	 */
	public final void savePausedScreen() {
		System.out.println("pause app");
		Displayable currentDisplayable;
		if ((currentDisplayable = Display.getDisplay(this).getCurrent()) != null) {
			pausedDisplayable = currentDisplayable;
		}

		Display.getDisplay(this).setCurrent(null);
	}

	public final void showPrayerScreen() {
		if (prayerScreen == null) {
			prayerScreen = new PrayerCanvas();
		}

		Display.getDisplay(this).setCurrent(prayerScreen);
	}

	public final void showSearch(String defaultText, String title) {
		Display.getDisplay(this).setCurrent(new SearchForm(defaultText, title));
	}

	/**
	 * Writes the data as the store's record: record 1 is overwritten when any record exists,
	 * otherwise one record is added. Nothing is written when the free space is smaller than the
	 * encoded bytes. Errors are only printed, and a store that was opened is closed and
	 * recordStore cleared.
	 */
	public static void SaveDataRMS(String rmsName, String locationData) {
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
			if ((recordStore.getSizeAvailable() - recordStore.getSize()) >= locationData
					.getBytes().length) {
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, locationData.getBytes(), 0,
							locationData.getBytes().length);
				} else {
					recordStore.addRecord(locationData.getBytes(), 0,
							locationData.getBytes().length);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
					recordStore = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the store, creating it if absent, and returns the first enumerated record decoded with
	 * the platform charset. An empty or new store gives null, and a read error is printed and also
	 * gives null.
	 */
	public static String getSaveDataRMS(String rmsName) {
		String locationData = null;
		boolean found = false;

		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null,
					null, true);
			if (recordEnum.hasNextElement()) {
				locationData = new String(recordEnum.nextRecord());
				found = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
					recordStore = null;
				} catch (Exception ex) {
					// fall back to a default location only when nothing was read
					if (!found) {
						locationData = "INDIA > DELHI|28.5264587402344,77.2243728637695,GMT+5:30";
					}
					ex.printStackTrace();
				}
			}
		}

		return locationData;
	}

	/**
	 * Stores "place|latLng", the layout showHomeScreen splits on the next start, then shows the
	 * location.
	 */
	public final void saveLocation(String latLng, String data) {
		SaveDataRMS("ALCOMPASS_LATLONG", data + "|" + latLng);
		showLocation(latLng, data);
	}

	/**
	 * Search prompt for the location picker; locationScreen must exist before this form is shown.
	 */
	final class SearchForm extends Form implements CommandListener {
		public TextField inputField = null;
		public Command okCommand = new Command("Ok", Command.OK, 0);
		public Command backCommand = new Command("Back", Command.BACK, 0);
		private final ALMidlet owner;

		public SearchForm(String text, String title) {
			super("Search");
			owner = ALMidlet.this;
			// Input is limited to 6 characters of any kind.
			inputField = new TextField(title, text,
					6, TextField.ANY);
			this.append(inputField);
			this.addCommand(okCommand);
			this.addCommand(backCommand);
			this.setCommandListener(this);
		}

		/**
		 * Ok copies the text into the picker and refreshes its list, while Back changes nothing.
		 * Both return to the picker in full-screen mode and detach the listener, so the form
		 * answers only once.
		 */
		public final void commandAction(Command c, Displayable dis) {
			if (c == okCommand) {
				owner.locationScreen.searchText = inputField.getString();
				owner.locationScreen.refreshList();
			}

			Display.getDisplay(ALMidlet.instance).setCurrent(
					owner.locationScreen);
			owner.locationScreen.setFullScreenMode(true);
			setCommandListener(null);
		}
	}

	/**
	 * Records the replaced screen in previousDisplayable, overwriting any screen saved earlier.
	 */
	public final void showSettingsScreen() {
		previousDisplayable = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(new SettingsCanvas());
	}

	// settings are stored as digit characters at fixed positions
	public final void loadSettings() {
		String temp;
		// The string needs at least 26 characters, or charAt throws. Volume reads index 18, then
		// 19: a '1' at 18 gives 33, otherwise a '1' at 19 gives 66, otherwise 100.
		if ((temp = getSaveDataRMS("SETTINGS")) != null) {
			AppConstants.soundEnabled = (temp.charAt(12) - '0') == 1;
			AppConstants.athanAlertEnabled = (temp.charAt(15) - '0') == 1;

			int i = (temp.charAt(18) - '0');
			AppConstants.volume = i == 1 ? 33 : (((temp.charAt(19) - '0') == 1) ? 66
					: 100);

			AppConstants.daylightSavingOff = (temp.charAt(22) - '0');
			AppConstants.locationTime = (temp.charAt(25) - '0');
			AppConstants.asrMethod = (temp.charAt(9) - '0');

			// The first 1 in indexes 1-7 sets calcMethod. Index 1 gives 3, indexes 2-4 give j-2
			// (0-2), and indexes 5-7 give j-1 (4-6).
			for (int j = 1; j < 8; j++) {
				if (temp.charAt(j) - '0' == 1 && j == 1) {
					AppConstants.calcMethod = 3;
					break;
				} else if (temp.charAt(j) - '0' == 1 && j > 4) {
					AppConstants.calcMethod = j - 1;
					break;
				} else if (temp.charAt(j) - '0' == 1) {
					AppConstants.calcMethod = j - 2;
					break;
				}
			}
		}

		// Runs even without saved settings, so existing screens redraw from the current
		// AppConstants; shownBefore is reset first.
		if (compassScreen != null) {
			compassScreen.shownBefore = false;
			compassScreen.refresh(AppConstants.latLng);
		}

		if (prayerScreen != null) {
			prayerScreen.refresh();
		}
	}

	/**
	 * Registers the alarm and calls notifyDestroyed on a new thread. A failed registration is
	 * ignored, and the exit still happens.
	 */
	private void scheduleRestartAndExit(final long alarmDelay,
			final String alarmName) {
		System.out.println(alarmDelay);

		Thread thread = new Thread() {
			private final String midletClassName;
			private final long delayMillis;

			private final ALMidlet owner;

			{
				owner = ALMidlet.this;
				this.midletClassName = alarmName;
				this.delayMillis = alarmDelay;

			}

			public final void run() {
				try {
					PushRegistry.registerAlarm(this.midletClassName,
							System.currentTimeMillis() + this.delayMillis);
				} catch (Exception ex) {
				}
				ALMidlet.instance = null;
				owner.notifyDestroyed();
				return;
			}
		};

		thread.start();
	}

	/**
	 * Failures, such as a store that does not exist or is still open, are printed and otherwise
	 * ignored.
	 */
	public static void deleteRecordStore(String rmsName) {
		try {
			RecordStore.deleteRecordStore(rmsName);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Static bridge called from startupSequence's thread; the argument is not read.
	 */
	public static int getDateStatusOf(ALMidlet sf) {
		return ALMidlet.getDateStatus();
	}

	/**
	 * Static bridge called from startupSequence's thread to start loadResourcesAsync on sf.
	 */
	public static void startLoading(ALMidlet sf) {
		sf.loadResourcesAsync();

	}

}
