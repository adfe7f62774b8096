/*
 * Draws the board screen of a MIDP game: a tiled, scrolling background, stage-themed horizontal
 * bars, unit parts with overlay orbs, selection markers, a cursor sprite and HUD text. The static
 * initializer fills lookup tables from length-prefixed char runs. loadTables copies source
 * rectangles and draw offsets out of PathTable component records into parallel arrays, which the
 * draw methods then index by animation frame or slot, so it must run before drawScreen.
 * requestRepaint, drawTextLines and flushRepaint share the state flag under lock: a request sets
 * it to 1, the paint pass draws text lines only while it is 1 and then resets it to 2 and
 * notifies, and flushRepaint waits up to a second for that reset.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Renders the Board state to the Graphics context.
 * Owns board-rendering UI sprites and palettes.
 */
public final class BoardRenderer {
    /**
     * 1 means a repaint was requested and has not yet been painted; 2 means idle. It is volatile
     * because drawTextLines reads it outside the lock.
     */
    private static volatile int state = 2;

    /**
     * Colour and lookup tables assigned once in the static initializer; the colour arrays hold one
     * entry per stage theme and are indexed through Game.stageThemes.
     */
    public static final int[] palette;
    public static final int[] bottomBarColors;
    public static final int[] edgeTable;
    public static final int[] secondaryTable;
    public static final int[] modeMap;
    public static final int[] ambientTable;
    public static final int[] backgroundColors;

    /**
     * Maps a PathTable component to the frame slot its data is stored under; loadTables reads
     * entries 0 and 1 only, for components 0, 1, 4 and 5.
     */
    private static int[] slotMap;
    /**
     * Monitor guarding state; flushRepaint waits on it and drawTextLines notifies it.
     */
    private static Object lock = new Object();

    /**
     * Per-frame offset of the overlay orb relative to the unit part's draw position, taken from
     * entry 1 of components 0 and 1.
     */
    public static int[] offsetX;
    public static int[] offsetY;
    /**
     * spriteXs, spriteYs, spriteWidths and spriteHeights form the per-frame source rectangle of
     * the orb inside an overlaySprites image.
     */
    public static int[] spriteHeights;
    /**
     * Sheet holding both the unit parts and the two selection markers.
     */
    public static Board unitSprite;
    /**
     * The marker arrays hold two entries, index 0 from component 2 and index 1 from component 3.
     */
    public static int[] markerSrcY;
    /**
     * Default cursor sheet; drawPlayerSprite switches to altCursorSprite while game.hasSelection()
     * is true and that sprite is loaded.
     */
    public static Board cursorSprite;
    public static int[] markerSrcX;
    public static Board altCursorSprite;
    public static int[] markerHeights;
    /**
     * Indexed by a child's type minus one, so type 0 means no overlay is drawn.
     */
    public static Board[] overlaySprites;
    /**
     * partSrcX, partSrcY, partDrawW and partDrawH form the per-frame source rectangle of a unit
     * part, taken from entry 0 of components 0 and 1.
     */
    public static int[] partSrcX;
    public static int[][] frameIndices;
    public static Board hintSprite;
    public static byte[] packedBytes;
    public static int[] partSrcY;
    public static Board timerSprite;
    public static int[] partDrawW;
    public static Board logoSprite;
    public static int[] markerWidths;
    public static Board iconSprite;
    public static int[][] lineColors;
    public static int[] spriteXs;
    public static Board backgroundSprite;
    public static int[] spriteYs;
    public static int[] spriteWidths;
    public static char[] emptyText;
    public static int[] partDrawH;
    /**
     * Dialog hotspot from entry 1 of component 0 in the second loaded table.
     */
    public static int dialogX;
    public static int dialogY;
    public static Board flagSprite;
    /**
     * Slot rectangles from component 1 of the second table; the entry number indexes these
     * five-element arrays directly, so that component may list at most five entries.
     */
    public static int[] slotX;
    public static Board bannerSprite;
    public static Board labelSprite;
    public static int[] slotY;
    public static int[] slotW;
    public static int[] slotH;
    /**
     * Cursor positions from entries 2 to 6 of component 0, stored at indices 0 to 4.
     */
    public static int[] cursorX;
    public static int[] cursorY;
    /**
     * Source rectangles of the two cursor frames; index 0 or 1 is chosen in drawPlayerSprite from
     * game.playerSide.
     */
    public static int[] hudX;
    public static int[] hudY;
    public static int[] hudW;
    public static int[] hudH;
    /**
     * Row 0 holds x and row 1 holds y of the cursor offset per frame slot; partOffsetsA serves
     * cursor frame 0 and partOffsetsB serves frame 1.
     */
    public static int[][] partOffsetsA;
    /**
     * Per-frame anchor; draw code subtracts 20 minus anchorX and 12 minus anchorY, so a frame
     * anchored at (20, 12) is drawn exactly at its target position.
     */
    public static int[] anchorY;
    public static int[][] partOffsetsB;
    public static int[] labelOffsets;
    public static int[] topBarColors;
    public static int[] accentColors;
    public static int[] labelTable;
    /**
     * Fixed cursor offsets used instead of the anchor correction when game.overlayIndex is 0 or 1.
     */
    public static int[] overlayX;
    public static int[] emptyTable;
    public static int[] anchorX;
    public static int[] shadowColors;
    public static int[] overlayY;
    public static int[] bonusTable;
    public static int[] paddingTable;

    /**
     * Supplies animation frames: phase for the cursor, and offsets by segment parity or at index 2
     * in states 15 and 17.
     */
    Board player;
    GameCanvas game;
    /**
     * Scratch order of the three children drawn per segment; drawScreen writes three entries into
     * it, so it must hold at least three elements.
     */
    int[] turnOrder;
    /**
     * Gates the whole unit, marker and pending-piece pass in drawScreen.
     */
    boolean showMarkers;

    static {
        emptyText = new char[]{};
        boolean[] unusedFlags = {true, false, false};
        // Each decodeInts call reads one run starting at the given offset into the source string.
        modeMap = decodeInts(159, "");
        secondaryTable = decodeInts(242, "");
        decodeInts(187, "");
        accentColors = new int[]{1316552, 1450305, 4199212};
        shadowColors = new int[]{55705, 45875, 68150};
        emptyTable = new int[]{};
        decodeInts(197, "");
        decodeInts(302, "");
        decodeInts(295, "");
        int[][] unusedFrames = {decodeInts(281, ""),
                decodeInts(315, "")};
        decodeInts(134, "");
        decodeInts(96, "");
        labelOffsets = decodeInts(163, "");
        paddingTable = decodeInts(113, "");
        labelTable = decodeInts(309, "");
        decodeBytes(36, "");
        int[] unusedColorsA = {7258831, 543832, 10723247};
        int[] unusedColorsB = {7755072, 16777215, 9011279};
        int[][] unusedLines = {};
        int[] unusedColorsC = {9597276, 12514043, 7169075};
        ambientTable = decodeInts(201, "");
        decodeInts(151, "");
        decodeInts(155, "");
        decodeInts(322, "");
        decodeInts(130, "");
        decodeInts(184, "");
        decodeInts(246, "");
        decodeInts(180, "");
        edgeTable = decodeInts(193, "");
        anchorX = decodeInts(257, "");
        anchorY = decodeInts(79, "");
        overlayX = decodeInts(274, "");
        overlayY = decodeInts(72, "");
        // Two frame tables; the first uses the same offset as unusedFrames, so both decode the
        // same run.
        frameIndices = new int[][] {
                    decodeInts(281, ""),
                    decodeInts(288, "")
        };
        packedBytes = decodeBytes(0, "");
        backgroundColors = new int[]{10998246, 212066, 11573693};
        topBarColors = new int[]{7755072, 16777215, 9011279};
        lineColors = new int[][] {
        };
        bottomBarColors = new int[]{9597276, 12514043, 7169075};
        bonusTable = new int[]{16};
        palette = decodeInts(253, "");
        slotMap = decodeInts(250, "");
    }

    /**
     * The flag is set under the lock before repaint() so a paint that runs at once already sees
     * state 1.
     */
    public static void requestRepaint(Canvas canvas) {
        synchronized (lock) {
            state = 1;
        }
        canvas.repaint();
    }

    /** Reads a length-prefixed run of chars; values above 127 become negative bytes. */
    public static byte[] decodeBytes(int offset, String str) {
        // The first char is the element count and the next count chars are the values; characters
        // 0 to 127 are kept, and a larger character c becomes 127 - c, so 200 gives -73, and
        // results below -128 wrap under the byte cast, so 300 gives -173 which stores as 83.
        char count = str.charAt(offset);
        byte[] result = new byte[count];
        offset++;
        for (int i = 0; i < count; i++) {
            int ch = str.charAt(offset++);
            if (ch > 127) {
                ch = 127 - ch;
            }
            result[i] = (byte) ch;
        }
        return result;
    }

    /** Reads a length-prefixed run of chars; values above 127 become negative ints. */
    public static int[] decodeInts(int offset, String str) {
        // Same layout as decodeBytes, but no byte cast narrows the value, so 130 gives -3 and 300
        // gives -173; the run fills offset through offset + count of the string.
        char count = str.charAt(offset);
        int[] result = new int[count];
        int i = 0;
        offset++;
        while (i < count) {
            int ch = str.charAt(offset++);
            if (ch > 127) {
                ch = 127 - ch;
            }
            result[i] = ch;
            ++i;
        }
        return result;
    }

    /**
     * Forces any pending paint to run now, then blocks until drawTextLines has reset the flag or
     * one second passes.
     */
    public static void flushRepaint(Canvas canvas) {
        try {
            // serviceRepaints is called only while the canvas is shown; a hidden canvas may not
            // paint, and the timed wait below still bounds the delay.
            if (((Displayable) canvas).isShown()) {
                canvas.serviceRepaints();
            }
        } catch (NullPointerException exNP) {
            // A null canvas lands here and forces the idle state, so the wait below is skipped.
            state = 2;
        }
        synchronized(lock) {
            if (state != 2) {
                try {
                    // Ends early when drawTextLines calls notifyAll; any exception, including an
                    // interrupt, is ignored.
                    lock.wait(1000);
                } catch (Exception ex) {
                }
                // Forced idle even after a timeout, so a lost paint cannot leave later flushes
                // waiting.
                state = 2;
            }
        }
    }

    /**
     * Does nothing unless a repaint was requested, then draws the overlay and up to three text
     * lines while holding game.renderLock, so those lines cannot change mid-draw.
     */
    public static void drawTextLines(Game game, Graphics graphics) {
        if (state != 1) {
            return;
        }
        try {
            synchronized(game.renderLock) {
                game.drawOverlay(graphics);
                if ((game.textLines[0] != null || game.textLines[1] != null || game.textLines[2] != null) && game.font != null) {
                    int yPos = 0;
                    // Text is confined to a fixed 128 by 128 region at the origin.
                    graphics.setClip(0, 0, 128, 128);
                    // One pixel of spacing per line; with a font height of 10, lines sit at y 0,
                    // 11 and 22.
                    int lineHeight = game.font.getHeight() + 1;
                    for (int i = 0; i < 3; i++) {
                        char[] line = game.textLines[i];
                        if (line != null) {
                            int width = game.font.textWidth(line, line.length);
                            // Each line gets a 0xFF00FF band exactly as wide as its text, drawn
                            // under black text.
                            graphics.setColor(0xFF00FF);
                            graphics.fillRect(0, yPos, width, lineHeight);
                            graphics.setColor(0);
                            game.font.drawText(graphics, line, line.length, 0, yPos, Graphics.LEFT | Graphics.TOP);
                        }
                        // Advances even for a null line, so line i always sits at i times
                        // lineHeight.
                        yPos += lineHeight;
                    }
                }
            }
        } finally {
            // Runs in finally so the flag resets and waiters wake even if drawing throws.
            try {
                synchronized(lock) {
                    state = 2;
                    lock.notifyAll();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Component records start at index 3, seven shorts each; shorts 5 and 6 give the first entry
     * index and the entry count. Each entry is four shorts (frame number, x offset, y offset,
     * unread), and frame records of five shorts begin at PathTable.sizeOf(data). Component 0
     * stores only offsets; any other component stores only rectangles.
     */
    private static int loadFrameParts(PathTable pd, int comp, int reserved) {
        short[] auxA = pd.getData();

        int base = 3 + comp * 7;
        int v0 = auxA[base + 5];
        int v1 = auxA[base + 6];
        int dataStart = PathTable.sizeOf(auxA);

        for (int k = 0; k < v1; ++k) {
            int entry = v0 + (k << 2);
            // With dataStart 40 and frame number 3, seek is 55 and the rectangle is read from
            // shorts 56 to 59.
            int seek = dataStart + auxA[entry] * 5;
            int srcX = auxA[seek + 1];
            int srcY = auxA[seek + 2];
            int srcW = auxA[seek + 3];
            int srcH = auxA[seek + 4];
            int offX = auxA[entry + 1];
            int offY = auxA[entry + 2];

            if (comp == 0) {
                // entry 1 is the dialog hotspot, entries 2..6 are cursor positions
                if (k == 1) {
                    dialogX = offX;
                    dialogY = offY;
                } else if (k >= 2 && k <= 6) {
                    cursorX[k - 2] = offX;
                    cursorY[k - 2] = offY;
                }
            } else {
                // k is used as the slot index, matching the five-element slot arrays.
                slotW[k] = srcW;
                slotH[k] = srcH;
                slotX[k] = srcX;
                slotY[k] = srcY;
            }
        }
        return 0;
    }

    /**
     * Allocates every table before filling it, so calling it again discards earlier values.
     */
    public static void loadTables() {
        markerSrcX = new int[2];
        markerSrcY = new int[2];
        markerWidths = new int[2];
        markerHeights = new int[2];
        partSrcX = new int[16];
        partSrcY = new int[16];
        partDrawW = new int[16];
        partDrawH = new int[16];
        spriteXs = new int[16];
        spriteYs = new int[16];
        spriteWidths = new int[16];
        spriteHeights = new int[16];
        hudX = new int[2];
        hudY = new int[2];
        hudW = new int[2];
        hudH = new int[2];
        partOffsetsA = new int[2][16];
        partOffsetsB = new int[2][16];
        offsetX = new int[16];
        offsetY = new int[16];
        slotX = new int[5];
        slotY = new int[5];
        slotW = new int[5];
        slotH = new int[5];
        cursorX = new int[5];
        cursorY = new int[5];

        // The first table supplies components 0 to 5 and is read without a null check.
        PathTable pd = PathTable.load("", "", null);

        for (int i = 0; i < 6; ++i) {
            short[] auxA = pd.getData();
            // Same record layout as in loadFrameParts: seven shorts per component after a
            // three-short header.
            int base = 3 + i * 7;
            int v0 = auxA[base + 5];
            int v1 = auxA[base + 6];
            int dataStart = PathTable.sizeOf(auxA);
            for (int k = 0; k < v1; ++k) {
                // Entries are four shorts apart; entry k of a component whose list starts at 12
                // sits at 12 + 4k.
                int entry = v0 + (k << 2);
                int seek = dataStart + auxA[entry] * 5;
                int srcX = auxA[seek + 1];
                int srcY = auxA[seek + 2];
                int srcW = auxA[seek + 3];
                int srcH = auxA[seek + 4];
                int offX = auxA[entry + 1];
                int offY = auxA[entry + 2];

                if (i >= 2) {
                    if (i >= 4) {
                        // components 4 and 5: cursor frames and their per-slot offsets
                        int slotIdx = slotMap[i - 4];
                        if (k == 1) {
                            hudX[0] = srcX;
                            hudY[0] = srcY;
                            hudW[0] = srcW;
                            hudH[0] = srcH;
                            partOffsetsA[0][slotIdx] = offX;
                            partOffsetsA[1][slotIdx] = offY;
                        }
                        if (k == 2) {
                            hudX[1] = srcX;
                            hudY[1] = srcY;
                            hudW[1] = srcW;
                            hudH[1] = srcH;
                            partOffsetsB[0][slotIdx] = offX;
                            partOffsetsB[1][slotIdx] = offY;
                        }
                    } else {
                        // components 2 and 3: selection markers
                        int markerIdx = i - 2;
                        // Written for every entry, so the marker keeps the rectangle of the
                        // component's last entry.
                        markerSrcX[markerIdx] = srcX;
                        markerSrcY[markerIdx] = srcY;
                        markerWidths[markerIdx] = srcW;
                        markerHeights[markerIdx] = srcH;
                    }
                } else {
                    // components 0 and 1: unit part and its overlay
                    int slotIdx = slotMap[i];
                    // Entry 0 is the unit part and entry 1 the orb drawn over it; later entries
                    // are ignored.
                    if (k == 0) {
                        partSrcX[slotIdx] = srcX;
                        partSrcY[slotIdx] = srcY;
                        partDrawW[slotIdx] = srcW;
                        partDrawH[slotIdx] = srcH;
                    }
                    if (k == 1) {
                        spriteXs[slotIdx] = srcX;
                        spriteYs[slotIdx] = srcY;
                        spriteWidths[slotIdx] = srcW;
                        spriteHeights[slotIdx] = srcH;
                        offsetX[slotIdx] = offX;
                        offsetY[slotIdx] = offY;
                    }
                }
            }
        }

        // A second table supplies the dialog hotspot, cursor positions and slot rectangles; those
        // stay zero if it fails to load.
        PathTable pdCompIdx = PathTable.load("", "", null);
        if (pdCompIdx != null) {
            loadFrameParts(pdCompIdx, 0, 0);
            loadFrameParts(pdCompIdx, 1, 0);
        }

        // Requests collection of the temporary tables now that their values are copied into
        // arrays.
        System.gc();
    }

    /**
     * Draws the cursor over the selected unit. The frame is player.phase, or player.offsets[2] in
     * states 15 and 17; for example anchorX 18 gives overX 2, and with partX 5 and a base x of 40
     * the cursor lands at 40 - 2 + 5 = 43.
     */
    private void drawPlayerSprite(Graphics graphics) {
        Board cursorSpr = cursorSprite;
        if (game.hasSelection() && altCursorSprite != null) {
            cursorSpr = altCursorSprite;
        }
        if (cursorSpr != null) {
            int animIdx;
            if (game.stateCode != 15 && game.stateCode != 17) {
                animIdx = player.phase;
            } else {
                animIdx = player.offsets[2];
            }
            // Cursor frame 0 is used only when playerSide is 2.
            int cursorFrame = game.playerSide == 2 ? 0 : 1;

            int overY = 0;
            int drawState = game.stateCode;
            int overX = 0;
            int partX;
            int partY;
            // Overlay indices 0 and 1 use fixed offsets with no anchor correction; any other index
            // applies the frame anchor and the per-frame offset of the chosen cursor frame.
            if (game.overlayIndex != 0 && game.overlayIndex != 1) {
                overX = 20 - anchorX[animIdx];
                overY = 12 - anchorY[animIdx];
                if (cursorFrame == 0) {
                    partX = partOffsetsA[0][animIdx];
                    partY = partOffsetsA[1][animIdx];
                } else {
                    partX = partOffsetsB[0][animIdx];
                    partY = partOffsetsB[1][animIdx];
                }
            } else {
                partX = overlayX[game.overlayIndex];
                partY = overlayY[game.overlayIndex];
            }
            // In states 8, 12 and 13 the cursor follows the pending piece instead of the game
            // cursor position.
            if (drawState == 8 || drawState == 13 || drawState == 12) {
                cursorSpr.drawRegionImage(graphics,
                    hudX[cursorFrame], hudY[cursorFrame],
                    game.board.pending.x - overX + partX,
                    game.board.pending.y - overY + partY,
                    hudW[cursorFrame], hudH[cursorFrame]);
                return;
            }
            cursorSpr.drawRegionImage(graphics,
                hudX[cursorFrame], hudY[cursorFrame],
                game.curX - overX + partX,
                game.curY - overY + partY,
                hudW[cursorFrame], hudH[cursorFrame]);
        }
    }

    /**
     * Draws the pending piece at its board position, with its orb when its type is non-zero and
     * that overlay sprite is loaded.
     */
    private final void drawUnitSprite(Graphics graphics) {
        int childIdx = game.board.index;
        int animIdx;
        if (game.stateCode != 15 && game.stateCode != 17) {
            // The board index selects which of the player's frame offsets the piece uses.
            animIdx = player.offsets[childIdx];
        } else {
            animIdx = player.offsets[2];
        }

        int overX = 20 - anchorX[animIdx];
        int overY = 12 - anchorY[animIdx];

        int graphicsX, graphicsY;
        graphicsX = game.board.pending.x - overX;
        graphicsY = game.board.pending.y - overY;

        unitSprite.drawRegionImage(graphics,
            partSrcX[animIdx], partSrcY[animIdx],
            graphicsX, graphicsY,
            partDrawW[animIdx], partDrawH[animIdx]);

        if (game.board.pending.type != 0) {
            int orbX = spriteXs[animIdx];
            int orbY = spriteYs[animIdx];
            int orbW = spriteWidths[animIdx];
            int orbH = spriteHeights[animIdx];
            int orbOX = offsetX[animIdx];
            int orbOY = offsetY[animIdx];
            Board orbSprite = overlaySprites[game.board.pending.type - 1];
            if (orbSprite != null) {
                orbSprite.drawRegionImage(graphics,
                    orbX, orbY,
                    graphicsX + orbOX, graphicsY + orbOY,
                    orbW, orbH);
            }
        }
    }

    /**
     * Only screen 1 draws board content, in back-to-front order: background, bars, units and
     * markers, texts, HUD, hint, timer, pointer and help. The debug line is drawn for every
     * screen.
     */
    final void drawScreen(Graphics graphics) {
        int screen = ((Game)game).getScreen();
        int drawState = game.stateCode;
        switch (screen) {
            case 1: {
                graphics.setColor(backgroundColors[Game.stageThemes[((Game)game).stage]]);
                graphics.fillRect(0, 0, game.getWidth(), game.getHeight());

                // Background tiles are clipped to the band from game.clipY of height game.clipH.
                graphics.setClip(0, game.clipY, game.getWidth(), game.clipH);
                if (backgroundSprite != null) {
                    int bgOffset = game.scroll.length;
                    int bgY = game.scroll.minBound;
                    int width = game.getWidth();
                    // height is the tile's own height, so rows is 1 and extraHeight is 0 for any
                    // loaded image; a single row is drawn.
                    int height = backgroundSprite.image.getHeight();

                    int row = 0;
                    int tileWidth = backgroundSprite.image.getWidth();
                    int tileHeight = backgroundSprite.image.getHeight();
                    int rows = height / tileHeight;
                    int extraHeight = height % tileHeight;
                    // With width 128 and tile width 50, cols is 2 and extraWidth 28, drawn at
                    // bgOffset, bgOffset + 50 and bgOffset + 100.
                    int cols = width / tileWidth;
                    int extraWidth = width % tileWidth;
                    while (row < rows)
                    {
                        for (int i = 0; i < cols; i++)
                        {
                            backgroundSprite.drawRegionImage(graphics, 0,   0, bgOffset + i * tileWidth, bgY, tileWidth, tileHeight);
                        }
                        if (extraWidth > 0)
                        {
                            backgroundSprite.drawRegionImage(graphics, 0,  0, bgOffset + cols * tileWidth, bgY, extraWidth, tileHeight);
                        }
                        row++;
                        bgY += tileHeight;
                    }
                    if (extraHeight > 0)
                    {
                        for (int i = 0; i < cols; i++)
                        {
                            backgroundSprite.drawRegionImage(graphics, 0,  0, bgOffset + i * tileWidth, bgY, tileWidth, extraHeight);
                        }
                        if (extraWidth > 0)
                        {
                            backgroundSprite.drawRegionImage(graphics, 0,   0, bgOffset + cols * tileWidth, bgY, extraWidth, extraHeight);
                        }
                    }
                    // fill the gap left by the horizontal scroll offset
                    if (bgOffset > 0) {
                        // A positive scroll leaves 0 to bgOffset uncovered, filled from the
                        // image's rightmost bgOffset columns so the pattern continues; with
                        // bgOffset 10 that is image x 40 to 50 drawn at screen x 0.
                        backgroundSprite.drawRegionImage(graphics, backgroundSprite.image.getWidth() - bgOffset , 0,  0, game.scroll.minBound, bgOffset, backgroundSprite.image.getHeight());
                    } else {
                        // A negative scroll leaves the right edge uncovered; with bgOffset -10 the
                        // image's first 10 columns are drawn at x 118.
                        int shift = -bgOffset;
                        backgroundSprite.drawRegionImage(graphics, 0,  0, 0 + game.getWidth() - shift, game.scroll.minBound, shift, backgroundSprite.image.getHeight());
                    }
                }

                int i = 0;
                // The bar block starts nine pixels above board.phase and the top colour fills down
                // to y 128.
                int barY = game.board.phase - 9;
                graphics.setColor(topBarColors[Game.stageThemes[((Game)game).stage]]);
                graphics.fillRect(0, barY, 128, 128 - barY);

                // One-pixel lines follow at barY + 1 onward; with three line colours they occupy
                // barY + 1 to barY + 3, and the bottom lines fall at barY + 5 and barY + 12.
                for (; i < lineColors[Game.stageThemes[((Game)game).stage]].length; i++) {
                    graphics.setColor(lineColors[Game.stageThemes[((Game)game).stage]][i]);
                    graphics.fillRect(0, barY + i + 1, 128, 1);
                }
                graphics.setColor(bottomBarColors[Game.stageThemes[((Game)game).stage]]);
                graphics.fillRect(0, barY + i + 2, 128, 1);
                graphics.fillRect(0, barY + i + 9, 128, 1);

                if (showMarkers) {
                    int markerState = game.stateCode;
                    int cursorState = game.stateCode;
                    boolean pendingVisible;
                    // The pending piece is hidden when absent or in states 2, 7 and 19; it is
                    // drawn at most once, cleared after its first draw.
                    if (game.board.pending != null && cursorState != 7 && cursorState != 2 && cursorState != 19) {
                        pendingVisible = true;
                    } else {
                        pendingVisible = false;
                    }

                    int segCount = game.board.length;
                    for (int i2 = 0; i2 < segCount; i2++) {
                        // Segments alternate between the player's frame offsets 0 and 1 by index
                        // parity.
                        int segIdx = i2 & 1;
                        int current = player.offsets[segIdx];

                        for (int j = 0; j < 3; j++) {
                            turnOrder[j] = j;
                        }

                        // An unstretched segment draws its children in order 2, 1, 0 instead of 0,
                        // 1, 2, changing which child overlaps the others.
                        if (!player.isStretched(segIdx)) {
                            turnOrder[0] = 2;
                            turnOrder[2] = 0;
                        }
                        this.turnOrder = turnOrder;
                        Board currentTarget = game.board.segments[i2];
                        for (int j = 0; j < 3; j++) {
                            if (!currentTarget.children[turnOrder[j]].isLeaf()) {
                                int frame = current;
                                // In state 6 with selectMode 1 the selected child animates with
                                // player.phase instead of the segment frame.
                                if (game.stateCode == 6) {
                                    if (game.selectMode == 1) {
                                        if (currentTarget.phase == game.currentPhase) {
                                            if (game.currentChild == turnOrder[j]) {
                                                frame = player.phase;
                                            }
                                        }
                                    }
                                }
                                // The segment's index shifts all its children horizontally.
                                int offX = currentTarget.index;

                                int overX = 20 - anchorX[frame];
                                int overY = 12 - anchorY[frame];

                                unitSprite.drawRegionImage(graphics, partSrcX[frame], partSrcY[frame],
                                        currentTarget.children[turnOrder[j]].x - overX + offX, currentTarget.children[turnOrder[j]].y - overY, partDrawW[frame], partDrawH[frame]);

                                if (currentTarget.children[turnOrder[j]].type != 0) {
                                    int orbX = spriteXs[frame];
                                    int orbY = spriteYs[frame];
                                    int orbW = spriteWidths[frame];
                                    int orbH = spriteHeights[frame];
                                    int orbOX = offsetX[frame];
                                    int orbOY = offsetY[frame];
                                    Board orbSprite = overlaySprites[currentTarget.children[turnOrder[j]].type - 1];
                                    if (orbSprite != null) {
                                        orbSprite.drawRegionImage(graphics, orbX, orbY,
                                                currentTarget.children[turnOrder[j]].x - overX + offX + orbOX, currentTarget.children[turnOrder[j]].y - overY + orbOY, orbW, orbH);
                                    }
                                }

                                // In states 3 and 16 the selected child gets a marker; frames
                                // whose number mod 16 is 11 use marker 0 moved one pixel right and
                                // down, otherwise marker 1.
                                if ((game.stateCode == 3 || markerState == 16) && currentTarget.phase == game.currentPhase && game.currentChild == turnOrder[j]) {
                                    int markerDY = 4;
                                    int markerIdx = 1;
                                    int markerDX = 0;
                                    if (current % 16 == 11) {
                                        markerIdx = 0;
                                        markerDY = 5;
                                        markerDX = -1;
                                    }
                                    unitSprite.drawRegionImage(graphics, markerSrcX[markerIdx], markerSrcY[markerIdx],
                                            currentTarget.children[turnOrder[j]].x - (20 - markerDX) + offX, currentTarget.children[turnOrder[j]].y - (12 - markerDY), markerWidths[markerIdx], markerHeights[markerIdx]);
                                }

                                int stateCheck = game.stateCode;
                                boolean showPointer;
                                // The cursor is drawn over the selected child only in the listed
                                // states.
                                if (currentTarget.phase == game.currentPhase && game.currentChild == turnOrder[j] && (stateCheck == 6 || stateCheck == 16 || stateCheck == 3
                                        || stateCheck == 11 || stateCheck == 14 || stateCheck == 20 || stateCheck == 8 || stateCheck == 13 || stateCheck == 12)) {
                                    showPointer = true;
                                } else {
                                    showPointer = false;
                                }

                                if (showPointer) {
                                    drawPlayerSprite(graphics);
                                }
                            } else if (pendingVisible && (game.board.type == i2 && game.board.minBound == turnOrder[j] && markerState != 15 || i2
                                    == game.currentPhase && game.currentChild == turnOrder[j]
                                    && (markerState == 15 && game.subState == 0 || markerState == 17 && game.agents[game.currentAgent].actionCode != 9))) {
                                drawUnitSprite(graphics);
                                if (markerState != 15 && markerState != 17 && markerState != 9) {
                                    drawPlayerSprite(graphics);
                                }
                                pendingVisible = false;
                            }
                        }
                    }
                    // A pending piece aimed past the last segment, or any pending piece still
                    // undrawn in state 15, is drawn after all segments.
                    if (pendingVisible && (game.board.type == game.board.length || markerState == 15)) {
                        drawUnitSprite(graphics);
                        if (markerState != 15 && markerState != 17 && markerState != 9) {
                            drawPlayerSprite(graphics);
                        }
                    }
                }

                boolean showFps = ((Game)game).stage >= 1;

                graphics.setColor(0xffffff);
                // The current agent's move score is centred on the agent's position with its
                // bottom edge there.
                if (game.stateCode == 17 && showFps || game.agents[game.currentAgent].busy) {
                    Agent agent = game.agents[game.currentAgent];
                    char[] fpsText1 = Integer.toString(agent.moveScore).toCharArray();
                    ((Game)game).getFont().drawText(graphics, fpsText1, fpsText1.length, agent.posX, agent.posY, Graphics.HCENTER | Graphics.BOTTOM);
                }

                if (showFps) {
                    char[] char_22 = game.buildLabel(false);
                    int textY = 12;
                    if (labelSprite != null) {
                        // The label sprite is centred, with anchor 0x11 meaning HCENTER and TOP,
                        // over the right-aligned text, whose right edge is at x 127, and the text
                        // then moves below the sprite.
                        int imgX = 128 - (((Game)game).getFont().textWidth(char_22, char_22.length) >> 1) - 1;
                        labelSprite.drawImage(graphics, imgX, 12, 0x11);
                        textY = 12 + labelSprite.image.getHeight();
                    }
                    ((Game)game).getFont().drawText(graphics, char_22, char_22.length, 127, textY, Graphics.RIGHT | Graphics.TOP);
                }

                int textY = 12;
                // Stages 1 to 18 show a loaded string and the game title at the top left, and the
                // score line follows below them.
                boolean showHud = ((Game)game).stage >= 1 && ((Game)game).stage <= 18;
                if (showHud) {
                    char[] char_23 = game.title;
                    char[] char_24 = ((Game)game).loadString(188, ((Game)game).getLanguage(), 2);
                    ((Game)game).getFont().drawText(graphics, char_24, char_24.length, 1, 12, Graphics.LEFT | Graphics.TOP);
                    int lineY = 12 + ((Game)game).getFont().getHeight();
                    ((Game)game).getFont().drawText(graphics, char_23, char_23.length, 1, lineY, Graphics.LEFT | Graphics.TOP);
                    textY = lineY + ((Game)game).getFont().getHeight();
                }
                if (showFps) {
                    char[] scoreText = Integer.toString(game.agents[0].scoreB).toCharArray();
                    ((Game)game).getFont().drawText(graphics, scoreText, scoreText.length, 1, textY, Graphics.LEFT | Graphics.TOP);
                }

                Object hudTitle = ((Game)game).hudTitle;
                Object hudSubtitle = ((Game)game).hudSubtitle;
                ((Game)game).drawHud(graphics, (char[]) hudTitle, (char[]) hudSubtitle);

                // The hint appears only when the selected child's type is not 3, nothing is
                // selected, help is hidden, the state is 3, 8, 11 or 16, and the pointer is
                // inactive or flagged with y below 4.
                if ((game.board.segments[game.currentPhase].children[game.currentChild].type != 3) && !game.hasSelection() && !((Game)game).showHelp && (drawState == 3 || drawState == 11 || drawState == 16 || drawState == 8) && (!game.pointer.active || (game.pointer.active && game.pointer.flagged && game.pointer.y < 4))) {
                    if (hintSprite == null) {
                        char[] hintText = ((Game)game).loadString(50, ((Game)game).getVariant(), 0);
                        ((Game)game).getFont().drawText(graphics, hintText, hintText.length, 0, 128 - ((Game)game).getFont().getHeight(), 0);
                    } else {
                        hintSprite.drawImage(graphics, 0,  game.getHeight() - hintSprite.image.getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                }
                if (timerSprite == null) {
                    char[] timerText = ((Game)game).loadString(23, ((Game)game).getVariant(), 0);
                    // The timer text or sprite is right-aligned at the bottom edge; textY here
                    // holds an x position.
                    textY = game.getWidth() - ((Game)game).getFont().textWidth(timerText, timerText.length);
                    ((Game)game).getFont().drawText(graphics, timerText, timerText.length, textY, 128 - ((Game)game).getFont().getHeight(), 0);
                } else {
                    textY = game.getWidth() - timerSprite.image.getWidth();
                    timerSprite.drawImage(graphics, textY, game.getHeight() - timerSprite.image.getHeight(), Graphics.LEFT | Graphics.TOP);
                }

                // Pointer and help are drawn after everything else so they stay on top.
                if (game.pointer.active) {
                    game.pointer.draw(graphics);
                }

                if (((Game)game).showHelp) {
                    ((Game)game).drawHelp(graphics);
                }
                break;
            }
            default:
                break;
        }

        if (game.showDebug) {
            StringBuffer sb = new StringBuffer();
            sb = sb.append("");
            sb = sb.append(game.debugLabel);
            sb = sb.append("");
            sb = sb.append(game.debugValue);
            // The label and value are joined into one string and centred at the top edge using
            // anchor 0x11.
            char[] char_22 = sb.toString().toCharArray();
            ((Game)game).getFont().drawText(graphics, char_22, char_22.length, game.getWidth() >> 1, 2, 0x11);
        }
    }
}
