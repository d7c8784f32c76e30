/*
 * Runs one falling-block playfield: a 400-cell byte board indexed row * 10 + col with row 0 at the
 * bottom, the falling piece, a held piece, scores, level and per-mode statistics. update(delta)
 * drives an integer state machine: 1 spawns a piece, 3 falls, 4 rests on the stack until lock, 5
 * and 6 score the lock, 7 and 8 animate and remove full rows, 9 hard-drops, 10 flashes before
 * placing, 11 counts down and 2 ends the game. Key input is read in the same update call, after
 * the state switch, and only in states 3 and 4. paint, drawQueue and drawHeldPiece render from the
 * same fields. start must come before update has any effect, and collision tests also consult an
 * effect held in Resources, which can stop a piece without locking it.
 */
import javax.microedition.lcdui.Graphics;

// Game field
public final class Field implements Offsets {

    /**
     * Written only by setState; case 5 reads it to skip the lock sound when the lock came through
     * the hard-drop state 9.
     */
    private int previousState = -1;
    private int state = 0;
    /**
     * Row-clear animation step: -1 idle, 0 to start the timer display, 2 to wait for it to finish.
     */
    private int substate = -1;
    /**
     * Hard-drop animation step: -1 idle, 0 to drop and start sparks, 1 while sparks run; paint
     * uses phase 1 to pick a different block frame.
     */
    private int phase = -1;
    /**
     * Set when a hard drop stopped on an effect cell (collision code 2); the piece is then not
     * written to the board and goes back to falling.
     */
    private boolean blocked = false;
    /**
     * Set after a hard drop hands control to the effect, so updateFallSpeed stops applying the
     * slowed effect rate.
     */
    private boolean fastDropping = false;
    private static boolean firstCountdownDone = false;
    /**
     * Number of sparks started by the last hard drop, reset to 0 when the animation ends.
     */
    private int blockCount = 0;
    /**
     * Game mode; 4 is the only mode with levels, statistics and extended scoring, 2 and 3 drive
     * MineStage and ChainStage, 0 counts stuckCount; reset sets -1 until start supplies a mode.
     */
    private int mode = 4;
    private boolean active = false;
    private boolean paused = false;
    private boolean autoPlay = false;
    /**
     * Delay loaded into timer for the next row step, picked by updateFallSpeed from level, soft
     * drop and effect.
     */
    private int fallDelay;
    /**
     * Counts down by delta while in state 3; the piece steps one row once it goes negative, so -1
     * forces a step on the next update.
     */
    private int timer;
    private int pieceCount;
    private Tilemap currentPiece;
    private int pieceX = 0;
    private int pieceY = 0;
    private boolean highlighted = false;
    /**
     * Sum of update deltas in every state except the countdown and the early returns of states 0
     * and 2.
     */
    private long elapsedTicks = 0;
    private Tilemap heldPiece;
    private boolean canSwap;
    private boolean swapEnabled;
    /**
     * Cleared at level 15 or in extended mode; the ghost piece is drawn only while it is set.
     */
    private boolean normalSpeed = true;
    private int ghostX = -1;
    private int ghostY = -1;
    /**
     * 40 rows of 10 cells; rows 0 to 19 are visible, row 20 is drawn partly, and higher rows hold
     * spawning pieces. Values 1 to 7 are piece shapes, 33 cells never count toward a full row, and
     * 44 cells are chain markers.
     */
    private byte[] board;
    private int fullRows;
    private int totalLines;
    /**
     * Line total at which the next level is reached; compared against totalLines after each clear
     * in mode 4.
     */
    private int nextLevelLines;
    private int lineScore = 0;
    private int normalScore = 0;
    private int bonusScore = 0;
    private int level = 0;
    private int maxLevel = 0;
    private long lastTime = 0;
    private int moveType = 0;
    boolean boardDirty = false;
    /**
     * 0 for none, 1 after a special clear, 2 when a special clear followed another; while 2,
     * scores gain half again, and the next spawn drops it back to 1.
     */
    private int bonusState = 0;
    boolean softDropping = false;
    /**
     * Time left before a held left or right key first auto-repeats.
     */
    private int repeatDelay = 500;
    /**
     * Second repeat timer; see the comment on the key-repeat block in update for how it cycles.
     */
    private int repeatInterval = 500;
    /**
     * Mode 0 only: pieces locked in a row without clearing a line, reset by any clear.
     */
    private int stuckCount = 0;
    /**
     * While false, tryRotate refuses every rotation; spawnPiece sets it back to true.
     */
    private boolean movable = true;
    private int rotation = 0;
    /**
     * Net quarter turns of the current piece, kept in -3..3 by the Java remainder in tryRotate;
     * checkSpin uses its sign and size.
     */
    private int rotationCount;
    /**
     * True when the last successful action on the piece was a rotation; only then does a lock
     * check for a spin.
     */
    private boolean rotatedLast = false;
    /**
     * Milliseconds the piece may rest on the stack before locking; refilled to 500 on spawn, on a
     * lower row, and on each move or rotation while resting.
     */
    private int lockTimer;
    /**
     * Moves or rotations still allowed while resting; at 0 the piece locks at once.
     */
    private int lockMovesLeft;
    /**
     * Lowest row the piece has reached; falling below it restores the lock allowances.
     */
    private int lowestRow;
    /**
     * 100 ms flash before a locked piece is written to the board in state 10.
     */
    private int flashTimer;
    /**
     * Horizontal value handed to Resources.showTimer for the row-clear display, derived from the
     * cleared rows.
     */
    private int targetColumn = -1;
    private boolean finished = false;
    /**
     * Full visible rows from the last scan, highest first, so clearRows can remove them without
     * shifting rows not yet cleared.
     */
    private int[] fullRowIndices = new int[4];
    /**
     * Three rows of 16 counters; update fills rows 0 and 2 in mode 4: index 3 counts lines, 5 +
     * move counts each move kind, 15 counts clears with bonusState 2.
     */
    private int[][] statistics;
    private int countdownStep = 0;
    private int countdownTimer = 0;
    /**
     * One-row-down collision code cached before the state switch and used by case 3 to fall or
     * lock.
     */
    private int collisionResult = 0;
    /**
     * Static latches so that pressing one direction while the other is held resets the repeat
     * timers once on each change.
     */
    private static byte leftHeld = 0;
    private static byte rightHeld = 0;
    /**
     * Per-shape pixel offsets for the small preview drawings, filled lazily by drawPiece and
     * shared by all fields.
     */
    private static int[][][] offsetCache = new int[ShapeTable.SHAPES.length][][];

    /**
     * Pieces start empty and the board has 400 cells; statistics stay zero until reloadStatistics
     * or setStatistics.
     */
    public Field() {
        currentPiece = new Tilemap();
        heldPiece = new Tilemap();
        board = new byte[400];
        statistics = new int[3][16];
    }


    public final void reloadStatistics() {
        statistics = StatisticsStore.load();
    }

    /**
     * With clearBoard true, also wipes pieces, board, scores and statistics row 0; in both cases
     * the field ends inactive in state 0 with mode -1, so start must be called again before update
     * does anything.
     */
    public final void reset(boolean clearBoard) {
        if (clearBoard) {
            currentPiece.clear();
            pieceX = -1;
            pieceY = -1;
            ghostX = -1;
            ghostY = -1;
            heldPiece.clear();
            canSwap = true;
            // Clears all 40 rows, including the hidden ones above the visible area.
            for (int idx = 399; idx >= 0; idx--) {
                board[idx] = 0;
            }

            elapsedTicks = 0L;
            normalScore = 0;
            bonusScore = 0;
            lineScore = 0;
            lastTime = 0L;
            totalLines = 0;
            nextLevelLines = 0;
            bonusState = 0;
            maxLevel = 0;
            rotation = 0;
            rotationCount = 0;
            lowestRow = 0;
            clearStatistics(0);
        }
        active = false;
        paused = false;
        softDropping = false;
        highlighted = false;
        state = 0;
        mode = -1;
        level = 0;
        finished = false;
        countdownStep = 0;
        stuckCount = 0;
        swapEnabled = false;
        normalSpeed = true;
        fallDelay = 0;
        timer = 0;
        blockCount = 0;
        boardDirty = false;
        fullRows = 0;
        targetColumn = -1;
        substate = -1;
        flashTimer = 0;
        blocked = false;
        phase = -1;
        repeatDelay = 500;
        repeatInterval = 500;
        movable = true;
        rotatedLast = false;
        pieceCount = 0;
        lockTimer = 500;
        lockMovesLeft = 15;
        countdownTimer = 0;
    }

    /**
     * Ignored while active. Calling pause then unpause on an active, unpaused field enters the
     * countdown state 11, or state 1 directly under autoPlay, so play never begins without the
     * countdown.
     */
    public final void start(int newMode) {
        if (active) {
            return;
        }
        mode = newMode;
        active = true;
        // firstCountdownDone is static, so sound 0 plays after the first countdown of a start only,
        // across all fields.
        firstCountdownDone = false;
        // At or past level 15 in mode 4 the game starts at the fast speed with the ghost hidden.
        if (isExtendedMode()) {
            normalSpeed = false;
        }
        pause();
        unpause();
    }

    /**
     * Does nothing unless active and paused. The countdown restarts from step 0 with its first
     * tick sound; autoPlay skips it and spawns at once.
     */
    public final void unpause() {
        if (active && paused) {
            paused = false;
            if (!autoPlay) {
                countdownStep = 0;
                countdownTimer = 0;
                setState(11);
                Resources.playSoundEffect(10);
                return;
            }
            setState(1);
            return;
        }
    }

    /**
     * If a row clear is mid-animation, finishes it first: removes the rows, awards any perfect
     * clear and runs update(0) while still unpaused, which spawns the next piece; the line-count
     * sound of state 8 is skipped.
     */
    public final void pause() {
        if (active && !paused) {
            if (state == 7) {
                clearRows();
                awardPerfectClear();
                substate = -1;
                setState(1);
                update(0);
            }
            paused = true;
            return;
        }
    }

    /**
     * Leaves board and scores intact, unlike reset.
     */
    public final void stop() {
        active = false;
        paused = false;
    }

    public final int getPieceCount() {
        return pieceCount;
    }

    public final Tilemap getCurrentPiece() {
        return currentPiece;
    }

    public final void setCurrentPiece(Tilemap piece) {
        this.currentPiece = piece;
    }

    public final int getRotation() {
        return rotation;
    }

    public final void setRotation(int value) {
        rotation = value;
    }

    public final int getRotationCount() {
        return rotationCount;
    }

    public final void setRotationCount(int value) {
        rotationCount = value;
    }

    public final int getPieceX() {
        return pieceX;
    }

    public final int getPieceY() {
        return pieceY;
    }

    public final void setPiecePosition(int x, int y) {
        pieceX = x;
        this.pieceY = y;
    }

    public final int getGhostX() {
        return ghostX;
    }

    public final int getGhostY() {
        return ghostY;
    }

    public final void setGhostPosition(int x, int y) {
        this.ghostX = x;
        this.ghostY = y;
    }

    public final Tilemap getHeldPiece() {
        return heldPiece;
    }

    public final boolean isSwapAllowed() {
        return canSwap;
    }

    public final void setSwapAllowed(boolean value) {
        this.canSwap = value;
    }

    public final void enableSwap() {
        swapEnabled = true;
    }

    public final void lockMovement(boolean setting) {
        movable = false;
    }

    public final int getBonusState() {
        return bonusState;
    }

    public final void setBonusState(int value) {
        this.bonusState = value;
    }

    public final byte[] getBoard() {
        return board;
    }

    /**
     * Copies cells.length bytes over the start of the board, so an array longer than 400 throws.
     */
    public final void setBoard(byte[] cells) {
        System.arraycopy(cells, 0, board, 0, cells.length);
    }

    public final int getTotalLines() {
        return totalLines;
    }

    public final void setTotalLines(int value) {
        this.totalLines = value;
    }

    public final void setNextLevelLines(int value) {
        this.nextLevelLines = value;
    }

    public final int getStuckCount() {
        return stuckCount;
    }

    public final void resetStuckCount() {
        stuckCount = 0;
    }

    public final int[][] getStatistics() {
        return statistics;
    }

    public final void setStatistics(int[][] values) {
        RandomUtil.copy(values, statistics);
    }

    /**
     * Only statistics row 0 is cleared; the argument is not read.
     */
    public final void clearStatistics(int unused) {
        for (int idx = 0; idx < 16; idx++) {
            statistics[0][idx] = 0;
        }

    }

    /**
     * Keeps the outgoing state in previousState before switching.
     */
    public final void setState(int newState) {
        previousState = state;
        state = newState;
    }

    public final boolean isSubstateIdle() {
        if (substate == -1) {
            return true;
        }
        return false;
    }

    /**
     * True in every state except the idle state 0 and the countdown 11.
     */
    private boolean isPlaying() {
        if (state != 0 && state != 11) {
            return true;
        }
        return false;
    }

    public final boolean isCountingDown() {
        if (state == 11) {
            return true;
        }
        return false;
    }

    // Draws the game field (playfield, pieces, overlays) onto the provided Graphics
    public final void paint(Graphics graphics) {
        // During the countdown only the dimmed background and the current count are drawn, for
        // steps 0 to 3; board and pieces are hidden.
        if (state == 11) {
            if (countdownStep <= 3) {
                Resources.fillBackground(0xAF000000);
                Resources.drawBackground(graphics, 0, 0, 128, 160);
                Resources.sprites[22].drawFrame(graphics, 117 + countdownStep, 64, 80, 0);
            }
            return;
        }

        // Draws visible rows 0 to 19 plus hidden row 20; row 20 lands at y 5 and row 0 at y 145,
        // each cell 7 pixels from x 29.
        for (int row = 0; row < 21; row++) {
            int rowIndex = 21 - row - 1;
            for (int col = 0; col < 10; col++) {
                byte cell;
                // Only shape values 1 to 7 are drawn here; 33 and 44 cells and empty cells are
                // skipped.
                if ((cell = getCell(col, rowIndex)) >= 1 && cell <= 7) {
                    drawBlock(graphics, 29 + col * 7, 12 + row * 7 - 7, cell);
                }
            }

        }

        if (state != 1 && state != 0) {
            // The ghost is drawn only in state 3 with the ghost option on, at normal speed and
            // without autoPlay.
            if (Resources.isGhostEnabled() && normalSpeed && !autoPlay && state == 3) {
                if (!currentPiece.isEmpty()) {
                    // Recomputes the ghost each frame by walking down until the next row collides;
                    // from pieceY 15 with a blocker at 12, ghostY ends at 13.
                    int ghostBaseY = pieceY;
                    ghostX = pieceX;
                    while (ghostBaseY > -1) {
                        ghostY = ghostBaseY;
                        if (collisionAt(currentPiece, pieceX, ghostBaseY - 1) != 0) {
                            break;
                        }
                        ghostBaseY--;
                    }
                }
                int length = currentPiece.getCells().length;
                for (int idx = 0; idx < length; idx++) {
                    // Ghost cells use block frames from 17 upward, offset by shape.
                    drawBlock(graphics, 29 + (ghostX + currentPiece.getX(idx)) * 7,
                            12 + (20 - (ghostY + currentPiece.getY(idx)) - 1) * 7,
                            17 + currentPiece.getShape() - 1);
                }
            }
            byte shapeId = currentPiece.getShape();
            int length = currentPiece.getCells().length;
            // Draws four cells; the frame is the shape id, shape + 8 during the hard-drop sparks,
            // 16 while flashing before placement, or 24 when highlighted.
            for (int idx = 0; idx < 4; idx++) {
                int cellX = pieceX + currentPiece.getX(idx);
                int cellY = pieceY + currentPiece.getY(idx);
                int px = 29 + cellX * 7;
                int py = 12 + (19 - cellY) * 7;
                int frameId = shapeId;
                if (phase == 1) {
                    frameId = shapeId + 8;
                } else if (state == 10) {
                    frameId = 16;
                } else if (highlighted) {
                    frameId = 24;
                }

                drawBlock(graphics, px, py, frameId);
            }

            // A fifth cell is drawn as a marker from a separate sprite rather than as a block.
            if (length == 5) {
                int cellX = pieceX + currentPiece.getX(4);
                int cellY = pieceY + currentPiece.getY(4);
                Resources.sprites[27].drawFrame(graphics, 33, 29 + cellX * 7, 12 + (19 - cellY) * 7, 0);
            }
        }
        return;
    }

    // Advances field state and timing using the elapsed time
    public final void update(int delta) {
        if (paused || !active) {
            return;
        }

        // Effect spawning in state 1 and the rest test in state 3 run before the switch, so a
        // resting piece enters state 4 and starts its lock countdown in the same call.
        if (state == 1) {
            if (Resources.isEffectFinished()) {
                Resources.spawnEffect();
            }
        } else if (state == 3) {
            collisionResult = collisionAt(currentPiece, pieceX, pieceY - 1);
            if (collisionResult == 1) {
                setState(4);
            }
        }

        switch (state) {
            case 0:
                // While an effect is busy, returns before input and tick counting; once free it
                // falls through without changing state.
                if (Resources.isEffectBusy()) {
                    return;
                }
                break;
            case 1:
                currentPiece.takeNext();
                // AutoPlay always uses shape 4 in place of the drawn one.
                if (autoPlay) {
                    currentPiece.setShape((byte) 4);
                }
                // In mode 3 the chain stage hears about each previous lock: cleared rows if the
                // board shifted, else a plain lock, but not before the first piece.
                if (mode == 3) {
                    ChainStage chain = (ChainStage) BoardStage.getCurrent();
                    if (boardDirty) {
                        chain.onRowsCleared();
                    } else if (pieceCount > 0) {
                        chain.onPieceLocked();
                        for (int row = 0; row < 20; row++) {
                            String line = "";
                            for (int col = 0; col < 10; col++) {
                                line = new StringBuffer().append(line).append(board[(row * 10) + col]).append("\t").toString();
                            }
                        }
                    }
                }
                // A bonusState of 2 only lasts until the next spawn.
                if (bonusState == 2) {
                    bonusState = 1;
                }
                pieceCount++;
                spawnPiece();
                break;
            case 2:
                // Game over is latched in finished and everything after the switch is skipped, so
                // no input or ticks follow.
                finished = true;
                return;
            case 3:
                if (timer < 0) {
                    if (collisionResult == 0) {
                        pieceY--;
                        // Reaching a new lowest row restores the full lock allowances.
                        if (lowestRow > pieceY) {
                            lockMovesLeft = 15;
                            lockTimer = 500;
                            lowestRow = pieceY;
                        }
                        // Soft drop scores one point per row fallen, into bonusScore in extended
                        // mode.
                        if (softDropping) {
                            if (isExtendedMode()) {
                                bonusScore++;
                            } else {
                                normalScore++;
                            }
                        }
                        rotatedLast = false;
                    } else if (collisionResult == 1) {
                        setState(4);
                    }
                    updateFallSpeed();
                }
                break;
            case 4:
                // The lock timer runs only while the piece still rests; if it was lifted, falling
                // resumes.
                if (collisionAt(currentPiece, pieceX, pieceY - 1) == 1) {
                    lockTimer -= delta;
                } else {
                    setState(3);
                }
                break;
            case 5:
                if (previousState != 9) {
                    Resources.playSoundEffect(6);
                }
                // Spin detection needs the last action to have been a rotation.
                if (rotatedLast) {
                    moveType = checkSpin(pieceX, pieceY, rotationCount);
                }
                // Holding is allowed again once a piece has locked.
                canSwap = true;
                setState(6);
                break;
            case 6:
                fullRows = findFullRows();
                int move;
                // classifyMove gives -1 when nothing scores, which skips bonus logic and scoring.
                if ((move = classifyMove(moveType, fullRows)) > -1) {
                    int current;
                    int next = current = bonusState;
                    // Special moves are 3, 5, 7, 8 and 9. From bonusState 0 a special goes to 1;
                    // from a non-zero state a special gives 2, moves 4 and 6 (rotations that
                    // cleared nothing) give 1, and plain 1 to 3 line clears give 0. Example: at 1,
                    // a four-line clear (move 3) gives 2, which queues animation 10 and adds half
                    // again to its score.
                    int isSpecial = move != 3 && move != 7 && move != 8 && move != 9 && move != 5 ? 0 : 1;
                    if (current == 0) {
                        if (isSpecial != 0) {
                            next = 1;
                        }
                    } else if (isSpecial != 0) {
                        next = 2;
                    } else if (move == 6 || move == 4) {
                        next = 1;
                    } else if (move == 0 || move == 1 || move == 2) {
                        next = 0;
                    }
                    bonusState = next;
                    if ((current = bonusState) == 2) {
                        Resources.queueAnimation(10);
                    }
                    // Moves 3 to 9 each queue their own animation, numbered 3 to 9.
                    if (move >= 3 && move <= 9) {
                        Resources.queueAnimation(3 + (move - 3));
                    }
                    addScore(move);
                }
                if (mode == 4) {
                    if (bonusState == 2) {
                        statistics[0][15]++;
                        statistics[2][15]++;
                    }
                    // Statistics index 5 + move, so moves 0 to 9 fill indices 5 to 14.
                    if (move >= 0 && move < 10) {
                        statistics[0][move + 5]++;
                        statistics[2][move + 5]++;
                    }
                    statistics[0][3] += fullRows;
                    statistics[2][3] += fullRows;
                }
                if (fullRows > 0) {
                    if (mode == 4) {
                        totalLines += fullRows;
                        // Only one level per clear; with nextLevelLines still 0 after reset the
                        // first clear raises the level, and after reaching level 1 the next target
                        // is 20 lines.
                        if (totalLines >= nextLevelLines) {
                            level++;
                            // Reaching level 15 switches off normal speed, which also turns on
                            // extended scoring through isExtendedMode.
                            if (normalSpeed && level >= 15) {
                                normalSpeed = false;
                            }
                            nextLevelLines = levelThreshold(level);
                            Resources.playSoundEffect(3);
                            Resources.flashScore();
                        }
                    }
                    if (mode == 0) {
                        stuckCount = 0;
                    }
                    setState(7);
                    substate = 0;
                } else if (pieceY + currentPiece.getMinY() < 20) {
                    setState(1);
                    if (mode == 0) {
                        stuckCount++;
                        if (BoardStage.getCurrent().needsHint()) {
                            Resources.playSoundEffect(26);
                        }
                    }
                } else {
                    setState(2);
                }
                // Shape 0 empties the current piece, so paint and hold treat it as gone until the
                // next spawn.
                currentPiece.setShape((byte) 0);
                break;
            case 7:
                switch (substate) {
                    case 0:
                        // The value starts at 0, or 1 for three or more rows, and adds the
                        // distance of each cleared row below the top one; rows 10, 9 and 8 give 1
                        // + 0 + 1 + 2 = 4.
                        targetColumn = fullRows < 3 ? 0 : 1;
                        for (int idx = 0; idx < fullRows; idx++) {
                            targetColumn += fullRowIndices[0] - fullRowIndices[idx];
                        }
                        // Pixel row of the top cleared row plus 2; for row 10 that is 65, passed
                        // on as 77 after the 12-pixel top margin.
                        int pixelY = (19 - fullRowIndices[0]) * 7 + 3 - 1;
                        Resources.showTimer(targetColumn, pixelY + 12);
                        substate = 2;
                        break;
                    case 2:
                        if (Resources.isTimerDone()) {
                            Resources.hideTimer();
                            substate = -1;
                            setState(8);
                        }
                        break;
                }
                break;
            case 8:
                // Removes the rows, plays the sound for the line count or for an empty field, then
                // checks the perfect-clear bonus on the shifted board.
                clearRows();
                announceLines(fullRows);
                awardPerfectClear();
                setState(1);
                break;
            case 9:
                animateLock();
                break;
            case 10:
                // After the 100 ms flash, the piece is placed unless the effect is both locked and
                // flagged; in that case, if the effect is in control state 1, it is aimed at the
                // piece's lowest row and released, and otherwise this state waits.
                if (flashTimer < 0) {
                    if (!Resources.isEffectLocked() || !Resources.isEffectFlagged()) {
                        placePiece(currentPiece);
                        break;
                    }
                    if (Resources.isEffectControlled(1)) {
                        Resources.setEffectTarget(pieceX, pieceY + currentPiece.getMinY());
                        Resources.releaseEffectControl(2);
                        break;
                    }
                }
                break;
            // Each 1000 ms advances countdownStep. Counts 1 and 2 tick the countdown, count 3 plays
            // its own sound, and count 4 resumes play, for about four seconds in total. On resume
            // an empty piece spawns a new one, and a piece still in play falls on from its row
            // with lowestRow reset. elapsedTicks does not advance during this state.
            case 11:
                countdownTimer += delta;
                if (countdownTimer >= 1000) {
                    countdownTimer = 0;
                    countdownStep++;
                    if (countdownStep < 3) {
                        Resources.stopSounds();
                        Resources.playSoundEffect(10);
                    } else if (countdownStep == 3) {
                        Resources.playSoundEffect(11);
                    }
                    if (countdownStep > 3) {
                        if (!firstCountdownDone) {
                            Resources.playSoundEffect(0);
                            firstCountdownDone = true;
                        }
                        countdownStep = 0;
                        if (Resources.isEffectFinished()) {
                            if (currentPiece.isEmpty()) {
                                setState(1);
                            } else {
                                lowestRow = pieceY;
                                setState(3);
                            }
                        } else {
                            if (Resources.isEffectBusy()) {
                                setState(0);
                                return;
                            }
                            setState(3);
                        }
                        updateFallSpeed();
                    }
                }
                break;
            case 12:
                // Rescans the board and scores any full rows before the usual scoring state 6, or
                // spawns if none.
                fullRows = findFullRows();
                if (fullRows > 0) {
                    addScore(classifyMove(moveType, fullRows));
                    setState(6);
                } else {
                    setState(1);
                }
                break;
        }

        if (state == 3) {
            timer -= delta;
        }

        ctrl:
        {
            // AutoPlay reads a reduced tutorial key set; normal play reads the full set.
            if (state == 3 || state == 4) {
                if (autoPlay) {
                    boolean atSpawnSpot;
                    // In tutorial step 0 all input is discarded unless the piece is at (4, 17) and
                    // tutorialRetries is non-zero.
                    if (isFirstTutorialStep() && (!(atSpawnSpot = isAtSpawnSpot()) || atSpawnSpot && Resources.tutorialRetries == 0)) {
                        Resources.clearKeys();
                    } else {
                        boolean rotated = false;
                        // Tutorial step 1 allows only moving right, step 0 only clockwise
                        // rotation, and step 2 also accepts a held soft-drop key.
                        if (Resources.isKeyPressed(0x2040) && Resources.tutorialStep == 1) {
                            tryMove(currentPiece, pieceX + 1, pieceY);
                        } else if (Resources.isKeyPressed(0x840A8) && isFirstTutorialStep()) {
                            rotated = tryRotate(true);
                        } else if (Resources.isKeyPressed(0x900) || Resources.isKeyHeld(0x900) && Resources.tutorialStep == 2) {
                            startSoftDrop();
                        } else {
                            softDropping = false;
                        }
                        if (rotated) {
                            Resources.playSoundEffect(5);
                        }
                        // Same lock rule as normal play: out of time or moves, a resting piece
                        // flashes and locks, an airborne one is forced to fall.
                        if (lockTimer <= 0 || lockMovesLeft <= 0) {
                            if (collisionAt(currentPiece, pieceX, pieceY - 1) == 1) {
                                flashTimer = 100;
                                setState(10);
                            } else {
                                timer = -1;
                                setState(3);
                            }
                        }
                    }
                } else {
                    boolean repeatNow = false;
                    boolean moved = false;
                    boolean rotated = false;
                    // The first auto-repeat of a held move waits 500 ms on repeatDelay. After that
                    // repeatInterval is set back to 500 whenever it drops below it, so with a positive
                    // elapsedMillis every further frame repeats the move.
                    if (Resources.isKeyHeld(0x3050)) {
                        repeatDelay -= Resources.elapsedMillis;
                        if (repeatDelay < 0) {
                            repeatInterval -= Resources.elapsedMillis;
                            if (repeatInterval < 500) {
                                repeatInterval = 500;
                                repeatNow = true;
                            }
                        }
                    } else {
                        resetKeyRepeat(false);
                    }
                    // When a direction is held and the other is the latest press, the repeat
                    // timers are reset once on each change of which one is latest.
                    if (Resources.isKeyHeld(0x1010)) {
                        if (Resources.isLastKey(0x2040)) {
                            if (leftHeld == 0) {
                                repeatNow = resetKeyRepeat(false);
                                leftHeld = 1;
                            }
                        } else if (leftHeld == 1) {
                            repeatNow = resetKeyRepeat(true);
                            leftHeld = 0;
                        }
                    }
                    if (Resources.isKeyHeld(0x2040)) {
                        if (Resources.isLastKey(0x1010)) {
                            if (rightHeld == 0) {
                                repeatNow = resetKeyRepeat(false);
                                rightHeld = 1;
                            }
                        } else if (rightHeld == 1) {
                            repeatNow = resetKeyRepeat(true);
                            rightHeld = 0;
                        }
                    }
                    // With both directions active, the most recently pressed one wins; a fresh
                    // press always moves, a held key only on a repeat frame.
                    if (Resources.isLastKey(0x1010)) {
                        if (Resources.isKeyPressed(0x1010) || repeatNow && Resources.isKeyHeld(0x1010)) {
                            moved = tryMove(currentPiece, pieceX - 1, pieceY);
                        } else if (Resources.isKeyPressed(0x2040) || repeatNow && Resources.isKeyHeld(0x2040)) {
                            moved = tryMove(currentPiece, pieceX + 1, pieceY);
                        }
                    } else if (Resources.isKeyPressed(0x2040) || repeatNow && Resources.isKeyHeld(0x2040)) {
                        moved = tryMove(currentPiece, pieceX + 1, pieceY);
                    } else if (Resources.isKeyPressed(0x1010) || repeatNow && Resources.isKeyHeld(0x1010)) {
                        moved = tryMove(currentPiece, pieceX - 1, pieceY);
                    }
                    // Only one of rotate clockwise, rotate counter-clockwise, soft drop, hard drop
                    // or hold is handled per update, in that order.
                    if (Resources.isKeyPressed(0x840A8)) {
                        rotated = tryRotate(true);
                    } else if (Resources.isKeyPressed(0x40202)) {
                        rotated = tryRotate(false);
                    } else if (Resources.isKeyPressed(0x900) || Resources.isKeyHeld(0x900)) {
                        startSoftDrop();
                    } else if (Resources.isKeyPressed(0x404)) {
                        // Hard drop skips the lock checks below; the drop itself runs in
                        // animateLock on later updates.
                        setState(9);
                        phase = 0;
                        Resources.playSoundEffect(23);
                        break ctrl;
                    } else if (swapEnabled && Resources.isKeyPressed(1)) {
                        // An empty hold slot takes the shape and state 1 draws a fresh piece from
                        // the queue; otherwise the shapes swap and the held one respawns at its
                        // spawn position. Either way, holding is off until the next lock.
                        if (canSwap && !currentPiece.isEmpty()) {
                            Resources.playSoundEffect(4);
                            if (heldPiece.isEmpty()) {
                                heldPiece.setShape(currentPiece.getShape());
                                setState(1);
                            } else {
                                byte shape = heldPiece.getShape();
                                heldPiece.setShape(currentPiece.getShape());
                                currentPiece.setShape(shape);
                                spawnPiece();
                            }
                            canSwap = false;
                        }
                    } else {
                        softDropping = false;
                    }
                    if (rotated) {
                        Resources.playSoundEffect(5);
                    }
                    // While resting, each move or rotation refills the lock timer but uses up one
                    // of the 15 moves; a rotation in the air that is not below lowestRow also uses
                    // one; an air move restores all 15; a rotation that reaches lower only records
                    // the new lowestRow.
                    if (moved || rotated) {
                        if (collisionAt(currentPiece, pieceX, pieceY - 1) == 1) {
                            lockTimer = 500;
                            lockMovesLeft--;
                        } else if (rotated && pieceY >= lowestRow) {
                            lockMovesLeft--;
                        } else if (moved) {
                            lockMovesLeft = 15;
                        } else if (rotated && pieceY < lowestRow) {
                            lowestRow = pieceY;
                        }
                        rotatedLast = false;
                        if (rotated) {
                            rotatedLast = true;
                        }
                    }
                    // With time or moves used up, a piece resting on the stack flashes for 100 ms
                    // then locks, while one in the air is made to step down at once.
                    if (lockTimer <= 0 || lockMovesLeft <= 0) {
                        if (collisionAt(currentPiece, pieceX, pieceY - 1) == 1) {
                            flashTimer = 100;
                            setState(10);
                        } else {
                            timer = -1;
                            setState(3);
                        }
                    }
                }
            }
        }

        if (state == 10) {
            flashTimer -= delta;
        }

        // Countdown time is not added to the play time.
        if (state != 11) {
            elapsedTicks += delta;
        }
    }

    /**
     * Places the queued shape at its table spawn point, then goes to state 3, or to game-over
     * state 2 if the piece overlaps the stack there.
     */
    private void spawnPiece() {
        byte shape = currentPiece.getShape();
        pieceX = Offsets.SPAWN_POSITIONS[shape][0];
        pieceY = Offsets.SPAWN_POSITIONS[shape][1];
        // Raise the spawn row while the spawn columns are occupied
        for (int row = 18; row < 20; row++) {
            int kind = 1;
            if (shape == 3) {
                kind = 0;
            } else if (shape == 5) {
                kind = 2;
            }

            int base = row * 10;
            int idx = 0;
            int filled;
            do {
                if (idx >= Offsets.SPAWN_COLUMNS[kind].length) {
                    filled = 0;
                    break;
                }
                int cellIndex = base + Offsets.SPAWN_COLUMNS[kind][idx];
                if (board[cellIndex] == 0) {
                    idx++;
                } else {
                    filled = 1;
                    break;
                }
            } while (true);
            if (filled != 0) {
                pieceY++;
            } else {
                break;
            }
        }

        // The spawn row counts as the lowest so far for the lock rules.
        lowestRow = pieceY;
        int count = 0;
        for (int idx = 0; idx < 4; idx++) {
            if (getCell(pieceX + currentPiece.getX(idx), pieceY + currentPiece.getY(idx)) != 0) {
                count = 1;
                break;
            }
        }

        if (count != 0) {
            setState(2);
            return;
        }
        // Pending keys are dropped unless a move key is still held or soft drop is on, so a held
        // direction or soft drop carries into the new piece.
        if (!Resources.isKeyHeld(0x3050) && !softDropping) {
            Resources.clearKeys();
        }
        updateFallSpeed();
        lockTimer = 500;
        lockMovesLeft = 15;
        moveType = 0;
        rotatedLast = false;
        rotation = 0;
        rotationCount = 0;
        movable = true;
        fullRows = 0;
        boardDirty = false;
        setState(3);
    }

    /**
     * Writes the piece's shape id into each of its cells, including a fifth cell when present,
     * then moves on to lock scoring in state 5.
     */
    private void placePiece(Tilemap piece) {
        byte type = piece.getShape();
        int length = piece.getCells().length;
        for (int idx = 0; idx < length; idx++) {
            int cellX = pieceX + piece.getX(idx);
            int cellY = pieceY + piece.getY(idx);
            board[(cellY * 10) + cellX] = type;
        }
        setState(5);
    }

    /**
     * In mode 4 the level picks the delay, capped at index 14; other modes use index 0. A locked
     * flagged effect in state 3 or lower, without a fast drop, forces the index 7 delays; autoPlay
     * always uses index 0.
     */
    private void updateFallSpeed() {
        int levelIndex = 0;
        if (mode == 4) {
            levelIndex = level < 15 ? level : 14;
        }
        fallDelay = Offsets.FALL_DELAYS[levelIndex];
        if (Resources.isFlaggedEffectLocked() && Resources.effectState <= 3 && !fastDropping) {
            fallDelay = Offsets.FALL_DELAYS[7];
            if (softDropping) {
                fallDelay = SOFT_DROP_DELAYS[7];
            }
        } else if (softDropping) {
            fallDelay = SOFT_DROP_DELAYS[levelIndex];
        }
        timer = fallDelay;
        if (autoPlay) {
            timer = softDropping ? SOFT_DROP_DELAYS[0] : Offsets.FALL_DELAYS[0];
        }
    }

    /**
     * Rows are cleared highest first, so removing one only moves rows above it and the lower
     * indices still to clear stay correct; clearing rows 10 then 8 leaves row 8 in place.
     */
    private void clearRows() {
        for (int idx = 0; idx < fullRows; idx++) {
            clearRow(fullRowIndices[idx]);
        }

    }

    private static int classifyMove(int type, int count) {
        int idx = -1;
        if (type == 0) {
            if (count == 4) {
                idx = 3;
            } else if (count > 0) {
                idx = count - 1;
            }
        } else if (type == 1) {
            if (count == 1) {
                idx = 7;
            } else if (count == 2) {
                idx = 8;
            } else if (count == 3) {
                idx = 9;
            } else {
                idx = 6;
            }
        } else if (type == 2) {
            if (count == 1) {
                idx = 5;
            } else {
                idx = 4;
            }
        }

        return idx;
    }

    /**
     * Gain is the table score for the move times level + 1, with level counting only in mode 4;
     * for a table value of 100 at level 2 that is 300, and 450 with bonusState 2 after the halved
     * extra.
     */
    private void addScore(int move) {
        int level = mode == 4 ? this.level : 0;
        int scoreGain = Offsets.MOVE_SCORES[move] * (level + 1);
        if (isExtendedMode()) {
            bonusScore += scoreGain;
        } else {
            normalScore += scoreGain;
        }

        if (bonusState == 2) {
            if (isExtendedMode()) {
                bonusScore += scoreGain >> 1;
            } else {
                normalScore += scoreGain >> 1;
            }
        }
    }

    /**
     * Scores only when all 200 visible cells are empty; the table index is 4 when bonusState is 2,
     * else the number of cleared rows minus 1, times level + 1 as in addScore.
     */
    private void awardPerfectClear() {
        int idx = 0;
        int empty = 1;
        for (idx = 0; idx < 200; idx++) {
            if (board[idx] != 0) {
                empty = 0;
                break;
            }
        }
        if (empty == 0) {
            return;
        }

        int level = mode == 4 ? this.level : 0;
        int lines = fullRows;
        int clearIndex = bonusState == 2 ? 4 : lines - 1;
        int bonus = Offsets.PERFECT_CLEAR_SCORES[clearIndex] * (level + 1);
        if (isExtendedMode()) {
            bonusScore += bonus;
        } else {
            normalScore += bonus;
        }

        Resources.queueAnimation(11);
    }

    /**
     * Ten lines per level: level 3 gives 40.
     */
    public static int levelThreshold(int level) {
        return (level + 1) * 10;
    }

    private void animateLock() {
        switch (phase) {
            case 0:
                blocked = false;
                fastDropping = false;
                int startRow = pieceY;
                int scanRow = pieceY;
                // Drops one row at a time through moveIfFree, which commits each free step; a stop
                // on an effect cell (code 2) marks the drop as blocked.
                while (scanRow > 0) {
                    int collision;
                    if ((collision = moveIfFree(currentPiece, pieceX, scanRow - 1)) == 0) {
                        scanRow--;
                    } else {
                        if (collision == 2) {
                            blocked = true;
                        }
                        break;
                    }
                }
                // A drop that moved the piece cancels spin credit from a rotation before it.
                if (rotatedLast && pieceY != startRow) {
                    rotatedLast = false;
                }
                if (isExtendedMode()) {
                    // Two points per row dropped, from 17 down to 5 gives 24; subtraction binds
                    // tighter than the shift.
                    bonusScore += startRow - pieceY << 1;
                } else {
                    normalScore += startRow - pieceY << 1;
                }
                blockCount = 0;
                for (int idx = 0; idx < 4; idx++) {
                    // A drop offset of -5 marks a cell that starts no spark; the others each start
                    // one at the cell's pixel position.
                    if (currentPiece.getDropX(idx) != -5) {
                        Resources.startSpark(idx, 29 + (pieceX + currentPiece.getDropX(idx)) * 7 + 3, 12 + (20 - (pieceY + currentPiece.getDropY(idx))) * 7, currentPiece.getShape());
                        blockCount++;
                    }
                }
                phase = 1;
                break;
            case 1:
                for (int idx = 0; idx < 4; idx++) {
                    if (currentPiece.getDropX(idx) != -5) {
                        Resources.updateSpark(idx);
                        // The first finished spark ends the animation: the piece is written and
                        // locked unless the drop was blocked, in which case it falls again, and an
                        // effect waiting in control state 1 is aimed at the piece and released.
                        if (Resources.isSparkDone(idx)) {
                            if (!blocked) {
                                for (int idx2 = 0; idx2 < 4; idx2++) {
                                    int cellX = pieceX + currentPiece.getX(idx2);
                                    int cellY = pieceY + currentPiece.getY(idx2);
                                    board[(cellY * 10) + cellX] = currentPiece.getShape();
                                }
                                placePiece(currentPiece);
                            }
                            if (blocked) {
                                setState(3);
                            }
                            phase = -1;
                            blockCount = 0;
                            if (Resources.isEffectLocked() && Resources.isEffectFlagged() && Resources.isEffectControlled(1)) {
                                Resources.setEffectTarget(pieceX, pieceY + currentPiece.getMinY());
                                Resources.releaseEffectControl(2);
                                fastDropping = true;
                            }
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Scans visible rows from top to bottom, so fullRowIndices comes out in descending order; a
     * row with any empty or 33 cell is not full.
     */
    private int findFullRows() {
        int count = 0;
        for (int row = 19; row >= 0; row--) {
            int full = 1;
            for (int col = 0; col < 10; col++) {
                byte cell;
                if ((cell = getCell(col, row)) == 0 || cell == 33) {
                    full = 0;
                    break;
                }
            }
            if (full != 0) {
                fullRowIndices[count++] = row;
            }
        }
        return count;
    }

    /**
     * Shifts every cell from rowToClear up to row 38 down by one, each taking the cell above, so
     * the row is overwritten and everything above drops.
     */
    public final void clearRow(int rowToClear) {
        boolean pinnedColumns[] = null;
        // In mode 2 a 33 cell in the cleared row pins its column, which then stays unshifted for
        // the rest of this call, and a 33 cell moving down has its index updated in the stage's
        // mine list.
        if (mode == 2) {
            MineStage tracker = (MineStage) BoardStage.getCurrent();
            tracker.clearPinnedColumns();
            pinnedColumns = tracker.pinnedColumns;
        }
        for (int row = rowToClear; row < 39; row++) {
            int rowBase = row * 10;
            for (int col = 0; col < 10; col++) {
                int id = rowBase + col;
                int above = (row + 1) * 10 + col;
                if (mode == 2) {
                    if (pinnedColumns[col]) {
                        continue;
                    }
                    if (row == rowToClear && board[id] == 33) {
                        pinnedColumns[col] = true;
                        continue;
                    }
                    if (board[above] == 33) {
                        MineStage tracker = (MineStage) BoardStage.getCurrent();
                        for (int idx = 0; idx < tracker.mineCells.length; idx++) {
                            if (tracker.mineCells[idx] == above) {
                                tracker.mineCells[idx] = id;
                                break;
                            }
                        }
                    }
                } else if (mode == 3) {
                    ChainStage chain = (ChainStage) BoardStage.getCurrent();
                    if (board[id] == 44) {
                        chain.removeMarker(id);
                    }
                    if (board[above] == 44) {
                        chain.moveMarker(id);
                    }
                }
                board[id] = board[above];
            }
        }
        // Read at the next spawn in mode 3 to report cleared rows rather than a plain lock.
        boardDirty = true;
    }

    // Classifies a spin from the occupied corners around the piece
    private int checkSpin(int px, int py, int turns) {
        // Shapes that cannot spin always score as no spin.
        if (!currentPiece.isSpinShape()) {
            return 0;
        }

        // The sign of the net turns picks one of two corner sets and its size picks the entry;
        // corners off the side walls or below the floor count as occupied.
        int side = turns >= 0 ? 1 : 0;
        int abs = Math.abs(turns);
        int[] offsets = Offsets.SPIN_CORNERS[side != 0 ? 0 : 1][abs];
        int mask = 0;
        for (int idx = 0; idx < offsets.length; idx++) {
            int cy;
            byte occupied;
            int cx = px + Offsets.CORNER_OFFSETS[offsets[idx]][0];
            cy = py + Offsets.CORNER_OFFSETS[offsets[idx]][1];

            if (cx >= 0 && cx < 10) {
                if (cy < 0) {
                    occupied = 1;
                } else {
                    occupied = getCell(cx, cy);
                }
            } else {
                occupied = 1;
            }

            if (occupied != 0) {
                mask |= 1 << idx;
            }
        }

        // Each occupied corner sets the bit of its position in the set; a mask in the full-spin
        // list gives 1, in the mini list 2, otherwise 0.
        for (int idx = 0; idx < Offsets.SPIN_MASKS.length; idx++) {
            if (mask == Offsets.SPIN_MASKS[idx]) {
                return 1;
            }
        }

        for (int idx = 0; idx < Offsets.MINI_SPIN_MASKS.length; idx++) {
            if (mask == Offsets.MINI_SPIN_MASKS[idx]) {
                return 2;
            }
        }

        return 0;
    }

    // Attempts to rotate the piece in the given direction, trying up to five wall kicks
    private boolean tryRotate(boolean clockwise) {
        if (!movable) {
            return false;
        }

        Tilemap turnedPiece = clockwise ? currentPiece.rotatedClockwise() : currentPiece.rotatedCounterClockwise();
        int dir = clockwise ? 1 : 0;
        int newRot = KickTable.nextRotation(rotation, dir);
        // Tries up to five kick offsets for the rotation from the current state to the new one;
        // the first free position is taken and moveIfFree commits it.
        for (int idx = 0; idx < 5; idx++) {
            int[] kick = KickTable.getKick(turnedPiece.getShape(), rotation, newRot, idx);
            // While shape 6 is at or above its spawn row and the active effect has type 6, each
            // kick attempt first lowers the piece one row.
            if (pieceY >= Offsets.SPAWN_POSITIONS[6][1] && currentPiece.getShape() == 6 && Resources.activeEffect != null) {
                if (Resources.activeEffect.type == 6) {
                    pieceY--;
                }
            }
            if (moveIfFree(turnedPiece, pieceX + kick[0], pieceY + kick[1]) == 0) {
                rotation = newRot;
                if (dir == 1) {
                    rotationCount++;
                } else {
                    rotationCount--;
                }

                // Keeps the net count in -3..3: three clockwise turns plus one gives 4 % 4 = 0.
                rotationCount %= 4;
                return true;
            }
        }

        // All five kicks failed, so the bump sound plays and nothing changes.
        Resources.playSoundEffect(18);
        return false;
    }

    /**
     * Commits the piece, which may be a rotated copy, and its position only when the spot is free;
     * callers get the collision code either way.
     */
    private int moveIfFree(Tilemap piece, int newX, int newY) {
        int result;
        if ((result = collisionAt(piece, newX, newY)) == 0) {
            currentPiece = piece;
            pieceX = newX;
            pieceY = newY;
        }
        return result;
    }

    // Returns collision state (0=free, 1=blocked, 2=special) at the given absolute position
    private int collisionAt(Tilemap piece, int cx, int cy) {
        int length = currentPiece.getCells().length;

        for (int idx = 0; idx < length; idx++) {
            int x = cx + piece.getX(idx);
            int y = cy + piece.getY(idx);
            if (x < 0 || x >= 10 || y < 0) {
                return 1;
            }

            if (getCell(x, y) != 0) {
                return 1;
            }

            if (Resources.isEffectAt(x, y)) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Returns its argument so callers can reset the timers and set repeatNow in one statement.
     */
    private boolean resetKeyRepeat(boolean value) {
        repeatDelay = 500;
        repeatInterval = 500;
        return value;
    }

    private boolean tryMove(Tilemap piece, int newX, int newY) {
        boolean moved = false;
        if (moveIfFree(piece, newX, newY) == 0) {
            moved = true;
            Resources.playSoundEffect(17);
        }

        int length = currentPiece.getCells().length;
        // After the attempt, each target cell is clamped into the field and the bump sound plays
        // if that cell is occupied; a successful move lands on free cells, so only a failed move
        // bumps.
        for (int idx = 0; idx < length; idx++) {
            int x = newX + piece.getX(idx);
            int y = newY + piece.getY(idx);
            if (x < 0) {
                x = 0;
            } else if (x >= 10) {
                x = 9;
            } else if (y < 0) {
                y = 0;
            }
            if (getCell(x, y) != 0) {
                Resources.playSoundEffect(18);
            }
        }

        return moved;
    }

    /**
     * Soft drop makes the piece step at once. Each row it then falls in state 3 scores 1 point
     * while softDropping stays set.
     */
    private void startSoftDrop() {
        if (softDropping) {
            return;
        }
        Resources.playSoundEffect(7);
        softDropping = true;
        timer = -1;
    }

    public final long getElapsedTicks() {
        return elapsedTicks;
    }

    public final void setElapsedTicks(long value) {
        elapsedTicks = value;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int value) {
        this.level = value;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final void setMaxLevel(int value) {
        this.maxLevel = value;
    }

    public final int getNormalScore() {
        return normalScore;
    }

    public final void setNormalScore(int value) {
        normalScore = value;
    }

    public final int getTotalScore() {
        // Reports 0 until some bonus score exists or level 15 is reached.
        if (bonusScore > 0 || level >= 15) {
            return normalScore + bonusScore;
        }
        return 0;
    }

    public final int getBonusScore() {
        return bonusScore;
    }

    public final void setBonusScore(int value) {
        this.bonusScore = value;
    }

    public final int getLineScore() {
        return lineScore;
    }

    public final void setLineScore(int value) {
        lineScore = value;
    }

    public final void setLastTime(long value) {
        lastTime = value;
    }

    public final long getLastTime() {
        return lastTime;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * No bounds check: callers keep col in 0..9 and row in 0..39, or the index lands in another
     * row or throws.
     */
    public final byte getCell(int col, int row) {
        return board[(row * 10) + col];
    }

    public final void setCellAt(int index, byte value) {
        board[index] = value;
    }

    public final void setCell(int col, int row, byte value) {
        board[(row * 10) + col] = value;
    }

    public final void setHighlighted(boolean value) {
        highlighted = value;
    }

    private static void drawBlock(Graphics graphics, int px, int py, int frame) {
        Resources.sprites[23].drawFrame(graphics, frame, px, py, 0);
    }

    public final void drawQueue(Graphics graphics) {
        // The three upcoming shapes are drawn 20 pixels apart from y 30 at x 114 during play, and
        // also outside the countdown while an effect exists.
        if (isPlaying() || !isCountingDown() && Resources.hasEffect()) {
            int y = 30;
            for (int idx = 0; idx < 3; idx++) {
                int queueIndex = Tilemap.getTiles().peek(idx);
                drawPiece(graphics, Tilemap.previewPieces[queueIndex], 114, y);
                y += 20;
            }
        }
    }

    public final void drawHeldPiece(Graphics graphics) {
        if (isPlaying() || !isCountingDown() && Resources.hasEffect()) {
            drawPiece(graphics, heldPiece, 12, 30);
        }
    }

    private static void drawPiece(Graphics graphics, Tilemap piece, int px, int py) {
        byte shape;
        if ((shape = piece.getShape()) == 0) {
            return;
        }
        // Offsets for each shape are built once: the shape is shifted so its minimum corner is at
        // 0, then centred on 5-pixel cells. A four-wide shape (maxX 3) gets baseX -10, giving
        // columns -10, -5, 0 and 5; a one-row shape sits 2 pixels lower.
        if (offsetCache[shape] == null) {
            offsetCache[shape] = new int[4][2];
            Tilemap template = new Tilemap(shape);
            int minX = template.getMinX();
            template.translate(-minX, -template.getMinY());
            int maxX = template.getMaxX();
            int maxY = template.getMaxY();
            int baseX = -((1 + Math.abs(maxX)) * 5 >> 1);
            int baseY = Math.abs(maxY) == 0 ? -2 : 0;
            for (int idx = 0; idx < 4; idx++) {
                offsetCache[shape][idx][0] = template.getX(idx) * 5 + baseX;
                offsetCache[shape][idx][1] = template.getY(idx) * 5 + baseY;
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            int x = px + offsetCache[shape][idx][0];
            // Y offsets are subtracted so the preview grows upward from py, like the board.
            int y = py - offsetCache[shape][idx][1];
            Resources.sprites[24].drawFrame(graphics, shape, x, y, 0);
        }
    }

    public final int getPhase() {
        return phase;
    }

    public final int getBlockCount() {
        return blockCount;
    }

    /**
     * True saves through StatisticsStore.save, false through saveSession.
     */
    public final void persistStatistics(boolean value) {
        if (value) {
            StatisticsStore.save(statistics);
        } else {
            StatisticsStore.saveSession(statistics);
        }
    }

    public final void resetAnimationPhase() {
        phase = -1;
    }

    /**
     * Swaps in a random different shape, shifts it back inside the walls, then tries to move it
     * down one row. For pieceX 8 and maxX 2, the right edge would be 10, so pieceX becomes 7.
     */
    public final void rotatePiece() {
        currentPiece.setShape(Tiles.randomPieceExcept(currentPiece.getShape()));
        int newX;
        if ((newX = pieceX + currentPiece.getMaxX()) >= 10) {
            pieceX -= newX - 10 + 1;
        } else {
            int leftX;
            if ((leftX = pieceX + currentPiece.getMinX()) < 0) {
                pieceX += Math.abs(leftX);
            }
        }
        moveIfFree(currentPiece, pieceX, pieceY - 1);
    }

    /**
     * Walks up the column from row 0 and returns the row of the first empty cell within rows 0 to
     * maxRows, or -1 if all are filled; col is reused as the running board index.
     */
    public final int getColumnHeight(int col, int maxRows) {
        for (int idx = 0; idx <= maxRows; idx++) {
            if (board[col] == 0) {
                return idx;
            }
            col += 10;
        }
        return -1;
    }

    public final byte findAdjacentCell(int col, int row) {
        // Checks neighbours in table order, skipping those off the visible board; a 33 or 44
        // neighbour ends the search with -1, otherwise the first non-empty cell's value is
        // returned.
        for (int idx = 0; idx < Offsets.NEIGHBOR_OFFSETS.length; idx++) {
            int x = col + Offsets.NEIGHBOR_OFFSETS[idx][0];
            int y = row + Offsets.NEIGHBOR_OFFSETS[idx][1];

            if (x < 0 || x >= 10) {
                continue;
            }
            if (y < 0 || y >= 20) {
                continue;
            }

            byte cell;
            if ((cell = getCell(x, y)) == 33 || cell == 44) {
                return -1;
            }
            if (cell != 0) {
                return cell;
            }
        }

        return -1;
    }

    private void announceLines(int count) {
        int idx = 0;
        // With all 200 visible cells empty, the perfect-clear sound plays; otherwise the sound for
        // the line count, starting at 13 for one line.
        for (idx = 0; idx < 200; idx++) {
            if (board[idx] != 0) {
                break;
            }
        }

        if (idx == 200) {
            Resources.playSoundEffect(12);
        } else {
            Resources.playSoundEffect(13 + count - 1);
        }
    }

    /**
     * True as soon as any cell in the row is non-zero, not only when all are.
     */
    public final boolean isRowFilled(int row) {
        int idx = row * 10;
        int end = idx + 10;
        while (idx < end) {
            if (board[idx] != 0) {
                return true;
            }
            idx++;
        }
        return false;
    }

    public final void setAutoPlay(boolean value) {
        autoPlay = value;
    }

    /**
     * Extended mode is mode 4 at level 15 or above; scores then go to bonusScore instead of
     * normalScore.
     */
    public final boolean isExtendedMode() {
        if (mode == 4 && level >= 15) {
            return true;
        }
        return false;
    }

    private static boolean isFirstTutorialStep() {
        if (Resources.tutorialStep == 0) {
            return true;
        }
        return false;
    }

    /**
     * The tutorial treats (4, 17) as the spot where the piece must be for input to count in step
     * 0.
     */
    public final boolean isAtSpawnSpot() {
        if (pieceX == 4 && pieceY == 17) {
            return true;
        }
        return false;
    }

}
