/*
 * Reads a bit-packed resource into one short array. It holds three counts, then seven-value route
 * headers and two-value extra headers, then five-value node records, then link lists. sizeOf gives
 * the length up to the node records. load returns null on failure. The list argument only supplies
 * its entry count.
 */
package unnamed;

import java.io.DataInputStream;

// Packed board graph and route metadata.
public final class PathTable extends Slots {

	public final short[] getSymbols() {
		return (short[]) slots[0];
	}

	private PathTable(short data[], int information[]) {
		super(3);
		slots[0] = data;
		slots[1] = null;
	}

	/**
	 * For example, 4 routes and 2 extras give 3 + 28 + 4 = 35.
	 */
	public static int sizeOf(short data[]) {
		return (3 + data[1] * 7 + (data[2] << 1));
	}

	public static PathTable load(String filename, String list, short data[]) {
		PathTable pathtable = null;
		int count;
		DataInputStream dataInput;
		try {
			// Number of comma-separated entries in the list
			count = 0;
			// An empty list counts zero; otherwise the count is commas plus one.
			if (list.length() != 0) {
				int posVal = -1;
				count = 1;
				while ((posVal = list.indexOf(',', posVal + 1)) != -1) {
					count++;
				}
			}
			int posVal = 0;
			// Walks the entries only to call System.gc once per entry; no position is kept.
			for (int y = 0; y < count; y++) {
				posVal = list.indexOf(',', posVal);
				if (posVal == -1) {
					posVal = list.length();
				}
				posVal++;
				try {
					System.gc();
				} catch (Exception e) {
				}
			}
			dataInput = ImageFont.openResource(filename);
		} catch (Exception e) {
			return pathtable;
		}
		try {
			// The stored size plus 3 slots for the counts.
			short compData[] = new short[ImageFont.readBits(dataInput, 1) + 3];
			short header = ImageFont.readBits(dataInput, 1);
			int information[];
			if (count != 0) {
				information = new int[count];
			} else {
				information = null;
			}
			// header packs 2-bit width codes for readBits. Bits 0-1 cover node count and link
			// targets, 6-7 route count and references, 2-3 coordinates and 4-5 sizes.
			int nodeBits = header >>> 6 & 3;
			int countBits = header & 3;
			short nodeCount = ImageFont.readBits(dataInput, countBits);
			compData[0] = nodeCount;
			short routeCount = ImageFont.readBits(dataInput, nodeBits);
			compData[1] = routeCount;
			int extraCount = dataInput.readUnsignedShort();
			compData[2] = (short) extraCount;
			int coordBits = header >>> 2 & 3;
			int sizeBits = header >>> 4 & 3;
			// The same formula as sizeOf, so node records start right after all headers.
			int nodeBase = 3 + routeCount * 7 + (extraCount << 1);
			int pos = nodeBase;
			// Node records: five values each, stored after the route headers
			for (int n = 0; n < nodeCount; n++) {
				compData[pos++] = ImageFont.readBits(dataInput, 0);
				compData[pos++] = ImageFont.readBits(dataInput, coordBits);
				compData[pos++] = ImageFont.readBits(dataInput, coordBits);
				compData[pos++] = ImageFont.readBits(dataInput, sizeBits);
				compData[pos++] = ImageFont.readBits(dataInput, sizeBits);
			}
			int linkCountBits = header >>> 12 & 3;
			int slot = 3;
			int offsetBits = header >>> 10 & 3;
			int startBits = header >>> 8 & 3;
			int linkBits = header >>> 14 & 3;
			boolean hasBounds = dataInput.readBoolean();
			// Route headers: seven values each, links appended at pos
			for (int r = 0; r < routeCount; r++) {
				short linkCount = ImageFont.readBits(dataInput, linkCountBits);
				// Without bounds, all four bound values are stored as 0.
				compData[slot++] = hasBounds ? ImageFont.readBits(dataInput, startBits) : 0;
				compData[slot++] = hasBounds ? ImageFont.readBits(dataInput, startBits) : 0;
				compData[slot++] = hasBounds ? ImageFont.readBits(dataInput, offsetBits) : 0;
				compData[slot++] = hasBounds ? ImageFont.readBits(dataInput, offsetBits) : 0;
				// Stored minus 1, so a read of 0 becomes -1.
				compData[slot++] = (short) (ImageFont.readBits(dataInput, nodeBits) - 1);
				compData[slot++] = (short) pos;
				compData[slot++] = linkCount;
				for (short l = 0; l < linkCount; l++) {
					// Stores the target node index; target is that node record's first slot.
					int target = nodeBase + (compData[pos] = ImageFont.readBits(dataInput, countBits)) * 5;
					pos++;
					compData[pos++] = ImageFont.readBits(dataInput, linkBits);
					compData[pos++] = ImageFont.readBits(dataInput, linkBits);
					short bit = ImageFont.readBits(dataInput, 0);
					short node = compData[target];
					if (information != null) {
						information[node] |= bit;
					}
					// Each link's fourth value starts at 0.
					compData[pos++] = 0;
				}
			}
			// Extra entries: two header values each, links appended at pos
			for (int e = 0; e < extraCount; e++) {
				short linkCount = ImageFont.readBits(dataInput, 1);
				compData[slot++] = (short) pos;
				compData[slot++] = linkCount;
				for (short l = 0; l < linkCount; l++) {
					compData[pos++] = (short) (ImageFont.readBits(dataInput, nodeBits) - 1);
					compData[pos++] = ImageFont.readBits(dataInput, 1);
				}
			}
			pathtable = new PathTable(compData, null);
		} catch (Throwable error) {
			// Closes the stream and rethrows Errors, otherwise returning null; a failing close
			// also returns null.
			try {
				dataInput.close();
			} catch (Exception e) {
				return null;
			}
			if (error instanceof Error) {
				throw (Error) error;
			}
			return null;
		}
		try {
			dataInput.close();
		} catch (Exception e) {
		}
		return pathtable;
	}
}
