package unnamed;

/**
 * slots[0] is an int[10]: 1 type, 2 index, 3 and 4 anchor indices, 5 limit, 6 count, 7 cells up to
 * the index. Slots 1, 2, 4, 5 and 6 hold the grid, values, anchors and labels.
 */
public final class GameState extends Slots {

	public final int getType() {
		return ((int[]) slots[0])[1];
	}

	public final void setType(int type) {
		((int[]) slots[0])[1] = type;
	}

	public final int getSelectedId() {
		return ((int[]) slots[2])[getSelectedIndex()];
	}

	public final void setTimeout(int timeout) {
		((int[]) slots[0])[5] = timeout;
	}

	public final void setDelay(int delay) {
		((int[]) slots[0])[6] = delay;
	}

	final void resetCounters() {
		((int[]) slots[0])[2] = 0;
		((int[]) slots[0])[7] = 0;
	}

	public final int getSelectedIndex() {
		return ((int[]) slots[0])[2];
	}

	// Setter pairs for anchor objects and indices.
	public final void setAnchorB(Object anchor, int index) {
		((int[]) slots[0])[4] = index;
		slots[5] = anchor;
	}

	public final void setAnchorA(Object anchor, int index) {
		((int[]) slots[0])[3] = index;
		slots[4] = anchor;
	}

	public final void setSelectedIndex(int index) {
		int[] ints = (int[]) slots[0];
		ints[2] = index;
		// Type -3 skips the recount, leaving the previous cell count.
		if (ints[1] != -3) {
			ints[7] = countCellsUpTo(ints[2]);
		}
	}

	public final int indexOf(Object anchor) {
		int[] ints = (int[]) slots[0];
		// Matching is by identity; when both anchors are the same object, anchor A's index wins.
		if (slots[4] == anchor) {
			return ints[3];
		}
		if (slots[5] == anchor) {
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
		return countCellsUpTo(getItems().length);
	}

	final int countCellsUpTo(int length) {
		int count = 0;
		char items[][][] = getItems();
		int type = getType();
		// Types -7 to -9 count one per row instead of summing row lengths.
		if (type <= -7 && type >= -9) {
			return length;
		}
		for (int row = 0; row < length; row++) {
			count += items[row].length;
		}
		return count;
	}

	public GameState() {
		super(8);
		slots[0] = new int[10];
	}
}
