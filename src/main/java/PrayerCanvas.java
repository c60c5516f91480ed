/*
 * A full-screen canvas that shows today's five prayer times with a countdown to each, sunrise and
 * sunset, moon texts, and a header picture chosen by the time of day. The constructor loads the
 * icons and calls refresh, which computes the date, the prayer times and the header image, then
 * starts a clock thread. Each second that thread resets the time fields and repaints. At each
 * whole minute it recomputes the rows, and at midnight it recomputes the whole day. updateRows
 * also starts the sounds: playSound runs a player thread and a stop thread that share
 * athanDuration and AppConstants.player, paused and stopRequested.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class PrayerCanvas extends Canvas
{
    /**
     * Copied once from AppConstants in the constructor and used for all layout and image scaling.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Set from the scaled header image after refresh; paint starts the text this many pixels down.
     */
    public int headerHeight = 0;

    /**
     * Replaced by loadImage whenever the period changes, so it may be a different image than the
     * one measured in the constructor.
     */
    public Image headerImage = null;
    public Image sunIcon = null;
    public Image moonIcon = null;
    
    /**
     * Five "H:MM" strings in the order of prayerNames. parseTime splits each at its colon, so
     * every entry must contain one.
     */
    public String[] prayerTimes = null;
    
    /**
     * Date of the moment last set by setTime, with the month counted from 1. getTimes receives
     * these fields.
     */
    public int year = 0;
    public int month = 0;
    public int day = 0;

    /**
     * Wall-clock time written by setTime on the clock thread and read by paint, updateRows,
     * findCurrentPeriod and getAlarmDelay.
     */
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;

    public String[] prayerNames = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    public String sunriseTime = "00:00";
    public String sunsetTime = "00:00";
    /**
     * Countdown text for each row as "(HH:MM)". It becomes "(00:00)" once that prayer has passed.
     */
    public String[] timeTexts = new String[5];
    
    /**
     * Style codes passed to TextRenderer.drawText, one set for screens taller than 220 pixels and
     * another for smaller ones. findNextPrayerTime depends on 2 and 6 marking the next prayer.
     */
    public int[] rowStyles = new int[5];
    /**
     * Index of the first prayer whose time was 0 to 3 minutes ago, or -1 when there is none.
     */
    public int nextPrayerIndex = -1;

    public boolean visible = true;

    /**
     * Non-null only while a sound dialog is open. While it is visible, paint draws it instead of
     * the soft keys, and fire or the left soft key closes it.
     */
    public MessageDialog alert = null;

    /**
     * Header image index from 0 to 5. The initial -1 matches no period, so the first
     * updateCurrentPeriod call always loads an image.
     */
    public int currentPeriod = -1;

    /**
     * Milliseconds the stop thread waits before stopping the player. It is set to 60000 for the
     * reminder and 600000 for the athan, and playSound replaces it with the clip length when no
     * loop count is given.
     */
    public long athanDuration = 6000L;
    /**
     * For periods 0 to 3, offset index p is subtracted from prayer p to give the end of that
     * header period. Index 4 is added to Maghrib instead. For example, Fajr 5:10 minus 3h30 gives
     * 1:40.
     */
    public int[] hourOffsets = {3, 2, 1, 0, 0};
    public int[] minuteOffsets = {30, 0, 30, 30, 30};
    public MenuPanel softKeys = new MenuPanel();
    /**
     * The constructor overwrites 30 with a value derived from the screen and header heights.
     */
    public int rowHeight = 30;
    /**
     * Pixels that the content is shifted up under the header.
     */
    public int scrollOffset = 0;
    /**
     * Recomputed on every paint from where the sun row ends.
     */
    public boolean canScrollDown = false;
    public boolean clockStarted = false;
    /**
     * Set only during a delayed updatePrayerTimes call and cleared before that call returns. The
     * clock thread reads it while holding the canvas lock.
     */
    public boolean updating = false;

    public PrayerCanvas()
    {
        setFullScreenMode(true);
        this.screenHeight = AppConstants.screenHeight;
        this.screenWidth = AppConstants.screenWidth;

        loadIcons();

        // Must come before the height computations below: headerImage starts null and is first
        // loaded by updateCurrentPeriod inside refresh.
        refresh();

        // Splits the height left under the header and the small-font band into nine rows. For
        // example, 320 minus 100 minus 20 gives 200, and 200 / 9 gives 22, raised to lineHeight if
        // that is smaller.
        this.rowHeight = (screenHeight - headerImage.getHeight() - AppConstants.smallFontHeight) / 9;

        if (this.rowHeight < AppConstants.lineHeight){
            this.rowHeight = AppConstants.lineHeight;
        }
        
        this.headerHeight = headerImage.getHeight();

        softKeys.setSoftKey("Back", 2);

        // clockStarted is only set by the clock thread itself, so this always passes on a new
        // canvas.
        if (!clockStarted) {
            startClock();
        }
    }

    public final void refresh()
    {
        updatePrayerTimes(false);
        updateCurrentPeriod();
    }

    public final void hideNotify()
    {
        // The paused screen is saved only when no sound is playing, because playSound sets paused
        // while the player runs.
        if ((visible) && (!AppConstants.paused)){
            visible = false;

            if (ALMidlet.instance != null) {
                ALMidlet.instance.savePausedScreen();
            }
        }
    }

    public final void showNotify()
    {
        visible = true;

        repaint();
        serviceRepaints();
    }
    
    private void startClock()
    {
        Thread tick = new Thread() { 
            private final PrayerCanvas canvas;
    
            public final void run() {
                canvas.clockStarted = true;
                while(true) {
                    try {
                        // Wakes just after the next whole second, so no second, and no second 0,
                        // is skipped.
                        sleep(1000L - System.currentTimeMillis() % 1000L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    synchronized (canvas) {
                        if (!canvas.updating) {
                            canvas.setTime(AppConstants.timeZoneId, 0L);
                        }
                    }
                    
                    // Second 0 means a new minute. At 00:00:00 refresh recomputes the date and all
                    // times for the new day. At any other minute only the countdowns, alerts and
                    // header period are recomputed.
                    if (canvas.seconds == 0) {
                        if ((canvas.minutes == 0) && (canvas.hours == 0)) {
                            canvas.refresh();
                        }else {
                            PrayerCanvas.recomputeRows(canvas);
                            canvas.updateCurrentPeriod();
                        }
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            {
                canvas = PrayerCanvas.this;
                
            }
        };
    tick.start();
    }

    public final synchronized void setTime(String zone, long offset) {
        Calendar calendar = Calendar.getInstance();

        if (AppConstants.locationTime == 1) {
            calendar.setTimeZone(TimeZone.getTimeZone(zone));
        }

        // getRawOffset excludes daylight saving, so the local time computed here does not include
        // a daylight-saving shift.
        int rawOffset = calendar.getTimeZone().getRawOffset();

        calendar.setTime(new Date());

        Date time;
        // Adding rawOffset turns the UTC millisecond count into local wall-clock milliseconds, so
        // setTimeOfDay can take the time of day from it with plain division. The calendar applies
        // its zone itself, so it is moved by offset alone, and only for a positive offset, so that
        // the date fields follow the shifted day.
        long millis = (time = calendar.getTime()).getTime() + rawOffset + offset;

        if (offset > 0L) {
            time.setTime(millis - rawOffset);
            calendar.setTime(time);
        }

        // MONTH is 0-based, hence + 1.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        setTimeOfDay(millis);
    }

    /**
     * Takes milliseconds already shifted to local time and splits them by plain division. For
     * example, a value at 13:00:05 local gives 13, 0 and 5. This works because every epoch day
     * holds exactly 86400 seconds, so hours modulo 24 is the hour of day.
     */
    private void setTimeOfDay(long millis)
    {
        this.seconds = (int)(millis / 1000L);
        this.minutes = (this.seconds / 60);
        this.seconds %= 60;
        this.hours = (this.minutes / 60);
        this.minutes %= 60;
        this.hours %= 24;
    }

    /**
     * Compares every prayer to the current hours and minutes, sets its style, fills its countdown
     * text and, at exactly 10 or 0 minutes before it, starts a sound. Rows that have passed show
     * 00:00.
     */
    private void updateRows()
    {
        for (int i = 0; i < 5; i++) {
            this.rowStyles[i] = (screenHeight > 220 ? 5 : 8);
        }
        
        this.nextPrayerIndex = -1;
        
        // Becomes 1 once the first prayer still ahead has been styled, so only that row gets the
        // next-prayer style.
        int foundPositive = 0;
        
        for (int idx = 0; idx < this.prayerTimes.length; idx++) {
            int[] timeParts;
            int hour = (timeParts = parseTime(this.prayerTimes[idx]))[0] - this.hours;
            int minute = timeParts[1] - this.minutes;

            int diff;
            // ten minutes before a prayer: short reminder sound
            if ((diff = hour * 60 + minute) == 10) {
                if ((AppConstants.athanAlertEnabled) && (!AppConstants.paused))
                {
                    showAlert("Stop Athan alert sound?", "Sound Alert");
                    this.alert.buttons.setSoftKey("Stop", 0);
                    this.alert.buttons.setSoftKey("", 2);
                    this.athanDuration = 60000L;
                    playSound("message", "mid", "midi", 60, 2);
                }
            }
            // Only the first prayer within the last three minutes is marked current. The athan
            // sounds only at the exact minute (diff 0), and the clock thread calls this once a
            // minute.
            if (diff >= -3 && diff <= 0 && this.nextPrayerIndex == -1) {
                this.nextPrayerIndex = idx;
                this.rowStyles[idx] = (screenHeight > 220 ? 7 : 0);
                
                if ((diff == 0) && (AppConstants.soundEnabled) && (!AppConstants.paused)) {
                    playMakkahSound();
                }
            }
            // Borrows an hour when the minute difference is negative. For example, prayer 13:05 at
            // 12:50 gives hour 1 and minute -45, which becomes 0:15. A prayer that has passed,
            // such as hour -1 or hour 0 with minute -5, is shown as 0:0.
            if ((hour >= 0) && ((minute >= 0) || (hour != 0))) {
                if (minute < 0) {
                    minute += 60;
                    hour--;
                }
            }else {
                minute = 0;
                hour = 0;
            }

            if ((hour * 60 + minute > 0) && (foundPositive == 0)) {
                this.rowStyles[idx] = (screenHeight > 220 ? 6 : 2);
                foundPositive = 1;

                if (idx < 4) {
                    // Rows after the next prayer get the later-prayer style, except one already
                    // marked current.
                    for (int later = idx + 1; later < 5; later++) {
                        if (this.rowStyles[later] != (screenHeight > 220 ? 7 : 0)) {
                            this.rowStyles[later] = (screenHeight > 220 ? 4 : 1);
                        }
                    }
                }
            }
            
            this.timeTexts[idx] = new StringBuffer().append("(").append(hour < 10 ? "0" : "").append(hour).append(":")
                    .append(minute < 10 ? "0" : "").append(minute).append(")").toString();
        }
    }

    private static void setVolume()
    {
        VolumeControl vc;
        // Applies the stored volume only if the current player exposes a VolumeControl; otherwise
        // the player's own level is left as it is.
        if ((vc = (VolumeControl)AppConstants.player.getControl("VolumeControl")) != null) {
            vc.setLevel(AppConstants.volume);
        }
    }

    /**
     * Plays "/Sound/<name>.<extension>" as "audio/<type>" on its own thread, for example
     * "/Sound/Makkah.amr" as audio/amr. The stop thread starts at once, so its countdown runs
     * while the player is still being created.
     */
    private void playSound(String soundName, String soundExtension, String soundType, int loopCount, int delay)
    {
        Thread play = new Thread() {
            private final String fileName;
            private final String extension;
            private final String mimeType;
            private final int loops;
            private final PrayerCanvas canvas;
    
            public final void run() {
                InputStream resourceAsStream = null;
                try {
                    AppConstants.player = Manager.createPlayer(resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/Sound/").append(this.fileName).append(".").append(this.extension).toString()), new StringBuffer().append("audio/").append(this.mimeType).toString());

                    AppConstants.player.prefetch();

                    // A positive loop count repeats the clip. With 0, the wait becomes the clip
                    // length: getDuration returns microseconds, so dividing by 1000 gives
                    // milliseconds. The stop thread rereads athanDuration on every poll, so it
                    // picks up this new value.
                    if (this.loops > 0) {
                        AppConstants.player.setLoopCount(this.loops);
                    } else {
                        canvas.athanDuration = (AppConstants.player.getDuration() / 1000L);
                    }

                    PrayerCanvas.restoreVolume(this.canvas);
                    AppConstants.player.start();
                    // Marks a sound as playing. hideNotify and updateRows check this flag, and
                    // stopSound clears it.
                    AppConstants.paused = true;
                    if (ALMidlet.instance != null) {
                        ALMidlet.instance.showPrayerScreen();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (resourceAsStream != null) {
                            resourceAsStream.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            {
                this.canvas = PrayerCanvas.this;
                this.fileName = soundName;
                this.extension = soundExtension;
                this.mimeType = soundType;
                this.loops = loopCount;
                
            }
        };
    play.start();
    scheduleStop(delay);
    }

    private void showAlert(String message, String title)
    {
        // Replaces any dialog already open, so only the newest alert can be dismissed.
        this.alert = new MessageDialog(message, title);
        this.alert.visible = true;
    }

    private void scheduleStop(int delay)
    {
        // Cleared before the new stop thread starts, so a dismissal of an earlier alert does not
        // end this sound at once.
        AppConstants.stopRequested = false;

        Thread stop = new Thread() {
            private final int stopDelay;
            private final PrayerCanvas canvas;
    
            public final void run() {
                long elapsed = 0L;
                // Polls every 200 ms until athanDuration has passed or dismissAlert sets
                // stopRequested, then stops the player and closes the alert.
                for (; (elapsed < this.canvas.athanDuration) && (!AppConstants.stopRequested); elapsed += 200L) {
                    try {
                        sleep(200L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // The player is stopped before the dialog is closed. The same path runs whether
                // time ran out or the user pressed Stop.
                PrayerCanvas.stopAthan(this.canvas, this.stopDelay);
                PrayerCanvas.dismissAlertOf(this.canvas);
            }
            {
                this.canvas = PrayerCanvas.this;
                this.stopDelay = delay;
                
            }
        };
        stop.start();
    }

    private static void stopSound()
        {
        // If stop or close throws, the player reference stays set and paused stays true.
        if (AppConstants.player != null)
        {
            try
            {
                AppConstants.player.stop();
                AppConstants.player.close();
                AppConstants.player = null;
                AppConstants.paused = false;
            }
            catch (MediaException ex)
            {
                ex.printStackTrace();  
            }
        }
    }

    /**
     * Turns "5:07" into {5, 7}. A string with no colon makes indexOf return -1 and substring
     * throw; a string with non-digits makes parseInt throw NumberFormatException.
     */
    private static int[] parseTime(String time)
    {
        int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
        int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));

        return new int[]{hour, minute};
    }

    public final void updateCurrentPeriod()
    {
        int period = findCurrentPeriod();

        // The image is reloaded only when the period changes, so the per-minute call usually does
        // no image loading.
        if (this.currentPeriod != period) {
            this.currentPeriod = period;

            loadImage(period);
        }
    }

    // Picks the header image index from the current time, using the offsets before each prayer
    private int findCurrentPeriod()
    {
        int now = this.hours * 60 + this.minutes;
        
        int[] fajr;
        // Period 0 runs from Fajr minus its offset until sunrise. When the borrow reaches hour 0,
        // the hour is kept at 0 and not taken below it.
        int startHour = (fajr = parseTime(this.prayerTimes[0]))[0] - this.hourOffsets[0];
        int startMinute = fajr[1] - this.minuteOffsets[0];
        
        if (startMinute < 0) {
            startMinute += 60;
            if (startHour > 0) {
                startHour--;
            }
        }
        
        int start = startHour * 60 + startMinute;

        int end;

        int[] sunrise;

        sunrise = parseTime(this.sunriseTime);
        end = sunrise[0] * 60 + sunrise[1];

        if ((now >= start) && (now < end)) {
            return 0;
        }

        // Periods 1 to 3 run back to back: each starts where the previous one ended and ends at
        // prayer p minus its offset. For example, with sunrise 6:00 and Dhuhr 12:10 minus 2h00,
        // period 1 covers 6:00 to 10:10.
        for (int p = 1; p < 4; p++) {
            int periodStart = end;
            int[] parsed;
            int h = (parsed = parseTime(this.prayerTimes[p]))[0] - this.hourOffsets[p];
            int m2 = parsed[1] - this.minuteOffsets[p];

            if (m2 < 0) {
                m2 += 60;
                if (h > 0) {
                    h--;
                }
            }

            end = h * 60 + m2;

            if ((now >= periodStart) && (now < end)) {
                return p;
            }
        }

        int lastStart = end;

        // Period 4 ends at Maghrib plus offset 4. The minute may pass 59, for example 18:45 plus
        // 30 gives 18:75, which still counts as 1155 minutes, the same as 19:15.
        int[] maghrib = parseTime(this.prayerTimes[3]);
        
        int maghribHour = maghrib[0] + this.hourOffsets[4];
        int maghribMinute = maghrib[1] + this.minuteOffsets[4];

        if (maghribMinute < 0) {
            maghribMinute += 60;
            if (maghribHour > 0) {
                maghribHour--;
            }
        }

        if ((now >= lastStart) && (now < maghribHour * 60 + maghribMinute)) {
            return 4;
        }

        // Any time outside every window, including the night, gives period 5.
        return 5;
    }

    /**
     * With delayed, the clock is moved into the next day before computing, so getTimes returns
     * tomorrow's times and updateRows measures against that shifted time. Without delayed, the
     * real current time is used.
     */
    private synchronized void updatePrayerTimes(boolean delayed)
    {
        if (!this.updating)
        {
            if (delayed){
                this.updating = true;

                // For example, at 22:15 the offset is 4 hours, which moves the clock to about
                // 02:15 on the next day.
                long offset = (26 - this.hours) * 60 * 60 * 1000;
                setTime(AppConstants.timeZoneId, offset);
            }else {
                setTime(AppConstants.timeZoneId, 0L);
            }

            PrayerCalculator adhan = new PrayerCalculator();
            adhan.calcMethod = AppConstants.calcMethod;
            adhan.asrMethod = AppConstants.asrMethod;

            String[] times = adhan.getTimes(AppConstants.latitude, AppConstants.longitude, AppConstants.utcOffset, this.year, this.month, this.day);

            // getTimes returns seven values: indexes 0, 2, 3, 5 and 6 are the five prayers, 1 is
            // sunrise and 4 is sunset.
            this.prayerTimes = new String[]{times[0], times[2], times[3], times[5], times[6]};
            this.sunriseTime = times[1];
            this.sunsetTime = times[4];
            
            updateRows();

            this.updating = false;
        }
    }

    private void loadImage(int period)
    {
        try {
            this.headerImage = Image.createImage("/Images/" + period + ".png");
            // Scales to the full screen width and keeps the aspect ratio. For example, a 120x60
            // image on a 240-pixel screen becomes 240x120.
            this.headerImage = ImageUtil.scaleImage(this.headerImage, this.screenWidth, this.headerImage.getHeight() * this.screenWidth / this.headerImage.getWidth());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void loadIcons()
    {
        try {
            this.sunIcon = Image.createImage("/Images/sun4.png");
            this.sunIcon = ImageUtil.scaleImage(this.sunIcon, 25, 25);
            this.moonIcon = Image.createImage(AppConstants.moonImagePath);
            // Both icons are scaled to 25x25, and paintSunRow sizes its spacing and row height
            // from the sun icon.
            this.moonIcon = ImageUtil.scaleImage(this.moonIcon, 25, 25);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        int y = 0;

        // All text starts below the header and moves up by scrollOffset. The header is drawn after
        // the text, so scrolled rows pass under it.
        y += this.headerHeight - this.scrollOffset;
        
        TextRenderer.drawText(g, new StringBuffer().append(AppConstants.cityName).append(", ").append(AppConstants.countryName).toString(), 2, y, 0, 7);
        y += this.rowHeight;

        TextRenderer.drawText(g, new StringBuffer().append(this.day).append("/").append(this.month).append("/").append(this.year).toString(), 2, y, 0, 1);
        TextRenderer.drawText(g, formatClock(), this.screenWidth - 2, y, 2, 1);
        y += AppConstants.fontHeight;
        
        g.setColor(9868950);
        g.drawLine(0, y, this.screenWidth, y);
        y += 2;

        for (int row = 0; row < this.prayerNames.length; row++) {
            TextRenderer.drawText(g, this.prayerNames[row], 2, y, 0, this.rowStyles[row]);
            TextRenderer.drawText(g, new StringBuffer().append(this.prayerTimes[row]).append(" ").append(this.timeTexts[row]).toString(), this.screenWidth - 2, y, 2, this.rowStyles[row]);
            y += this.rowHeight;
        }
        // Pulls y back so the separator sits just under the last row's text instead of a full row
        // below it. For example, with rowHeight 30 and lineHeight 20, y moves back 8 pixels.
        y = y - (this.rowHeight - AppConstants.lineHeight - 2);
        g.setColor(9868950);
        g.drawLine(0, y, this.screenWidth, y);
        y += 2;

        // Scrolling down is allowed only while the sun row still ends inside the bottom band of
        // smallFontHeight pixels.
        this.canScrollDown = (paintSunRow(g, y) > this.screenHeight - AppConstants.smallFontHeight);

        if (this.headerImage != null) {
            g.drawImage(this.headerImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        // The dialog and the soft keys are drawn last so they sit over both the text and the
        // header.
        if ((this.alert != null) && (this.alert.visible)) {
            this.alert.drawDialog(g);
        }else {
            this.softKeys.paint(g);
        }
    }

    /**
     * Draws the sun icon at the left with sunrise and sunset beside it, and the moon icon at the
     * right with the moon texts to its left. It returns the y just below the block.
     */
    private int paintSunRow(Graphics g, int y)
    {
        int col = 2;

        g.drawImage(this.sunIcon, col, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.moonIcon, this.screenWidth - col, y, Graphics.TOP | Graphics.RIGHT);

        int spacing = col + this.sunIcon.getWidth();
        TextRenderer.drawText(g, this.sunriseTime, 4 + spacing, y, 0, 1);
        TextRenderer.drawText(g, AppConstants.moonRiseText, this.screenWidth - 4 - spacing, y, 2, 1);

        int gap;
        
        // The second line moves down by the icon height minus one font height, but never by less
        // than one font height. For example, a 25-pixel icon with a 14-pixel font gives 11, which
        // is raised to 14.
        if ((gap = this.sunIcon.getHeight() - AppConstants.fontHeight) < AppConstants.fontHeight) {
            gap = AppConstants.fontHeight;
        }
        
        y += gap;

        TextRenderer.drawText(g, this.sunsetTime, 4 + spacing, y, 0, 1);
        TextRenderer.drawText(g, AppConstants.moonSetText, this.screenWidth - 4 - spacing, y, 2, 1);
        y += this.sunIcon.getHeight();

        return y;
    }

    private void handleBack()
    {
        // Back does nothing while a dialog is open, so the dialog must be dismissed first.
        if ((this.alert != null) && (this.alert.visible)) {
            return;
        }
        
        if ((this.softKeys.softKeyLabels[2] != null) && (this.softKeys.softKeyLabels[2].equals("Back")))
        {
             this.visible = false;
             ALMidlet.instance.showHomeScreen();
        }
    }

    /**
     * Each key is mapped to a soft-key or fire code for the first switch. The game action is
     * handled separately in the second switch, so a key can trigger both.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        // 3081 = left soft key, 3082 = right soft key, 10 = fire
        if (AppConstants.isLeftSoftKey(keyCode, action)) {
            keyCode = 3081;
        } else if (AppConstants.isRightSoftKey(keyCode, action)) {
            keyCode = 3082;
        } else if ((action == FIRE) && (keyCode != KEY_NUM5) && (keyCode < 0)) {
            keyCode = 10;
        }

        switch (keyCode) {
            case 10:
            case 3081:
                dismissAlert();
                break;
            case 3082:
                handleBack();
                break;
            default:
                break;
        }
        // Scrolling moves in steps of 10 and never goes below 0.
        switch (action) {
            case UP:
                scrollUp();
                break;
            case DOWN:
                scrollDown();
        }

        repaint();
        serviceRepaints();
    }

    private void dismissAlert()
    {
        if ((this.alert != null) && (this.alert.visible)) {
            AppConstants.stopRequested = true;
            this.alert.visible = false;
            this.alert = null;
        }
    }

    private void scrollDown()
    {
        if (this.canScrollDown) {
            this.scrollOffset += 10;
        }
    }

    private void scrollUp()
    {
        if (this.scrollOffset > 0) {
            this.scrollOffset -= 10;
        }
    }

    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);

        // Repeats of the soft keys, fire and -8 are dropped, so holding them does not dismiss or
        // go back again. Other keys, such as held arrows, keep scrolling through keyPressed.
        if (AppConstants.isLeftSoftKey(keyCode, action)) {
            keyCode = 3081;
        } else if (AppConstants.isRightSoftKey(keyCode, action)) {
            keyCode = 3082;
        } else if ((action == FIRE) && (keyCode != KEY_NUM5) && (keyCode < 0)) {
            keyCode = 10;
        }

        switch (keyCode) {
            case -8:
            case 10:
            case 3081:
            case 3082:
                return;
        }
        keyPressed(keyCode);
    }

    private String formatClock()
    {
        // Zero-pads each field, so 9:05:03 shows as "09:05:03".
        return new StringBuffer().append(this.hours < 10 ? "0" : "").append(this.hours).append(":")
                .append(this.minutes < 10 ? "0" : "").append(this.minutes).append(":")
                .append(this.seconds < 10 ? "0" : "").append(this.seconds).toString();
    }

    public final void playMakkahSound()
    {
        showAlert("Stop Athan sound?", "Sound Alert");

        this.alert.buttons.setSoftKey("Stop", 0);
        this.alert.buttons.setSoftKey("", 2);

        // This is only a starting wait: the 0 loop count below makes playSound replace it with the
        // clip length.
        this.athanDuration = 600000L;

        playSound("Makkah", "amr", "amr", 0, 1);
    }

    /**
     * Returns milliseconds until the next alert should fire, measured from the current hours and
     * minutes.
     */
    public final long getAlarmDelay()
    {
        String target;
        // When every prayer today has passed, tomorrow's times are computed to find the target,
        // and then today's state is restored. This shifts and then resets the date, times and row
        // styles.
        if ((target = findNextPrayerTime()) == null) {
            updatePrayerTimes(true);

            target = findNextPrayerTime();

            updatePrayerTimes(false);
        }
        if (target != null)
        {
            int[] parsed;
            int hour = (parsed = parseTime(target))[0] - this.hours;
            
            // A target tomorrow is measured across midnight. For example, at 22:15 with Fajr at
            // 5:10, hour is 5 plus 24 minus 22, which is 7, so the delay is 7 times 60 plus 10
            // minus 15, or 415 minutes.
            if (hour < 0) {
                hour = parsed[0] + 24 - this.hours;
            }

            int delay;
            // With the athan alert on and more than 10 minutes left, the alarm is set 10 minutes
            // early to match the reminder in updateRows. Returns 0 when no target is found or both
            // options are off.
            if ((delay = hour * 60 + parsed[1] - this.minutes) > 10) {
                if (AppConstants.athanAlertEnabled) {
                    return (delay - 10) * 60 * 1000;
                }
            }
            if (AppConstants.soundEnabled) {
                return delay * 60 * 1000;
            }
        }
        return 0L;
    }

    private String findNextPrayerTime()
    {
        // Styles 2 and 6 are the ones updateRows gives the first prayer still ahead. If every
        // prayer has passed, it returns null.
        for (int i = 0; i < this.prayerTimes.length; i++) {
            if ((this.rowStyles[i] == 2) || (this.rowStyles[i] == 6)) {
                return this.prayerTimes[i];
            }
        }

        return null;
    }

    /**
     * These static wrappers let the anonymous thread classes reach the canvas's private members.
     */
    public static void recomputeRows(PrayerCanvas canvas) {
        canvas.updateRows();
    }

    public static void restoreVolume(PrayerCanvas canvas) {
        PrayerCanvas.setVolume();
    }

    public static void stopAthan(PrayerCanvas canvas, int delay) {
        PrayerCanvas.stopSound();
    }

    public static void dismissAlertOf(PrayerCanvas canvas) {
        canvas.dismissAlert();
    }

}
