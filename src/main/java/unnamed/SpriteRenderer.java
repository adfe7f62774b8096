/*
 * Draws the game's play screen on a MIDP canvas from fixed tables and sprite rectangles. The
 * tables are unpacked from one string when the class loads, while loadTables reads source
 * rectangles and per-frame offsets from /parts.bin and /icons.bin into static arrays. paint
 * indexes those arrays, so loadTables must run before paint, and canvas, activeSprite and
 * slotOrder must already be set. renderBackBuffer can pre-tile menuSprite into a cached image,
 * which paint then draws in place of its flat colour bands. paint layers the scrolling backdrop,
 * the ground band, each unit's slots with overlays and cursor, the HUD text and soft-key hints,
 * then the tutorial, menu and FPS text on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared by every instance; only activeSprite, canvas, slotOrder
 * and showUnits are per renderer.
 */
public final class SpriteRenderer {
    // Each table is its length and then its values, packed in one string that decodeInts and
    // decodeBytes read at the table's offset; a value v < 0 is stored as 127 - v.
    private static final String TABLES = ""
            // 0: decodeBytes(0), unused
            + "\043\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 36: decodedBytes
            + "\043\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 72: spriteTable
            + "\003\000\000\000"
            // 76: unused
            + "\003\000\000\000"
            // 80: unused
            + "\002\000\000"
            // 83: unused
            + "\005\000\000\000\000\000"
            // 89: unused
            + "\003\000\000\000"
            // 93: unused
            + "\003\000\000\000"
            // 97: layoutTable
            + "\003\003\003\003"
            // 101: frames[1] (local, unused)
            + "\020\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 118: pageCounts
            + "\003\000\000\000"
            // 122: unused
            + "\003\000\000\000"
            // 126: labelIndexes
            + "\020\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 143: unused
            + "\003\000\000\000"
            // 147: unused
            + "\020\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 164: frameTable, the tutorial script
            + "\050\036\037\036\037\036\020\020\017\036\022\021\036\042\043\036\037\036\016\016\020\020\042\043\036\022\021\037\036\037\036\037\017\021\042\043\036\037\036\037\037"
            // 205: cellSizes
            + "\003\001\001\001"
            // 209: unused
            + "\003\000\000\000"
            // 213: hintColors
            + "\020\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000"
            // 230: frameIndexMap
            + "\002\003\013"
            // 233: cellOffsetY
            + "\020\000\000\000\004\000\000\000\000\000\000\000\005\000\000\000\000"
            // 250: dyOffsets
            + "\006\215\215\000\000\000\000"
            // 257: unused
            + "\006\000\000\000\000\000\000"
            // 264: unused
            + "\006\000\000\000\000\000\000"
            // 271: hudLabels
            + "\005\000\000\000\000\000"
            // 277: frames[1] (local, unused)
            + "\006\000\000\000\000\000\000"
            // 284: unused
            + "\003\000\000\000"
            // 288: spriteFrames[0] and frames[0]
            + "\006\000\000\000\000\000\000"
            // 295: dxOffsets
            + "\006\221\221\000\000\000\000"
            // 302: cellOffsetX
            + "\020\000\000\000\000\000\000\000\000\000\000\000\200\000\000\000\000"
            // 319: spriteFrames[1]
            + "\006\000\000\000\000\000\000";
    /**
     * TABLES is made only of string literals, so it is a compile-time constant and is ready before
     * this initializer runs.
     */
    public static final int[] spriteTable = decodeInts(72, TABLES);
    /**
     * These final arrays get their single assignment in the static block below.
     */
    public static final int[] frameTable;
    public static final int[] cellSizes;
    public static final int[] pageCounts;
    public static final int[] fillColors;
    public static final int[] paletteB;
    public static final int[] layoutTable;
    /**
     * Holds one target frame index for each of the first two groups in /parts.bin; loadTables
     * reads entries 0 and 1 only, for groups 0/1 and again for groups 4/5.
     */
    private static int[] frameIndexMap;
    /**
     * offsetX, offsetY, cropW and cropH have two entries, filled from groups 2 and 3; the src*,
     * altSrc* and alt* arrays have 16 entries each, indexed by frame.
     */
    public static int[] offsetX, offsetY, cropW, cropH, srcX, srcY, srcW, srcH, altSrcX, altSrcY, altW, altH;
    public static int[] overlayOffsetX, overlayOffsetY;
    public static int[] cellOffsetX, cellOffsetY;
    public static int[] dxOffsets, dyOffsets;
    /**
     * Indexed by palette 0 or 1; bodyOffsetsA and bodyOffsetsB hold the x offsets in row 0 and the
     * y offsets in row 1, each indexed by frame.
     */
    public static int[] bodyX, bodyY, bodyW, bodyH;
    public static int[][] bodyOffsetsA, bodyOffsetsB;
    /**
     * partX to partH come from group 1 of /icons.bin; subX and subY come from records 2 to 6 of
     * its group 0.
     */
    public static int[] partX, partY, partW, partH, subX, subY;
    /**
     * frameAnchorX and frameAnchorY are taken from record 1 of /icons.bin group 0.
     */
    public static int frameAnchorX;
    public static int frameAnchorY;
    public static int[] defaultFlags;
    public static byte[] decodedBytes;
    public static char[] emptyChars = new char[0];
    public static int[][] spriteFrames;
    public static int[] paletteA;
    public static int[] themeColorsB;
    public static int[] extraColors;
    public static int[] labelIndexes;
    public static int[] hintColors;
    public static int[] hudLabels;
    public static int[] shadowColors;
    /**
     * One row of colours per theme; paint draws each colour as a one-pixel line just below the top
     * of the ground band.
     */
    public static int[][] paletteRows;
    /**
     * Nothing in this class assigns these sprites. paint and drawCursor null-check most of them
     * and fall back to text or skip them, but cursorSprite is drawn with no check.
     */
    public static Board cursorSprite;
    public static Board baseSprite;
    public static Board alternateSprite;
    public static Board[] overlaySprites;
    public static Board pauseSprite;
    public static Board cornerSprite;
    public static Board extraSprite;
    public static Board frameSprite;
    public static Board backdropSprite;
    public static Board menuSprite;
    public static Board panelSprite;
    public static Board headerSprite;
    public static Board titleSprite;
    // theme to sound slot: /envmusic1..3.mid are slots 3 to 5
    public static int[] levelSounds = new int[]{3, 4, 5};

    static {
        boolean[] mask = new boolean[] { true, false, false };
        // Each decode reads only its own table at its own offset, so the order of these calls does
        // not change any result.
        cellSizes = decodeInts(205, TABLES);
        pageCounts = decodeInts(118, TABLES);
        decodeInts(83, TABLES);
        // These colour arrays have three entries and are indexed by theme through
        // BaseScreen.levelThemes, so theme values must lie in 0..2.
        paletteA = new int[]{1316552, 1450305, 4199212};
        themeColorsB = new int[]{55705, 45875, 68150};
        extraColors = new int[]{0, 0, 0, 0, 0};
        decodeInts(209, TABLES);
        decodeInts(264, TABLES);
        decodeInts(257, TABLES);
        int[][] frames = new int[][] { decodeInts(288, TABLES), decodeInts(277, TABLES) };
        decodeInts(101, TABLES);
        decodeInts(147, TABLES);
        labelIndexes = decodeInts(126, TABLES);
        hintColors = decodeInts(213, TABLES);
        hudLabels = decodeInts(271, TABLES);
        decodeBytes(0, TABLES);
        int[] altFill = new int[]{7258831, 543832, 10723247};
        int[] altShadow = new int[]{7755072, 16777215, 9011279};
        int[][] altRows = new int[][]{};
        int[] altLines = new int[]{9597276, 12514043, 7169075};
        frameTable = decodeInts(164, TABLES);
        decodeInts(143, TABLES);
        decodeInts(76, TABLES);
        decodeInts(284, TABLES);
        decodeInts(122, TABLES);
        decodeInts(80, TABLES);
        decodeInts(93, TABLES);
        decodeInts(89, TABLES);
        layoutTable = decodeInts(97, TABLES);
        cellOffsetX = decodeInts(302, TABLES);
        cellOffsetY = decodeInts(233, TABLES);
        dxOffsets = decodeInts(295, TABLES);
        dyOffsets = decodeInts(250, TABLES);
        // decodeInts allocates a new array on every call, so spriteFrames[0] and frames[0] hold
        // equal values but share no storage.
        spriteFrames = new int[][] { decodeInts(288, TABLES), decodeInts(319, TABLES) };
        decodedBytes = decodeBytes(36, TABLES);
        // fillColors gives the full-screen background fill for each theme; shadowColors gives the
        // ground band fill.
        fillColors = new int[]{10998246, 212066, 11573693};
        shadowColors = new int[]{7755072, 16777215, 9011279};
        paletteRows = new int[][]{{9201730, 7755072}, {11184810, 13421772}, {7032400, 9011279}};
        paletteB = new int[]{9597276, 12514043, 7169075};
        defaultFlags = new int[]{16};
        // loadTables reads this map. Calling loadTables first triggers this static block, so the
        // map is always decoded before it is used.
        frameIndexMap = decodeInts(230, TABLES);
    }

    /**
     * Its offsets[] and phase act as frame indexes into the 16-entry rectangle tables.
     */
    Board activeSprite;
    /**
     * Supplies all of the screen state that the drawing reads: state, level, cursor, board,
     * players, fonts and text.
     */
    BaseScreen canvas;
    /**
     * Static, so one cached strip is shared by all renderers and is created at most once.
     */
    private static Image backBuffer;

    /**
     * paint writes indexes 0 to 2, so this array must hold at least three entries before paint
     * runs.
     */
    int[] slotOrder;
    /**
     * When false, paint draws no units, selection marker or cursor.
     */
    boolean showUnits;

    /**
     * Fills a clipW by clipH area from (dstX, dstY) by repeating the sprite's top-left tileW by
     * tileH region, cutting the last column and row short. For example, clipW 130 and tileW 32
     * give cols 4 and remW 2, so four full tiles are drawn and then a 2-pixel strip at dstX+128. A
     * zero tileW or tileH throws ArithmeticException.
     */
    private static void drawTiled(Graphics g, Board sprite, int srcClipX, int srcClipY,
                                  int dstX, int dstY, int clipW, int clipH,
                                  int tileW, int tileH, int dstW) {
        // Number of full tile rows and columns; the remainders are the widths of the partial right
        // column and the height of the partial bottom row.
        int rows = clipH / tileH;
        int cols = clipW / tileW;
        int remW = clipW % tileW;
        int remH = clipH % tileH;
        int y = dstY;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                sprite.drawRegionImage(g, 0, 0, dstX + col * tileW, y, tileW, tileH);
            }
            // Adds the narrow piece at the right end of each full row, so the row spans exactly
            // clipW.
            if (remW > 0) {
                sprite.drawRegionImage(g, 0, 0, dstX + cols * tileW, y, remW, tileH);
            }
            y += tileH;
        }
        // Draws the partial bottom row; the remW branch fills the bottom-right corner, which is
        // partial in both directions.
        if (remH > 0) {
            for (int col = 0; col < cols; col++) {
                sprite.drawRegionImage(g, 0, 0, dstX + col * tileW, y, tileW, remH);
            }
            if (remW > 0) {
                sprite.drawRegionImage(g, 0, 0, dstX + cols * tileW, y, remW, remH);
            }
        }
    }

    /**
     * The char at index gives the count, and the next count chars are the values. A char above 127
     * maps to 127 minus the char, so 200 becomes -73, while 0 to 127 stay as they are. Reading
     * past the end of seg throws StringIndexOutOfBoundsException.
     */
    public static byte[] decodeBytes(int index, String seg) {
        char len = seg.charAt(index++);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int v = seg.charAt(index++);
            if (v > 127) {
                v = 127 - v;
            }
            out[i] = (byte) v;
        }
        return out;
    }

    /**
     * Uses the same layout and sign mapping as decodeBytes, but keeps each value as an int instead
     * of narrowing it to a byte.
     */
    public static int[] decodeInts(int index, String seg) {
        char len = seg.charAt(index++);
        int[] out = new int[len];
        for (int i = 0; i < len; i++) {
            int v = seg.charAt(index++);
            if (v > 127) {
                v = 127 - v;
            }
            out[i] = v;
        }
        return out;
    }

    /**
     * Creates the cached strip on the first call that finds menuSprite set, then re-tiles it on
     * every call. paint switches from colour bands to this image as soon as backBuffer is
     * non-null.
     */
    public final void renderBackBuffer() {
        if (backBuffer == null && menuSprite != null) {
            // The strip is one tile tall, so drawTiled lays a single row of menuSprite across the
            // canvas width.
            backBuffer = Image.createImage(this.canvas.getWidth(), menuSprite.image.getHeight());
        }
        if (menuSprite != null && backBuffer != null) {
            drawTiled(backBuffer.getGraphics(), menuSprite, 0, 0, 0, 0,
                    backBuffer.getWidth(), backBuffer.getHeight(),
                    menuSprite.image.getWidth(), menuSprite.image.getHeight(), 0);
        }
    }

    /**
     * Each group header starts at 3 + group*7 and keeps the first record position at +5 and the
     * record count at +6. Each record is four shorts: a rectangle number and then x and y offsets.
     * Rectangles begin at PathTable.sizeOf(data) and take five shorts each, with x, y, w and h at
     * +1 to +4. For example, group 1 reads start from data[15] and count from data[16]. Group 0
     * fills the anchor and sub offsets; any other group fills part rectangles, so its count must
     * not exceed 5. The result is always 0.
     */
    private static int loadFrameParts(PathTable sheet, int group, int dummy) {
        short[] data = sheet.getSymbols();
        int off = 3 + group * 7;
        short start = data[off + 5];
        short count = data[off + 6];
        int base = PathTable.sizeOf(data);
        for (int i = 0; i < count; i++) {
            int rec = start + i * 4;
            int entry = base + data[rec] * 5;
            short rectX = data[entry + 1];
            short rectY = data[entry + 2];
            short rectW = data[entry + 3];
            short rectH = data[entry + 4];
            short partOffX = data[rec + 1];
            short partOffY = data[rec + 2];
            if (group == 0) {
                if (i == 1) {
                    frameAnchorX = partOffX;
                    frameAnchorY = partOffY;
                } else if (i >= 2 && i <= 6) {
                    subX[i - 2] = partOffX;
                    subY[i - 2] = partOffY;
                }
            } else {
                partW[i] = rectW;
                partH[i] = rectH;
                partX[i] = rectX;
                partY[i] = rectY;
            }
        }
        return 0;
    }

    /**
     * Allocates every rectangle and offset array, then walks groups 0 to 5 of /parts.bin using the
     * same record layout as loadFrameParts. Groups 0 and 1 fill the src and alt rectangles at
     * frameIndexMap[group]. Groups 2 and 3 fill crop rectangle group-2. Groups 4 and 5 fill the
     * body rectangles and the per-frame body offsets. The arrays must exist before loadFrameParts
     * writes into them, so allocation comes first.
     */
    public static void loadTables() {
        offsetX = new int[2];
        offsetY = new int[2];
        cropW = new int[2];
        cropH = new int[2];
        srcX = new int[16];
        srcY = new int[16];
        srcW = new int[16];
        srcH = new int[16];
        altSrcX = new int[16];
        altSrcY = new int[16];
        altW = new int[16];
        altH = new int[16];
        bodyX = new int[2];
        bodyY = new int[2];
        bodyW = new int[2];
        bodyH = new int[2];
        bodyOffsetsA = new int[2][16];
        bodyOffsetsB = new int[2][16];
        overlayOffsetX = new int[16];
        overlayOffsetY = new int[16];
        partX = new int[5];
        partY = new int[5];
        partW = new int[5];
        partH = new int[5];
        subX = new int[5];
        subY = new int[5];
        PathTable sheet = PathTable.load("/parts.bin", "", null);
        for (int group = 0; group < 6; group++) {
            short[] data = sheet.getSymbols();
            int off = 3 + group * 7;
            short start = data[off + 5];
            short count = data[off + 6];
            int base = PathTable.sizeOf(data);
            for (int i = 0; i < count; i++) {
                int rec = start + i * 4;
                int entry = base + data[rec] * 5;
                short rectX = data[entry + 1];
                short rectY = data[entry + 2];
                short rectW = data[entry + 3];
                short rectH = data[entry + 4];
                short partOffX = data[rec + 1];
                short partOffY = data[rec + 2];
                if (group < 2) {
                    // Record 0 gives the main frame rectangle and record 1 gives the overlay
                    // rectangle with its draw offset; later records in these groups are ignored.
                    int idx = frameIndexMap[group];
                    if (i == 0) {
                        srcX[idx] = rectX;
                        srcY[idx] = rectY;
                        srcW[idx] = rectW;
                        srcH[idx] = rectH;
                    }
                    if (i == 1) {
                        altSrcX[idx] = rectX;
                        altSrcY[idx] = rectY;
                        altW[idx] = rectW;
                        altH[idx] = rectH;
                        overlayOffsetX[idx] = partOffX;
                        overlayOffsetY[idx] = partOffY;
                    }
                } else if (group < 4) {
                    int idx = group - 2;
                    offsetX[idx] = rectX;
                    offsetY[idx] = rectY;
                    cropW[idx] = rectW;
                    cropH[idx] = rectH;
                } else {
                    // Group 4 uses frameIndexMap[0] and group 5 uses frameIndexMap[1]. Both write
                    // bodyX[0..1] and the related fields, so group 5's rectangles replace group
                    // 4's, while the offsets are kept separately per frame.
                    int idx = frameIndexMap[group - 4];
                    if (i == 1) {
                        bodyX[0] = rectX;
                        bodyY[0] = rectY;
                        bodyW[0] = rectW;
                        bodyH[0] = rectH;
                        bodyOffsetsA[0][idx] = partOffX;
                        bodyOffsetsA[1][idx] = partOffY;
                    }
                    if (i == 2) {
                        bodyX[1] = rectX;
                        bodyY[1] = rectY;
                        bodyW[1] = rectW;
                        bodyH[1] = rectH;
                        bodyOffsetsB[0][idx] = partOffX;
                        bodyOffsetsB[1][idx] = partOffY;
                    }
                }
            }
        }
        PathTable other = PathTable.load("/icons.bin", "", null);
        if (other != null) {
            // Group 0 sets frameAnchorX/Y and subX/subY; group 1 sets partX to partH.
            loadFrameParts(other, 0, 0);
            loadFrameParts(other, 1, 0);
        }
        System.gc();
    }

    /**
     * Chooses alternateSprite while the canvas is locked. In states 15 and 17 the frame is
     * activeSprite.offsets[2]; otherwise it is activeSprite.phase. Palette 0 is used when facing
     * is 2 and palette 1 otherwise. Poses 0 and 1 use fixed dx/dy shifts with no anchor. Other
     * poses anchor on the frame cell and shift by that frame's body offsets for the palette. The
     * cursor follows the pending piece in states 8, 12 and 13 and the canvas cursor otherwise.
     */
    private void drawCursor(Graphics g) {
        Board sprite = baseSprite;
        if (this.canvas.isLocked() && alternateSprite != null) {
            sprite = alternateSprite;
        }
        if (sprite != null) {
            int baseFrame = this.canvas.state == 15 || this.canvas.state == 17
                    ? this.activeSprite.offsets[2]
                    : this.activeSprite.phase;
            int palette = this.canvas.facing == 2 ? 0 : 1;
            int anchorX = 0;
            int anchorY = 0;
            int shiftX;
            int shiftY;
            if (this.canvas.pose == 0 || this.canvas.pose == 1) {
                shiftX = dxOffsets[this.canvas.pose];
                shiftY = dyOffsets[this.canvas.pose];
            } else {
                // The anchor moves the draw point left and up from the slot centre. For example, a
                // cellOffsetX of 3 gives anchorX 17, so the image starts 17 pixels left of x.
                anchorX = 20 - cellOffsetX[baseFrame];
                anchorY = 12 - cellOffsetY[baseFrame];
                if (palette == 0) {
                    shiftX = bodyOffsetsA[0][baseFrame];
                    shiftY = bodyOffsetsA[1][baseFrame];
                } else {
                    shiftX = bodyOffsetsB[0][baseFrame];
                    shiftY = bodyOffsetsB[1][baseFrame];
                }
            }
            int state = this.canvas.state;
            if (state == 8 || state == 13 || state == 12) {
                sprite.drawRegionImage(g, bodyX[palette], bodyY[palette],
                        this.canvas.board.pending.x - anchorX + shiftX,
                        this.canvas.board.pending.y - anchorY + shiftY,
                        bodyW[palette], bodyH[palette]);
            } else {
                sprite.drawRegionImage(g, bodyX[palette], bodyY[palette],
                        this.canvas.cursorX - anchorX + shiftX,
                        this.canvas.cursorY - anchorY + shiftY,
                        bodyW[palette], bodyH[palette]);
            }
        }
    }

    /**
     * Draws the pending piece at its own position using the same anchor rule as the unit slots.
     * board.index chooses between offsets[0] and offsets[1], except in states 15 and 17. paint
     * only calls this when pending is non-null.
     */
    private final void drawSelectionMarker(Graphics g) {
        int parity = this.canvas.board.index;
        int base = (this.canvas.state == 15 || this.canvas.state == 17)
                ? this.activeSprite.offsets[2]
                : this.activeSprite.offsets[parity];

        int anchorX = 20 - cellOffsetX[base];
        int anchorY = 12 - cellOffsetY[base];

        cursorSprite.drawRegionImage(g, srcX[base], srcY[base], this.canvas.board.pending.x - anchorX, this.canvas.board.pending.y - anchorY, srcW[base], srcH[base]);

        // A type of 0 means no overlay; any other type t selects overlaySprites[t-1], so t must
        // not exceed that array's length.
        if (this.canvas.board.pending.type != 0) {
            int ox = altSrcX[base];
            int oy = altSrcY[base];
            int ow = altW[base];
            int oh = altH[base];
            int cx = overlayOffsetX[base];
            int cy = overlayOffsetY[base];
            Board overlay = overlaySprites[this.canvas.board.pending.type - 1];
            if (overlay != null) {
                overlay.drawRegionImage(g, ox, oy, this.canvas.board.pending.x - anchorX + cx, this.canvas.board.pending.y - anchorY + cy, ow, oh);
            }
        }
    }

    /**
     * Only screen 1 produces game drawing; the FPS text at the end is drawn for every screen.
     */
    final void paint(Graphics g) {
        int screen = this.canvas.getScreen();
        int mode = this.canvas.state;

        switch (screen) {
            case 1:
                g.setColor(fillColors[BaseScreen.levelThemes[this.canvas.currentLevel]]);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                // The clip limits everything after it to the play band from viewTop down by
                // viewHeight, including the HUD text.
                g.setClip(0, this.canvas.viewTop, this.canvas.getWidth(), this.canvas.viewHeight);

                if (backdropSprite != null) {
                    // scroller.length acts as the horizontal scroll offset. Tiling from bx leaves
                    // a gap of |bx| pixels at one edge, which the next branch fills. With an image
                    // 64 wide and bx 10, source columns 54 to 63 go to screen x 0 to 9. With bx
                    // -10, source columns 0 to 9 go to the last ten screen columns.
                    int bx = this.canvas.scroller.length;
                    drawTiled(g, backdropSprite, 0, 0, bx, this.canvas.scroller.minBound,
                            this.canvas.getWidth(), backdropSprite.image.getHeight(),
                            backdropSprite.image.getWidth(), backdropSprite.image.getHeight(), 0);
                    if (bx > 0) {
                        backdropSprite.drawRegionImage(g, backdropSprite.image.getWidth() - bx, 0, 0,
                                this.canvas.scroller.minBound, bx, backdropSprite.image.getHeight());
                    } else {
                        int px = -bx;
                        backdropSprite.drawRegionImage(g, 0, 0, this.canvas.getWidth() - px, this.canvas.scroller.minBound,
                                px, backdropSprite.image.getHeight());
                    }
                }

                // The fallback ground band assumes a 128 by 160 screen. With board.phase 100 and
                // two palette rows, py is 91, the rows land at y 92 and 93, the loop leaves i at
                // 2, and the paletteB lines go at y 95 and 102.
                if (backBuffer == null) {
                    int py = this.canvas.board.phase - 9;
                    g.setColor(shadowColors[BaseScreen.levelThemes[this.canvas.currentLevel]]);
                    g.fillRect(0, py, 128, 160 - py);

                    int i;
                    for (i = 0; i < paletteRows[BaseScreen.levelThemes[this.canvas.currentLevel]].length; i++) {
                        g.setColor(paletteRows[BaseScreen.levelThemes[this.canvas.currentLevel]][i]);
                        g.fillRect(0, py + 1 + i, 128, 1);
                    }
                    g.setColor(paletteB[BaseScreen.levelThemes[this.canvas.currentLevel]]);
                    g.fillRect(0, py + i + 2, 128, 1);
                    g.fillRect(0, py + i + 9, 128, 1);
                } else {
                    g.drawImage(backBuffer, this.canvas.getWidth() >> 1, this.canvas.board.phase, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.showUnits) {
                    // Cleared once the marker is drawn, so the pending piece and its cursor are
                    // drawn at most once per frame.
                    boolean showMarker = (this.canvas.board.pending != null)
                            && mode != 7 && mode != 2 && mode != 19;

                    int unitCount = this.canvas.board.length;
                    for (int u = 0; u < unitCount; u++) {
                        // Even units use palette 0 and odd units use palette 1, which selects
                        // offsets[0] or offsets[1].
                        int palette = u & 1;
                        int baseFrame = activeSprite.offsets[palette];

                        // Slots are drawn in the order 0, 1, 2, or reversed to 2, 1, 0 when the
                        // palette is not stretched; later slots paint over earlier ones.
                        for (int i = 0; i < 3; i++) {
                            slotOrder[i] = i;
                        }
                        if (!activeSprite.isStretched(palette)) {
                            slotOrder[0] = 2;
                            slotOrder[2] = 0;
                        }

                        Board unit = this.canvas.board.segments[u];
                        for (int i = 0; i < 3; i++) {
                            int slot = slotOrder[i];
                            // Occupied slots are drawn here; leaf slots can only receive the
                            // selection marker in the else branch.
                            if (!unit.children[slot].isLeaf()) {
                                int frame = baseFrame;
                                // In state 6 with canvas phase 1, the selected slot shows the
                                // animated activeSprite.phase frame instead of the unit's base
                                // frame.
                                if (this.canvas.state == 6 && this.canvas.phase == 1
                                        && unit.phase == this.canvas.selectedUnit
                                        && this.canvas.selectedSlot == slot) {
                                    frame = this.activeSprite.phase;
                                }

                                // unit.index shifts every slot of the unit sideways, so it also
                                // moves the overlay and the highlight.
                                int shift = unit.index;
                                int anchorX = 20 - cellOffsetX[frame];
                                int anchorY = 12 - cellOffsetY[frame];
                                cursorSprite.drawRegionImage(g, srcX[frame], srcY[frame],
                                        unit.children[slot].x - anchorX + shift,
                                        unit.children[slot].y - anchorY,
                                        srcW[frame], srcH[frame]);

                                if (unit.children[slot].type != 0) {
                                    int ox = altSrcX[frame];
                                    int oy = altSrcY[frame];
                                    int ow = altW[frame];
                                    int oh = altH[frame];
                                    int cx = overlayOffsetX[frame];
                                    int cy = overlayOffsetY[frame];
                                    Board overlay = overlaySprites[unit.children[slot].type - 1];
                                    if (overlay != null) {
                                        overlay.drawRegionImage(g, ox, oy,
                                                unit.children[slot].x - anchorX + shift + cx,
                                                unit.children[slot].y - anchorY + cy,
                                                ow, oh);
                                    }
                                }

                                // The highlight uses crop rectangle 1 at (x-20, y-8) by default.
                                // For base frames whose index mod 16 is 11 it uses crop 0 at
                                // (x-21, y-7).
                                if ((this.canvas.state == 3 || mode == 16)
                                        && unit.phase == this.canvas.selectedUnit
                                        && this.canvas.selectedSlot == slot) {
                                    int adj = 0;
                                    int adjY = 4;
                                    int crop = 1;
                                    if (baseFrame % 16 == 11) {
                                        adj = -1;
                                        adjY = 5;
                                        crop = 0;
                                    }
                                    cursorSprite.drawRegionImage(g, offsetX[crop], offsetY[crop],
                                            unit.children[slot].x - (20 - adj) + shift,
                                            unit.children[slot].y - (12 - adjY),
                                            cropW[crop], cropH[crop]);
                                }

                                // The cursor is drawn over the selected occupied slot only in the
                                // listed modes.
                                boolean active = unit.phase == this.canvas.selectedUnit
                                        && this.canvas.selectedSlot == slot
                                        && (mode == 6 || mode == 16 || mode == 3 || mode == 11
                                            || mode == 14 || mode == 20 || mode == 8
                                            || mode == 13 || mode == 12);
                                if (active) {
                                    drawCursor(g);
                                }
                            } else if (showMarker && (this.canvas.board.type == u && this.canvas.board.minBound == slot && mode != 15
                                    || u == this.canvas.selectedUnit && this.canvas.selectedSlot == slot && (mode == 15 && this.canvas.step == 0
                                    || mode == 17 && this.canvas.players[this.canvas.currentPlayer].delay != 9))) {
                                // The marker takes an empty slot when board.type and minBound name
                                // it outside mode 15. It also appears on the selected slot in mode
                                // 15 at step 0, or in mode 17 while the current player's delay is
                                // not 9. Modes 15, 17 and 9 show the marker without a cursor.
                                drawSelectionMarker(g);
                                if (mode != 15 && mode != 17 && mode != 9) {
                                    drawCursor(g);
                                }
                                showMarker = false;
                            }
                        }
                    }

                    // If no slot took the marker, it is still drawn when board.type equals the
                    // unit count, that is one past the last unit, or in mode 15.
                    if (showMarker && (this.canvas.board.type == this.canvas.board.length || mode == 15)) {
                        drawSelectionMarker(g);
                        if (mode != 15 && mode != 17 && mode != 9) {
                            drawCursor(g);
                        }
                    }
                }

                boolean hasPlayer = this.canvas.currentLevel >= 1;
                g.setColor(0xffffff);

                // && binds tighter than ||, so a finished current player shows its last gain even
                // on level 0 or outside state 17. The text is bottom-centred at scoreBase,
                // animOffset.
                if (this.canvas.state == 17 && hasPlayer
                        || this.canvas.players[this.canvas.currentPlayer].finished) {
                    ComputerPlayer p = this.canvas.players[this.canvas.currentPlayer];
                    char[] cur = Integer.toString(p.lastGain).toCharArray();
                    this.canvas.getFont().drawChars(g, cur, cur.length, p.scoreBase, p.animOffset, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (hasPlayer) {
                    int ty = 20;
                    char[] label = this.canvas.getTitle(false);
                    if (titleSprite != null) {
                        // With a label 40 pixels wide, tx is 128 - 20 - 1 = 107. The label is then
                        // right-aligned at x 127, just below the title image.
                        int tx = (128 - (this.canvas.getFont().stringWidth(label, label.length) >> 1)) - 1;
                        titleSprite.drawImage(g, tx, 20, Graphics.TOP | Graphics.HCENTER);
                        ty = 20 + titleSprite.image.getHeight();
                    }
                    this.canvas.getFont().drawChars(g, label, label.length, 127, ty, Graphics.TOP | Graphics.RIGHT);
                }

                int lineY = 20;
                // Levels 1 to 18 show the stage text and the player name on two lines. Each line
                // moves lineY down by one font height, so the score that follows sits under
                // whatever was drawn.
                boolean inRange = this.canvas.currentLevel >= 1 && this.canvas.currentLevel <= 18;
                if (inRange) {
                    char[] name = this.canvas.playerName;
                    char[] hp = this.canvas.getText(188, this.canvas.getStage(), 2);
                    this.canvas.getFont().drawChars(g, hp, hp.length, 1, 20, Graphics.TOP | Graphics.LEFT);
                    int ny = 20 + this.canvas.getFont().getHeight();
                    this.canvas.getFont().drawChars(g, name, name.length, 1, ny, Graphics.TOP | Graphics.LEFT);
                    lineY = ny + this.canvas.getFont().getHeight();
                }

                if (hasPlayer) {
                    char[] intro = Integer.toString(this.canvas.players[0].score).toCharArray();
                    this.canvas.getFont().drawChars(g, intro, intro.length, 1, lineY, Graphics.TOP | Graphics.LEFT);
                }

                this.canvas.drawStatus(g, (char[]) this.canvas.leftCommand, (char[]) this.canvas.rightCommand);

                Board board = this.canvas.board;
                int selectedUnit = this.canvas.selectedUnit;
                int selectedSlot = this.canvas.selectedSlot;
                // This indexes board.segments with the selection even when showUnits is false, so
                // selectedUnit and selectedSlot must always point at an existing slot.
                boolean pullable = board.segments[selectedUnit].children[selectedSlot].type != 3;

                // During the tutorial the hint appears only while it is flying and its frame count
                // is below 4. Without pauseSprite the text sits at y 160 minus the font height.
                if (!this.canvas.isLocked() && !this.canvas.menuOpen
                        && (mode == 3 || mode == 11 || mode == 16 || mode == 8)
                        && pullable
                        && (!this.canvas.tutorial.active
                        || this.canvas.tutorial.active && this.canvas.tutorial.flying && this.canvas.tutorial.frames < 4)) {
                    if (pauseSprite == null) {
                        char[] moves = this.canvas.getText(50, this.canvas.getTextSet(), 0);
                        this.canvas.getFont().drawChars(g, moves, moves.length, 0,
                                160 - this.canvas.getFont().getHeight(), 0);
                    } else {
                        pauseSprite.drawImage(g, 0, this.canvas.getHeight() - pauseSprite.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }

                // This right-aligns the corner hint at the bottom, either as text or as
                // cornerSprite.
                if (cornerSprite == null) {
                    char[] info = this.canvas.getText(23, this.canvas.getTextSet(), 0);
                    int ix = this.canvas.getWidth() - this.canvas.getFont().stringWidth(info, info.length);
                    this.canvas.getFont().drawChars(g, info, info.length, ix,
                            160 - this.canvas.getFont().getHeight(), 0);
                } else {
                    int ix = this.canvas.getWidth() - cornerSprite.image.getWidth();
                    cornerSprite.drawImage(g, ix, this.canvas.getHeight() - cornerSprite.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                // The tutorial and then the menu are drawn last so they cover the play area and
                // the HUD.
                if (this.canvas.tutorial.active) {
                    this.canvas.tutorial.draw(g);
                }
                if (this.canvas.menuOpen) {
                    this.canvas.paintMenu(g);
                }
                break;

            default:
                break;
        }

        if (this.canvas.showFps) {
            // String concatenation joins the count and the suffix; the result is centred two
            // pixels from the top.
            char[] rateChars = (this.canvas.fpsCount + this.canvas.fpsSuffix).toCharArray();
            this.canvas.getFont().drawChars(g, rateChars, rateChars.length, this.canvas.getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
