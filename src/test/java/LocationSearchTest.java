/*
 * Exercises the country picker's search, whose form key 1 opens. OK filters the list by the typed
 * text, and Back keeps the last filter. Entering a country and going back returns to the country
 * list. Key -8 restores all 14 countries, and a search with no match leaves no items. Exit asks
 * before ending the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LocationSearchTest {
	private static void search(String text) {
		// '1' goes through as its character code.
		Emulator.press('1');
		ALMidlet.SearchForm form = Emulator.waitFor(ALMidlet.SearchForm.class);
		assertEquals("Enter your country", form.inputField.getLabel());
		form.inputField.setString(text);
		Emulator.command(form.okCommand);
	}

	@Test
	public void searchFiltersClearsAndBacksOut() {
		LocationPicker picker = Emulator.startBehindCheck(LocationPicker.class);
		assertEquals(14, picker.visibleItems.length);

		search("IN");
		Emulator.waitFor(LocationPicker.class);
		assertArrayEquals(new String[] { "INDIA", "INDONESIA" }, picker.visibleItems);

		Emulator.press('1');
		Emulator.command(Emulator.waitFor(ALMidlet.SearchForm.class).backCommand);
		Emulator.waitFor(LocationPicker.class);
		assertEquals("IN", picker.searchText);

		// Down then Select enters INDONESIA, whose only city is JAKARTA; Back returns to stage 0,
		// the country list.
		Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
		assertArrayEquals(new String[] { "JAKARTA" }, picker.visibleItems);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, picker.stage);
		assertEquals("Exit", picker.softKeys.softKeyLabels[2]);
		// The country list's cursor blinks from one thread, not one per list shown.
		Emulator.sleep(1100);
		// The blink thread is found by the runtime name of the picker's first anonymous class.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("LocationPicker$1")).count());

		search("U");
		Emulator.waitUntil(() -> "Clear".equals(picker.softKeys.softKeyLabels[2]));
		Emulator.press(-8);
		assertEquals(14, picker.visibleItems.length);
		assertEquals("Exit", picker.softKeys.softKeyLabels[2]);

		search("XY");
		Emulator.waitFor(LocationPicker.class);
		// With no country matching XY, visibleItems is null rather than empty, and Select stays on
		// the country list.
		assertNull(picker.visibleItems);
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(0, picker.stage);
		assertEquals("Clear", picker.softKeys.softKeyLabels[2]);
		// With a filter set, the right key deletes one character: XY becomes X, still with no
		// match. Emptying the text then brings back all 14 countries and the Exit label.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals("X", picker.searchText);
		assertNull(picker.visibleItems);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(14, picker.visibleItems.length);
		assertEquals("Exit", picker.softKeys.softKeyLabels[2]);

		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals("Do you want to exit the application?", String.join(" ", picker.popup.lines));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(picker.popup);
		assertSame(picker, Emulator.current());

		// Exit, then Yes on its popup, ends the MIDlet.
		Emulator.press(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
		assertNull(ALMidlet.instance);
	}
}
