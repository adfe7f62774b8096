package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	private static MenuScreen screen;

	@Test
	public void pullsBlocksUntilTheTowerFalls() throws Exception {
		screen = Emulator.toMainMenu();
		// the name, as text entry would leave it
		screen.userInput = "Ann".toCharArray();
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		Emulator.rightSoft();
		Emulator.waitFor("the tower", () -> screen.currentState() == 8 && screen.state == 3);
		Board board = screen.board;
		assertEquals(1, screen.currentLevel);
		assertEquals(14, board.length);

		// The middle of a full layer goes on top, into a new layer.
		Board block = board.segments[5].children[1];
		Emulator.pull(5, 1);
		// the turn passes when the score popup ends
		Emulator.waitFor("the block on top", () -> board.length == 15 && screen.currentPlayer == 1);
		assertSame(block, board.segments[14].children[0]);
		assertEquals(2, board.segments[5].childCount);
		assertTrue(block.y < board.segments[13].children[0].y);

		// The computer plays its turn. A side block without the middle, and a block of the layer
		// under an incomplete top, are refused; the cursor skips the empty slot.
		Emulator.waitFor("the person's turn", () -> screen.state == 3 && screen.currentPlayer == 0);
		int length = board.length;
		int top = board.segments[length - 1].childCount;
		Emulator.pull(5, 0);
		if (top < 3) {
			Emulator.pull(length - 2, board.segments[length - 2].children[1].isLeaf() ? 0 : 1);
		}
		Thread.sleep(300);
		assertEquals(length, board.length);
		assertEquals(top, board.segments[length - 1].childCount);
		assertEquals(0, screen.currentPlayer);
		Emulator.pull(5, 2);
		assertEquals(2, screen.selectedSlot);

		// Each turn of the person takes the lowest block that may be taken, until the tower falls.
		for (int move = 0; move < 100; move++) {
			Emulator.waitFor("a turn", () -> screen.state == 3 && screen.currentPlayer == 0 || screen.state == 2
					|| screen.currentState() != 8);
			if (screen.state != 3) {
				break;
			}
			int u = 0;
			int s = 0;
			while (!(u < board.length - 1 && board.canPlace(u, s) && board.isMovable(u, s, false))) {
				s = (s + 1) % 3;
				u += s == 0 ? 1 : 0;
			}
			Emulator.pull(u, s);
			Emulator.waitFor("the move", () -> screen.state != 3 && screen.state != 8 && screen.state != 17
					|| screen.currentPlayer != 0 || screen.currentState() != 8);
		}
		// the fall ends the round with the results, or the score table when the person lost
		Emulator.waitFor("the results", () -> screen.currentMenu == 49 || screen.currentMenu == 10);
	}
}
