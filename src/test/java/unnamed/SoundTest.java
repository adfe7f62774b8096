package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	static void waitForSound(final MenuScreen screen, final int slot) throws Exception {
		Emulator.waitFor("slot " + slot + " playing", () -> screen.currentSound == slot
				&& screen.soundPlayer != null && screen.soundPlayer.getState() == Player.STARTED);
	}

	@Test
	public void menuAndLevelMusicThenSoundOff() throws Exception {
		MenuScreen screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.leftSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
		waitForSound(screen, 0);

		// sound off in Options stops the music, and back in the main menu nothing starts
		Emulator.choose(5);
		Emulator.waitForMenu(6);
		Emulator.choose(1);
		Emulator.waitFor("sound off", () -> !screen.soundEnabled);
		assertNull(screen.soundPlayer);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
		assertNull(screen.soundPlayer);

		// on again, then a challenge level of world 0 plays that world's music, slot 3
		Emulator.choose(5);
		Emulator.waitForMenu(6);
		Emulator.choose(1);
		waitForSound(screen, 0);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
		Emulator.choose(1);
		Emulator.waitForMenu(47);
		Emulator.fire();
		Emulator.waitFor("play", () -> screen.currentState() == 8);
		waitForSound(screen, 3);
	}
}
