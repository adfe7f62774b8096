package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {

	static MenuScreen screen;

	/** The hook the game calls when the tower has fallen in the turn of player. */
	static void fell(int player) throws Exception {
		screen.state = 2;
		screen.currentPlayer = player;
		screen.roundOver();
	}

	static void waitForTurn(final int player) throws Exception {
		Emulator.waitFor("the turn of player " + player,
				() -> screen.currentState() == 8 && screen.state == 3 && screen.currentPlayer == player);
	}

	@Test
	public void playsALevelAndEndsTheGame() throws Exception {
		screen = Emulator.toMainMenu();
		// New Game, a name, no tutorial: level 1
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.waitFor("a name", () -> screen.userInput.length == 1);
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		Emulator.rightSoft();
		waitForTurn(0);
		assertEquals(1, screen.currentLevel);

		// the person pulls a block: it scores, and the popup rises before the computer's turn
		for (int i = 0; i < 20 && screen.board.childCount == 0; i++) {
			Emulator.fire();
			if (screen.board.childCount == 0) {
				Emulator.down();
			}
		}
		Emulator.waitFor("the popup", () -> screen.state == 17 || screen.currentPlayer == 1);
		int score = screen.players[0].score;
		assertTrue(score > 0);
		assertEquals(score, screen.players[0].lastGain);

		// the computer walks its cursor to a block, pulls it and puts it on top, and scores
		waitForTurn(1);
		Emulator.waitFor("the computer's pull", () -> screen.board.childCount == 2);
		assertEquals(screen.players[1].boardX, screen.selectedUnit);
		waitForTurn(0);
		assertTrue(screen.players[1].score > 0);
		assertEquals(score, screen.players[0].score);

		// the computer brings the tower down: the height bonus, results, then level 2, saved
		fell(1);
		Emulator.waitForMenu(49);
		assertTrue(screen.gameWon);
		assertEquals("1", new String(screen.statValues[0]));
		assertEquals("1", new String(screen.statValues[1]));
		int bonus = Integer.parseInt(new String(screen.statValues[3]));
		assertTrue(bonus > 0);
		assertEquals(score + bonus, Integer.parseInt(new String(screen.statValues[4])));
		assertEquals(5, screen.activeMenu.getItems().length);
		Emulator.leftSoft();
		waitForTurn(0);
		assertEquals(2, screen.currentLevel);
		assertEquals(0, screen.board.childCount);
		assertEquals(score + bonus, screen.players[0].score);

		// the person brings it down: the game ends and a good score enters the table
		screen.players[0].score = 50000;
		fell(0);
		Emulator.waitForMenu(10);
		int rank = screen.highScoreIndex;
		assertTrue(rank >= 0);
		assertEquals(new String(((BaseScreen) screen).playerName), new String(screen.getScoreNames()[rank]));
		// Continue offers the saved level
		for (int i = 0; i < 5 && screen.currentMenu == 10; i++) {
			Emulator.fire();
		}
		Emulator.waitForMenu(5);
		assertEquals(0, screen.activeMenu.getSelectedId());
		Emulator.choose(0);
		waitForTurn(0);
		assertEquals(2, screen.currentLevel);

		// the computer takes no block of the two top layers: left with those alone, it brings the tower down
		while (screen.selectedUnit > 0) {
			Emulator.down();
		}
		Board board = screen.board;
		board.segments[board.length - 1].detachChild(2);
		for (int u = 1; u < board.length - 2; u++) {
			board.segments[u].detachChild(1);
		}
		Emulator.fire();
		Emulator.waitForMenu(49);
		assertTrue(screen.gameWon);
	}
}
