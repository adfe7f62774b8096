package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void bootsToTheMainMenuAndOpensHelp() throws Exception {
		MenuScreen screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.rightSoft();
		Emulator.waitFor("the title", () -> screen.currentMenu == 3);
		Emulator.fire();
		Emulator.waitForMenu(5);
		Emulator.choose(8);
		Emulator.waitForMenu(11);
		assertEquals(4, screen.activeMenu.getItems().length);
		Emulator.choose(0);
		Emulator.waitForMenu(12);
	}
}
