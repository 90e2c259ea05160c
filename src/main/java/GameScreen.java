/*
 * Runs one screen object whose behaviour is picked by the mode byte titlePaletteLoader, which
 * every constructor sets. Mode 11 instances wrap GameState2 sessions as timers: start and
 * startFrom set their playheads, update detects the end against turnLimit, and notifyListener
 * reports event 13 tagged with targetRound. Mode 12 instances slide a label across a panel and use
 * an inner mode-11 timer to know when the slide ends. Modes 1, 2, 3, 7 and 13 run a staged meter:
 * bindResources loads it from registry 50, startMeter begins it, advancePhase moves phase from 1
 * to 3, and releaseMeter frees it. The remaining modes run a score panel: onEvent fills frame
 * columns and shows texts from buildMessage, and completions from child timers come back through
 * handleEvent. playSound and stopSound drive the audio voices of a mode-8 instance.
 */
import javax.microedition.media.Player;

public final class GameScreen extends BaseScreen {
    public Actor timerBar;
    /**
     * Two uses: in a mode-11 timer, true makes update stop at the end instead of restarting, and
     * startSession sets it true; on the score panel, event 12 sets it so getActiveState and
     * buildMessage pick the player from GameState.currentIndex() until onEvent clears it.
     */
    public boolean flagAuto;
    public GameScreen fadeScreen;
    public Actor markerPanel;
    public short[] shortBuffer;
    public GameScreen overlayScreen;
    /**
     * Playhead that ends the overlay stage (phase 1) in the meter modes; -1 after initFields until
     * bindResources sets it.
     */
    public int progressTarget;
    /**
     * In mode 8, the slotUnits index each voice plays, with 8 meaning no clip; playSound and
     * stopSound keep it in step with the voice.
     */
    public byte[] slotOrder;
    public BaseScreen listener;
    public GameState2 stateMachine;
    /**
     * Mode selector read by start, stop, update, pause, resume, setRate, handleEvent,
     * disposeState, releaseByState and bindResources.
     */
    public byte titlePaletteLoader;
    public GameState2 snapshot;
    public Animation animation;
    public Actor backgroundPanel;
    public GameScreen subScreen;
    public GameState2 secondaryState;
    public Actor2 labelA;
    /**
     * Eight clip slots filled by loadClips; playSound treats a null slot as nothing to play.
     */
    public GameState[] slotUnits;
    public Actor2 labelB;
    /**
     * Start playhead of the main timeline, set by setMainStart and used by commitDisplay and
     * advancePhase.
     */
    public int roundState;
    public Actor2[] statusBars;
    public Actor2 labelC;
    public GameScreen timerScreen;
    public Actor2 hintLabel;
    public Actor2 labelE;
    public GameState2 mainState;
    public Actor slotPanel;
    public Actor rightPanel;
    public GameScreen messageScreen;
    /**
     * Has two roles: the playhead that ends the secondary stage in the meter modes, and the tag
     * that notifyListener and handleOverlayEvent pass back to the listener; -1 means unset.
     */
    public int targetRound;
    public GameState2 rootState;
    public Actor2 messageLabel;
    public Actor2[] labels;
    public Actor headerPanel;
    public short[] offsetPair;
    /**
     * End playhead of a mode-11 timer (-1 means update never completes), the scale for
     * setMainStart in the meter modes, and a duration copied into a timer by scheduleAnimation and
     * onEvent.
     */
    public int turnLimit;
    public Actor leftPanel;
    public Actor bottomPanel;
    public GameScreen confirmScreen;
    /**
     * While true, onEvent ignores every event except 10, 11, 12, 19, 20 and 21, and hideMessage
     * does nothing; the event 19 and event 13 completions in handleMenuEvent clear it.
     */
    public boolean suppressEvents;
    public GameState2 activeState;
    public Actor2 promptLabel;
    public Actor statusPanel;
    /**
     * Has several uses by mode: the session count in mode 11 (startSession sets 1), the meter
     * level in mode 7, the base slide duration in mode 12 (initSlide sets 2000), the multiplier in
     * layoutLabels, and the last player count seen by refreshCounter.
     */
    public int turn;
    public GameScreen hintScreen;
    public GameScreen extraScreen;
    /**
     * Meter stage: 0 idle, 1 overlay, 2 secondary, 3 main.
     */
    public byte phase;
    /**
     * Two units in the score-panel modes, filled by initUnitSlots; in mode 8, the single audio
     * voice.
     */
    public GameState[] units;
    public byte[][] tableRows;
    /**
     * Mode-11 sessions; turn holds how many are used, and sessions[0] alone decides direction and
     * end.
     */
    public GameState2[] sessions;
    public boolean muted;

    /**
     * Fills slotUnits from two registries: the shared registry 2 and the registry named by
     * paletteId. Only paletteId 3 and 4 add clips, so other values leave slots 0, 2, 6 and 7 as
     * they were, and playSound then skips them.
     */
    public final void loadClips(int paletteId) {
        // Registry 2 supplies slots 1, 3, 4 and 5 whatever paletteId is.
        Registry shared = GameState.root.scene
            .registry.open(2, true);
        this.slotUnits[3] = (GameState)
            shared.lookup(1);
        this.slotUnits[4] = (GameState)
            shared.lookup(0);
        this.slotUnits[5] = (GameState)
            shared.lookup(2);
        this.slotUnits[1] = (GameState)
            shared.lookup(3);

        // The registry is opened even when paletteId matches neither branch below.
        Registry registry = GameState.root.scene
            .registry.open(paletteId, true);
        if (paletteId == 3) {
            this.slotUnits[0] = (GameState)
                registry.lookup(0);
        } else if (paletteId == 4) {
            this.slotUnits[2] = (GameState)
                registry.lookup(2);
            this.slotUnits[7] = (GameState)
                registry.lookup(1);
            this.slotUnits[6] = (GameState)
                registry.lookup(0);
        }
    }

    /**
     * Loads the meter's shared parts from registry 50: rootState, slotPanel, two status bars from
     * entries 130 and 131, the animation, and nine table rows from entries 205 to 213. It writes
     * into statusBars and tableRows, so initFields must have created those arrays first.
     */
    private void loadResources() {
        Registry levelReg = GameState
            .root.scene.registry.open(50, true);
        this.rootState  = (GameState2)
            levelReg.lookup(189);
        this.slotPanel    = (Actor) levelReg.lookup(64);
        for (int i = 0; i < 2; i++) {
            this.statusBars[i] = (Actor2)
                levelReg.lookup(130 + i);
        }
        this.animation = (Animation) levelReg.lookup(134);
        for (int i = 0; i < 9; i++) {
            this.tableRows[i] = (byte[])
                levelReg.lookup(205 + i);
        }
    }

    /**
     * Prepares a meter-mode instance: it allocates the arrays loadResources fills, puts the phase
     * at idle and sets the four playhead limits to -1 until bindResources gives real values.
     */
    private void initFields() {
        this.statusBars = new Actor2[2];
        this.tableRows    = new byte[9][];
        this.phase = 0;
        this.turnLimit = -1;
        this.targetRound = -1;
        this.progressTarget = -1;
        this.roundState = -1;
    }

    /**
     * Jumps straight past the intro stages. The overlay state is started at 0, updated with
     * progressTarget and stopped; commitDisplay then shows main at its start and runs the
     * secondary state, which is updated with targetRound and stopped. Main then starts at
     * roundState in phase 3. A stage whose state is null is skipped, and setMainStart must run
     * first because both commitDisplay and the final start read roundState.
     */
    private void restoreFromState(boolean mode) {
        setMainStart(mode);
        if (this.activeState != null) {
            GameState.startTimeline(this.activeState, 0);
            this.phase = 1;
            this.activeState.update(progressTarget, progressTarget);
            clearOverlay();
        }
        if (this.secondaryState != null) {
            commitDisplay();
            this.secondaryState.update(targetRound, targetRound);
            clearSecondary();
        }
        GameState.startTimeline(this.mainState, roundState);
        this.phase = 3;
    }

    /**
     * Takes the overlay state out of the scene's update list and stops it; null means the mode has
     * no overlay stage.
     */
    private void clearOverlay() {
        if (this.activeState != null) {
            GameState.root.scene
                .stopUpdating(this.activeState);
            this.activeState.stop();
        }
    }

    /**
     * Mode-12 slide: builds a two-key buffer that moves labelA from the panel's right edge (x =
     * slotPanel.width) to just past its left edge (x = -text width), over slot time units. The
     * inner timer gets the same length and reports back with tag 0, which handleOverlayEvent turns
     * into event 19 for this screen's listener.
     */
    private void scheduleAnimation(int slot) {
        this.stateMachine.keyframes = null;
        shortBuffer = null;
        shortBuffer = GameState.createBuffer(
            (short)2, (byte)2, (byte)0, (byte)2);
        shortBuffer[4] = 1;
        shortBuffer[5] = 0;
        // The label is widened to its text so that the end key, -jumpY, moves all of the text off
        // the panel.
        int jumpY      = this.labelA.font.textWidth(
            this.labelA.text);
        if (this.labelA.width < jumpY) {
            this.labelA.resize((short)jumpY,
                this.labelA.height);
        }
        // With -1, the duration grows with the text: turn + (turn * r) / 23, where r is
        // randomRange over 0 and the text length. Example: turn 2000 and r 46 give 2000 + 92000 /
        // 23 = 6000.
        if (-1 == slot) {
            slot = this.turn
                + this.turn * GameState.randomRange((short) 0,
                    (short) this.labelA.text.length) / 23;
        }
        int[] endpointA = new int[2];
        endpointA[0] = this.slotPanel.width;
        endpointA[1] = 0;
        int[] endpointB = new int[2];
        endpointB[0] = -jumpY;
        endpointB[1] = 0;
        // Key 0 sits at time 0 on the right edge; key 1 sits at time slot past the left edge.
        GameState.setupSlot(0, (short)0,
            endpointA, shortBuffer);
        GameState.setupSlot(1,
            (short)slot, endpointB,
            shortBuffer);
        this.stateMachine.keyframes = shortBuffer;
        // The timer ends at the same playhead as the last key, so its completion marks the end of
        // the slide.
        this.timerScreen.turnLimit = slot;
        this.timerScreen.setListener(this, 0);
        this.timerScreen.start();
    }

    /**
     * Sets main to roundState, then starts, updates and stops it, so that main shows that one
     * frame while the secondary stage plays. It then starts the secondary timeline at 0 and enters
     * phase 2; advancePhase ends the stage once its playhead passes targetRound.
     */
    public final void commitDisplay() {
        this.mainState.playhead = this.roundState;
        this.mainState.start();
        this.mainState.update(0, 0);
        this.mainState.stop();
        GameState.startTimeline(this.secondaryState, 0);
        this.phase = 2;
    }

    /**
     * Children 4 and 6 of slotPanel take turns: true hides child 4 and shows child 6, and false
     * does the reverse.
     */
    public final void showTenthFrame(boolean visible) {
        Actor rowActor = (Actor)
            this.slotPanel.child(4);
        rowActor.setVisible(!visible);
        Actor rowActorB = (Actor)
            this.slotPanel.child(6);
        rowActorB.setVisible(visible);
    }

    /**
     * Hides both status bars, then removes rootState from scene updates and stops it.
     */
    public final void hideAndStop() {
        for (int i = 0; i < 2; i++) {
            this.statusBars[i].setVisible(false);
        }
        GameState.root.scene
            .stopUpdating(this.rootState);
        this.rootState.stop();
    }

    private void clearSecondary() {
        if (this.secondaryState != null) {
            GameState.root.scene
                .stopUpdating(this.secondaryState);
            this.secondaryState.stop();
        }
    }

    /**
     * Tears down a meter. First it finishes both intro stages in the same order as
     * restoreFromState, then it runs finishTurn and hides the bars. Only after that does it drop
     * every reference. The nulling must come last, because finishTurn reads mainState and, in mode
     * 3, slotPanel and rootState.
     */
    private void releaseMeter() {
        if (this.activeState != null) {
            GameState.startTimeline(this.activeState, 0);
            this.phase = 1;
            this.activeState.update(progressTarget, progressTarget);
            clearOverlay();
        }
        if (this.secondaryState != null) {
            commitDisplay();
            this.secondaryState.update(targetRound, targetRound);
            clearSecondary();
        }
        finishTurn();
        for (int i = 0; i < 2; i++) {
            this.statusBars[i].setVisible(false);
        }
        // Once these are nulled the instance cannot run the meter again unless bindResources runs
        // first.
        this.rootState      = null;
        this.mainState      = null;
        this.secondaryState = null;
        this.activeState    = null;
        this.listener         = null;
        this.slotPanel       = null;
        this.animation   = null;
        for (int i = 0; i < this.tableRows.length; i++) {
            this.tableRows[i] = null;
        }
        for (int i = 0; i < this.statusBars.length; i++) {
            this.statusBars[i] = null;
        }
    }

    /**
     * Stops the main timeline and returns the phase to 0. Mode 13 also shows the status bars, mode
     * 3 also hides slotPanel and then stops rootState through hideAndStop, and other modes only
     * stop main.
     */
    public final void finishTurn() {
        if (this.titlePaletteLoader == 13) {
            for (int i = 0; i < 2; i++) {
                this.statusBars[i].setVisible(true);
            }
            GameState.root.scene
                .stopUpdating(this.mainState);
            this.mainState.stop();
            this.phase = 0;
            return;
        }
        if (this.titlePaletteLoader != 3) {
            GameState.root.scene
                .stopUpdating(this.mainState);
            this.mainState.stop();
            this.phase = 0;
            return;
        }
        GameState.root.scene
            .stopUpdating(this.mainState);
        this.mainState.stop();
        this.phase = 0;
        this.slotPanel.setVisible(false);
        hideAndStop();
    }

    /**
     * Maps each player's level to a unit type, and an unknown level falls back to the same type as
     * level 0. Exactly two players are read, so the session must hold at least two.
     */
    private void initUnitSlots() {
        this.units = new GameState[2];
        this.overlayScreen = new GameScreen(
            new GameState2(2), 11);
        for (int i = 0; i < 2; i++) {
            GameState unit = GameState.root
                .scene.model.session.players[i];
            GameState[] slots = this.units;
            GameState created;
            switch (unit.level) {
                case 0: {
                    created = new GameState(38);
                    break;
                }
                case 1: {
                    created = new GameState(33);
                    break;
                }
                case 2: {
                    created = new GameState(0);
                    break;
                }
                case 3: {
                    created = new GameState(46);
                    break;
                }
                case 4: {
                    created = new GameState(5);
                    break;
                }
                case 5: {
                    created = new GameState(16);
                    break;
                }
                case 6: {
                    created = new GameState(7);
                    break;
                }
                case 7: {
                    created = new GameState(21);
                    break;
                }
                default: {
                    created = new GameState(38);
                    break;
                }
            }
            slots[i] = created;
        }
    }

    /**
     * Releases a score panel that bindWidgets prepared. Each child timer is disposed before its
     * field is cleared. resetCounter and showMessage(5, false) run while fadeScreen,
     * messageScreen, labelE and bottomPanel are still set, because both calls use those fields. A
     * null subScreen or confirmScreen is skipped, but timerScreen, hintScreen, fadeScreen,
     * messageScreen and both units must be present.
     */
    private void disposeAll() {
        if (this.subScreen != null) {
            this.subScreen.disposeState();
            this.subScreen         = null;
            this.subScreen      = null;
            this.snapshot  = null;
        }
        if (this.confirmScreen != null) {
            this.confirmScreen.disposeState();
            this.confirmScreen           = null;
            this.confirmScreen = null;
        }
        this.timerScreen.disposeState();
        this.timerScreen           = null;
        this.stateMachine = null;
        this.hintScreen.disposeState();
        this.hintScreen = null;
        this.statusPanel    = null;
        resetCounter();
        this.fadeScreen.disposeState();
        this.fadeScreen      = null;
        // Undoes the attach made for each unit in bindWidgets.
        for (int i = 0; i < 2; i++) {
            this.units[i].detach();
        }
        this.messageScreen.disposeState();
        this.messageScreen = null;
        this.timerBar      = null;
        this.markerPanel     = null;
        this.leftPanel      = null;
        this.rightPanel     = null;
        this.messageLabel  = null;
        showMessage((byte)5, false);
        this.backgroundPanel        = null;
        this.labelA       = null;
        this.promptLabel  = null;
        this.labelB  = null;
        this.hintLabel   = null;
        this.bottomPanel   = null;
        this.slotPanel        = null;
        this.headerPanel       = null;
        this.labelC    = null;
        this.labelE = null;
    }

    /**
     * Jumps the timer to its end without an event: the listener is cleared first, start and stop
     * then snap a mode-11 timer to its end playhead, and notifyListener finds no listener.
     */
    public final void stopTimerAndRun() {
        this.timerScreen.listener = null;
        this.timerScreen.targetRound = -1;
        this.timerScreen.start();
        this.timerScreen.stop();
        this.timerScreen.notifyListener();
    }

    /**
     * Returns the session of the player selected by GameState.currentIndex() while flagAuto is
     * set, otherwise the current player's session.
     */
    public final GameSession getActiveState() {
        if (this.flagAuto) {
            return GameState.root.scene.model
                .playerAt(GameState.currentIndex()).session;
        }
        return GameState.root.scene.model.currentPlayer().session;
    }

    /**
     * State 0 shows value 0, 1 the active look and 2 the done look. With secondary set, no roll
     * yet and an amount other than 1, the reveal animation is started instead of setting a
     * value.
     */
    private void setLabelState(Actor row, byte state,
                                boolean secondary) {
        Actor2 label = (Actor2) row.child(0);
        if (state == 0) {
            label.setValue(0);
        } else if (state == 1) {
            int rolls = getActiveState().sequence;
            if (secondary) {
                int cond = 1 ==
                    GameState.root.scene.model
                        .currentPlayer().amount ? 0 : 1;
                if (cond != 0 && rolls == 0) {
                    if (this.subScreen != null) {
                        this.snapshot.attach(label, this.snapshot.defaultChannel);
                        this.subScreen.start();
                    }
                    return;
                }
            }
            label.setValue(2);
        } else if (state == 2) {
            label.setValue(1);
        }
    }

    /**
     * Without secondary the round index is 0. With it, roundState = meterLevel() * turnLimit / 510.
     * Example: level 255, turnLimit 2000 gives 1000.
     */
    public final void setMainStart(boolean secondary) {
        this.roundState = 0;
        if (secondary) {
            int maxIdx = (meterLevel() * this.turnLimit) / 510;
            this.roundState = maxIdx;
        }
    }

    /**
     * Blanks the three stat texts of the five rows and resets each row marker to value 0 through
     * setLabelStateAlt. A row's stats live in child 1 and its marker in child 0.
     */
    public final void clearSlotText() {
        for (int i = 0; i < 5; i++) {
            Actor row = (Actor)this.slotPanel.child(i);
            Text empty = new Text(GameState.toBytes(""));
            Actor stats = (Actor) row.child(1);
            ((Actor2) stats.child(1))
                .setText(new Text(empty));
            ((Actor2) stats.child(2))
                .setText(new Text(empty));
            ((Actor2) stats.child(3))
                .setText(new Text(empty));
            setLabelStateAlt(row, (byte)0, false);
        }
    }

    /**
     * Writes "F" plus the 1-based frame number. In modes other than 0 the label is child 0 of row
     * child 1, and the number is not capped.
     */
    private void setLabelText(Actor row, int turn) {
        if (this.titlePaletteLoader != 0) {
            Actor2 label = (Actor2)
                ((Actor) row.child(1))
                    .child(0);
            Text prefix = new Text(
                GameState.toBytes("F"));
            prefix.append(new Text(turn + 1));
            label.setText(new Text(prefix));
        } else {
            Actor2 label = (Actor2) row.child(1);
            Text text = new Text(
                GameState.toBytes("F"));
            // Mode 0 caps the shown number at 99: turn 5 shows F6, while turn 98 and turn 120 both
            // show F99.
            int safeTurn = turn < 99 ? turn + 1 : 99;
            text.append(new Text(safeTurn));
            label.setText(new Text(text));
        }
    }

    /**
     * Sets the visibility of one whole group of labels at a time, so showing one label hides the
     * rest of its group. Ids 0 to 4 control labelA (id 1), promptLabel and labelB (ids 2 and 3,
     * shown together) and hintLabel (id 4). Ids 5 to 7 control labelE (id 7) and bottomPanel (id
     * 6). Ids 0 and 5, or an inactive call, hide their whole group, and any other id changes
     * nothing.
     */
    public final void showMessage(byte buttonId,
                                  boolean rawActive) {
        boolean active = rawActive;
        switch (buttonId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                this.labelA.setVisible(
                    active && 1 == buttonId);
                BaseScreen screen = this.promptLabel;
                boolean v = active
                    && (2 == buttonId
                        || 3 == buttonId);
                screen.setVisible(v);
                this.labelB.setVisible(
                    active && (2 == buttonId
                        || 3 == buttonId));
                BaseScreen emptyLabel = this.hintLabel;
                boolean vv = active
                    && 4 == buttonId;
                emptyLabel.setVisible(vv);
                break;
            }
            case 5:
            case 6:
            case 7: {
                this.labelE.setVisible(
                    active && 7 == buttonId);
                this.bottomPanel.setVisible(
                    active && 6 == buttonId);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Puts every row marker back to value 0 and hides the row's child 2, which mode 0 of onEvent
     * uses as the per-frame value marker.
     */
    public final void resetSlots() {
        for (int i = 0; i < 5; i++) {
            Actor row = (Actor)
                this.slotPanel.child(i);
            setLabelState(row, (byte)0, false);
            ((Actor2) row.child(2))
                .setVisible(false);
        }
    }

    /**
     * The main event entry for the score panel. Events 10 to 12 redraw the frame columns from the
     * active session, with 11 allowing reveal animations and 12 first showing a player's name.
     * Events 19 to 21 drive the message and fade timers. Any other event is dropped while
     * suppressEvents is set; otherwise the message and hint timers are silenced and the event
     * shows a message text, some of which start a timer whose completion comes back through
     * handleMenuEvent.
     */
    public final void onEvent(byte eventType, int slot) {
        if (10 == eventType || 11 == eventType
                || 12 == eventType) {
            boolean secondary = false;
            // Event 12 targets the player chosen by currentIndex; with pairs 1 the name text is
            // entry 276 plus that index, otherwise buildMessage composes the name through entry
            // 314.
            if (12 == eventType) {
                this.flagAuto = true;
                if (GameState.root.scene
                        .model.session.pairs == 1) {
                    buildMessage((byte)2, 276
                        + (byte) GameState.currentIndex());
                } else {
                    buildMessage((byte)2, 314);
                }
            }
            if (11 == eventType) {
                secondary = true;
            }
            switch (this.titlePaletteLoader) {
                case 5: {
                    // The caption and pair icons are rebuilt only on a reveal or an auto refresh,
                    // but the counter is refreshed in all cases.
                    if (secondary || this.flagAuto) {
                        Actor menu = this.slotPanel;
                        Registry registry = GameState.root.scene
                                .registry.open(50, true);
                        GameSession state = getActiveState();
                        int maxScore = getActiveState().round;
                        int pairs = state.pairs;
                        Actor badge = (Actor) menu.child(0);
                        Text line = new Text(
                            GameState.toBytes(""));
                        // With pairs 0 to 2, the caption joins the round text (entry 291 + round),
                        // " : " and stagePoints for the next pair; with 3 or more it stays empty.
                        if (pairs < 3) {
                            line.append((Text)
                                registry.lookup(291 + maxScore));
                            line.append(new Text(
                                GameState.toBytes(" : ")));
                            line.append(
                                new Text(state.stagePoints(
                                    maxScore, pairs + 1)));
                        }
                        Actor2 caption = (Actor2)
                            badge.child(1);
                        caption.setText(new Text(line));
                        int pairCount =
                            getActiveState().pairs;
                        Actor frame = (Actor)
                            ((Actor) this.slotPanel
                                .child(1))
                                .child(1);
                        Actor2 l2 = (Actor2)
                            frame.child(2);
                        Actor2 l1 = (Actor2)
                            frame.child(1);
                        Actor2 l0 = (Actor2)
                            frame.child(0);
                        // Each pair hides one more icon from the top: 0 shows all three, 1 hides
                        // l2, 2 hides l2 and l1, and 3 hides all. Other counts leave the icons as
                        // they were.
                        switch (pairCount) {
                            case 0: {
                                l2.setValue(5);
                                l2.setVisible(true);
                                l1.setValue(5);
                                l1.setVisible(true);
                                l0.setValue(5);
                                l0.setVisible(true);
                                break;
                            }
                            case 1: {
                                l2.setVisible(false);
                                l1.setValue(5);
                                l1.setVisible(true);
                                l0.setValue(5);
                                l0.setVisible(true);
                                break;
                            }
                            case 2: {
                                l2.setVisible(false);
                                l1.setVisible(false);
                                l0.setValue(5);
                                l0.setVisible(true);
                                break;
                            }
                            case 3: {
                                l2.setVisible(false);
                                l1.setVisible(false);
                                l0.setVisible(false);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    refreshCounter();
                    break;
                }
                case 6: {
                    // Five columns show a window of the ten frames. While round is under 5,
                    // columns 0 to round are filled. After that, the window slides so that column
                    // 4 is the current frame.
                    for (int i = 0; i < 5; i++) {
                        Actor frame;
                        // With round 9 the last column uses child 6, which holds the extra
                        // fields for the final frame.
                        if (getActiveState().round == 9
                                && i == 4) {
                            frame = (Actor)
                                this.slotPanel.child(6);
                        } else {
                            frame = (Actor)
                                this.slotPanel.child(i);
                        }
                        Actor slotRow = frame;
                        Actor stats = (Actor)
                            frame.child(1);
                        int maxScore = getActiveState().round;
                        // Below round 5, column == round gets the current look (1), earlier
                        // columns the done look (2), and later columns are cleared without stats.
                        if (maxScore < 5) {
                            if (i <= maxScore) {
                                byte label = maxScore == i
                                    ? (byte)1 : (byte)2;
                                setLabelStateAlt(
                                    slotRow, label, secondary);
                                fillSlotLabels(stats, i);
                            } else {
                                setLabelStateAlt(frame,
                                    (byte)0, false);
                            }
                            setLabelText(slotRow, i);
                        } else {
                            int displayed = getActiveState().round;
                            // The window ends at the current frame. Example: round 7 gives frames
                            // 3 to 7 in columns 0 to 4, labelled F4 to F8.
                            int frameNumber = displayed
                                - (5 - (i + 1));
                            setLabelText(frame, frameNumber);
                            // Because i counts upward, when round is 9 the showTenthFrame(false)
                            // calls from columns 0 to 3 are overridden by column 4's
                            // showTenthFrame(true).
                            if (displayed == 9 && i == 4) {
                                showTenthFrame(true);
                                Actor2 marker = (Actor2)
                                    frame.child(0);
                                int rolls = getActiveState().sequence;
                                if (secondary) {
                                    int cond = 1 == GameState.root.scene
                                            .model.currentPlayer()
                                            .amount ? 0 : 1;
                                    if (cond != 0 && rolls == 0) {
                                        this.extraScreen.start();
                                    } else {
                                        marker.setValue(4);
                                    }
                                } else {
                                    marker.setValue(4);
                                }
                                // The three roll cells of the last frame go to children 1, 2 and
                                // 4; child 3 holds the total.
                                for (int j = 0; j < 3; j++) {
                                    int pos = j == 0
                                        ? 1
                                        : (j == 1
                                            ? 2
                                            : 4);
                                    Actor2 rollLabel = (Actor2)
                                        stats.child(pos);
                                    rollLabel.setText(
                                        GameState.numberText(
                                            getActiveState()
                                                .getCell(9, j)));
                                }
                                Actor2 totalLabel = (Actor2)
                                    stats.child(3);
                                GameSession state = getActiveState();
                                int total = state.cells[
                                    state.getSlot(9)];
                                // A total of -1 goes through numberText like the roll cells,
                                // instead of being printed as a number.
                                if (total == -1) {
                                    totalLabel.setText(
                                        GameState.numberText(total));
                                } else {
                                    totalLabel.setText(new Text(total));
                                }
                            } else {
                                showTenthFrame(false);
                                // Columns before 4 get the done look and column 4 the current
                                // look, matching the sliding window.
                                byte label = i == 4
                                    ? (byte)1
                                    : (byte)2;
                                setLabelStateAlt(
                                    frame, label, secondary);
                                fillSlotLabels(stats, frameNumber);
                            }
                        }
                    }
                    refreshCounter();
                    break;
                }
                case 0: {
                    for (int col = 0; col < 5; col++) {
                        Actor frame = (Actor)
                            this.slotPanel.child(col);
                        int maxScore = getActiveState().round;
                        Actor2 highVal = (Actor2)
                            frame.child(2);
                        // The current column is highlighted: col equals round while under
                        // 5, and col 4 after that.
                        if (maxScore % 5 == col && maxScore < 5
                                || maxScore >= 4 && col == 4) {
                            setLabelState(frame, (byte)1, secondary);
                            setLabelText(frame, maxScore);
                            highVal.setVisible(false);
                        } else {
                            // Outside the highlighted column, the frame index follows the same
                            // sliding window as mode 6. Example: round 6 with col 1 gives labelIdx
                            // 3.
                            int labelIdx = maxScore > 4
                                ? maxScore - (4 - col) : col;
                            if (col < maxScore) {
                                setLabelState(frame, (byte)2, secondary);
                            } else {
                                setLabelState(frame, (byte)0, false);
                            }
                            setLabelText(frame, labelIdx);
                            GameSession state2 = getActiveState();
                            int valA = state2.getCell(labelIdx, 0);
                            int valB = state2.getCell(labelIdx, 1);
                            // The marker value depends on the two cells. If the first cell is 10,
                            // best is 10. Otherwise, if the second is 11, best is 11. Otherwise
                            // best is their sum when neither is 12, or the cell that is not 12.
                            // Example: cells 3 and 4 give best 7, which sets no marker value.
                            int best = valA;
                            if (valA != 10) {
                                best = valB;
                                if (valB != 11) {
                                    if (valA != 12 && valB != 12) {
                                        best = state2.getCell(labelIdx, 0)
                                            + state2.getCell(labelIdx, 1);
                                    } else if (valA != 12) {
                                        best = valA;
                                    } else {
                                        best = valB;
                                    }
                                }
                            }
                            if (best == 10) {
                                highVal.setValue(5);
                            } else if (best == 11) {
                                highVal.setValue(6);
                            }
                            // The marker shows only for columns before the current round.
                            highVal.setVisible(maxScore > col);
                        }
                    }
                    refreshCounter();
                    break;
                }
            }
            // After any redraw the auto selection ends, and the bottom panel of group 5 to 7 is
            // shown while labelE is hidden.
            this.flagAuto = false;
            showMessage((byte)6, true);
            return;
        }
        if (19 == eventType) {
            this.messageLabel.setVisible(false);
            // When cheat flag 3 is set, messageLabel shows the career total at once; otherwise it
            // stays hidden until the message timer reports event 19 and handleMenuEvent fills it.
            if (GameState.root.scene
                    .cheats.flags[3]) {
                Text suffix = GameState.toBytes("");
                suffix.append(
                    new Text(
                        GameState.root
                            .scene.career.totals.value));
                this.messageLabel.setText(suffix);
                this.messageLabel.setVisible(true);
            }
            // slot picks the panels: 0 shows the timer bar, 1 adds the marker, 2 shows the left
            // panel and 3 both side panels; other values leave them unchanged.
            if (1 == slot) {
                this.timerBar.setVisible(true);
                this.markerPanel.setVisible(true);
                this.leftPanel.setVisible(false);
                this.rightPanel.setVisible(false);
            } else if (slot == 0) {
                this.timerBar.setVisible(true);
                this.markerPanel.setVisible(false);
                this.leftPanel.setVisible(false);
                this.rightPanel.setVisible(false);
            } else if (3 == slot) {
                this.timerBar.setVisible(false);
                this.markerPanel.setVisible(false);
                this.leftPanel.setVisible(true);
                this.rightPanel.setVisible(true);
            } else if (2 == slot) {
                this.timerBar.setVisible(false);
                this.markerPanel.setVisible(false);
                this.leftPanel.setVisible(true);
                this.rightPanel.setVisible(false);
            }
            // Every slot except 4 runs the message timer tagged 19; slot 4 stops it instead.
            if (4 != slot) {
                this.messageScreen.setListener(this, 19);
                this.messageScreen.start();
            } else {
                this.messageScreen.stop();
            }
            return;
        }
        if (20 == eventType) {
            // The other unit is taken as 1 - currentPlayer, so currentPlayer must be 0 or 1.
            int currentPlayer = GameState.root.scene
                .model.session.currentPlayer;
            this.messageScreen.stopAt(0);
            // The three actors move from the other unit to statusPanel at the current unit's
            // stored position.
            for (int j = 0; j < 3; j++) {
                this.units[currentPlayer == 0 ? 1 : 0]
                    .actors[(byte) j].setParent(null);
                BaseScreen slotTimer = this.units[currentPlayer]
                    .actors[(byte) j];
                slotTimer.setParent(this.statusPanel);
                short[] hp = this.units[currentPlayer]
                    .shortTable;
                slotTimer.setPosition(hp[0], hp[1]);
            }
            // Player 0 in pair 0 gets its saved style back; other units get a blank style.
            if (GameState.root.scene
                    .model.session.pairs == 0
                    && currentPlayer == 0) {
                this.units[currentPlayer].applyProfile();
            } else {
                this.units[currentPlayer]
                    .applyStyle(new GameState(43));
            }
            // Restarts the fade with a positive rate; resetCounter runs the same fade with the
            // negated rate.
            this.fadeScreen.stop();
            this.fadeScreen.setRate(65536);
            this.fadeScreen.start();
            hideMessage((byte)0);
            return;
        }
        if (21 == eventType) {
            resetCounter();
            return;
        }
        // The remaining events are ignored while a message that set suppressEvents is still
        // running.
        if (this.suppressEvents) {
            return;
        }
        // Both timers are stopped and lose their listener before a new message is shown, so the
        // previous message's completion cannot be reported.
        this.timerScreen.stop();
        this.timerScreen.listener = null;
        this.timerScreen.targetRound = -1;
        this.hintScreen.listener = null;
        this.hintScreen.targetRound = -1;
        this.hintScreen.stop();
        switch (eventType) {
            case 0: {
                break;
            }
            case 1: {
                showMessageBox();
                buildMessage((byte)3, 267);
                break;
            }
            case 4: {
                showMessageBox();
                buildMessage((byte)3, 270);
                break;
            }
            case 3: {
                showMessageBox();
                buildMessage((byte)3, 269);
                break;
            }
            case 2: {
                showMessageBox();
                buildMessage((byte)3, 268);
                break;
            }
            default: {
                // Events 0 to 4 and 9 first put a player name in promptLabel through
                // showMessageBox, then write the event's text into labelB; events with no matching
                // branch show nothing.
                if (8 == eventType) {
                    buildMessage((byte)1, 279);
                    buildMessage((byte)7, 314);
                    break;
                }
                if (9 == eventType) {
                    showMessageBox();
                    buildMessage((byte)3, 314);
                    showMessage((byte)6, true);
                    break;
                }
                // Event 13 scrolls labelA for 5000 and blocks other events; the timer's
                // completion, tagged 13, clears suppressEvents in handleMenuEvent.
                if (13 == eventType) {
                    buildMessage((byte)1, 284);
                    Actor2 scrolling = this.labelA;
                    this.suppressEvents = true;
                    this.stateMachine.attach(scrolling, this.stateMachine.defaultChannel);
                    this.timerScreen.turnLimit = 5000;
                    this.timerScreen.setListener(this, 13);
                    this.timerScreen.start();
                    break;
                }
                if (7 == eventType) {
                    buildMessage((byte)1, 278);
                    break;
                }
                if (15 == eventType) {
                    buildMessage((byte)1, 286);
                    break;
                }
                if (6 == eventType) {
                    buildMessage((byte)1, 280);
                    buildMessage((byte)7, 314);
                    break;
                }
                if (14 == eventType) {
                    buildMessage((byte)7, 285);
                    break;
                }
                // slot picks the text (entry 287 + slot), and the overlay timer reports tag 16
                // when it ends after 3000.
                if (16 == eventType) {
                    buildMessage((byte)7,
                        287 + slot);
                    this.overlayScreen.turnLimit = 3000;
                    this.overlayScreen.setListener(this, 16);
                    this.overlayScreen.start();
                    break;
                }
                if (5 == eventType) {
                    buildMessage((byte)1, 281);
                    showMessage((byte)5, false);
                    break;
                }
                // hintScreen is built in mode 12 by bindWidgets, so it slides hintLabel for 4000.
                // Its completion comes back as event 19 through handleOverlayEvent, and
                // handleMenuEvent then clears suppressEvents.
                if (17 == eventType) {
                    buildMessage((byte)4, 275);
                    this.suppressEvents = true;
                    if (this.hintScreen.titlePaletteLoader != 12) {
                        this.hintScreen
                            .startFrom(4000);
                    } else {
                        this.hintScreen
                            .scheduleAnimation(4000);
                    }
                    this.hintScreen.setListener(this, 17);
                    break;
                }
                if (18 == eventType) {
                    setMessageText((byte)2,
                        GameState.root
                            .scene.model.playerAt(1)
                                .displayName());
                    showMessage((byte)2, true);
                }
                break;
            }
        }
    }

    /**
     * The mode picks what is prepared here, and bindResources loads the matching widgets later.
     * Score-panel modes (0, 4 and unlisted ones) build units, meter modes call initFields, and
     * mode 8 sets up one audio voice. Modes 9, 11 and 12 only reset targetRound.
     */
    public GameScreen(int mode) {
        this.titlePaletteLoader = (byte) mode;
        switch (mode) {
            default: {
                initUnitSlots();
                break;
            }
            case 1: {
                initFields();
                this.labels    = new Actor2[56];
                this.turn = 0;
                this.offsetPair = new short[2];
                this.shortBuffer = new short[2];
                GameState.copyCoords(GameState.toCoords((short)0, (short)0),
                    this.offsetPair);
                GameState.copyCoords(GameState.toCoords((short)0, (short)0),
                    this.shortBuffer);
                break;
            }
            case 3: {
                initFields();
                break;
            }
            case 4: {
                initUnitSlots();
                break;
            }
            case 7: {
                initFields();
                // Mode 7 keeps its meter level in turn, and this is its starting value.
                this.turn = 128;
                break;
            }
            // Mode 8 owns one voice from the audio manager and eight clip slots; slotOrder starts
            // at 8, meaning no clip is loaded. Registries 3 and 2 are opened here as well.
            case 8: {
                this.units = new GameState[1];
                this.slotOrder = new byte[1];
                this.slotUnits = new GameState[8];
                for (int i = 0; i < 1; i++) {
                    this.slotOrder[i] = 8;
                }
                GameState.root.scene
                    .registry.open(3, true);
                GameState.root.scene
                    .registry.open(2, true);
                for (int i = 0; i < 1; i++) {
                    this.units[i] = GameState.getAudioManager().voices[i];
                }
                break;
            }
            case 9:
            case 11:
            case 12: {
                this.targetRound = -1;
                break;
            }
            case 13: {
                initFields();
                break;
            }
        }
    }

    /**
     * Builds a mode-12 slide over the given panel and label without suppression.
     */
    private GameScreen(Actor slotPanelRef,
                         Actor2 promptRef, int mode) {
        this.titlePaletteLoader = (byte) mode;
        initSlide(slotPanelRef, promptRef, false);
    }

    /**
     * Builds a mode-12 slide; suppress is handed to its inner timer.
     */
    public GameScreen(Actor slotPanelRef,
                         Actor2 promptRef,
                         boolean suppress,
                         int mode) {
        this.titlePaletteLoader = (byte) mode;
        initSlide(slotPanelRef, promptRef, suppress);
    }

    /**
     * Puts a text from registry 50 into the label for messageType (see setMessageText) and shows
     * it. Entry slot is the default text. Entries 290, 314, 275 and 286 compose their text
     * instead: 290 adds the pair number, 314 a player name or level title, 275 the local name, and
     * 286 a text chosen by a pin code.
     */
    private void buildMessage(byte messageType, int slot) {
        GameScene scene = GameState.root.scene;
        GameState state = scene.model;
        Registry registry = scene.registry.open(50, true);
        Text base = new Text(GameState.toBytes(""));
        Text contribution = (Text)
            registry.lookup(slot);
        switch(slot) {
            case 290: {
                // Entry 290 appends the current player's pair count plus 1, so pairs 0 gives "1".
                int comboValue = state.currentPlayer().session.pairs + 1;
                base.append(contribution);
                base.append(
                    new Text(comboValue));
                break;
            }
            case 314: {
                if (2 == messageType) {
                    // The local settings name is used for player 0 or, under flagAuto, for index
                    // 0; otherwise the name is player 1's under flagAuto or the current player's.
                    Text part = state
                        .session.currentPlayer == 0
                            || (this.flagAuto
                                && GameState
                                    .currentIndex() == 0)
                        ? scene.settings.name
                        : (this.flagAuto
                            ? state.playerAt(1)
                                .displayName()
                            : state.currentPlayer()
                                .displayName());
                    base.append(part);
                } else {
                    // For type 7, entry 314 becomes text 220, then the level number padded to two
                    // digits (levelNumber 4 gives "05"), then the tier text 221 to 224. For types
                    // other than 2 and 7 it stays empty.
                    if (7 == messageType) {
                        GameState storage = scene.storage;
                        Registry fmt = GameState.root.scene
                                .registry.open(50, true);
                        Text built = new Text(
                            GameState.toBytes(""));
                        built.append((Text)
                            fmt.lookup(220));
                        int levelNum =
                            storage.levelNumber + 1;
                        if (10 > levelNum) {
                            built.append(
                                GameState.toBytes("0"));
                        }
                        built.append(
                            new Text(levelNum));
                        int tailIndex = -1;
                        switch (storage.tier) {
                            case 0: {
                                tailIndex = 221;
                                break;
                            }
                            case 1: {
                                tailIndex = 222;
                                break;
                            }
                            case 2: {
                                tailIndex = 223;
                                break;
                            }
                            case 3: {
                                tailIndex = 224;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        built.append((Text)
                            fmt.lookup(tailIndex));
                        base.append(new Text(built));
                    }
                }
                break;
            }
            case 275: {
                // With career flag 4 set, the local name is wrapped in entries 304 and 305 instead
                // of the plain text.
                if (scene.career.flags[4]) {
                    base.append((Text)
                        registry.lookup(304));
                    base.append(scene.settings.name);
                    base.append((Text)
                        registry.lookup(305));
                } else {
                    base.append(contribution);
                }
                break;
            }
            case 286: {
                GameSession session = state.session;
                // The previous pin code of the current player picks one of texts 291 to 303; a
                // code that is not listed falls back to the slot's own text.
                short roleCode = session
                    .players[session.currentPlayer].previousPins;
                Registry runChar = GameState.root.scene
                        .registry.open(50, true);
                Text charSuffix = null;
                switch (roleCode) {
                    case 443:
                    case 445: {
                        charSuffix = (Text)runChar
                            .lookup(301);
                        break;
                    }
                    case 447: {
                        charSuffix = (Text)runChar
                            .lookup(303);
                        break;
                    }
                    case 474:
                    case 948: {
                        charSuffix = (Text)runChar
                            .lookup(297);
                        break;
                    }
                    case 479:
                    case 951: {
                        charSuffix = (Text)runChar
                            .lookup(293);
                        break;
                    }
                    case 715:
                    case 869:
                    case 1000: {
                        charSuffix = (Text)runChar
                            .lookup(295);
                        break;
                    }
                    case 971:
                    case 997: {
                        charSuffix = (Text)runChar
                            .lookup(294);
                        break;
                    }
                    case 500:
                    case 922: {
                        charSuffix = (Text)runChar
                            .lookup(299);
                        break;
                    }
                    case 475: {
                        charSuffix = (Text)runChar
                            .lookup(296);
                        break;
                    }
                    case 1006: {
                        charSuffix = (Text)runChar
                            .lookup(292);
                        break;
                    }
                    case 507:
                    case 957: {
                        charSuffix = (Text)runChar
                            .lookup(298);
                        break;
                    }
                    case 495: {
                        charSuffix = (Text)runChar
                            .lookup(300);
                        break;
                    }
                    case 383:
                    case 703: {
                        charSuffix = (Text)runChar
                            .lookup(302);
                        break;
                    }
                    case 959: {
                        charSuffix = (Text)runChar
                            .lookup(291);
                        break;
                    }
                }
                if (charSuffix != null) {
                    base.append(charSuffix);
                } else {
                    base.append(contribution);
                }
                break;
            }
            default: {
                base.append(contribution);
                break;
            }
        }
        setMessageText(messageType, base);
        showMessage(messageType, true);
    }

    /**
     * Only mode 11 has its own logic; other modes go to the base class. Each session is updated
     * with (0, param2); then, when turnLimit is set, sessions[0] decides whether playback has
     * ended.
     */
    public final void update(int param1, int param2) {
        if (this.titlePaletteLoader != 11) {
            super.update(param1, param2);
            return;
        }
        for (int i = 0; i < this.turn; i++) {
            this.sessions[i].update(0, param2);
        }
        if (-1 != this.turnLimit) {
            // Playback is complete when it runs forward with playhead at or above turnLimit, or runs
            // reversed with playhead at or below 0. Example: turnLimit 250, forward, playhead 250
            // completes; playhead 249 returns.
            if (this.sessions[0].direction() >= 0
                    || this.sessions[0].playhead > 0) {
                int reversed = this.sessions[0].direction() < 0 ? 1 : 0;
                if (reversed != 0
                        || this.sessions[0].playhead < this.turnLimit) {
                    return;
                }
            }
            // At the end, stop snaps every session to its end playhead. A timer with flagAuto
            // cleared restarts, so it loops and reports on every lap. The listener then receives
            // event 13 tagged with targetRound.
            stop();
            if (!this.flagAuto) {
                start();
            }
            notifyListener();
        }
    }

    /**
     * Routes events by mode: mode 3 reacts to a timer ending, mode 12 forwards its timer's
     * completion, the listed modes use the base handler, and all other modes use handleMenuEvent.
     */
    public final boolean handleEvent(BaseScreen source,
                                       int type, int param) {
        switch (this.titlePaletteLoader) {
            default: {
                return handleMenuEvent(source, type, param);
            }
            case 3: {
                return handleDialogEvent(source, type, param);
            }
            case 12: {
                return handleOverlayEvent(source, type, param);
            }
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13: {
                return super.handleEvent(source, type, param);
            }
        }
    }

    /**
     * A mode-11 instance resumes each of its sessions instead of itself.
     */
    public final void resume() {
        if (this.titlePaletteLoader != 11) {
            super.resume();
        } else {
            for (int i = 0; i < this.turn; i++) {
                this.sessions[i].resume();
            }
        }
    }

    /**
     * A mode-11 instance pauses each of its sessions instead of itself.
     */
    public final void pause() {
        if (this.titlePaletteLoader != 11) {
            super.pause();
        } else {
            for (int i = 0; i < this.turn; i++) {
                this.sessions[i].pause();
            }
        }
    }

    /**
     * Mode 12 begins a slide with a random length, mode 11 plays its sessions from their start
     * point, and other modes use the base start.
     */
    public final void start() {
        byte mode = this.titlePaletteLoader;
        if (mode != 12) {
            if (mode != 11) {
                super.start();
                return;
            }
            startFrom(-1);
            return;
        }
        if (this.titlePaletteLoader != 12) {
            startFrom(-1);
            return;
        }
        scheduleAnimation(-1);
    }

    /**
     * Mode 11 snaps its sessions to their end; mode 12 silences and stops its inner timer, so a
     * slide stopped early reports nothing.
     */
    public final void stop() {
        byte mode = this.titlePaletteLoader;
        if (mode != 12) {
            if (mode != 11) {
                super.stop();
                return;
            }
            stopAt(-1);
            return;
        }
        this.timerScreen.listener = null;
        this.timerScreen.targetRound = -1;
        this.timerScreen.stop();
    }

    /**
     * The event is always 13 and the parameter is the tag given to setListener; handleMenuEvent
     * tells its timers apart by that tag (13, 16 or 19).
     */
    public final void notifyListener() {
        if (this.listener != null) {
            this.listener.handleEvent(
                this, 13, this.targetRound);
        }
    }

    public final void playSound(byte slot) {
        playSound(slot, false);
    }

    /**
     * Runs onEvent with slot -1; events that read slot, such as 16 and 19, need the two-argument
     * call.
     */
    public final void raiseEvent(byte eventType) {
        onEvent(eventType, -1);
    }

    /**
     * Maps message types to labels as showMessage does: 1 labelA, 2 promptLabel, 3 labelB, 4
     * hintLabel and 7 labelE. Other types leave target null.
     */
    private void setMessageText(byte slot, Text text) {
        Actor2 target = null;
        switch (slot) {
            default:  break;
            case 1:   target = this.labelA; break;
            case 2:   target = this.promptLabel; break;
            case 3:   target = this.labelB; break;
            case 4:   target = this.hintLabel; break;
            case 7:   target = this.labelE; break;
        }
        target.setText(new Text(text));
    }

    /**
     * Works like setLabelState, except that state 1 sets value 1 and state 2 sets value 2; the
     * panel modes that use this one expect that numbering.
     */
    private void setLabelStateAlt(Actor row, byte state,
                                    boolean secondary) {
        Actor2 label = (Actor2)
            row.child(0);
        if (state == 0) {
            label.setValue(0);
        } else if (state == 1) {
            int rolls = getActiveState().sequence;
            if (secondary) {
                int cond = 1 ==
                    GameState.root.scene
                        .model.currentPlayer().amount ? 0 : 1;
                if (cond != 0 && rolls == 0) {
                    if (this.subScreen != null) {
                        this.snapshot.attach(
                            label, this.snapshot.defaultChannel);
                        this.subScreen.start();
                    }
                    return;
                }
            }
            label.setValue(1);
        } else if (state == 2) {
            label.setValue(2);
        }
    }

    /**
     * Places every session at limit, draws it once and stops it. With -1 the limit is the end in
     * the current direction: turnLimit forward, 0 reversed.
     */
    public final void stopAt(int limit) {
        if (-1 == limit) {
            int reversed =
                this.sessions[0].direction() < 0 ? 1 : 0;
            limit = reversed == 0
                ? this.turnLimit : 0;
        }
        for (int i = 0; i < this.turn; i++) {
            this.sessions[i].playhead = limit;
            this.sessions[i].update(0, 0);
            this.sessions[i].stop();
            GameState.root.scene.stopUpdating(this);
        }
    }

    /** Rewinds the mode-11 sessions to 0, so the next start() plays them from the beginning. */
    public final void rewind() {
        stopAt(0);
    }

    /**
     * Plays clip slot mode on a voice. Any clip the voice had is released, the new clip is
     * attached, its player is prefetched into one of four shared cache entries when it is only
     * realized, and the voice starts if it is prefetched and nothing is locked. anim sets looping.
     */
    public final void playSound(byte mode, boolean anim) {
        GameState settings = GameState.root.scene.settings;
        // mode indexes slotUnits, so it must be in 0..7. The call does nothing when that slot is
        // unloaded, the game is not ready or the screen is muted.
        if (this.slotUnits[mode] == null
                || settings.setting == 0 || this.muted) {
            return;
        }
        int deckIndex;
        // mode picks a deck index: slot 0 is deck 0, slots 2 to 5 deck 2, slots 6 and 7 deck 1,
        // and slot 1 deck 3.
        switch (mode) {
            case 0: {
                deckIndex = 0;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                deckIndex = 2;
                break;
            }
            case 6:
            case 7: {
                deckIndex = 1;
                break;
            }
            default: {
                deckIndex = 3;
                break;
            }
        }
        int slotIdx;
        // Each deck index 0 to 3 maps to voice 0, the single voice a mode-8 instance owns.
        switch (deckIndex) {
            case 0: {
                slotIdx = 0;
                break;
            }
            case 1: {
                slotIdx = 0;
                break;
            }
            case 2: {
                slotIdx = 0;
                break;
            }
            case 3: {
                slotIdx = 0;
                break;
            }
            default: {
                slotIdx = 1;
                break;
            }
        }
        // A voice that still holds a clip (slotOrder below 8) releases it before the new clip is
        // attached.
        if (8 != this.slotOrder[slotIdx]) {
            this.units[slotIdx].release();
        }
        this.slotOrder[slotIdx] = mode;
        this.units[slotIdx].setLoop(anim);
        this.units[slotIdx].setUnit(this.slotUnits[mode]);
        GameState voice = this.units[slotIdx];
        // A clip whose player is only realized still needs it prepared and prefetched before
        // it can start.
        if (voice.currentSound.getPlayerState() == Player.REALIZED) {
            GameState sound = voice.currentSound;
            if (sound.player == null) {
                sound.startPlayer();
            }
            GameState audio =
                GameState.getAudioManager();
            boolean allowFree = true;
            boolean cached = false;
            // Reserve one of the four prefetch entries for the clip, evicting the oldest one if needed.
            while (!cached) {
                GameState.acquireLock();
                attempt: {
                    try {
                        // Nothing is cached once the player is already prefetched; the attempt
                        // ends and the loop finishes.
                        if (sound.player.getState() != Player.PREFETCHED) {
                            String sig = sound.getMime();
                            boolean useFree = allowFree;
                            int oldestAge = Integer.MAX_VALUE;
                            int oldestIdx = -1;
                            GameState[] keys = audio.activeSounds;
                            GameState.acquireLock();
                            int idx = 0;
                            while (true) {
                                int chosen;
                                pick: {
                                    // Occupied entries are scored, and a free entry is taken at
                                    // once unless free entries are barred after a failure.
                                    if (idx < 4) {
                                        if (keys[idx] != null) {
                                            int age = audio.values[idx];
                                            int penalty;
                                            if (keys[idx].getMime() == sig) {
                                                penalty = 0;
                                            } else {
                                                penalty = 1879048192;
                                            }
                                            // A lower score is evicted first, and a different MIME
                                            // type adds a large penalty. Example: age 5 with the
                                            // same type scores 5, and age 2 with another type
                                            // scores 1879048194, so the first entry is chosen.
                                            int score = age + penalty;
                                            if (score < oldestAge) {
                                                oldestAge = score;
                                                oldestIdx = idx;
                                            }
                                            idx++;
                                            continue;
                                        }
                                        if (!useFree) {
                                            idx++;
                                            continue;
                                        }
                                        GameState.releaseLock();
                                        chosen = idx;
                                    } else if (oldestIdx != -1) {
                                        GameState evictee = keys[oldestIdx];
                                        for (int h = 0; h < 1; h++) {
                                            if (audio.voices[h].currentSound == evictee) {
                                                GameState.acquireLock();
                                                try {
                                                    GameState.getAudioManager().removeActive(evictee);
                                                    evictee.player.deallocate();
                                                } catch (Throwable t) {}
                                                GameState.releaseLock();
                                                GameState.releaseLock();
                                                chosen = oldestIdx;
                                                break pick;
                                            }
                                        }
                                        evictee.close();
                                        GameState.releaseLock();
                                        chosen = oldestIdx;
                                    } else {
                                        GameState.releaseLock();
                                        chosen = oldestIdx;
                                    }
                                }
                                // chosen is -1 only when no entry is occupied and free ones are
                                // barred; the clip is then not prefetched and the attempt ends.
                                if (chosen == -1) {
                                    break;
                                }
                                // The chosen entry records the clip with the next age, so later
                                // evictions take older clips first.
                                sound.player.prefetch();
                                GameState.acquireLock();
                                audio.activeSounds[chosen] = sound;
                                audio.values[chosen] = audio.nextAge++;
                                GameState.releaseLock();
                                break attempt;
                            }
                        }
                        cached = true;
                    } catch (Throwable t) {
                        allowFree = false;
                    }
                }
                GameState.releaseLock();
            }
        }
        // The clip starts only when it is prefetched and neither this unit nor the shared
        // holder is locked. Any Throwable from start() is ignored.
        GameState.acquireLock();
        try {
            if (voice.currentSound.getPlayerState() == Player.PREFETCHED
                    && !voice.locked
                    && !GameState.getAudioManager().locked) {
                voice.currentSound.player.start();
            }
        } catch (Throwable t) {}
        GameState.releaseLock();
    }

    /**
     * A mode-11 instance passes the rate to each of its sessions.
     */
    public final void setRate(int arg) {
        if (this.titlePaletteLoader != 11) {
            super.setRate(arg);
        } else {
            for (int i = 0; i < this.turn; i++) {
                this.sessions[i]
                    .setRate(arg);
            }
        }
    }

    /**
     * Hides the group for messageType unless a suppressing message is running; such a message
     * stays visible until its timer reports back.
     */
    public final void hideMessage(byte messageType) {
        boolean active = false;
        if (!this.suppressEvents) {
            showMessage(messageType, active);
        }
    }

    /**
     * Stores who receives event 13 and the tag to send with it; both branches do the same.
     */
    public final void setListener(BaseScreen listener,
                                    int target) {
        if (this.titlePaletteLoader != 11) {
            this.listener = listener;
            this.targetRound = target;
        } else {
            this.listener = listener;
            this.targetRound = target;
        }
    }

    public final void onAnimation(Animation animation) {}

    /**
     * Drops the references for the mode. Modes 11 and 12 stop first so nothing keeps updating,
     * mode 12 also disposes its inner timer, and the other modes dispose the overlay timer made by
     * initUnitSlots and forget both units.
     */
    public final void disposeState() {
        switch (this.titlePaletteLoader) {
            case 9: {
                this.listener = null;
                this.targetRound = -1;
                break;
            }
            case 11: {
                this.listener = null;
                this.targetRound = -1;
                stop();
                for (int i = 0; i < this.turn; i++) {
                    this.sessions[i] = null;
                }
                this.sessions = null;
                break;
            }
            case 12: {
                this.listener = null;
                this.targetRound = -1;
                stop();
                this.slotPanel   = null;
                this.labelA           = null;
                this.timerScreen.disposeState();
                this.timerScreen           = null;
                this.stateMachine = null;
                this.shortBuffer         = null;
                break;
            }
            default: {
                this.overlayScreen.disposeState();
                this.overlayScreen               = null;
                for (int i = 0; i < 2; i++) {
                    this.units[i]    = null;
                }
                break;
            }
        }
    }

    /**
     * Tears the screen down by mode. Meter modes go through releaseMeter, and mode 3 also runs its
     * timer to the end before disposing it. Mode 6 disposes the extra timer before the shared
     * teardown in disposeAll.
     */
    public final void releaseByState() {
        switch (this.titlePaletteLoader) {
            case 1: {
                for (int i = 0; i < this.labels.length; i++) {
                    this.labels[i] = null;
                }
                releaseMeter();
                break;
            }
            case 2:
            case 13: {
                releaseMeter();
                break;
            }
            case 3: {
                releaseMeter();
                this.labelA  = null;
                this.messageLabel  = null;
                this.stateMachine = null;
                this.snapshot  = null;
                stopTimerAndRun();
                this.timerScreen.disposeState();
                this.timerScreen                 = null;
                break;
            }
            case 6: {
                this.extraScreen.disposeState();
                this.extraScreen               = null;
                this.extraScreen               = null;
                disposeAll();
                break;
            }
            case 7: {
                releaseMeter();
                this.confirmScreen.disposeState();
                this.confirmScreen           = null;
                this.timerScreen.disposeState();
                this.timerScreen           = null;
                break;
            }
            default: {
                disposeAll();
                break;
            }
        }
    }

    /**
     * Loads the widgets for the mode from registry 50. The score-panel modes fetch their own
     * panels and timers and then share bindWidgets. The meter modes call loadResources, then set
     * the three stage states with their end playheads, and set the bar whose width meterLevel
     * reads.
     */
    public final void bindResources() {
        switch (this.titlePaletteLoader) {
            case 0: {
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.bottomPanel = (Actor) registry.lookup(43);
                this.slotPanel = (Actor) registry.lookup(36);
                this.headerPanel = (Actor) registry.lookup(46);
                this.labelC = (Actor2) registry.lookup(48);
                GameState2 reveal = (GameState2) registry.lookup(51);
                this.snapshot = (GameState2) registry.lookup(52);
                // Reveal and confirm timers are mode 11 with an end playhead of 250.
                this.subScreen = new GameScreen(reveal, 250, 11);
                this.confirmScreen = new GameScreen(
                    (GameState2) registry.lookup(53), 250, 11);
                bindWidgets();
                return;
            }
            case 1: {
                loadResources();
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.mainState = (GameState2) registry.lookup(203);
                // The mode 1 stages end at overlay 500 and secondary 250, and main is scaled by
                // 2500 in setMainStart.
                this.turnLimit = 2500;
                this.secondaryState = (GameState2) registry.lookup(197);
                this.targetRound = 250;
                this.activeState = (GameState2) registry.lookup(196);
                this.progressTarget = 500;
                this.listener = (BaseScreen) registry.lookup(67);
                for (int i = 0; i < 56; i++) {
                    this.labels[i] = (Actor2) registry.lookup(73 + i);
                }
                return;
            }
            case 2:
                loadResources();
                return;
            case 3: {
                loadResources();
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.stateMachine = (GameState2) registry.lookup(192);
                this.snapshot = (GameState2) registry.lookup(204);
                // In mode 3 the main timeline and the snapshot are the same state.
                this.mainState = this.snapshot;
                this.turnLimit = 2000;
                this.secondaryState = (GameState2) registry.lookup(199);
                this.targetRound = 250;
                this.activeState = (GameState2) registry.lookup(198);
                this.progressTarget = 250;
                this.timerScreen = new GameScreen(
                    (GameState2) registry.lookup(200), 250, 11);
                this.listener = (BaseScreen) registry.lookup(68);
                this.labelA = (Actor2) registry.lookup(132);
                this.messageLabel = (Actor2) registry.lookup(133);
                return;
            }
            case 4:
                bindWidgets();
                return;
            case 5: {
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.bottomPanel = (Actor) registry.lookup(44);
                this.slotPanel = (Actor) registry.lookup(35);
                this.headerPanel = (Actor) registry.lookup(45);
                this.labelC = (Actor2) registry.lookup(47);
                this.confirmScreen = new GameScreen(
                    (GameState2) registry.lookup(54), 250, 11);
                bindWidgets();
                return;
            }
            case 6: {
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.bottomPanel = (Actor) registry.lookup(31);
                this.slotPanel = (Actor) registry.lookup(34);
                this.headerPanel = (Actor) registry.lookup(32);
                this.labelC = (Actor2) registry.lookup(33);
                GameState2 reveal = (GameState2) registry.lookup(39);
                this.snapshot = (GameState2) registry.lookup(40);
                this.subScreen = new GameScreen(reveal, 250, 11);
                this.confirmScreen = new GameScreen(
                    (GameState2) registry.lookup(42), 250, 11);
                this.extraScreen = new GameScreen(
                    (GameState2) registry.lookup(41), 250, 11);
                bindWidgets();
                return;
            }
            case 7: {
                loadResources();
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.mainState = (GameState2) registry.lookup(201);
                this.turnLimit = 500;
                this.secondaryState = (GameState2) registry.lookup(193);
                this.targetRound = 1;
                this.listener = (BaseScreen) registry.lookup(65);
                // In mode 7 both timers are built with suppress true, so startFrom clears their
                // flagAuto and they loop.
                this.confirmScreen = new GameScreen(
                    (GameState2) registry.lookup(190), 500, true, 11);
                this.timerScreen = new GameScreen(
                    (GameState2) registry.lookup(191), 500, true, 11);
                return;
            }
            case 13: {
                loadResources();
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                this.mainState = (GameState2) registry.lookup(202);
                this.turnLimit = 2000;
                this.secondaryState = (GameState2) registry.lookup(195);
                this.targetRound = 250;
                this.activeState = (GameState2) registry.lookup(194);
                this.progressTarget = 250;
                this.listener = (BaseScreen) registry.lookup(66);
                return;
            }
            default: {
                Registry registry = GameState.root.scene
                    .registry.open(50, true);
                // Unlisted modes use entry 55 for all three panels.
                this.bottomPanel = (Actor) registry.lookup(55);
                this.slotPanel = (Actor) registry.lookup(55);
                this.headerPanel = (Actor) registry.lookup(55);
                bindWidgets();
                return;
            }
        }
    }

    /**
     * Runs the fade with a negative rate and puts the message timer back to playhead 0.
     */
    private void resetCounter() {
        this.fadeScreen.stop();
        this.fadeScreen.setRate(-65536);
        this.fadeScreen.start();
        this.messageScreen.stopAt(0);
    }

    /**
     * In mode 7 the level is held in turn; other modes read the width of the bar stored in
     * listener.
     */
    public final int meterLevel() {
        if (this.titlePaletteLoader != 7) {
            return this.listener.width;
        }
        return this.turn;
    }

    /**
     * Outside mode 7, step is the third argument to moveAndResize on the bar; mode 7 stores it in
     * turn.
     */
    public final void setMeterLevel(int step) {
        if (this.titlePaletteLoader != 7) {
            this.listener.moveAndResize(
                (short)0, (short)0, (short)step, (short)0);
        } else {
            this.turn = step;
        }
    }

    /**
     * Starts the meter through restoreFromState; mode 7 also shows slotPanel and starts rootState
     * at 0.
     */
    public final void startMeter(boolean target) {
        if (this.titlePaletteLoader != 7) {
            restoreFromState(target);
        } else {
            restoreFromState(target);
            this.slotPanel.setVisible(true);
            GameState.startTimeline(this.rootState, 0);
        }
    }

    // 16.16 fixed-point layout of the label strip along the current progress.
    public final void layoutLabels() {
        advancePhase();
        // Turns the progress into an x coordinate. (level << 32) / (255 << 16) is level /
        // 255 in 16.16; multiplying by turn and shifting twice by 16 leaves the integer level *
        // turn / 255. Example: level 510, turn 128 gives 256, which is then offset by
        // offsetPair[0].
        short[] point = GameState.toCoords(
            (short) (((int) ((long) (int) (((long) (meterLevel() << 16) << 16) / 16711680)
                * this.turn >> 16) >> 16) + this.offsetPair[0]),
            this.offsetPair[1]);
        short pointX = point[0];
        short pointY = point[1];
        // The slope dx/dy from the point to shortBuffer is taken in 16.16 and multiplied by -57 <<
        // 16, the gap from left to left + 57, so offset = -57 * dx / dy in 16.16. A dy of 0 is not
        // handled.
        int offset = (int) ((long) (int) (((long) (this.shortBuffer[0] - pointX << 16) << 16)
                / (this.shortBuffer[1] - pointY << 16))
                * ((this.labels[0].left() << 16) - (this.labels[0].left() + 57 << 16)) >> 16);
        int origin = this.labels[55].left << 16;
        int start = offset + origin;
        // 3670016 is 56 << 16, so the offset is spread evenly over the strip: step = offset / 56.
        int step = (int) (((long) (start - origin) << 16) / 3670016);
        // Labels 0 to 54 move to start - i * step; labels[55] is the origin and stays put.
        // Example: origin x 10 and offset 56 px put label 0 at 66 and label 54 at 12.
        for (int i = 0; i < 55; i++) {
            short labelX = (short) (start - step * i >> 16);
            this.labels[i].setPosition(labelX, this.labels[i].top);
            // A status bar whose anchorIndex matches the label follows that label's new x.
            for (int j = 0; j < 2; j++) {
                if (this.statusBars[j].anchorIndex == i) {
                    this.statusBars[j].setPosition(labelX, this.statusBars[j].top);
                }
            }
        }
    }

    /**
     * Phase 1 is the overlay stage, 2 the secondary stage and 3 main. A stage ends once its
     * state's playhead passes progressTarget or targetRound. Phase 1 moves to 2 when a secondary
     * state exists, and otherwise goes straight to 3.
     */
    public final void advancePhase() {
        if (1 == this.phase && this.progressTarget < this.activeState.playhead) {
            clearOverlay();
            if (this.secondaryState != null) {
                commitDisplay();
                return;
            }
            GameState.startTimeline(this.mainState, this.roundState);
            this.phase = 3;
            return;
        }
        if (2 == this.phase && this.targetRound < this.secondaryState.playhead) {
            clearSecondary();
            GameState.startTimeline(this.mainState, this.roundState);
            this.phase = 3;
        }
    }

    /**
     * Slot 2 is ignored. Slot 1 releases every voice holding a clip and marks it empty. Any other
     * value indexes units directly and clears the voice without releasing it, so it must be a
     * valid voice index.
     */
    public final void stopSound(byte slot) {
        if (2 == slot) {
            return;
        }
        if (1 == slot) {
            for (int i = 0; i < 1; i++) {
                if (this.slotOrder[i] < 8) {
                    this.units[i].release();
                    this.units[i].setUnit((GameState) null);
                    this.slotOrder[i] = 8;
                }
            }
        } else {
            this.units[slot].setUnit((GameState) null);
            this.slotOrder[slot] = 8;
        }
    }

    /**
     * Mode 3: a timer ending clears flagAuto and the timer's listener, then raises scene event 14.
     */
    private boolean handleDialogEvent(BaseScreen source,
                                       int type, int param) {
        if (13 == type) {
            this.flagAuto = false;
            this.timerScreen.listener = null;
            this.timerScreen.targetRound = -1;
            GameState.root.scene
                .trigger(14, 0);
            return true;
        }
        return super.handleEvent(source, type, param);
    }

    /**
     * Mode 12: when the inner timer reports event 13, the screen forwards event 19 with its own
     * tag to its listener. The other types go to the base handler.
     */
    private boolean handleOverlayEvent(BaseScreen source,
                                        int type, int param) {
        boolean consumed = false;
        if (13 == type) {
            if (this.listener != null) {
                this.listener.handleEvent(this, 19, this.targetRound);
            }
            consumed = true;
        }
        if (consumed || super.handleEvent(source, type, param)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the score panel's child timers by tag: 16 clears the overlay timer, 13 ends
     * suppression, and 19 clears the message timer and writes the career total into messageLabel.
     * Each completion then raises scene event 12 with the tag. A type 19 from a mode-12 slide also
     * ends suppression.
     */
    private boolean handleMenuEvent(BaseScreen source, int type, int param) {
        if (13 == type) {
            if (16 == param) {
                this.overlayScreen.listener = null;
                this.overlayScreen.targetRound = -1;
            }
            if (13 == param) {
                this.suppressEvents = false;
            }
            if (19 == param) {
                this.messageScreen.listener = null;
                this.messageScreen.targetRound = -1;
                Text label = GameState.toBytes("");
                label.append(new Text(
                    GameState.root.scene
                        .career.totals.value));
                this.messageLabel.setText(label);
            }
            GameState.root.scene
                .trigger(12, param);
            return true;
        }
        if (19 == type) {
            this.suppressEvents = false;
        }
        return super.handleEvent(source, type, param);
    }

    /**
     * Shows a player label in promptLabel: with pairs 1 it uses entry 276 plus the current
     * player's saved value, otherwise the name built by entry 314.
     */
    private void showMessageBox() {
        if (GameState.root.scene.model
                .session.pairs == 1) {
            buildMessage((byte)2, 276
                + (byte)GameState.root
                    .scene.model.currentPlayer().savedValue);
        } else {
            buildMessage((byte)2, 314);
        }
    }

    /**
     * A higher player count starts the confirm animation once and records it in turn, unless
     * amount is 1.
     */
    private void refreshCounter() {
        Actor netContainer = (Actor)
            this.headerPanel.child(1);
        Actor2 countLabel = (Actor2)
            netContainer.child(0);
        // The shown count is the session's currentPlayer field.
        int total = getActiveState().currentPlayer;
        if (this.turn < total) {
            int cond = 1 == GameState
                .root.scene.model.currentPlayer()
                    .amount ? 0 : 1;
            if (cond != 0) {
                this.confirmScreen.start();
                this.turn = total;
            }
        }
        Text bonusText = new Text(
            GameState.toBytes(""));
        bonusText.append(new Text(total));
        countLabel.setText(bonusText);
    }

    /**
     * Fills a frame's two roll texts and its total from session cells. When the first cell is 10,
     * the first text gets numberText(-1) and the second text also shows 10 instead of the second
     * cell.
     */
    private void fillSlotLabels(Actor slot, int score) {
        Actor2 l0 = (Actor2) slot.child(1);
        Actor2 l1 = (Actor2) slot.child(2);
        Actor2 l2 = (Actor2) slot.child(3);
        GameSession session = getActiveState();
        int primary = session.getCell(score, 0);
        int second = primary;
        if (primary == 10) {
            l0.setText(GameState.numberText(-1));
        } else {
            l0.setText(GameState.numberText(primary));
            second = session.getCell(score, 1);
        }
        l1.setText(GameState.numberText(second));
        // The total is read through getSlot; -1 goes through numberText, and other values are
        // printed as numbers.
        int totalVal = session.cells[session.getSlot(score)];
        if (totalVal == -1) {
            l2.setText(GameState.numberText(totalVal));
        } else {
            l2.setText(new Text(totalVal));
        }
    }

    /**
     * Sets up a mode-12 slide: stateMachine moves labelA by the keyframes in shortBuffer, and
     * timerScreen is a mode-11 timer over a group holding that state. turn 2000 is the base
     * duration for random slides, and scheduleAnimation replaces the timer's end playhead of 0.
     */
    private void initSlide(Actor slotPanelRef,
                            Actor2 promptRef, boolean param3) {
        this.targetRound = -1;
        this.slotPanel       = slotPanelRef;
        this.labelA           = promptRef;
        this.turn   = 2000;
        this.shortBuffer = GameState.createBuffer(
            (short)2, (byte)2, (byte)0, (byte)2);
        this.stateMachine = new GameState2(1);
        this.stateMachine.attach(
            this.labelA, this.stateMachine.defaultChannel);
        this.stateMachine.keyframes = this.shortBuffer;
        this.stateMachine.update(
            this.stateMachine.duration, 1);
        GameState2 swipeState = new GameState2(2);
        swipeState.add(this.stateMachine);
        this.timerScreen           =
            new GameScreen(swipeState, 0, param3, 11);
    }

    /**
     * Fetches the score panel's shared labels and builds its four child timers from registry 50.
     * The units must already exist (initUnitSlots), since each is attached here.
     */
    private void bindWidgets() {
        Registry registry = GameState
            .root.scene.registry.open(50, true);
        this.backgroundPanel = (Actor) registry.lookup(26);
        this.labelA  = (Actor2) registry.lookup(37);
        this.promptLabel  = (Actor2) registry.lookup(28);
        this.labelB   = (Actor2) registry.lookup(29);
        this.hintLabel  = (Actor2) registry.lookup(30);
        this.labelE = (Actor2) registry.lookup(38);
        GameState2 reveal = (GameState2) registry.lookup(49);
        this.stateMachine = (GameState2) registry.lookup(50);
        // Built with turnLimit -1, so this timer never completes until a caller sets turnLimit, as
        // event 13 does with 5000.
        this.timerScreen           = new GameScreen(reveal, 11);
        this.hintScreen       = new GameScreen(
            (Actor) registry.lookup(27), this.hintLabel, 12);
        this.statusPanel            = (Actor) registry.lookup(62);
        this.fadeScreen  = new GameScreen((GameState2)
            registry.lookup(63), 250, 11);
        for (int i = 0; i < 2; i++) {
            this.units[i].attach();
        }
        this.messageLabel      = (Actor2) registry.lookup(56);
        this.messageScreen = new GameScreen(
            (GameState2) registry.lookup(57), 3250, 11);
        this.timerBar          = (Actor) registry.lookup(60);
        this.markerPanel         = (Actor) registry.lookup(61);
        this.leftPanel          = (Actor) registry.lookup(58);
        this.rightPanel         = (Actor) registry.lookup(59);
    }

    /**
     * The counterpart of stopAt: it starts updating this screen, then starts each session.
     * With -1, only sessions whose playhead is 0 get a start point: 0 forward, turnLimit reversed.
     */
    private void startFrom(int param) {
        GameState.root.scene.startUpdating(this);
        int resolved = param;
        if (-1 == resolved) {
            int reversed =
                this.sessions[0].direction() < 0 ? 1 : 0;
            resolved = reversed == 0
                ? 0 : this.turnLimit;
        }
        // A session whose playhead is not 0 keeps its place, so a stopped or paused run continues
        // where it was.
        for (int i = 0; i < this.turn; i++) {
            if (this.sessions[i].playhead == 0) {
                this.sessions[i].playhead = resolved;
            }
            this.sessions[i].start();
            this.sessions[i].update(0, 0);
        }
        // A timer created with suppress ends up with flagAuto false, so update restarts it at each
        // end and reports every lap.
        if (this.suppressEvents) {
            this.flagAuto = false;
        }
    }

    /**
     * Makes this a single-session timer that stops at its end (flagAuto true), with no listener
     * tag yet.
     */
    private void startSession(GameState2 rootState,
                                int turnLimit,
                                boolean suppress) {
        this.targetRound   = -1;
        this.sessions          = null;
        this.turn = 1;
        this.turnLimit         = turnLimit;
        this.suppressEvents    = suppress;
        this.flagAuto          = true;
        this.sessions          = new GameState2[this.turn];
        this.sessions[0]       = rootState;
    }

    /**
     * Builds a timer over one session ending at turnLimit.
     */
    public GameScreen(GameState2 session, int turnLimit,
                       int mode) {
        this.titlePaletteLoader = (byte) mode;
        startSession(session, turnLimit, false);
    }

    /**
     * Builds a timer; suppress makes startFrom turn it into a looping timer.
     */
    private GameScreen(GameState2 session, int turnLimit,
                         boolean suppress, int mode) {
        this.titlePaletteLoader = (byte) mode;
        startSession(session, turnLimit, suppress);
    }

    /**
     * Builds a timer with turnLimit -1, which never completes until a caller sets a limit.
     */
    private GameScreen(GameState2 rootState, int mode) {
        this.titlePaletteLoader = (byte) mode;
        startSession(rootState, -1, false);
    }
}
