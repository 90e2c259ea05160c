/**
 * The menus: a merged class whose kind, the last constructor argument, picks the screen. A dialog is
 * a title, rows that the up and down keys select, and two soft-key labels. A row either runs a
 * command or, for a setting, changes its value with left and right. Texts come from the text group
 * of the current language: group 61 + the registry's languageIndex, item 0 being its font.
 */
public class Dialog extends Actor {
    /** Commands that rows and soft keys carry beside runCommand's: activate the row, no action. */
    private static final int ACTIVATE = 5;
    private static final int NONE = 0;
    /** Setting rows: values that left and right change, drawn after the row's label. */
    private static final int BOWLER = -1;
    private static final int OPPONENT = -2;
    private static final int BALL = -3;
    private static final int HAND = -4;
    private static final int LOOK = -5;
    private static final int SOUND = -6;
    private static final int TIPS = -7;
    private static final int GAME = -8;
    private static final int PLAYER1 = -10;
    private static final int PLAYER2 = -20;
    private static final int SLOT = -30;
    private static final int START = -40;
    private static final int NEXT_PAGE = -41;
    private static final int LANGUAGE = -50;
    private static final int NAME_OK = -60;
    private static final int NEXT_LEAVE = -61;
    private static final int SAVE_REPLAY = -62;
    private static final int RESTART = -63;
    private static final int PREVIEW = -64;
    private static final int PLAY_REPLAY = -65;
    /**
     * A language command picks LANGUAGES[LANGUAGE - command]. -50 gives 3, -54 gives 8; rows use
     * LANGUAGE - i for row i.
     */
    private static final byte[] LANGUAGES = {3, 4, 5, 7, 8};
    /** The leave after a practice rack that is not one of the challenge's leaves. */
    private static final short FIRST_LEAVE = 959;
    /** Where back goes from the Replays screen a replay returns to; 0 while no replay is watched. */
    private static int replayBack;
    /** A match was saved before a replay: it is read back when the replay returns. */
    private static boolean matchAside;

    public byte kind;
    public Dialog previous;
    /**
     * Kinds 13 and 20: a match can be resumed. Kind 25: opened before play, so back does nothing
     * and OK runs 93.
     */
    private boolean flag;
    private int page;
    private int title;
    private int body = -1;
    /**
     * Defaults: the left key activates the focused row, and the right key runs command 1.
     */
    private int leftLabel = 27;
    private int leftCommand = ACTIVATE;
    private int rightLabel = 24;
    private int rightCommand = 1;
    /**
     * Empty rather than null, so the length checks hold when a screen has no rows.
     */
    private int[] labels = new int[0];
    private int[] actions = new int[0];
    /**
     * Pairs of a text id and a number; null when the screen has none.
     */
    private int[] lines;
    private int focused;
    private Registry texts;
    private GameState font;
    private BaseScreen selectionBar;
    private GameScene nameField;

    public Dialog(int kind) {
        super(0);
        this.kind = (byte) kind;
    }

    public Dialog(boolean flag, int kind) {
        this(kind);
        this.flag = flag;
    }

    public Dialog(byte page, int kind) {
        this(kind);
        this.page = page;
    }

    public Dialog(int value, int kind) {
        this(kind);
        page = value;
    }

    /** A message box: title and body texts, the two soft keys, and a No/Yes choice when list is set. */
    public Dialog(int title, int body, int leftLabel, int leftCommand, int rightLabel, int rightCommand,
            boolean list, int firstCommand, int secondCommand, int focused, int kind) {
        this(kind);
        this.title = title;
        this.body = body;
        this.leftLabel = leftLabel;
        this.leftCommand = leftCommand;
        this.rightLabel = rightLabel;
        this.rightCommand = rightCommand;
        if (list) {
            rows(new int[] {28, 29}, new int[] {firstCommand, secondCommand});
        }
        this.focused = focused;
    }

    private void rows(int[] rowLabels, int[] rowActions) {
        labels = rowLabels;
        actions = rowActions;
    }

    /** Leaves the row at index out. */
    private void drop(int index) {
        int[] keptLabels = new int[labels.length - 1];
        int[] keptActions = new int[keptLabels.length];
        for (int i = 0, j = 0; i < labels.length; i++) {
            if (i != index) {
                keptLabels[j] = labels[i];
                keptActions[j++] = actions[i];
            }
        }
        rows(keptLabels, keptActions);
        // Only clamps to the last row. With focus on 3 of four rows, dropping row 1 leaves focus
        // on index 2.
        focused = Math.min(focused, keptLabels.length - 1);
    }

    /** Leaves the Save row out of this Replays screen when all ten slots are used. */
    private void dropSaveWhenFull() {
        GameState replays = root().replays;
        replays.findFreeSlot();
        // Index 3 is the Save row in kind 19's row order, and the count is read after findFreeSlot
        // runs.
        if (replays.count == 10) {
            drop(3);
        }
    }

    private static GameScene root() {
        return GameState.root.scene;
    }

    /** Picks the title and rows of this kind. */
    private void build() {
        GameState settings = root().settings;
        switch (kind) {
        case 0:
            title = 30;
            rows(new int[] {31, 32, 33, 34, 35, 36, 37, 38}, new int[] {93, 48, 33, 26, 46, 28, 30, 31});
            rightLabel = 26;
            rightCommand = 31;
            break;
        case 10:
            title = 32;
            rows(new int[] {41, 42, 43, 44, 45}, new int[] {86, 88, 87, 50, 90});
            rightCommand = 91;
            break;
        case 1:
            // Keeps the bowler inside wrap's range of 8.
            settings.cursor %= 8;
            title = 41 + settings.phase;
            rows(new int[] {51, 52, 53, 54, 55, 56}, new int[] {BOWLER, OPPONENT, BALL, HAND, LOOK, START});
            break;
        case 3:
            for (int i = 0; i < 2; i++) {
                // Clamped to 0 so the shown number starts at 1 and wrap's sum stays non-negative.
                settings.tally[i] = Math.max(0, settings.tally[i]);
                settings.history[i] = Math.max(0, settings.history[i]);
            }
            title = 44;
            // Both players use the same labels. Actions add PLAYER1 or PLAYER2 to the setting:
            // PLAYER1 + BOWLER is -11, PLAYER2 + HAND is -24.
            rows(new int[] {63, 51, 53, 54, 51, 53, 54, 56},
                    new int[] {GAME, PLAYER1 + BOWLER, PLAYER1 + BALL, PLAYER1 + HAND, PLAYER2 + BOWLER,
                        PLAYER2 + BALL, PLAYER2 + HAND, START});
            break;
        case 4:
            title = 81 + page;
            body = 85 + page;
            rows(new int[] {89}, new int[] {NEXT_PAGE});
            break;
        case 6:
            title = 36;
            rows(new int[] {81, 82, 83, 84, 96}, new int[] {53, 51, 54, 52, 35});
            break;
        case 16:
            title = 92;
            body = 141 + page;
            rows(new int[] {89}, new int[] {58});
            break;
        case 13:
        case 20:
            title = 90;
            // The NEXT_LEAVE or RESTART row is last, at index 6.
            rows(new int[] {91, 92, 36, 71, 33, 12, kind == 13 ? 94 : 95},
                    new int[] {flag ? 72 : NONE, 68, 76, SOUND, 71, 92, kind == 13 ? NEXT_LEAVE : RESTART});
            if (!flag) {
                // The menu after a match: nothing to resume.
                title = 97;
                // Every row below moves up one, so the former index 6 is dropped as 5.
                drop(0);
                if (kind == 13) {
                    // The challenge is over: no leave to move on to.
                    drop(5);
                }
            }
            break;
        case 22:
            title = 35;
            rows(new int[] {71, 72, 54, 73, 74, 75}, new int[] {SOUND, TIPS, HAND, 27, 38, 56});
            break;
        case 27:
        case 28:
            title = 74;
            rows(new int[] {101, 102, 103, 104, 105}, new int[] {LANGUAGE, LANGUAGE - 1, LANGUAGE - 2,
                LANGUAGE - 3, LANGUAGE - 4});
            if (kind == 28) {
                rightLabel = 25;
                rightCommand = NONE;
            }
            break;
        case 24:
            title = 93;
            rows(new int[] {91, 12, 38}, new int[] {72, 92, 31});
            rightCommand = 72;
            break;
        case 25:
            title = 140;
            rows(new int[] {27}, new int[] {NAME_OK});
            if (flag) {
                rightLabel = 25;
                rightCommand = NONE;
            }
            // texts is opened in handleEvent before build runs.
            nameField = (GameScene) texts.lookup(1);
            nameField.history.assign(settings.name);
            // Puts the cursor after the last character of the stored name.
            nameField.distance = nameField.history.length;
            nameField.placeCursor();
            nameField.advance(0);
            break;
        case 23:
            title = 34;
            rows(new int[] {111, 112, 113, 114, 115}, new int[] {66, 36, 47, 67, 49});
            break;
        case 8:
        case 11:
        case 12:
        case 14:
        case 18:
            title = kind == 8 ? 111 : kind == 11 ? 112 : kind == 12 ? 113 : kind == 14 ? 114 : 115;
            lines = records();
            GameState career = root().career;
            for (int award = 0; award < 5 && kind == 12; award++) {
                if (career.newAwards[award]) {
                    // The end of a match opened this page for its new awards: each is named once.
                    career.newAwards[award] = false;
                    // Grows lines by one pair per new award: text 116 + award and the number 1.
                    int[] named = new int[lines.length + 2];
                    System.arraycopy(lines, 0, named, 0, lines.length);
                    named[lines.length] = 116 + award;
                    named[lines.length + 1] = 1;
                    lines = named;
                }
            }
            break;
        case 19:
            title = 33;
            rows(new int[] {134, 132, 133, 135}, new int[] {SLOT, PREVIEW, PLAY_REPLAY, SAVE_REPLAY});
            dropSaveWhenFull();
            GameScene scene = root();
            if (previous == null) {
                // Opened from the pause menu, or again after a replay: back goes where it went then.
                rightCommand = replayBack != 0 ? replayBack : scene.model.session.allPlayersDone() ? 73 : 72;
                replayBack = 0;
            }
            if (matchAside) {
                matchAside = false;
                scene.readMatch().close();
            }
            break;
        default:
            break;
        }
    }

    /** The lines of a records page: a label text id, then its number, for each line. */
    private int[] records() {
        GameState career = root().career;
        // Kind 14 has five awards (10 ints), kind 18 one total (2), and the others the three modes
        // (6).
        int[] result = new int[kind == 14 ? 10 : kind == 18 ? 2 : 6];
        for (int mode = 0; mode < 3 && kind != 14 && kind != 18; mode++) {
            result[mode * 2] = 41 + mode;
            result[mode * 2 + 1] = kind == 8 ? career.table[mode] : kind == 11 ? career.average(mode)
                    : kind == 12 ? 3 - career.medalLevel(mode) : 0;
        }
        for (int award = 0; award < 5 && kind == 14; award++) {
            result[award * 2] = 116 + award;
            result[award * 2 + 1] = career.flags[award] ? 1 : 0;
        }
        if (kind == 18) {
            result[0] = 115;
            result[1] = career.totals.value;
        }
        return result;
    }

    private Text text(int id) {
        Object item = texts.lookup(id);
        // A missing or non-Text item gives an empty Text, so a bad id shows blank.
        return item instanceof Text ? new Text((Text) item) : new Text();
    }

    /** Whether action is a row of one of the two players in the two-player setup. */
    private static boolean perPlayer(int action) {
        // Covers -11 down to -25: PLAYER1 plus -1..-5 and PLAYER2 plus -1..-5, with the values in
        // between.
        return action <= PLAYER1 + BOWLER && action >= PLAYER2 + LOOK;
    }

    /** The text after a setting row's label: its current value. */
    private Text value(int action) {
        GameScene scene = root();
        GameState settings = scene.settings;
        boolean perPlayer = perPlayer(action);
        int player = action <= PLAYER2 + BOWLER ? 1 : 0;
        // Decodes a per-player action. -23 is at most -21, so player 1; -23 - PLAYER2 = -3, which
        // is BALL.
        switch (perPlayer ? action - (player == 1 ? PLAYER2 : PLAYER1) : action) {
        case BOWLER:
            return new Text(1 + (perPlayer ? settings.tally[player] : settings.cursor));
        case OPPONENT: {
            int opponent = opponent(settings);
            // Values 0..7 show as 1..8, and 8 and 9 show texts 59 and 60. This matches the 10
            // values adjust wraps through.
            return opponent == 8 ? text(59) : opponent == 9 ? text(60) : new Text(1 + opponent);
        }
        case BALL:
            return new Text(1 + (perPlayer ? settings.history[player] : settings.rank));
        case HAND:
            return text((perPlayer ? settings.symmetricColors[player] == 0 : settings.valid) ? 58 : 57);
        case LOOK:
            // LOOK packs two bytes of 0..4 into 0..24. Data {2, 3} is 13, shown as 14.
            return new Text(1 + settings.profile.data[0] * 5 + settings.profile.data[1]);
        case SOUND:
            return text(settings.setting != 0 ? 76 : 77);
        case TIPS:
            return text(settings.pending ? 76 : 77);
        case GAME:
            return text(41 + settings.savedValue);
        case SLOT: {
            GameState replays = scene.replays;
            Text slot = new Text(1 + replays.value);
            slot.append(GameState.toBytes(" "));
            slot.append(text(replays.flags[replays.value] ? 25 : 131));
            return slot;
        }
        default:
            return null;
        }
    }

    /** Loops the menu tune, clip 0 of group 3. */
    private static void playMenuMusic() {
        GameScreen effects = root().effects;
        effects.loadClips(3);
        effects.playSound((byte) 0, true);
    }

    private static int opponent(GameState settings) {
        return settings.phase == 1 ? settings.threshold : settings.phase == 2 ? settings.bonus : settings.value;
    }

    private static int wrap(int value, int delta, int count) {
        // Adding count keeps the sum non-negative for a step of -1. wrap(0, -1, 8) is 7 and
        // wrap(7, 1, 8) is 0.
        return (value + delta + count) % count;
    }

    /** Changes a setting row's value by delta. */
    private void adjust(int action, int delta) {
        GameScene scene = root();
        GameState settings = scene.settings;
        boolean perPlayer = perPlayer(action);
        int player = action <= PLAYER2 + BOWLER ? 1 : 0;
        switch (perPlayer ? action - (player == 1 ? PLAYER2 : PLAYER1) : action) {
        case BOWLER:
            if (perPlayer) {
                settings.tally[player] = wrap(settings.tally[player], delta, 8);
            } else {
                settings.cursor = wrap(settings.cursor, delta, 8);
            }
            break;
        case OPPONENT: {
            int opponent = wrap(opponent(settings), delta, 10);
            if (settings.phase == 1) {
                settings.threshold = opponent;
            } else if (settings.phase == 2) {
                settings.bonus = opponent;
            } else {
                settings.value = opponent;
            }
            break;
        }
        case BALL:
            if (perPlayer) {
                settings.history[player] = wrap(settings.history[player], delta, 9);
            } else {
                settings.rank = wrap(settings.rank, delta, 9);
            }
            break;
        case HAND:
            if (perPlayer) {
                // Toggles 0 and 1 whatever delta is. Unlike the single-player hand, it is not
                // saved here.
                settings.symmetricColors[player] = 1 - settings.symmetricColors[player];
            } else {
                settings.setRightHanded(!settings.valid);
                scene.storage.saveOptions();
            }
            break;
        case LOOK: {
            int look = wrap(settings.profile.data[0] * 5 + settings.profile.data[1], delta, 25);
            settings.profile.data[0] = (byte) (look / 5);
            settings.profile.data[1] = (byte) (look % 5);
            break;
        }
        case SOUND:
            // Flips sound. The new value then decides: off stops clip 1, and on restarts the menu
            // tune only on kind 22.
            settings.setSoundEnabled(settings.setting == 0);
            scene.storage.saveOptions();
            if (settings.setting == 0) {
                scene.effects.stopSound((byte) 1);
            } else if (kind == 22) {
                playMenuMusic();
            }
            break;
        case TIPS:
            settings.pending = !settings.pending;
            scene.storage.saveOptions();
            break;
        case GAME:
            settings.savedValue = wrap(settings.savedValue, delta, 3);
            break;
        case SLOT:
            scene.replays.cycleSelection(delta < 0);
            break;
        default:
            // Not a setting: no layout is done, so act's fallback does nothing visible for other
            // actions.
            return;
        }
        // Rebuilds every view so the row shows its new value.
        layout();
    }

    /** Builds the views: the title, the body, the rows with the selection bar, and the soft keys. */
    private void layout() {
        // setParent(null) clears each child's parent; child(0) is taken again because removal
        // shifts the list.
        while (children.size() > 0) {
            child(0).setParent(null);
        }
        GameScene scene = root();
        setBounds((short) 0, (short) 0, scene.width, scene.height);
        color = 0x203050;
        // The step between rows is two pixels taller than a line of the font.
        int line = font.lineHeight() + 2;
        int y = 2;
        y = label(text(title), y, (byte) 1, line);
        if (body >= 0) {
            y = label(text(body), y + 2, (byte) 0, line);
        }
        // Added before the rows so it paints beneath their labels.
        selectionBar = new BaseScreen(0);
        selectionBar.color = 0x4070b0;
        selectionBar.setParent(this);
        if (nameField != null) {
            nameField.setBounds((short) 4, (short) (y + 4), (short) (width - 8), (short) line);
            nameField.setParent(this);
            y += line + 8;
        }
        for (int i = 0; lines != null && i < lines.length; i += 2) {
            Text row = text(lines[i]);
            row.append(GameState.toBytes(": "));
            row.append(new Text(lines[i + 1]));
            y = label(row, y, (byte) 0, line);
        }
        int top = y + 2;
        // Rows sit at fixed steps of line to match the bar's top + focused * line; label's
        // returned y is not used.
        for (int i = 0; i < labels.length; i++) {
            Text row = text(labels[i]);
            Text value = value(actions[i]);
            if (value != null) {
                row.append(GameState.toBytes(": "));
                row.append(value);
            }
            label(row, top + i * line, (byte) 1, line);
        }
        selectionBar.setBounds((short) 0, (short) (top + focused * line), width, (short) line);
        selectionBar.setVisible(labels.length > 0);
        // Both soft-key labels share the bottom line, with align 0 and 2.
        int bottom = height - line;
        soft(leftLabel, (byte) 0, bottom, line);
        soft(rightLabel, (byte) 2, bottom, line);
    }

    private void soft(int id, byte align, int y, int line) {
        label(text(id), y, align, line);
    }

    /** Adds a text label at y across the dialog and gives the y below it. */
    private int label(Text content, int y, byte align, int line) {
        Actor2 view = new Actor2(0);
        view.font = font;
        view.align = align;
        view.multiline = true;
        // Bounds are set before setText because wrapping measures against width.
        view.setBounds((short) 4, (short) y, (short) (width - 8), (short) line);
        view.setText(content);
        // One line is lineHeight, two pixels short of line, so the return below still steps by at
        // least line.
        view.resize(view.width, (short) (view.lineCount * font.lineHeight()));
        view.setParent(this);
        return y + Math.max(line, view.height);
    }

    public BaseScreen findFocus() {
        // Keys go to the name field while this dialog has one.
        return nameField != null ? nameField : this;
    }

    public boolean handleEvent(BaseScreen source, int event, int value) {
        if (kind == 29) {
            return handleGame(source, event, value);
        }
        GameScene scene = root();
        if (event == -118) {
            // Opened each time the dialog is shown, before build and layout read texts and font,
            // so a language change takes effect.
            texts = scene.registry.open(61 + scene.registry.languageIndex, true);
            font = (GameState) texts.lookup(0);
            if (value == -2) {
                build();
                layout();
                if (previous != null) {
                    previous.setVisible(false);
                }
                if (kind == 0) {
                    scene.effects.muted = false;
                    playMenuMusic();
                }
                scene.setSplashShown(false);
            } else {
                // Any value but -2 means shown again: source is the dialog that was on top, and it
                // is taken out.
                if (source != this) {
                    source.setParent(null);
                    if (((Dialog) source).kind == 29) {
                        ((Dialog) source).close();
                    }
                }
                scene.dialog = this;
                setVisible(true);
                layout();
            }
            scene.show(this);
            return true;
        }
        if (event != -121) {
            // Only -120 and -122 are taken. Other events return false, so fireEvent passes them
            // up.
            return event == -120 || event == -122;
        }
        // 1 and 2 move focus up and down with wrap, 3 and 4 change a setting, and 5 and 6 are the
        // soft keys.
        if (value == 1 || value == 2) {
            if (labels.length > 0) {
                focused = wrap(focused, value == 1 ? -1 : 1, labels.length);
                layout();
            }
        } else if (value == 3 || value == 4) {
            if (labels.length > 0) {
                adjust(actions[focused], value == 3 ? -1 : 1);
            }
        } else if (value == 5) {
            trigger(leftCommand);
        } else if (value == 6) {
            trigger(rightCommand);
        }
        return true;
    }

    /** Runs a command: the dialog's own, or else the root scene's runCommand. */
    public final void trigger(int command) {
        GameScene scene = root();
        GameState settings = scene.settings;
        if (command == ACTIVATE) {
            if (labels.length > 0) {
                trigger(actions[focused]);
            }
        } else if (command <= LANGUAGE && command > LANGUAGE - LANGUAGES.length) {
            scene.setLanguage(LANGUAGES[LANGUAGE - command]);
            if (kind == 28) {
                scene.showMainMenu();
            } else {
                // Builds the menus again in the new language, ending on the main menu.
                scene.runCommand(37);
            }
        } else if (command < 0) {
            // Other negative commands are row actions; runCommand never gets them.
            act(command);
        } else if (command == 25) {
            GameState.midlet.exit();
        } else if (command == 108 || command == 109) {
            settings.setSoundEnabled(command == 108);
            scene.storage.saveOptions();
            scene.runCommand(73);
        } else if (command == 70) {
            scene.replays.findFreeSlot();
            scene.storage.saveReplay();
            // The Replays screen below loses its Save row when this used the last free slot.
            previous.dropSaveWhenFull();
            scene.runCommand(1);
            scene.runCommand(43);
        } else if (command == 6) {
            scene.storage.wipe();
            scene.runCommand(73);
        } else if (command == 80) {
            scene.saveMatch();
            scene.runCommand(73);
        } else if (command == 1 && previous == null) {
            // A dialog that a deferred command opened has nothing below it: back is the main menu.
            scene.runCommand(73);
        } else if (command != NONE) {
            scene.runCommand(command);
        }
    }

    /** The row actions that are not commands. */
    private void act(int action) {
        GameScene scene = root();
        GameState settings = scene.settings;
        if (action == START) {
            scene.model.loadSettings();
            scene.storage.saveOptions();
            scene.runCommand(93);
        } else if (action == NEXT_PAGE) {
            // With nothing below it, this gives 72. On page 2 with no kind 6 below, 94. Otherwise
            // 1.
            scene.runCommand(previous == null ? 72 : page == 2 && previous.kind != 6 ? 94 : 1);
        } else if (action == NAME_OK) {
            // An empty name is refused and the dialog stays open.
            if (nameField.history.length == 0) {
                return;
            }
            settings.name.assign(nameField.history);
            scene.storage.saveOptions();
            scene.runCommand(flag ? 93 : 1);
        } else if (action == NEXT_LEAVE) {
            GameState model = scene.model;
            GameState player = model.currentPlayer();
            GameSession leaves = player.session;
            if (model.session.isSpareChallenge()) {
                // The challenge's stage picks the leave, its name and points; its tries start again.
                leaves.maxRun = (leaves.maxRun + 1) % 13;
                // maxRun steps through 0..12 and wraps; round follows it and pairs starts again.
                leaves.round = leaves.maxRun;
                leaves.pairs = 0;
                player.setting = leaves.stageLeave();
            } else {
                player.setting = GameState.nextLeave(player.setting);
                // nextLeave giving 0 wraps around to FIRST_LEAVE.
                if (player.setting == 0) {
                    player.setting = FIRST_LEAVE;
                }
            }
            // The rack is changed first; setUpThrow and the pin mask are read after it.
            player.previousPins = player.setting;
            model.physics.setUpThrow(model.throwPosition(), model.currentPinMask());
            scene.runCommand(72);
        } else if (action == SAVE_REPLAY) {
            scene.runCommand(42);
        } else if (action == PREVIEW || action == PLAY_REPLAY) {
            // An empty slot does nothing.
            if (!scene.replays.flags[scene.replays.value]) {
                return;
            }
            // A match in progress is saved first and read back on the Replays screen after.
            matchAside = GameState.canContinue();
            if (matchAside) {
                scene.saveMatch();
            }
            // The Replays screen reads this when it is built again after the replay. Only a
            // top-level screen that set a match aside keeps its own back command.
            replayBack = previous == null && matchAside ? rightCommand : 73;
            scene.storage.loadReplay(action == PREVIEW);
            scene.runCommand(72);
        } else if (action == RESTART) {
            GameState.clearRoundFlag();
            scene.runCommand(95);
        } else {
            adjust(action, 1);
        }
    }

    /** Frees the game screen's views. */
    public final void close() {
        if (kind == 29) {
            closeGame();
        }
    }

    // ---- Kind 29, the game screen and play controller. Its children, bottom to top: the lane, the
    // result pop-up, the scorecard HUD, the throw meters and the banner. The model's trigger events,
    // the lane's and the pop-up's ends and the keys all arrive at handleGame; each model phase is left
    // with its own model call.

    /** The meter of each aiming phase 1..4 (position, power, aim, spin). */
    private static final int[] METERS = {0, 7, 13, 1, 3};
    /** How long the computer waits before it throws and an intro stays up, in ms. */
    private static final int CPU_WAIT = 1200;
    private static final int INTRO_WAIT = 2500;
    /** The spin meter commits by itself after this long, in ms. */
    private static final int SPIN_WAIT = 4000;
    /** Time a held key takes to move the position or the aim across the whole lane, in ms. */
    private static final int SWEEP = 2000;
    /** How far a tap on left or right moves them. */
    private static final int TAP = 2;
    /** Rows of the foul line and of the head pin on the lane, and its distance in metres. */
    private static final int FOUL_ROW = 156;
    private static final int PIN_ROW = 70;
    private static final int HEAD_PIN = 1198522;
    /** The pop-up moves up over the far lane and grows to hold the controls help. */
    private static final int HELP_RAISE = 150;
    private static final int HELP_GROW = 22;

    private GameScene lane;
    private GameScene popup;
    private GameScene banner;
    private GameScreen hud;
    /**
     * Index 0 is unused; meters 1..4 follow the aiming phases.
     */
    private GameScreen[] meters;
    /** The throw bytes being chosen, by phase 1..4: position, power, aim, spin. */
    private final int[] throwBytes = new int[5];
    /** The phase whose meter runs, or 0. */
    private int aiming;
    /** -1 while left is held, 1 while right is held. */
    private int held;
    private boolean rolling;
    /** The ball has stopped and the pins stay in view until the lane's timer sends 25. */
    private boolean settling;
    private int rollTime;
    /** Time left before phase 6 or 11 moves on by itself. */
    private int wait;
    /** The player the HUD shows. */
    private int shownPlayer;
    /** The end of the match has been shown: select opens the menu. */
    private boolean matchOver;
    /** The pop-up caption's own font while it shows the controls help. */
    private GameState captionFont;

    private static Text gameText(int id) {
        Text item = (Text) root().registry.open(50, true).lookup(id);
        return item == null ? new Text() : new Text(item);
    }

    private void buildGame() {
        GameScene scene = root();
        GameState model = scene.model;
        Registry reg = scene.registry.open(50, true);
        setBounds((short) 0, (short) 0, scene.width, scene.height);
        lane = scene.getSubScene();
        lane.loadResources();
        lane.arrange();
        lane.setBounds((short) 0, (short) 0, width, height);
        lane.setParent(this);
        popup = new GameScene(9);
        popup.loadResources();
        popup.arrange();
        popup.refresh();
        popup.setVisible(false);
        popup.setParent(this);
        GameSession match = model.session;
        // HUD mode: 6 standard, 5 spare challenge, 0 survival, 4 any other match.
        int mode = match.isStandardGame() ? 6 : match.isSpareChallenge() ? 5 : match.isSurvival() ? 0 : 4;
        hud = new GameScreen(mode);
        hud.bindResources();
        if (mode == 4) {
            // Mode 4 binds no bottom panel, but its events and its release show and hide one.
            hud.bottomPanel = (Actor) reg.lookup(43);
        }
        // Added after the lane and pop-up, so the HUD panels paint above them.
        hud.backgroundPanel.setParent(this);
        BaseScreen[] panels = {hud.slotPanel, hud.headerPanel, hud.bottomPanel};
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                panels[i].setParent(this);
            }
        }
        meters = new GameScreen[5];
        for (int i = 1; i < 5; i++) {
            meters[i] = new GameScreen(METERS[i]);
            meters[i].bindResources();
        }
        meters[1].slotPanel.setVisible(false);
        meters[1].slotPanel.setParent(this);
        banner = new GameScene(5);
        banner.loadResources();
        banner.setBounds((short) 0, (short) 0, width, height);
        banner.setParent(this);
        scene.effects.loadClips(4);
        lane.applyPalettes();
        // fresh is cleared here, so a new match's card is reset only on its first build.
        if (model.fresh) {
            if (mode == 6) {
                hud.clearSlotText();
            } else if (mode == 0) {
                hud.resetSlots();
            }
            model.fresh = false;
        }
        shownPlayer = match.currentPlayer;
        hud.raiseEvent((byte) 20);
        refreshCard(10);
        lane.setVisibilityFlags(model.currentPinMask());
        lane.setViewPosition(model.throwParams() >>> 24);
        if (previous != null) {
            previous.setVisible(false);
        }
        enable();
        scene.setSplashShown(false);
        scene.show(this);
        enterPhase();
        if (scene.showHelp) {
            showControls();
        }
        // The screen is built and back in its phase: from here on the game's events are heard.
        scene.effects.muted = false;
    }

    private void closeGame() {
        GameScene scene = root();
        // A null lane means the game screen was never built or is already closed.
        if (lane == null) {
            return;
        }
        scene.show(scene);
        disable();
        lane.stopAnimations();
        lane.release();
        lane.setParent(null);
        if (scene.lane == lane) {
            scene.lane = null;
        }
        // Runs before the pop-up is released, so the caption's font and bounds are put back first.
        restoreCaption();
        popup.release();
        banner.release();
        hud.releaseByState();
        for (int i = 1; i < 5; i++) {
            meters[i].releaseByState();
        }
        scene.effects.stopSound((byte) 1);
        for (int i = 0; i < 3; i++) {
            scene.updateLists[i].items.removeAllElements();
        }
        // Unloaded only after every lookup into group 50 above is done.
        scene.registry.unload(50);
        children.removeAllElements();
        lane = null;
        scene.showHelp = false;
        rolling = false;
        settling = false;
        aiming = 0;
        wait = 0;
        if (scene.dialog == this) {
            // Focus came back after the match ended: leave for the main menu.
            scene.runCommand(73);
        }
    }

    /** Shows what the model's current phase asks for. */
    private void enterPhase() {
        GameState model = root().model;
        switch (model.phase) {
        case 1:
        case 2:
        case 3:
        case 4:
            startAim(model.phase);
            break;
        case 5:
            startRoll();
            break;
        case 6:
            hud.raiseEvent((byte) 18);
            hud.labelB.setText(new Text());
            lane.setViewPosition(model.throwParams() >>> 24);
            wait = CPU_WAIT;
            break;
        case 8:
        case 9:
        case 10:
            showBanner(model.phase);
            break;
        case 11:
            hud.raiseEvent((byte) 15);
            wait = INTRO_WAIT;
            break;
        case 12:
            hud.raiseEvent((byte) 17);
            showPopup();
            break;
        case 13:
        case 14:
        case 15:
            if (model.replaying) {
                model.launchThrow();
            } else {
                showPopup();
            }
            break;
        default:
            break;
        }
    }

    /** Leaves phase 6 (the computer throws) or 11 (a player's intro). */
    private void proceed() {
        GameState model = root().model;
        wait = 0;
        if (model.phase == 6) {
            model.launchThrow();
        } else if (model.phase == 11) {
            model.resumeAfterShot();
        }
    }

    private void startAim(int phase) {
        GameState model = root().model;
        GameScreen meter = meters[phase];
        int bytes = model.value;
        // Position starts from bits 24..31 of the model's throw and aim from bits 8..15; power and
        // spin start at 0. 0x80004000 gives 128 and 64.
        throwBytes[phase] = phase == 1 ? bytes >>> 24 : phase == 3 ? bytes >> 8 & 0xff : 0;
        hud.raiseEvent((byte) phase);
        meter.startMeter(false);
        meters[1].slotPanel.setVisible(true);
        showMeter(phase);
        if (phase == 1) {
            lane.showPose(0);
        } else if (phase == 4) {
            meter.timerScreen.turnLimit = SPIN_WAIT;
            meter.timerScreen.setListener(meter, 0);
            meter.timerScreen.start();
        }
        held = 0;
        aiming = phase;
        // Draws the meter at its start value without moving it.
        updateAim(0);
    }

    /** Shows the bar of the power (2) or spin (4) meter, and the aim line from phase 3 on. */
    private void showMeter(int phase) {
        for (int i = 2; i < 5; i++) {
            // The bar shows only for power and spin; the aim phase uses the dots instead.
            meters[i].listener.setVisible(i == phase && i != 3);
        }
        Actor2[] dots = meters[3].labels;
        for (int i = 0; i < dots.length; i++) {
            dots[i].setVisible(phase >= 3);
        }
        for (int i = 0; i < 2; i++) {
            meters[3].statusBars[i].setVisible(phase >= 3);
        }
    }

    /** Moves the running meter: held keys move the position and the aim, power and spin swing. */
    private void updateAim(int delta) {
        GameScreen meter = meters[aiming];
        meter.advancePhase();
        // Integer steps: held 1 over 40 ms gives 40 * 255 / 2000 = 5. Frames under 8 ms give 0, so
        // a hold only moves on longer frames.
        int step = held * delta * 255 / SWEEP;
        switch (aiming) {
        case 1:
            // Clamped to 0..255, the range of a throw byte.
            throwBytes[1] = Math.max(0, Math.min(255, throwBytes[1] + step));
            meter.setMeterLevel(throwBytes[1]);
            lane.setViewPosition(throwBytes[1]);
            break;
        case 3:
            throwBytes[3] = Math.max(0, Math.min(255, throwBytes[3] + step));
            layoutAim(meter);
            break;
        default:
            // Power rises from 0 and spin from the middle; both swing up and down once per turnLimit.
            int period = meter.turnLimit;
            // Spin is a quarter period ahead, so it starts at the middle value.
            int time = meter.mainState.playhead + (aiming == 4 ? period / 4 : 0);
            int at = time % period;
            // A triangle wave. With period 1000: at 250 it gives 127, at 500 it gives 255, and at
            // 750 it is back to 127.
            throwBytes[aiming] = (at < period / 2 ? at : period - at) * 510 / period;
            throwBytes[aiming] = Math.min(255, throwBytes[aiming]);
            int full = meter.listener.parent.width;
            int x = throwBytes[aiming] * full / 255;
            if (aiming == 2) {
                meter.setMeterLevel(x);
            } else {
                // The spin bar runs from the middle to x. With full 100 and x 20, it starts at 20
                // and is 30 wide.
                meter.listener.setBounds((short) Math.min(x, full / 2), (short) 0, (short) Math.abs(x - full / 2),
                        meter.listener.height);
            }
            break;
        }
    }

    /** Lays the aim line's dots from the ball at the foul line to the aim point at the head pin. */
    private void layoutAim(GameScreen meter) {
        GameState model = root().model;
        int laneWidth = model.physics.lane.laneWidth;
        // Bytes 0..255 are scaled to laneWidth: 128 on a width of 1000 gives 501.
        short[] ball = lane.project(new Point3(0, (model.value >>> 24) * laneWidth / 255, 0));
        short[] aim = lane.project(new Point3(-HEAD_PIN, throwBytes[3] * laneWidth / 255, 0));
        Actor2 origin = meter.labels[55];
        origin.setPosition((short) (ball[0] - origin.width / 2), origin.top);
        meter.offsetPair[0] = ball[0];
        meter.offsetPair[1] = (short) FOUL_ROW;
        meter.shortBuffer[0] = aim[0];
        meter.shortBuffer[1] = (short) PIN_ROW;
        meter.turn = 0;
        meter.layoutLabels();
    }

    /** Writes the chosen byte into the model's throw, stops its meter and moves the model on. */
    private void commit() {
        GameState model = root().model;
        int phase = aiming;
        int chosen = throwBytes[phase];
        GameScreen meter = meters[phase];
        // Cleared before nextAction, so a startAim reached from the model's next event is not
        // overwritten afterwards.
        aiming = 0;
        held = 0;
        if (phase == 1) {
            // Each phase replaces one byte of the throw. Power 0x40 turns 0x11223344 into
            // 0x11403344.
            model.value = model.value & 0xffffff | chosen << 24;
        } else if (phase == 2) {
            model.value = model.value & ~0xff0000 | chosen << 16;
        } else if (phase == 3) {
            model.value = model.value & ~0xff00 | chosen << 8;
        } else {
            meter.stopTimerAndRun();
            model.setThrowSpin(chosen);
        }
        meter.finishTurn();
        model.nextAction();
    }

    /** The ball was launched: from now on each frame steps the physics and poses the lane. */
    private void startRoll() {
        GameScene scene = root();
        GameState model = scene.model;
        GameState path = model.physics.path;
        aiming = 0;
        wait = 0;
        meters[1].slotPanel.setVisible(false);
        lane.setViewPosition(model.throwParams() >>> 24);
        // A throw shown again from its middle starts in the pin deck view; the lane switches back
        // by itself while the ball is short of the pins.
        lane.selectMode((byte) (path.level > 0 ? 9 : 8));
        // A throw shown from its middle starts at level * scale instead of 0.
        rollTime = path.level * path.scale;
        rolling = true;
        hud.raiseEvent((byte) 8);
        scene.effects.playSound((byte) 6);
    }

    private void updateRoll(int delta) {
        GameState model = root().model;
        LanePhysics physics = model.physics;
        GameState path = physics.path;
        // The computer on auto-roll throws in one frame.
        boolean fast = model.autoRoll && model.currentPlayer().amount == 1;
        if (fast) {
            // Runs the physics to its end in steps of scale; rollTime does not move.
            while (physics.playing) {
                model.tick(path.scale);
            }
        } else {
            model.tick(delta);
            rollTime += delta;
        }
        if (physics.playing) {
            lane.showPose(path.sampleAt(rollTime));
        } else {
            showLastPose();
            rolling = false;
            if (fast) {
                model.resolveThrow();
            } else {
                // The pins stay in view until the lane's timer sends 25, which resolves the throw.
                settling = true;
                lane.messageBox.setListener(lane, 2);
                lane.messageBox.start();
            }
        }
    }

    /** The end of the throw, in the pin deck view, where the lane can show a ball in the pit. */
    private void showLastPose() {
        lane.selectMode((byte) 9);
        lane.showPose(root().model.physics.path.level);
    }

    /** Select while the ball rolls or the pins settle: the throw ends at once. */
    private void finishRoll() {
        GameState model = root().model;
        LanePhysics physics = model.physics;
        while (physics.playing) {
            model.tick(physics.path.scale);
        }
        showLastPose();
        rolling = false;
        settling = false;
        // The timer is detached and stopped so its 25 cannot resolve the throw a second time.
        lane.messageBox.setListener(null, -1);
        lane.messageBox.stop();
        model.resolveThrow();
    }

    /** Refreshes the scorecard; its "5: next" panel shows only once the match is over. */
    private void refreshCard(int event) {
        // The spare challenge's card writes its leave and points only on a result (11).
        hud.raiseEvent((byte) (event == 10 && hud.titlePaletteLoader == 5 ? 11 : event));
        hud.showMessage((byte) 6, matchOver);
    }

    private void showPopup() {
        hud.hideMessage((byte) 0);
        hud.showMessage((byte) 5, false);
        popup.setVisible(true);
        popup.resume();
    }

    /** The tutorial: the pop-up shows the Controls help page's text, in the menu font. */
    private void showControls() {
        GameScene scene = root();
        Registry menus = scene.registry.open(61 + scene.registry.languageIndex, true);
        popup.setVisible(true);
        Actor2 caption = (Actor2) scene.registry.open(50, true).lookup(8);
        // Saved once; restoreCaption puts it back and clears it, so a second restore does nothing.
        captionFont = caption.font;
        caption.font = (GameState) menus.lookup(0);
        caption.multiline = true;
        caption.setText(new Text((Text) menus.lookup(86)));
        // restoreCaption undoes this exactly: 150 back down and 22 shorter.
        moveCaption(-HELP_RAISE, HELP_GROW);
    }

    /** Moves the pop-up's box and caption down by dy and makes them grow taller by grow. */
    private static void moveCaption(int dy, int grow) {
        Registry reg = root().registry.open(50, true);
        int[] ids = {15, 8};
        for (int i = 0; i < ids.length; i++) {
            BaseScreen view = (BaseScreen) reg.lookup(ids[i]);
            view.setBounds(view.left, (short) (view.top + dy), view.width, (short) (view.height + grow));
        }
    }

    /** Gives the pop-up caption back its own font after the controls help. */
    private void restoreCaption() {
        if (captionFont != null) {
            Actor2 caption = (Actor2) root().registry.open(50, true).lookup(8);
            caption.font = captionFont;
            caption.multiline = false;
            captionFont = null;
            moveCaption(HELP_RAISE, -HELP_GROW);
        }
    }

    /** Hides the pop-up and brings the lane back under the HUD. */
    private void closePopup() {
        GameScene scene = root();
        restoreCaption();
        scene.stopUpdating(popup);
        lane.showPose(0);
        popup.reset();
        lane.setParent(null);
        // Put back at index 0 so it paints under everything. setParent would append it on top, so
        // parent is set directly.
        children.insertElementAt(lane, 0);
        lane.parent = this;
        lane.setBounds((short) 0, (short) 0, width, height);
        scene.show(this);
    }

    /** A player's name as the banner shows it: "Player n" on one phone, else the bowler's. */
    private static Text playerName(int index) {
        GameScene scene = root();
        GameSession match = scene.model.session;
        // On one phone the names come from texts 276 + index.
        if (match.pairs == 1) {
            return gameText(276 + index);
        }
        // Player 0 shows the stored settings name.
        return index == 0 ? new Text(scene.settings.name) : new Text(match.players[index].displayName());
    }

    private static Text scoreLine(int index) {
        Text line = playerName(index);
        line.append(GameState.toBytes(": "));
        line.append(new Text(root().model.session.players[index].session.currentPlayer));
        return line;
    }

    /** Phase 8: a player has finished; 9: hand the phone over; 10: let the computer finish? */
    private void showBanner(int phase) {
        GameState model = root().model;
        GameSession match = model.session;
        hud.showMessage((byte) 0, false);
        hud.raiseEvent((byte) 21);
        Text title;
        if (phase == 9) {
            title = playerName(match.currentPlayer);
            title.append(gameText(258));
            banner.updateLabel(1, 262);
        } else if (phase == 10) {
            title = gameText(263);
            banner.updateLabel(1, 253);
        } else {
            title = playerName(match.currentPlayer);
            title.append(gameText(264));
            banner.updateLabel(1, 253);
        }
        banner.titleLabel.setText(title);
        ((Actor2) banner.rightPanel.child(0)).setText(gameText(314));
        banner.firstScoreLabel.setText(scoreLine(0));
        banner.secondScoreLabel.setText(match.playerCount > 1 ? scoreLine(1) : new Text());
        // Stage 5 shows the yes/no choice, which left and right switch between 5 and 6. Stage 4
        // ignores them and shows text 266.
        banner.stage = phase == 10 ? 5 : 4;
        showChoice();
        banner.toggleOption(7, true);
        banner.setVisible(true);
        banner.takeFocus();
    }

    /** The banner's last line: the yes/no choice of phase 10, or the key to go on. */
    private void showChoice() {
        Text line;
        if (banner.stage == 4) {
            line = gameText(266);
        } else {
            line = gameText(banner.stage == 5 ? 272 : 273);
        }
        banner.choiceLabel.setText(line);
    }

    private void hideBanner() {
        banner.reset();
        root().show(this);
    }

    /** Practice: a digit stands or lays pin 1..9 (0 is pin 10) of the rack about to be thrown. */
    private void togglePin(int key) {
        GameState model = root().model;
        GameState player = model.currentPlayer();
        // Key 7 gives pin index 9; keys 8..16 give indexes 0..8.
        model.session.togglePin(key == 7 ? 9 : key - 8);
        player.previousPins = player.setting;
        model.physics.setUpThrow(model.throwPosition(), model.currentPinMask());
        lane.setVisibilityFlags(model.currentPinMask());
    }

    private boolean handleGame(BaseScreen source, int event, int value) {
        GameScene scene = root();
        GameState model = scene.model;
        switch (event) {
        case -118:
            if (value == -2) {
                buildGame();
            } else {
                // Shown again after a dialog on top of it was closed.
                if (source != this) {
                    source.setParent(null);
                }
                scene.dialog = this;
                setVisible(true);
                scene.show(this);
            }
            return true;
        case -116:
            // The host paused the game (first -111): an unfinished match goes to the interruption
            // menu, behind the loading splash.
            if (!model.session.allPlayersDone()) {
                trigger(75);
            }
            return true;
        case -121:
            return pressInGame(value);
        case -122:
            if (value == 3 || value == 4) {
                // Releasing left or right ends the hold, so the next frames stop moving the meter.
                held = 0;
            }
            return true;
        case 1:
            // A new throw is set up: the ball back at the line, then the lane view again (the lane
            // view cannot place a ball that lies in the pit).
            lane.showPose(0);
            lane.selectMode((byte) 7);
            lane.setVisibilityFlags((short) value);
            if (shownPlayer != model.session.currentPlayer) {
                shownPlayer = model.session.currentPlayer;
                hud.raiseEvent((byte) 20);
            }
            refreshCard(10);
            return true;
        case 2:
        case 15:
        case 20:
            enterPhase();
            return true;
        case 3:
            refreshCard(12);
            showPopup();
            return true;
        case 4:
        case 5:
        case 7:
            startAim(model.phase);
            return true;
        case 6:
            if (value == 2) {
                // Over the power limit: a foul, resolved at once.
                meters[1].slotPanel.setVisible(false);
                hud.raiseEvent((byte) 6);
            } else {
                startAim(model.phase);
            }
            return true;
        case 11:
        case 26:
            startRoll();
            return true;
        case 14:
            if (aiming == 4) {
                commit();
            }
            return true;
        case 17:
            refreshCard(11);
            showPopup();
            return true;
        case 18:
            return popupClosed();
        case 21:
            if (value == 3) {
                hideBanner();
            } else {
                enterPhase();
            }
            return true;
        case 22:
            return bannerClosed(value);
        case 23:
            hud.onEvent((byte) 19, -1);
            return true;
        case 25:
            settling = false;
            model.resolveThrow();
            return true;
        default:
            // These events are taken without any action.
            return event == -120 || event == -128 || event == 8 || event == 10 || event == 12 || event == 16;
        }
    }

    private boolean pressInGame(int key) {
        GameScene scene = root();
        GameState model = scene.model;
        if (key == 6) {
            // The right soft key: 64 after the match, 71 in a replay or phase 16, otherwise 63.
            scene.runCommand(matchOver ? 64 : model.replaying || model.phase == 16 ? 71 : 63);
        } else if (key == 3 || key == 4) {
            held = key == 3 ? -1 : 1;
            if (aiming == 1 || aiming == 3) {
                // A tap moves one step; holding the key keeps moving.
                throwBytes[aiming] += held * TAP;
                // updateAim clamps the tapped value back into 0..255.
                updateAim(0);
            }
            // The banner's left and right choose only when it asks yes or no.
            if (banner.visible && banner.stage != 4) {
                banner.stage = key == 3 ? 5 : 6;
                showChoice();
            }
        } else if (key == 5) {
            // Select is handled in this order: pop-up, aiming, rolling, a wait, the end of the
            // match, a replay.
            if (popup.visible) {
                popup.onEnter();
                if (popup.messageBox != null) {
                    popup.messageBox.notifyListener();
                }
            } else if (aiming != 0) {
                commit();
            } else if ((rolling || settling) && !model.replaying) {
                finishRoll();
            } else if (wait > 0) {
                proceed();
            } else if (matchOver) {
                scene.runCommand(64);
            } else if (model.replaying || model.phase == 16) {
                scene.runCommand(71);
            }
        } else if (key >= 7 && key <= 16 && aiming == 1 && model.session.isPractice()) {
            togglePin(key);
        }
        return true;
    }

    /** The result pop-up has closed (18): leave its phase. */
    private boolean popupClosed() {
        GameScene scene = root();
        GameState model = scene.model;
        closePopup();
        if (model.phase == 12) {
            model.resetTurn();
        } else if (model.phase == 13 || model.phase == 14) {
            model.finishThrow();
        } else if (model.phase == 15) {
            // The match is over: the winner's card, the saved career, then the menu after a game.
            // Play then starts a new match instead of continuing this one.
            matchOver = true;
            hud.labelB.setText(new Text());
            refreshCard(12);
            scene.saveMatch();
            GameState.clearRoundFlag();
            scene.runCommand(scene.career.hasPendingAward() ? 74 : 64);
        }
        return true;
    }

    /** A key on the banner (22): 5 and 6 answer the auto-roll offer, 4 goes on. */
    private boolean bannerClosed(int value) {
        GameState model = root().model;
        hideBanner();
        if (model.phase == 8) {
            model.checkPause();
        } else if (model.phase == 9) {
            model.resumeAfterShot();
        } else if (model.phase == 10) {
            model.setAutoRoll(value == 5);
        }
        return true;
    }

    public final void update(int time, int delta) {
        // Runs only while this game screen is built and is the current dialog.
        if (kind != 29 || lane == null || root().dialog != this) {
            return;
        }
        if (rolling) {
            updateRoll(delta);
        }
        if (wait > 0) {
            wait -= delta;
            if (wait <= 0) {
                proceed();
            }
        }
        if (aiming != 0) {
            updateAim(delta);
        }
    }

    /** Takes this dialog off the stack without showing the one below. */
    public final void dismiss() {
        GameScene scene = root();
        // The dialog below is not made visible; its caller shows what comes next.
        scene.dialog = previous;
        setParent(null);
    }
}
