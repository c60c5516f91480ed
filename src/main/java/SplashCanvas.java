/*
 * Full-screen splash that stores the screen size in AppConstants while it is built, then loads the
 * splash image and scales it to fill that size. It paints the image centered over white, with
 * three text lines stacked above the bottom edge.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	private int width;
	private int height;

	public Image splashImage = null;
	public String publishedBy = "Published by";
	public String companyName = "Example Softworks";
	public String copyrightLine = "© 2009 Example Softworks.";

	public SplashCanvas() {
		setFullScreenMode(true);
		AppConstants.screenHeight = height = computeScreenHeight();
		AppConstants.screenWidth = width = queryWidth();

		try {
			splashImage = ImageUtil.scaleImage(
					Image.createImage("/Images/splash.png"), width, height);
		} catch (IOException ioe) {
		}
	}

	private int computeScreenHeight() {
		int h;
		// Four reported heights are replaced with fixed values: 144 becomes 208, 198 and 182
		// become 204, and 179 becomes 205. Any other height passes through unchanged.
		if ((h = getHeight()) == 144) {
			h = 208;
		} else if (h == 198) {
			h = 204;
		} else if (h == 182) {
			h = 204;
		} else if (h == 179) {
			h = 205;
		}

		return h;
	}

	private int queryWidth() {
		return getWidth();
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER
				| Graphics.HCENTER);
		g.setColor(0);

		// The three lines are centered horizontally at 36, 24 and 12 pixels above the bottom edge.
		TextRenderer.drawText(g, publishedBy, width / 2, height - 36,
				1, 3);
		TextRenderer.drawText(g, companyName, width / 2, height - 24,
				1, 3);
		TextRenderer.drawText(g, copyrightLine, width / 2, height - 12,
				1, 3);
	}
}
