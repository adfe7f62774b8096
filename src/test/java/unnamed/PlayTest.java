package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	private static MenuScreen screen;

	/** Queues the keys that bring the cursor to layer u, slot s and pull, as one frame's presses. */
	private static void pull(int u, int s) throws Exception {
		int up = screen.getKeyCode(Canvas.UP);
		int left = screen.getKeyCode(Canvas.LEFT);
		int right = screen.getKeyCode(Canvas.RIGHT);
		int down = screen.getKeyCode(Canvas.DOWN);
		// the key queue holds 16 presses a frame
		for (int i = screen.selectedUnit; i != u; i += i < u ? 1 : -1) {
			screen.keyPressed(i < u ? up : down);
			Thread.sleep(i % 8 == 0 ? 100 : 0);
		}
		for (int i = screen.selectedSlot; i != s; i += i < s ? 1 : -1) {
			screen.keyPressed(i < s ? right : left);
		}
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		Thread.sleep(150);
	}

	@Test
	public void pullsBlocksUntilTheTowerFalls() throws Exception {
		screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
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
		pull(5, 1);
		Emulator.waitFor("the block on top", () -> screen.state == 3 && board.length == 15);
		assertSame(block, board.segments[14].children[0]);
		assertEquals(2, board.segments[5].childCount);
		assertTrue(block.y < board.segments[13].children[0].y);
		assertEquals(1, screen.currentPlayer);

		// The computer plays its turn; then the layer under an incomplete top, and an empty slot,
		// are refused.
		Emulator.waitFor("the person's turn", () -> screen.state == 3 && screen.currentPlayer == 0);
		int length = board.length;
		int top = board.segments[length - 1].childCount;
		if (top < 3) {
			pull(length - 2, 1);
		}
		pull(5, 1);
		Thread.sleep(300);
		assertEquals(length, board.length);
		assertEquals(top, board.segments[length - 1].childCount);
		assertEquals(3, screen.state);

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
			pull(u, s);
			Emulator.waitFor("the move", () -> screen.state != 3 || screen.currentPlayer != 0);
		}
		// the fall ends the round with the results, or the score table when the person lost
		Emulator.waitFor("the results", () -> screen.currentMenu == 49 || screen.currentMenu == 10);
	}
}
