/**
 * Keeps one player's ten-frame score sheet or a two-player match, depending on the byte `type`, in
 * a 39-cell grid of 13 rows with three cells each. Each row holds ball codes in columns 0 and 1
 * (and 2 in the last frame), plus a running total in column 2, where 10, 11 and 12 are codes that
 * resolveCell() turns into pin counts. The recordFirstBall(), recordSecondBall() and
 * recordThirdBall() methods store each ball at (round, sequence), then move the cursor and call
 * settle(). settle() fills in the totals of every frame at `position` whose bonus balls are now
 * known. For match types, `players` holds two GameState objects, each with its own session, and
 * advanceTurn() decides from those sessions when control passes. writeTo() and readFrom()
 * serialise the fields chosen by `type`.
 */
public final class GameSession {
    public int actionType;
    public boolean hasPending;
    public int comboCount;
    public int[] counts;
    public int currentPlayer;
    /**
     * Grid of 39 cells, with index 3*row+column; -1 marks a cell with no ball or total yet.
     */
    public int[] cells;
    public boolean finished;
    public boolean active;
    public int lastRound;
    public int lastStep;
    public int maxRun;
    public short mark;
    public GameState pointsTable;
    public int pairs;
    public GameState[] players;
    public int playerCount;
    public int position;
    public int round;
    public int sequence;
    public byte type;


    /**
     * Every cell starts at -1 so that resolveCell() and settle() can tell unplayed balls from a
     * zero.
     */
    private void clearGrid() {
        cells = new int[0x27];
        actionType = 0;

        for (int i2 = 0; i2 < 0x27; ++i2)
            cells[i2] = -1;
    }

    public final int getCell(int i, int j) {
        return cells[resolveIndex(i, j)];
    }

    /**
     * A turn passes only while more than one player exists and not all are finished, which
     * guarantees the skip loop below finds an unfinished player. In the default case the turn
     * passes once the current player's session is finished or has just opened a new round
     * (sequence back to 0 after round 0).
     */
    public final void advanceTurn() {
        boolean flag = false;
        switch (type) {
            case 9: // '\t'
                if (playerCount > 1 && !allPlayersDone()) {
                    if (pairs == 1) {
                        GameState gamestate = players[currentPlayer];
                        GameSession scorer3 = gamestate.session;
                        if (scorer3.finished || scorer3.round > 0 && scorer3.pairs == 0) {
                            flag = true;
                        }
                    } else {
                        GameSession scorer = players[0].session;
                        GameSession scorer1 = players[1].session;
                        // i3 is 1 when the current player is players[1], else 0.
                        int i3 = players[1] != players[currentPlayer] ? 0 : 1;
                        // In type 9 the player who is ahead yields. A finished side makes the
                        // other side take over. Otherwise more rounds, then more pairs, decide
                        // which side hands over. With all four counts zero the turn stays put.
                        if (scorer.finished) {
                            if (i3 == 0) {
                                flag = true;
                            }
                        } else if (scorer1.finished) {
                            flag = i3 != 0;
                        } else {
                            int i1 = scorer.round;
                            int k1 = scorer1.round;
                            if (k1 > i1) {
                                flag = i3 != 0;
                            } else if (i1 > k1) {
                                flag = i3 == 0;
                            } else {
                                int l1 = scorer.pairs;
                                int i2 = scorer1.pairs;
                                if (i2 > l1) {
                                    flag = i3 != 0;
                                } else if (l1 > i2) {
                                    flag = i3 == 0;
                                } else if (i1 != 0 || k1 != 0 || l1 != 0 || i2 != 0)
                                    if (l1 != 0 || i2 != 0)
                                        flag = true;
                                    else
                                        flag = i3 != 0;
                            }
                        }
                    }
                }
                break;

            case 3: // '\003'
                break;

            default:
                if (playerCount > 1 && !allPlayersDone()) {
                    GameSession scorer2 = players[currentPlayer].session;
                    if (scorer2.finished || scorer2.round > 0 && scorer2.sequence == 0)
                        flag = true;
                }
                break;
        }
        // The do-while always advances at least once and skips finished sessions, and `finished`
        // then records whether the turn actually moved to another player.
        if (flag) {
            int j = currentPlayer;
            do
                currentPlayer = (short) ((currentPlayer + 1) % playerCount);
            while (players[currentPlayer].session.finished);
            finished = j != currentPlayer;
        } else {
            finished = false;
        }

        // The current player's pins are copied into previousPins, so currentPins() returns the
        // value as of this turn change.
        players[currentPlayer].previousPins = players[currentPlayer].setting;
    }

    public final void setCell(int i) {
        cells[resolveIndex(round, sequence)] = i;
    }

    /**
     * flag stores code 12 and counts as zero pins. A 10 is stored as a strike and extends the
     * combo. flag1 sets bit round*2+sequence in cells[31], which hasBit() reads.
     */
    public final void recordFirstBall(int i, boolean flag, boolean flag1) {
        int j = i;
        if (flag) {
            comboCount = 0;
            actionType = 1;
            j = 12;
        } else if (i == 10) {
            incrementCombo();
            j = 10;
        } else {
            if (flag1) {
                actionType = 11;
                cells[31] |= 1 << round * 2 + sequence;
            } else if (i == 0) {
                actionType = 0xa;
            }

            comboCount = 0;
        }
        setCell(j);
        boolean flag2 = false;
        // A strike ends the frame immediately except in round 9, where the last frame keeps its
        // further balls.
        if (i == 10) {
            flag2 = round != 9;
        }
        if (flag2) {
            nextRound();
            return;
        }
        lastStep = sequence;
        sequence++;
        // After a ball, the earlier frames may now be scorable: a spare in the previous row needs
        // just this ball, and two strikes in a row need it as their second bonus ball.
        if (round > 0 && getCell(round - 1, 1) == 11 || round > 1 && getCell(round - 1, 0) == 10 && getCell(round - 2, 0) == 10) {
            settle();
        }
    }

    /**
     * Returns a fixed 16-bit pin value for each maxRun from 0 to 12; any other maxRun returns 0.
     */
    public final short stageLeave() {
        short word0 = 0;
        switch (maxRun) {
            default:
                break;

            case 0: // '\0'
                word0 = 959;
                break;

            case 1: // '\001'
                word0 = 1006;
                break;

            case 2: // '\002'
                word0 = 951;
                break;

            case 3: // '\003'
                word0 = 997;
                break;

            case 4: // '\004'
                word0 = 1000;
                break;

            case 5: // '\005'
                word0 = 475;
                break;

            case 6: // '\006'
                word0 = 948;
                break;

            case 7: // '\007'
                word0 = 957;
                break;

            case 8: // '\b'
                word0 = 500;
                break;

            case 9: // '\t'
                word0 = 495;
                break;

            case 10: // '\n'
                word0 = 443;
                break;

            case 11: // '\013'
                word0 = 383;
                break;

            case 12: // '\f'
                word0 = 447;
                break;
        }
        return word0;
    }

    public final void recordSecondBall(short word0, int i, boolean flag, boolean flag1) {
        // flag2 marks a spare, when the first ball's pin count plus this ball makes exactly 10.
        boolean flag2 = resolveCell(round, 0) + i == 10;
        int j = i;
        // Round 9 is the last frame: after a strike or spare the frame stays open for a third
        // ball, and otherwise it is closed by setting finished and settling.
        if (round == 9) {
            if (flag) {
                comboCount = 0;
                actionType = 1;
                setCell(12);
                if (getCell(round, 0) != 10) {
                    finished = true;
                    settle();
                } else {
                    lastStep = sequence;
                    sequence++;
                    // A strike in round 8 needs two balls of round 9 for its bonus, so it can be
                    // settled only now.
                    if (getCell(round - 1, 0) == 10)
                        settle();
                }
            } else if (getCell(round, 0) == 10) {
                if (i == 10) {
                    incrementCombo();
                    j = 10;
                } else {
                    comboCount = 0;
                }
                setCell(j);
                lastStep = sequence;
                sequence++;
                if (getCell(round - 1, 0) == 10)
                    settle();
            } else if (flag2) {
                markSpare(word0);
                setCell(11);
                lastStep = sequence;
                sequence++;
                if (getCell(round - 1, 0) == 10)
                    settle();
            } else {
                if (flag1 && getCell(round, 0) == 10)
                    actionType = 11;
                else if (i == 0)
                    actionType = 0xa;
                comboCount = 0;
                setCell(i);
                finished = true;
                settle();
            }
            return;
        }
        // Outside round 9 the second ball always closes the frame, so nextRound() both moves the
        // cursor and settles.
        if (flag) {
            j = 12;
            actionType = 1;
        } else if (flag2) {
            markSpare(word0);
            j = 11;
        } else if (i == 0)
            actionType = 0xa;
        setCell(j);
        nextRound();
    }

    public final boolean isVersusComputer() {
        return pairs == 0 && 1 < playerCount;
    }

    /**
     * Every third consecutive strike uses actionType 4 instead of 3; for example comboCount 3 or 6
     * gives 4, and 4 or 5 gives 3.
     */
    public final void incrementCombo() {
        comboCount++;
        actionType = 3;
        if (comboCount % 3 == 0)
            actionType = 4;
    }

    public final short currentPins() {
        return players[currentPlayer].previousPins;
    }

    public final int stagePoints(int i, int j) {
        // values has three entries per row, and j runs from 1 to 3.
        return pointsTable.values[i * 3 + (j - 1)];
    }

    /**
     * Adds j to currentPlayer, caps the sum at 99999, and writes it into row i's score slot, so
     * each slot holds a running total rather than the frame's own score.
     */
    public final void addScore(int i, int j) {
        currentPlayer += j;
        if (currentPlayer > 99999)
            currentPlayer = 99999;
        cells[getSlot(i)] = currentPlayer;
    }

    /**
     * The old round and sequence go into lastRound and lastStep before the cursor moves to ball 0
     * of the next row.
     */
    private void nextRound() {
        lastRound = round;
        round++;
        lastStep = sequence;
        sequence = 0;
        settle();
    }

    /**
     * The field order and widths here must match writeState() exactly. Row 10's first cell is an
     * int because getSlot() can put a running total there, while the other ball cells fit in a
     * byte.
     */
    private void readState(DataStream datastream) {
        for (int i = 0; i < 13; i++) {
            int j = 3 * i;
            if (10 == i)
                cells[j + 0] = datastream.readInt();
            else
                cells[j + 0] = datastream.readByte();
            cells[j + 1] = datastream.readByte();
            cells[j + 2] = datastream.readInt();
        }

        currentPlayer = datastream.readInt();
        round = datastream.readShort();
        lastRound = datastream.readShort();
        sequence = datastream.readByte();
        lastStep = datastream.readByte();
        position = datastream.readShort();
        finished = 0 != datastream.readByte();
        comboCount = datastream.readByte();
    }

    /**
     * Turns a stored code into pins: 12 gives 0, 10 gives 10, and 11 gives 10 minus the ball
     * before it. For example, a first ball of 7 followed by code 11 resolves to 3. Any other value
     * is returned unchanged, including -1 for an empty cell.
     */
    public final int resolveCell(int i, int j) {
        int k = getCell(i, j);
        if (k == 12)
            return 0;
        if (k == 10)
            return 10;
        if (k == 11)
            return 10 - resolveCell(i, j - 1);
        else
            return k;
    }

    private void writeState(DataStream datastream) {
        for (int i = 0; i < 13; i++) {
            int j = i * 3;
            if (10 == i)
                datastream.writeInt(cells[j]);
            else
                datastream.writeByte((byte) cells[j]);
            datastream.writeByte((byte) cells[j + 1]);
            datastream.writeInt(cells[j + 2]);
        }

        datastream.writeInt(currentPlayer);
        datastream.writeShort((short) round);
        datastream.writeShort((short) lastRound);
        datastream.writeByte((byte) sequence);
        datastream.writeByte((byte) lastStep);
        datastream.writeShort((short) position);
        datastream.writeByte((byte) (finished ? 1 : 0));
        datastream.writeByte((byte) comboCount);
    }

    /**
     * A true flag extends a chain and awards 10 plus 20 for each earlier link; with playerCount 2
     * that is 50. A false flag records the longest chain in maxRun and resets it. Either way, one
     * score slot at `position` is written and the position moves on.
     */
    public final void finishFrame(boolean flag) {
        if (flag) {
            int i = 10 + playerCount * 20;
            pairs++;
            playerCount++;
            addScore(position, i);
        } else {
            if (playerCount > maxRun)
                maxRun = playerCount;
            playerCount = 0;
            addScore(position, 0);
        }
        position++;
    }

    /**
     * Scores the frame at `position` only once all of its needed balls are known, and otherwise
     * leaves it for a later call. For example, a strike followed by 7 and 2 gives 10+9=19. A
     * strike followed by another strike takes its second bonus from the first ball of position+2,
     * except from position 8 onward, where it uses the next row's second ball.
     */
    private void settle() {
        int i = getCell(position, 0);
        int j = getCell(position, 1);
        int k = resolveCell(position, 0);
        int l = resolveCell(position, 1);
        int i1 = -1;
        boolean flag = false;
        boolean flag2 = i == 10 || j == 11;
        // In frame 9 the total is the plain sum of the balls: two balls, or three after a strike
        // or spare, once the third ball is present.
        if (position == 9 && (!flag2 && j != -1 || flag2 && resolveCell(position, 2) != -1)) {
            i1 = k + l;
            if (flag2)
                i1 += resolveCell(position, 2);
        } else if (flag2) {
            int j1;
            if (i == 10) {
                int k1 = position;
                int l1 = resolveCell(k1 + 1, 0);
                int m1;
                if (l1 == 10 && k1 < 8)
                    m1 = resolveCell(k1 + 2, 0);
                else
                    m1 = resolveCell(k1 + 1, 1);
                if (l1 != -1 && m1 != -1)
                    j1 = l1 + m1;
                else
                    j1 = -1;
            } else {
                j1 = resolveCell(position + 1, 0);
            }
            // A -1 in a bonus ball makes j1 negative, which leaves the frame unscored.
            if (j1 >= 0) {
                i1 = 10 + j1;
                flag = true;
            }
        } else if (j != -1) {
            flag = false;
            i1 = k + l;
        }
        // After a strike or spare is scored, the next frame may already be complete too, so
        // settle() recurses along the row. An open frame stops the recursion because its
        // successors cannot yet be complete.
        if (i1 >= 0) {
            addScore(position, i1);
            position++;
            if (flag)
                settle();
        }
    }

    public final boolean allPlayersDone() {
        for (int i = 0; i < playerCount; i++)
            if (!players[i].session.finished)
                return false;

        return true;
    }

    /**
     * Flips bit i of the current player's setting. For example, with i=3 the mask 0x0008 is
     * cleared if it is set and set otherwise; masking with 65535 ^ (1<<i) keeps the result within
     * 16 bits.
     */
    public final void togglePin(int i) {
        GameState gamestate = players[currentPlayer];
        short word0 = gamestate.setting;
        gamestate.setting = GameState.hasPin(word0, i) ? (short) (word0 & (65535 ^ 1 << i)) : (short) (word0 | 1 << i);
    }

    public final void recordThirdBall(short word0, int i, boolean flag) {
        int j = i;
        int k = getCell(round, 1);
        if (flag) {
            comboCount = 0;
            actionType = 1;
            j = 12;
        } else if ((k == 10 || k == 11) && i == 10) {
            incrementCombo();
            j = 10;
        } else if (k == 11 || k == 10 || resolveCell(round, 1) + i != 10) {
            if (i == 0)
                actionType = 0xa;
        } else {
            markSpare(word0);
            j = 11;
        }
        setCell(j);
        finished = true;
        settle();
    }

    /**
     * Any spare starts at actionType 5, and only a split chosen by GameState.isSplit() moves to 6,
     * 7, 8 or 9 depending on the exact pin value.
     */
    public final void markSpare(short word0) {
        actionType = 5;
        if (GameState.isSplit(word0))
            if (word0 == 447)
                actionType = 9;
            else if (word0 == 443 || word0 == 445)
                actionType = 7;
            else if (word0 == 383 || word0 == 703)
                actionType = 8;
            else
                actionType = 6;
    }

    /**
     * Detaches and clears both slots; empty slots are skipped, so calling it on a fresh array does
     * nothing.
     */
    public final void releasePlayers() {
        for (int i = 0; i < 2; i++)
            if (players[i] != null) {
                players[i].detach();
                players[i] = null;
            }

    }

    /**
     * The arguments are copied into maxRun, pairs and playerCount, and i, j and k are then reused
     * as locals. Defaults come from the root scene settings, and each of ai, ai1 and ai2, when
     * non-null, replaces one pair of those defaults. With pairs 0 the second player is the kind-45
     * state that readFrom() also rebuilds.
     */
    private void init(int i, int j, int k, int[] ai, int[] ai1, int[] ai2) {
        players = new GameState[2];
        active = true;
        maxRun = i;
        pairs = j;
        playerCount = k;
        releasePlayers();
        int l = GameState.root.scene.settings.cursor;
        i = l == 0 ? 4 : 0;
        if (ai != null) {
            l = ai[0];
            i = ai[1];
        }
        j = GameState.root.scene.settings.rank;
        k = 9;
        if (ai1 != null) {
            j = ai1[0];
            k = ai1[1];
        }
        int j1 = GameState.root.scene.settings.valid ? 0 : 1;
        int k1 = 2;
        if (ai2 != null) {
            j1 = ai2[0];
            k1 = ai2[1];
        }
        if (pairs == 0) {
            players[0] = new GameState(0, 0, l, j, j1, maxRun, 10);
            players[1] = new GameState(1, i, k, maxRun, 45);
        } else {
            players[0] = new GameState(0, 0, l, j, j1, maxRun, 10);
            players[1] = new GameState(1, 0, i, k, k1, maxRun, 10);
        }
    }

    /**
     * Type 8 uses maxRun 2. Every other type uses maxRun 1 and seeds each player's setting and
     * previousPins from that player's own session's stageLeave().
     */
    public GameSession(int i, int j, int ai[], int ai1[], int ai2[], int k) {
        type = (byte) k;
        if (k != 8) {
            init(1, i, j, ai, ai1, ai2);
            for (int l = 0; l < playerCount; l++) {
                GameState gamestate = players[l];
                short word0 = gamestate.session.stageLeave();
                gamestate.previousPins = word0;
                gamestate.setting = word0;
            }

            return;
        } else {
            init(2, i, j, ai, ai1, ai2);
            return;
        }
    }

    public GameSession(int i, int j, int k, int ai[], int ai1[], int ai2[], int l) {
        type = (byte) l;
        if (l != 10)
            init(i, j, k, ai, ai1, ai2);
        else
            init(i, j, k, ai, ai1, ai2);
    }

    /**
     * Returns players[1] when currentPlayer is 0, and players[0] for any other value.
     */
    public final GameState getOtherPlayer() {
        return players[currentPlayer != 0 ? 0 : 1];
    }

    public final boolean isStandardGame() {
        return type == 10;
    }

    public final boolean isSurvival() {
        return type == 8;
    }

    public final boolean isSpareChallenge() {
        return type == 9;
    }

    public final boolean isPractice() {
        return type == 3;
    }

    public final boolean isReplay() {
        return type == 4;
    }

    /**
     * Reads the bit that recordFirstBall() sets for a flag1 ball, but only in type 5; other types
     * always report false.
     */
    public final boolean hasBit(int i, int j) {
        if (type != 5)
            return false;
        int k = 1 << i * 2 + j;
        return (k & cells[31]) != 0;
    }

    /**
     * Type 0 wraps rows modulo 13, so row 14 maps to index 3+j. Other types index directly, so
     * their rows must stay within 0 to 12.
     */
    private int resolveIndex(int i, int j) {
        if (type != 0)
            return 3 * i + j;
        else
            return 3 * (i % 13) + j;
    }

    /**
     * In type 5 round 9 keeps index 29 for its third ball and stores the total at 30 instead.
     * Other rows use column 2.
     */
    public final int getSlot(int i) {
        if (type == 5)
            return i != 9 ? 3 * i + 2 : 3 * i + 2 + 1;
        if (type != 0)
            return 3 * i + 2;
        else
            return 3 * (i % 13) + 2;
    }

    public final void readFrom(DataStream datastream) {
        switch (type) {
            default:
                releasePlayers();
                for (int i = 0; i < 2; i++) {
                    GameState[] agamestate = players;
                    int j = maxRun;
                    // A leading byte of 1 selects the kind-45 state, which needs loadLevelData()
                    // after it is read.
                    byte byte0 = datastream.readByte();
                    GameState gamestate;
                    if (1 == byte0)
                        gamestate = new GameState(45);
                    else
                        gamestate = new GameState(byte0, 10);
                    if (gamestate.type != 45) {
                        gamestate.read(datastream, j);
                    } else {
                        gamestate.read(datastream, j);
                        gamestate.loadLevelData();
                    }
                    agamestate[i] = gamestate;
                }

                currentPlayer = datastream.readByte();
                hasPending = datastream.readByte() != 0;
                active = datastream.readByte() != 0;
                return;

            case 5: // '\005'
                readState(datastream);
                // These fields are read only to keep the stream aligned with what writeTo() emits
                // for type 5.
                datastream.readShort();
                datastream.readShort();
                datastream.readShort();
                datastream.readByte();
                return;

            // Type 0 reads pairs before maxRun, which is the reverse of type 2's order; each
            // matches its own writeTo() case.
            case 0: // '\0'
                readState(datastream);
                pairs = datastream.readShort();
                maxRun = datastream.readShort();
                playerCount = datastream.readShort();
                datastream.readByte();
                return;

            case 6: // '\006'
            case 7: // '\007'
                readState(datastream);
                return;

            case 2: // '\002'
                readState(datastream);
                maxRun = datastream.readShort();
                pairs = datastream.readShort();
                for (int j = 0; j < 3; j++)
                    counts[j] = datastream.readByte();

                break;
        }
    }

    public final void writeTo(DataStream datastream) {
        switch (type) {
            default:
                // The default write starts with three bytes and one player-state record per
                // player, but readFrom() starts straight away with the per-player kind byte, so the
                // two are not symmetric.
                datastream.writeByte((byte) maxRun);
                datastream.writeByte((byte) pairs);
                datastream.writeByte((byte) playerCount);
                for (int i = 0; i < 2; i++)
                    players[i].writeState(datastream);

                datastream.writeByte((byte) currentPlayer);
                datastream.writeByte((byte) (hasPending ? 1 : 0));
                datastream.writeByte((byte) (active ? 1 : 0));
                return;

            case 5: // '\005'
                writeState(datastream);
                datastream.writeShort((short) -1);
                datastream.writeShort((short) -1);
                datastream.writeShort((short) -1);
                datastream.writeByte((byte) -1);
                return;

            case 0: // '\0'
                // The trailing -1 byte is a filler that readFrom() reads and drops.
                writeState(datastream);
                datastream.writeShort((short) pairs);
                datastream.writeShort((short) maxRun);
                datastream.writeShort((short) playerCount);
                datastream.writeByte((byte) -1);
                return;

            case 6: // '\006'
            case 7: // '\007'
                writeState(datastream);
                return;

            case 2: // '\002'
                writeState(datastream);
                datastream.writeShort((short) maxRun);
                datastream.writeShort((short) pairs);
                for (int j = 0; j < 3; j++)
                    datastream.writeByte((byte) counts[j]);

                return;
        }
    }

    /**
     * Only type 4 reaches the loop after the switch, where it replaces both released players with
     * fresh states in mode 4. Every other case returns early.
     */
    public GameSession(int i) {
        type = (byte) i;
        switch (i) {
            // Type 2 starts at sequence 1 and loads its per-stage points table, which
            // stagePoints() reads three entries per row.
            case 2: // '\002'
                clearGrid();
                counts = new int[3];
                maxRun = 0;
                lastStep = 1;
                sequence = 1;
                pointsTable = (GameState) GameState.root.scene.registry.open(25, true).lookup(29);
                return;

            default:
                clearGrid();
                return;

            case 5: // '\005'
                clearGrid();
                cells[31] = 0;
                return;

            case 6: // '\006'
            case 0: // '\0'
                clearGrid();
                return;

            // Type 3 builds players with maxRun 3 and a single player, and starts with mark 0.
            case 3: // '\003'
                init(3, 0, 1, null, null, null);
                mark = 0;
                return;

            case 4: // '\004'
                init(4, 0, 1, null, null, null);
                releasePlayers();
                break;
        }
        for (int j = 0; j < 2; j++) {
            GameState[] agamestate = players;
            GameState gamestate = new GameState(0, 10);
            gamestate.startMode(4);
            gamestate.savedValue = 0 + j;
            gamestate.amount = 1;
            agamestate[j] = gamestate;
        }

        currentPlayer = 0;
        hasPending = true;
    }
}
