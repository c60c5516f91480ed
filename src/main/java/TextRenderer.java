/*
 * Draws strings by copying glyphs out of PNG sprite sheets, with each glyph's left and right edges
 * taken from a table of cumulative x-offsets. The constructor loads the nine sheets and sets
 * AppConstants.lineHeight and fontHeight from the medium sheet, so it must run before drawing or
 * measuring relies on those values. drawText hands off to drawGlyphs, which calls measureText to
 * shift the start point for centred or right alignment. It then maps each character through
 * mapCharCode, clips to that glyph's cell and draws the whole sheet shifted left by the glyph's
 * offset. The font mode picks both the offset table and the sheet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text renderer using pre-rendered PNG sprite sheets.
 *
 * Each glyph is copied to the target Graphics by clipping to the glyph cell
 * and drawing the whole sheet shifted by the glyph's offset.
 */
public final class TextRenderer {

    /* Public constants for font modes */
    public static final int SMALL       = 1;
    /**
     * Modes 0, 1, 2, 3 and 8 read smallGlyphOffsets and modes 4 to 7 read largeGlyphOffsets;
     * within each group, drawGlyphs maps every code to one sheet.
     */
    public static final int SMALL_HL    = 3;
    public static final int SMALL_GRAY  = 0;
    public static final int SMALL_BLUE  = 2;
    public static final int SMALL_BIG   = 8;

    public static final int LARGE 		= 4;
    public static final int LARGE_HL 	= 5;
    public static final int LARGE_GRAY 	= 6;
    public static final int LARGE_BLUE 	= 7;

    // Cumulative x-offsets of the glyphs within the sprite sheets
    public static int largeGlyphOffsets[] = {
    	0, 0, 3, 13, 21, 37, 45, 49, 54, 59, 69, 79, 84, 90, 94, 103, 111, 117,
    	125, 133, 141, 149, 157, 165, 173, 181, 185, 190, 198, 206, 214, 222,
    	236, 244, 252, 260, 268, 276, 284, 292, 300, 306, 314, 322, 329, 341,
    	349, 357, 365, 373, 381, 389, 397, 405, 413, 425, 433, 441, 448, 453,
    	462, 467, 477, 487, 493, 501, 509, 516, 524, 532, 539, 547, 555, 559,
    	565, 573, 577, 589, 597, 605, 613, 621, 629, 637, 644, 652, 660, 672,
    	680, 688, 695, 702, 706, 713, 730};
    /**
     * Glyph idx spans x from entry idx to entry idx + 1, so a table of n entries describes n - 1
     * glyphs; this one has 106 entries, covering mapped codes 33 to 137. For example, idx 2 is 11
     * - 5 = 6 px wide.
     */
    public static int smallGlyphOffsets[] = {
    	0, 1, 5, 11, 18, 27, 34, 37, 41, 45, 50, 57, 61, 65, 68, 75, 82,
    	87, 96, 103, 110, 117, 124, 131, 138, 145, 148, 153, 159, 167, 173,
    	181, 192, 201, 208, 217, 225, 233, 241, 249, 258, 262, 268, 277, 284,
    	293, 302, 311, 319, 327, 336, 344, 352, 361, 370, 381, 390, 397, 406,
    	410, 416, 420, 427, 434, 438, 445, 452, 459, 466, 473, 477, 484, 491,
    	494, 497, 504, 507, 516, 523, 530, 537, 544, 548, 554, 558, 565, 572,
    	581, 587, 593, 599, 604, 607, 612, 619, 622, 625, 628, 635, 643, 651,
    	658, 660, 667, 672, 682};

    /**
     * These four large sheets serve LARGE, LARGE_HL, LARGE_GRAY and LARGE_BLUE, in that order.
     */
    static public Image largeImage = null;// large.png
    static public Image largeImage1 = null;// large1.png
    static public Image largeImage2 = null;// large2.png
    static public Image largeImage3 = null;// large3.png

    /**
     * mediumImage serves SMALL, mediumImage1 SMALL_HL, mediumImage2 SMALL_BLUE, mediumImage0
     * SMALL_GRAY and mediumImage3 SMALL_BIG.
     */
    static public Image mediumImage3 = null;//medium3.png
    static public Image mediumImage = null;//medium.png
    static public Image mediumImage0 = null;//medium0.png
    static public Image mediumImage2 = null;//medium2.png
    static public Image mediumImage1 = null;//medium1.png

    public TextRenderer() {
        // All loads share one try block, so if one throws, the sheets after it in this sequence
        // stay null; drawGlyphs then skips drawing for those modes but still advances the cursor.
        try {
			mediumImage1 = Image.createImage("/medium1.png");
			mediumImage = Image.createImage("/medium.png");
        	mediumImage3 = Image.createImage("/medium3.png");
        	mediumImage2 = Image.createImage("/medium2.png");
        	mediumImage0 = Image.createImage("/medium0.png");
        	largeImage = Image.createImage("/large.png");
        	largeImage1 = Image.createImage("/large1.png");
        	largeImage2 = Image.createImage("/large2.png");
        	largeImage3 = Image.createImage("/large3.png");
        } catch (IOException e) {
			e.printStackTrace();
		}
		// Default line height / font height for menus / helpers
		AppConstants.lineHeight = mediumImage.getHeight() + 4;
		// fontHeight is the bare sheet height, while lineHeight above adds 4 px of spacing; a 12
		// px sheet gives 12 and 16.
		AppConstants.fontHeight = mediumImage.getHeight();
    }

    // Public API: draw text with alignment (1=center, 2=right, others=left)
    public static void drawText(Graphics g, String s, int x, int y, int align, int fontMode) {
    	// Align 1 centres on x, align 2 ends the text at x, and any other value starts the text at
    	// x.
    	drawGlyphs(g, s, x, y, align, fontMode);
    }

    // Compute text width in pixels for a given font mode
    public static int measureText(String s, int fontMode) {
    	if (s == null) return 0;
    	int total = 0;
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		c = (char) mapCharCode(c);
    		// Mapped code 33 is glyph 0, so a space (32) gives -1 and takes the fallback advance.
    		int idx = (c - 33); // 0-based index within mapped table
    		int adv = 5;
    		// Fallback advance for characters without a glyph, such as space (idx -1), codes past
    		// the table, or an unknown fontMode: 5 px, or 3 px when screenWidth <= 128.
    		if (AppConstants.screenWidth <= 128) adv = 3;
    		switch (fontMode) {
    			case SMALL:
      	         case SMALL_HL:
      	         case SMALL_GRAY:
      	         case SMALL_BLUE:
      	         case SMALL_BIG:
                	// Keeping idx below length - 1 makes idx + 1 a valid entry for the width
                	// subtraction.
                	if (idx >= 0 && idx < smallGlyphOffsets.length-1) {
                        int w = smallGlyphOffsets[idx + 1] - smallGlyphOffsets[idx];
                        adv = w;
                    }
                    break;
                case LARGE:
                case LARGE_HL:
                case LARGE_GRAY:
                case LARGE_BLUE:
    				// The large table has 95 entries, so it covers mapped codes 33 to 126; the
    				// mapped codes 127 to 137 fall back to the fixed advance here, and code 33 has
    				// width 0.
    				if (idx >= 0 && idx < largeGlyphOffsets.length-1) {
    					int w = largeGlyphOffsets[idx + 1] - largeGlyphOffsets[idx];
    					adv = w;
    				}
    				break;
    			default:
    				break;
    		}
    		total += adv;
    	}
    	return total;
    }

    // Internal: draw glyphs via sequential setClip().drawImage() using transparent sprites.
    private static void drawGlyphs(Graphics out, String s, int x, int y, int align, int fontMode) {
    	// Returns before touching the clip when y is more than lineHeight above 0 or greater than
    	// screenHeight.
    	if (y < -AppConstants.lineHeight || y > AppConstants.screenHeight) return;
    	// A null string draws nothing and leaves the clip as it was.
    	if (s == null) return;

    	Graphics g = out;

    	// For example, x 120 and a 40 px string start centred text at 100 and right-aligned text
    	// at 80.
    	int cursorX = x;
    	if (align == 1) { // center
    		cursorX = x - measureText(s, fontMode) / 2;
    	} else if (align == 2) { // right
    		cursorX = x - measureText(s, fontMode);
    	}

    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		c = (char) mapCharCode(c);
    		// This index and advance rule matches measureText, so the alignment offsets agree with
    		// the width actually drawn.
    		int idx = (c - 33);
    		int adv = 5;
    		if (AppConstants.screenWidth <= 128) adv = 3;
    	
    		// An unknown mode matches no case, so nothing is drawn and each character moves the
    		// cursor by the fallback advance.
    		switch (fontMode) {
                case SMALL:
                case SMALL_HL:
                case SMALL_GRAY:
                case SMALL_BLUE:
                case SMALL_BIG:
                    if (idx >= 0 && idx < smallGlyphOffsets.length-1) {
                        int w = smallGlyphOffsets[idx + 1] - smallGlyphOffsets[idx];
                        adv = w;
                        // draw
                        g.setClip(cursorX, y, adv, AppConstants.lineHeight);
                        // Drawing the sheet at cursorX minus the glyph offset puts that glyph's
                        // left edge at cursorX. For example, small idx 2 at cursorX 50 draws the
                        // sheet at 45, and the clip shows only x 50 to 55.
                        if (fontMode == SMALL_GRAY && mediumImage0 != null) {
                            g.drawImage(mediumImage0, cursorX - smallGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == SMALL_BLUE && mediumImage2 != null) {
                            g.drawImage(mediumImage2, cursorX - smallGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == SMALL && mediumImage != null) {
                            g.drawImage(mediumImage, cursorX - smallGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == SMALL_HL && mediumImage1 != null) {
                        	g.drawImage(mediumImage1, cursorX - smallGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == SMALL_BIG && mediumImage3 != null) {
                            g.drawImage(mediumImage3, cursorX - smallGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                case LARGE:
                case LARGE_HL:
                case LARGE_GRAY:
                case LARGE_BLUE:
                    if (idx >= 0 && idx < largeGlyphOffsets.length-1) {
                        int w = largeGlyphOffsets[idx + 1] - largeGlyphOffsets[idx];
                        adv = w;
                        // draw
                        g.setClip(cursorX, y, adv, AppConstants.lineHeight);
                        if (fontMode == LARGE && largeImage != null) {
                            g.drawImage(largeImage, cursorX - largeGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == LARGE_HL && largeImage1 != null) {
                            g.drawImage(largeImage1, cursorX - largeGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == LARGE_GRAY && largeImage2 != null) {
                            g.drawImage(largeImage2, cursorX - largeGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        } else if (fontMode == LARGE_BLUE && largeImage3 != null) {
                            g.drawImage(largeImage3, cursorX - largeGlyphOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
    		}
    		// The cursor moves by the glyph width, or by the fallback, even when the chosen sheet
    		// is null.
    		cursorX += adv;
    	}

    	// Always restore clip to full screen in target graphics
    	g.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
    }

    /**
     * Maps curly quotes and a few Latin-1 symbols onto the extra glyph
     * positions of the sprite sheets; other code points are returned unchanged.
     */
    private static int mapCharCode(int c) {
        // Results 127 to 137 index small glyphs 94 to 104, and 58 reuses small glyph 25.
        switch (c) {
            case 0x2018: return 127;
            case 0x2019: return 128;
            case 0x00A1: return 129;
            case 0x00A2: return 130;
            case 0x00A3: return 131;
            case 0x00A4: return 132;
            case 0x00A5: return 133;
            case 0x00A6: return 134;
            case 0x00A7: return 135;
            case 0x00A8: return 136;
            case 0x00A9: return 137;
            case 0x00BB: return 58;
            // Every other code passes through unchanged, so codes outside the tables' range take
            // the fallback advance.
            default: 
                return c;
        }
    }
}
