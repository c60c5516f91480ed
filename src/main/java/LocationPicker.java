/*
 * Full-screen, two-stage picker: the user chooses a country, then a city in it, and the city's
 * code plus a "COUNTRY > CITY" label go to ALMidlet.instance.saveLocation. Both stages share one
 * list pipeline. A loader fills names, refreshList filters them by the typed prefix into
 * visibleItems and matchIndexes and sizes the window, and the key handlers move selectedIndex and
 * scrollOffset inside it. Each country entry in AppConstants.labels carries its cities after '=',
 * and parseCities splits one entry into city names and a parallel codes array. The shown flag is
 * cleared before every hand-off to another screen, so hideNotify can tell those hand-offs apart
 * from outside interruptions.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LocationPicker extends Canvas
{
    /**
     * Y of the first list row, below the header image and the prompt band of smallFontHeight.
     */
    public int listTop;
    public String searchText;
    /**
     * Unfiltered names for the current stage; in stage 0 index i matches AppConstants.labels[i],
     * and in stage 1 it matches codes[i].
     */
    public String[] names;
    /**
     * True on the country stage; handleBack uses it to choose the right label once the search text
     * empties.
     */
    public boolean atTop;
    /**
     * Country chosen in stage 0, kept for the saved location label.
     */
    public String selectedName;
    /**
     * Names passing the current filter, or null when none match.
     */
    public String[] visibleItems;
    /**
     * For each visibleItems row, its position in names.
     */
    public int[] matchIndexes;
    /**
     * Index into visibleItems; the highlight is drawn at row selectedIndex - scrollOffset.
     */
    public int selectedIndex;
    /**
     * Index in visibleItems of the item in the first drawn row.
     */
    public int scrollOffset;
    public int rowHeight;
    /**
     * Rows drawn at once, capped at visibleItems.length; -1 when nothing matches, which makes
     * moveUp and moveDown do nothing.
     */
    public int visibleRows;
    /**
     * Heading above the list; its text from the first space onward is reused in the search screen
     * title.
     */
    public String prompt;
    /**
     * Counts search bar paints; its parity toggles the cursor.
     */
    public int blinkCounter;
    public Image topImage;
    public Image searchIcon;
    /**
     * Slot 0 holds the left label (Select) and slot 2 the right one (Back, Exit or Clear).
     */
    public MenuPanel softKeys;

    // 0 = country selection, 1 = city selection
    public int stage;

    /**
     * City codes parallel to names during stage 1, filled by parseCities.
     */
    public String[] codes;

    /**
     * Set by refreshList when there are more matches than rows that fit; it turns on the scroll
     * bar and, in the loaders, search.
     */
    public boolean scrollable;

    /**
     * Chooses Back over Exit as the right label on the country stage.
     */
    public boolean canGoBack;

    /**
     * Exit confirmation; while it is visible it takes all key input and is drawn in place of the
     * soft keys.
     */
    public MessageDialog popup;

    public int width;
    public int height;

    /**
     * Cleared before this class hands the display to another screen, so hideNotify saves state
     * only for outside interruptions.
     */
    public boolean shown;

    /**
     * True only for lists long enough to scroll; it gates typing, the search bar and the blink
     * thread.
     */
    public boolean searchActive;

    /**
     * Newest blink thread; older ones see they were replaced and exit.
     */
    public Thread repaintThread;

    public LocationPicker()
    {
        width = AppConstants.screenWidth;
        height = AppConstants.screenHeight;
        topImage = null;
        searchIcon = null;
        softKeys = new MenuPanel();
        stage = 0;
        names = null;
        searchActive = false;
        atTop = false;
        selectedName = "";
        scrollable = false;
        listTop = 48 + AppConstants.smallFontHeight;
        popup = null;
        visibleItems = null;
        matchIndexes = null;
        selectedIndex = 0;
        scrollOffset = 0;
        rowHeight = AppConstants.lineHeight;
        visibleRows = -1;
        prompt = "";
        blinkCounter = 0;
        searchText = "";
        codes = null;
        canGoBack = true;
        shown = true;
        setFullScreenMode(true);

        try
        {
            topImage = Image.createImage("/Images/topImages.png");
            // Stretches the header to screen width and scales its height by screen height over
            // 320, so a 60 px image becomes 45 px on a 240 px screen.
            topImage = ImageUtil.scaleImage(topImage, width, topImage.getHeight() * height / 320);
            searchIcon = Image.createImage("/Images/search.png");
        }
        catch(IOException e)
        {
            // An image that failed to load stays null, and the drawing code skips null images.
            e.printStackTrace();
        }

        // The list starts below the prompt band, and also below the header image when it loaded.
        listTop = AppConstants.smallFontHeight;
        if (topImage != null)
            listTop += topImage.getHeight();
    }

    /**
     * Repaints once a second to blink the search cursor. The thread ends after searchActive turns
     * false or a newer one is started, checked once per second.
     */
    private void startRepaintThread()
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                // Checked only after each wake, so a stopped or replaced thread still repaints
                // once after the change.
                while(searchActive && repaintThread == this)
                {
                    // sleep for one second
                    try
                    {
                    	sleep(1000);
                    } 
                    catch (InterruptedException e) 
                    {
                    	e.printStackTrace();
                    }
                    repaint();
                    serviceRepaints();
                }
            }
        };
        repaintThread = thread;
        thread.start();
    }

    /**
     * Sets the first soft key labels; call it after canGoBack is set, because the right label
     * reads that field.
     */
    public void initialize()
    {
        setDefaultSoftKeys();
    }

    private void setDefaultSoftKeys()
    {
        softKeys.setSoftKey("Select", 0);
        softKeys.setSoftKey(getBackOrExitLabel(), 2);
    }

    /**
     * Draws back to front: background, list, scroll bar, search bar, then either the popup or the
     * soft keys.
     */
    public void paint(Graphics graphics)
    {
        graphics.setColor(5761402);
        graphics.fillRect(0, 0, width, height);
        drawList(graphics);
        // When text is typed, the right key becomes Clear, which deletes one character through
        // handleBack.
        if (searchActive && searchText != null && searchText.length() > 0)
            softKeys.setSoftKey("Clear", 2);
        if (scrollable)
            drawScrollBar(graphics);
        if (searchActive)
            drawSearchBar(graphics);
        // The popup paints its own buttons, so the picker's soft keys are skipped.
        if (popup != null && popup.visible)
        {
            popup.drawDialog(graphics);
            return;
        }
        // With no matches there is nothing to select, so the left label is blanked.
        if (visibleItems == null)
            softKeys.setSoftKey("", 0);
        else
            softKeys.setSoftKey("Select", 0);
        softKeys.paint(graphics);
    }

    /**
     * Resets to stage 0 with an empty filter; search and its blink thread start only when the
     * country list needs scrolling.
     */
    public void loadCountries()
    {
        atTop = true;
        stage = 0;
        searchText = "";
        names = buildCountryNames();
        refreshList();
        if (scrollable)
        {
            searchActive = true;
            startRepaintThread();
        }
        else
        {
            searchActive = false;
        }
        prompt = "Select your country";
    }

    private void loadCities()
    {
        atTop = false;
        // Reads the highlighted country before anything changes, because refreshList resets
        // selectedIndex and replaces matchIndexes.
        selectedName = visibleItems[selectedIndex];
        // Maps the filtered row back to its AppConstants.labels entry; if the filter left only
        // labels[12], row 0 maps to 12.
        int index = matchIndexes[selectedIndex];
        stage = 1;
        searchText = "";
        names = parseCities(AppConstants.labels[index]);
        refreshList();
        if (scrollable)
        {
            searchActive = true;
            startRepaintThread();
        }
        else
        {
            searchActive = false;
        }
        prompt = "Select your city";
    }

    /**
     * Normalises the key to 3081 for the left soft key, 3082 for the right soft key, 10 for Enter,
     * or else the raw code. The popup gets first claim; otherwise both the code switch and the
     * game action switch run for every key.
     */
    public void keyPressed(int keyCode)
    {
        int key = keyCode;
        int action = getGameAction(keyCode);
        if (AppConstants.isLeftSoftKey(keyCode, action))
            key = 3081;
        else if (AppConstants.isRightSoftKey(keyCode, action))
            key = 3082;
        // FIRE from a non-numeric key acts as Enter (10). Keypad 5 is excluded so it can still
        // be typed.
        if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && key < 0)
            key = 10;
        if (popup != null && popup.visible)
        {
            handlePopupKey(key);
            return;
        }
        System.out.println("" + key + " " + action);
        switch(key)
        {
        default:
            promptForInput(key, action);
            break;

        // -8 only edits text here; with an empty search it does nothing, so it cannot leave the
        // screen.
        case -8: 
            if (searchActive && searchText != null && searchText.length() > 0)
            {
                handleBack();
            }
            break;

        case 10:
        case 3081:
            confirmSelection();
            break;

        case 3082:
            handleBack();
            break;
        }
    	// Movement follows the game action, so arrow keys and any keys the device maps to UP or
    	// DOWN scroll the list.
    	switch(action)
        { 
        case Canvas.UP:
            moveUp();
            break;

        case Canvas.DOWN:
            moveDown();
            break;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Held keys repeat only navigation and typing; confirm, back and clear are dropped so that
     * holding them does not fire them again and again.
     */
    public void keyRepeated(int keyCode)
    {
        int key = keyCode;
        int action = getGameAction(keyCode);
        if (AppConstants.isLeftSoftKey(keyCode, action))
            key = 3081;
        else if (AppConstants.isRightSoftKey(keyCode, action))
            key = 3082;
        if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && key < 0)
            key = 10;
        switch(key)
        {
        default:
            keyPressed(keyCode);
            break;

        case -8: 
        case 10:
        case 3081:
        case 3082:
            return;
        }
    }

    /**
     * Moves the highlight up one row, scrolling the window when it is already on the top visible
     * row; it stops at index 0.
     */
    private void moveUp()
    {
        if (visibleRows > 0)
        {
            if (selectedIndex > scrollOffset)
            {
            	if (selectedIndex <= 0)
            		return;
                selectedIndex--;
            }
            else
            {
            	if (scrollOffset <= 0)
            		return;
                scrollOffset--;
            	selectedIndex--;
            }
        }
    }

    /**
     * Moves down inside the window up to the last visible row, then scrolls while items remain;
     * with 25 items and 10 rows, index 9 at offset 0 becomes 10 at offset 1, and the offset stops
     * at 15.
     */
    private void moveDown()
    {
        if (visibleRows > 0)
        {
            if ((selectedIndex - scrollOffset) < visibleRows-1)
            {
                selectedIndex++;
            }
            else
            {
                if (selectedIndex < visibleItems.length - 1)
                {
                    selectedIndex++;
                    scrollOffset++;
                }
            }
        }
    }

    private void confirmSelection()
    {
        if (stage == 0 && visibleItems != null)
        {
            loadCities();
            softKeys.setSoftKey("Select", 0);            
            softKeys.setSoftKey("Back", 2);
        }
        else if (stage == 1 && visibleItems != null)
        {
        	AppConstants.countryName = selectedName.toUpperCase();
            AppConstants.cityName = visibleItems[selectedIndex].toUpperCase();
			String cName = selectedName.toLowerCase();
			// Capitalises the first letter, so "SPAIN" becomes "Spain"; the joined label is
			// uppercased before saving, so "SPAIN > MADRID" is what gets passed.
			cName = (cName.charAt(0) + "").toUpperCase() + cName.substring(1);
			
			String cCity = visibleItems[selectedIndex].toLowerCase();
			cCity = (cCity.charAt(0) + "").toUpperCase() + cCity.substring(1);
            
            String strLocation = cName + " > " + cCity;
            
            shown = false;
            // In stage 1, codes shares indexes with names, so matchIndexes gives the code of the
            // highlighted city.
            ALMidlet.instance.saveLocation(codes[matchIndexes[selectedIndex]], strLocation.toUpperCase());
        }
    }

    /**
     * With typed text it removes the last character and refilters; otherwise it goes back a stage,
     * asks before exiting, or returns to the previous screen, depending on the stage and the right
     * label.
     */
    private void handleBack()
    {
        if (searchActive && searchText != null && searchText.length() > 0)
        {
            searchText = searchText.substring(0, searchText.length() - 1);
            refreshList();
            // Once the text is empty, the Clear label set by paint is replaced again.
            if (searchText.length() == 0)
            {
                if (atTop)
                {
                    softKeys.setSoftKey("Select", 0);
                    softKeys.setSoftKey(getBackOrExitLabel(), 2);
                } else
                {
                    softKeys.setSoftKey("Select", 0);
                    softKeys.setSoftKey("Back", 2);
                }
            }
        } else
        {
            if (stage == 0)
            {
            	System.out.println("sfsdfsdf");
                // Compares against the slot-2 label that getBackOrExitLabel produced from
                // canGoBack.
                if (softKeys.softKeyLabels[2].equals("Exit"))
                {
                    showPopup("Do you want to exit the application?", "Exit");
                    // In handlePopupKey, the left key (Yes) ends the app and the right key (No)
                    // dismisses the popup.
                    popup.buttons.setSoftKey("Yes", 0);
                    popup.buttons.setSoftKey("No", 2);

                } else if (softKeys.softKeyLabels[2].equals("Back"))
                {
                    shown = false;
                    ALMidlet.instance.restoreScreen();
                }
            } 
            else if (stage == 1)
            {
                softKeys.setSoftKey("Select", 0);
                softKeys.setSoftKey(getBackOrExitLabel(), 2);
                loadCountries();
            }
        }
    }

    private void showPopup(String message, String title)
    {
        popup = new MessageDialog(message, title);
        popup.visible = true;
    }

    private void drawList(Graphics graphics)
    {
        int y = listTop;
        if (topImage != null)
        {
            graphics.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Anchored by its bottom edge at listTop, so the gradient fills the band just above the
        // list.
        graphics.drawImage(ImageUtil.gradientImage, 0, listTop, Graphics.BOTTOM | Graphics.LEFT);
        // Centres the prompt vertically in the smallFontHeight band that ends at listTop.
        TextRenderer.drawText(graphics, prompt, 2, listTop - (AppConstants.smallFontHeight >> 1) - (AppConstants.fontHeight >> 1), 0, 3);
        graphics.setColor(0x6500);
        // The highlight bar is drawn before the text, even when nothing matches.
        graphics.fillRect(0, y + (selectedIndex - scrollOffset) * rowHeight, width, rowHeight);
        if (visibleItems != null)
        {
            graphics.setColor(0x4ac768);
            // Rows start at scrollOffset; moveDown never lets scrollOffset pass
            // visibleItems.length - visibleRows, so the index stays in range.
            for (int i = 0; i < visibleRows; i++)
            {
                int font = 1;
                if (i + scrollOffset == selectedIndex)
                    font = 3;
                TextRenderer.drawText(graphics, visibleItems[i + scrollOffset], 2, ((y + (rowHeight >> 1)) - (AppConstants.fontHeight >> 1)), 0, font);
                y += rowHeight;
                graphics.drawLine(0, y, width, y);
            }
        } else
        {
            TextRenderer.drawText(graphics, "Unknown", width >> 1, (height >> 1) - 6, Graphics.HCENTER, 1);
        }
    }

    /**
     * Called only when scrollable, so visibleItems.length - visibleRows is positive. The track
     * runs from listTop down to the search bar, with 13 px arrow boxes at both ends and a 13 px
     * thumb between them.
     */
    private void drawScrollBar(Graphics graphics)
    {
        graphics.setColor(0xc6c4c4);
        graphics.fillRect(width - 13, listTop, 13, (height - AppConstants.smallFontHeight - listTop) - 33);
        graphics.setColor(0x929292);
        // The thumb moves over (track - 26) px in proportion to scrollOffset over its maximum;
        // with height 320, smallFontHeight 16 and listTop 80 the track is 191 px, and offset 5 of
        // 15 gives y = 80 + 14 + 165*5/15 = 149.
        graphics.fillRect(width - 13, listTop + 14 + ((((height - listTop - AppConstants.smallFontHeight) - 33) - 26) * scrollOffset) / (visibleItems.length - visibleRows), 13, 13);
        graphics.fillRect(width - 13, listTop, 13, 13);
        graphics.fillRect(width - 13, (height - AppConstants.smallFontHeight) - 33, 13, 13);
        graphics.setColor(0x024c02);
        graphics.drawRect(width - 13, listTop + 14 + ((((height - listTop - AppConstants.smallFontHeight) - 33) - 26) * scrollOffset) / (visibleItems.length - visibleRows), 12, 13);
        graphics.drawRect(width - 13, listTop, 12, (height - AppConstants.smallFontHeight - listTop) - 33);
        graphics.drawRect(width - 13, listTop, 12, 13);
        graphics.drawRect(width - 13, (height - AppConstants.smallFontHeight) - 33, 12, 13);
        graphics.setColor(0xffffff);
        for (int i = 0; i < 5; i++)
        {
            graphics.drawLine((width - 7) - i, listTop + 4 + i, (width - 7) + i, listTop + 4 + i);
            graphics.drawLine((width - 7) - i, ((height - AppConstants.smallFontHeight) - 24) - i, (width - 7) + i, ((height - AppConstants.smallFontHeight) - 24) - i);
        }

    }

    private void drawSearchBar(Graphics graphics)
    {
        // A 20 px bar just above the bottom smallFontHeight strip, the same 20 px that refreshList
        // keeps free of rows.
        int y = height - AppConstants.smallFontHeight - 20;
        graphics.setColor(0x929292);
        graphics.fillRect(0, y, width, 20);
        graphics.setColor(0x024c02);
        graphics.drawRect(0, y, width - 1, 19);
        graphics.setColor(0xffffff);
        graphics.fillRect(30, y + 2, width - 33, 16);
        graphics.setColor(0x024c02);
        graphics.drawRect(30, y + 2, width - 34, 15);
        if (searchIcon != null)
            graphics.drawImage(searchIcon, 6, y + 1, 0);
        if (searchText != null)
            TextRenderer.drawText(graphics, searchText, 32, y + 4, 0, 1);
        // blinking cursor after the typed text
        if (blinkCounter % 2 == 0)
        {
            graphics.setColor(0x000000);
            graphics.fillRect(33 + TextRenderer.measureText(searchText, 1), y + 4, 2, 12);
        }
        // Advances on every paint, so the cursor also toggles when a key press repaints; wrapping
        // from 100 to 0 keeps the even and odd pattern unchanged.
        blinkCounter++;
        if (blinkCounter > 99)
        {
            blinkCounter = 0;
        }
    }

    /**
     * Refilters, resets the selection to the top and fits the rows between listTop and the search
     * bar. With height 320, smallFontHeight 16, listTop 80 and rowHeight 20, (320 - 16 - 20 - 80)
     * / 20 gives 10 rows, so 25 matches scroll and 6 matches show 6 rows.
     */
    public void refreshList()
    {
        scrollable = false;
        visibleItems = filterNames(searchText);
        selectedIndex = 0;
        scrollOffset = 0;
        visibleRows = ((height - AppConstants.smallFontHeight - (20)) - listTop) / rowHeight;
        if (visibleItems == null)
            visibleRows = -1;

        // Exactly as many matches as rows takes neither branch, so there is no trimming and no
        // scrolling.
        if (visibleItems != null && visibleRows > visibleItems.length)
            visibleRows = visibleItems.length;
        else if (visibleItems != null && visibleRows < visibleItems.length)
        {
            scrollable = true;
        }

    }

    private static String[] buildCountryNames()
    {
        String[] names = new String[AppConstants.labels.length];
        for (int i = 0; i < names.length; i++)
        {
            // Each entry must contain '='; the country name is the text before it.
            names[i] = AppConstants.labels[i].substring(0, AppConstants.labels[i].indexOf('='));
        }
        return names;
    }

    /**
     * Keeps names that start with s, ignoring case, so "sp" keeps "Spain" but not "Aspen"; a null
     * or empty s keeps all of them. On no match it returns null and leaves matchIndexes unchanged.
     */
    private String[] filterNames(String s)
    {
        Vector vt = new Vector();// controla el nombre
        Vector vt1 = new Vector();// controla el indice de cada menu
        for (int i = 0; i < names.length; i++)
        {
            if (s == null || s.length() < 1 || names[i].toLowerCase().indexOf(s.toLowerCase()) == 0)
            {
                vt.addElement(names[i]);
                vt1.addElement(i + "");
            }
        }
        if (vt.size() > 0)
        {
            matchIndexes = new int[vt1.size()];// controla el indice del codigo
            
            for (int i = 0; i < matchIndexes.length; i++)
            	matchIndexes[i] = Integer.parseInt(vt1.elementAt(i).toString());
            String[] l = new String[vt.size()];
            vt.copyInto(l);
            return l;
        } else
        {
            return null;
        }
    }

    /**
     * Reads the text after the first '=' as "city|code" entries, each ending in '*'.
     * "X=Rome|12*Milan|34*" returns Rome and Milan and sets codes to 12 and 34.
     */
    private String[] parseCities(String s)
    {
        if (s == null)
            return null;
        int i = s.indexOf('=') + 1;
        String citiesString = s.substring(i);
        Vector names = new Vector();
        Vector row = new Vector();// controlar codes
        // Runs while more than one character is left, so a single character after the last '*' is
        // ignored.
        while (citiesString != null && citiesString.length() > 1)
        {
            String nextCity = citiesString.substring(0, citiesString.indexOf('*'));
            names.addElement(nextCity.substring(0, nextCity.indexOf('|')));
            row.addElement(nextCity.substring(nextCity.indexOf('|') + 1));
            citiesString = citiesString.substring(citiesString.indexOf('*') + 1);
        }
        codes = new String[row.size()];
        row.copyInto(codes);

        String[] l = new String[names.size()];
        names.copyInto(l);
        return l;
    }

    /**
     * Only while search is on, a key code from '#' (35) to '9' (57) with a valid game action hands
     * the current text to ALMidlet's search screen.
     */
    private void promptForInput(int keyCode, int action)
    {
        if (!searchActive)
            return;

        if (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9 && action >= 0)
        {
            shown = false;
            // The title reuses the prompt from its first space, so "Select your city" gives "Enter
            // your city".
            ALMidlet.instance.showSearch(searchText, "Enter" + prompt.substring(prompt.indexOf(' ')));
        }
    }

    private String getBackOrExitLabel()
    {
        return canGoBack ? "Back" : "Exit";
    }

    /**
     * Confirm keys end the app, the right soft key closes the popup, and any other key only
     * repaints.
     */
    private void handlePopupKey(int key)
    {
        switch(key)
        {
        case 10:
        case 3081:
            ALMidlet.instance.destroyApp(true);
            break;

        case 3082:
            popup.visible = false;
            popup = null;
            break;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Saves the paused screen only if the picker is still marked shown and the app is not already
     * paused, so screen switches made by this class, which clear shown first, are not saved.
     */
    public void hideNotify()
    {
        if (shown && !AppConstants.paused)
        {
            shown = false;
            if (ALMidlet.instance != null)
            	ALMidlet.instance.savePausedScreen();
        }
    }

    /**
     * Marks the picker visible again, which re-arms hideNotify.
     */
    public void showNotify()
    {
        shown = true;
        repaint();
        serviceRepaints();
    }
}
