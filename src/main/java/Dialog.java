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
    private static final byte[] LANGUAGES = {3, 4, 5, 7, 8};

    public byte kind;
    public Dialog previous;
    private boolean flag;
    private int page;
    private int title;
    private int body = -1;
    private int leftLabel = 27;
    private int leftCommand = ACTIVATE;
    private int rightLabel = 24;
    private int rightCommand = 1;
    private int[] labels = new int[0];
    private int[] actions = new int[0];
    private int[] lines;
    private int focused;
    private Registry texts;
    private GameState font;
    private BaseScreen bar;
    private GameScene field;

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
            break;
        case 1:
            title = 41 + settings.phase;
            rows(new int[] {51, 52, 53, 54, 55, 56}, new int[] {BOWLER, OPPONENT, BALL, HAND, LOOK, START});
            break;
        case 3:
            title = 44;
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
            rows(new int[] {81, 82, 83, 84}, new int[] {53, 51, 54, 52});
            break;
        case 16:
            title = 92;
            body = 141 + page;
            rows(new int[] {89}, new int[] {58});
            break;
        case 13:
        case 20:
            title = 90;
            rows(new int[] {91, 92, 36, 71, 12, kind == 13 ? 94 : 95},
                    new int[] {flag ? 72 : NONE, 68, 76, SOUND, 92, kind == 13 ? NEXT_LEAVE : RESTART});
            if (!flag) {
                labels[0] = 25;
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
            field = (GameScene) texts.lookup(1);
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
            break;
        case 19:
            title = 33;
            rows(new int[] {134, 132, 133, 23}, new int[] {SLOT, PREVIEW, PLAY_REPLAY, SAVE_REPLAY});
            break;
        default:
            break;
        }
    }

    /** The lines of a records page: a label text id, then its number, for each line. */
    private int[] records() {
        GameState career = root().timeline;
        int[] result = new int[kind == 14 ? 10 : kind == 18 ? 2 : 6];
        for (int mode = 0; mode < 3 && kind != 14 && kind != 18; mode++) {
            result[mode * 2] = 41 + mode;
            result[mode * 2 + 1] = kind == 8 ? career.table[mode] : kind == 11 ? career.average(mode)
                    : kind == 12 ? 3 - career.medalLevel(mode) : 0;
        }
        for (int award = 0; award < 5 && kind == 14; award++) {
            result[award * 2] = 114;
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
        return item instanceof Text ? new Text((Text) item) : new Text();
    }

    /** The text after a setting row's label: its current value. */
    private Text value(int action) {
        GameScene scene = root();
        GameState settings = scene.settings;
        int player = action <= PLAYER2 + BOWLER ? 1 : 0;
        int code = action < -9 ? action - (player == 1 ? PLAYER2 : PLAYER1) : action;
        switch (code) {
        case BOWLER:
            return new Text(1 + (action < -9 ? settings.tally[player] : settings.cursor));
        case OPPONENT: {
            int opponent = opponent(settings);
            return opponent == 8 ? text(59) : opponent == 9 ? text(60) : new Text(1 + opponent);
        }
        case BALL:
            return new Text(1 + (action < -9 ? settings.history[player] : settings.rank));
        case HAND:
            return text((action < -9 ? settings.symmetricColors[player] == 0 : settings.valid) ? 58 : 57);
        case LOOK:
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

    private static int opponent(GameState settings) {
        return settings.phase == 1 ? settings.threshold : settings.phase == 2 ? settings.bonus : settings.value;
    }

    private static int wrap(int value, int delta, int count) {
        return (value + delta + count) % count;
    }

    /** Changes a setting row's value by delta. */
    private void adjust(int action, int delta) {
        GameScene scene = root();
        GameState settings = scene.settings;
        int player = action <= PLAYER2 + BOWLER ? 1 : 0;
        int code = action < -9 ? action - (player == 1 ? PLAYER2 : PLAYER1) : action;
        switch (code) {
        case BOWLER:
            if (action < -9) {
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
            if (action < -9) {
                settings.history[player] = wrap(settings.history[player], delta, 9);
            } else {
                settings.rank = wrap(settings.rank, delta, 9);
            }
            break;
        case HAND:
            if (action < -9) {
                settings.symmetricColors[player] = 1 - settings.symmetricColors[player];
            } else {
                settings.setFlag(!settings.valid);
            }
            break;
        case LOOK: {
            int look = wrap(settings.profile.data[0] * 5 + settings.profile.data[1], delta, 25);
            settings.profile.data[0] = (byte) (look / 5);
            settings.profile.data[1] = (byte) (look % 5);
            break;
        }
        case SOUND:
            settings.setSoundEnabled(settings.setting == 0);
            scene.storage.saveState();
            break;
        case TIPS:
            settings.pending = !settings.pending;
            scene.storage.saveState();
            break;
        case GAME:
            settings.savedValue = wrap(settings.savedValue, delta, 3);
            break;
        case SLOT:
            scene.replays.cycleSelection(delta < 0);
            break;
        default:
            return;
        }
        layout();
    }

    /** Builds the views: the title, the body, the rows with the selection bar, and the soft keys. */
    private void layout() {
        children.removeAllElements();
        GameScene scene = root();
        setBounds((short) 0, (short) 0, scene.width, scene.height);
        color = 0x203050;
        int line = font.fontBase() + 2;
        int y = 2;
        y = label(text(title), y, (byte) 1, line);
        if (body >= 0) {
            y = label(text(body), y + 2, (byte) 0, line);
        }
        bar = new BaseScreen(0);
        bar.color = 0x4070b0;
        bar.setParent(this);
        if (field != null) {
            field.setBounds((short) 4, (short) (y + 4), (short) (width - 8), (short) line);
            field.setParent(this);
            y += line + 8;
        }
        for (int i = 0; lines != null && i < lines.length; i += 2) {
            Text row = text(lines[i]);
            row.append(GameState.toBytes(": "));
            row.append(new Text(lines[i + 1]));
            y = label(row, y, (byte) 0, line);
        }
        int top = y + 2;
        for (int i = 0; i < labels.length; i++) {
            Text row = text(labels[i]);
            Text value = value(actions[i]);
            if (value != null) {
                row.append(GameState.toBytes(": "));
                row.append(value);
            }
            label(row, top + i * line, (byte) 1, line);
        }
        bar.setBounds((short) 0, (short) (top + focused * line), width, (short) line);
        bar.setVisible(labels.length > 0);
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
        view.setBounds((short) 4, (short) y, (short) (width - 8), (short) line);
        view.setText(content);
        view.resize(view.width, (short) (view.lineCount * font.fontBase()));
        view.setParent(this);
        return y + Math.max(line, view.height);
    }

    public BaseScreen findFocus() {
        return field != null ? field : this;
    }

    public boolean handleEvent(BaseScreen source, int event, int value) {
        GameScene scene = root();
        if (event == -118) {
            texts = scene.registry.open(61 + scene.registry.languageIndex, true);
            font = (GameState) texts.lookup(0);
            if (value == -2) {
                build();
                layout();
                if (previous != null) {
                    previous.setVisible(false);
                }
                scene.setRunning(false);
            } else {
                if (source != this) {
                    source.setParent((Actor) null);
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
            return event == -120 || event == -122;
        }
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
            scene.setMode(LANGUAGES[LANGUAGE - command]);
            if (kind == 28) {
                scene.showMainMenu();
            } else {
                scene.runCommand(1);
            }
        } else if (command < 0) {
            act(command);
        } else if (command == 25) {
            GameState.midlet.exit();
        } else if (command == 108 || command == 109) {
            settings.setSoundEnabled(command == 108);
            scene.storage.saveState();
            scene.runCommand(73);
        } else if (command == 70) {
            scene.replays.findFreeSlot();
            scene.replays.removeReplay();
            scene.runCommand(43);
        } else if (command == 6) {
            scene.storage.wipe();
            scene.runCommand(73);
        } else if (command == 80) {
            scene.updateAnimation();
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
            scene.storage.saveState();
            scene.runCommand(93);
        } else if (action == NEXT_PAGE) {
            scene.runCommand(previous == null ? 72 : page == 2 && previous.kind == 0 ? 94 : 1);
        } else if (action == NAME_OK) {
            settings.name.assign(field.history);
            scene.storage.saveState();
            scene.runCommand(flag ? 93 : 1);
        } else if (action == NEXT_LEAVE) {
            GameState player = scene.model.currentPlayer();
            player.setting = GameState.nextPinSlot(player.setting);
            scene.runCommand(72);
        } else if (action == SAVE_REPLAY) {
            scene.runCommand(42);
        } else if (action == PREVIEW || action == PLAY_REPLAY) {
            scene.storage.loadSave(action == PREVIEW);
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
    }

    /** Takes this dialog off the stack without showing the one below. */
    public final void dismiss() {
        GameScene scene = root();
        scene.dialog = previous;
        setParent((Actor) null);
    }
}
