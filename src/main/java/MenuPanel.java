import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu panel supporting a main menu and an expandable submenu.
 */
public final class MenuPanel
{
    // --- State Variables ---

    /** Text for soft keys (0=Left, 1=Center, 2=Right). */
    public String[] softKeyLabels = new String[3];
    /** The list of items for the main menu. */
    public String[] menuItems;
    /** The list of items for the submenu. */
    public String[] subMenuItems;

    /** Flag indicating if the main menu background/frame should be drawn. */
    public boolean topMenuVisible = false;
    /** Flag indicating if the submenu is currently expanded. */
    public boolean subMenuOpen = false;

    /** Index of the currently selected item in the main menu. */
    public int selectedIndex = 0;
    /** Index of the currently selected item in the submenu. */
    public int subSelectedIndex = 0;

    /** ID of the currently selected item. */
    public int selectedId = 2;

    /** Collection of item names. */
    public Vector itemNames = new Vector();
    /** Collection of IDs corresponding to itemNames. */
    public Vector  itemIds = new Vector();

    /**
     * Public constructor. Initializes the soft key array.
     */
    public MenuPanel() {
        softKeyLabels = new String[3];
    } //MenuPanel

    /**
     * Sets the text for a specific soft key.
     * @param text The label text.
     * @param index The soft key index (0=Left, 1=Center, 2=Right).
     */
    public final void setSoftKey(String text, int index) {

        // Indices of 3 or more are ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index < 3) {
            softKeyLabels[index] = text;
        } //if
    } //setSoftKey

    /**
     * Sets the items in the main menu.
     * @param items The array of menu item strings.
     */
    public final void setMenuItems(String[] items) {

        // Null keeps the previous items, but the selection is reset either way.
        if(items != null) {
            menuItems = items;
        }
        selectedIndex = 0;
    } //setMenuItems

    /**
     * Paints all persistent menu elements (list, submenu, soft keys).
     *
     * @param g The graphics target.
     */
    public final void paint(final Graphics g) {
        // The footer is drawn after both menus, so it covers any part of them that reaches past
        // the separator.
        if (topMenuVisible) {
            drawTopMenu(g);
        }
        if (subMenuOpen) {
            drawSubMenu(g);
        }

        // Draw bottom menu bar
        g.drawImage(ImageUtil.gradientImage, 0, AppConstants.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        // The separator lies smallFontHeight above screenHeight.
        g.setColor(0);
        g.drawLine(0, AppConstants.screenHeight - AppConstants.smallFontHeight, AppConstants.screenWidth, AppConstants.screenHeight - AppConstants.smallFontHeight);
        // Draw soft keys on opaque footer
        if (softKeyLabels[0] != null) {
            // Soft keys use align codes 0, 1 and 2: left at x 6, centred at screenWidth / 2, and
            // right-aligned to end 6 px before screenWidth.
            TextRenderer.drawText(g, softKeyLabels[0], 6, AppConstants.screenHeight - AppConstants.lineHeight+3, 0, TextRenderer.SMALL_HL);
        }
        if (softKeyLabels[1] != null) {
            TextRenderer.drawText(g, softKeyLabels[1], AppConstants.screenWidth / 2, AppConstants.screenHeight - AppConstants.lineHeight+3, 1, TextRenderer.SMALL_HL);
        }
        if (softKeyLabels[2] != null) {
            TextRenderer.drawText(g, softKeyLabels[2], AppConstants.screenWidth - 6, AppConstants.screenHeight - AppConstants.lineHeight+3, 2, TextRenderer.SMALL_HL);
        }
    } //paint

    /**
     * Generic function to draw any list of menu items.
     * @param x left x position of the frame.
     * @param textOffset extra x offset for the item text.
     * @param top top y position.
     * @param selectedIdx The index of the currently selected item within this list.
     */
    private void drawMenuList(Graphics g, String[] items, int x, int textOffset, int top, int selectedIdx) {
        final int itemHeight = AppConstants.lineHeight;
        final int frameWidth = 100;
        final int padding = 2;
        // An empty list gives a zero-height frame.
        int menuHeight = items.length * itemHeight;

        // Frame
        int frameY = top;
        // Only the white fill is clamped to 0; the highlight, rows and outline use top as given.
        if (frameY < 0) frameY = 0;
        g.setColor(0xFFFFFF);
        g.fillRect(x - 3, frameY, frameWidth, menuHeight);
        // The clip is reset so the highlight bar is not cut by a clip left by earlier drawing.
        g.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        g.setColor(AppConstants.textColor);
        g.fillRect(x - 3, top + selectedIdx*AppConstants.lineHeight,
                frameWidth, AppConstants.lineHeight);
        // Items
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            int yPos = top + i * itemHeight + padding;

            // Handle trailing '*'
            if (item.indexOf('*') >= 0) {
                // Text from the first '*' onward is hidden. The '*' marks items that RIGHT can
                // open a submenu from.
                item = item.substring(0, item.indexOf('*'));
            }

            // Drop the text offset when no id is selected
            if (selectedId == -1 && textOffset > 0) {
                // Because textOffset is a parameter, once it is zeroed it stays 0 for all later rows.
                textOffset = 0;
            }

            // Draw text
            if (selectedIdx == i) {
                TextRenderer.drawText(g, item, x + textOffset, yPos, 0, TextRenderer.SMALL_HL);
            } else {
                TextRenderer.drawText(g, item, x + textOffset, yPos, 0, TextRenderer.SMALL);
            }
            g.setColor(0);
            // The row separator runs 2 px above the text and stays inside the 100 px frame that
            // starts at x - 3.
            g.drawLine(x - 2, yPos - 2, x + 96, yPos - 2);
        }
        // Outline
        g.setColor(0);
        g.drawRect(x - 3, top, frameWidth, menuHeight);
    }

    /**
     * Draws the main menu.
     *
     */
    private void drawTopMenu(Graphics g) {
        // Clip to the area above the footer
        g.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight - AppConstants.smallFontHeight);
        // Reset clipping
        g.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);

        if (menuItems != null) {
            // Calculate top for list
            int Y = AppConstants.screenHeight - AppConstants.smallFontHeight - menuItems.length * AppConstants.lineHeight;
            // Y puts the list's bottom on the footer separator. If the selected row would then start
            // above screenState, the list is shifted down so that row starts there.
            if (Y + selectedIndex * AppConstants.lineHeight < AppConstants.screenState) {
                Y = AppConstants.screenState - selectedIndex * AppConstants.lineHeight;
            }
            // Call generic draw
            drawMenuList(g, menuItems, 3, 0, Y, selectedIndex);
        }
    }

    /**
     * Draws the submenu.
     *
     */
    private void drawSubMenu(Graphics g) {
        // Start half a line below the selected main menu item
        int Y = AppConstants.screenHeight - AppConstants.smallFontHeight - menuItems.length * AppConstants.lineHeight + selectedIndex * AppConstants.lineHeight + AppConstants.lineHeight / 2;
        if(subMenuItems != null){
            // A submenu that would cross the separator is lifted so its bottom sits on it. The
            // clamp to 0 below takes priority, so a long list can still run past the separator.
            if (Y + subMenuItems.length * AppConstants.lineHeight > AppConstants.screenHeight - AppConstants.smallFontHeight) {
                Y = AppConstants.screenHeight - AppConstants.smallFontHeight - subMenuItems.length * AppConstants.lineHeight;
            }
            if (Y < 0) {
                Y = 0;
            }
            // On narrow screens the frame's left edge is placed 100 px left of screenWidth; text is
            // indented 14 px unless selectedId is -1.
            if (AppConstants.screenWidth < 200) {
                drawMenuList(g, subMenuItems, AppConstants.screenWidth - 100, 14, Y, subSelectedIndex);
            } else {
                drawMenuList(g, subMenuItems, 100, 14, Y, subSelectedIndex);
            }
        }
    }

    /**
     * Handles navigation and action keys to control the menu state.
     * @param key The virtual key code (Canvas.UP, Canvas.DOWN, etc.).
     * @return True if the key was handled, false otherwise.
     */
    public final boolean handleKey(int key) {

        // All four arrows report handled even when nothing changes; any other key returns false.
        switch (key) {

            case Canvas.UP:
                // While the submenu is open, UP and DOWN move only the submenu selection, wrapping
                // at both ends.
                if(menuItems != null && !subMenuOpen) {
                    if (selectedIndex > 0){
                        selectedIndex--;
                    }else{
                        selectedIndex = menuItems.length - 1;
                    }
                }else if(subMenuItems != null && subMenuOpen) {
                    if(subSelectedIndex > 0) {
                        subSelectedIndex--;
                    }else {
                        subSelectedIndex = subMenuItems.length-1;    
                    }
                }
                return true;
                
            case Canvas.DOWN:
                if(menuItems != null && !subMenuOpen) {
                    if (selectedIndex < menuItems.length-1) {
                        selectedIndex++;
                    }else {
                        selectedIndex = 0;
                    }
                }else if(subMenuItems != null && subMenuOpen) {
                    if (subSelectedIndex < subMenuItems.length-1) {
                        subSelectedIndex++;
                    }else {
                        subSelectedIndex = 0;
                    }
                }
                return true;
                
            case Canvas.RIGHT:
            	if(menuItems != null) {
	            	// The submenu opens only on an item containing '*'. The flag is set even when
	            	// openSubMenu returns early.
	            	if (!subMenuOpen && menuItems[selectedIndex].indexOf('*') >= 0) {
	                	openSubMenu();
	                    subMenuOpen = true;
	                }
            	}
            	return true;

            case Canvas.LEFT:
            	if(menuItems != null) {
                    subMenuOpen = false;
                }
            	return true;

            default:
                return false;
        }
    }

    /**
     * Prepares the submenu for the currently selected main menu item:
     * takes the matching id from itemIds and resets the submenu selection.
     */
    private void openSubMenu() {
        // The k-th '*' item maps to the k-th entry of itemNames and itemIds. For example, with
        // items A*, B, C* and C* selected, mark = 1.
        int mark = countMarkedBefore(selectedIndex);

        if (mark < 0) {
            return;
        }

        itemNames.elementAt(mark).toString();
        // Each itemIds entry's text must parse as an int, or NumberFormatException is thrown.
        selectedId = Integer.parseInt(itemIds.elementAt(mark).toString());
        subSelectedIndex = 0;
    }

    /** Counts how many menu items before 'index' contain '*'. */
    private int countMarkedBefore(int index) {

        // An index of 0 gives 0.
        int count = 0;

        for (int i = 0; i < index; i++) {

            if (menuItems[i].indexOf('*') >= 0) {

                count++;
            } //if
        } //for i

        return count;
    } //countMarkedBefore
} //class MenuPanel
