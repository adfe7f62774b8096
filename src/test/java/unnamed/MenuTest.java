/*
 * Boots the MIDlet in the emulator, answers the sound prompt (menu 1) and the title (menu 3) to
 * reach the main menu (menu 5), then drives Help, About, Options and Exit by keys. It waits for
 * each menu number before checking the rows of the shown list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/**
	 * The first line of the row at index in the shown list.
	 */
	private static String row(MenuScreen screen, int index) {
		return new String(screen.activeMenu.getItems()[index][0]);
	}

	@Test
	public void bootsToTheMainMenuAndWorksItsMenus() throws Exception {
		final MenuScreen screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);

		// Help pages through its text with the down key, then About shows the JAD's properties.
		Emulator.choose(8);
		Emulator.waitForMenu(11);
		assertEquals(4, screen.activeMenu.getItems().length);
		Emulator.choose(0);
		Emulator.waitForMenu(12);
		assertTrue(screen.isFirstPage());
		assertFalse(screen.isLastPage());
		// press already sleeps 250 ms, so the page is checked without a wait.
		Emulator.down();
		assertFalse(screen.isFirstPage());
		Emulator.rightSoft();
		Emulator.waitForMenu(11);
		Emulator.choose(3);
		Emulator.waitForMenu(15);
		// The three lines come from the JAD that Emulator.start writes: name, version line,
		// vendor.
		String about = new String(screen.activeMenu.getItems()[0][0]) + new String(screen.activeMenu.getItems()[0][1])
				+ new String(screen.activeMenu.getItems()[0][2]);
		assertEquals("TowerVersion 1.0.0Tower Team", about);
		Emulator.rightSoft();
		Emulator.waitForMenu(11);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);

		// Options toggles sound and the extra option, and the labels follow.
		Emulator.choose(5);
		Emulator.waitForMenu(6);
		assertEquals("Sound: Off", row(screen, 0));
		// Sound starts off because menu 1 was answered No; fire toggles the highlighted row 0.
		Emulator.fire();
		Emulator.waitFor("sound on", () -> row(screen, 0).equals("Sound: On"));
		assertTrue(screen.soundEnabled);
		// Row id 5 here is the second row, whose label the wait reads.
		Emulator.choose(5);
		Emulator.waitFor("the extra option", () -> row(screen, 1).equals("Hints: On"));
		assertTrue(BaseScreen.extraOptionEnabled);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);

		// Exit asks, and Yes ends the MIDlet.
		Emulator.rightSoft();
		Emulator.waitForMenu(16);
		Emulator.leftSoft();
		// Ended means running is false and the bridge no longer reports the started MIDlet.
		Emulator.waitFor("the MIDlet to end", () -> !screen.running && MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
	}
}
