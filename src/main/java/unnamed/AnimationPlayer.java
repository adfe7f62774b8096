/*
 * Plays a script held in SpriteRenderer.frameTable, one entry for each call to step, and drives
 * the host screen as it goes. start resets the read cursor, sets the draw position and takes the
 * first step. resume takes another step only while the player is active. When the table runs out,
 * step marks screen.turnReady, sets Board.moves to 0 and calls screen.onAnimationEnd. Block
 * opcodes set the number and part index that draw reads, opcode 30 reveals screen slots, 34 skips
 * ahead to the next 35, and 35 presses keys until the selection is valid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Steps through the script in SpriteRenderer.frameTable one opcode at a time. Draws an icon and, for
 * block steps, a piece and a number.
 */
public final class AnimationPlayer {

    /**
     * Host screen; draw reads its hidden flag and state, and step sends it keys and callbacks.
     */
    BaseScreen screen;
    public boolean active;
    public boolean paused;
    /**
     * Equals the opcode, or 32 for the block opcodes 14 to 18 and 21; draw draws a block only when
     * this is 32.
     */
    public int kind;
    public int opcode;
    /**
     * draw compares this with 4 to decide whether the piece is shown.
     */
    public int frames;
    public boolean flying;
    /**
     * Index into frameTable of the current entry; -1 before the first step, so the first increment
     * reads entry 0.
     */
    private int scriptPos;
    /**
     * Counts the 30 entries reached or skipped, and is passed to screen.showSlot.
     */
    private int scriptIndex;
    private int displayValue;
    private int partIndex;
    private int posX;
    private int posY;
    /**
     * Wall-clock time in milliseconds, recorded when opcode 31 is reached.
     */
    long startTime;

    public AnimationPlayer(BaseScreen screen) {
        this.screen = screen;
    }

    public final void draw(Graphics g) {
        Board icon = SpriteRenderer.panelSprite;
        Board block = SpriteRenderer.frameSprite;
        // Nothing is drawn while the screen is hidden or in state 18.
        if (!screen.hidden && screen.state != 18) {
            if (icon != null) {
                icon.drawImage(g, posX, posY, 0);
            }
            if (kind == 32 && opcode != 21) {
                int offsetX;
                int offsetY;
                int srcX;
                int srcY;
                int width;
                int height;
                // The piece shows only for the first four frames. partIndex indexes the parallel
                // SpriteRenderer tables.
                if (block != null && frames < 4) {
                    offsetX = SpriteRenderer.subX[partIndex];
                    offsetY = SpriteRenderer.subY[partIndex];
                    srcX = SpriteRenderer.partX[partIndex];
                    srcY = SpriteRenderer.partY[partIndex];
                    width = SpriteRenderer.partW[partIndex];
                    height = SpriteRenderer.partH[partIndex];
                    block.drawRegionImage(g, srcX, srcY, posX + offsetX, posY + offsetY, width, height);
                }
                // The number is centred horizontally on the frame anchor and raised by half the
                // font height, so it sits centred on the anchor point.
                char[] valueChars = Integer.toString(displayValue).toCharArray();
                g.setColor(0xFFFFFF);
                ImageFont font = screen.getFont();
                int valueHeight = font.getHeight();
                font.drawChars(g, valueChars, valueChars.length, posX + SpriteRenderer.frameAnchorX, posY + SpriteRenderer.frameAnchorY - (valueHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * With active set, the panel starts at x 64, y 160 minus half the box height, then moves left
     * by half the sprite width and down by half its height. For example, boxHeight 40 and a 32x24
     * sprite give x 48, y 152.
     */
    public final void start(boolean active) {
        this.active = active;
        paused = false;
        scriptPos = -1;
        scriptIndex = -1;
        if (this.active) {
            Board spriteSheet = SpriteRenderer.panelSprite;
            posX = 64;
            posY = 160 - (screen.boxHeight >> 1);
            if (spriteSheet != null) {
                posX -= spriteSheet.image.getWidth() >> 1;
                posY += spriteSheet.image.getHeight() >> 1;
            }
            // The first script entry runs at once, not on the next resume.
            step();
        }
    }

    public final void resume() {
        if (active) {
            step();
        }
    }

    public final void step() {
        scriptPos++;
        // Reaching the table length ends the script and hands the turn back to the screen.
        if (scriptPos == SpriteRenderer.frameTable.length) {
            active = false;
            screen.turnReady = true;
            Board.moves = 0;
            screen.onAnimationEnd();
        } else {
            displayValue = 0;
            opcode = SpriteRenderer.frameTable[scriptPos];
            kind = opcode;
            flying = false;
            // The cases fall through and add up to these values: 15 gives 2, 17 gives 4, 14 gives
            // 5, 18 gives 6, and 16 and 21 give 8, with 21 also setting flying. The part index is
            // half the value minus one, so 18 gives 2, and 5 is mapped to part 4.
            switch (opcode) {
                case 21:
                    // fall through
                    flying = true;
                case 16:
                    // fall through
                    displayValue += 2;
                case 18:
                    // fall through
                    displayValue++;
                case 14:
                    // fall through
                    displayValue++;
                case 17:
                    // fall through
                    displayValue += 2;
                case 15:
                    displayValue += 2;
                    kind = 32;
                    partIndex = (displayValue >> 1) - 1;
                    if (displayValue == 5) {
                        partIndex = 4;
                    }
                    // While paused, the part index is two lower; for example, opcode 18 uses part
                    // 0 instead of 2.
                    if (paused) {
                        partIndex -= 2;
                    } else {
                        return;
                    }
                    return;

                // Slot indices 6 and 8 are skipped: the index moves on to 7 or 9, and the cursor
                // jumps two entries ahead, reading its opcode from there.
                case 30:
                    scriptIndex++;
                    if (scriptIndex == 6 || scriptIndex == 8) {
                        scriptIndex++;
                        scriptPos += 2;
                        opcode = SpriteRenderer.frameTable[scriptPos];
                    }
                    screen.showSlot(scriptIndex);
                    return;

                case 31:
                    startTime = System.currentTimeMillis();
                    return;

                // Scans forward to the next 35 and counts each 30 passed, so scriptIndex stays in
                // step with the skipped slots. It then backs up one entry so that the recursive
                // step lands on the 35. A 35 must follow any 34 in the table.
                case 34:
                    while (SpriteRenderer.frameTable[scriptPos] != 35) {
                        if (SpriteRenderer.frameTable[scriptPos] == 30) {
                            scriptIndex++;
                        }
                        scriptPos++;
                    }
                    scriptPos--;
                    step();
                    return;

                // Sends key 16 until the screen is idle and the selected unit and slot can be both
                // placed and moved, then confirms with key 14 and goes on. It relies on key 16
                // reaching a valid selection in the end.
                case 35:
                    while (screen.isBusy() || !screen.board.canPlace(screen.selectedUnit, screen.selectedSlot) || !screen.board.isMovable(screen.selectedUnit, screen.selectedSlot, false)) {
                        screen.sendKey(16);
                    }
                    screen.sendKey(14);
                    step();
                    return;

                default:
                    return;
            }
        }
    }
}
