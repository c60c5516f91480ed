/*
 * Shows a fixed disclaimer as a full-screen page that scrolls by line. The constructor wraps the
 * text into lines and works out how many fit on screen. paint draws the window of lines that
 * starts at scrollPos, and adds a scrollbar when not every line fits. Key handlers move scrollPos,
 * or hand control back to the midlet's home screen. The visible flag records whether the canvas is
 * on screen: showNotify sets it, and hideNotify or dismissal clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DisclaimerCanvas extends Canvas	{

	public String lines[] = null;
	public String disclaimerText = "MeccaPhone application is only for reference and facilitation purpose. It does not enforce any prayer timings or direction as such. Prayer timings as indicated by this Application are calculated as per related, universally accepted Methods. MeccaPhone application shall play one or any of the Qibla Prayer. This, MeccaPhone application does not intend to hurt or privilege any particular community or religious sentiments pertaining to any society in any manner.";
	
	private int screenWidth;
	private int screenHeight;
	public int topMargin=AppConstants.smallFontHeight+2;

	/**
	 * Number of wrapped lines drawn at once; after the constructor it is never more than
	 * lines.length.
	 */
	public int visibleLines=0;
	/**
	 * Index of the first wrapped line drawn; scrollDown keeps it at most lines.length -
	 * visibleLines.
	 */
	public int scrollPos=0;
	
	public boolean scrollable=false;
	public boolean autoHide=false;
	public String title="Disclaimer";
	
	public MenuPanel softKeys = new MenuPanel();
	public boolean visible=true;
	
	public DisclaimerCanvas(boolean onlySoftKeys)	{
		this.autoHide=onlySoftKeys;
		setFullScreenMode(true);
		this.screenHeight= AppConstants.screenHeight;
		this.screenWidth = AppConstants.screenWidth;
		
		this.lines=ALMidlet.instance.wrapText(this.disclaimerText,1,screenWidth - 20);
		// Lines that fit between the top and bottom margins; e.g. screenHeight 320, topMargin 14
		// and lineHeight 16 give (320-28)/16 = 18. When every line fits, the count is cut to the
		// line total and the scrollbar stays off.
		this.visibleLines=(screenHeight-2*topMargin)/AppConstants.lineHeight;
		if (visibleLines >= lines.length)
			visibleLines = lines.length;
		else
			this.scrollable=true;

		softKeys.setSoftKey("Ok",2);

		// In auto-hide mode a repaint is queued 200 ms later from a background thread.
		if (this.autoHide)	{
			delayedRepaint();
		}
	}


	public final void paint(Graphics g)	{
		g.setColor(0x006600);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.setColor(0xffffff);
		g.drawImage(ImageUtil.gradientImage,0,0,Graphics.TOP|Graphics.LEFT);
		TextRenderer.drawText(g,title,screenWidth/2,1,1,3);
		for(int i=0;i<visibleLines && ((i+scrollPos)<lines.length);++i)	{
			TextRenderer.drawText(g,lines[i+scrollPos],2,topMargin+i*AppConstants.lineHeight,0,3);
		}
		if(scrollable){
			drawScrollbar(g);
		}
		softKeys.paint(g);
	}
	/**
	 * The thumb offset scales scrollPos across the track by lines.length - visibleLines. This is
	 * only called when scrollable, so that divisor is at least one. The 13-pixel squares at the
	 * top and bottom hold white triangles drawn one line at a time.
	 */
	private void drawScrollbar(Graphics g){
		g.setColor(0xc6c4c4);
		g.fillRect(screenWidth-13,topMargin,13,screenHeight-AppConstants.smallFontHeight-topMargin);
		g.setColor(0x929292);
		g.fillRect(screenWidth-13,topMargin+14+((scrollPos)*(screenHeight-topMargin-AppConstants.smallFontHeight-13)/(lines.length-visibleLines)),13,13);
		g.fillRect(screenWidth-13,topMargin,13,13);
		g.fillRect(screenWidth-13,screenHeight-AppConstants.smallFontHeight-13,13,13);	
	    g.setColor(0x024c02);
		g.drawRect(screenWidth-13,topMargin+14+((scrollPos)*(screenHeight-topMargin-AppConstants.smallFontHeight-13)/(lines.length-visibleLines)),12,13);
		g.drawRect(screenWidth-13,topMargin,12,screenHeight-AppConstants.smallFontHeight-topMargin);
		g.drawRect(screenWidth-13,topMargin,12,13);
		g.drawRect(screenWidth-13,screenHeight-AppConstants.smallFontHeight-13,12,13);

		g.setColor(0xffffff);
		for(int i=0;i<5;++i){
		g.drawLine(screenWidth-7-i,topMargin+4+i,screenWidth-7+i,topMargin+4+i);
		g.drawLine(screenWidth-7-i,screenHeight-AppConstants.smallFontHeight-4-i,screenWidth-7+i,screenHeight-AppConstants.smallFontHeight-4-i);
		}
	}
	private void dismiss()	{
		visible = false;
		ALMidlet.instance.showHomeScreen();
	}
	
	public final void keyPressed(int keyCode)	{
		final int gameAction = getGameAction(keyCode);
		// Soft keys are mapped to 3081 (left) and 3082 (right), and a negative fire key other than
		// 5 is mapped to 10. Only the right soft key acts here, dismissing the page.
		if(AppConstants.isLeftSoftKey(keyCode,gameAction))
			 keyCode = 3081;
		else if(AppConstants.isRightSoftKey(keyCode,gameAction))
			 keyCode = 3082;
		else if((gameAction==Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5) &&( keyCode <0))
			keyCode=10;

		switch (keyCode)	{
			case 3082:
				dismiss();
			break;
		}
		// Scrolling uses the game action rather than the remapped code, so UP and DOWN move one
		// line each.
		switch (gameAction)	{
			case Canvas.UP:
				scrollUp();
			break;
			case Canvas.DOWN:
				scrollDown();
			break;
		}
	    // serviceRepaints makes the repaint finish before the handler returns.
	    repaint();
		serviceRepaints();
	}
	private void scrollDown(){
		if(visibleLines>0 && (scrollPos+visibleLines)<lines.length) 
			++scrollPos;
	}
	private void scrollUp(){
		if(visibleLines>0 && scrollPos>0)
			--scrollPos;	
	}

	/**
	 * Repeats from held keys scroll again: soft keys, the mapped fire key and code -8 are ignored,
	 * and any other key is passed to keyPressed with its unmapped code.
	 */
	public final void keyRepeated(int keyCode)	{
		final int originalKey = keyCode;
		final int gameAction = getGameAction(keyCode);
		if(AppConstants.isLeftSoftKey(keyCode,gameAction))
			 keyCode = 3081;
		else if(AppConstants.isRightSoftKey(keyCode,gameAction))
			 keyCode = 3082;
		else if((gameAction==Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5) &&( keyCode <0))
			keyCode=10;
		switch(keyCode) {
			case -8:
			case 10:
			case 3081:
			case 3082:
			return;
		}
		keyPressed(originalKey);
	}

	/**
	 * Acts only in auto-hide mode and only while visible is set: it clears visible and asks the
	 * midlet to save the paused screen.
	 */
	public final void hideNotify() {
		if(autoHide && visible)
		{
	            visible=false; 
	            if(ALMidlet.instance!= null) ALMidlet.instance.savePausedScreen(); 	           
	    }
	}
    public final void showNotify() { visible=true; }
	private void delayedRepaint()	{
		Thread repaintThread = new Thread()	{
			public final void run()	{
				try	{
					sleep(200);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				repaint();
				serviceRepaints();
			}
		};
		repaintThread.start();
	}
}
