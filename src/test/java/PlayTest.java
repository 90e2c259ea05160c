/*
 * Plays whole matches in the emulated game and checks what the screen, the scorers and the saved
 * data show. start writes a match's settings by reflection and waits for a new game screen, bowl
 * feeds four throw bytes through the aiming meters and then steps the physics to rest in one
 * locked step, and fireUntil presses select until a condition holds. Reads that must see a
 * consistent game go through Emulator.locked, which runs them on the display's event thread
 * between frames. Every test but the pure scoring one starts a match or shows the main menu first,
 * since all of them share one emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The game screen (Dialog kind 29) played through its own key handling: keys go to the root
 * scene's pressOption under the game lock, and the throw bytes are set on the screen just before
 * select commits each of them. Then the scoring that the modes rest on.
 */
public class PlayTest {
    /**
     * An option code for pressOption, used here as select.
     */
    private static final int FIRE = 5;
    /** [position, power, aim, spin]: off the left of the lane, and into the pins. */
    private static final int[] GUTTER = {0, 150, 0, 255};
    /**
     * The throw that PhysicsTest shows striking a full rack.
     */
    private static final int[] POCKET = {128, 150, 143, 128};

    private static Object scene() throws Exception {
        return Emulator.read("GameState", "root.scene");
    }

    private static Object model() throws Exception {
        return Emulator.read("GameState", "root.scene.model");
    }

    private static Object screen() throws Exception {
        return Emulator.read("GameState", "root.scene.dialog");
    }

    /**
     * Widens any boxed number field, such as a byte or short, to int.
     */
    private static int number(Object target, String name) throws Exception {
        return ((Number) Emulator.field(target, name)).intValue();
    }

    private static void key(final int code) throws Exception {
        // Both calls run in one locked step, false then true, so no frame runs between them.
        Emulator.locked(() -> {
            Emulator.call(scene(), "pressOption", code, false);
            return Emulator.call(scene(), "pressOption", code, true);
        });
    }

    private static String text(Object view) throws Exception {
        Object text = Emulator.field(view, "text");
        // Only the first length bytes are text, one ISO-8859-1 character per byte.
        return new String((byte[]) Emulator.field(text, "chars"), 0, number(text, "length"), "ISO-8859-1");
    }

    private static Object child(Object view, int... path) throws Exception {
        for (int index : path) {
            // Each index goes one level deeper, so child(view, 0, 1) is child 1 of child 0.
            view = Emulator.call(view, "child", index);
        }
        return view;
    }

    private static int phase() throws Exception {
        return number(model(), "phase");
    }

    /** Starts a match of kind 0 standard, 1 spare challenge, 2 survival or 3 practice, with no computer. */
    private static Object start(final int kind, final boolean twoPlayers) throws Exception {
        return start(kind, twoPlayers, 8);
    }

    /** The same against computer bowler 0..7; 8 is none. */
    private static Object start(final int kind, final boolean twoPlayers, final int computer) throws Exception {
        Emulator.midlet();
        Emulator.waitFor(() -> Emulator.read("GameState", "root.scene.model"));
        // Kept so the final wait accepts only a newer game screen, not one left by an earlier
        // test.
        final Object before = screen();
        Emulator.locked(() -> {
            Object settings = Emulator.field(scene(), "settings");
            // Names the player "AB" through the game's own byte conversion.
            Emulator.call(Emulator.field(settings, "name"), "assign", Emulator.call(Emulator.type("GameState"), "toBytes", "AB"));
            // Clears pending, the flag that the options' tips row flips in MenuTest.
            Emulator.set(settings, "pending", false);
            // Practice needs none of the match settings below and has its own command.
            if (kind == 3) {
                return Emulator.call(scene(), "runCommand", 90);
            }
            // count is 1 for two players and 0 for one.
            Emulator.set(settings, "count", twoPlayers ? 1 : 0);
            Emulator.set(settings, "tally", new int[] {0, 1});
            Emulator.set(settings, "history", new int[] {2, 3});
            Emulator.set(settings, "phase", kind);
            Emulator.set(settings, "savedValue", kind);
            // value carries the computer bowler, where 8 means none.
            Emulator.set(settings, "value", computer);
            Emulator.set(settings, "threshold", 8);
            Emulator.set(settings, "bonus", 8);
            // loadSettings must run after every field above is set and before command 95 opens the
            // match.
            Emulator.call(model(), "loadSettings");
            return Emulator.call(scene(), "runCommand", 95);
        });
        return Emulator.waitFor(() -> {
            Object dialog = screen();
            // A kind 29 dialog counts only once its lane is set, so callers can read its HUD at
            // once.
            return dialog != null && dialog != before && (Byte) Emulator.field(dialog, "kind") == 29
                    && Emulator.field(dialog, "lane") != null ? dialog : null;
        });
    }

    /** Presses select until done holds: it skips intros, tips, pop-ups and banners. */
    private static void fireUntil(final Emulator.Probe done) throws Exception {
        Emulator.waitFor(() -> {
            // Checked before each press, so no select is sent once done holds.
            if (Boolean.TRUE.equals(done.get())) {
                return true;
            }
            // key locks again, but this probe already runs inside locked on the event thread, so
            // its step runs at once instead of queueing behind itself.
            key(FIRE);
            return false;
        });
    }

    /** Goes on until a player aims (phase 1). */
    private static void toAim() throws Exception {
        // aiming counts the meters from 1, so a fresh throw starts at 1.
        fireUntil(() -> phase() == 1 && number(screen(), "aiming") == 1);
    }

    /** Throws the four bytes through the meters; gives the mask of the pins this throw knocked down. */
    private static int bowl(final int[] bytes) throws Exception {
        toAim();
        // currentPinMask holds the pins already down before this ball; physics.knocked counts them
        // too, so they are masked out at the end.
        final int before = ((Number) Emulator.call(model(), "currentPinMask")).intValue();
        for (int i = 0; i < 4; i++) {
            final int phase = i + 1;
            // Each meter's byte is written only once the screen is on that meter.
            Emulator.waitFor(() -> number(screen(), "aiming") == phase);
            Emulator.locked(() -> {
                ((int[]) Emulator.field(screen(), "throwBytes"))[phase] = bytes[phase - 1];
                Emulator.call(scene(), "pressOption", FIRE, false);
                return Emulator.call(scene(), "pressOption", FIRE, true);
            });
        }
        // The physics is stepped in 40 ms ticks until the ball stops, all within one locked step,
        // so the result does not wait on real frames.
        int knocked = (Integer) Emulator.locked(() -> {
            Object physics = Emulator.field(model(), "physics");
            while ((Boolean) Emulator.field(physics, "playing")) {
                Emulator.call(model(), "tick", 40);
            }
            return ((Number) Emulator.field(physics, "knocked")).intValue();
        });
        key(FIRE);
        // For example, with 959 down before and 1023 knocked, this ball knocked 64, a single pin.
        return knocked & ~before;
    }

    private static Object session(int player) throws Exception {
        // The match session holds one entry per player, each with a session of its own.
        Object players = Emulator.field(Emulator.field(model(), "session"), "players");
        return Emulator.field(Array.get(players, player), "session");
    }

    @Test
    public void aStandardFrameShowsThePinsEachBallKnockedDown() throws Exception {
        Object game = start(0, false);
        toAim();
        // The first throw's hint goes on over the pop-up and the aim that follow it.
        assertTrue((Boolean) Emulator.field(Emulator.field(Emulator.field(game, "hud"), "hintLabel"), "visible"));
        // The gutter throw knocks nothing, and the pocket throw then takes whatever still stands.
        int first = Integer.bitCount(bowl(GUTTER));
        int second = Integer.bitCount(bowl(POCKET));
        assertEquals(0, first);
        toAim();
        Object frame = child(Emulator.field(Emulator.field(game, "hud"), "slotPanel"), 0, 1);
        assertEquals("0", text(child(frame, 1)));
        // The second box shows "/" for a spare, else the count.
        assertEquals(second == 10 ? "/" : String.valueOf(second), text(child(frame, 2)));
        assertEquals(1, number(session(0), "round"));
        if (second < 10) {
            assertEquals(String.valueOf(second), text(child(frame, 3)));
            // After an open first frame, a player session's currentPlayer holds the total, here
            // the second ball's count.
            assertEquals(second, number(session(0), "currentPlayer"));
        }
    }

    @Test
    public void theSpareChallengeEndsAfterThreeMissesOfTheFirstLeave() throws Exception {
        Object game = start(1, false);
        toAim();
        Object caption = child(Emulator.field(Emulator.field(game, "hud"), "slotPanel"), 0, 1);
        assertEquals("7 : 30", text(caption));
        // 959 is 1023 less bit 6, so every pin but that one is down.
        assertEquals(959, ((Number) Emulator.call(model(), "currentPinMask")).intValue());
        bowl(GUTTER);
        toAim();
        assertEquals("7 : 20", text(caption));
        bowl(GUTTER);
        bowl(GUTTER);
        // The third miss ends the match; fireUntil skips whatever shows in between.
        fireUntil(() -> Emulator.field(game, "matchOver"));
        assertEquals(15, phase());
        assertEquals(3, number(session(0), "pairs"));
        fireUntil(() -> shownKind() == 13);
        assertEquals("[68, 76, -6, 71, 92]", java.util.Arrays.toString((int[]) Emulator.field(screen(), "actions")));
    }

    @Test
    public void survivalGoesOnWithStrikesAndEndsWithTheFirstOpenFrame() throws Exception {
        Object game = start(2, false);
        int strikes = 0;
        int points = 0;
        // Stops at the first non-strike or after two strikes; each strike adds 10 plus 20 for each
        // earlier one, so the totals run 10, then 40.
        while (strikes < 2 && Integer.bitCount(bowl(POCKET)) == 10) {
            points += 10 + 20 * strikes++;
            assertEquals(points, number(session(0), "currentPlayer"));
        }
        // sequence 1 means the second ball of the frame is due, so one more miss closes it;
        // otherwise a whole frame of two misses is needed.
        if (number(session(0), "sequence") == 1) {
            bowl(GUTTER);
        } else {
            bowl(GUTTER);
            bowl(GUTTER);
        }
        fireUntil(() -> Emulator.field(game, "matchOver"));
        assertTrue((Boolean) Emulator.field(session(0), "finished"));
        assertEquals(strikes, number(session(0), "round"));
        assertEquals(points, number(session(0), "currentPlayer"));
        Object mark = child(Emulator.field(Emulator.field(game, "hud"), "slotPanel"), 0, 2);
        // The mark in slot 2 shows exactly when there was a strike.
        assertEquals(strikes > 0, Emulator.field(mark, "visible"));
    }

    @Test
    public void twoPlayersHandThePhoneOverAfterEachFrame() throws Exception {
        Object game = start(0, true);
        bowl(GUTTER);
        bowl(GUTTER);
        Object banner = Emulator.field(game, "banner");
        // Select is pressed until phase 9, with the banner up for the second player.
        fireUntil(() -> phase() == 9);
        assertTrue((Boolean) Emulator.field(banner, "visible"));
        assertEquals("Player 2 to bowl", text(Emulator.field(banner, "titleLabel")));
        key(FIRE);
        Emulator.waitFor(() -> number(screen(), "aiming") == 1);
        // On the match session, currentPlayer is the player's index, unlike on a player's own
        // session.
        assertEquals(1, number(Emulator.field(model(), "session"), "currentPlayer"));
        // Focus coming back in the middle of the match leads to the interruption menu.
        Emulator.locked(() -> {
            // Focus is lost and regained within one locked step.
            Emulator.call(scene(), "setActive", false);
            return Emulator.call(scene(), "setActive", true);
        });
        Emulator.waitFor(() -> screen() != null && (Byte) Emulator.field(screen(), "kind") == 24);
        // Resumed, then paused by the host (a minimized window): the interruption menu again.
        key(FIRE);
        Emulator.waitFor(() -> screen() != null && Emulator.field(screen(), "lane") != null);
        // pauseApp runs on the event thread under the lock, through run.
        Emulator.run(Emulator.midlet(), "pauseApp");
        Emulator.waitFor(() -> screen() != null && (Byte) Emulator.field(screen(), "kind") == 24);
    }

    @Test
    public void aSaveWhileTheComputersBallRollsLeavesTheMatchAndItsCardAsTheyWere() throws Exception {
        Object game = start(0, false, 0);
        for (int ball = 0; ball < 4; ball++) {
            bowl(GUTTER);
        }
        // The computer's first ball of frame 2 is launched, and saved while it rolls.
        fireUntil(() -> phase() == 5 && number(Emulator.field(model(), "session"), "currentPlayer") == 1
                && number(session(1), "round") == 1 && number(session(1), "sequence") == 0);
        // On the computer's session, currentPlayer is its total before the save.
        final int points = number(session(1), "currentPlayer");
        // Saved under the lock while the ball is still rolling.
        Emulator.run(Emulator.field(scene(), "storage"), "saveMatch");
        assertEquals(5, phase());
        assertEquals(1, number(session(1), "round"));
        assertEquals(points, number(session(1), "currentPlayer"));
        toAim();
        // round 2 means player 1 has two frames done, and the match goes on.
        assertEquals(2, number(session(0), "round"));
        assertEquals(false, Emulator.field(game, "matchOver"));
    }

    @Test
    public void practiceSetsTheSameRackAgainAndScoresNothing() throws Exception {
        start(3, false);
        toAim();
        key(8);
        // After option 8, the mask is 1: bit 0 alone.
        assertEquals(1, ((Number) Emulator.call(model(), "currentPinMask")).intValue());
        bowl(GUTTER);
        toAim();
        // The same rack is set again after the throw, and nothing is scored.
        assertEquals(1, ((Number) Emulator.call(model(), "currentPinMask")).intValue());
        assertEquals(0, number(session(0), "currentPlayer"));
    }

    /** Runs a command of the root scene, as a menu row does, and waits for the dialog of kind. */
    private static Object command(final int command, int kind) throws Exception {
        // The command runs under the lock, and the dialog is awaited outside it, so frames can
        // run.
        Emulator.locked(() -> Emulator.call(scene(), "runCommand", command));
        return Emulator.waitForDialog(kind);
    }

    private static int pins() throws Exception {
        return ((Number) Emulator.call(model(), "currentPinMask")).intValue();
    }

    @Test
    public void aMatchComesBackOnItsFrameAfterAReplayIsPreviewedAndPlayedFromThePauseMenu() throws Exception {
        start(0, false);
        bowl(POCKET);
        toAim();
        // The session object, frame and rack before the replay, to compare once the match resumes.
        final Object match = Emulator.field(model(), "session");
        final int frame = number(session(0), "round");
        final int rack = pins();
        final Object replays = Emulator.field(scene(), "replays");
        Emulator.locked(() -> {
            // findFreeSlot, the value set from count and saveReplay run in one locked step, in
            // that order.
            Emulator.call(replays, "findFreeSlot");
            Emulator.set(replays, "value", Emulator.field(replays, "count"));
            return Emulator.call(Emulator.field(scene(), "storage"), "saveReplay");
        });
        // Command 71 opens the kind 19 list from the pause menu.
        command(71, 19);
        // For rows 1 and 2, option 2 is pressed row times, then select plays that row.
        for (int row = 1; row <= 2; row++) {
            for (int i = 0; i < row; i++) {
                key(2);
            }
            key(FIRE);
            Emulator.waitFor(() -> screen() != null && Emulator.field(screen(), "lane") != null);
            // Either phase 16 or the replaying flag shows that a replay is on the lane.
            assertTrue(phase() == 16 || (Boolean) Emulator.field(model(), "replaying"));
            // Option 6 leaves the replay and returns to the kind 19 list.
            key(6);
            Emulator.waitForDialog(19);
        }
        // Option 6 on the list itself resumes the match.
        key(6);
        Emulator.waitFor(() -> screen() != null && number(screen(), "aiming") == 1);
        // Resuming builds a new session object, of type 10, yet on the same frame and rack.
        assertTrue(Emulator.field(model(), "session") != match);
        assertEquals(10, number(Emulator.field(model(), "session"), "type"));
        assertEquals(frame, number(session(0), "round"));
        assertEquals(rack, pins());
    }

    @Test
    public void aFullSetOfReplaySlotsLeavesSaveOutAndAnEmptySlotPlaysNothing() throws Exception {
        Emulator.mainMenu();
        // flags marks the used slots; the array is the game's own reference, so the writes below
        // change the game directly.
        final boolean[] used = (boolean[]) Emulator.field(Emulator.field(scene(), "replays"), "flags");
        java.util.Arrays.fill(used, true);
        Object full = command(33, 19);
        // With every slot used, the list has 3 actions; one free slot adds a fourth.
        assertEquals(3, ((int[]) Emulator.field(full, "actions")).length);
        key(6);
        Emulator.waitForDialog(0);
        used[0] = false;
        Object replays = command(33, 19);
        assertEquals(4, ((int[]) Emulator.field(replays, "actions")).length);
        // Slot 0 is empty, so the two selects below play nothing and leave the same list shown.
        Emulator.set(Emulator.field(scene(), "replays"), "value", 0);
        key(2);
        key(FIRE);
        key(2);
        key(FIRE);
        assertEquals(replays, screen());
        // Saving into the last free slot takes the Save row off the screen that Back returns to.
        key(2);
        key(FIRE);
        // Saving opens a kind 7 box, and a second kind 7 box follows the choice.
        Object box = Emulator.waitForDialog(7);
        key(2);
        key(FIRE);
        Emulator.waitFor(() -> screen() != box && shownKind() == 7);
        key(6);
        assertEquals(replays, Emulator.waitForDialog(19));
        assertEquals(3, ((int[]) Emulator.field(replays, "actions")).length);
    }

    @Test
    public void nextLeaveMovesTheChallengeToTheFollowingLeaveWithFreshTries() throws Exception {
        Object game = start(1, false);
        bowl(GUTTER);
        toAim();
        Object caption = child(Emulator.field(Emulator.field(game, "hud"), "slotPanel"), 0, 1);
        assertEquals("7 : 20", text(caption));
        // Command 63 opens the kind 13 dialog, and option 1 with select picks the next leave.
        command(63, 13);
        key(1);
        key(FIRE);
        game = Emulator.waitFor(() -> screen() != null && number(screen(), "aiming") == 1 ? screen() : null);
        caption = child(Emulator.field(Emulator.field(game, "hud"), "slotPanel"), 0, 1);
        assertEquals("1-5 : 35", text(caption));
        // 1006 is 1023 less bits 0 and 4, so those two pins stand: the 1-5 leave.
        assertEquals(1006, pins());
        bowl(GUTTER);
        toAim();
        // A miss lowers the caption's second number while the leave and the mask stay the same.
        assertEquals("1-5 : 23", text(caption));
        assertEquals(1006, pins());
    }

    @Test
    public void theTutorialOpensAPracticeLaneWithTheControlsHelpOnce() throws Exception {
        Emulator.mainMenu();
        // pending is cleared before command 35 starts the tutorial.
        Emulator.set(Emulator.field(scene(), "settings"), "pending", false);
        final Object menu = screen();
        Emulator.locked(() -> Emulator.call(scene(), "runCommand", 35));
        Object popup = Emulator.waitFor(() -> {
            Object game = screen();
            // Only a newer screen's visible popup counts; the menu and an empty screen give null.
            Object shown = game == menu || game == null ? null : Emulator.field(game, "popup");
            return shown != null && (Boolean) Emulator.field(shown, "visible") ? shown : null;
        });
        assertTrue((Boolean) Emulator.call(Emulator.field(model(), "session"), "isPractice"));
        // Entry 8 of text group 50 is the help text checked here.
        Object texts = ((Object[]) Emulator.field(Emulator.field(scene(), "registry"), "groups"))[50];
        Object caption = Emulator.call(texts, "lookup", 8);
        assertTrue(text(caption).startsWith("Left/right"));
        key(FIRE);
        // One select hides the popup and leaves the caption single-line.
        assertEquals(false, Emulator.field(popup, "visible"));
        assertEquals(false, Emulator.field(caption, "multiline"));
        command(63, 13);
        assertEquals(false, Emulator.field(scene(), "showHelp"));
    }

    private static int shownKind() throws Exception {
        Object shown = screen();
        return shown == null ? -1 : (Byte) Emulator.field(shown, "kind");
    }

    @Test
    public void aPerfectGameNamesItsNewAwardOnceAndTheNextMatchEndsOnTheMenuAfterAMatch() throws Exception {
        start(0, false);
        for (int ball = 0; ball < 12; ball++) {
            // Twelve strikes: ten frames plus the tenth frame's two bonus balls.
            assertEquals(10, Integer.bitCount(bowl(POCKET)));
        }
        fireUntil(() -> shownKind() == 12);
        assertEquals(300, number(session(0), "currentPlayer"));
        int[] lines = (int[]) Emulator.field(screen(), "lines");
        assertEquals(118, lines[lines.length - 2]);
        boolean[] awards = (boolean[]) Emulator.field(Emulator.field(scene(), "career"), "newAwards");
        assertEquals("[false, false, false, false, false]", java.util.Arrays.toString(awards));
        Object points = Emulator.field(Emulator.field(scene(), "career"), "totals");
        // A second match runs on the same emulator, and the totals object read above is the live
        // one, so its value can be compared.
        start(0, false);
        int before = number(points, "value");
        // Twenty misses make ten open frames.
        for (int ball = 0; ball < 20; ball++) {
            bowl(GUTTER);
        }
        fireUntil(() -> shownKind() == 20 || shownKind() == 12);
        assertEquals(20, shownKind());
        assertEquals("[68, 76, -6, 71, 92, -63]", java.util.Arrays.toString((int[]) Emulator.field(screen(), "actions")));
        // A scoreless match lowers the career totals value.
        assertTrue(number(points, "value") < before);
    }

    /** Balls as GameState.applyRoll hands them to a ten-frame scorer; gives the total. */
    private static int tenFrames(int... balls) {
        // scorer.sequence tells which ball of the frame is due, and down is the mask of pins
        // already down that the second and third balls get; currentPlayer ends as the total.
        GameSession scorer = new GameSession(5);
        short down = 0;
        for (int pins : balls) {
            int ball = scorer.sequence;
            short before = down;
            if (ball == 0) {
                scorer.recordFirstBall(pins, false, false);
            } else if (ball == 1) {
                scorer.recordSecondBall(before, pins, false, false);
            } else {
                scorer.recordThirdBall(before, pins, false);
            }
            // down resets to 0 at a new frame or after a tenth-frame strike; otherwise the lowest
            // pins bits are set, e.g. 4 pins gives 15.
            down = scorer.sequence == 0 || pins == 10 && scorer.round == 9 ? 0 : (short) ((1 << pins) - 1);
        }
        return scorer.currentPlayer;
    }

    @Test
    public void theRollingBallIsHeardWithSoundOnAndNotWithSoundOff() throws Exception {
        start(0, false);
        Object voice = ((Object[]) Emulator.field(Emulator.field(scene(), "effects"), "units"))[0];
        bowl(POCKET);
        Object clip = Emulator.field(voice, "currentSound");
        assertTrue(Emulator.field(clip, "player") != null);
        Emulator.locked(() -> {
            // setting 0 turns sound off, and sound 1 is stopped in the same locked step.
            Emulator.set(Emulator.field(scene(), "settings"), "setting", (short) 0);
            return Emulator.call(Emulator.field(scene(), "effects"), "stopSound", (byte) 1);
        });
        bowl(GUTTER);
        assertEquals(null, Emulator.field(voice, "currentSound"));
    }

    @Test
    public void strikesAndSparesScoreTheirBonusBallsAndThePerfectGameIs300() {
        assertEquals(300, tenFrames(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        // Nine and a miss in every frame: 10 times 9 is 90.
        assertEquals(90, tenFrames(9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0));
        // A spare of 5 and 5 plus a bonus of 5 is 15, then 5; a strike plus 4 and 1 is 15, then 5:
        // 40 in all.
        assertEquals(15 + 5 + 15 + 5, tenFrames(5, 5, 5, 0, 10, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // Nine empty frames, then a tenth-frame strike with two bonus balls of 5: 20.
        assertEquals(20, tenFrames(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 5));
    }
}
