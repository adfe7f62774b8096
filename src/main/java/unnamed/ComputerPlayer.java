/*
 * Computer opponent that chooses blocks to pull from screen.board and scores the results. play
 * fills candidates with the movable positions, first without and then with the tower flag if none
 * turn up. It draws one at random and draws again while a weight roll for that block's type
 * succeeds, then sets speed, orientation and phase and returns the position packed into one int.
 * onTurn and judge turn the turn count, tries and limits into a level code. awardPoints computes
 * lastGain and starts a floating score that tick moves and ends by posting an event. screen is
 * static and shared by all instances.
 */
package unnamed;

public final class ComputerPlayer {

    public int delay;
    static BaseScreen screen;
    public int scoreBase;
    public int animOffset;
    public boolean waiting;
    public boolean finished;
    public boolean blocked;
    int maxFailures;
    boolean hard = true;
    int scoreStep;
    int score;
    int lastGain;
    int boardX;
    int boardY;
    boolean enabled;
    int speed;
    int pace;
    int orientation;
    int target;
    int level;
    int lowLimit;
    int highLimit;
    int maxTries;
    /**
     * Percent chances for each block type; setWeight takes a one-based index, and a block of type
     * t uses weights[t-1]. This array must be allocated before setWeight or play is called.
     */
    int[] weights;
    int phase;
    boolean needRetry;
    int extra;
    int tries;
    /**
     * Row 0 holds columns and row 1 holds rows; only the first candidateCount entries are live.
     */
    int[][] candidates;
    int candidateCount;
    int failures;
    boolean gameOver;
    int countdown;
    int blink;

    public final void setWeight(int index, int value) {
        weights[index - 1] = value;
    }

    /**
     * Level 2 clears target. Level 1 draws a luck value from 0 to 99 and calls itself again with
     * judge's code, 3 or 7, which is stored as the level and goes no further.
     */
    public final void onTurn(int phase) {
        if (enabled) {
            this.level = phase;
            if (this.level == 2) {
                target = -1;
            } else {
                if (this.level == 1) {
                    int luck = MenuScreen.randomInt(100);
                    onTurn(judge(screen.turnCount, luck));
                }
            }
        }
    }

    /**
     * Returns true when judge gives 3 for the slot score at the current pick, after setting the
     * level to 0.
     */
    final boolean tryPlace(int turn, int value) {
        if (judge(screen.board.computeSlotScore(orientation, boardX, boardY, turn), value) == 3) {
            onTurn(0);
            return true;
        }
        return false;
    }

    public final int play(boolean newGame) {
        int index;
        hard = BaseScreen.hard;
        int slot;
        if (newGame) {
            gameOver = false;
            failures = 0;
            collectCandidates(false);
            needRetry = false;
            if (candidateCount == 0) {
                collectCandidates(true);
            }
        }
        // Picked entries are removed by copying the last live entry over them, which keeps the
        // live entries together. For example, with a count of 5 and an index of 1, entry 4 moves
        // to index 1 and the count drops to 4.
        if (candidateCount > 0) {
            index = MenuScreen.randomInt(candidateCount);
            boardX = candidates[0][index];
            boardY = candidates[1][index];
            candidates[0][index] = candidates[0][candidateCount - 1];
            candidates[1][index] = candidates[1][candidateCount - 1];
            boolean retry = false;
            candidateCount--;
            slot = screen.board.segments[boardX].children[boardY].type;
            // A block of type 0 is never drawn again; any other type triggers a new draw with a
            // chance of weights[type-1] percent. The loop stops when a roll fails or no candidates
            // are left, and keeps the last pick.
            if (slot != 0) {
                retry = roll(slot - 1);
            }
            while (retry && candidateCount > 0) {
                index = MenuScreen.randomInt(candidateCount);
                boardX = candidates[0][index];
                boardY = candidates[1][index];
                candidates[0][index] = candidates[0][candidateCount - 1];
                candidates[1][index] = candidates[1][candidateCount - 1];
                retry = false;
                candidateCount--;
                slot = screen.board.segments[boardX].children[boardY].type;
                if (slot != 0) {
                    retry = roll(slot - 1);
                }
            }
        }
        // Integer arithmetic: a distance of 0 gives 1+108/54=3, a distance of 27 gives 2, and a
        // distance of 54 gives 1.
        speed = 1 + 2 * (54 - Math.abs(boardX - screen.selectedUnit)) / 54;
        pace = speed;
        if (boardY == 1) {
            orientation = 0;
        } else {
            index = MenuScreen.randomInt(2);
            orientation = index;
        }
        waiting = false;
        // Orientation 0 picks phase 1 or 2 with equal odds; orientation 1 always gives phase 3.
        if (orientation == 0) {
            phase = 1;
            if (MenuScreen.randomInt(2) == 0) {
                phase = 2;
            }
        } else {
            phase = 3;
        }
        // Reaching maxFailures ends the game with level 8.
        if (failures >= maxFailures) {
            onTurn(8);
            gameOver = true;
        } else {
            onTurn(0);
        }
        // Packs the column into the low byte and the row from bit 8 up; for example, column 5 and
        // row 2 give 517. This needs a column below 256.
        return boardX | boardY << 8;
    }

    /**
     * Checks every column except the last two, and rows 0 to 2. candidates must hold at least
     * (length-2)*3 entries per row.
     */
    private void collectCandidates(boolean tower) {
        candidateCount = 0;
        int limit = screen.board.length - 2;
        for (int c = 0; c < limit; c++) {
            for (int r = 0; r < 3; r++) {
                if (screen.board.isMovable(c, r, tower)) {
                    candidates[0][candidateCount] = c;
                    candidates[1][candidateCount] = r;
                    candidateCount++;
                }
            }
        }
    }

    /**
     * Board mode x sets the scale: 1 gives 50/100, which halves the points, 2 gives 200/100, which
     * doubles them, and any other mode gives 1/1.
     */
    public final void awardPoints(int height, int win, boolean single) {
        Board boardView;
        int mode;
        int factor;
        int divisor;
        int multiplier;
        divisor = 1;
        boardView = screen.board;
        mode = boardView.x;
        factor = 1;
        if (mode != 1) {
            if (mode == 2) {
                factor = 200;
                divisor = 100;
            }
        } else {
            divisor = 100;
            factor = 50;
        }
        // The bonus is the board length, plus one more when the top segment has 3 children. For
        // example, mode 0 and length 18 with a full top give 20*19=380. The mode is then set to 0,
        // so the scale applies to this award only.
        if (single) {
            int bonus = boardView.length - 1;
            if (boardView.segments[bonus].childCount != 3) {
                bonus++;
            } else {
                bonus += 2;
            }
            lastGain = factor * 20 * bonus / divisor;
            score += lastGain;
            delay = 9;
            boardView.x = 0;
        } else {
            // Multiplier 1 when win is 1; otherwise 3 when the column at height has one child and
            // 2 when it has two. For example, mode 0, win 0, one child, height 9 and value 0 give
            // 600+50=650.
            multiplier = 1;
            if (win != 1) {
                int columnKind = boardView.segments[height].childCount;
                if (columnKind != 1) {
                    if (columnKind == 2) {
                        multiplier = 2;
                    }
                } else {
                    multiplier = 3;
                }
            }
            lastGain = factor * multiplier * 200 / divisor + 5 * (height + 1) + (screen.board.value * 200);
            score += lastGain;
            delay = 8;
            if (BaseScreen.hard) {
                delay = 15;
            }
        }
        Board scoreLabel = boardView.pending;
        scoreBase = scoreLabel.x;
        char[] valueChars = Integer.toString(lastGain).toCharArray();
        // If the label is closer to the left edge than half the text width, it moves right by that
        // half, so the centred number is not clipped. For example, a text width of 30 and a base
        // of 10 give 25.
        int maxOffset = screen.getFont().stringWidth(valueChars, valueChars.length) >> 1;
        if (scoreBase < maxOffset) {
            scoreBase += maxOffset;
        }
        animOffset = scoreLabel.y;
        countdown = 4;
        blink = 1;
        screen.postEvent(17);
    }

    /**
     * While countdown is 0 or more, animOffset rises by 4 on every second call. With countdown 4
     * and blink 1, that is 8 pixels over four calls. From the fifth call on, each call posts delay
     * (8, 9 or 15), or clears finished when animate is set.
     */
    public final void tick(boolean animate) {
        countdown--;
        if (countdown < 0) {
            if (!animate) {
                screen.postEvent(delay);
            } else {
                finished = false;
            }
        } else {
            blink--;
            if (blink < 0) {
                blink = 1;
                animOffset -= 4;
            }
        }
    }

    /**
     * Compares the direct gap between the selected column and the pick with the board length minus
     * that gap, and returns 15 or 16 by which is larger. It returns -1 when they are equal. For
     * example, length 10, selected 8 and pick 2 give 6 > 4, so 15.
     */
    final int evaluateSide() {
        if (screen.selectedUnit >= boardX) {
            if (screen.selectedUnit > boardX) {
                if (screen.selectedUnit - boardX > screen.board.length - screen.selectedUnit + boardX) {
                    return 15;
                }
                return 16;
            }
            return -1;
        } else if (boardX - screen.selectedUnit > screen.board.length - boardX + screen.selectedUnit) {
            return 16;
        } else {
            return 15;
        }
    }

    /**
     * With no candidates, it counts a try and returns 3. Before phase 27, the first maxTries calls
     * return 3; after that it returns 3 only when chance is above highLimit. From phase 27 on,
     * lowLimit is checked only once tries reaches maxTries: a chance below it sets blocked and
     * returns 3. Every other case returns 7.
     */
    private int judge(int phase, int chance) {
        if (candidateCount > 0) {
            boolean endgame = (phase >= 27);
            blocked = false;
            if (maxTries > tries) {
                if (!endgame) {
                    tries++;
                    return 3;
                }
            } else if (!endgame) {
                if (chance > highLimit) {
                    tries++;
                    return 3;
                }
            } else if (chance < lowLimit) {
                blocked = true;
                return 3;
            }
            return 7;
        }
        tries++;
        return 3;
    }

    /**
     * True when the draw from randomInt(100) is below weights[weightIndex].
     */
    private boolean roll(int weightIndex) {
        if (MenuScreen.randomInt(100) >= weights[weightIndex]) {
            return false;
        }
        return true;
    }
}
