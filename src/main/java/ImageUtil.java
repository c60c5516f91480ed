import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides utility functions for image manipulation and creation (e.g., gradients).
 */
public final class ImageUtil {


	/** Background gradient image */
    static public Image gradientImage;
    /** Alert icon image */
    static public Image alertImage;
	

	/**
	 * Public constructor.
	 */
	public ImageUtil() {

        // Create gradient backgrounds
        gradientImage = createGradient(AppConstants.screenWidth, 14, 100, 100, 0);
        // The gradient is built first, so it exists even if the alert image fails to load and
        // stays null.
        try {
			alertImage = Image.createImage("/Images/Alert.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	} //ImageUtil


	/**
	 * Creates a gradient image - STANDARD.
	 *
	 * @param width Image width.
	 * @param height Image height.
	 * @param gR Color contribution to the red field.
	 * @param gB Color contribution to the blue field.
	 * @param gG Starting value of the green field.
	 *
	 * @return A newly-created gradient image.
	 */
	private static Image createGradient(int width, int height, int gR, int gB, int gG) {

		Image image = null;
		Graphics g = null;
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;

		image = Image.createImage(width, height);
		g = image.getGraphics();

		// Draws width + height diagonal lines. The start point walks down the left edge then along
		// the bottom; the end point walks along the top then down the right edge.
		for (int i = 0; i < width + height; i++) {

			// Green rises by 1 every (1 + screenHeight / 128) lines, capped at 255. For example,
			// screenHeight 320 gives divisor 3, so line 30 gets gG + 10.
			int gradient = i / (1+(AppConstants.screenHeight / 128)) + gG;
            if (gradient > 255) gradient = 255;
            g.setColor(gR, gradient, gB);
			g.drawLine(x1, y1, x2, y2);
			
			// Advance the end point along the top edge, then down the right edge
			if (x2 < width) {
				x2++;
			} else if (y2 < height) {
				y2++;
			} //if..else

			// Advance the start point down the left edge, then along the bottom edge
			if (y1 < height) {
				y1++;
			} else if (x1 < width) {
				x1++;
			} //if..else
		} //for i

		return image;
	} //createGradient


	/**
	 * Scales image using rapid, crude technique.
	 *
	 * @param image The image to scale.
	 * @param thumbWidth New image width.
	 * @param thumbHeight New image height.
	 * 
	 * @return A newly-created image, scaled to size.
	 */
	public static Image scaleImage(Image image, int thumbWidth, int thumbHeight) {

		int currentWidth = image.getWidth();
		int currentHeight = image.getHeight();
		
		// Don't scale image if scaled image same size as current image
		if ((currentWidth == thumbWidth) && (currentHeight == thumbHeight)) {

			// Returns the same instance, not a copy.
			return image;
		} //if

		int x = 0;
		int y = 0;

		// Zero or negative target sizes are rejected by createImage before the divisions below.
		Image horizontalImg = Image.createImage(thumbWidth, currentHeight);
		Graphics horizontalG = horizontalImg.getGraphics();

		// Scale horizontally first
		int inc = (currentWidth << 16) / thumbWidth;
		// This is 16.16 fixed point, starting half a step in to sample column centres. For
		// example, 100 to 50 px gives inc = 2 << 16, so target columns 0 and 1 read source columns
		// 1 and 3. A source width of 32768 or more overflows the shift.
		int posx = inc / 2;
		for (x = 0; x < thumbWidth; x++) {

			horizontalG.setClip(x, 0, 1, currentHeight);
			// The one-column clip keeps only source column posx >> 16, drawn at x.
			horizontalG.drawImage(image, x - (posx >> 16), 0, Graphics.LEFT | Graphics.TOP);
			posx += inc;
		} //for x

		Image thumb = Image.createImage(thumbWidth, thumbHeight);
		Graphics g = thumb.getGraphics();

		// And scale vertically
		inc = (currentHeight << 16) / thumbHeight;
		int posy = inc / 2;
		for (y = 0; y < thumbHeight; y++) {

			g.setClip(0, y, thumbWidth, 1);
			// The second pass repeats the sampling on rows of the horizontally scaled image.
			g.drawImage(horizontalImg, 0, y - (posy >> 16), Graphics.LEFT | Graphics.TOP);
			posy += inc;
		} //y

		return thumb;
	} //scaleImage


} //class ImageUtil
