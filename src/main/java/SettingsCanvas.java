/*
 * Presents three tabs of radio-button settings and stores the choices as a string of digits.
 * loadTabOptions builds each tab's labels and flags and setItems installs them, with checked
 * pointing straight at one of the three option arrays, so selecting a radio item edits the stored
 * options directly. Key presses move the selection, switch tabs, select an item, or leave through
 * the midlet with or without saving. A background thread repaints while isShowing is true, which
 * also drives the sideways scroll of a selected label that is too wide.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SettingsCanvas extends Canvas	{

	public int screenWidth = AppConstants.screenWidth;
	public int screenHeight = AppConstants.screenHeight;
	public MenuPanel softKeys = new MenuPanel();
	public int selectedTab =0; 
	/**
	 * Three equal tabs, each followed by a one-pixel gap.
	 */
	public int tabWidth = (screenWidth-3)/3;
	public String tabNames[] = {"Prayer Time", "Alarm", "Time"};

	public int topOffset = 0;

	public String items[]=null;
	/**
	 * Per-item kind: 1 marks a group header and 0 a selectable radio option.
	 */
	public int itemFlags[]=null;
	public boolean checked[]=null;

	public int selectedItem =0;
	public int scrollOffset = 0;

	public int rowHeight = 16;
	/**
	 * Rows shown at once; -1 when no items are loaded, which makes moveUp and moveDown do nothing.
	 */
	public int visibleRows=-1;

	/**
	 * First character of the scrolled label; it is set to -1 after a move, so the next paint
	 * advances it to 0.
	 */
	public int textScrollPos =0;
	public boolean scrolling = false;
	/**
	 * One entry per item of tabs 0, 1 and 2 respectively, headers included; these lengths must
	 * match the item lists in loadTabOptions and add up to the 27 characters of the saved string.
	 */
	public boolean calcOptions[] = new boolean[11];
	public boolean athanOptions[] = new boolean[10];
	public boolean dstOptions[] = new boolean[6];

	public boolean isShowing = true;

	public SettingsCanvas()	{
	    setFullScreenMode(true);
		initMenu();
		this.topOffset = AppConstants.smallFontHeight;

		// Taller rows on screens above 220 pixels.
		rowHeight=screenHeight>220?20:16;
		loadSettings();
		loadTabOptions(this.selectedTab);
		startRepaintThread();
	}

	private  void initMenu()	{
		addMenuButtons();
	}

	private void addMenuButtons()	{
		softKeys.setSoftKey("Done",0);
		softKeys.setSoftKey("Back",2);
	}


	public final void paint(Graphics g)	{
		g.setColor(0x006600);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.drawImage(ImageUtil.gradientImage,0,0,Graphics.TOP|Graphics.LEFT);
		TextRenderer.drawText(g,"Settings",20,1,0,3);

		drawTabs(g,selectedTab);
		drawItems(g);
		softKeys.paint(g);
	}

	private void drawTabs(Graphics g,int selectedTab)	{
		int x=0,tabX=0,offset=0;

		int y=topOffset+2;
		int totalTabWidth=(3*tabWidth);
		// When tabWidth is narrower than the first tab's label plus 4, only the first tab widens
		// to fit, so the row can be wider than the screen. With the last tab selected, the whole
		// row shifts left by the overflow.
		int minWidth = TextRenderer.measureText(tabNames[0], 1)+4;
		if(tabWidth<minWidth)
			totalTabWidth=(2*tabWidth)+minWidth;

		if(selectedTab==2 ){
			if(totalTabWidth>screenWidth)
				offset=totalTabWidth-screenWidth;
		}
		for(int i=0;i<tabNames.length;++i){
			g.setColor((i==selectedTab)?0x006600:0xffffff);
			x=tabWidth;
			if(i==0 && tabWidth<minWidth)
				x=minWidth;
			g.fillRoundRect(tabX-offset,y,x,17,10,10);
			g.setColor(0x000000);
			g.drawRoundRect(tabX-offset,y,x,17,10,10);
			int type=(i==selectedTab)?3:1;
			String tabName = tabNames[i];
			// When the row overflows and the last tab is not selected, that tab's label becomes an
			// arrow and is drawn 10 pixels left of its centre.
			if(selectedTab!=2 && totalTabWidth>screenWidth && i==2){ // last in loop
				tabName="-->";
				offset=10;
			}	
			TextRenderer.drawText(g,tabName,(tabX+x/2-offset),y+2,1,type);
			tabX+=x+1;
		}
		y+=14;
		g.setColor(0x006600);
		// Clears the content area below the tab strip down to the soft key bar.
		g.fillRect(0,y,screenWidth,screenHeight-y-AppConstants.smallFontHeight);
		g.setColor(0x000000);
		g.drawRect(0,topOffset,screenWidth-1,screenHeight-AppConstants.smallFontHeight-1);
	}


	public final void keyPressed(int keyCode)	{
		final int gameAction = getGameAction(keyCode);
		if(AppConstants.isLeftSoftKey(keyCode,gameAction))
			 keyCode = 3081;
		else if(AppConstants.isRightSoftKey(keyCode,gameAction))
			 keyCode = 3082;
		else if((gameAction==Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5) &&( keyCode <0))
			keyCode=10;

		// 3081 comes from the left soft key, labelled Done, and saves; 3082 comes from the right,
		// Back, and leaves without saving; 10 is the fire key.
		switch (keyCode)	{
			case 10:
				selectRadioItem();
			break;
			case 3081:
			saveAndClose();
			break;
			case 3082:
				close();
			break;
		}

		switch (gameAction)	{
			case Canvas.UP:
				moveUp();
			break;
			case Canvas.DOWN:
				moveDown();
			break;
			case Canvas.RIGHT:
				nextTab();
			break;
			case Canvas.LEFT:
				prevTab();
			break;
		}
		repaint();
		serviceRepaints();
	}
	public final void pointerDragged(int x, int y)	{
	}

	public final void pointerPressed(int x, int y)	{
	}

	/**
	 * Clears the option group around the selection and checks the selected option. Example on the
	 * first tab with selectedItem 3: the nearest header at or before it is 0, so the group starts
	 * at 1; the next header is 8, so items 1 to 7 are cleared and 3 is set.
	 */
	private void selectRadioItem(){
		int group_start = findGroupStart(selectedItem);
		int group_end = findGroupEnd(selectedItem);
		for(int i=group_start;i<group_end;++i)
			checked[i]=false;
		checked[selectedItem]=true;
	}
	/**
	 * Settings are written before the midlet reloads them, so the reload sees the new values.
	 */
	private void saveAndClose(){
		saveSettings();
		close();
		ALMidlet.instance.loadSettings();
	}
	/**
	 * Returns the index of the first header at or after start, or items.length if there is none.
	 */
	private int findGroupEnd(int start){
		for(int i=start;i<items.length;++i){
			if(itemFlags[i]==1)
				return i;
		}
		return items.length;
	}
	/**
	 * Returns one past the last header at or before end, or 0 if there is none.
	 */
	private int findGroupStart(int end){
		for(int i=end;i>=0;--i){
			if(itemFlags[i]==1)
				return i+1;
		}
		return 0;
	}
	private void close()	{
		isShowing = false;
		ALMidlet.instance.showHomeScreen();
	}

	/*
	* fills items whose textual representation are strings
	*/
	private void setItems(String items[],int itemFlags[],boolean[] checked){
		this.items=items;
		this.itemFlags=itemFlags;
		this.selectedItem=0;
		this.scrollOffset=0;
	    // Rows between the tab strip and the soft keys; e.g. screenHeight 320, smallFontHeight 12,
	    // topOffset 12 and rowHeight 20 give (320-12-20-12)/20 = 13.
	    this.visibleRows = (screenHeight-AppConstants.smallFontHeight-20-topOffset)/this.rowHeight;
		if(this.items!=null){
			// Index 0 is a header on every tab, so the selection starts on the first option.
			selectedItem=1;
			if(visibleRows>this.items.length){
				visibleRows=this.items.length;
			}
			this.checked=checked;
		}else
			this.visibleRows =-1;	
	}
	private void drawItems(Graphics g){
		int y = topOffset+16;
		if(items!=null){
			// The frame's bottom edge stops at the last row or the soft key bar, whichever is
			// higher.
			int y2 = y+(items.length*rowHeight)+rowHeight/2;
			if(y2>screenHeight-AppConstants.smallFontHeight)
				y2=screenHeight-AppConstants.smallFontHeight;

			g.setColor(0x4ac768);
			g.drawLine(2,topOffset+16+rowHeight/2,2,y2);
			g.drawLine(screenWidth-5,topOffset+16+rowHeight/2,screenWidth-5,y2);
			g.drawLine(2,y2,screenWidth-5,y2);

			g.setColor(0);
			// The highlight bar sits at the selected item's row within the visible window.
			g.fillRect(22,y+((selectedItem-scrollOffset)*rowHeight),screenWidth-28,rowHeight);
			int type=-1;
			g.setColor(0x4ac768);
			for(int i=0;i<visibleRows;++i){
				type=1;
				int x=20;
				
				// Options get a radio circle, filled when checked; headers get a line across the
				// frame and a boxed label instead.
				if(itemFlags[i+scrollOffset]==0){
					x=24;
					g.setColor(0xffffff);
					g.fillArc(6,y+(rowHeight/2)-6,12,12,0,360);
					g.setColor(0);
					g.drawArc(5,y+(rowHeight/2)-7,13,13,0,360);
					if(checked[i+scrollOffset])
						g.fillArc(9,y+(rowHeight/2)-3,6,6,0,360);

				}else{
					type=2;
					g.setColor(0x4ac768);
					g.drawLine(2,y+(rowHeight/2),screenWidth-5,y+(rowHeight/2));
					
					g.setColor(0x006600);
					g.fillRect(18,y+3,TextRenderer.measureText(items[i+scrollOffset],1)+4,AppConstants.fontHeight);

					g.setColor(0x4ac768);
					g.drawRect(18,y+2,TextRenderer.measureText(items[i+scrollOffset],1)+4,AppConstants.fontHeight+2);
				}
				if(i+scrollOffset==selectedItem)
					type=3;

				String label = items[i+scrollOffset];
	
				// A selected label that is too wide shows a window that advances one character per
				// paint and restarts at 0 after passing the end; other wide labels are cut at
				// findWrapIndex.
				if(scrolling && (i+scrollOffset)==selectedItem){
					textScrollPos=textScrollPos<label.length()?(textScrollPos+1):0;
					int end=findWrapIndex(label,screenWidth-35,1)+textScrollPos;
					if(end>label.length())
						end=label.length();
					label=label.substring(textScrollPos,end);
				}else{
					if(TextRenderer.measureText(label,1)>screenWidth-35){
						label=label.substring(0,findWrapIndex(label,screenWidth-35,1));
					}
				}
				TextRenderer.drawText(g,label,x,y+(rowHeight/2)-AppConstants.fontHeight/2,0,type);
				y+=rowHeight;
			}
		}else{
			TextRenderer.drawText(g,"Unknown",screenWidth/2,(screenHeight/2)-6,1,1);
		}
	}
	/*
	* Find what portion of the text can be accomodated in the give width using the font.
	*/
	private static int findWrapIndex(String text, int width,int font) {
		// Returns the length of the shortest prefix, from one character up, whose measured width
		// exceeds width, or the full length when no shorter prefix does.
		int wrapIndex = 0;
		boolean foundIndex = false;
		for (int index = 1; index < text.length(); ++index) {
			int count = TextRenderer.measureText(text.substring(0, index),font);
			if (count > width) {
				wrapIndex = index;
				foundIndex = true;
				break;
			}
		}
		if(!foundIndex)
			wrapIndex = text.length();
		return wrapIndex;
	}

	/**
	 * Moves the selection down one row, scrolling the window when it is on the last visible row,
	 * then recurses past headers unless it is on the last item. It also resets the label scroll
	 * and turns it on when the new label is wider than screenWidth - 35.
	 */
	private void moveDown(){
		if(visibleRows>0){
			textScrollPos=-1;
			scrolling = false;
			if((selectedItem-scrollOffset)<(visibleRows-1))
				++selectedItem;
			else if(selectedItem<(items.length-1)){
				++selectedItem;
				++scrollOffset;
			}
			if(itemFlags[selectedItem]==1 && selectedItem < (items.length-1))
				moveDown();
			if(TextRenderer.measureText(items[selectedItem],1)>screenWidth-35)
				scrolling=true;
		}
	}
	/**
	 * Mirrors moveDown, but landing on a header at index 0 steps down again. Example: selectedItem
	 * 1 with scrollOffset 0 moves to 0, a header, and moveDown brings it back to 1.
	 */
	private void moveUp(){
		if(visibleRows>0){
			scrolling = false;   
			textScrollPos=-1;           
			if(selectedItem>scrollOffset){
				if(selectedItem>0)
					--selectedItem;
			}
			else if(scrollOffset>0){
					--scrollOffset;
					--selectedItem;
			}
			if(itemFlags[selectedItem]==1 && selectedItem > 0){
				moveUp();
			}
			else if(itemFlags[selectedItem]==1 && selectedItem == 0)
				moveDown();
			if(TextRenderer.measureText(items[selectedItem],1)>screenWidth-35)
				scrolling=true;
		}
	}
	/**
	 * The loop runs at least once and exits after the pass in which isShowing is false; showNotify
	 * starts a new thread if this one has stopped.
	 */
	private void startRepaintThread()	{
		Thread repaintThread = new Thread()	{

			public final void run()	{
				// The loop ends once the screen is closed or hidden. It repaints every 200 ms while a
				// label scrolls and every second otherwise.
				do {
					if(scrolling){
						try	{
							sleep(200);
						} catch(InterruptedException e)	{
							e.printStackTrace();
						}
					}else{
						try	{
							sleep(1000);
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
					repaint();
					serviceRepaints();
				} while(isShowing);
			}
		};
		repaintThread.start();
	}

	private void nextTab(){
		if(selectedTab<tabNames.length-1){
			scrolling=false;
			selectedTab++;
			loadTabOptions(selectedTab);
		}
	}
	private void prevTab(){
		if(selectedTab>0){
			scrolling=false;
			selectedTab--;
			loadTabOptions(selectedTab);
		}
	}
	/**
	 * Any index other than 0 to 2 leaves the current items unchanged.
	 */
	private void loadTabOptions(int tabIndex){
		String[] items;
		int itemFlags[];
		boolean[] checked;
		if(tabIndex==0){ // calculation method
			items=new String[] {"Calculation Method","Muslim World League","Jafari","Karachi","ISNA","Makkah","Egypt","Typical","Juristic Method","Hanafi","Standard(Imams Shafi,Hanabili, and Maliki)"};
			itemFlags=new int[] {1,0,0,0,0,0,0,0,1,0,0};
			checked=calcOptions;
		}else if(tabIndex==1){ // athan alarm
			items=new String[] {"Athan","On","Off","Athan Alert","On","Off","Volume","Low","Medium","High"};
			itemFlags=new int[] {1,0,0,1,0,0,1,0,0,0};
			checked=athanOptions;
		}else if(tabIndex==2){ // time
			items=new String[] {"Day Light Savings","Off","On","Timings","MeccaPhone Based","Handset Time"};
			itemFlags=new int[] {1,0,0,1,0,0};
			checked=dstOptions;
		}else{
			return;
		}
		setItems(items,itemFlags,checked);
	}
	/*
	*	Loads settings from the RMS in Midlet
	*/
	private void loadSettings(){
		// With nothing saved, fixed defaults are checked: indexes 1 and 10 for calculation, 1, 4
		// and 8 for athan, and 1 and 4 for time.
		String saved=ALMidlet.getSaveDataRMS("SETTINGS");
		int ch;
		int index=0;
		if(saved==null){
			calcOptions[1]=true;
			calcOptions[10]=true;
			athanOptions[4]=true;
			athanOptions[1]=true;
			athanOptions[8]=true;
			dstOptions[1]=true;
			dstOptions[4]=true;
			return;
		}
		// Reads 27 characters in the order calculation, athan, time. A '1' sets an entry and
		// anything else leaves it false; a shorter string makes charAt throw.
		for(int i=0;i<calcOptions.length;++i){
			ch=saved.charAt(index)-'0';
			if(ch==1)
				calcOptions[i]=true;
			++index;
		}
		for(int i=0;i<athanOptions.length;++i){
			ch=saved.charAt(index)-'0';
			if(ch==1)
				athanOptions[i]=true;
			++index;
		}
		for(int i=0;i<dstOptions.length;++i){
			ch=saved.charAt(index)-'0';
			if(ch==1)
				dstOptions[i]=true;
			++index;
		}
	}
	/*
	*	Saves the settings to the RMS in Midlet.
	*/
	private void saveSettings(){
		// Appending the int 1 or 0 to the string writes one digit per entry, giving the
		// 27-character format that loadSettings reads.
		String set="";
		for(int i=0;i<calcOptions.length;++i){
			set = calcOptions[i]?(set+1):(set+0);
		}
		for(int i=0;i<athanOptions.length;++i){
			set=athanOptions[i]?(set+1):(set+0);
		}
		for(int i=0;i<dstOptions.length;++i){
			set=dstOptions[i]?(set+1):(set+0);
		}
		ALMidlet.SaveDataRMS("SETTINGS",set);
	}
		
	public final void hideNotify() {
		// Skipped while the app is paused. Otherwise, clearing isShowing ends the repaint loop and
		// the midlet saves the paused screen.
		if(isShowing && !AppConstants.paused)
		{
	            isShowing=false;
	            if(ALMidlet.instance!= null) ALMidlet.instance.savePausedScreen(); 
	    }		   
		

	}
    /**
     * Restarts the repaint thread only if hideNotify stopped it. On the first show, isShowing is
     * already true, so the constructor's thread keeps running alone.
     */
    public final void showNotify() {
    	 if(!isShowing)
    		 startRepaintThread();
    	 isShowing=true;
    }
}
