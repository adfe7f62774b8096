/*
 * Picks a move origin for the computer player and scores moves. chooseMove fills the candidates
 * table from game.root through collectMoves, then draws entries at random without replacement. A
 * drawn entry is dropped when a weighted roll on its cell type succeeds. tryMove and setState pass
 * slot scores through evaluateMove, where 3 means accept. awardPoints adds to scoreB and places a
 * score label, which onTurnEnd lifts until delay runs out.
 */
package unnamed;

public final class Agent {

	static Engine game;

	public boolean busy;
	public boolean active;

	public boolean moved;
	public int animFrames;
	public int posX;
	public int posY;

	public final void setWeight(int i, int j) {
		// Indices are 1-based: setWeight(1, j) writes weights[0], the entry rollChance reads for a
		// cell of type 1.
		weights[i - 1] = j;
	}

	/**
	 * Returns 3 to accept or 7 to reject, clearing active first. With no candidates left it
	 * accepts. Otherwise i below 0x1b or not picks the branch, and ply against counter2 decides
	 * whether j is checked against level or limit. Every accept except the j < level one also
	 * increments counter2.
	 */
	private int evaluateMove(int i, int j) {
		if (candidateCount > 0) {

			int k = i < 0x1b ? 0 : 1;
			active = false;
			if (ply <= counter2) {
				if (k != 0) {
					if (j < level) {
						active = true;
						return 3;
					}
				} else if (j > limit) {
					counter2++;
					return 3;
				}
			} else if (k == 0) {
				counter2++;
				return 3;
			}
		} else {
			counter2++;
			return 3;
		}
		return 7;
	}

	public final void onTurnEnd(boolean forced) {
		// Once delay goes negative the label is finished: the animFrames event is raised, or busy
		// is cleared when forced.
		delay--;
		if (delay < 0) {
			if (!forced) {
				game.setEvent(animFrames);
			} else {
				busy = false;
			}
			return;
		}
		// step cycles 1, 0, so the label rises 4 pixels on every second call.
		step--;
		if (step < 0) {
			step = 1;
			posY = posY - 4;
		}
	}

	// Candidate scan for the current move origin.
	public final int chooseMove(boolean refreshMaps) {
		firstTurn = Game.fastMode;
		// Rebuilds the list, falling back to idle-mode moves only when normal mode finds none.
		if (refreshMaps) {
			hasPending = false;
			idleTurns = 0;
			collectMoves(false);
			forced = false;
			if (candidateCount == 0) {
				collectMoves(true);
			}
		}
		if (candidateCount > 0) {
			boolean flag = false;
			// Swap-remove: the last candidate fills the drawn slot so the first candidateCount
			// entries stay packed.
			int index = Engine.randomInt(candidateCount);
			fromRow = candidates[0][index];
			fromCol = candidates[1][index];
			candidates[0][index] = candidates[0][candidateCount - 1];
			candidates[1][index] = candidates[1][candidateCount - 1];
			candidateCount--;
			int child = game.root.segments[fromRow].children[fromCol].type;
			// Type 0 cells are always kept. For type t the draw is rejected with weights[t-1]
			// percent chance and redrawn; if the list empties, the last drawn cell stays.
			if (child != 0) {
				flag = rollChance(child - 1);
			}
			while (flag && candidateCount > 0) {
				int index_1 = Engine.randomInt(candidateCount);
				fromRow = candidates[0][index_1];
				fromCol = candidates[1][index_1];
				candidates[0][index_1] = candidates[0][candidateCount - 1];
				candidates[1][index_1] = candidates[1][candidateCount - 1];
				candidateCount--;
				flag = false;
				int childr = game.root.segments[fromRow].children[fromCol].type;
				if (childr != 0) {
					flag = rollChance(childr - 1);
				}
			}
		}
		// Integer math gives 3 at distance 0 from targetPos, falling toward 1 near 54. For
		// example, distance 27 gives 1 + 2*27/54 = 2.
		rating2 = rating = 1 + 2 * (54 - Math.abs(fromRow - game.targetPos)) / 54;
		// Column 1 always gets kind 0; other columns get 0 or 1 at random.
		moveKind = fromCol != 1 ? Engine.randomInt(2) : 0;
		moved = false;
		if (moveKind == 0) {
			phase = 1;
			if (Engine.randomInt(2) == 0) {
				phase = 2;
			}
		} else {
			phase = 3;
		}
		if (idleTurns >= threshold) {
			setState(8);
			hasPending = true;
		} else {
			setState(0);
		}
		// Row in the low 8 bits, column above them: row 5, col 2 gives 5 | 512 = 517.
		return fromRow | fromCol << 8;
	}

	private void collectMoves(boolean idleMode) {
		candidateCount = 0;
		// Skips the last two rows and scans columns 0 to 2, so candidates needs room for 3 *
		// (length - 2) pairs.
		for (int r = 0, r1 = game.root.length - 2; r < r1; r++) {
			for (int c = 0, c1 = 3; c < c1; c++) {
				if (game.root.isMovable(r, c, idleMode)) {
					candidates[0][candidateCount] = r;
					candidates[1][candidateCount] = c;
					candidateCount++;
				}
			}
		}
	}

	private boolean rollChance(int index) {
		return Engine.randomInt(100) < weights[index];
	}

	final boolean tryMove(int slot, int roll) {
		int kind = game.root.computeSlotScore(moveKind, fromRow, fromCol, slot);
		kind = evaluateMove(kind, roll);
		if (kind == 3) {
			setState(0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Treats rows as a ring of root.length. Returns -1 on targetPos, 15 when decreasing rows is
	 * the shorter way (ties included), and 16 otherwise. For example, length 10, row 2, target 8
	 * gives 15.
	 */
	final int evaluateDirection() {
		int target = game.targetPos;
		if (target >= fromRow) {
			if (target <= fromRow) {
				return -1;
			}
			if (target - fromRow >= game.root.length - target + fromRow) {
				return 15;
			}
		} else if (fromRow - target <= game.root.length - fromRow + target) {
			return 15;
		}
		return 16;
	}

	public final void setState(int state) {
		// Ignored unless canRepeat. State 1 is replaced at once by evaluating lastSlot with a
		// fresh roll, giving 3 or 7.
		if (canRepeat) {
			this.state = state;
			if (state == 2) {
				pending = -1;
			} else if (state == 1) {
				int i = Engine.randomInt(100);
				setState(evaluateMove(game.lastSlot, i));
			}
		}
	}

	public final void awardPoints(int index, int type, boolean flag) {
		// j/i scales the score by root.x: 1 by default, 1/2 for mode 1, 2 for mode 2.
		int i = 1;
		int j = 1;
		Segment root = game.root;
		int mode = root.x;
		if (mode == 1) {
			i = 100;
			j = 50;
		} else if (mode == 2) {
			i = 100;
			j = 200;
		}
		if (!flag) {
			// k is 3 or 2 for segment kind 1 or 2 unless type is 1. Mode 0, k 3, index 4, value 0
			// gives 600 + 25 = 625.
			int k = 1;
			if (type != 1) {
				int kind = root.segments[index].kind;
				if (kind == 1) {
					k = 3;
				} else if (kind == 2) {
					k = 2;
				}
			}
			moveScore = j * k * 200 / i + (index + 1) * 5 + game.root.value * 200;
			scoreB = scoreB + moveScore;
			animFrames = 8;
			if (Game.fastMode) {
				animFrames = 15;
			}
		} else {
			// The final award grows with segment count, with one extra step when the last segment
			// is kind 3; root.x is then reset.
			int last = root.length - 1;
			int steps;
			if (root.segments[last].kind == 3) {
				steps = last + 2;
			} else {
				steps = last + 1;
			}
			moveScore = j * 20 * steps / i;
			scoreB = scoreB + moveScore;
			animFrames = 9;
			root.x = 0;
		}
		Segment pending = root.pending;
		posX = pending.x;
		char[] chars = Integer.toString(moveScore).toCharArray();
		// Half the score text's width; a label nearer the left edge is shifted right by it.
		int i1 = ((Game) game).getFont().stringWidth(chars, chars.length) >> 1;
		if (posX < i1) {
			posX = posX + i1;
		}
		posY = pending.y;
		delay = 4;
		step = 1;
		game.setEvent(17);
	}

	int threshold;
	boolean firstTurn = true;
	int scoreA;
	int scoreB;
	int moveScore;
	int fromRow;
	int fromCol;
	boolean canRepeat;
	int rating;
	int rating2;
	int moveKind;
	int pending;
	int state;
	int level;
	int limit;
	int ply;
	/**
	 * Reject percentages, indexed by cell type minus 1.
	 */
	int[] weights;
	int phase;
	boolean forced;
	int counter;
	int counter2;
	/**
	 * Row [0] holds rows and row [1] columns.
	 */
	int[][] candidates;
	int candidateCount;
	int idleTurns;
	boolean hasPending;
	int delay;
	int step;
}
