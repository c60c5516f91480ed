/*
 * Simulates an incoming call over the compass. hideNotify records the compass in
 * pausedDisplayable, and startApp shows it again. Its right soft key then ends the MIDlet.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ResumeTest {
	@Test
	public void aCompassHiddenByAnInterruptionIsShownOnResumeAndHideEnds() {
		Emulator.startBehindCheck(LocationPicker.class);
		QiblaCanvas compass = Emulator.pick("UAE", "DUBAI");

		// An incoming call: the handset hides the compass and shows its own screen.
		compass.hideNotify();
		Display.getDisplay(Emulator.midlet).setCurrent(new Form("Incoming call"));
		Emulator.waitFor(Form.class);
		assertSame(compass, Emulator.midlet.pausedDisplayable);

		// Called directly, as the platform would call it on resuming.
		Emulator.midlet.startApp();
		assertSame(compass, Emulator.waitFor(QiblaCanvas.class));

		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitUntil(() -> ALMidlet.instance == null);
		assertNull(ALMidlet.instance);
	}
}
