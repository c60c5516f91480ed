/*
 * Popup message box drawn over the current screen. The constructor wraps the text once, and
 * drawDialog paints the buttons, then a rounded panel with the alert image, title and wrapped
 * lines that rests on the soft key bar. visible starts false; the owner sets it and sends keys to
 * the dialog while it is shown.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageDialog 
{
	public MessageDialog(String text, String title)
	{
		height = AppConstants.screenHeight;
		width = AppConstants.screenWidth;
		visible = false;
		buttons = new MenuPanel();
		this.title = title;
		// Default right label; callers may relabel the buttons, as the exit prompt does with Yes
		// and No.
		buttons.setSoftKey("Back", 2);
		lines = ALMidlet.instance.wrapText(text, 1, width - 4);
	}

	public void drawDialog(Graphics graphics)
	{
		buttons.paint(graphics); 
		graphics.setColor(5761402);
		// Body height: 4 px of padding plus fontHeight - 1 per line.
		int i = 4 + lines.length * (AppConstants.fontHeight - 1);
		int j;
		// step the offset until the dialog fits above the soft key bar
		for (j = 0; i - j + ImageUtil.alertImage.getHeight() > height - AppConstants.smallFontHeight; j += 2)
		{
		}
		// j moves the panel down in 2 px steps until its top is at most 1 px above the screen; for
		// short messages j stays 0. With height 320, smallFontHeight 16, a 24 px image and a 300
		// px body, j is 20.
		graphics.fillRoundRect(1, ((height - AppConstants.smallFontHeight - i) - 1 - ImageUtil.alertImage.getHeight()) + j, width - 2, i + ImageUtil.alertImage.getHeight(), 10, 10);
		graphics.drawImage(ImageUtil.alertImage, 2, (height - AppConstants.smallFontHeight - i) + j, Graphics.BOTTOM | Graphics.LEFT);
		TextRenderer.drawText(graphics, title, 25, ((height - AppConstants.smallFontHeight - i) - ImageUtil.alertImage.getHeight()) + 3 + j, 0, 4);
		graphics.setColor(0x000000);
		graphics.drawRoundRect(1, ((height - AppConstants.smallFontHeight - i) - 1 - ImageUtil.alertImage.getHeight()) + j, width - 2, i + ImageUtil.alertImage.getHeight(), 10, 10);
		for (int i1 = 0; i1 < lines.length; i1++)
		{
			TextRenderer.drawText(graphics, lines[i1], 3, (height - AppConstants.smallFontHeight - i) + i1 * (AppConstants.fontHeight - 1) + j, 0, 1);
		}
	}

	private int width;
	private int height;
	public String lines[];
	public boolean visible;
	public MenuPanel buttons;
	public String title;
}
