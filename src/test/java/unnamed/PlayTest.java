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
		for (int i = screen.selectedUnit; i != u; i = (i + 1) % screen.board.length) {
			screen.keyPressed(up);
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

		// The layer under an incomplete top, and an empty slot, are refused.
		screen.currentPlayer = 0;
		pull(13, 1);
		pull(5, 1);
		Thread.sleep(300);
		assertEquals(15, board.length);
		assertEquals(3, board.segments[13].childCount);

		// Each turn takes the lowest block that may be taken, until the tower falls.
		for (int move = 0; move < 100 && screen.state == 3; move++) {
			screen.currentPlayer = 0;
			int u = 0;
			int s = 0;
			while (!(board.canPlace(u, s) && board.isMovable(u, s, false))) {
				s = (s + 1) % 3;
				u += s == 0 ? 1 : 0;
			}
			final int length = board.length;
			final int count = board.segments[u].childCount;
			final int row = u;
			pull(u, s);
			Emulator.waitFor("the move", () -> screen.state != 3 && screen.state != 8
					|| board.length != length || board.segments[row].childCount != count);
			Emulator.waitFor("the block placed", () -> screen.state != 8);
		}
		Emulator.waitFor("the fall", () -> screen.state == 2);
	}
}
