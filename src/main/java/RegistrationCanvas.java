/*
 * Shows a full-screen validity notice and runs a background registration check driven by soft
 * keys. keyPressed maps keys to internal codes: the right soft key exits unless a check is
 * running, and the left key or fire starts a check only while the left label reads "Yes". The
 * worker thread updates messageLines, busy and the soft-key labels, which paint draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RegistrationCanvas extends Canvas
{
  private int width, height;
  /**
   * Set while a request is in flight; exitIfIdle ignores the exit key until the worker thread
   * clears it.
   */
  public boolean busy = false;
  public MenuPanel menu = new MenuPanel();
  public String[] messageLines = null;

  public RegistrationCanvas()
  {
    setFullScreenMode(true);
    height = AppConstants.screenHeight;
    width = AppConstants.screenWidth;
    menu.setSoftKey("Exit", 2);
    messageLines = ALMidlet.instance.wrapText("This copy of MeccaPhone evalution period has been expired.",1, width - 20);
  }
  
  private void checkRegistration()
  {
      // The wait text is painted synchronously before the thread starts, so the screen updates
      // before the network call blocks.
      busy = true;
      messageLines = new String[1];
      messageLines[0] = "Please wait...";
      menu.setSoftKey("Cancel", 2);
      menu.setSoftKey("", 0);
      repaint();
      serviceRepaints();
      new Thread(){
          public final void run()
          {
              String s="http://203.0.113.10/000/gr/AKABgr8888000.ext?spid=YOUR_SP_ID&serviceid=YOUR_SERVICE_ID";
              String result;
              String msg = "http://203.0.113.10/000/gr/AKABgr8888000.ext?spid=YOUR_SP_ID&serviceid=YOUR_SERVICE_ID";
              UrlLoader.loadUrl(s);
              result = new String(UrlLoader.data);
              int number = 0;
              // A response containing a closing html tag leaves number at 0, so the failure branch
              // runs; otherwise msg becomes "30", which parses to 30 and takes the success branch.
              if (result.toLowerCase().indexOf("</html>") < 0)
              {
                  msg = "30";
                System.out.println("msg="+msg);
                try
                {
                  number = Integer.parseInt(msg);
                }
                catch (NumberFormatException ex)
                {
                  number = 0;
                }
              }
              if (number > 0)
              {
                  messageLines = ALMidlet.instance.wrapText(
                  "Your evalution period has been extended to " + msg + " days. Please restart the Application.", 1, widthOf(RegistrationCanvas.this) - 20);
                // On success, stores the day count and deletes the install-date record.
                ALMidlet.SaveDataRMS("VALIDITYDAYS", msg);
                ALMidlet.deleteRecordStore("INSTALLDATE");
                menu.setSoftKey("Exit", 2);
                menu.setSoftKey("", 0);
              }
              else
              {
                  messageLines = ALMidlet.instance.wrapText(
                        "Sorry registration failed. Try later? ",  1, widthOf(RegistrationCanvas.this) - 20);
                menu.setSoftKey("Yes", 0);
                menu.setSoftKey("No", 2);
              }
              busy = false;
              repaint();
              serviceRepaints();
          }
      }.start();
  }

  public final void paint(Graphics g)
  {
    g.setColor(26112);
    g.fillRect(0, 0, width, height);
    g.drawImage(ImageUtil.gradientImage, 0, 0, 20);
    TextRenderer.drawText(g, "Validity", 20, 1, 0, 3);
    int y,i;
    if (messageLines != null)
    {
      // Centres the lines vertically, clamped below the header image: with height 320, three lines
      // and font height 16, y = 160 - 24 = 136.
      y = height / 2 - messageLines.length * AppConstants.fontHeight / 2;
      if (y < ImageUtil.gradientImage.getHeight() + 2) {
        y = ImageUtil.gradientImage.getHeight() + 2;
      }
      for (i = 0; i < messageLines.length; i++) {
        TextRenderer.drawText(g, messageLines[i], 10, y + i * AppConstants.fontHeight, 0, 3);
      }
    }
    menu.paint(g);
  }

  private void exitIfIdle()
  {
    if (!busy) {
      ALMidlet.instance.destroyApp(true);
    }
  }

  public final void keyPressed(int i)
  {
    int j = getGameAction(i);
    if (AppConstants.isLeftSoftKey(i, j)) {
      i = 3081;
    }
    else if (AppConstants.isRightSoftKey(i, j)) {
      i = 3082;
    }
    else
    {
      // Game action 8 is Canvas.FIRE; for negative key codes other than 53 it maps to code 10, the
      // same path as the left soft key.
      if ((j == 8) && (i != 53) && (i < 0)) {
        i = 10;
      }
    }
    switch (i)
    {
    case 3082:
      exitIfIdle();
      break;
    case 3081:
    case 10:

      if ((menu.softKeyLabels[0] != null) && (menu.softKeyLabels[0].equals("Yes")))
        confirmRegistration();
      break;
    }
    repaint();
    serviceRepaints();
  }

  private void confirmRegistration()
  {
    checkRegistration();
  }

  public static int widthOf(RegistrationCanvas lm)
  {
    return lm.width;
  }
}
