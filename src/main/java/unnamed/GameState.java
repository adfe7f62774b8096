package unnamed;

/**
 * slots[0] is an int[10]: 1 mode, 2 index, 3 and 4 anchor indices, 5 limit, 6 count, 7 cells up to
 * the index. Slots 1, 2, 4, 5 and 6 hold the grid, values, anchors and labels.
 */
public final class GameState extends Slots {

	public final int getType() {
		return ((int[]) slots[0])[1];
	}

	public final void setMode(int i) {
		((int[]) slots[0])[1] = i;
	}

	public final int getSelectedId() {
		return ((int[]) slots[2])[getSelectedIndex()];
	}

	public final void setTimeout(int i) {
		((int[]) slots[0])[5] = i;
	}

	public final void setDelay(int j) {
		((int[]) slots[0])[6] = j;
	}

	final void resetCounters() {
		((int[]) slots[0])[2] = 0;
		((int[]) slots[0])[7] = 0;
	}

	public final int getSelectedIndex() {
		return ((int[]) slots[0])[2];
	}

	// Setter pairs for anchor objects and indices.
	public final void setAnchorB(Object obj, int i) {
		((int[]) slots[0])[4] = i;
		slots[5] = obj;
	}

	public final void setAnchorA(Object obj, int i) {
		((int[]) slots[0])[3] = i;
		slots[4] = obj;
	}

	public final void setSelectedIndex(int index) {
		int[] ints = (int[]) slots[0];
		ints[2] = index;
		// Mode -3 skips the recount, leaving the previous cell count.
		if (ints[1] != -3) {
			ints[7] = countCellsUpTo(ints[2]);
		}
	}

	public final int indexOf(Object obj) {
		int[] ints = (int[]) slots[0];
		Object obj1 = slots[4];
		Object obj2 = slots[5];
		// Matching is by identity; when both anchors are the same object, anchor A's index wins.
		if (obj1 == obj) {
			return ints[3];
		}
		if (obj2 == obj) {
			return ints[4];
		}
		return -1;
	}

	public final char[][][] getItems() {
		return (char[][][]) slots[1];
	}

	public final char[][] getTitle() {
		return (char[][]) slots[6];
	}

	public final int getItemCount() {
		char aac[][][] = getItems();
		return countCellsUpTo(aac.length);
	}

	final int countCellsUpTo(int length) {
		int count = 0;
		char aac[][][] = getItems();
		int i = getType();
		// Modes -7 to -9 count one per row instead of summing row lengths.
		if (i <= -7 && i >= -9) {
			return length;
		}
		for (int b = 0; b < length; b++) {
			count += aac[b].length;
		}
		return count;
	}

	public GameState() {
		super(8);
		int[] ai = new int[10];
		slots[0] = ai;
	}
}
