/*
 * Checks the disclaimer shown over the picker. Every wrapped line must fit a 156-pixel bound, and
 * the lines must rejoin to the full text apart from spaces. Scrolling must clamp at both ends, and
 * the right soft key must return to the picker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class DisclaimerTest {
	@Test(timeout = 30000)
	public void disclaimerWrapsScrollsToItsLastLineAndOkGoesOn() {
		LocationPicker picker = Emulator.startBehindCheck(LocationPicker.class);
		DisclaimerCanvas disclaimer = new DisclaimerCanvas(false);
		Display.getDisplay(Emulator.midlet).setCurrent(disclaimer);
		Emulator.waitFor(DisclaimerCanvas.class);

		for (int i = 0; i < disclaimer.lines.length; i++) {
			// 176 - 20 is the same bound that wrapText is given below, measured with font 1.
			assertTrue(disclaimer.lines[i], TextRenderer.measureText(disclaimer.lines[i], 1) < 176 - 20);
		}
		// Comparing without spaces lets wrapping drop or keep the spaces at its breaks.
		assertEquals(disclaimer.disclaimerText.replace(" ", ""), String.join("", disclaimer.lines).replace(" ", ""));
		assertTrue(disclaimer.scrollable);

		// A word wider than a line, after a space, is split over the next lines.
		String word = "Supercalifragilisticexpialidocious";
		String[] wrapped = Emulator.midlet.wrapText("The " + word, 1, 176 - 20);
		assertEquals("The", wrapped[0]);
		assertEquals(word, String.join("", wrapped).substring(3));

		// One Down per line is more than enough; scrollPos must stop at lines.length -
		// visibleLines, where the last line sits at the bottom.
		for (int i = 0; i < disclaimer.lines.length; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(disclaimer.lines.length - disclaimer.visibleLines, disclaimer.scrollPos);
		Emulator.press(Emulator.UP);
		assertEquals(disclaimer.lines.length - disclaimer.visibleLines - 1, disclaimer.scrollPos);
		for (int i = 0; i < disclaimer.lines.length; i++) {
			Emulator.press(Emulator.UP);
		}
		assertEquals(0, disclaimer.scrollPos);

		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(picker, Emulator.waitFor(LocationPicker.class));
	}
}
