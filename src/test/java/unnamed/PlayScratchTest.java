package unnamed;

import org.junit.Test;

public class PlayScratchTest {
	@Test
	public void explore() throws Exception {
		final MenuScreen screen = Emulator.start();
		Emulator.waitForMenu(1);
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
		screen.userInput = "Ann".toCharArray();
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		Emulator.rightSoft();
		Emulator.waitFor("play", () -> screen.currentState() == 8 && screen.state == 3);
		System.out.println("level " + screen.currentLevel + " length " + screen.board.length + " sel " + screen.selectedUnit);
		Thread.sleep(500);
		java.util.Random r = new java.util.Random(1);
		String best = null; int hits = 0, total = 0;
		for (int trial = 0; trial < 300; trial++) {
			synchronized (screen) {
			screen.startGame();
			StringBuilder seq = new StringBuilder();
			for (int move = 0; move < 300; move++) {
				java.util.Vector<int[]> legal = new java.util.Vector<>();
				for (int u = 0; u < screen.board.length - 1; u++)
					for (int s = 0; s < 3; s++)
						if (screen.board.canPlace(u, s) && screen.board.isMovable(u, s, false)) legal.add(new int[]{u, s});
				if (legal.isEmpty()) { if (trial < 3) System.out.println("stuck after " + move + " len " + screen.board.length); break; }
				int[] m = legal.get(r.nextInt(legal.size()));
				screen.currentPlayer = 0;
				screen.selectedUnit = m[0];
				screen.selectedSlot = m[1];
				int sc1 = screen.board.computeSlotScore(0, m[0], m[1], 1), sc3 = screen.board.computeSlotScore(0, m[0], m[1], m[1] == 1 ? 2 : 3); if (trial < 2) System.out.print(sc1 + "/" + sc3 + " "); if (sc1 >= 27 || sc3 >= 27) hits++; total++;
				screen.sendKey(14);
				seq.append(m[0]).append(':').append(m[1]).append(' ');
				if (screen.state == 8) screen.sendKey(0);
				if (screen.state == 19) {
					if (best == null || best.length() > seq.length()) best = seq.toString();
					break;
				}
			}
			}
		}
		System.out.println("BEST " + best + " hits " + hits + " of " + total);
	}
}
