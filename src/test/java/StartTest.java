/*
 * Started without startLoading, the MIDlet stays on the RegistrationCanvas with date status 1. Its
 * left soft key leaves that screen shown, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsExpiredScreenAndExitEndsTheMidlet() {
		Emulator.start();
		RegistrationCanvas expired = Emulator.waitFor(RegistrationCanvas.class);
		assertEquals(1, ALMidlet.getDateStatusOf(Emulator.midlet));
		assertEquals("Exit", expired.menu.softKeyLabels[2]);

		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(expired, Emulator.current());

		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(ALMidlet.instance);
	}
}
