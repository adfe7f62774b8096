/*
 * Plays five scenarios on one emulated MIDlet, booted once to the main menu. Name order is fixed
 * because each scenario starts where the last one left the screen, and e continues the game that d
 * saves. Keys are sent as Canvas key codes; state and board fields are read or set directly to
 * force cases.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	static MenuScreen screen;

	/**
	 * The text at column of the row at index in the shown list.
	 */
	private static String row(int index, int column) {
		return new String(screen.activeMenu.getItems()[index][column]);
	}

	/** From the main menu: a new game named "a", with or without the tutorial, up to play. */
	private static void newGame(boolean tutorial) throws Exception {
		Emulator.waitForMenu(5);
		Emulator.choose(2);
		if (screen.currentMenu == 18) {
			Emulator.leftSoft();
		}
		Emulator.waitForMenu(19);
		// The char '2' is key code 50, which equals Canvas.KEY_NUM2.
		Emulator.press('2');
		Emulator.waitFor("the name", () -> screen.userInput.length > 0);
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		if (tutorial) {
			Emulator.leftSoft();
		} else {
			Emulator.rightSoft();
		}
		Emulator.waitFor("play", () -> screen.currentState() == 8);
	}

	/**
	 * Each char is its own key code: '#' is KEY_POUND (35) and the digits are KEY_NUM0 to
	 * KEY_NUM9.
	 */
	private static void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			Emulator.press(c);
		}
	}

	/**
	 * The right soft key opens the pause menu 39, whose row id 3 returns to menu 5.
	 */
	private static void toMainMenu() throws Exception {
		Emulator.rightSoft();
		Emulator.waitForMenu(39);
		Emulator.choose(3);
		Emulator.waitForMenu(5);
	}

	@BeforeClass
	public static void boot() throws Exception {
		screen = Emulator.toMainMenu();
	}

	@Test
	public void a_pauseContinuesTheSameTowerAndGoesBackToTheMainMenu() throws Exception {
		newGame(false);
		Board tower = screen.board;
		Emulator.rightSoft();
		Emulator.waitForMenu(39);
		assertEquals(7, screen.currentState());
		assertEquals("Continue", row(0, 0));
		assertEquals("Main Menu", row(3, 0));
		Emulator.choose(0);
		Emulator.waitFor("play again", () -> screen.currentState() == 8);
		// Continuing must keep the same Board instance, not build a new tower.
		assertSame(tower, screen.board);
		assertEquals(null, screen.rightCommand);
		// pause() reaches the same menu 39 that the right soft key opens.
		screen.pause();
		Emulator.waitForMenu(39);
		Emulator.choose(3);
		Emulator.waitForMenu(5);
	}

	@Test
	public void b_aChallengePlaysLevel20AndThenTheSavedLevelComesBack() throws Exception {
		// level 1 is won at once by its cheat, and level 2 is saved
		newGame(false);
		type("#3738");
		Emulator.waitFor("level 2", () -> screen.currentState() == 8 && screen.currentLevel == 2);
		toMainMenu();
		// Warm-up and Expert: each row gives the computer its own record of /qppack
		byte[] limits = ImageFont.loadBytes("/qppack");
		// The loop runs for index 0, then 4; 8 stops it.
		for (int index = 0; index < 5; index += 4) {
			Emulator.choose(1);
			Emulator.waitForMenu(47);
			assertEquals(5, screen.activeMenu.getItems().length);
			for (int i = 0; i < index; i++) {
				Emulator.down();
			}
			Emulator.fire();
			Emulator.waitFor("play", () -> screen.currentState() == 8);
			assertEquals(20, screen.currentLevel);
			assertTrue(screen.challengeMode);
			assertEquals(18, screen.board.length);
			assertEquals(limits[index * 3], screen.players[1].lowLimit);
			assertEquals(limits[index * 3 + 1], screen.players[1].highLimit);
			toMainMenu();
			// Leaving the challenge restores normal mode and the saved level 2.
			assertFalse(screen.challengeMode);
			assertEquals(2, screen.currentLevel);
		}
		// The two records differ, so giving the wrong row's record would fail the checks.
		assertTrue(limits[0] != limits[12]);
		assertEquals("Continue", row(0, 0));
		Emulator.choose(0);
		Emulator.waitFor("play", () -> screen.currentState() == 8);
		assertEquals(2, screen.currentLevel);
		toMainMenu();
	}

	@Test
	public void c_theTutorialPlaysItsStepsAndHandsOver() throws Exception {
		newGame(true);
		assertEquals(0, screen.currentLevel);
		assertTrue(screen.tutorial.active);
		assertFalse(screen.turnReady);
		assertTrue(screen.menuOpen);
		int layers = screen.board.length;
		// fire cuts a text short
		while (screen.tutorial.active) {
			Emulator.waitFor("a text", () -> screen.tutorial.kind == 30 || !screen.tutorial.active);
			Emulator.fire();
			Emulator.waitFor("the next step", () -> screen.tutorial.kind != 30 || !screen.tutorial.active);
		}
		assertFalse(screen.tutorial.active);
		assertTrue(screen.turnReady);
		assertTrue(screen.hidden);
		assertTrue(screen.board.length > layers);
		toMainMenu();
	}

	@Test
	public void d_anAchievementUnlockedInPlayShowsInMenu48AfterARestart() throws Exception {
		newGame(false);
		screen.unlock(6);
		assertTrue(screen.menuOpen);
		// a won level saves the game record
		type("#3738");
		Emulator.waitFor("the next level", () -> screen.currentState() == 8 && screen.currentLevel == 2);
		toMainMenu();
		// Clearing the flag in memory means row 1 can read Unlocked only if the record saved under
		// "a" brought it back.
		screen.unlocked[6] = false;
		screen.loadRecord(new DataInputStream(new ByteArrayInputStream(BaseScreen.readRecord("a"))));
		Emulator.choose(3);
		Emulator.waitForMenu(48);
		assertEquals("Unlocked", row(1, 1));
		assertEquals("Locked", row(0, 1));
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
	}

	@Test
	public void e_cheatsAddTheBonusHoldTheTowerAndCountFrames() throws Exception {
		// Row 0 is Continue, which resumes the level saved in d.
		Emulator.choose(0);
		Emulator.waitFor("play", () -> screen.currentState() == 8);
		int bonus = screen.players[0].scoreStep;
		// #7172 must raise scoreStep by exactly 5000.
		type("#7172");
		Emulator.waitFor("the bonus", () -> screen.players[0].scoreStep == bonus + 5000);

		// #6364: pulling the left block under a top that leans left leaves the tower standing
		Emulator.waitFor("the person's turn", () -> screen.state == 3 && screen.currentPlayer == 0);
		type("#6364");
		Board board = screen.board;
		// Layer u+1 keeps only its middle block and the top keeps only its left block. Heights and
		// weights are then recomputed from the top before slot 0 of layer u is pulled.
		int u = board.length - 3;
		board.segments[u + 1].detachChild(0);
		board.segments[u + 1].detachChild(2);
		board.segments[u + 2].detachChild(1);
		board.segments[u + 2].detachChild(2);
		board.propagateHeights(board.length - 1);
		board.propagateWeights(board.length - 1);
		Emulator.pull(u, 0);
		// Accepting state 19 too ends the wait at once; the player check then fails if the tower
		// fell.
		Emulator.waitFor("the computer's turn", () -> screen.currentPlayer == 1 || screen.state == 19);
		assertEquals(1, screen.currentPlayer);
		assertEquals(2, board.segments[u].childCount);

		// #4686 shows the frames drawn in a second, #4687 hides them
		type("#4686");
		assertTrue(screen.showFps);
		// Frames are counted only while showFps is on.
		Emulator.waitFor("a frame count", () -> screen.fpsCount > 0);
		type("#4687");
		assertFalse(screen.showFps);
		toMainMenu();
	}
}
