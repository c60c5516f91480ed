/*
 * Draws a compass dial that is aimed by the sun rather than by magnetic north, and controls the
 * soft-key menu over it. The constructor pre-renders the dial and loads the needle images.
 * refresh(latLng) parses a "lat,lon,zone" string, computes the sun and moon azimuths, the moon's
 * age and its rise and set times into AppConstants, and starts the repaint thread. paint then
 * draws everything rotated by compassAngle, which is minus the sun's azimuth, with the sun pointer
 * fixed at the top, and animates the swing-in through dialOffset, markerOffset and phase. Key
 * events open the menu or popups, or hand control to screens on ALMidlet.instance.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QiblaCanvas extends Canvas {

	/**
	 * activateMenuItem acts on the index in this order, 0 for "Set Location" up to 7 for "Exit",
	 * so reordering these entries changes which action each entry runs.
	 */
	public String[] menuItems = { "Set Location", "Prayer Schedule",
			"Settings",
			"Play Athan", "Help", 
			"Disclaimer", "About Us", "Exit" };

	public int screenWidth = AppConstants.screenWidth;
	public int screenHeight = AppConstants.screenHeight;

	public Image dialImage = null;
	/**
	 * Slots 0 to 4 hold "/Images/dirN.png". Slot 5 holds the moon image for moonDay, scaled to
	 * 13x13 and reloaded by parseLocation. drawCompassNeedle's int argument picks the slot.
	 */
	public Image[] directionImages = new Image[6];

	public String statusText = "";

	public int moonDay = 0;
	public int dialOffset = 0;
	public int markerOffset = 0;
	/**
	 * Rotation in degrees, clockwise on screen, applied to the needles and the Qibla marker.
	 * parseLocation sets it to minus the sun's azimuth.
	 */
	public double compassAngle = 0;
	public double moonAzimuth = 0;
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * Animation stage: 0 while the needles swing in, 1 while the marker swings in, 2 once both
	 * have settled.
	 */
	public int phase = 0;
	/**
	 * Three x,y pairs of the small needle triangle at the top of the dial, filled by buildDial.
	 * needlePoints[0] is the dial's center x and also serves as the x of every rotated tip.
	 */
	public int[] needlePoints = new int[6];
	public Image qiblaImage = null;
	public Image pinsImage = null;
	public MenuPanel menu = new MenuPanel();
	public MessageDialog popup = null;
	/**
	 * Milliseconds the repaint thread sleeps between frames.
	 */
	public int frameDelay = 40;
	/**
	 * True while the repaint loop runs. refresh starts a thread only while this is false.
	 */
	public boolean running = false;
	public long lastUpdateTime = 0;
	/**
	 * Cleared before the canvas navigates away, so that the following hideNotify skips
	 * savePausedScreen.
	 */
	public boolean active = true;
	public boolean shownBefore = false;

	public QiblaCanvas() {
		this.setFullScreenMode(true);
		buildDial();
		initMenu();
		// These clock-derived offsets only apply until refresh sets the real starting offsets.
		dialOffset = (int) System.currentTimeMillis() % 20;
		markerOffset = (int) System.currentTimeMillis() % 40;
		compassAngle = System.currentTimeMillis() % 46;

		lastUpdateTime = System.currentTimeMillis();
	}

	private void initMenu() {
		resetSoftKeys();
		menu.setMenuItems(menuItems);
	}

	private void resetSoftKeys() {
		// Closes the top menu and restores the idle labels, "Menu" on slot 0 (left soft key) and
		// "Hide" on slot 2.
		menu.topMenuVisible = false;
		menu.setSoftKey("Menu", 0);
		menu.setSoftKey("Hide", 2);
	}

	// draw
	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (dialImage != null)
			g.drawImage(dialImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);

		if (ImageUtil.gradientImage != null)
			g.drawImage(ImageUtil.gradientImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);

		TextRenderer.drawText(g, statusText, 2, AppConstants.smallFontHeight
				/ 2 - AppConstants.fontHeight / 2, 0, 3);

		// Four needles 90 degrees apart using image slots 0 to 3. dialOffset is added only to
		// these, so they swing while the moon needle and the marker do not.
		for (int i = 0; i < 4; i++)
			drawCompassNeedle(g, dialOffset + compassAngle + 90 * i,
					screenWidth / 2, screenHeight / 2, i, 0xFF0000);

		// moonAzimuth is set in parseLocation, so this needle, with the moon image, points at the
		// moon.
		drawCompassNeedle(g, compassAngle + moonAzimuth, screenWidth / 2,
				screenHeight / 2, 5, 0x904040);
		// Drawn at angle 0 always, so the sun pointer stays straight up, toward the sun image
		// baked into the dial. Its tip sits at needlePoints[1] + 10.
		drawSunPointer(g, 0.0D, screenWidth / 2, screenHeight / 2,
				needlePoints[1] + 10, 0xFFEB38);

		// intro animation: the needles swing in before settling
       if (phase == 0)
			if (dialOffset < 0) {
				// Five degrees per frame. From -150 that takes 30 frames, about 1.2 s at a 40 ms
				// frameDelay plus drawing time.
				dialOffset += 5;
			}else {
				// The Qibla marker only starts moving once the needles have settled at offset 0.
				phase = 1;
				if(AppConstants.running)
				AppConstants.running=false;
			}
		
		// Bearing from the parsed location to the fixed qiblaLat/qiblaLon pair. Before the first
		// parse, latitude and longitude are 0.
		double qiblaAngle = computeQiblaBearing(
												latitude,
												longitude, 21.422482, 39.826213); 
		
		if (Double.isNaN(qiblaAngle))
			qiblaAngle = 0.0D;
		// The bearing is added to compassAngle, so the marker turns with the dial, and
		// markerOffset animates its swing-in.
		drawDialMarker(g, compassAngle + qiblaAngle + markerOffset, screenWidth / 2,
				screenHeight / 2, 0x00ff00);

		// Three degrees per frame. From -270 the marker needs 90 frames to stop being negative.
		if (phase == 1)
			if (markerOffset < 0)
				markerOffset += 3;
			else
				phase = 2;

		if (phase == 2)
			frameDelay = 40;

		// Pins are drawn over the needles so that the needle hubs are covered.
		if (pinsImage != null)
			g.drawImage(pinsImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);

		// The popup and the menu are drawn last so that they overlay the dial. A visible popup
		// replaces the menu bar.
		if (popup != null && popup.visible) {
			popup.drawDialog(g);
		} else {
			menu.paint(g);
		}
	}

	/**
	 * Each point is rotated about (centerX, centerY) by x' = x cos - y sin + cx(1 - cos) + cy sin,
	 * y' = x sin + y cos + cy(1 - cos) - cx sin. Because screen y grows downward, a positive angle
	 * turns clockwise: at 90 degrees a point straight above the center moves straight to its
	 * right.
	 */
	private void drawDialMarker(Graphics g, double angleDeg,
			int centerX, int centerY, int color) {
		
		double ang = Math.toRadians(angleDeg % 360.0);
		int height;
		// Uses the same dial-size rule as buildDial, so the marker tracks the dial's size.
		if (screenWidth >= screenHeight) {
			height = screenHeight - AppConstants.smallFontHeight * 2;
		} else {
			height = screenWidth;
		}
		// The marker sits 27 px inside the dial's outer edge. For example, a height of 240 gives
		// radius 93, so the image center is 93 px from the center before rotation.
		int radius = (height - 54) / 2;
		
		int mx = (int) (needlePoints[0] * Math.cos(ang) - (centerY - radius) * Math
				.sin(ang) + centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int my = (int) (needlePoints[0] * Math.sin(ang) + (centerY - radius)
				* Math.cos(ang) + centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));
		
		if(qiblaImage != null)
			g.drawImage(qiblaImage,  mx, my, Graphics.HCENTER | Graphics.VCENTER);
		
		// The triangle tip is 6 px nearer the center than the image. Its 8 px wide base lies 8 px
		// above the center.
		int tx = (int) (needlePoints[0] * Math.cos(ang) - (centerY - radius + 6)
				* Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int ty = (int) (needlePoints[0] * Math.sin(ang) + (centerY - radius + 6)
				* Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));

		int bx = (int) ((centerX - 4) * Math.cos(ang) - (centerY - 8) * Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int by = (int) ((centerX - 4) * Math.sin(ang) + (centerY - 8) * Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));

		int cx1 = (int) ((centerX + 4) * Math.cos(ang) - (centerY - 8) * Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int cy1 = (int) ((centerX + 4) * Math.sin(ang) + (centerY - 8) * Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));

		g.setColor(color);
		g.fillTriangle(tx, ty, bx, by, cx1, cy1);

	}

	/**
	 * Initial great-circle bearing, with y = sin(dLon)cos(lat2) and x = cos(lat1)sin(lat2) -
	 * sin(lat1)cos(lat2)cos(dLon), measured clockwise from north.
	 */
	private static double computeQiblaBearing(double lat, double lon,
			double qiblaLat, double qiblaLon) {
		
		double lat1 = Math.toRadians(lat);
		double lon1 = Math.toRadians(lon);
		double lat2 = Math.toRadians(qiblaLat);
		double lon2 = Math.toRadians(qiblaLon);
		double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
		double brng = TrigMath.atan2(y, x);		

		brng = Math.toDegrees(brng);
		// atan2 gives -180 to 180. Adding 360 and taking the remainder maps the result to 0 up to
		// 360, so -90 becomes 270.
		brng = (brng + 360) % 360;
		return brng;
	}

	/**
	 * Rotates all points with the same about-center formula as drawDialMarker. The small triangle
	 * comes from needlePoints, and the long needle runs from 34 px below that tip down to a base 8
	 * px above the center.
	 */
	private void drawCompassNeedle(Graphics g, double angleDeg, int centerX, int centerY,
			int ang, int color) {

		double ang1 = Math.toRadians(angleDeg % 360.0);
		int x1 = (int) (needlePoints[0] * Math.cos(ang1) - needlePoints[1]
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int y1 = (int) (needlePoints[0] * Math.sin(ang1) + needlePoints[1]
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		int x2 = (int) (needlePoints[2] * Math.cos(ang1) - needlePoints[3]
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int y2 = (int) (needlePoints[2] * Math.sin(ang1) + needlePoints[3]
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		int x3 = (int) (needlePoints[4] * Math.cos(ang1) - needlePoints[5]
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int y3 = (int) (needlePoints[4] * Math.sin(ang1) + needlePoints[5]
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		// The direction image is centered 26 px below the small triangle's top, between the two
		// triangles.
		int dx = (int) (needlePoints[0] * Math.cos(ang1) - (needlePoints[1] + 26) * Math
				.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int dy = (int) (needlePoints[0] * Math.sin(ang1) + (needlePoints[1] + 26)
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		int tx = (int) (needlePoints[0] * Math.cos(ang1) - (needlePoints[1] + 34)
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int ty = (int) (needlePoints[0] * Math.sin(ang1) + (needlePoints[1] + 34)
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		int bx = (int) ((centerX - 4) * Math.cos(ang1) - (centerY - 8)
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int by = (int) ((centerX - 4) * Math.sin(ang1) + (centerY - 8)
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		int cx1 = (int) ((centerX + 4) * Math.cos(ang1) - (centerY - 8)
				* Math.sin(ang1)
				+ centerX * (1 - Math.cos(ang1)) + centerY * Math.sin(ang1));

		int cy1 = (int) ((centerX + 4) * Math.sin(ang1) + (centerY - 8)
				* Math.cos(ang1)
				+ centerY * (1 - Math.cos(ang1)) - centerX * Math.sin(ang1));

		g.setColor(color);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.fillTriangle(tx, ty, bx, by, cx1, cy1);

		g.drawImage(directionImages[ang], dx, dy, Graphics.HCENTER
				| Graphics.VCENTER);

		// The line from the long tip to the center visually joins the needle to the hub.
		g.drawLine(tx, ty, centerX, centerY);
	}

	/**
	 * Renders the static dial once into a screen-sized image that paint then blits, and sets
	 * needlePoints from the dial's outer radius.
	 */
	private void buildDial() {
		Image dialImage1 = Image.createImage(screenWidth, screenHeight);
		Graphics g = dialImage1.getGraphics();
		g.setColor(0x017900);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int diameter;
		if (screenWidth >= screenHeight)
			diameter = screenHeight - AppConstants.smallFontHeight * 2;
		else
			diameter = screenWidth;
		int radius = diameter / 2;
		Image sunImage = null;

		// Loading stops at the first IOException, so any images after the failing one stay null.
		try {
			sunImage = Image.createImage("/Images/sun.png");
			qiblaImage = Image.createImage("/Images/qibla-large.png");
			pinsImage = Image.createImage("/Images/pins.png");
			
			for (int i = 0; i < 6; i++) {
				if (i != 5) {
					directionImages[i] = Image.createImage("/Images/dir" + i
							+ ".png");
				} else {
					directionImages[5] = Image.createImage("/Images/moon"
							+ moonDay + ".png");
					directionImages[5] = ImageUtil
							.scaleImage(directionImages[5], 13, 13);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		g.drawImage(sunImage, screenWidth / 2, screenHeight / 2 - radius - 2,
				Graphics.HCENTER | Graphics.BOTTOM);
		// needlePoints is computed from the outer radius before the ring loop shrinks radius. With
		// char_height 10 and needle_h 6, the tip is 4 px and the base 16 px inside the edge.
		int char_height = 10, needle_w = 6, needle_h = 6;
		int i = 0;
		needlePoints[0] = screenWidth / 2;
		needlePoints[1] = centerY - radius + char_height - needle_h;
		needlePoints[2] = screenWidth / 2 - needle_w;
		needlePoints[3] = centerY - radius + char_height + needle_h;
		needlePoints[4] = screenWidth / 2 + needle_w;
		needlePoints[5] = centerY - radius + char_height + needle_h;

		// 20 concentric rings, black at the outer and inner edge
		for (int j = 0; j < 20; j++) {
			// The inner rings shade from (245,140,53) at j = 1 to (245,225,223) at j = 18.
			// Diameter shrinks 2 px per ring, so a 240 px dial ends with a 200 px white face.
			if (j == 0 || j == 20 - 1)
				g.setColor(0x000000);
			else
				g.setColor(245, 135 + j * 5, 43 + j * 10);
			g.drawArc(centerX - radius, centerY - radius, diameter, diameter,
					0, 360);
			diameter -= 2;
			radius = diameter / 2;
		}
		g.setColor(0xffffff);
		g.fillArc(centerX - radius, centerY - radius, diameter, diameter, 0, 360);

		// Dotted crosshairs through the white face.
		g.setColor(0x929292);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(centerX, centerY - radius, centerX, centerY + radius);
		g.drawLine(centerX - radius, centerY, centerX + radius, centerY);
		// Bakes a yellow needle at angle 0 with image slot 4 into the static dial. It stays fixed
		// under the rotating needles.
		drawCompassNeedle(g, 0.0, screenWidth / 2, screenHeight / 2, 4, 0xffff00);
		
		dialImage = dialImage1;
	}

	public final void refresh(String latLng) {
		// Negative starting offsets, which paint raises every frame, give the swing-in animation.
		// A clock-derived jitter varies the start on each refresh.
		dialOffset = -150 - ((int) System.currentTimeMillis() % 6 * 5);
        markerOffset = -270 - ((int) System.currentTimeMillis() % 30 * 3);
        
		// Resetting phase to 0 restarts the animation from the needles.
		phase = 0;
		compassAngle = 0.0D;
		latitude = 0;
		longitude = 0;
		
		// parseLocation overwrites compassAngle, latitude and longitude, and resets
		// lastUpdateTime.
		parseLocation(latLng);
		if (running == false)
			startRepaintThread();
	}

	/**
	 * The repaint loop runs until running is set false. It repaints once per frameDelay and
	 * refreshes the location data every 20 minutes.
	 */
	private void startRepaintThread() {
		Thread t = new Thread() {
			// repeatedly repaints the screen
			public final void run() {
				running = true;
				while (running) {
					try {
						// An interrupt only skips the rest of the sleep. The loop keeps running.
						Thread.sleep(frameDelay);
					} catch (InterruptedException ex) {
						ex.printStackTrace();

					}
					// request repaint
					repaint();
					// Synchronize state that may have changed
					serviceRepaints();
					
					// recompute after 20 minutes
					if (System.currentTimeMillis() - lastUpdateTime > 1200000L){	
						// refresh resets lastUpdateTime through parseLocation, so the 1,200,000 ms
						// interval restarts. Because running is already true here, no second
						// thread is started.
						refresh(AppConstants.latLng);					
					}			
				}
				
				running = false;
			}
		};

		t.start(); // starts thread
	}

	// handle user input
	public final void keyPressed(int keyCode) {
		// Maps the left soft key to 3081, the right to 3082, and a negative FIRE code other than
		// KEY_NUM5 to 10, so that the switch below handles one code per action.
		int gameAction = getGameAction(keyCode);
		if (AppConstants.isLeftSoftKey(keyCode, gameAction)) {
			keyCode = 3081;
		} else if (AppConstants.isRightSoftKey(keyCode, gameAction)) {
			keyCode = 3082;
		} else if (gameAction == FIRE && keyCode != Canvas.KEY_NUM5
				&& keyCode < 0) {
			keyCode = 10;
		}

		// While the menu is open, navigation keys go to the menu first. If it consumes the key,
		// the select and soft-key handling is skipped.
		if (menu.topMenuVisible == true) {
			if (menu.handleKey(gameAction)) {

				repaint();
				serviceRepaints();
				return;
			}
		}
		switch (keyCode) {
		case 10:
			if (menu.topMenuVisible == true) {
				activateMenuItem();
			}
			break;
		case 3081:
			handleFire();
			break;
		case 3082:
			handleBack();
			break;

		}

		repaint();
		serviceRepaints();
	}

	public final void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (AppConstants.isLeftSoftKey(keyCode, gameAction))
			keyCode = 3081;
		else if (AppConstants.isRightSoftKey(keyCode, gameAction))
			keyCode = 3082;
		else if (gameAction == FIRE && keyCode != Canvas.KEY_NUM5
				&& keyCode < 0)
			keyCode = 10;

		// Repeats of select, the soft keys and -8 are ignored so that holding them does not
		// trigger an action again. Other held keys are repeated as presses, which lets navigation
		// scroll.
		switch (keyCode) {
		case 10: // fall through
		case 3081:
		case 3082:
		case -8:
			break;
		default:
			keyPressed(keyCode);
			;
		}
	}

	private void activateMenuItem() {
		// Reads the selection before resetSoftKeys closes the menu.
		int menuId = menu.selectedIndex;
		resetSoftKeys();
		// Items that leave this screen clear active first so that hideNotify does not save it as
		// paused.
		if(menuId == 0) {
			active = false;
          	ALMidlet.instance.saveCurrentScreen();
          	ALMidlet.instance.showLocationScreen();
		}else if(menuId == 1) {
			active = false;
          	ALMidlet.instance.showPrayerScreen();
		} else if (menuId == 2) { 
			active = false;
          	ALMidlet.instance.saveCurrentScreen();
        	ALMidlet.instance.showSettingsScreen();        	
        } else if (menuId == 3) {
        	active = false;
      		ALMidlet.instance.prayerScreen.playMakkahSound();
        } else if (menuId == 4) {
        	String msgText = "To get the direction of Mecca, place the handset flat on surface, rotate it in such a way that the yellow dot (indicating sun) is aligned with the direction of Sun. At the time of night, same process is to be followed by aligning the white dot (indicating moon) with the direction of Moon. Once aligned the needle with the Kaaba image points to the direction of Mecca."; 
        	openInfoPopup(msgText, "Help");
		} else if (menuId == 5) {
			active = false;
        	ALMidlet.instance.showInfoScreen();
        } else if (menuId == 6) {
        	String msgText = "MeccaPhone|Version: 1.0|Release: 1.0|Published By:|  Example Publisher Ltd.|Enquiries:|support@publisher.example"; 
        	openInfoPopup(msgText, "About Us");
        } else if (menuId == 7) { 
        	// Relabeling the buttons "Yes"/"No" is what lets handleFire recognise this popup as
        	// the exit confirmation.
        	openInfoPopup("Do you want to exit the application?", "Exit");
        	popup.buttons.setSoftKey("Yes", 0);
			popup.buttons.setSoftKey("No", 2);
        }
	}
	
	 /**
	  * Replaces any current popup. paint shows it in place of the menu until a soft key clears it.
	  */
	 private void openInfoPopup(String msgText, String headingText) {
     	popup = new MessageDialog(msgText, headingText);        			
	    popup.visible = true;
     }



	/**
	 * The left soft key either closes a popup, which exits the app only if its left label is
	 * "Yes", or opens the menu, or activates the selected item when the menu is already open.
	 */
	private void handleFire() {
		if (popup != null && popup.visible) {
			if ("Yes".equals(popup.buttons.softKeyLabels[0])) {
				ALMidlet.instance.destroyApp(true);
			}
			popup.visible = false;
			popup = null;
			return;
		}

		if (menu.topMenuVisible == false) {
			menu.topMenuVisible = true;
			menu.setSoftKey("Select", 0);
			menu.setSoftKey("Back", 2);
		} else {
			activateMenuItem();
		}
	}

	/**
	 * The right soft key closes a popup first, otherwise closes the open menu, and only when
	 * neither is showing saves the screen and asks the midlet to leave.
	 */
	private void handleBack() {
		if (popup != null && popup.visible) { 
			popup.visible = false;
			popup = null;
			return;
		} else if (menu.topMenuVisible == false) { 
			ALMidlet.instance.savePausedScreen(); 
			ALMidlet.instance.exitIfStillShown(); 		
		} else { 
			resetSoftKeys(); 
		}
	}

	private void parseLocation(String latLng) {
		double riseSetOffset, zoneOffset;
		// Expects "lat,lon,zone" where zone contains ':' and "GMT" followed by a signed offset.
		// Too few fields throw here.
		String[] fields = AppConstants.splitString(latLng, ",", Integer.MAX_VALUE);
		// latitude and longitude are stored before the zone is parsed, so a malformed zone still
		// leaves valid coordinates.
		latitude = Double.parseDouble(fields[0]);
		longitude = Double.parseDouble(fields[1]);

		String zone = fields[2];
		String[] zoneParts = AppConstants.splitString(zone, ":", Integer.MAX_VALUE);
		// Pads the minutes after ':' to two digits. "GMT+5:3" becomes "GMT+5:30", and an empty
		// minute part becomes "00".
		if (zoneParts[1].length() < 2) {
			if (zoneParts[1].length() == 1)
				zoneParts[1] = zoneParts[1] + "0";
			else
				zoneParts[1] = "00";
		}
		AppConstants.timeZoneId = zoneParts[0] + ":" + zoneParts[1];

		AppConstants.latitude = latitude;
		AppConstants.longitude = longitude;

		String[] gmtParts = AppConstants.splitString(zone, "GMT", Integer.MAX_VALUE);
		// The text after "GMT" has ':' turned into '.', so "+05:30" becomes "+05.30" for the
		// number parsing below.
		String offsetText = gmtParts[1].replace(':','.');
		boolean plus = true;
		try {
			// With no '+' present, indexing or parsing fails, and the catch retries the same steps
			// with '-'.
			String[] signParts = AppConstants.splitString(offsetText, "+", Integer.MAX_VALUE);
			String offsetHm = signParts[1];

		        String[] hourMinute =  AppConstants.splitString(offsetHm, ".", Integer.MAX_VALUE);
		        // a lone "3" is a half hour
		        if(Double.parseDouble(hourMinute[1]) == 3 )
		          hourMinute[1] = "30";

		         // Minutes are sixtieths of an hour: "05.30" gives 5.5 hours, "05.45" 5.75, "05.00" 5.0.
		         AppConstants.utcOffset = Double.parseDouble(hourMinute[0])+ Double.parseDouble(hourMinute[1])/60 ;
				
		        // The h.mm form ("05.30" as 5.3) only builds the daylight-saving timeZoneId below.
		        riseSetOffset = Double.parseDouble(offsetHm); 
				// zoneOffset keeps the h.mm form, used only for the daylight-saving timeZoneId.
				zoneOffset = Double.parseDouble(offsetHm); 
				plus =true;   		
		} catch (Exception e) { 
			try { 
				String[] signParts = AppConstants.splitString(offsetText, "-",Integer.MAX_VALUE);
				String offsetHm = signParts[1];
                   
				 String[] hourMinute =  AppConstants.splitString(offsetHm, ".", Integer.MAX_VALUE);
			        if(Double.parseDouble(hourMinute[1]) == 3 )
			          hourMinute[1] = "30";

			         // The sign is applied after the minutes are added, so "-03.30" gives -(3 +
			         // 30/60) = -3.5.
			         AppConstants.utcOffset = (-1)*(Double.parseDouble(hourMinute[0])+ Double.parseDouble(hourMinute[1])/60);    
			
				 riseSetOffset = (-1) * Double.parseDouble(offsetHm);
				zoneOffset = (-1) * Double.parseDouble(offsetHm);		
				plus = false;
			} catch (Exception e1) { 
				// If neither sign parses, both offsets fall back to 0.
				riseSetOffset = 0; 
				zoneOffset = 0; 
			} 
		}

		// cal is built from timeZoneId before the daylight-saving change below, and is only used
		// for the rise/set date.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(AppConstants.timeZoneId));
		 
	    cal.setTime(new Date());

		// daylight saving time adds one hour
		if (AppConstants.daylightSavingOff == 0) {
			
			// For example 5.0 becomes 6.0, and timeZoneId becomes "GMT+6:00". For a negative offset
			// the sign comes from the number itself, e.g. "GMT-4:00".
			zoneOffset +=1.00;
		
			// Applied to the hour value, so 5.5 becomes 6.5.
			AppConstants.utcOffset +=1.00;
			
			AppConstants.timeZoneId = (plus == true )?"GMT+"+Double.toString(zoneOffset).replace('.', ':')+"0":"GMT"+Double.toString(zoneOffset).replace('.', ':')+"0";
		}
		
		// The calculations take the hours in utcOffset, daylight saving included.
		riseSetOffset = zoneOffset = AppConstants.utcOffset;
		
	    Calendar calSolarAngle = null;
	    
      // With locationTime 1, the date and time fields are read in UTC and passed with a zero
      // offset. Otherwise they come from the device's default zone together with the location's
      // utcOffset.
      if(AppConstants.locationTime == 1){    
	    calSolarAngle = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    zoneOffset = 0;
      }else {
	    calSolarAngle = Calendar.getInstance(TimeZone.getDefault());
	  }
	    
	  calSolarAngle.setTime(new Date());

			   	AstroCalc astro = new AstroCalc();
		       double moonAzimuth= astro.getMoonAzimuth(latitude, longitude,calSolarAngle.get(Calendar.DAY_OF_MONTH) ,calSolarAngle.get(Calendar.MONTH) + 1,calSolarAngle.get(Calendar.YEAR), calSolarAngle.get(Calendar.HOUR_OF_DAY),calSolarAngle.get(Calendar.MINUTE), calSolarAngle.get(Calendar.SECOND), zoneOffset);
		       double sunAzimuth= astro.getSunAzimuth(latitude, longitude,calSolarAngle.get(Calendar.DAY_OF_MONTH) ,calSolarAngle.get(Calendar.MONTH) + 1,calSolarAngle.get(Calendar.YEAR), calSolarAngle.get(Calendar.HOUR_OF_DAY),calSolarAngle.get(Calendar.MINUTE), calSolarAngle.get(Calendar.SECOND), zoneOffset);
		 
		     JulianDay jModel = new JulianDay();
		     double moonAge = jModel.getMoonAge(calSolarAngle.get(Calendar.YEAR), calSolarAngle.get(Calendar.MONTH) + 1,calSolarAngle.get(Calendar.DAY_OF_MONTH) ,  calSolarAngle.get(Calendar.HOUR_OF_DAY),calSolarAngle.get(Calendar.MINUTE), calSolarAngle.get(Calendar.SECOND));		     
		     // The fractional part of the age decides rounding. An age of 12.7 gives 12.7 % 12 =
		     // 0.7, so ageDays becomes 13.
		     double ageFraction=moonAge % (int)moonAge;		     
		     int ageDays= (int)Math.floor(moonAge);		     
		     // round to the nearest whole day
		     if(ageFraction>0.5) 	ageDays+=1;
		    	moonDay = ageDays;
	            
		     	MoonRiseSet mMoonRiseSet = new MoonRiseSet();
			    // Rise and set times are computed for the date in the location's zone, not the
			    // solar calendar's zone.
			    double julianDay = MoonRiseSet.toJulianDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

			    double riseSet[] =mMoonRiseSet.computeRiseSetTimes(julianDay,riseSetOffset,latitude,longitude);

			// riseSet holds rise hour, rise minute, set hour and set minute as doubles. Splitting
			// their text at '.' keeps the whole part, so 6.0 yields "6".
			String riseHour[]= AppConstants.splitString(Double.toString(riseSet[0]).trim(), ".", Integer.MAX_VALUE);
			String riseMinute[]=AppConstants.splitString(Double.toString(riseSet[1]).trim(), ".", Integer.MAX_VALUE);
			String setHour[]= AppConstants.splitString(Double.toString(riseSet[2]).trim(), ".", Integer.MAX_VALUE);
			String setMinute[]=AppConstants.splitString(Double.toString(riseSet[3]).trim(), ".", Integer.MAX_VALUE);
	
			String[] times = {riseHour[0],riseMinute[0],setHour[0],setMinute[0]};

			// pad to two digits
			for (int j = 0; j < times.length; j++) {
			 // Pads single digits, so {6.0, 5.0, 18.0, 42.0} becomes "06:05" and "18:42".
			 if(Integer.parseInt(times[j]) < 10)
				 times[j] =  "0"+times[j];
			}

			// moonRiseText holds the moon's rise h:m and moonSetText its set h:m.
			AppConstants.moonRiseText = times[0] + ":" + times[1];
			AppConstants.moonSetText = times[2] + ":" + times[3];
		 
			// Capped so that the resource name stays in the range moon0 to moon30.
			if(moonDay >30) {
				moonDay=30;
			}
			System.out.println(moonDay);
			 try {
				 // On an IOException, slot 5 keeps the previous moon image and moonImagePath is
				 // left unchanged.
				 directionImages[5] = Image.createImage("/Images/moon"
							+ moonDay + ".png");
				 directionImages[5] = ImageUtil.scaleImage(directionImages[5], 13, 13);
				 AppConstants.moonImagePath = "/Images/moon"+moonDay+".png";
				
			 } catch (IOException e) {
				 e.printStackTrace();
			 } 
		   
		   // Azimuths outside 0 to 360, or NaN, are drawn at 0.
		   if(sunAzimuth > 360 || sunAzimuth < 0 || Double.isNaN(sunAzimuth)) {
				sunAzimuth = 0;
			}
			if(moonAzimuth > 360 || moonAzimuth < 0 || Double.isNaN(moonAzimuth)) {
				moonAzimuth = 0;
			}
			
			// With the sun pointer fixed at the top, minus the sun's azimuth turns the dial so
			// that a bearing B is drawn B - sunAzimuth degrees clockwise from the sun.
			compassAngle = -sunAzimuth;
			this.moonAzimuth = moonAzimuth;
		    // Restarts the repaint thread's 20-minute timer.
		    lastUpdateTime = System.currentTimeMillis();
	}
	
	/**
	 * Uses the same about-center rotation as the needles. The tip is at (needlePoints[0],
	 * needleSize) and the base is 8 px wide, 8 px above the center.
	 */
	private void drawSunPointer(Graphics g, double angleDeg, int centerX,
			int centerY, int needleSize, int color) {
		double ang = Math.toRadians(angleDeg % 360.0);
		int bx = (int) ((centerX - 4) * Math.cos(ang) - (centerY - 8)
				* Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int by = (int) ((centerX - 4) * Math.sin(ang) + (centerY - 8)
				* Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));
		int cx = (int) ((centerX + 4) * Math.cos(ang) - (centerY - 8)
				* Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int cy = (int) ((centerX + 4) * Math.sin(ang) + (centerY - 8)
				* Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));
		int tx = (int) (needlePoints[0] * Math.cos(ang) - needleSize
				* Math.sin(ang)
				+ centerX * (1 - Math.cos(ang)) + centerY * Math.sin(ang));
		int ty = (int) (needlePoints[0] * Math.sin(ang) + needleSize
				* Math.cos(ang)
				+ centerY * (1 - Math.cos(ang)) - centerX * Math.sin(ang));

		g.setColor(color);
		g.fillTriangle(tx, ty, bx, by, cx, cy);
		g.drawLine(tx, ty, centerX, centerY);
	}
	  

	/**
	 * Saves the paused screen once per hide. Later calls do nothing until showNotify sets active
	 * again, and nothing is saved while AppConstants.paused is set.
	 */
	public final void hideNotify() {
		if (active && !AppConstants.paused) {
			active = false;
			if(ALMidlet.instance != null)
			ALMidlet.instance.savePausedScreen();
		}
		repaint();
	}

	public final void showNotify() {
		// The first show skips refresh. Every later show recomputes from AppConstants.latLng.
		if (shownBefore) {
			
			refresh(AppConstants.latLng);
		}

		// Setting active again lets the next hideNotify save the paused screen.
		shownBefore = true;
		active = true;
	}

}
