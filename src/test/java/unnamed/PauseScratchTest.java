package unnamed;

import org.junit.Test;

public class PauseScratchTest {
	@Test
	public void scratch() throws Exception {
		final MenuScreen screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		Emulator.press('2');
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		Emulator.rightSoft();
		Emulator.waitFor("play", () -> screen.currentState() == 8);
		System.out.println("level " + screen.currentLevel);
		for (char c : "#3738".toCharArray()) Emulator.press(c);
		for (int i = 0; i < 40; i++) {
			System.out.println("t" + i + " state " + screen.currentState() + " level " + screen.currentLevel + " skip " + screen.skipLevel + " game " + screen.state);
			Thread.sleep(250);
		}
	}
}
