/*
 * GameScene packs several screens into one class, chosen by the sceneType given to the
 * constructor, and nearly every method branches on that value. Type 10 is the root: it makes
 * itself GameState.root.scene, owns the registry, storage, model and three update lists, runs a
 * countdown-driven startup sequence in update, and turns menu command numbers into dialogs in
 * runCommand. Type 0 is a multi-tap text field that inserts letters from a keypad table into
 * history and moves a blinking caret view. Type 8 is the lane view: it loads its sprites, projects
 * 3D points onto the screen and paints rows with a perspective slide. Types 2 and 9 show a throw
 * or match result and then hand control back to the root through trigger. Other scenes reach
 * shared state through GameState.root.scene, so a type 10 or 12 scene must exist before they are
 * used.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScene extends Actor {
    /**
     * Chooses whether getState reports altState or phase. It also decides whether trigger forwards
     * events, and in the text field it switches key input to plain digits.
     */
    public boolean altMode;
    /**
     * Copies of each row sprite's area, taken at load time; paintBoard draws from index 0 (x) and
     * 1 (y) and takes the slide at y plus index 3.
     */
    public short[][] arrowCoords;
    /**
     * Caret blink countdown in milliseconds. Each caret move resets it to 800, and the text
     * field's update counts it down. pressOption sets it to Integer.MAX_VALUE.
     */
    public int timer;
    public Actor panel;
    public Actor2 choiceLabel;
    public GameState2 masterList;
    public GameState settings;
    public GameScreen messageBox;
    /**
     * Language code chosen at startup. 0 means not chosen yet, 1 means detect from the device
     * locale, and 2 comes from the "menu" property value. Other codes come from
     * GameState.languageCode.
     */
    public byte language;
    public GameScene lane;
    public Actor2 titleLabel;
    public short[][] bonusCoords;
    public Animation canvasBuffer;
    /**
     * Shared counter whose meaning depends on the type. Text field: index of the current letter in
     * letters. Lane: the 16.16 slide amount, where 65536 is 1.0. Type 9: replay time in
     * milliseconds. Root: midlet uptime. Type 5: 4 after a reset.
     */
    public int stage;
    public boolean showHelp;
    /**
     * The lane's ten pin objects, created in the constructor. showPose moves them and
     * setVisibilityFlags hides their sprites.
     */
    public GameState[] slots;
    public GameState cheats;
    public Actor2[] rowSprites;
    public Actor backdrop;
    public GameState stash;
    /**
     * Option currently held down through pressOption, or 0 when none is held.
     */
    public int pendingOption;
    public Actor2 track;
    /**
     * Language code taken from the device locale and cached once found; 0 means not looked up yet.
     */
    public byte locale;
    public Point3 bounds;
    public byte sceneType;
    /**
     * Upper bound on history's length, checked by startLetter. initTable sets 255 and readState
     * replaces it from the stream.
     */
    public short maxLength;
    /**
     * State that getState reports while altMode is set; checkLanding flips it between 8 and 9.
     */
    public byte altState;
    /**
     * Root: makes startup step 0 go to step 3, which runs the command stored in distance. Text
     * field: forces upper case on when key 17 is pressed.
     */
    public boolean pendingStart;
    public GameScreen[] players;
    public GameState ball;
    public Actor deckView;
    /**
     * Text field: number of the key whose letters are being cycled. Result scenes: 1 selects label
     * 10, other values label 9. runCommand runs a non-zero value in place of the command it was
     * given, once, and then clears it.
     */
    public int levelIndex;
    public Actor2 secondScoreLabel;
    public Actor2[] cells;
    /**
     * Text field: caret position in history, in characters. Root: command number stored for
     * runDeferredCommand.
     */
    public int distance;
    public GameScreen ticker;
    public boolean loaded;
    public GameState2[] updateLists;
    public Actor2 firstScoreLabel;
    public Actor2 subtitleLabel;
    public GameState model;
    public BaseScreen rootView;
    /**
     * When true, pressing a new option while another is held only releases the held one. When
     * false, the new option is pressed after the release.
     */
    public boolean singleOption;
    /**
     * Result or lane state, read through getState while altMode is off. Result scenes set it in
     * showResult to pick messages and sounds; the root keeps the accepted language code here.
     */
    public byte phase;
    public Actor2[] tiles;
    /**
     * Nine palettes, indexed by the current ball number, which applyPalettes applies to both ball
     * animations.
     */
    public byte[][] palettes;
    public GameState replays;
    public GameScene overlay;
    public short[][] positions;
    public Actor2[] bricks;
    /**
     * Lane: the panel's saved left and top. Root: 28 entries mapping an option number to the value
     * reported in its events, where 0 means unchanged.
     */
    public short[] offsets;
    public short[][] edges;
    public Actor2[] balls;
    public Registry registry;
    public boolean allowRetry;
    public Text letters;
    public boolean focused;
    public int countdown;
    /**
     * Text field: start index in letters of each key's characters; key k spans steps[k] up to
     * steps[k + 1]. Lane: 55 projection values from registry entry 187, five per lane line.
     */
    public int[] steps;
    public GameScreen alertTicker;
    public Animation screenGraphics;
    public GameScreen timerBar;
    public Actor2[] dots;
    public GameState career;
    public GameState storage;
    public Text history;
    /**
     * rangeA and bounds are reused buffers that receive the position and direction sampled in
     * showPose.
     */
    public Point3 rangeA;
    public boolean running;
    public GameScreen effects;
    public BaseScreen[] menus;
    public Actor leftPanel;
    public Dialog dialog;
    public Actor rightPanel;
    public byte dialogMode;
    public boolean resetting;

    /**
     * Moves the caret by elapsed characters (callers pass -1, 0 or 1) and places the caret view.
     * It finds the caret's line and column, then measures the whole line and the text before the
     * caret with the track's font. It adds the alignment offset, caps x at the track width, sets
     * the top to line times line height, and scrolls the view into sight.
     */
    public final void advance(int elapsed) {
        distance += elapsed;
        boolean flag = this.running;
        // Each caret move sets the cursor's visibility to the running flag and restarts its 800 ms
        // blink period, so the cursor does not vanish just after a keystroke.
        if (rootView != null) {
            timer = 800;
            rootView.setVisible(flag);
        }
        Actor2 text = this.track;
        int caret = distance;
        short[] coord;
        if (!text.multiline) {
            coord = GameState.toCoords((short) caret, (short) 0);
        } else {
            short line;
            for (line = 0; line < text.lineCount && caret > text.lineStarts[line]; line++) {}
            // A caret inside the line before that start, or past the last line start, belongs to
            // the line before.
            if (line == text.lineCount || caret < text.lineStarts[line]) {
                line--;
            }
            coord = GameState.toCoords((short) (caret - text.lineStarts[line]), line);
        }
        short[] span = GameState.copy2Shorts(coord);
        Actor2 text1 = this.track;
        short row = span[1];
        Text scaledText;
        if (!text1.multiline) {
            scaledText = text1.text;
        } else {
            // For a multiline track only the caret's row is measured, from its start up to the
            // next row's start, so lineStarts must hold an entry after that row.
            scaledText = new Text(text1.text, text1.lineStarts[row], text1.lineStarts[row + 1] - text1.lineStarts[row]);
        }
        Text lineText = new Text(scaledText);
        // The full line width feeds the alignment offset, and the width of the prefix up to the
        // caret's column gives the caret's x.
        short lineWidth = (short) this.track.font.sumChars(lineText, 0, GameState.cStrLength(lineText.chars), false);
        int caretX = this.track.font.sumChars(lineText, 0, span[0], false);
        short shift = GameState.halfDiff(this.track.align, this.track.width, lineWidth);
        BaseScreen view = rootView;
        int x = caretX + shift;
        int maxX;
        // Caps the caret x at the track width: with width 100 and x 112, the caret sits at 100.
        if (x < (maxX = this.track.width)) {
            maxX = x;
        }
        view.setPosition((short) maxX, (short) (span[1] * this.track.font.lineHeight()));
        scrollTo(rootView, true);
    }

    /**
     * When select is true, attaches the first item of registry group 0 under this scene and sets
     * the second item's visibility. When select is false, detaches the first item and hides the
     * second. Nothing happens until the group reports state 6. Returns true only when selecting
     * with the group ready. Startup step 0 relies on this to wait: a false result leaves the
     * countdown at 0, so the check repeats on the next update.
     */
    private boolean showSplash(boolean select, boolean visible) {
        Registry reg = registry.open(0, true);
        boolean has_sprite = reg.state == 6;
        if (has_sprite) {
            BaseScreen row_label = (Actor) reg.lookup(0);
            BaseScreen mr_light = (Actor2) reg.lookup(1);
            if (select) {
                // Reparenting is skipped when the item is already attached, so the second item's
                // visibility is set only on the first attach.
                if (row_label.parent != this) {
                    row_label.setParent(this);
                    mr_light.setVisible(visible);
                }
            } else {
                row_label.setParent(null);
                mr_light.setVisible(false);
            }
        }
        return select && has_sprite;
    }

    /**
     * Runs only when focus actually changes. Regaining focus releases any option left held,
     * because pressOption with release set on the held option clears it and sends -122. A root
     * scene whose open dialog is of kind 29 then acts, but only while the root's altState is 0. If
     * every player is done, it clears the storage dirty flag and closes the dialog; otherwise it
     * passes 77 to the dialog.
     */
    public final void setActive(boolean flag) {
        if (focused != flag) {
            focused = flag;
            if (flag) {
                if (pendingOption != 0) {
                    pressOption(pendingOption, true);
                }
                if (sceneType != 10) {
                    return;
                }
                Dialog confirmDialog = this.dialog;
                if (confirmDialog != null) {
                    if (confirmDialog.kind != 29) {
                        return;
                    }
                    GameScene levelSelectScene = GameState.root.scene;
                    if (levelSelectScene.altState == 0) {
                        if (levelSelectScene.model.session.allPlayersDone()) {
                            levelSelectScene.storage.setDirty(false);
                            confirmDialog.close();
                            return;
                        }
                        confirmDialog.trigger(77);
                    }
                }
            }
        }
    }

    /**
     * Registers this scene as the player's listener under the given index, then rewinds the player
     * and starts it from the beginning. handleCustom treats event 13 with value 0 or 1 as the end
     * of players[0] or players[1].
     */
    public final void replayAnimation(byte index) {
        players[index].setListener(this, index);
        players[index].rewind();
        players[index].start();
    }

    /**
     * While running, focus goes to the left panel with its first entry selected; otherwise focus
     * goes to this scene.
     */
    public final void takeFocus() {
        if (running) {
            leftPanel.setSelection(0);
            GameState.root.scene.show(leftPanel);
            return;
        }
        GameState.root.scene.show(this);
    }

    // Maps a language code to the registry's language slot
    public final boolean setLanguage(byte code) {
        switch (code) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8: {
                // Counts up from -2 and stops at the code's place: 7 gives -1, 3 gives 0, 4 gives
                // 1, 5 gives 2 and 8 gives 3. Any other code returns false and leaves the registry
                // untouched; the startup sequence then runs command 39 instead of the main menu.
                Registry reg = this.registry;
                reg.languageIndex = -2;
                reg.languageIndex++;
                if (code != 7) {
                    reg.languageIndex++;
                    if (code != 3) {
                        reg.languageIndex++;
                        if (code != 4) {
                            reg.languageIndex++;
                            if (code != 5) {
                                reg.languageIndex++;
                            }
                        }
                    }
                }
                // phase keeps the accepted language code.
                phase = code;
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * sceneType is stored before the switch, and every other method dispatches on it. Types 1, 3,
     * 4 and 7 need nothing more. Types 2 and 9 build a type 4 child scene as overlay, and types 6
     * and 11 build a type 7 one. Types without a case go through initDefaults.
     */
    public GameScene(int type) {
        super(0);
        sceneType = (byte) type;
        switch (type) {
            case 0:
                steps = new int[20];
                history = new Text();
                letters = new Text();
                // initTable fills steps and letters, so both must be allocated first.
                initTable();
                return;
            case 1:
            case 3:
                return;
            case 2:
                // Result scenes start at phase 18 until showResult sets the real result phase.
                phase = 18;
                overlay = new GameScene(4);
                return;
            case 4:
            case 7:
                return;
            case 5:
                stage = 4;
                setVisible(false);
                return;
            case 6:
                overlay = new GameScene(7);
                return;
            case 8:
                // initDefaults must come first: it allocates slots, which the loop below fills,
                // and players, which loadResources fills.
                initDefaults();
                balls = new Actor2[1];
                // Array sizes match the counts loadResources looks up: one ball, menu and row
                // sprite, ten bricks, cells, tiles and dots, nine palettes and 55 step values.
                positions = GameState.newCoordTable(1);
                menus = new BaseScreen[1];
                rowSprites = new Actor2[1];
                arrowCoords = GameState.newCoordTable(1);
                bricks = new Actor2[10];
                edges = GameState.newCoordTable(10);
                cells = new Actor2[10];
                bonusCoords = GameState.newCoordTable(10);
                tiles = new Actor2[10];
                dots = new Actor2[10];
                palettes = new byte[9][];
                steps = new int[55];
                // 32768 is 0.5 in 16.16. At this slide computeShift gives 0 on the top row and 1
                // pixel on the bottom row, so the board starts almost unshifted.
                stage = 32768;
                offsets = new short[2];
                for (int i = 0; i < 10; i++) {
                    slots[i] = new GameState(8);
                }
                ball = new GameState(50);
                return;
            case 9:
                phase = 18;
                overlay = new GameScene(4);
                return;
            case 10:
                // initCommon makes this scene the root's current screen, so it must run before
                // anything that reaches GameState.root.scene.
                initCommon();
                // Three update lists: startTimeline adds to list 0, startUpdating to list 1 and arrange
                // to list 2; stopUpdating takes from all three.
                updateLists = new GameState2[3];
                countdown = 0;
                allowRetry = true;
                phase = 0;
                levelIndex = 0;
                distance = 0;
                altMode = true;
                for (int i = 0; i < 3; i++) {
                    updateLists[i] = new GameState2(2);
                    updateLists[i].enable();
                }
                cheats = new GameState(22);
                storage = new GameState(13);
                registry = new Registry(4);
                settings = new GameState(6);
                stage = GameState.midlet.uptime();
                // The root's update runs the startup countdown from 0. Each startup step that
                // finishes calls disable, and commands 63 and 71 to 76 enable the root again with
                // the countdown back at 0.
                enable();
                return;
            case 11:
                overlay = new GameScene(7);
                return;
            case 12:
                initCommon();
                return;
            default:
                initDefaults();
                return;
        }
    }

    /**
     * Frees what loadResources and showResult created. Result scenes (2 and 9) dispose their four
     * message players and leave the root's update lists before calling the shared clearRefs. Type
     * 5 drops its label references and detaches its panel. Other types use clearRefs alone.
     */
    public final void release() {
        byte state = this.sceneType;
        if (state != 8) {
            if (state != 5) {
                if (state != 2 && state != 9) {
                    clearRefs();
                    return;
                }
                if (ticker != null) {
                    ticker.disposeState();
                    ticker = null;
                }
                if (alertTicker != null) {
                    alertTicker.disposeState();
                    alertTicker = null;
                }
                if (timerBar != null) {
                    timerBar.disposeState();
                    timerBar = null;
                }
                if (messageBox != null) {
                    messageBox.disposeState();
                    messageBox = null;
                }
                // readRecords may have added this scene to the root's update list 1 while a result
                // was shown.
                GameState.root.scene.stopUpdating(this);
                clearRefs();
                return;
            }
            titleLabel = null;
            subtitleLabel = null;
            track = null;
            backdrop = null;
            rightPanel = null;
            firstScoreLabel = null;
            secondScoreLabel = null;
            choiceLabel = null;
            leftPanel = null;
            stage = 4;
            panel.setParent(null);
            panel = null;
            return;
        }
        // Type 8 parts loaded by loadResources are freed only when backdrop is set, so release
        // before load only detaches slots and ball.
        if (backdrop != null) {
            messageBox.disposeState();
            messageBox = null;
            for (int i = 0; i < 2; i++) {
                players[i].disposeState();
                players[i] = null;
            }
            rightPanel.setParent(null);
            rightPanel = null;
            deckView = null;
            BaseScreen view = panel;
            short[] ss = offsets;
            // Puts the panel back at the position saved in offsets during loading, undoing the
            // slide applied by placeView.
            view.setPosition(ss[0], ss[1]);
            panel = null;
            for (int i = 0; i < balls.length; i++) {
                balls[i] = null;
            }
            for (int i = 0; i < menus.length; i++) {
                menus[i] = null;
            }
            for (int i = 0; i < rowSprites.length; i++) {
                rowSprites[i] = null;
            }
            for (int i = 0; i < bricks.length; i++) {
                bricks[i] = null;
            }
            for (int i = 0; i < cells.length; i++) {
                cells[i] = null;
            }
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = null;
            }
            for (int i = 0; i < dots.length; i++) {
                dots[i] = null;
            }
            // The step values were copied in from the registry, so they are zeroed while the array
            // stays for the next load.
            for (int i = 0; i < steps.length; i++) {
                steps[i] = 0;
            }
            screenGraphics = null;
            canvasBuffer = null;
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            backdrop.setParent(null);
            backdrop = null;
        }
        // Slots and ball are created in the constructor, so they are always detached here
        // regardless of loading.
        for (int i = 0; i < 10; i++) {
            slots[i].detach();
            slots[i] = null;
        }
        ball.detach();
        ball = null;
    }

    /**
     * Types 2 and 9 pick their result phase via showResult, type 3 just shows itself, the rest
     * also mark the overlay as playing.
     */
    public final void resume() {
        byte state = this.sceneType;
        if (state != 9) {
            if (state != 3) {
                if (state != 2) {
                    enter();
                    overlay.setPlayingFlag();
                    return;
                }
                showResult();
                return;
            }
            enter();
            return;
        }
        showResult();
        // Results other than 4, 5 and 9 through 16 switch the lane to the pin view (state 9,
        // running) and jump it to the pose that the physics path gives for 8000.
        if (4 != phase && 10 != phase && 11 != phase && 9 != phase && 12 != phase && 13 != phase && 14 != phase && 15 != phase && 16 != phase && 5 != phase) {
            GameScene lb = GameState.root.scene.getSubScene();
            lb.setPhase((byte) 9, true);
            lb.altMode = false;
            lb.showPose(GameState.root.scene.model.physics.path.sampleAt(8000));
        }
    }

    /**
     * Decides which animation, ticker and follow-up showResult uses. For type 9 only phases 4 and
     * 5 count; for other types phases 0 through 4 count.
     */
    private boolean isWinState() {
        if (sceneType != 9) {
            if (phase >= 0 && phase <= 4) {
                return true;
            }
            return false;
        }
        if (4 != phase && 5 != phase) {
            return false;
        }
        return true;
    }

    /**
     * Fetches each type's views from registry group 50 by fixed ids. Type 8 also records each
     * sprite's area so paintBoard can draw the sprites itself, and copies 55 projection values
     * into steps. It then creates the message and player animations, points every pin slot at its
     * sprite, and attaches the ball.
     */
    public final void loadResources() {
        byte state = this.sceneType;
        if (state != 8) {
            if (state != 6 && state != 11) {
                if (state != 5) {
                    // Types other than 5, 6, 8 and 11 take their frame from items 4, 14 and 15.
                    Registry reg = GameState.root.scene.registry.open(50, true);
                    this.rightPanel = (Actor) reg.lookup(4);
                    this.panel = (Actor) reg.lookup(14);
                    this.backdrop = (Actor) reg.lookup(15);
                    return;
                }
                Registry reg = GameState.root.scene.registry.open(50, true);
                this.panel = (Actor) reg.lookup(215);
                this.titleLabel = (Actor2) reg.lookup(216);
                this.subtitleLabel = (Actor2) reg.lookup(217);
                // Item 218 is a container. Its first child holds the track, and its second holds
                // the two score labels and the choice label at children 1 to 3.
                Actor al = (Actor) reg.lookup(218);
                this.backdrop = (Actor) al.child(0);
                this.track = (Actor2) backdrop.child(0);
                this.rightPanel = (Actor) al.child(1);
                this.firstScoreLabel = (Actor2) rightPanel.child(1);
                this.secondScoreLabel = (Actor2) rightPanel.child(2);
                this.choiceLabel = (Actor2) rightPanel.child(3);
                this.leftPanel = (Actor) reg.lookup(219);
                // Only type 5 attaches its panel here; release detaches it again.
                this.panel.setParent(this);
                return;
            }
            Registry reg = GameState.root.scene.registry.open(50, true);
            this.rightPanel = (Actor) reg.lookup(23);
            this.panel = (Actor) reg.lookup(24);
            return;
        }
        Registry reg = GameState.root.scene.registry.open(50, true);
        this.backdrop = (Actor) reg.lookup(137);
        backdrop.setParent(this);
        this.rightPanel = (Actor) reg.lookup(139);
        rightPanel.setVisible(false);
        this.panel = (Actor) reg.lookup(136);
        // Saves the panel's starting left/top so placeView can slide from it and release can
        // restore it.
        short[] ss = this.offsets;
        BaseScreen view = this.panel;
        GameState.copyCoords(GameState.toCoords(view.left, view.top), ss);
        for (int i = 0; i < 1; i++) {
            this.balls[i] = (Actor2) reg.lookup(142 + i);
            this.menus[i] = (BaseScreen) reg.lookup(188 + i);
            short[] ss2 = this.positions[i];
            // The area copies keep each sprite's layout position; paintBoard draws from these
            // copies rather than from the sprites' own positions.
            GameState.copyShorts(this.balls[i].area(), ss2);
        }
        for (int i = 0; i < 1; i++) {
            this.rowSprites[i] = (Actor2) reg.lookup(153 + i);
            short[] ss3 = this.arrowCoords[i];
            GameState.copyShorts(this.rowSprites[i].area(), ss3);
        }
        for (int i = 0; i < 10; i++) {
            this.bricks[i] = (Actor2) reg.lookup(154 + i);
            short[] ss4 = this.edges[i];
            GameState.copyShorts(this.bricks[i].area(), ss4);
        }
        for (int i = 0; i < 10; i++) {
            this.cells[i] = (Actor2) reg.lookup(164 + i);
            short[] ss5 = this.bonusCoords[i];
            GameState.copyShorts(this.cells[i].area(), ss5);
        }
        for (int i = 0; i < 10; i++) {
            // tiles reuses the brick sprites in reverse order, so tiles[j] is bricks[9 - j].
            // setVisibilityFlags hides pin j through tiles[j] and dots[j].
            this.tiles[9 - i] = (Actor2) reg.lookup(154 + i);
            this.dots[i] = (Actor2) reg.lookup(174 + i);
        }
        for (int i = 0; i < 9; i++) {
            this.palettes[i] = (byte[]) reg.lookup(205 + i);
        }
        this.screenGraphics = (Animation) reg.lookup(134);
        this.canvasBuffer = (Animation) reg.lookup(214);
        this.deckView = (Actor) reg.lookup(141);
        this.messageBox = new GameScreen((GameState2) reg.lookup(186), 1500, 11);
        GameState2 x = (GameState2) reg.lookup(184);
        this.players[0] = new GameScreen(x, 1000, 11);
        GameState2 x1 = (GameState2) reg.lookup(185);
        this.players[1] = new GameScreen(x1, 0, 11);
        GameState lk = (GameState) reg.lookup(187);
        for (int i = 0; i < 55; i++) {
            this.steps[i] = lk.values[i];
        }
        for (int i = 0; i < 10; i++) {
            // Pin slot i takes sprite 152 - i, so slot 0 uses 152 and slot 9 uses 143.
            this.slots[i].sprite = (Actor2) GameState.root.scene.registry.open(50, true).lookup(152 - i);
        }
        // The ball created in the constructor is attached once its sprites are loaded; release
        // detaches it.
        this.ball.attach();
    }

    /**
     * Hides the scene. Type 9 also switches the root's lane to phase 8, not running. Types other
     * than 5 clear the overlay's running flag, while type 5 restores stage 4 instead.
     */
    public final void reset() {
        byte state = this.sceneType;
        if (state != 9) {
            if (state != 5) {
                overlay.running = false;
                setVisible(false);
                return;
            }
            setVisible(false);
            stage = 4;
            return;
        }
        GameState.root.scene.getSubScene().selectMode((byte) 8);
        overlay.running = false;
        setVisible(false);
    }

    /**
     * Types 8 and 13 join the root's update list 2. Other types take the right panel as a child
     * and copy its box as their own bounds, then fit the overlay to the panel and mark the
     * overlay's layout dirty.
     */
    public final void arrange() {
        byte state = this.sceneType;
        if (state != 8) {
            if (state != 13) {
                rightPanel.setParent(this);
                setBounds(rightPanel.left, rightPanel.top, rightPanel.width, rightPanel.height);
                overlay.setParent(this.panel);
                overlay.layoutDirty = true;
                overlay.setBounds((short) 0, (short) 0, panel.width, panel.height);
                return;
            }
            GameState.root.scene.updateLists[2].add(this);
            return;
        }
        GameState.root.scene.updateLists[2].add(this);
        rightPanel.setParent(this);
    }

    /**
     * Puts the scene back into phase 7 unless it is already there and force is false. For type 8
     * it then turns level into a 16.16 slide amount and moves the panel sideways by the slide at
     * the panel's bottom edge.
     */
    public final void placeView(int level, boolean force) {
        if (sceneType != 8) {
            computeOffsetFlag(force);
            return;
        }
        computeOffsetFlag(force);
        // Computes level * 2^32 / (255 * 65536), which is level / 255 in 16.16: level 255 gives
        // 65536 (1.0), 128 gives 32896, and 0 gives 0.
        int value = (int) (((long) (level << 16) << 16) / 16711680);
        invalidate();
        stage = value;
        short[] coords = new short[2];
        // The shift is taken at the panel's bottom row (saved top plus height) and added to the
        // saved left, so repeated calls do not accumulate.
        GameState.copyCoords(GameState.toCoords((short) (offsets[0] + computeShift(offsets[1] + panel.height + 0)), offsets[1]), coords);
        panel.setPosition(coords[0], coords[1]);
    }

    public final void setPhase(byte phase, boolean running) {
        if (sceneType != 8) {
            this.running = running;
            this.phase = phase;
            return;
        }
        // Type 8 stores phase 12 as 8, then refreshes which views show; other types only store the
        // two values.
        byte value = phase;
        if (12 == phase) {
            value = 8;
        }
        this.running = running;
        this.phase = value;
        setPlaying();
    }

    public final void setArea(short x, short y, short width, short height) {
        setBounds(x, y, width, height);
    }

    /**
     * State 9 shows the deck view instead of the panel. Every slot and the ball then refresh their
     * views for the new state.
     */
    private void setPlaying() {
        if (sceneType != 8) {
            return;
        }
        deckView.setVisible(9 == getState());
        panel.setVisible(9 != getState());
        for (int i = 0; i < 10; i++) {
            slots[i].refreshView();
        }
        ball.refreshView();
    }

    /**
     * Both branches forward to placeView without forcing, so phase 7 is re-entered only when the
     * lane is in another phase.
     */
    public final void setViewPosition(int level) {
        if (sceneType != 8) {
            placeView(level, false);
            return;
        }
        placeView(level, false);
    }

    public final void selectMode(byte phase) {
        if (sceneType != 8) {
            setPhase(phase, false);
            return;
        }
        setPhase(phase, false);
    }

    /**
     * Creates the type 8 lane on first use and returns the same instance afterwards. Every caller
     * in this class asks the root scene, so they all share one lane.
     */
    public final GameScene getSubScene() {
        if (lane == null) {
            lane = new GameScene(8);
        }
        return lane;
    }

    /**
     * Reads a type 0 text field: caret view, text actor, then maxLength and three flags, in this
     * stream order.
     */
    private void readState(Registry reg) {
        // super.load reads the base fields first, so the stream order is the base fields followed
        // by the ones below.
        super.load(reg);
        rootView = (BaseScreen) reg.loadObject((short) -56, true, false);
        track = (Actor2) reg.loadObject((short) 20, true, false);
        // history starts as a copy of the loaded track's text, so editing continues from that
        // text.
        history.assign(track.text);
        track.setParent(this);
        maxLength = reg.readShort();
        showHelp = reg.readBoolean();
        pendingStart = reg.readBoolean();
        altMode = reg.readBoolean();
        // The loaded caret view is detached from whatever parent loading gave it and attached
        // under this field. It is visible only while running, and advance(0) places it at the
        // caret.
        BaseScreen view = rootView;
        if (rootView != null) {
            rootView.setParent(null);
            rootView = null;
        }
        rootView = view;
        if (rootView != null) {
            rootView.setParent(this);
            rootView.setVisible(running);
            advance(0);
        }
        layoutDirty = true;
    }

    public final void stopUpdating(GameState2 rec) {
        for (int i = 0; i < 3; i++) {
            updateLists[i].remove(rec);
        }
    }

    public final void startUpdating(GameState2 rec) {
        updateLists[1].add(rec);
    }

    /**
     * Types 1, 4 and 7 relink lane to the root's shared lane view; other types pass refresh on to
     * their overlay.
     */
    public final void refresh() {
        byte state = this.sceneType;
        if (state != 1 && state != 4 && state != 7) {
            overlay.refresh();
            return;
        }
        lane = GameState.root.scene.getSubScene();
    }

    /**
     * Draws the lane by hand before painting the children. Except in state 9, it draws the ball
     * image row by row, then the row sprite and the visible bricks with their cells at their
     * load-time positions. Each is shifted sideways by computeShift for its row, and the child
     * views are painted over the result.
     */
    private void paintBoard(Animation buffer) {
        if (9 != getState()) {
            for (int i = 0; i < 1; i++) {
                // Frame j of the ball image is drawn as screen row j, each of the 92 rows at its
                // own sideways shift, which produces the perspective slide. Rows outside
                // menus[0]'s vertical span are skipped; a row exactly at top plus height is still
                // drawn.
                for (int j = 0; j < 92; j++) {
                    int row = positions[i][1] + j * 1;
                    short top = menus[i].top;
                    if (top <= row && row <= top + menus[i].height) {
                        paintCell(balls[i].image, j, buffer, row, row, positions[i][0]);
                    }
                }
            }
            for (int i = 0; i < 1; i++) {
                Actor2 act = rowSprites[i];
                if (act.visible) {
                    Animation anim = act.image;
                    short y = arrowCoords[i][1];
                    // Sprites take the shift of their bottom row (y plus area index 3) but are
                    // drawn at their top y.
                    paintSprite(anim, buffer, y + arrowCoords[i][3], arrowCoords[i][0], y);
                }
            }
            for (int i = 0; i < 10; i++) {
                Actor2 act = bricks[i];
                if (act.visible) {
                    Animation anim = act.image;
                    short y = edges[i][1];
                    paintSprite(anim, buffer, y + edges[i][3], edges[i][0], y);
                    // Each visible brick also draws its matching cell, shifted by the cell's own
                    // top row.
                    Animation cellImage = cells[i].image;
                    short cellY = bonusCoords[i][1];
                    paintSprite(cellImage, buffer, cellY, bonusCoords[i][0], cellY);
                }
            }
        }
        super.paint(buffer);
    }

    /**
     * row selects the slide and y the draw position; the only caller passes the same value for
     * both.
     */
    private void paintCell(Animation src, int frame, Animation buf, int row, int y, int x) {
        src.drawFrame(frame, buf, (short) (computeShift(row + 0) + x), (short) (y + 0));
    }

    /**
     * Resets the clip before drawing so the whole sprite can appear.
     */
    private void paintSprite(Animation sprite, Animation buf, int row, int x, int y) {
        buf.resetClip();
        buf.drawImage(sprite, (short) (computeShift(row + 0) + x), y + 0);
    }

    public final void paint(Animation animation) {
        if (sceneType != 8) {
            super.paint(animation);
            return;
        }
        paintBoard(animation);
    }

    /** Opens record 0 of the state store and reads the saved match into the model; the career follows. */
    public final GameState readMatch() {
        GameState in = new GameState(GameState.stateFile(0, storage.data[0]), (byte) 0, 30);
        // Skips 6 bytes, the size of the short tag plus the int version that startup checks at the
        // start of record 0.
        in.skip(6);
        model.readState(in);
        return in;
    }

    public final void saveMatch() {
        // Only the root saves. altMode is off during the save, so trigger calls made meanwhile
        // forward nothing.
        if (sceneType != 10) {
            return;
        }
        altMode = false;
        GameState gs = storage;
        // An active round marks storage pending so the save happens. After saving, pending is
        // cleared only if a round is active.
        if (GameState.hasActiveRound()) {
            gs.pending = true;
        }
        if (storage.pending) {
            storage.saveMatch();
            GameState gs1 = storage;
            if (GameState.hasActiveRound()) {
                gs1.pending = false;
            }
        }
        altMode = true;
    }

    /**
     * Per-frame step. The text field blinks its caret and times out letters, and the lane checks
     * whether the ball has crossed the -17.0 line. Type 9 plays the replay. The root runs its
     * startup countdown: step 0 waits for the splash, 1 loads everything, 2 wipes the save and 3
     * runs a deferred command, each ending at 4.
     */
    public final void update(int time, int elapsed) {
        switch (sceneType) {
            case 0:
                if (running) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        // While the field is running, the cursor flips its visibility every 800
                        // ms.
                        boolean flag = !rootView.visible;
                        if (rootView != null) {
                            timer = 800;
                            rootView.setVisible(flag);
                        }
                    }
                    // A multi-tap letter is committed when its 800 ms window runs out: the caret
                    // steps past it. Other commit paths set -1, so this branch does not fire a
                    // second time.
                    if (countdown > 0) {
                        countdown -= elapsed;
                        if (countdown <= 0) {
                            advance(1);
                        }
                    }
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
                super.update(time, elapsed);
                return;
            case 8:
                checkLanding();
                return;
            case 9:
                // The replay runs only in phase 4 while running. stage accumulates elapsed
                // milliseconds and is the time sampled from the path; showResult resets it to 0.
                if (4 == phase && running) {
                    GameScene scene = GameState.root.scene;
                    GameState lk = scene.model;
                    lk.tick(elapsed);
                    if (lk.physics.playing) {
                        stage += elapsed;
                        scene.getSubScene().showPose(lk.physics.path.sampleAt(stage));
                    }
                }
                return;
            case 10:
                switch (countdown) {
                    case 0:
                        // Startup waits here until the splash group is ready. Then pendingStart
                        // leads to step 3, allowRetry to step 1, and otherwise step 2.
                        if (showSplash(true, true)) {
                            if (pendingStart) {
                                pendingStart = false;
                                countdown = 3;
                                return;
                            }
                            if (allowRetry) {
                                countdown = 1;
                                return;
                            }
                            countdown = 2;
                            return;
                        }
                        break;
                    case 1: {
                        initSettings();
                        boolean allPresent = true;
                        // saveFlags[0][i] ends up true for each of the three stores that is absent
                        // or cannot be read.
                        for (int i4 = 0; i4 < storage.saveFlags.length; i4++) {
                            for (int i5 = 0; i5 < storage.saveFlags[i4].length; i5++) {
                                storage.saveFlags[i4][i5] = false;
                            }
                        }
                        for (int i4 = 0; i4 < 1; i4++) {
                            for (int i5 = 0; i5 < 3; i5++) {
                                Text name = GameState.stateFile(i5, (byte) i4);
                                boolean flag;
                                try {
                                    // Opening a record store with create set to false throws a
                                    // RecordStoreException when the store does not exist, so this
                                    // tests for presence without creating one.
                                    RecordStore.openRecordStore(GameState.toJavaString(name), false).closeRecordStore();
                                    flag = true;
                                } catch (RecordStoreException e) {
                                    flag = false;
                                }
                                if (!flag) {
                                    allPresent = false;
                                    storage.saveFlags[i4][i5] = true;
                                }
                            }
                        }
                        // When all three stores exist, each one is opened and checked. A wrong
                        // header on record 0 wipes storage, and a store that will not open resets
                        // it. If any store is absent, storage is reset without further checks.
                        if (allPresent) {
                            boolean valid = true;
                            for (int k7 = 0; k7 < 1; k7++) {
                                for (int l7 = 0; l7 < 3; l7++) {
                                    if (!storage.saveFlags[k7][l7]) {
                                        GameState gs = new GameState(GameState.stateFile(l7, (byte) k7), (byte) 0, 30);
                                        if (gs.valid) {
                                            // the first record starts with a header tag and version
                                            if (l7 == 0) {
                                                short tag = gs.readShort();
                                                int version = gs.readInt();
                                                // The header must equal the fixed values 78 and
                                                // 1040373; any other header marks the save invalid.
                                                if (78 != tag || 1040373 != version) {
                                                    valid = false;
                                                }
                                            }
                                        } else {
                                            storage.saveFlags[k7][l7] = true;
                                        }
                                        gs.close();
                                    }
                                }
                            }
                            boolean anyMissing = false;
                            for (int k8 = 0; k8 < 1; k8++) {
                                for (int l8 = 0; l8 < 3; l8++) {
                                    if (storage.saveFlags[k8][l8]) {
                                        anyMissing = true;
                                    }
                                }
                            }
                            if (!valid) {
                                storage.wipe();
                            } else if (anyMissing) {
                                storage.reset();
                            }
                        } else {
                            this.storage.reset();
                        }

                        // Read and apply settings
                        GameScene currentScene = GameState.root.scene;
                        // Settings are read from record 1 in this fixed byte order, which is the
                        // stored format; adding or reordering reads would misread existing saves.
                        GameState settingsIn = new GameState(GameState.stateFile(1, storage.data[1]), (byte) 0, 30);
                        settingsIn.skip(0);
                        GameState settings = currentScene.settings;
                        GameState model = GameState.root.scene.model;
                        settings.setting = settingsIn.readShort();
                        settings.pending = settingsIn.readByte() == 1;
                        settings.count = settingsIn.readByte();
                        settings.phase = settingsIn.readByte();
                        settings.savedValue = settingsIn.readByte();
                        settings.value = settingsIn.readByte();
                        settings.threshold = settingsIn.readByte();
                        settings.bonus = settingsIn.readByte();
                        for (int l10 = 0; l10 < 2; l10++) {
                            settings.tally[l10] = settingsIn.readByte();
                            settings.history[l10] = settingsIn.readByte();
                            settings.symmetricColors[l10] = settingsIn.readByte();
                        }
                        settings.savedPhase = settingsIn.readByte();
                        settings.amount = settingsIn.readByte();
                        for (int i11 = 0; i11 < 2; i11++) {
                            settings.spreadScale[i11] = settingsIn.readByte();
                            settings.values[i11] = settingsIn.readByte();
                            settings.table[i11] = settingsIn.readByte();
                        }
                        settings.level = (short) settingsIn.readByte();
                        // Saved choices seed the model: savedPhase becomes its level, amount its
                        // cursor, the per-player triples its values, tally and table, and the
                        // level byte its rank.
                        model.level = settings.savedPhase;
                        model.cursor = settings.amount;
                        for (int j11 = 0; j11 < 2; j11++) {
                            model.values[j11] = settings.spreadScale[j11];
                            model.tally[j11] = settings.values[j11];
                            model.table[j11] = settings.table[j11];
                        }
                        model.rank = settings.level;
                        settings.cursor = settingsIn.readByte();
                        settings.profile.readState(settingsIn);
                        settings.rank = settingsIn.readByte();
                        settings.valid = settingsIn.readByte() == 1;
                        // With amount 0, player 0 takes the later cursor and rank bytes instead,
                        // and table 0 when valid is set or 1 when it is not.
                        if (settings.amount == 0) {
                            model.values[0] = settings.cursor;
                            model.tally[0] = settings.rank;
                            model.table[0] = settings.valid ? 0 : 1;
                        }
                        Text name = settings.name;
                        // The name is stored as an int length followed by text, and the text is
                        // cut to that length.
                        int nameLength = settingsIn.readInt();
                        name.assign(new Text(settingsIn.readText()).substring(0, nameLength));
                        settingsIn.close();

                        // Read model and career data
                        GameScene rootScene = GameState.root.scene;
                        GameState matchIn = rootScene.readMatch();
                        rootScene.career.readState(matchIn);
                        matchIn.close();

                        // Read the replay slot flags
                        GameState replayIn = new GameState(GameState.stateFile(2, storage.data[2]), (byte) 0, 30);
                        // The slot flags start 80 bytes into record 2, one byte per slot, 1
                        // meaning used.
                        replayIn.skip(80);
                        GameState replays = GameState.root.scene.replays;
                        for (int k12 = 0; k12 < 10; k12++) {
                            replays.flags[k12] = replayIn.readByte() == 1;
                        }
                        // findFreeSlot runs after all ten slot flags are read.
                        replays.findFreeSlot();
                        replayIn.close();

                        // While language is 0, the Flight-Language application property decides
                        // it: a null value or "auto" means detect (1), "menu" means 2, and
                        // anything else is parsed by GameState.languageCode.
                        if (language == 0) {
                            String _sf = ((MIDlet) GameState.midlet).getAppProperty("Flight-Language");
                            if (_sf == null || _sf.equals("auto")) {
                                _sf = "detect";
                            }
                            String __sf = new String(_sf);
                            byte _lang;
                            if (__sf.equals("detect")) {
                                _lang = 1;
                            } else if (__sf.equals("menu")) {
                                _lang = 2;
                            } else {
                                _lang = GameState.languageCode(__sf);
                            }
                            language = _lang;
                        }
                        byte _tmp2;
                        // Detect mode uses the first two characters of the microedition.locale
                        // system property and caches the result in locale. A null property gives
                        // 1, which setLanguage rejects, so such a device ends at command 39.
                        if ((_tmp2 = language) == 1) {
                            if (locale == 0) {
                                String property = System.getProperty("microedition.locale");
                                String _lc_1;
                                if (property == null) {
                                    _lc_1 = "fail";
                                } else {
                                    _lc_1 = property.substring(0, 2);
                                }
                                String __lc_1 = new String(_lc_1);
                                byte _lang_1;
                                if (__lc_1.equals("fail")) {
                                    _lang_1 = 1;
                                } else {
                                    _lang_1 = GameState.languageCode(__lc_1);
                                }
                                locale = _lang_1;
                            }
                            _tmp2 = locale;
                        }
                        // An accepted code opens the main menu (command 65); a rejected one runs
                        // command 39, which builds Dialog(28).
                        if (setLanguage(_tmp2)) {
                            showMainMenu();
                        } else {
                            runCommand(39);
                        }
                        disable();
                        countdown = 4;
                        return;
                    }
                    case 2: {
                        // Step 2 wipes the save, stops the first sound channel and then shows the
                        // main menu.
                        this.storage.wipe();
                        GameScreen mg = this.effects;
                        for (int i3 = 0; i3 < 1; i3++) {
                            mg.stopSound((byte) i3);
                        }
                        disable();
                        countdown = 4;
                        runCommand(65);
                        return;
                    }
                    case 3:
                        // Step 3 runs the command that 63 or 71 to 76 stored in distance.
                        runDeferredCommand();
                        disable();
                        countdown = 4;
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                return;
            default:
                checkLanding();
                return;
        }
    }

    public final boolean handleEvent(BaseScreen source, int event, int value) {
        // Routes events by type. Plain scenes use the base handler, result scenes go through
        // handleDialog, the root goes through handleMenuKey, and types without a case go through
        // handleCustom.
        switch (sceneType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 7:
            case 12:
                return super.handleEvent(source, event, value);
            case 2:
                return handleDialog(source, event, value);
            case 5:
                switch (event) {
                    // Type 5, event -125 with value 0: action id 22 becomes root trigger 22 with
                    // value 5, and action id 23 becomes trigger 22 with value 6. Event -121 with
                    // value 5 reports the current stage unless the stage is 3. Only that last case
                    // consumes the event.
                    case -125:
                        if (value == 0) {
                            byte actionId = ((Actor) source).actionId;
                            if (22 == actionId) {
                                GameState.root.scene.trigger(22, 5);
                                break;
                            }
                            if (23 == actionId) {
                                GameState.root.scene.trigger(22, 6);
                            }
                        }
                        break;
                    case -121:
                        if (value == 5 && 3 != stage) {
                            GameState.root.scene.trigger(22, stage);
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
                return false;
            case 6:
            case 11:
                return passEvent(source, event, value);
            case 9: {
                boolean handled = false;
                GameScene lb = GameState.root.scene.getSubScene();
                // Event 10 starts the replay and shows the lane's right panel. Event 13 with value
                // 0 stops it and still goes on to handleDialog, so the result message is closed as
                // well.
                if (10 == event) {
                    running = true;
                    lb.rightPanel.setVisible(true);
                    handled = true;
                } else if (13 == event && value == 0) {
                    running = false;
                    lb.rightPanel.setVisible(false);
                }
                if (!handled && !handleDialog(source, event, value)) {
                    return false;
                }
                return true;
            }
            case 10:
                return handleMenuKey(source, event, value);
            default:
                return handleCustom(source, event, value);
        }
    }

    public final boolean handleKey(BaseScreen source, int event, int value) {
        // Only the text field handles keys itself, through handleCommand.
        if (sceneType != 0) {
            return super.handleKey(source, event, value);
        }
        return handleCommand(source, event, value);
    }

    public final boolean setSplashShown(boolean running) {
        // Same as showSplash, but the second splash item stays hidden when attaching.
        return showSplash(running, false);
    }

    public final void load(Registry reg) {
        if (sceneType != 0) {
            super.load(reg);
            return;
        }
        readState(reg);
    }

    private void setPlayingFlag() {
        byte state = this.sceneType;
        // Types 4 and 7 also set the sub scene pin visibility: type 4 from the physics' standing
        // pins, type 7 from the model's pin mask.
        if (state != 4) {
            if (state != 7) {
                running = true;
                return;
            }
            running = true;
            lane.setVisibilityFlags(GameState.root.scene.model.currentPinMask());
            return;
        }
        running = true;
        lane.setVisibilityFlags(GameState.root.scene.model.physics.knockedPins());
    }

    public final void onEnter() {
        // altMode is set and the scene leaves the update lists first. An existing message box is
        // then restarted through stop and resume; without one, the root is asked to forward event
        // 18.
        altMode = true;
        GameState.root.scene.stopUpdating(this);
        if (messageBox != null) {
            GameScreen box = messageBox;
            box.stop();
            box.resume();
            return;
        }
        GameState.root.scene.trigger(18, 0);
    }

    /**
     * Shared allocation for the lane and for types without a case: two player slots, ten pin
     * slots, phase 7, altState 8, and the two Point3 buffers used by showPose.
     */
    private void initDefaults() {
        players = new GameScreen[2];
        slots = new GameState[10];
        phase = 7;
        altState = 8;
        rangeA = new Point3();
        bounds = new Point3();
    }

    private void initCommon() {
        offsets = new short[28];
        language = 0;
        locale = 0;
        pendingOption = 0;
        singleOption = true;
        altState = 0;
        masterList = new GameState2(2);
        GameState.root.scene = this;
        rootView = this;
        short[] segs = GameState.component.screenArea;
        setBounds(segs[0], segs[1], segs[2], segs[3]);
        // Options 20 and 25 report as 5, and 26 and 27 as 6, in pressOption events; offsets has
        // room for options 0 to 27.
        putOffset(20, 5);
        putOffset(25, 5);
        putOffset(27, 6);
        putOffset(26, 6);
    }

    /**
     * Starts a new letter from key "key"; ignored once the text holds maxLength characters.
     */
    private void startLetter(int key) {
        if (GameState.cStrLength(history.chars) < maxLength) {
            // A letter still inside its multi-tap window is committed first, which moves the caret
            // past it.
            if (countdown > 0) {
                countdown = -1;
                advance(1);
            }
            levelIndex = key;
            stage = steps[levelIndex];
            // Keys with an empty range insert nothing. With initTable's values only key 17 is
            // empty (37 to 37).
            if (stage == steps[levelIndex + 1]) {
                return;
            }
            byte ch = pickChar();
            // The letter is inserted at the caret, and placeCursor redraws the track before
            // advance decides whether the caret moves.
            history.insert(distance, ch);
            placeCursor();
            boolean flag;
            // The caret stays on the new letter for 800 ms only when the key has more than one
            // letter and digit mode is off. For example, key 9 (a, b, c, 2) waits for repeats,
            // while key 7 ('0' alone) steps on at once.
            if (altMode) {
                flag = false;
            } else if (steps[levelIndex] != steps[levelIndex + 1] - 1) {
                flag = true;
            } else {
                flag = false;
            }
            if (flag) {
                countdown = 800;
                advance(0);
            } else {
                advance(1);
            }
            // Event -112 with value 1 reports an added letter; handleCommand sends 0 for a
            // deletion and 2 for a replaced letter.
            fireEvent(this, -112, 1);
        }
    }

    /**
     * Detaches the right panel and the overlay, drops panel, and clears the overlay's running
     * flag.
     */
    private void clearRefs() {
        rightPanel.setParent(null);
        rightPanel = null;
        panel = null;
        if (overlay.running) {
            overlay.running = false;
        }
        overlay.setParent(null);
    }

    private void runDeferredCommand() {
        registry.selected = -1;
        // Loops until the dialog field clears; it relies on popDialog(7) closing it, otherwise
        // it never ends.
        while (dialog != null) {
            GameState.popDialog(7);
        }
        // distance holds a command number here rather than a caret position, and it is reset to 0
        // once the command has run.
        runCommand(distance);
        distance = 0;
        System.gc();
    }

    /**
     * Second stage of a type 9 result. It plays the result sound, then shows the phase's message
     * through the message box under listener index 1, whose end handleDialog treats as final.
     * Phases 0 to 3 use messages 19 to 22 and phase 4 uses 18, all for 4.25 s. Phase 5 uses 16 for
     * 2 s, and phases 6 to 16 use 16 for 4.25 s.
     */
    private void showResultMessage() {
        playResultSound();
        GameScene _tmp = GameState.root.scene;
        Registry reg = _tmp.registry.open(50, true);
        int _idx = -1;
        int _delay = 0;
        switch (phase) {
            case 0:
                _idx = 19;
                _delay = 4250;
                break;
            case 1:
                _idx = 20;
                _delay = 4250;
                break;
            case 2:
                _idx = 21;
                _delay = 4250;
                break;
            case 3:
                _idx = 22;
                _delay = 4250;
                break;
            case 4: {
                GameScene lb = _tmp.getSubScene();
                // Phase 4 gives the lane pin mask 1023 (low ten bits set) and shows the pin view
                // running with altMode off.
                lb.setVisibilityFlags((short) 1023);
                lb.setPhase((byte) 9, true);
                lb.altMode = false;
                _idx = 18;
                _delay = 4250;
                break;
            }
            case 5:
                _idx = 16;
                _delay = 2000;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                _idx = 16;
                _delay = 4250;
                break;
            default:
                break;
        }
        messageBox = new GameScreen((GameState2) reg.lookup(_idx), _delay, 11);
        messageBox.setListener(this, 1);
        messageBox.start();
    }

    private void playResultSound() {
        // Plays a sound chosen by phase unless a replay is running, with sound 8 for phases not
        // listed. It then leaves the update lists and sets the overlay playing.
        if (!GameState.root.scene.model.session.isReplay()) {
            int _idx = 8;
            switch (phase) {
                case 0:
                case 5:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    _idx = 3;
                    break;
                case 1:
                case 16:
                    _idx = 4;
                    break;
                case 2:
                    _idx = 4;
                    break;
                case 3:
                    _idx = 5;
                    break;
                case 4:
                case 6:
                case 7:
                case 8:
                case 11:
                case 13:
                    _idx = 2;
                    break;
                default:
                    break;
            }
            GameState.root.scene.effects.playSound((byte) _idx);
        }
        GameState.root.scene.stopUpdating(this);
        overlay.setPlayingFlag();
    }

    private void enter() {
        // Places the root's lane inside this scene's overlay, sizes both to the panel, and makes
        // this scene the focused, visible view.
        GameScene lb = GameState.root.scene.getSubScene();
        lb.setParent(overlay);
        BaseScreen lj1 = overlay;
        short width = panel.width;
        short height = panel.height;
        lj1.setBounds((short) 0, (short) 0, width, height);
        lb.setArea((short) 0, (short) 0, width, height);
        GameState.root.scene.show(this);
        setVisible(true);
    }

    /**
     * Works out the result phase and levelIndex from the model, then sets up the tickers, label
     * text and label animation to match. A win-type result keeps the scene updating, and type 9
     * also launches the replay or the spare message. Any other result goes on to the sound or the
     * message.
     */
    private void showResult() {
        enter();
        GameScene lb = GameState.root.scene;
        GameState modelObj = lb.model;
        // Model phase 12 gives result 5 and model phase 15 ends the match; other model phases map
        // the current player's action type.
        if (12 == modelObj.phase) {
            levelIndex = 0;
            phase = 5;
        } else if (15 == modelObj.phase) {
            levelIndex = 0;
            GameSession match = modelObj.session;
            int firstPlayerCount = match.players[0].session.currentPlayer;
            int secondPlayerCount = match.players[1].session.currentPlayer;
            phase = 9;
            // With one pair, first below second gives 15, equal gives 16 and above gives 14.
            // Against the computer, below gives 13 with levelIndex 1, equal 16 and above 12. Each
            // step applies only while phase is still 9, so the career checks pick 10 or 11 only if
            // neither earlier step matched.
            if (match.pairs == 1 && 9 == phase) {
                if (firstPlayerCount < secondPlayerCount) {
                    phase = 15;
                } else if (firstPlayerCount == secondPlayerCount) {
                    phase = 16;
                } else {
                    phase = 14;
                }
            }
            if (match.isVersusComputer() && 9 == phase) {
                if (firstPlayerCount < secondPlayerCount) {
                    phase = 13;
                    levelIndex = 1;
                } else if (firstPlayerCount == secondPlayerCount) {
                    phase = 16;
                } else {
                    phase = 12;
                }
            }
            if (lb.career.totals.valid && 9 == phase) {
                phase = 10;
            } else if (lb.career.totals.marked && 9 == phase) {
                phase = 11;
            }
        } else {
            // Action types 1 to 11 set both phase and levelIndex, and levelIndex 1 selects label
            // 10 over 9. Unknown types keep the previous phase.
            switch (modelObj.currentPlayer().session.actionType) {
                case 1:
                    phase = 4;
                    levelIndex = 1;
                    break;
                case 2:
                    phase = 6;
                    levelIndex = 1;
                    break;
                case 3:
                    phase = 0;
                    levelIndex = 0;
                    break;
                case 4:
                    phase = 3;
                    levelIndex = 2;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    phase = 1;
                    levelIndex = 0;
                    break;
                case 9:
                    phase = 2;
                    levelIndex = 0;
                    break;
                case 10:
                    phase = 8;
                    levelIndex = 1;
                    break;
                case 11:
                    phase = 7;
                    levelIndex = 1;
                    break;
                default:
                    break;
            }
        }
        Registry reg = GameState.root.scene.registry.open(50, true);
        this.ticker = new GameScreen((GameState2) reg.lookup(5), 5000, 11);
        this.alertTicker = new GameScreen((GameState2) reg.lookup(6), 5000, 11);
        this.timerBar = new GameScreen((GameState2) reg.lookup(7), 5000, 11);
        Actor2 lf;
        if (levelIndex == 1) {
            ((Actor2) reg.lookup(9)).setVisible(false);
            lf = (Actor2) reg.lookup(10);
        } else {
            ((Actor2) reg.lookup(10)).setVisible(false);
            lf = (Actor2) reg.lookup(9);
        }
        // Animation 13 goes with phase 5, 12 with win-type results and 11 with the rest; each is
        // attached to the visible label.
        if (5 == phase) {
            GameState2 j9 = (GameState2) reg.lookup(13);
            j9.attach(lf, j9.defaultChannel);
        } else if (isWinState()) {
            GameState2 _tmp = (GameState2) reg.lookup(12);
            _tmp.attach(lf, _tmp.defaultChannel);
        } else {
            GameState2 _tmp1 = (GameState2) reg.lookup(11);
            _tmp1.attach(lf, _tmp1.defaultChannel);
        }
        // Text ids follow the phase, so phase 3 uses 228. Practice replaces phase 0 with 242 or
        // 243 at random and phase 1 with 244, and a spare challenge uses 242 plus the player's
        // count.
        int _idx = 225 + phase;
        GameSession roster = GameState.root.scene.model.session;
        if (phase == 0 && roster.isPractice()) {
            _idx = GameState.randomRange((short) 242, (short) 243);
        } else if (1 == phase) {
            if (roster.isPractice()) {
                _idx = 244;
            } else if (roster.isSpareChallenge()) {
                _idx = 242 + roster.players[roster.currentPlayer].session.playerCount;
            }
        }
        ((Actor2) reg.lookup(8)).setText((Text) reg.lookup(_idx));
        // Only one of the three tickers starts; release disposes all of them.
        if (5 == phase) {
            timerBar.start();
        } else if (isWinState()) {
            alertTicker.start();
        } else {
            ticker.start();
        }
        if (isWinState()) {
            if (sceneType != 9) {
                readRecords();
                return;
            }
            readRecords();
            GameScene world = GameState.root.scene;
            GameState gameModel = world.model;
            LanePhysics physics = gameModel.physics;
            Registry reg2 = world.registry.open(50, true);
            int msgId = -1;
            int delay = -1;
            // Phase 4 replays the throw: the physics is rebuilt from the model's throw values,
            // stage restarts at 0 as update's replay clock, and the message ends after 1800 ms.
            // Phase 5 shows message 17 for 4500 ms.
            if (4 == phase) {
                stage = 0;
                running = false;
                physics.setUpThrow(gameModel.throwPosition(), gameModel.currentPinMask());
                physics.launch(gameModel.throwPosition(), gameModel.throwPower(), gameModel.throwAim(), GameState.toSignedUnit(gameModel.throwSpin()));
                world.getSubScene().replayAnimation((byte) 0);
                msgId = 16;
                delay = 1800;
            } else if (5 == phase) {
                msgId = 17;
                delay = 4500;
            }
            messageBox = new GameScreen((GameState2) reg2.lookup(msgId), delay, 11);
            // Listener index 0 routes the end of this message into handleDialog's first branch.
            messageBox.setListener(this, 0);
            messageBox.start();
            return;
        }
        if (sceneType != 9) {
            playResultSound();
            return;
        }
        showResultMessage();
    }

    public final void show(BaseScreen lj) {
        // Moves focus to lj's focused descendant. Depth counts the node itself, so a view with no
        // parent has depth 1. linkChain receives the old and new focus and the new depth minus the
        // old: new at depth 3 and old at 2 gives 1. rootView must already be set.
        BaseScreen lj1 = lj.findFocus();
        BaseScreen lj2 = rootView;
        rootView = lj1;
        BaseScreen lj3 = lj1;
        int i = 0;
        do {
            i++;
            lj3 = lj3.parent;
        } while (lj3 != null);
        int j = i;
        BaseScreen lj4 = lj2;
        int k = 0;
        do {
            k++;
            lj4 = lj4.parent;
        } while (lj4 != null);
        GameState.linkChain(lj2, lj1, j - k);
    }

    private void computeOffsetFlag(boolean flag) {
        // Forces phase 7 and rechecks the ball landing unless already in phase 7 and not forced.
        if (flag || phase != 7) {
            altMode = false;
            selectMode((byte) 7);
            checkLanding();
        }
    }

    /**
     * Removes the first occurrence of ch from the keypad table and pulls every key start after it
     * back by one, so each key keeps its remaining letters. Removing '@' (index 1) leaves key 8
     * with '1' and moves key 9's start to 2. If ch is not present, nothing changes.
     */
    public final void removeLetter(byte ch) {
        Text lh = this.letters;
        int length = GameState.cStrLength(lh.chars);
        int index = 0;
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            }
            if (lh.chars[index] == ch) {
                break;
            }
            index++;
        }
        int removed = index;
        if (index >= 0) {
            this.letters.deleteAt(index);
            for (int j = 0; j < 20; j++) {
                if (steps[j] > removed) {
                    steps[j]--;
                }
            }
        }
    }

    /**
     * Maps a 16.16 lane point to a screen column and row. Outside state 9, steps holds eleven
     * lines of five values each: a row y and four x marks at depth bands. x picks the two lines
     * around the point, y picks the band, and the result blends across both.
     */
    public final short[] project(Point3 le) {
        short[] result = new short[2];
        short row;
        short column;
        if (getState() != 9) {
            short[] near0 = new short[2];
            short[] far0 = new short[2];
            short[] near1 = new short[2];
            short[] far1 = new short[2];
            int absX = le.x;
            if (absX < 0) {
                absX = -absX;
            }
            int lane = (int) (((long) absX << 16) / 131072) >> 16 << 16 >> 16;
            int base = lane * 5;
            int t;
            // Three depth bands. Below 0 the marks are 1 and 2 over 14811, from 0 to 69075 they
            // are 2 and 3 over 69075, and beyond that 3 and 4 over 14811. t is the 16.16 fraction
            // of the way through the band.
            if (le.y < 0) {
                GameState.copyCoords(GameState.toCoords((short) steps[base + 1], (short) steps[base]), near0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 2], (short) steps[base]), far0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 1], (short) steps[base + 5]), near1);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 2], (short) steps[base + 5]), far1);
                t = (int) (((long) (14811 + le.y) << 16) / 14811);
            } else if (le.y > 69075) {
                GameState.copyCoords(GameState.toCoords((short) steps[base + 3], (short) steps[base]), near0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 4], (short) steps[base]), far0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 3], (short) steps[base + 5]), near1);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 4], (short) steps[base + 5]), far1);
                t = (int) (((long) (le.y - 69075) << 16) / 14811);
            } else {
                GameState.copyCoords(GameState.toCoords((short) steps[base + 2], (short) steps[base]), near0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 3], (short) steps[base]), far0);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 2], (short) steps[base + 5]), near1);
                GameState.copyCoords(GameState.toCoords((short) steps[base + 5 + 3], (short) steps[base + 5]), far1);
                t = (int) (((long) le.y << 16) / 69075);
            }
            int laneStart = 2 * lane;
            int absX2 = le.x;
            if (absX2 < 0) {
                absX2 = -absX2;
            }
            // u is the fraction of |x| inside its 2.0 band: 3.0 gives (3.0 - 2.0) / 2.0 = 0.5.
            int u = (int) (((long) (absX2 - (laneStart << 16)) << 16) / 131072);
            int farX = far0[0] - (u * (far0[0] - far1[0]) >> 16);
            // The row is the near row plus 65, blended toward the next line by u. The column
            // blends near x toward far x by t, adds the slide for that row and subtracts 78,
            // matching the 65 and 78 offsets used in computeShift.
            row = (short) (u * (near1[1] - near0[1]) + (near0[1] + 65 << 16) >> 16);
            int nearX = near0[0] - (u * (near0[0] - near1[0]) >> 16);
            column = (short) (t * (farX - nearX) + (nearX + computeShift(row) - 78 << 16) >> 16);
        } else {
            // State 9 uses a fixed linear map: y scales into the column from 27, and the distance
            // beyond a fixed x scales the row down from 157.
            int depth = -le.x - 1189255;
            column = (short) (27 + ((int) (((long) (le.y * 149) << 16) / 83886) >> 16));
            row = (short) (157 - ((int) (((long) (depth * 118) << 16) / 66172) >> 16));
        }
        GameState.copyCoords(GameState.toCoords(column, row), result);
        return result;
    }

    /**
     * Options 3, 7 and 9 show only the backdrop, the right panel or the left panel respectively.
     * Options 8 and 10, or a false flag, hide all three; any other option changes nothing.
     */
    public final void toggleOption(int option, boolean flag) {
        switch (option) {
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
                backdrop.setVisible(flag && 3 == option);
                rightPanel.setVisible(flag && 7 == option);
                leftPanel.setVisible(flag && 9 == option);
                break;
            default:
                break;
        }
    }

    /**
     * Tracks one held option and reports it to rootView: -121 then -120 on press, -122 on release,
     * with the value remapped through offsets. With singleOption, a press while another option is
     * held only releases the held one, and so does releasing a different option. Without it, the
     * new option is pressed after the release.
     */
    public final void pressOption(int option, boolean release) {
        int _u = option;
        if (offsets[option] != 0) {
            _u = offsets[option];
        }
        int current = this.pendingOption;
        BaseScreen lj = rootView;
        if (release) {
            if (current == option) {
                this.pendingOption = 0;
                lj.fireEvent(lj, -122, _u);
                return;
            }
            if (current != 0 && singleOption) {
                pressOption(current, true);
                return;
            }
        } else if (current != 0) {
            pressOption(current, true);
            if (!singleOption) {
                pressOption(option, false);
                return;
            }
        } else {
            this.pendingOption = option;
            timer = Integer.MAX_VALUE;
            lj.fireEvent(lj, -121, _u);
            // -120 is sent only if handling -121 left rootView unchanged.
            if (rootView == lj) {
                lj.fireEvent(lj, -120, _u);
            }
        }
    }

    /**
     * Starts per-frame updates for this result and recolors the lane's ball images for the current
     * ball.
     */
    private void readRecords() {
        GameState.root.scene.startUpdating(this);
        GameState.root.scene.getSubScene().applyPalettes();
    }

    /**
     * Hides the dot, tile and slot sprite of each pin id that GameState.hasPin finds in the mask,
     * and shows the others. Always returns true, so handleCustom reports event 1 as handled.
     */
    public final boolean setVisibilityFlags(short pins) {
        for (int _id = 0; _id < 10; _id++) {
            boolean flag = true;
            if (GameState.hasPin(pins, _id)) {
                flag = false;
            }
            dots[_id].setVisible(flag);
            tiles[_id].setVisible(flag);
            slots[_id].sprite.setVisible(flag);
        }
        return true;
    }

    /**
     * Text field input. Event -128 turns editing on (value 1) or off. Events -122 to -120 carry
     * keys: 6 is backspace, 17 toggles case, and 7 to 16 and 18 type letters. Edits happen only on
     * -122; -121 and -120 are consumed without effect.
     */
    private boolean handleCommand(BaseScreen source, int event, int value) {
        if (event == -128) {
            boolean flag = value == 1;
            if (flag != running) {
                running = flag;
                countdown = 0;
                // Editing starts with the caret at the end of the text.
                distance = GameState.cStrLength(history.chars);
                advance(0);
                if (rootView != null) {
                    timer = 800;
                    rootView.setVisible(flag);
                }
                if (running) {
                    GameState.root.scene.show(this);
                    enable();
                } else {
                    disable();
                }
            }
            return true;
        }
        if (event >= -122 && event <= -120) {
            boolean isKey;
            // Values 6 to 18, 26 and 27 count as keys; any other value goes to the base key
            // handler.
            if (value >= 6 && value < 19) {
                isKey = true;
            } else if (value != 27 && value != 26) {
                isKey = false;
            } else {
                isKey = true;
            }
            if (!isKey) {
                return super.handleKey(source, event, value);
            }
            // Backspace on empty text commits any pending letter, then returns false so the key
            // can act elsewhere.
            if (value == 6 && GameState.cStrLength(history.chars) == 0) {
                if (countdown > 0) {
                    countdown = -1;
                    advance(1);
                }
                return false;
            }
            if (event == -122) {
                switch (value) {
                    case 6:
                        if (countdown > 0) {
                            countdown = -1;
                            advance(1);
                        }
                        // Deletes the character before the caret and moves the caret back by one.
                        if (distance > 0) {
                            history.deleteAt(distance - 1);
                            placeCursor();
                            advance(-1);
                            fireEvent(this, -112, 0);
                        }
                        break;
                    case 17: {
                        if (countdown > 0) {
                            countdown = -1;
                            advance(1);
                        }
                        boolean toggled = !showHelp;
                        showHelp = pendingStart || toggled;
                        break;
                    }
                    default:
                        // Digit mode accepts only keys 7 to 16 and swallows the others.
                        if (altMode && (value < 7 || value > 16)) {
                            return true;
                        }
                        if (countdown > 0) {
                            // A different key commits the pending letter through startLetter;
                            // pressing the same key again cycles its letters.
                            if (value != levelIndex) {
                                startLetter(value);
                                break;
                            }
                            // repeated key press cycles through the letters of that key
                            stage++;
                            countdown = 800;
                            // Wraps back to the key's first letter, so key 9 cycles a, b, c, 2, a.
                            if (stage == steps[levelIndex + 1]) {
                                stage = steps[levelIndex];
                            }
                            // The cycled letter replaces the one at the caret, and advance(0)
                            // keeps the caret there.
                            history.deleteAt(distance);
                            history.insert(distance, pickChar());
                            placeCursor();
                            advance(0);
                            fireEvent(this, -112, 2);
                            break;
                        }
                        startLetter(value);
                        break;
                }
            }
            return true;
        }
        return super.handleKey(source, event, value);
    }

    private void checkLanding() {
        byte state = getState();
        // -1114112 is -17.0 in 16.16; the state flips between 8 and 9 when the ball crosses that
        // x, only while not running.
        if (8 == state && !running && ball.position.x < -1114112) {
            // The new state goes into altState or phase, whichever getState currently reads.
            if (altMode) {
                altState = 9;
            } else {
                phase = 9;
            }
            setPlaying();
            return;
        }
        if (9 == state && !running && ball.position.x >= -1114112) {
            if (altMode) {
                altState = 8;
            } else {
                phase = 8;
            }
            setPlaying();
        }
    }

    public final byte getState() {
        if (altMode) {
            return altState;
        }
        return phase;
    }

    /**
     * Sideways slide for a screen row in states 7, 2 and 8; 0 in all other states. The near and
     * far edges move with stage: at 1.0, near is 14 and far 77; at 0, near is -14 and far -78.
     * Rows above 65 count as depth 0, and depth is divided by 92. At stage 1.0, row 65 shifts -14
     * and row 157 shifts -77; at stage 0 they shift 14 and 78.
     */
    private int computeShift(int y) {
        int shift = 0;
        if (7 == getState() || 2 == getState() || 8 == getState()) {
            int far = (stage * 155 >> 16) - 78;
            int near = (stage * 28 >> 16) - 14;
            int span = far - near;
            int depth = y - 65;
            if (depth < 0) {
                depth = 0;
            }
            shift = ((int) (((long) (depth << 16) << 16) / 6029312) * -span >> 16) - near;
        }
        return shift;
    }

    private boolean passEvent(BaseScreen source, int event, int value) {
        if (super.handleEvent(source, event, value)) {
            return true;
        }
        return false;
    }

    /**
     * Events for the lane and for types without a case. -122 to -120 always report unhandled, and
     * event 1 applies a pin mask. Event 13 marks an animation's end: value 0 and 1 come from the
     * two players and 2 from the message box. Each is detached and becomes root trigger 10, 16 or
     * 25.
     */
    private boolean handleCustom(BaseScreen source, int event, int value) {
        boolean flag = super.handleEvent(source, event, value);
        switch (event) {
            case -122:
                flag = false;
                break;
            case -121:
                flag = false;
                break;
            case -120:
                flag = false;
                break;
            case 1:
                flag = setVisibilityFlags((short) value);
                break;
            case 13:
                if (value == 0) {
                    GameScreen _tmp = this.players[value];
                    _tmp.listener = null;
                    _tmp.targetRound = -1;
                    GameState.root.scene.trigger(10, 0);
                } else if (value == 1) {
                    GameScreen _tmp2 = this.players[value];
                    _tmp2.listener = null;
                    _tmp2.targetRound = -1;
                    GameState.root.scene.trigger(16, 0);
                } else if (value == 2) {
                    GameScreen _tmp4 = this.messageBox;
                    _tmp4.listener = null;
                    _tmp4.targetRound = -1;
                    GameState.root.scene.trigger(25, 0);
                }
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    private boolean handleMenuKey(BaseScreen source, int event, int value) {
        boolean flag = super.handleEvent(source, event, value);
        // On -111 the root saves the match, with pending forced while a round is active. It sends
        // -116 to the open dialog only the first time, guarded by loaded, and then calls the
        // midlet's onReady.
        if (event == -111) {
            GameState gs = this.storage;
            if (GameState.hasActiveRound()) {
                gs.pending = true;
            }
            saveMatch();
            GameScene menuscene = GameState.root.scene;
            if (!menuscene.loaded) {
                BaseScreen current = menuscene.dialog;
                if (current != null) {
                    current.fireEvent(current, -116, -1);
                }
                menuscene.loaded = true;
            }
            GameState.midlet.onReady();
        }
        return flag;
    }

    /**
     * Event 13 from the result message players. Value 0 ends the first message and moves on to the
     * sound or the second message; in alternate mode it runs the value 1 teardown at once instead.
     * Value 1 disposes all message players and asks the root to forward 18. Anything left
     * unhandled goes to the base handler.
     */
    private boolean handleDialog(BaseScreen source, int event, int value) {
        boolean flag = false;
        if (13 == event) {
            if (value == 0) {
                flag = true;
                GameScreen _tmp = this.messageBox;
                _tmp.listener = null;
                _tmp.targetRound = -1;
                messageBox.disposeState();
                messageBox = null;
                if (altMode) {
                    handleEvent(messageBox, 13, 1);
                    altMode = false;
                } else if (sceneType != 9) {
                    playResultSound();
                } else {
                    showResultMessage();
                }
            } else if (1 == value) {
                flag = true;
                altMode = false;
                if (messageBox != null) {
                    GameScreen _tmp1 = messageBox;
                    _tmp1.listener = null;
                    _tmp1.targetRound = -1;
                    messageBox.disposeState();
                    messageBox = null;
                }
                if (ticker != null) {
                    GameScreen _tmp2 = ticker;
                    _tmp2.listener = null;
                    _tmp2.targetRound = -1;
                    ticker.disposeState();
                    ticker = null;
                }
                if (alertTicker != null) {
                    GameScreen _tmp3 = alertTicker;
                    _tmp3.listener = null;
                    _tmp3.targetRound = -1;
                    alertTicker.disposeState();
                    alertTicker = null;
                }
                if (timerBar != null) {
                    GameScreen _tmp4 = timerBar;
                    _tmp4.listener = null;
                    _tmp4.targetRound = -1;
                    timerBar.disposeState();
                    timerBar = null;
                }
                GameState.root.scene.trigger(18, 0);
            }
        }
        if (!flag) {
            flag = super.handleEvent(source, event, value);
        }
        return flag;
    }

    public final void stopAnimations() {
        // Clears each player's listener and target round before stopping it, as handleCustom does
        // when a player ends.
        for (int k = 0; k < 2; k++) {
            GameScreen _tmp = players[k];
            _tmp.listener = null;
            _tmp.targetRound = -1;
            players[k].stop();
        }
    }

    /**
     * Fills the phone keypad letter table and the start index of each key's letters.
     */
    private void initTable() {
        maxLength = 255;
        letters.assign(GameState.toBytes("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
        // Key k's letters run from steps[k] up to steps[k + 1]. Key 7 is '0', 8 is '@1', 9 is
        // 'abc2', and so on up to 16 'wxyz9'. Key 17 is empty, 18 is the space, and steps[19] = 38
        // is the table's length.
        steps[7] = 0;
        steps[8] = 1;
        steps[9] = 3;
        steps[10] = 7;
        steps[11] = 11;
        steps[12] = 15;
        steps[13] = 19;
        steps[14] = 23;
        steps[15] = 28;
        steps[16] = 32;
        steps[17] = 37;
        steps[18] = 37;
        steps[19] = 38;
    }

    /**
     * First part of startup step 1. It opens registry groups 1 and 17 to 25 with the second
     * argument false and creates the model, career, stash, effects and replay objects. It then
     * seeds root.count from the clock and makes sure a save record object exists and is marked
     * valid.
     */
    private void initSettings() {
        registry.open(1, false);
        registry.open(17, false);
        registry.open(21, false);
        registry.open(18, false);
        registry.open(22, false);
        registry.open(19, false);
        registry.open(23, false);
        registry.open(20, false);
        registry.open(24, false);
        registry.open(25, false);
        model = new GameState(39);
        career = new GameState(15);
        stash = new GameState(28);
        stash.attach();
        effects = new GameScreen(8);
        replays = new GameState(34);
        int seed = (int) System.currentTimeMillis();
        GameState.root.count = seed;
        if (GameState.root.saveRecord == null) {
            GameState.root.saveRecord = new GameState(37);
        }
        GameState lk = GameState.root.saveRecord;
        if (!lk.valid) {
            lk.valid = true;
        }
    }

    /**
     * Shows history in the track. If a single-line track no longer fits beside the caret view, it
     * is widened to the larger of its text width and the space left, then scrolled into view. A
     * multiline track instead makes the scene as wide as the track plus the caret view.
     */
    public final void placeCursor() {
        Text lh = new Text(history);
        this.track.setText(lh);
        if (!this.track.multiline) {
            this.track.fitText(false);
            short w = (short) (width - rootView.width);
            if (this.track.textSize[0] >= w || this.track.width > w) {
                BaseScreen view = this.track;
                short textWidth = this.track.textSize[0];
                short newWidth = w;
                if (textWidth > w) {
                    newWidth = textWidth;
                }
                view.resize(newWidth, this.track.height);
                scrollTo(this.track, true);
                return;
            }
        } else {
            resize((short) (this.track.width + rootView.width), this.track.height);
        }
    }

    /**
     * Menu command dispatcher. It shows this scene and lets a stored levelIndex replace the
     * command once. Each command then builds a dialog that is pushed at the end, chains to other
     * commands, or stores a deferred command. For example, 94 goes to 83 when a game can continue,
     * and otherwise to 95, which starts a new game before 83.
     */
    public final void runCommand(int command) {
        Dialog li = null;
        GameState.root.scene.show(this);
        if (levelIndex != 0) {
            command = levelIndex;
            levelIndex = 0;
        }
        switch (command) {
            case 1:
                GameState.popDialog(command);
                break;
            case 26:
                li = new Dialog(23);
                break;
            case 27:
                li = new Dialog(false, 25);
                break;
            case 28:
                li = new Dialog(6);
                break;
            case 29:
                li = new Dialog(true, 25);
                break;
            case 30:
                li = new Dialog(14, 15, 25, 0, 24, 1, false, 0, 0, 0, 7);
                break;
            case 31:
                li = new Dialog(10, 11, 27, 5, 24, 1, true, 1, 25, 0, 7);
                break;
            case 33:
                li = new Dialog(19);
                break;
            case 34: {
                GameScreen fx = this.effects;
                for (int i = 0; i < 1; i++) {
                    fx.stopSound((byte) i);
                }
                GameState.root.scene.registry.unload(3);
                if (!model.session.allPlayersDone()) {
                    this.effects.muted = true;
                }
                li = new Dialog(50, 29);
                break;
            }
            case 35:
                showHelp = true;
                runCommand(90);
                break;
            case 36:
                li = new Dialog(11);
                break;
            case 37:
                runCommand(73);
                stopUpdating((GameState2) dialog);
                dialog.dismiss();
                runCommand(46);
                stopUpdating((GameState2) dialog);
                dialog.dismiss();
                runCommand(38);
                break;
            case 38:
                li = new Dialog(27);
                break;
            case 39:
                li = new Dialog(28);
                break;
            case 40:
                li = new Dialog(0);
                break;
            case 42:
                li = new Dialog(21, 23, 27, 5, 24, 1, true, 1, 70, 0, 7);
                break;
            case 43:
                li = new Dialog(21, 22, 25, 0, 24, 1, false, 0, 0, 0, 7);
                break;
            case 44:
                allowRetry = false;
                li = new Dialog(24);
                break;
            case 46:
                li = new Dialog(22);
                break;
            case 47:
                li = new Dialog(12);
                break;
            case 48:
                GameState.clearRoundFlag();
                li = new Dialog(10);
                break;
            case 49:
                li = new Dialog(18);
                break;
            case 50:
                settings.count = 1;
                li = new Dialog(3);
                break;
            case 51:
                li = new Dialog((byte) 1, 4);
                break;
            case 52:
                li = new Dialog((byte) 3, 4);
                break;
            case 53:
                li = new Dialog((byte) 0, 4);
                break;
            case 54:
                li = new Dialog((byte) 2, 4);
                break;
            case 56:
                li = new Dialog(16, 17, 27, 5, 24, 1, true, 1, 6, 0, 7);
                break;
            case 58:
                runCommand(72);
                break;
            case 64:
                // 64 clears running first, so the dialog below is built with false.
                running = false;
                // falls through
            case 62:
                // Spare challenge and practice sessions get Dialog 13 in place of 20.
                if (!model.session.isSpareChallenge() && !model.session.isPractice()) {
                    li = new Dialog(running, 20);
                } else {
                    li = new Dialog(running, 13);
                }
                break;
            case 63:
                // Commands 63 and 71..76 store a follow-up command in distance and arm the
                // pendingStart step, which runs it through runDeferredCommand.
                distance = 62;
                running = true;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 65: {
                int hasName;
                if (settings.setting != 0) {
                    hasName = 1;
                } else {
                    hasName = 0;
                }
                li = new Dialog(25, 20, 27, 5, 26, 25, true, 109, 108, hasName, 7);
                break;
            }
            case 66:
                li = new Dialog(8);
                break;
            case 67:
                li = new Dialog(14);
                break;
            case 68: {
                GameSession match = model.session;
                int special;
                if (!match.isSurvival() && !match.isSpareChallenge() && !match.isPractice()) {
                    special = 0;
                } else {
                    special = 1;
                }
                li = new Dialog(special, 16);
                break;
            }
            // Stored follow-ups: 71 → 33, 72 → 34, 73 → 40, 74 → 47, 75 → 44 and 76 → 52. The
            // root's update runs them in startup step 3, as 63 does with 62.
            case 71:
                distance = 33;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 72:
                distance = 34;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 73:
                distance = 40;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 74:
                distance = 47;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 75:
                distance = 44;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 76:
                distance = 52;
                pendingStart = true;
                countdown = 0;
                enable();
                break;
            case 77:
                // 77 runs command 44 at once instead of deferring it.
                distance = 44;
                runDeferredCommand();
                break;
            case 83:
                // 83 opens 68 when settings are pending, and otherwise 58, which defers 34 through
                // 72.
                if (settings.pending) {
                    runCommand(68);
                    break;
                }
                runCommand(58);
                break;
            case 86:
                settings.count = 0;
                settings.phase = 0;
                li = new Dialog(1);
                break;
            case 87:
                settings.count = 0;
                settings.phase = 2;
                li = new Dialog(1);
                break;
            case 88:
                settings.count = 0;
                settings.phase = 1;
                li = new Dialog(1);
                break;
            case 90:
                GameState.clearRoundFlag();
                // 90 starts a game with level 3 and cursor 0, then continues through 83.
                model.level = 3;
                model.cursor = 0;
                model.startGame();
                runCommand(83);
                break;
            case 91:
                GameState.clearRoundFlag();
                runCommand(1);
                break;
            case 92:
                if (GameState.canContinue()) {
                    li = new Dialog(12, 13, 27, 5, 24, 1, true, 1, 80, 0, 7);
                    break;
                }
                runCommand(73);
                break;
            case 93:
                if (settings.name.sameAs(GameState.toBytes(""))) {
                    settings.setBowler(0);
                    runCommand(29);
                    break;
                }
                if (settings.pending) {
                    runCommand(54);
                    break;
                }
                runCommand(94);
                break;
            case 94:
                if (GameState.canContinue()) {
                    runCommand(83);
                    break;
                }
                runCommand(95);
                break;
            case 95:
                model.startGame();
                runCommand(83);
                break;
            default:
                break;
        }
        if (li != null) {
            // Any dialog built above is parented to this scene and pushed through
            // GameState.pushDialog.
            li.setParent(this);
            GameState.pushDialog((byte) 2, li, -2);
        }
    }

    public final void restartAnimation(byte index) {
        GameScreen menu = players[index];
        menu.stop();
        menu.resume();
    }

    public final void applyPalettes() {
        // Both ball animations take the current ball's palette, so the ball number must lie
        // between 0 and 8 to index the nine palettes.
        int ball = GameState.root.scene.model.currentBall();
        screenGraphics.setPalette(palettes[ball]);
        canvasBuffer.setPalette(palettes[ball]);
    }

    /**
     * Forwards an event to the current scene's root view while key input is in alternate mode.
     */
    public final void trigger(int event, int value) {
        if (altMode) {
            BaseScreen menu = GameState.root.scene.rootView;
            menu.fireEvent(menu, event, value);
        }
    }

    /**
     * Picks the character for the current key press. In alternate mode the key maps
     * straight to a digit; otherwise the letter table is used and, while showHelp is set,
     * lowercase letters are turned into uppercase.
     */
    private byte pickChar() {
        if (altMode) {
            // Keys 7 to 16 give '0' to '9', so key 9 yields '2'.
            return (byte) (48 + (levelIndex - 7));
        }
        byte ch = letters.chars[stage];
        byte finalChar = ch;
        if (showHelp) {
            // stage 3 ('a') becomes 'A' while showHelp is set.
            int adjusted = ch - 97;
            if (adjusted >= 0 && adjusted <= 26) {
                finalChar = (byte) (65 + adjusted);
            }
        }
        return finalChar;
    }

    /**
     * Moves the ball and the ten pin slots to the pose recorded for the given frame.
     */
    public final void showPose(int index) {
        GameState path = GameState.root.scene.model.physics.path;
        // Only indexes after cursor up to level are applied; others leave the ball pose
        // unchanged.
        if (index > path.cursor && index <= path.level) {
            Point3 point = this.rangeA;
            Point3 point2 = this.bounds;
            // Pose 0 is the ball, poses 1..10 the ten pin slots; rangeA and bounds are reused
            // buffers.
            path.samplePose((byte) 0, index, point, point2);
            ball.applyPoint(point);
            ball.applyDirection(point2);
            for (int i = 0; i < 10; i++) {
                path.samplePose((byte) (i + 1), index, point, point2);
                GameState slot = slots[i];
                slot.applyPoint(point);
                slot.applyDirection(point2);
            }
        }
    }

    private void putOffset(int index, int value) {
        // Stores an option remap for pressOption and clears any held option.
        pendingOption = 0;
        offsets[index] = (short) value;
    }

    public final void showMainMenu() {
        runCommand(65);
    }

    /**
     * Builds the text for one of the labels from a registry template.
     *
     * @param idx label to update
     * @param fmt registry id of the text template
     */
    public final void updateLabel(int idx, int fmt) {
        GameScene scene = GameState.root.scene;
        Registry reg = scene.registry.open(50, true);
        GameState altModelActive = scene.model.currentPlayer();
        GameState currentModel = GameState.getActivePlayer();
        GameSession circuit = scene.model.session;
        Text result = new Text(GameState.toBytes(""));
        Text endCapT = (Text) reg.lookup(fmt);
        // Templates 250 and 253 get the active player's value substituted, and 252 the other
        // player's. 255, 258 and 260 add a display name before or around the template; any other
        // id is copied unchanged.
        switch (fmt) {
            case 250:
            case 253:
                GameState.replaceInto(result, endCapT, new Text(currentModel.session.currentPlayer));
                break;
            case 252: {
                GameState alt;
                if (currentModel == altModelActive) {
                    alt = circuit.getOtherPlayer();
                } else {
                    alt = altModelActive;
                }
                GameState.replaceInto(result, endCapT, new Text(alt.session.currentPlayer));
                break;
            }
            case 255:
                result.append(circuit.players[1].displayName());
                result.append(endCapT);
                break;
            case 258:
                result.append(currentModel.displayName());
                result.append(endCapT);
                break;
            case 260:
                result.append(endCapT);
                result.append(circuit.players[1].displayName());
                result.append((Text) reg.lookup(261));
                break;
            default:
                result.append(endCapT);
                break;
        }
        Actor2 label = null;
        // Label indexes 0, 1, 2, 4, 5 and 6 name the title, subtitle, track, the two score labels
        // and the choice label.
        switch (idx) {
            case 0:
                label = titleLabel;
                break;
            case 1:
                label = subtitleLabel;
                break;
            case 2:
                label = track;
                break;
            case 4:
                label = firstScoreLabel;
                break;
            case 5:
                label = secondScoreLabel;
                break;
            case 6:
                label = choiceLabel;
                break;
            default:
                break;
        }
        label.setText(new Text(result));
    }
}
