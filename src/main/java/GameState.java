/*
 * Implements a bowling game's match model, career records, options, replays, sound, fonts and
 * storage in one class, whose role is chosen by the type byte each constructor stores; most
 * instance methods branch on that byte. The match model moves each throw through numbered phases,
 * building the next phase and a scene trigger in resumeTurn, nextAction, launchThrow, resolveThrow
 * and finishThrow. Type 30 objects are byte-buffer record stores: writeState, writeExtra and
 * saveOptions fill one, and close writes a CRC32 of everything after the first four bytes and
 * replaces the stored record, while read mode checks that CRC and sets valid. Type 4 objects read
 * one resource split into numbered parts, opening the next part as reads run past the current one.
 * Shared objects are reached through the static root, whose scene holds the model, career,
 * settings, replays, cheats, stash and registry, and sound calls are guarded by acquireLock and
 * releaseLock, which every caller must pair.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends DataStream {
	public Registry transform;
	public static byte[] rankStealMap;
	public boolean[][] saveFlags;
	public GameState lowMarks;
	/**
	 * Reused by role: the career keeps the best counts[0] from mode-1 games here, the match model
	 * keeps the recorded ball that currentBall returns in a replay, and the recorder keeps the
	 * first frame at which the ball passes lane.level, with 500000 meaning not reached yet.
	 */
	public int record;
	public FontData font;
	public byte type;
	public byte[] data;
	public short setting;
	public GameState currentSound;
	public GameState[] voices;
	public byte[] scratch;
	public int laneWidth;
	public InputStream input;
	/**
	 * In the match model, the current step of a throw: 1 to 4 are the aiming steps isAiming
	 * accepts, 5 a rolling ball, 6 the non-human turn, 13 a scored throw, 15 a finished match or
	 * replay and 16 a replay preview, while 8 to 12 are waiting states; each change is followed by
	 * a scene trigger.
	 */
	public int phase;
	public GameSession session;
	public int level;
	public static GameScene activeScene;
	public boolean marked;
	public boolean[] newAwards;
	public int count;
	public int scale;
	public byte category;
	public GameScene scene;
	public Player player;
	public int offsetZ;
	public int[] table;
	public int steps;
	public boolean valid;
	public int depth;
	public GameState highMarks;
	public short[] symmetricKeys;
	public int decay;
	public static int[] scratchInts;
	/**
	 * Index of the last pooled point obtainVec may hand out; -1 makes it allocate a new point.
	 */
	public static int pointPoolIndex;
	public GameSession sessionTwo;
	public Point3 position;
	public short previousPins;
	public static Registry[] objectPool;
	public int[] matchTable;
	public int[] spreadGrowth;
	public static Animation defaultAnimation;
	public static boolean paused;
	public static byte[] parents;
	public boolean[] flags;
	public Vector items;
	public byte[][] palettes;
	public GameState source;
	public boolean replaying;
	public boolean pending;
	public boolean locked;
	public int nextAge;
	public int levelNumber;
	public int tier;
	public GameState saveRecord;
	public GameState fontTable;
	public boolean firstShot;
	public int savedPhase;
	/**
	 * Index of the last pooled Registry obtainObject may hand out; -1 makes it allocate one.
	 */
	public static int objectPoolIndex;
	public int[] values;
	/**
	 * Side the lock gives way to; acquireLock sets it to the other side before waiting.
	 */
	public static int lockOwner;
	public Animation[] animations;
	public static boolean busy;
	public static Object lock;
	public GameState[] activeSounds;
	public int cursor;
	public Actor2[] actors;
	public GameState bonusTable;
	public short[][] rows;
	public Text name;
	public boolean autoRoll;
	public static Point3[] pointPool;
	public int marker;
	public Actor2 sprite;
	public int span;
	/**
	 * Per-side nesting depth for acquireLock, index 1 for midlet.gameThread and 0 for any other
	 * thread; a side holds the lock while its count is above 0.
	 */
	public static int[] lockCounts;
	public int threshold;
	/**
	 * Meaning depends on role: the four packed throw bytes in the match model (see throwParams),
	 * the rating that addScore keeps within 0..1000 in the totals, the medal level cached before a
	 * game in the career, the read/write position in a record store and the total size in a
	 * resource reader.
	 */
	public int value;
	public static GameMidlet app;
	public static byte[] modeTable;
	public Point3 velocity;
	public GameState profile;
	public GameState totals;
	public boolean visible;
	public LanePhysics physics;
	public boolean fresh;
	public int radius;
	public static boolean enabled = true;
	public int[] tally;
	public Point3 target;
	public int drag;
	public GameMidlet owner;
	public int savedValue;
	public GameSession sessionThree;
	public GameState audioManager;
	public int limit;
	public int capacity;
	public int phaseOffset;
	public int[] history;
	public static GameMidlet midlet;
	public int bonus;
	public int[] spreadBase;
	public int[] spreadScale;
	public short[] shortTable;
	public int amount;
	public boolean[] medals;
	public int[] symmetricColors;
	/**
	 * Shared root: its scene holds the objects most methods reach, and randomRange keeps its seed
	 * in root.count.
	 */
	public static GameState root;
	public static MainCanvas component;
	public static String[][] strings;
	public int rank;
	/**
	 * For a record store, 0 opens the stored record for reading; 1 or 2 build a new buffer that
	 * close writes back.
	 */
	public byte storeMode;
	public Registry bundle;

	static {
		scratchInts = new int[8];
		Point3[] points = new Point3[100];
		for (int i1 = 0; i1 < 100; i1++) {
			points[i1] = new Point3();
		}
		pointPool = points;
		// The pools are created full, but with their indices at -1 obtainVec and obtainObject
		// allocate fresh objects.
		pointPoolIndex = -1;
		lockOwner = 1;
		lockCounts = new int[2];
		Registry[] registries50 = new Registry[50];
		for (int i1 = 0; i1 < 50; i1++) {
			registries50[i1] = new Registry(0);
		}
		objectPool = registries50;
		objectPoolIndex = -1;
		modeTable = new byte[] { 3, 0, 3, -1 };
		rankStealMap = new byte[] { -1, 2, -1, -1 };
		// Parent links for hasParent: entry i is the parent of node i and -1 ends a chain, so node
		// 2 leads to 3, then 0, then -1.
		parents = new byte[] { -1, 0, 3, 0 };
		strings = null;
		lock = new Object();
		paused = false;
		busy = false;
	}

	/**
	 * Records a finished game in the career and then, through totals, in the rating object, whose
	 * own call takes the second branch. The score is read from frameSession.currentPlayer. In the
	 * career, per-mode arrays use modes 0 to 2: table holds the best score, tally the game count,
	 * values the score sum, history five recent scores and medals three band flags. In the totals,
	 * addScore moves the rating for new medals, perfect games, a win and how the score compares
	 * with the high and low marks.
	 */
	private void recordGame(int mode, GameSession frameSession, boolean won) {
		if (type != 11) {
			int score = frameSession.currentPlayer;
			boolean allMarked = true;
			GameScene gameScene = root.scene;
			savedPhase = -1;
			// Caches the medal level from before setBandFlags runs below; the totals branch
			// compares it with the level afterwards, so a new medal earns a reason, and
			// hasPendingAward makes the same comparison.
			value = medalLevel(mode);
			if (mode == 0 || mode == 2 || mode == 1) {
				// Only a strictly higher score replaces the best and its saved session; a tie
				// keeps the older one, and savedPhase keeps the previous best (otherwise -1).
				if (table[mode] < score) {
					savedPhase = table[mode];
					table[mode] = score;
					switch (mode) {
					case 0:
						session = frameSession;
						break;
					case 1:
						sessionTwo = frameSession;
						break;
					case 2:
						sessionThree = frameSession;
						break;
					default:
						break;
					}
					GameState bonusState = gameScene.storage;
					if (hasActiveRound()) {
						bonusState.pending = true;
					}
				}
				tally[mode]++;
				values[mode] += score;
				// keep the last five results of this mode
				for (int i3 = 1; i3 < 5; i3++) {
					// Each mode owns five history slots from mode*5; scores shift down one slot
					// and the newest lands in the last, e.g. mode 1 uses slots 5 to 9 and writes
					// the score to 9. Slots still -1 from resetProgress are empty, and
					// randomizeColor skips them.
					history[i3 - 1 + mode * 5] = history[mode * 5 + i3];
				}
				history[mode * 5 + 4] = score;
				switch (mode) {
				case 0:
					// Thresholds must match bandThreshold for the same mode; only the highest band
					// the score reaches gets its flag.
					setBandFlags(mode, score, 150, 200, 250);
					break;
				case 1:
					setBandFlags(mode, score, 150, 250, 500);
					break;
				case 2:
					setBandFlags(mode, score, 100, 200, 300);
					break;
				default:
					break;
				}
			}
			if (mode == 1) {
				int best = frameSession.counts[0];
				if (best > record) {
					record = best;
				}
			}
			if (mode == 0) {
				for (int i3 = 0; i3 <= 9; i3++) {
					// A frame counts when cell 0 is 10 or cell 1 is 11, the codes numberText shows
					// as "X" and "/". bonus rises only when all ten frames qualify.
					if (frameSession.getCell(i3, 0) != 10 && frameSession.getCell(i3, 1) != 11) {
						allMarked = false;
						break;
					}
				}
				if (allMarked) {
					bonus++;
				}
			}
			// A perfect 300 in mode 0 is counted in rank; award 2 and its newAwards mark are set
			// only the first time.
			if (mode == 0 && score == 300) {
				rank++;
				if (!flags[2]) {
					flags[2] = true;
					newAwards[2] = true;
				}
			}
			// A mode-1 score of 1000 is counted in savedValue; award 3 is set only the first time.
			if (mode == 1 && score == 1000) {
				savedValue++;
				if (!flags[3]) {
					flags[3] = true;
					newAwards[3] = true;
				}
			}
			// cursor counts mode-1 games whose cell at (12, 1) holds 11, the code numberText shows
			// as "/".
			if (mode == 1 && frameSession.getCell(12, 1) == 11) {
				cursor++;
			}
			// totals is the rating object, so this call runs the branch below with the same
			// arguments.
			totals.recordGame(mode, frameSession, won);
			// addScore caps the rating at 1000, so value/100 >= 10 holds only at the cap; award 4
			// is set once.
			if (totals.value / 100 >= 10 && !flags[4]) {
				flags[4] = true;
				newAwards[4] = true;
			}
			return;
		}
		GameState career = root.scene.career;
		int score = frameSession.currentPlayer;
		// career.value still holds the level cached before the medals changed, so a differing
		// level means a medal was reached this game: reason 21 for level 2, 20 for level 1, 19
		// otherwise.
		if (career.value != career.medalLevel(mode)) {
			int medal = career.medalLevel(mode);
			int reason;
			if (2 == medal) {
				reason = 21;
			} else if (1 == medal) {
				reason = 20;
			} else {
				reason = 19;
			}
			addScore(reason);
		}
		if (mode == 0 && 300 == score) {
			int reason;
			// career.rank was raised just before this call, so 1 means the first 300 (reason 8)
			// and anything else a repeat (reason 11); the 1000 case below does the same with
			// savedValue.
			if (1 == career.rank) {
				reason = 8;
			} else {
				reason = 11;
			}
			addScore(reason);
		} else if (1 == mode && 1000 == score) {
			int reason;
			if (1 == career.savedValue) {
				reason = 9;
			} else {
				reason = 12;
			}
			addScore(reason);
		}
		if (won) {
			addScore(22);
		}
		int highScore = frameSession.currentPlayer;
		GameState high = highMarks;
		// Marks are looked up at mode*3 plus the rating band from scoreBand, e.g. mode 2 with a
		// rating of 500 uses slot 7; valid means the score beat the high mark, marked that it did
		// not exceed the low mark.
		int highSlot = mode * 3 + scoreBand();
		valid = highScore > high.values[highSlot];
		int lowScore = frameSession.currentPlayer;
		GameState low = lowMarks;
		int lowSlot = mode * 3 + scoreBand();
		marked = lowScore <= low.values[lowSlot];
		// Exactly one of reasons 1, 14 and 0 is applied, beating the high mark taking precedence.
		if (valid) {
			addScore(1);
		} else if (marked) {
			addScore(14);
		} else {
			addScore(0);
		}
		// pending is true on a freshly built totals object and is restored from the save by
		// readState; reason 13 is added once and the flag cleared.
		if (pending) {
			addScore(13);
			pending = false;
		}
	}

	/**
	 * Scales a byte 0..255 to 16.16 fixed point 0..65536 with truncation, e.g. 128 gives 32896.
	 */
	private static int toUnit(int channel) {
		return (channel << 16) / 255;
	}

	/**
	 * Maps 0..255 onto -65536..65536: 0 gives -65536, 255 gives 65536 and 128 gives 257.
	 */
	public static int toSignedUnit(int channel) {
		return (channel << 16) * 2 / 255 - 65536;
	}

	/**
	 * Tests a ten-bit pin mask: bit 0 must be set, plus one of several patterns that each pair two
	 * set bits with one clear bit (some also need bit 4) and need at least one of a listed group
	 * of bits clear. E.g. 289 (bits 0, 5 and 8) matches the first pattern, while 511 (all but bit
	 * 9) matches none because every bit in each group is set.
	 */
	public static boolean isSplit(short pins) {
		if (hasPin(pins, 0) && (hasPin(pins, 5) && hasPin(pins, 8) && !hasPin(pins, 9)
				&& (!hasPin(pins, 1) || !hasPin(pins, 2) || !hasPin(pins, 3) || !hasPin(pins, 4) || !hasPin(pins, 6)
						|| !hasPin(pins, 7))
				|| hasPin(pins, 3) && hasPin(pins, 7) && !hasPin(pins, 6)
						&& (!hasPin(pins, 1) || !hasPin(pins, 2) || !hasPin(pins, 4) || !hasPin(pins, 5)
								|| !hasPin(pins, 8) || !hasPin(pins, 9))
				|| hasPin(pins, 4)
						&& (hasPin(pins, 2) && hasPin(pins, 7) && !hasPin(pins, 5)
								&& (!hasPin(pins, 3) || !hasPin(pins, 6) || !hasPin(pins, 1))
								|| hasPin(pins, 1) && hasPin(pins, 8) && !hasPin(pins, 3)
										&& (!hasPin(pins, 5) || !hasPin(pins, 9) || !hasPin(pins, 2)))
				|| hasPin(pins, 4) && (!hasPin(pins, 8)
						&& (!hasPin(pins, 1) || !hasPin(pins, 2) || !hasPin(pins, 3) || !hasPin(pins, 6))
						&& hasPin(pins, 5) && hasPin(pins, 7)
						|| !hasPin(pins, 7)
								&& (!hasPin(pins, 1) || !hasPin(pins, 2) || !hasPin(pins, 5) || !hasPin(pins, 9))
								&& hasPin(pins, 3) && hasPin(pins, 8)))) {
			return true;
		}
		return false;
	}

	/**
	 * Set bits are the pins resolveThrow counts as down, so 1023 is all ten.
	 */
	public static boolean hasPin(short pins, int index) {
		if ((pins >> index & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts set bits among the low ten only, e.g. 289 gives 3.
	 */
	private static int countPins(short pins) {
		int total = 0;
		for (int i2 = 0; i2 < 10; i2++) {
			if ((pins & 1) != 0) {
				total++;
			}
			pins >>= 1;
		}
		return total;
	}

	/**
	 * Packs alpha, red, green and blue from the high byte to the low; each channel must already be
	 * 0..255 or it spills into the next field.
	 */
	private static int packColor(int alpha, int red, int green, int blue) {
		return 0 | alpha << 24 | red << 16 | green << 8 | blue;
	}

	/**
	 * Writing deletes the store first and adds one record, so a store holds only the latest write;
	 * reading returns the record whose ID is one below the next ID when any exist. Record-store
	 * errors are ignored, so a failed read returns the bytes passed in, which openStore passes as
	 * null. length -1 writes the whole array.
	 */
	private static byte[] accessRecord(Text storeName, byte[] bytes, int length, boolean write) {
		String recordName = toJavaString(storeName);
		if (write) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (RecordStoreException e1) {
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, write);
			if (write) {
				if (length == -1) {
					length = bytes.length;
				}
				store.addRecord(bytes, 0, length);
			} else if (store.getNumRecords() > 0) {
				bytes = store.getRecord(store.getNextRecordID() - 1);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e1) {
		}
		return bytes;
	}

	/**
	 * Must stay equal to the thresholds recordGame passes to setBandFlags. An unknown mode or
	 * band gives 0.
	 */
	public static int bandThreshold(int mode, int band) {
		int result = 0;
		switch (mode) {
		case 0:
			if (band == 0) {
				result = 150;
				break;
			}
			if (band == 1) {
				result = 200;
				break;
			}
			if (band == 2) {
				result = 250;
			}
			break;
		case 1:
			if (band == 0) {
				result = 150;
				break;
			}
			if (band == 1) {
				result = 250;
				break;
			}
			if (band == 2) {
				result = 500;
			}
			break;
		case 2:
			if (band == 0) {
				result = 100;
				break;
			}
			if (band == 1) {
				result = 200;
				break;
			}
			if (band == 2) {
				result = 300;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * With invert 1, alpha, green and blue become 255 minus themselves and red is kept, e.g.
	 * 0xFF102030 becomes 0x0010DFCF; any other invert returns the color unchanged.
	 */
	private static int invertColor(int color, int invert) {
		if (1 == invert) {
			color = packColor(255 - ((color & ~0xffffff) >> 24 & 0xff), (color & 0xff0000) >> 16,
					255 - ((color & 0xff00) >> 8), 255 - (color & 0xff));
		}
		return color;
	}

	/**
	 * Flat index into 3 by 3 blocks, e.g. (2, 1, 0) gives 21; matchTable holds 13 such blocks, 117
	 * entries.
	 */
	private static int index3(int first, int second, int third) {
		return first * 3 * 3 + second * 3 + third;
	}

	/**
	 * Writes decimal digits backwards from index 14 with a 0 terminator at 15 and returns where
	 * the text starts, so the buffer needs 16 bytes; e.g. -42 puts '-', '4', '2' at 12 to 14 and
	 * returns 12, and 0 still writes one digit.
	 */
	public static int formatInt(byte[] buffer, int number) {
		boolean negative = false;
		if (number < 0) {
			negative = true;
			number = -number;
		}
		int pos = 15;
		buffer[15] = 0;
		do {
			pos--;
			buffer[pos] = (byte) (48 + number % 10);
			number /= 10;
		} while (number != 0);
		if (negative) {
			pos--;
			buffer[pos] = 45;
		}
		return pos;
	}

	/**
	 * Stops at the first 0 byte and maps each byte to the char of the same unsigned value.
	 */
	public static String toJavaString(Text text) {
		char[] cs = new char[cStrLength(text.chars)];
		for (int i1 = 0; i1 < cStrLength(text.chars); i1++) {
			cs[i1] = (char) (text.chars[i1] & 0xff);
		}
		return new String(cs);
	}

	/**
	 * Each char becomes two bytes, high byte first; returns the offset after the last, e.g. "A" at
	 * 10 writes 0x00, 0x41 and returns 12.
	 */
	public static int putChars(String text, byte[] buffer, int offset) {
		int length = text.length();
		for (int i2 = 0; i2 < length; i2++) {
			char ch = text.charAt(i2);
			buffer[offset] = (byte) (ch >>> 8);
			int next = offset + 1;
			offset = next + 1;
			buffer[next] = (byte) (ch & 0xff);
		}
		return offset;
	}

	/**
	 * Uses the platform default encoding of String.getBytes.
	 */
	public static Text toBytes(String text) {
		byte[] bytes = text.getBytes();
		Text result = new Text();
		result.set(bytes, 0, bytes.length);
		return result;
	}

	/**
	 * The array must hold a 0 byte, or indexing runs past its end and throws.
	 */
	public static int cStrLength(byte[] bytes) {
		int length;
		for (length = 0; bytes[length] != 0; length++) {
		}
		return length;
	}

	/**
	 * Copies at most max bytes and stops right after copying a 0, so the terminator is included
	 * when it falls within max.
	 */
	public static void copyCString(byte[] dest, byte[] src, int destOffset, int srcOffset, int max) {
		for (int i4 = 0; i4 < max; i4++) {
			dest[destOffset + i4] = src[srcOffset + i4];
			if (src[srcOffset + i4] == 0) {
				return;
			}
		}
	}

	/**
	 * One linear congruential step on root.count, so every caller shares a single sequence; bits
	 * 16 to 30 of the new state are reduced into the inclusive range, e.g. randomRange(0, 3) gives
	 * 0 to 3, and equal bounds return without advancing the seed.
	 */
	public static short randomRange(short lower, short higher) {
		if (higher == lower) {
			return lower;
		}
		GameState rootState = root;
		int next = root.count * 214013 + 2531011;
		rootState.count = next;
		return (short) (lower + (next >> 16 & 0x7fff) % (higher - lower + 1));
	}

	public static int min(int first, int second) {
		if (first < second) {
			return first;
		}
		return second;
	}

	public static int max(int first, int second) {
		if (first > second) {
			return first;
		}
		return second;
	}

	/**
	 * result becomes the source up to the first match of pattern, then replacement, then the rest
	 * of the source after the match. An empty pattern matches at 0; without a match, the
	 * replacement follows the whole source.
	 */
	public static void replaceInto(Text result, Text source, Text replacement) {
		Text pattern = new Text(999);
		byte[] sourceChars = source.chars;
		byte[] patternChars = pattern.chars;
		int matched = 0;
		int found;
		search: {
			if (patternChars[0] == 0) {
				found = 0;
			} else {
				for (int i3 = 0; sourceChars[i3] != 0; i3++) {
					if (sourceChars[i3] == patternChars[0]) {
						int i4 = i3;
						do {
							if (patternChars[matched] == 0) {
								found = i3;
								break search;
							}
						} while (sourceChars[i4++] == patternChars[matched++]);
						matched = 0;
					}
				}
				found = cStrLength(sourceChars);
			}
		}
		result.assign(source.substring(0, found));
		result.append(replacement);
		if (found + cStrLength(pattern.chars) < cStrLength(source.chars)) {
			result.append(source.substring(found + cStrLength(pattern.chars), -1));
		}
	}

	/**
	 * When excluded lies inside the range, the range shrinks by one and picks at or above excluded
	 * move up one, e.g. 0..7 excluding 3 draws 0..6 and maps 3..6 to 4..7; an excluded value
	 * outside the range has no effect.
	 */
	private static short randomExcluding(short lower, short higher, short excluded) {
		boolean inRange;
		if (excluded >= lower && excluded <= higher) {
			inRange = true;
		} else {
			inRange = false;
		}
		if (inRange) {
			higher--;
		}
		short pick = randomRange(lower, higher);
		if (inRange && pick >= excluded) {
			pick++;
		}
		return pick;
	}

	/**
	 * Mode 0 gives 0, mode 1 half the difference by arithmetic shift (so -3 becomes -2), any other
	 * mode the full difference.
	 */
	public static short halfDiff(byte mode, short first, short second) {
		short result = 0;
		if (mode != 0) {
			result = (short) (first - second);
			if (mode == 1) {
				result >>= 1;
			}
		}
		return result;
	}

	/**
	 * Reflected CRC-32 with all-ones initial and final values; the 256-entry table is rebuilt on
	 * each call and the unsigned 32-bit result comes back in a long that callers cast to int.
	 */
	private static long crc32(byte[] bytes, int offset, int length) {
		long[] crcTable = new long[256];
		for (int i3 = 0; i3 < 256; i3++) {
			long entry = i3;
			for (int i4 = 0; i4 < 8; i4++) {
				if ((entry & 1L) != 0L) {
					entry = 0xedb88320L ^ entry >> 1;
				} else {
					entry >>= 1;
				}
			}
			crcTable[i3] = entry;
		}
		long crc = 4294967295L;
		for (int i3 = offset; i3 < length + offset; i3++) {
			// Only the low byte of crc ^ byte selects the entry, so a sign-extended negative byte
			// indexes correctly.
			crc = crcTable[(int) (crc ^ bytes[i3]) & 0xff] ^ crc >> 8;
		}
		return crc ^ 0xffffffffL;
	}

	public static void clearRoundFlag() {
		root.scene.model.session.active = false;
	}

	/**
	 * True only when the model's session exists and is a standard game, spare challenge or
	 * survival; canContinue also needs session.active.
	 */
	public static boolean hasActiveRound() {
		GameSession current = root.scene.model.session;
		if (current != null && (current.isStandardGame() || current.isSpareChallenge() || current.isSurvival())) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the store name from a base for the kind (0 match, 1 options, 2 replays) plus the Text
	 * of slot, so each save slot gets its own store; an unknown kind yields only the slot part.
	 */
	public static Text stateFile(int kind, byte slot) {
		Text fileName = new Text(new Text());
		switch (kind) {
		case 0: {
			fileName.append(toBytes("state.bin"));
			break;
		}
		case 1: {
			fileName.append(toBytes("option.bin"));
			break;
		}
		case 2: {
			fileName.append(toBytes("replay.bin"));
			break;
		}
		default:
			break;
		}
		fileName.append(new Text(slot));
		return fileName;
	}

	/**
	 * Must pair with an earlier acquireLock from the same side; the count returning to 0 lets the
	 * other side in.
	 */
	public static void releaseLock() {
		int[] counts = lockCounts;
		int index;
		if (Thread.currentThread() == midlet.gameThread) {
			index = 1;
		} else {
			index = 0;
		}
		counts[index]--;
	}

	/**
	 * A two-party lock in the style of Peterson's algorithm: on first entry a side sets its count,
	 * gives the turn to the other side and sleeps in 10 ms steps while the other side holds a
	 * count and the turn is not its own. Nested calls only raise the count, so the same side may
	 * re-enter.
	 */
	public static void acquireLock() {
		Thread thread = Thread.currentThread();
		int mine;
		if (thread == midlet.gameThread) {
			mine = 1;
		} else {
			mine = 0;
		}
		if (lockCounts[mine] <= 0) {
			int other;
			if (thread == midlet.gameThread) {
				other = 0;
			} else {
				other = 1;
			}
			lockCounts[mine] = 1;
			lockOwner = other;
			while (lockCounts[other] > 0 && lockOwner != mine) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e1) {
				}
			}
		} else {
			lockCounts[mine]++;
		}
	}

	/**
	 * Drops the bundle and row tables and unloads registry section count, the section attach
	 * opened.
	 */
	private void releaseAnims() {
		bundle = null;
		for (int i1 = 0; i1 < rows.length; i1++) {
			rows[i1] = null;
		}
		root.scene.registry.unload(count);
	}

	/**
	 * Rating band from value: below 400 is 0, 400 to 699 is 1, 700 and above is 2; addScore and
	 * recordGame use it to pick one of three columns per reason or mode.
	 */
	private int scoreBand() {
		if (400 > value) {
			return 0;
		}
		if (700 > value) {
			return 1;
		}
		return 2;
	}

	/**
	 * Offset of a pin's five ints (x, y, z and two angles) in the recorder's pin array, 50 ints
	 * per frame slot, with frames up to value sharing slot 0; e.g. value 37, frame 40, pin 2 gives
	 * 3*50 + 10 = 160.
	 */
	private int slotOffset(int pin, int frame) {
		int frameIndex;
		if (frame <= value) {
			frameIndex = 0;
		} else {
			frameIndex = frame - value;
		}
		return frameIndex * 10 * 5 + pin * 5;
	}

	/**
	 * Does nothing for a session of type three. Otherwise the model leaves phases 12, 8, 10 and
	 * 13/14 through the handler for each. The checks run in order, so a handler that lands in a
	 * later-checked phase is followed by that handler too. The store holds 695 bytes plus the CRC.
	 * A ball still rolling (phase 5) is saved as it is: it rolls on, or read back, it is thrown again.
	 */
	public final void saveMatch() {
		GameScene gameScene = root.scene;
		GameState model = gameScene.model;
		if (!model.session.isPractice()) {
			if (12 == model.phase) {
				model.resetTurn();
			}
			if (8 == model.phase) {
				model.checkPause();
			}
			if (10 == model.phase) {
				model.setAutoRoll(false);
			}
			if (13 == model.phase || 14 == model.phase) {
				model.finishThrow();
			}
			// A short and an int go ahead of the model and career state; close then stores the CRC
			// and the record.
			GameState store = new GameState(stateFile(0, data[0]), (byte) 1, 695, 30);
			store.writeShort((short) 78);
			store.writeInt(1040373);
			model.writeState(store);
			gameScene.career.writeState(store);
			store.close();
			pending = false;
		}
	}

	/**
	 * Resets the lane for the current pins and, unless replaying or in phase 15, picks the next
	 * phase: 6 for a non-human player, 1 for a human not already aiming. That phase is kept in
	 * savedPhase before the checks for a blocked player and a finished two-player match; otherwise
	 * resumeAfterShot continues.
	 */
	private void resumeTurn() {
		physics.setUpThrow(throwPosition(), currentPinMask());
		root.scene.trigger(1, session.currentPins());
		if (!replaying && 15 != phase) {
			boolean human = 1 != currentPlayer().amount;
			if (!human) {
				phase = 6;
			} else if (!isAiming()) {
				phase = 1;
			}
			savedPhase = phase;
			if (isBlocked() && !autoRoll) {
				// In a versus-computer spare challenge or survival, once the first player is done
				// the model waits in phase 8, and pending makes that wait happen once.
				if (session.isVersusComputer() && session.players[0].session.finished && !pending
						&& (session.isSpareChallenge() || session.isSurvival())) {
					pending = true;
					phase = 8;
					root.scene.trigger(21, 1);
					return;
				}
				phase = 11;
				root.scene.trigger(15, 0);
				return;
			}
			if (session.pairs == 1 && session.finished) {
				phase = 9;
				root.scene.trigger(21, 0);
				return;
			}
			resumeAfterShot();
		}
	}

	/**
	 * Reads the replay entry at index replays.value. previewOnly keeps only the pin mask, which
	 * currentPinMask reports while phase is 16. Otherwise the parameters, the value
	 * currentBall reports and the pin mask are loaded, and the model replays the throw from
	 * phase 15.
	 */
	public final void loadReplay(boolean previewOnly) {
		GameState replay = new GameState(stateFile(2, data[2]), (byte) 0, 30);
		// Entries are 8 bytes each, a category byte followed by the int, short and byte that the
		// model's writeExtra writes.
		replay.skip(0 + 8 * root.scene.replays.value);
		root.scene.replays.category = replay.readByte();
		if (previewOnly) {
			GameState model = root.scene.model;
			replay.readInt();
			model.count = replay.readShort();
			model.phase = 16;
			model.physics.setUpThrow(model.throwPosition(), model.currentPinMask());
		} else {
			GameState model = root.scene.model;
			model.savedValue = replay.readInt();
			model.amount = replay.readShort();
			model.record = replay.readByte();
			if (model.session != null) {
				model.session.releasePlayers();
				model.session = null;
			}
			// The session is rebuilt empty for the replay; resumeTurn sees replaying and only sets
			// up the lane.
			model.session = new GameSession(4);
			model.phase = 15;
			model.marked = false;
			model.replaying = true;
			model.resumeTurn();
		}
		replay.close();
	}

	/**
	 * Keeps the 0..255 level and applies it as a 0..100 VolumeControl level, e.g. 191 gives 74; an
	 * exception is swallowed after the lock is released.
	 */
	private void setVolume(short volume) {
		try {
			acquireLock();
			setting = volume;
			if (currentSound != null) {
				VolumeControl control = (VolumeControl) ((Controllable) currentSound.player)
						.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume * 100 / 255);
				}
			}
			releaseLock();
			return;
		} catch (Exception e1) {
			releaseLock();
			return;
		}
	}

	/**
	 * Ends a throw one of three ways: a finished match goes to phase 15 with trigger 3; a current
	 * player who is done waits in phase 8 when the match is not a standard game or is two-player;
	 * otherwise endShot starts the next turn.
	 */
	public final void finishThrow() {
		if (session.finished) {
			phase = 15;
			GameState bonusState = root.scene.storage;
			if (hasActiveRound()) {
				bonusState.pending = true;
			}
			root.scene.trigger(3, 0);
			return;
		}
		GameSession match = session;
		if (match.players[match.currentPlayer].session.finished && (!session.isStandardGame() || session.pairs == 1)) {
			pending = true;
			phase = 8;
			root.scene.trigger(21, 1);
			return;
		}
		endShot();
	}

	/**
	 * In a replay, only its end is handled: valid returns to the saved phase, otherwise launchThrow
	 * launches the recorded throw. In play, it scores the throw and updates career records for
	 * human players outside two-player matches. It also decides the pins carried into the next throw and
	 * stores the replay data.
	 */
	public final void resolveThrow() {
		if (replaying) {
			if (valid) {
				replaying = false;
				phase = savedPhase;
				if (14 == phase) {
					finishThrow();
					return;
				}
				physics.setUpThrow(throwPosition(), currentPinMask());
				root.scene.trigger(1, currentPinMask());
				root.scene.trigger(2, 0);
				return;
			}
			launchThrow();
			return;
		}
		GameState player = currentPlayer();
		short knocked = physics.knockedPins();
		boolean overPower = isOverPower();
		boolean sideHit = physics.gutterBall;
		GameState cheats = root.scene.cheats;
		// Cheat flag 0 makes this throw count all ten pins down and is used once.
		if (cheats.flags[0]) {
			knocked = 1023;
			overPower = false;
			sideHit = false;
			cheats.flags[0] = false;
		}
		GameSession match = session;
		// Sessions of type 3 apply the roll and carry previousPins forward, skipping career
		// records and the match-end check.
		if (match.type != 3) {
			short pins = knocked;
			boolean wasOverPower = overPower;
			player.applyRoll(knocked, sideHit, overPower);
			GameSession playerSession = player.session;
			GameState career = root.scene.career;
			boolean twoPlayer = match.pairs == 1;
			if (!twoPlayer) {
				boolean human = 1 != player.amount;
				if (human) {
					int mode = match.maxRun;
					int combo = playerSession.comboCount;
					int round = playerSession.round;
					if (mode == 0 || mode == 2) {
						if (mode == 2 && career.count < combo) {
							career.count = combo;
						}
						if (career.level < combo) {
							career.level = combo;
						}
						if (combo >= 5 && !career.flags[0]) {
							career.flags[0] = true;
							career.newAwards[0] = true;
						}
					}
					if (mode == 2 && round > career.phase) {
						career.phase = round;
					}
					if (playerSession.actionType == 9) {
						career.amount++;
						if (!career.flags[1]) {
							career.flags[1] = true;
							career.newAwards[1] = true;
						}
					}
					GameState careerTotals = career.totals;
					GameState activeCheats = root.scene.cheats;
					// Cheat flags 1 and 2 raise or lower the rating once by values[1] or
					// values[2], clamped to 0..1000.
					if (activeCheats.flags[1]) {
						activeCheats.flags[1] = false;
						int raised = careerTotals.value + activeCheats.values[1];
						int capped = 1000;
						if (raised < 1000) {
							capped = raised;
						}
						careerTotals.value = capped;
					} else if (activeCheats.flags[2]) {
						activeCheats.flags[2] = false;
						int lowered = careerTotals.value - activeCheats.values[2];
						int floored = 0;
						if (lowered > 0) {
							floored = lowered;
						}
						careerTotals.value = floored;
					}
					int action = playerSession.actionType;
					GameState currentCareer = root.scene.career;
					int reason = 23;
					// Maps actionType to a rating reason, 23 meaning none; action 9 gives 7 when
					// career.amount has just become 1 and 10 after that.
					switch (action) {
					case 1:
						reason = 17;
						break;
					case 2:
						reason = 15;
						break;
					case 3:
						reason = 2;
						break;
					case 4:
						reason = 5;
						break;
					case 5:
						reason = 3;
						break;
					case 6:
					case 7:
					case 8:
						reason = 4;
						break;
					case 9:
						if (1 == currentCareer.amount) {
							reason = 7;
							break;
						}
						reason = 10;
						break;
					case 10:
						reason = 16;
						break;
					default:
						break;
					}
					int gained = 0;
					if (23 != reason) {
						gained = 0 + careerTotals.addScore(reason);
					}
					int comboCount = playerSession.comboCount;
					// Every fifth consecutive combo, 5, 10 and so on, adds reason 6.
					if (comboCount != 0 && comboCount % 5 == 0) {
						gained += careerTotals.addScore(6);
					}
					if (gained != 0) {
						int mood;
						// The trigger's mood follows the rating change: 10 or more gives 1, 1 to 9
						// gives 0, -1 to -9 gives 2, -10 or less gives 3.
						if (10 <= gained) {
							mood = 1;
						} else if (gained > 0) {
							mood = 0;
						} else if (-10 < gained) {
							mood = 2;
						} else {
							mood = 3;
						}
						root.scene.trigger(23, mood);
					}
				}
			}
			// What player.setting carries forward depends on the match mode. Mode 10 clears it
			// when sequence is 0, on over power or when all ten count. Mode 8 clears it when all
			// ten count or on over power. Mode 9 takes the session's mask; other modes give 0.
			if (!playerSession.finished) {
				byte matchMode = match.type;
				short leftPins;
				if (matchMode != 10) {
					if (matchMode != 8) {
						if (matchMode != 9) {
							leftPins = 0;
						} else {
							leftPins = playerSession.stageLeave();
						}
					} else {
						short standing = pins;
						if (10 - countPins(pins) == 0 || wasOverPower) {
							standing = 0;
						}
						leftPins = standing;
					}
				} else {
					short standing = pins;
					if (playerSession.sequence == 0 || wasOverPower || countPins(pins) == 10) {
						standing = 0;
					}
					leftPins = standing;
				}
				player.setting = leftPins;
			}
			// The career is updated once, when the last player finishes; won needs two players and
			// a strictly higher first-player score.
			match.finished = match.allPlayersDone();
			if (match.finished) {
				boolean twoPlayerMatch = match.pairs == 1;
				if (!twoPlayerMatch) {
					GameState first = match.players[0];
					boolean won = false;
					if (2 == match.playerCount && first.session.currentPlayer > match.players[1].session.currentPlayer) {
						won = true;
					}
					career.recordGame(match.maxRun, first.session, won);
				}
			}
		} else {
			player.applyRoll(knocked, sideHit, overPower);
			player.setting = player.previousPins;
		}
		if (!replaying) {
			boolean human = 1 != player.amount;
			if (human) {
				// Keeps this throw for saveReplay: parameters in savedValue, ball in record and
				// pins in amount, 1023 on over power; the category groups actions 3-4, 5-9 and all
				// others into 0, 1 and 2.
				savedValue = value;
				record = player.cursor;
				short shown;
				if (overPower) {
					shown = 1023;
				} else {
					shown = session.currentPins();
				}
				amount = shown;
				GameSession playerSession = player.session;
				GameState replays = root.scene.replays;
				switch (playerSession.actionType) {
				case 3:
				case 4:
					replays.category = 0;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					replays.category = 1;
					break;
				default:
					replays.category = 2;
					break;
				}
				replays.storeMode = replays.category;
			}
		}
		marked = isMark(player, knocked, sideHit, overPower);
		int action = currentPlayer().session.actionType;
		boolean human = 1 != currentPlayer().amount;
		// Goes straight to finishThrow for an auto-rolling non-human player, a throw with action
		// 0, or a finished match without a mark; otherwise phase 13 waits on trigger 17.
		if (!human && autoRoll || action == 0 || session.finished && !marked) {
			finishThrow();
			return;
		}
		phase = 13;
		root.scene.trigger(17, 0);
	}

	public final boolean isAiming() {
		if (phase >= 1 && phase <= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Order matters: loadBowlers sets values[1], which loadBalls and the rank below both read.
	 * rank is 1 only when values[1] is 8 and cursor is not 1.
	 */
	public final void loadSettings() {
		cursor = root.scene.settings.count;
		GameState settings = root.scene.settings;
		int selected;
		if (cursor == 0) {
			selected = settings.phase;
		} else {
			selected = settings.savedValue;
		}
		level = selected;
		loadBowlers();
		loadBalls();
		loadHands();
		if (1 == cursor) {
			rank = 2;
			return;
		}
		if (8 != values[1]) {
			rank = 2;
			return;
		}
		rank = 1;
	}

	/**
	 * Opens part number part of the resource and sets count to that part's size: every part is
	 * amount bytes except the last, e.g. value 10000 with amount 4096 gives 4096, 4096 and 1808. A
	 * missing resource leaves input null, and the leading slash the constructor puts on name makes
	 * the path absolute for getResourceAsStream.
	 */
	private void loadResource(int part) {
		int partSize = this.amount;
		if (partSize > 0) {
			int lastPart = value / partSize;
			int size;
			if (part < lastPart) {
				size = partSize;
			} else {
				size = value - lastPart * partSize;
			}
			count = size;
		}
		cursor = 0;
		String path = toJavaString(name.concat(new Text(part)));
		InputStream stream = System.out.getClass().getResourceAsStream(path);
		if (stream == null) {
			input = null;
			return;
		}
		input = stream;
	}

	public static boolean canContinue() {
		if (root.scene.model.session.active && hasActiveRound()) {
			return true;
		}
		return false;
	}

	/**
	 * Empty holders that attach fills: ten rows, three actors, two animations and ten palettes;
	 * count is the registry section it opens.
	 */
	private void initArrays(int count) {
		rows = new short[10][];
		this.count = count;
		actors = new Actor2[3];
		animations = new Animation[2];
		palettes = new byte[10][];
	}

	/**
	 * Player defaults: an amount of 1 makes the player non-human in this class's checks, valid
	 * starts true and level 8.
	 */
	private void initPlayer(int amount) {
		savedValue = 2;
		this.amount = amount;
		name = new Text(toBytes(""));
		value = 2;
		cursor = 0;
		previousPins = 0;
		setting = 0;
		valid = true;
		level = 8;
	}

	/**
	 * Outside replays the top byte of the throw parameters becomes 0x80 before the next turn, so
	 * throwPosition starts at toUnit(128).
	 */
	private void endShot() {
		session.advanceTurn();
		if (!replaying) {
			value = value & 0xffffff | 0x80000000;
		}
		resumeTurn();
	}

	/**
	 * With cursor 1 both bowlers come from settings.tally; otherwise values[0] is the player's
	 * bowler and values[1] the opponent chosen by level, and a stored 9 becomes a random 0..7
	 * other than values[0].
	 */
	private void loadBowlers() {
		GameState settings = root.scene.settings;
		if (1 == cursor) {
			for (int i1 = 0; i1 < 2; i1++) {
				values[i1] = settings.tally[i1];
			}
		} else {
			values[0] = settings.cursor;
			if (1 == level) {
				values[1] = settings.threshold;
			} else if (2 == level) {
				values[1] = settings.bonus;
			}
			if (level == 0) {
				values[1] = settings.value;
			}
			if (9 == values[1]) {
				values[1] = randomExcluding((short) 0, (short) 7, (short) values[0]);
			}
		}
	}

	/**
	 * valid is cleared for the new throw; re-entering phase 5 for a human sends no new launch
	 * trigger, only trigger 26 during a replay.
	 */
	public final void launchThrow() {
		valid = false;
		physics.setUpThrow(throwPosition(), currentPinMask());
		physics.launch(throwPosition(), throwPower(), throwAim(), toSignedUnit(throwSpin()));
		if (5 == phase) {
			boolean human = 1 != currentPlayer().amount;
			if (human) {
				if (5 == phase && replaying) {
					root.scene.trigger(26, 0);
				}
				return;
			}
		}
		phase = 5;
		root.scene.trigger(11, 0);
	}

	/**
	 * In versus-computer play, once the first player is done the model pauses in phase 10 with
	 * trigger 21; otherwise the turn ends.
	 */
	public final void checkPause() {
		if (session.isVersusComputer() && session.players[0].session.finished) {
			phase = 10;
			root.scene.trigger(21, 2);
			return;
		}
		endShot();
	}

	public final void tick(int elapsed) {
		if (!physics.busy) {
			physics.advance(elapsed);
		}
	}

	public final void setDirty(boolean dirty) {
		pending = dirty;
	}

	/**
	 * Maps a character code to a glyph through the table load builds: shortTable[1] is the first
	 * code, [2] the count, and glyph numbers start at 3. Codes outside the range and gaps stored
	 * as -1 both come back as 255.
	 */
	private int glyphIndex(byte ch) {
		short offset = (short) ((ch & 0xff) - (shortTable[1] & 0xff));
		if (offset >= 0 && offset < (shortTable[2] & 0xff)) {
			return shortTable[3 + offset] & 0xff;
		}
		return 255;
	}

	/**
	 * cursor 1 copies both hand flags from settings; otherwise table[0] is 0 when settings.valid
	 * is set and 1 when not.
	 */
	private void loadHands() {
		GameState settings = root.scene.settings;
		if (1 == cursor) {
			for (int i1 = 0; i1 < 2; i1++) {
				table[i1] = settings.symmetricColors[i1];
			}
		} else {
			int[] targets = table;
			int flag;
			if (settings.valid) {
				flag = 0;
			} else {
				flag = 1;
			}
			targets[0] = flag;
		}
	}

	/**
	 * Pin 0 is the ball, read from values at three ints per frame; pins 1 to 10 come from tally
	 * through slotOffset, with rotation y and z from the two stored angles and rotation x 0.
	 */
	public final void samplePose(byte pin, int frame, Point3 location, Point3 rotation) {
		if (pin == 0) {
			int slot = frame * 3;
			int[] frameValues = this.values;
			location.x = frameValues[slot + 0];
			location.y = frameValues[slot + 1];
			location.z = frameValues[slot + 2];
			return;
		}
		int offset = slotOffset(pin - 1, frame);
		int[] pinValues = this.tally;
		rotation.x = 0;
		rotation.y = pinValues[offset + 3];
		rotation.z = pinValues[offset + 4];
		location.x = pinValues[offset + 0];
		location.y = pinValues[offset + 1];
		location.z = pinValues[offset + 2];
	}

	private void closeStream() {
		try {
			input.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		input = null;
	}

	public final int textWidth(Text text) {
		return sumChars(text, 0, cStrLength(text.chars), true);
	}

	/**
	 * Position is the top byte of the packed parameters, scaled to 0..65536.
	 */
	public final int throwPosition() {
		return toUnit((throwParams() & ~0xffffff) >> 24 & 0xff);
	}

	/**
	 * history uses -1 for empty slots and value 3 is the no-medal level that medalLevel returns;
	 * fresh sessions and a new totals object replace the old ones.
	 */
	private void resetProgress() {
		bonus = 0;
		rank = 0;
		level = 0;
		savedValue = 0;
		cursor = 0;
		count = 0;
		phase = 0;
		record = 0;
		amount = 0;
		savedPhase = -1;
		session = null;
		sessionTwo = null;
		sessionThree = null;
		for (int i1 = 0; i1 < table.length; i1++) {
			table[i1] = 0;
		}
		for (int i1 = 0; i1 < tally.length; i1++) {
			tally[i1] = 0;
		}
		for (int i1 = 0; i1 < values.length; i1++) {
			values[i1] = 0;
		}
		for (int i1 = 0; i1 < history.length; i1++) {
			history[i1] = -1;
		}
		value = 3;
		for (int i1 = 0; i1 < 9; i1++) {
			medals[i1] = false;
		}
		for (int i1 = 0; i1 < 5; i1++) {
			flags[i1] = false;
			newAwards[i1] = false;
		}
		session = new GameSession(5);
		sessionTwo = new GameSession(2);
		sessionThree = new GameSession(0);
		totals = new GameState(11);
	}

	/**
	 * Three flags per mode from mode*3 and the highest set one wins, e.g. mode 1 with medals 3 and
	 * 4 set gives 1; none set gives 3.
	 */
	public final int medalLevel(int mode) {
		int base = mode * 3;
		int medal = 3;
		if (medals[base + 2]) {
			medal = 2;
		} else if (medals[base + 1]) {
			medal = 1;
		} else if (medals[base + 0]) {
			medal = 0;
		}
		return medal;
	}

	/**
	 * Marks all three stores of slot 0 so reset rewrites them.
	 */
	public final void wipe() {
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 1; i2++) {
				saveFlags[i2][i1] = true;
			}
		}
		reset();
	}

	public final boolean isLoaded() {
		if (bundle != null && bundle.state == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Steps through ascending keys from index by stepSize, up when the key there is smaller and
	 * down when larger, halving the step but never below 1, until it lands on key, which must be
	 * present; randomizeColor starts at 20, 10 for 41 keys and at 340, 170 for 680.
	 */
	private int binarySearch(short[] keys, short key, int index, int stepSize) {
		if (keys[index] == key) {
			return index;
		}
		int next;
		if (keys[index] <= key) {
			next = index + stepSize;
		} else {
			next = index - stepSize;
		}
		int half = stepSize / 2;
		if (half == 0) {
			half++;
		}
		return binarySearch(keys, key, next, half);
	}

	/**
	 * Restarts the sound only when its player is started or pending is set.
	 */
	public final void resumeMusic() {
		if (currentSound == null) {
			return;
		}
		acquireLock();
		if (!isPlayerStarted()) {
			acquireLock();
			boolean wasPending = pending;
			releaseLock();
			if (!wasPending) {
				releaseLock();
				return;
			}
		}
		restartCurrent();
		releaseLock();
	}

	/**
	 * Stops a running sound by restarting its player, as setUnit does before a switch.
	 */
	public final void release() {
		acquireLock();
		if (isPlayerStarted()) {
			restartCurrent();
		}
		releaseLock();
	}

	/**
	 * Closes the current sound's player and builds it again from its data, then reapplies this
	 * object's volume and loop choice.
	 */
	private void restartCurrent() {
		acquireLock();
		pending = false;
		GameState sound = currentSound;
		acquireLock();
		sound.close();
		sound.startPlayer();
		releaseLock();
		setVolume(setting);
		setLoop(marked);
		releaseLock();
	}

	private void clearBuffer() {
		for (int i1 = 0; i1 < data.length; i1++) {
			data[i1] = 0;
		}
	}

	/**
	 * Turning auto roll off for a blocked player goes to phase 11; otherwise the next turn starts,
	 * with trigger 21 first when auto roll is on.
	 */
	public final void setAutoRoll(boolean autoRoll) {
		this.autoRoll = autoRoll;
		if (isBlocked() && !autoRoll) {
			phase = 11;
			root.scene.trigger(15, 0);
			return;
		}
		if (autoRoll) {
			root.scene.trigger(21, 3);
		}
		endShot();
	}

	public final int throwAim() {
		return toUnit((throwParams() & 0xff00) >> 8);
	}

	/**
	 * Builds a Player from the sound bytes and getMime and realizes it; a failure is swallowed,
	 * leaving player null or unrealized.
	 */
	public final void startPlayer() {
		acquireLock();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), getMime());
			player.realize();
		} catch (Throwable e1) {
		}
		releaseLock();
	}

	/**
	 * Gives Player.CLOSED when there is no player.
	 */
	public final int getPlayerState() {
		acquireLock();
		int state = Player.CLOSED;
		if (player != null) {
			state = player.getState();
		}
		releaseLock();
		return state;
	}

	/**
	 * True while the current sound's player is started.
	 */
	private boolean isPlayerStarted() {
		acquireLock();
		boolean started;
		if (currentSound != null && currentSound.getPlayerState() == Player.STARTED) {
			started = true;
		} else {
			started = false;
		}
		releaseLock();
		return started;
	}

	/**
	 * The int holds four byte-wide throw parameters, read by throwPosition, throwPower,
	 * throwAim and throwSpin. During a replay the recorded parameters in savedValue are used
	 * instead of the live ones.
	 */
	public final int throwParams() {
		if (replaying) {
			return savedValue;
		}
		return value;
	}

	/**
	 * The first two ints are the part-size header that the type-4 constructor read; a short count
	 * and that many ints follow, and values gets one extra slot left at 0.
	 */
	public final void loadTable() {
		Registry reader = new Registry(1);
		reader.stream = source;
		reader.readInt();
		reader.readInt();
		short entries = reader.readShort();
		values = new int[entries + 1];
		for (int i1 = 0; i1 < entries; i1++) {
			int entry = reader.readInt();
			values[i1] = entry;
		}
	}

	public final int throwPower() {
		return toUnit((throwParams() & 0xff0000) >> 16);
	}

	/**
	 * Builds the packed four-byte throw parameters for a non-human turn, which continueTurn stores
	 * in value, then jitters two bytes by skill. Masks with more than four set bits, or four
	 * including bit 0, take a base from the symmetric-mask table or the full table; others use
	 * values by slot. variant -1 draws one of two variants.
	 */
	private int randomizeColor(short pins, int slot, int invert, int variant) {
		if (-1 == variant) {
			variant = randomRange((short) 0, (short) 1);
		}
		int standing = countPins(pins);
		int color;
		if (3 < standing && (4 != standing || hasPin(pins, 0))) {
			boolean symmetric;
			// Symmetric means bits 1 and 2, 3 and 5, 7 and 8, and 6 and 9 match in pairs.
			if (hasPin(pins, 1) == hasPin(pins, 2) && hasPin(pins, 3) == hasPin(pins, 5)
					&& hasPin(pins, 7) == hasPin(pins, 8) && hasPin(pins, 6) == hasPin(pins, 9)) {
				symmetric = true;
			} else {
				symmetric = false;
			}
			if (symmetric) {
				int index = binarySearch(symmetricKeys, pins, 20, 10) * 2 + variant;
				color = invertColor(symmetricColors[index], invert);
			} else {
				// The layout is [invert][entry][variant]: 680 entries of two variants each, as
				// attach fills it.
				int index = binarySearch(shortTable, pins, 340, 170) * 2 + invert * 680 * 2 + variant;
				color = table[index];
			}
		} else {
			color = invertColor(values[slot * 2 + variant], invert);
		}
		int base = color;
		boolean[] chosen = new boolean[4];
		for (int i5 = 0; i5 < chosen.length; i5++) {
			chosen[i5] = false;
		}
		for (int i5 = 0; i5 < chosen.length; i5++) {
			chosen[i5] = false;
		}
		// Picks two distinct bytes: second is drawn from 0..2 and moved up one when it equals
		// first, e.g. first 1 and second 1 gives 2.
		short first = randomRange((short) 0, (short) 3);
		chosen[first] = true;
		int second = randomRange((short) 0, (short) 2);
		if (chosen[second]) {
			second++;
		}
		chosen[second] = true;
		int[] channels = new int[4];
		channels[0] = (base & ~0xffffff) >> 24 & 0xff;
		channels[1] = (base & 0xff0000) >> 16;
		channels[2] = (base & 0xff00) >> 8;
		channels[3] = base & 0xff;
		// jitter two random channels by an amount that depends on the player's skill
		for (int i6 = 0; i6 < 4; i6++) {
			if (chosen[i6]) {
				GameSession match = root.scene.model.session;
				int mode = match.maxRun;
				GameState career = root.scene.career;
				int sum = 0;
				int games = 0;
				// Skill comes from the average of history slots 1 to 4 of the mode, skipping -1,
				// compared with the high marks from band 2 down: the first band whose mark is at
				// or below the average, else 3; e.g. marks 150, 200, 250 with an average of 210
				// give skill 1.
				for (int i9 = 1; i9 < 5; i9++) {
					int recent = career.history[mode * 5 + i9];
					if (-1 != recent) {
						sum += recent;
						games++;
					}
				}
				int average;
				if (games != 0) {
					average = sum / games;
				} else {
					average = 0;
				}
				int band = 2;
				int skill;
				while (true) {
					if (band < 0) {
						skill = 3;
						break;
					}
					if (highMarks.values[mode * 3 + band] <= average) {
						skill = band;
						break;
					}
					band--;
				}
				GameSession playerSession = root.scene.model.currentPlayer().session;
				int combo = playerSession.comboCount;
				int spread;
				// The spread grows with the combo as start plus combo*start*percent/100, e.g.
				// start 10, percent 20, combo 3 give 16; spare challenges read a value by stage,
				// try and skill, and survival first picks a step 0 to 2 from the round thresholds
				// in tally.
				if (match.isStandardGame()) {
					int spreadStart = history[skill];
					spread = combo * spreadStart * spreadScale[skill] / 100 + spreadStart;
				} else if (match.isSpareChallenge()) {
					spread = matchTable[index3(playerSession.maxRun, playerSession.pairs, skill)];
				} else {
					int round = playerSession.round;
					int step;
					for (step = 0; round >= tally[step * 3 + skill] && step < 2; step++) {
					}
					int spreadStart = spreadBase[step * 3 + skill];
					spread = combo * spreadStart * spreadGrowth[step * 3 + skill] / 100 + spreadStart;
				}
				// The byte moves by a random amount in -spread..spread and is clamped to 0..255.
				channels[i6] = randomRange((short) -spread, (short) spread) + channels[i6];
				if (channels[i6] > 255) {
					channels[i6] = 255;
				} else if (channels[i6] < 0) {
					channels[i6] = 0;
				}
			}
		}
		return packColor(channels[0], channels[1], channels[2], channels[3]);
	}

	/**
	 * Frame index for a time, time/scale capped at level, e.g. scale 40 and time 130 give 3.
	 */
	public final int sampleAt(int time) {
		int frame = time / scale;
		if (frame > level) {
			frame = level;
		}
		return frame;
	}

	private void setup(int id, int amount, int level, int cursor, int value, int mode) {
		this.savedValue = id;
		this.amount = amount;
		name = new Text(toBytes("").concat(new Text(id)));
		this.value = value;
		this.cursor = cursor;
		previousPins = 0;
		setting = 0;
		valid = true;
		this.level = level;
		startMode(mode);
	}

	public final int lineHeight() {
		return fontTable.shortTable[0];
	}

	/**
	 * Writes the 41-byte options store in a fixed order that the reader must match. During an
	 * active round the model's bowlers, balls, hands, level, cursor and rank are copied into
	 * settings first, so a later load starts from them. The name is padded with spaces to at least
	 * six characters, and its real length is written before it.
	 */
	public final void saveOptions() {
		GameState store = new GameState(stateFile(1, data[1]), (byte) 1, 41, 30);
		GameState settings = root.scene.settings;
		GameState model = root.scene.model;
		store.writeShort(settings.setting);
		int pendingFlag;
		if (settings.pending) {
			pendingFlag = 1;
		} else {
			pendingFlag = 0;
		}
		store.writeByte((byte) pendingFlag);
		store.writeByte((byte) settings.count);
		store.writeByte((byte) settings.phase);
		store.writeByte((byte) settings.savedValue);
		store.writeByte((byte) settings.value);
		store.writeByte((byte) settings.threshold);
		store.writeByte((byte) settings.bonus);
		for (int i2 = 0; i2 < 2; i2++) {
			store.writeByte((byte) settings.tally[i2]);
			store.writeByte((byte) settings.history[i2]);
			store.writeByte((byte) settings.symmetricColors[i2]);
		}
		if (hasActiveRound()) {
			settings.savedPhase = model.level;
			settings.amount = model.cursor;
			for (int i2 = 0; i2 < 2; i2++) {
				settings.spreadScale[i2] = model.values[i2];
				settings.values[i2] = model.tally[i2];
				settings.table[i2] = model.table[i2];
			}
			settings.level = model.rank;
		}
		store.writeByte((byte) settings.savedPhase);
		store.writeByte((byte) settings.amount);
		for (int i2 = 0; i2 < 2; i2++) {
			store.writeByte((byte) settings.spreadScale[i2]);
			store.writeByte((byte) settings.values[i2]);
			store.writeByte((byte) settings.table[i2]);
		}
		store.writeByte((byte) settings.level);
		store.writeByte((byte) settings.cursor);
		settings.profile.writeState(store);
		store.writeByte((byte) settings.rank);
		int validFlag;
		if (settings.valid) {
			validFlag = 1;
		} else {
			validFlag = 0;
		}
		store.writeByte((byte) validFlag);
		Text profileName = settings.name;
		int nameLength = cStrLength(profileName.chars);
		int padding = 6 - nameLength;
		Text padded = new Text(profileName);
		for (int i4 = 0; i4 < padding; i4++) {
			padded.append(toBytes(" "));
		}
		store.writeInt(nameLength);
		store.writeText(padded);
		store.close();
	}

	/**
	 * Frames up to threshold share index 0 and later ones are capped at span - 1, e.g. threshold
	 * 37 and span 123 give 3 for frame 40 and 122 for frame 200.
	 */
	public final int clampIndex(int frame) {
		int index;
		if (frame <= threshold) {
			index = 0;
		} else {
			index = frame - threshold;
		}
		if (index >= span) {
			index = span - 1;
		}
		return index;
	}

	/**
	 * True outside two-player matches when any new-award flag is set, or the stored medal level
	 * differs from the current one for the session's mode. The loop amounts to an OR of the five
	 * flags.
	 */
	public final boolean hasPendingAward() {
		boolean anyAward = false;
		boolean medalChanged = value != medalLevel(root.scene.model.session.maxRun);
		for (int i4 = 0; i4 < 5; i4++) {
			if (!anyAward && !newAwards[i4]) {
				anyAward = false;
			} else {
				anyAward = true;
			}
		}
		boolean twoPlayer = root.scene.model.session.pairs == 1;
		if (!twoPlayer && (medalChanged || anyAward)) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the position by bytes; the result equals value + bytes.
	 */
	public final void skip(int bytes) {
		value = 4 + (value - 4 + bytes);
	}

	/**
	 * Clears options, replays and career and starts a fresh game. It then rewrites each file
	 * flagged in saveFlags[0]: options, then replays, then the match. All flags are cleared at the
	 * end, so wipe's marks last for one reset only.
	 */
	public final void reset() {
		GameScene gameScene = root.scene;
		gameScene.resetting = true;
		gameScene.settings.clearState();
		gameScene.replays.clearState();
		gameScene.career.detach();
		gameScene.career.resetProgress();
		gameScene.replays.value = 0;
		gameScene.model.loadSettings();
		gameScene.model.startGame();
		gameScene.model.session.active = false;
		for (int i1 = 0; i1 < 1; i1++) {
			if (saveFlags[i1][1]) {
				data[1] = (byte) i1;
				saveOptions();
			}
		}
		for (int i1 = 0; i1 < 1; i1++) {
			if (saveFlags[i1][2]) {
				data[2] = (byte) i1;
				// The replay store becomes ten entries of category 3, so no slot is marked used,
				// followed by ten cleared flags: 90 bytes in all.
				GameState store = new GameState(stateFile(2, data[2]), (byte) 1, 90, 30);
				GameState replays = root.scene.replays;
				replays.clearState();
				for (int i2 = 0; i2 < 10; i2++) {
					replays.writeExtra(store);
				}
				replays.clearState();
				replays.writeFlags(store);
				store.close();
			}
		}
		for (int i1 = 0; i1 < 1; i1++) {
			if (saveFlags[i1][0]) {
				data[0] = (byte) i1;
				saveMatch();
			}
		}
		for (int i1 = 0; i1 < saveFlags.length; i1++) {
			for (int i2 = 0; i2 < saveFlags[i1].length; i2++) {
				saveFlags[i1][i2] = false;
			}
		}
	}

	/**
	 * Sets only the highest band reached and leaves lower flags as they were, e.g. mode 1 with 300
	 * reaches 150 and 250 but not 500, so medals[4] is set.
	 */
	private void setBandFlags(int mode, int score, int bronze, int silver, int gold) {
		int base = mode * 3;
		if (score >= bronze) {
			if (score >= silver) {
				if (score >= gold) {
					medals[base + 2] = true;
					return;
				}
				medals[base + 1] = true;
				return;
			}
			medals[base + 0] = true;
		}
	}

	private void writeFlags(DataStream out) {
		for (int i1 = 0; i1 < 10; i1++) {
			int flag;
			if (flags[i1]) {
				flag = 1;
			} else {
				flag = 0;
			}
			out.writeByte((byte) flag);
		}
	}

	/**
	 * Outside practice the current player's valid flag decides; practice never blocks.
	 */
	private boolean isBlocked() {
		GameState player = currentPlayer();
		if (!session.isPractice()) {
			return player.valid;
		}
		return false;
	}

	/**
	 * Level 8 loads nothing; other levels read two values from registry section 17 + level.
	 */
	public final void loadLevelData() {
		if (8 != level) {
			GameState levelData = (GameState) root.scene.registry.open(17 + level, true).lookup(0);
			value = levelData.values[0];
			count = levelData.values[1];
		}
	}

	/**
	 * Phase 16 gives the previewed mask in count, a replay its recorded mask in amount, otherwise
	 * the session's current mask.
	 */
	public final short currentPinMask() {
		if (16 == phase) {
			return (short) count;
		}
		if (replaying) {
			return (short) amount;
		}
		return session.currentPins();
	}

	public final void setRightHanded(boolean flag) {
		valid = flag;
		root.scene.model.loadHands();
	}

	/**
	 * Integer mean score for the mode, 0 before any game, e.g. 500 over 3 games gives 166.
	 */
	public final int average(int mode) {
		if (tally[mode] != 0) {
			return values[mode] / tally[mode];
		}
		return 0;
	}

	/**
	 * Eight metric shorts per glyph: slot 6 is the normal width, slot 2 replaces it for the last
	 * character when tight, and slot 4 is added before every glyph but the first; code -1, a
	 * newline and codes without a glyph measure 0.
	 */
	private int glyphWidth(FontData fontData, byte ch, boolean first, boolean last, boolean tight) {
		int width = 0;
		short[] metrics = fontData.metrics;
		int glyph = glyphIndex(ch);
		if (ch != -1 && ch != 10 && glyph != 255) {
			int base = glyph << 3;
			if (last && tight) {
				width = metrics[base + 2];
			} else {
				width = metrics[base + 6];
			}
			if (!first) {
				width += metrics[base + 4];
			}
		}
		return width;
	}

	private int charWidth(byte ch, boolean first, boolean last, boolean tight) {
		return fontTable.glyphWidth(font, ch, first, last, tight);
	}

	public final int throwSpin() {
		return throwParams() & 0xff;
	}

	public final void applyProfile() {
		applyStyle(root.scene.settings.profile);
	}

	/**
	 * A replay returns its recorded ball; otherwise the current player's cursor.
	 */
	public final int currentBall() {
		if (replaying) {
			return record;
		}
		GameSession match = session;
		return match.players[match.currentPlayer].cursor;
	}

	/**
	 * Resets the model for a new match: careerTotals.count keeps the rating at the start, the pin
	 * mask starts at 1023, the session is built from level, cursor, rank and the bowler, ball and
	 * hand arrays, and endShot starts the first turn.
	 */
	public final void startGame() {
		if (session != null) {
			session.releasePlayers();
			session = null;
		}
		fresh = true;
		firstShot = true;
		pending = false;
		autoRoll = false;
		GameState career = root.scene.career;
		career.newAwards[0] = false;
		career.newAwards[1] = false;
		GameState careerTotals = career.totals;
		careerTotals.count = careerTotals.value;
		physics.setUpThrow(throwPosition(), (short) 0);
		amount = 1023;
		record = 0;
		savedValue = 0;
		replaying = false;
		session = createMatch(level, cursor, rank, values, tally, table);
		phase = 0;
		value = -2130739072;
		endShot();
	}

	/**
	 * value is the read/write position, amount the data length, level the highest position written
	 * and count the buffer size. Mode 0 loads the latest record and checks the CRC32 of bytes 4
	 * onward against the int at 0, setting valid; a missing record leaves data null and valid
	 * false. Modes 1 and 2 allocate size plus 4 bytes with the position after the CRC slot.
	 */
	private void openStore(Text storeName, byte storeMode, int size, boolean unused) {
		scratch = new byte[4];
		this.storeMode = storeMode;
		level = -1;
		this.name = new Text(storeName);
		switch (this.storeMode) {
		case 0: {
			if (level < 0) {
				Text recordName = this.name;
				int recordSize = 0;
				try {
					RecordStore store = RecordStore.openRecordStore(toJavaString(recordName), true);
					if (store.getNumRecords() > 0) {
						recordSize = store.getRecordSize(store.getNextRecordID() - 1);
					}
					store.closeRecordStore();
				} catch (RecordStoreException e1) {
				}
				level = recordSize;
			}
			count = level;
			data = new byte[count];
			data = accessRecord(this.name, null, 0, false);
			int length;
			if (data == null) {
				length = -1;
			} else {
				count = data.length;
				level = count;
				length = count;
				amount = length;
				value = 4;
			}
			if (length == -1) {
				valid = false;
				return;
			}
			// the first four bytes hold a CRC32 of the rest
			int checksum = (int) crc32(data, 4, amount - 4);
			value = 0;
			int stored = readInt();
			value = 4;
			valid = checksum == stored;
			return;
		}
		case 1:
		case 2:
			count = size + 4;
			data = new byte[count];
			level = 4;
			value = 4;
			amount = 4;
			valid = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Adds bonusTable's value for the reason and current band, clamps to 0..1000 and returns the
	 * change actually made, e.g. 995 with a bonus of 10 becomes 1000 and returns 5.
	 */
	private int addScore(int reason) {
		int before = this.value;
		int current = this.value;
		GameState bonuses = this.bonusTable;
		int slot = reason * 3 + scoreBand();
		int raised = current + bonuses.values[slot];
		int capped = 1000;
		if (raised < 1000) {
			capped = raised;
		}
		int clamped = 0;
		if (capped > 0) {
			clamped = capped;
		}
		this.value = clamped;
		return this.value - before;
	}

	/**
	 * With cursor 1 both balls come from settings.history; otherwise tally[0] is the player's ball
	 * and the opponent's is random, 3..5 for opponents 0..3 and 6..8 for others, never equal to
	 * tally[0], while opponent 8 gets 0.
	 */
	public final void loadBalls() {
		GameState settings = root.scene.settings;
		if (1 == cursor) {
			for (int i1 = 0; i1 < 2; i1++) {
				tally[i1] = settings.history[i1];
			}
		} else {
			tally[0] = settings.rank;
			if (8 != values[1]) {
				int opponent = values[1];
				boolean easy;
				if (opponent >= 0 && opponent <= 3) {
					easy = true;
				} else {
					easy = false;
				}
				int low;
				if (easy) {
					low = 3;
				} else {
					low = 6;
				}
				short lower = (short) low;
				int high;
				if (easy) {
					high = 5;
				} else {
					high = 8;
				}
				tally[1] = randomExcluding(lower, (short) high, (short) tally[0]);
				return;
			}
			tally[1] = 0;
		}
	}

	/**
	 * Fills length bytes at offset, opening the next part when the current one is used up; each
	 * pass reads the smaller of what remains and what the part has left, e.g. 10 bytes with 4 left
	 * read 4, open the next part, then read 6. Read errors are swallowed and the counts still
	 * advance, so the return is length.
	 */
	public final int readBytes(byte[] buffer, int offset, int length) {
		int remaining = length;
		int end = offset + length;
		do {
			int available = count - cursor;
			if (available <= 0) {
				closeStream();
				level++;
				loadResource(level);
				available = count;
			}
			int chunk = available;
			if (remaining < available) {
				chunk = remaining;
			}
			int toRead = chunk;
			readChunk: {
				try {
					int done = 0;
					do {
						// The destination moves on by what earlier passes and this pass have
						// filled.
						done += input.read(buffer, end - remaining + done, toRead - done);
						if (done == toRead) {
							break readChunk;
						}
					} while (done >= 0);
					throw new IOException();
				} catch (Exception e1) {
				}
			}
			cursor += toRead;
			remaining -= toRead;
		} while (remaining > 0);
		return length;
	}

	/**
	 * Palettes are stored five per animation, so animation 1 with pose 3 uses palettes[8].
	 */
	private void applyPalette(byte actor, byte animation, byte pose) {
		animations[animation].setPalette(palettes[animation * 5 + pose]);
		actors[actor].start();
	}

	/**
	 * Sets the player's bowler, gives all three opponent choices one random bowler other than it,
	 * and reloads the model's pair.
	 */
	public final void setBowler(int cursor) {
		this.cursor = cursor;
		short pick = randomExcluding((short) 0, (short) 7, (short) cursor);
		value = pick;
		threshold = pick;
		bonus = pick;
		root.scene.model.loadBowlers();
	}

	/**
	 * Reads the fields that writeState's player branch writes after its first byte, in the same
	 * order, and rebuilds name from the id.
	 */
	public final void read(DataStream in, int mode) {
		startMode(mode);
		savedValue = in.readByte();
		name = null;
		name = new Text(toBytes("").concat(new Text(savedValue)));
		cursor = in.readByte();
		value = in.readByte();
		session.readFrom(in);
		previousPins = in.readShort();
		setting = in.readShort();
		level = in.readByte();
	}

	/**
	 * A blocked player is cleared; a human's first shot of the game goes to phase 12 once, and a
	 * finished two-player match goes to phase 9.
	 */
	public final void resumeAfterShot() {
		phase = savedPhase;
		if (isBlocked()) {
			currentPlayer().valid = false;
			if (firstShot) {
				boolean human = 1 != currentPlayer().amount;
				if (human) {
					firstShot = false;
					phase = 12;
					continueTurn();
					return;
				}
			}
			if (session.pairs == 1 && session.finished) {
				phase = 9;
			}
		}
		continueTurn();
	}

	/**
	 * Phase 6 is the non-human turn: randomizeColor on the stash builds its packed throw
	 * parameters from the current mask and the player's count and value; other phases reset the
	 * lane and send trigger 4 in phase 1, trigger 2 otherwise.
	 */
	private void continueTurn() {
		if (6 == phase) {
			GameState player = currentPlayer();
			short pins = currentPinMask();
			int playerCount = player.count;
			int playerValue = player.value;
			this.value = root.scene.stash.randomizeColor(pins, playerCount, playerValue, -1);
			if (autoRoll) {
				launchThrow();
				return;
			}
			root.scene.trigger(20, 0);
			return;
		}
		physics.setUpThrow(throwPosition(), currentPinMask());
		if (1 == phase) {
			root.scene.trigger(4, 0);
			return;
		}
		root.scene.trigger(2, 0);
	}

	/**
	 * Records one frame: the ball's position at level*3 in values, the first frames at which the
	 * ball passes lane.level and lane.threshold and enters the gutter (500000 meaning not yet),
	 * and, at frame 0 or from frame value on, each pin's position and two angles; bonus is stored
	 * for the frame and cleared.
	 */
	public final void advanceFrame() {
		savedPhase++;
		level++;
		LanePhysics ball = physics.ball;
		int slot = level * 3;
		int[] frameValues = this.values;
		ball.sample(target, transform);
		frameValues[slot + 0] = target.x;
		frameValues[slot + 1] = target.y;
		frameValues[slot + 2] = target.z;
		if (ball.position.z < ball.lane.level && record == 500000) {
			record = level;
		}
		if (ball.position.y < ball.lane.threshold && phase == 500000) {
			phase = level;
		}
		if (physics.inGutter && marker == 500000) {
			marker = level;
		}
		if (level >= value || level == 0) {
			for (int i2 = 0; i2 < 10; i2++) {
				LanePhysics pin = physics.pins[i2];
				int offset = slotOffset(i2, level);
				int[] pinValues = this.tally;
				pin.sample(target, transform);
				pinValues[offset + 0] = target.x;
				pinValues[offset + 1] = target.y;
				pinValues[offset + 2] = target.z;
				Point3 angles = position;
				transform.copyAxis(position, 16);
				int dx = position.x;
				int dy = position.y;
				int dz = position.z;
				// Length of the axis's horizontal part in 16.16; at 10 or below the pin counts as
				// upright and both angles are 0.
				int length = isqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
				// turn the pin's axis into tilt and heading angles
				if (length > 10) {
					// Tilt is half of the 205887 that atan treats as pi, minus atan of height over
					// length; heading is atan of |dz|/|dx| placed by quadrant, with 102944 and
					// 308831, half and one and a half of 205887, when dx is near 0.
					angles.z = (205887 >> 1) - atan(16, (int) (((long) dy << 16) / length));
					int absX;
					if (dx < 0) {
						absX = -dx;
					} else {
						absX = dx;
					}
					int angle;
					if (absX > 10) {
						int absZ;
						if (dz < 0) {
							absZ = -dz;
						} else {
							absZ = dz;
						}
						int divisor;
						if (dx < 0) {
							divisor = -dx;
						} else {
							divisor = dx;
						}
						angle = atan(16, (int) (((long) absZ << 16) / divisor));
						if (angle < 0) {
							angle = -angle;
						}
						if (dx <= 0 || dz > 0) {
							if (dx < 0 && dz <= 0) {
								angle = 205887 - angle;
							} else if (dx < 0 && dz >= 0) {
								angle = 205887 + angle;
							} else {
								angle = 411775 - angle;
							}
						}
					} else if (dz <= 0) {
						angle = 102944;
					} else {
						angle = 308831;
					}
					angles.y = angle;
				} else {
					angles.z = 0;
					angles.y = 0;
				}
				angles.x = 0;
				pinValues[offset + 3] = position.y;
				pinValues[offset + 4] = position.z;
			}
		}
		table[clampIndex(level)] = bonus;
		bonus = 0;
	}

	/**
	 * Scores one roll for this player's session; knocked is the set bits added beyond
	 * previousPins, 0 on over power. Type 0 plays a two-ball frame, type 2 a stage of up to three
	 * tries, type 5 three balls in sequence, and other types only classify the throw in
	 * actionType: 1 over power, 2 side hit, 3 all ten, 10 none, 11 split.
	 */
	private void applyRoll(short pins, boolean sideHit, boolean overPower) {
		GameSession playerSession = session;
		short before = previousPins;
		int beforeCount = countPins(before);
		int afterCount = countPins(pins);
		int knocked;
		if (overPower) {
			knocked = 0;
		} else {
			knocked = afterCount - beforeCount;
		}
		boolean split = isSplit(pins);
		byte mode = playerSession.type;
		if (mode != 5) {
			if (mode == 0) {
				playerSession.actionType = 0;
				if (playerSession.sequence == 0) {
					// A first-ball ten is cell 10, raises the combo and ends the frame; any other
					// first ball resets the combo, and over power is written as cell 12.
					if (knocked == 10) {
						playerSession.incrementCombo();
						playerSession.setCell(10);
						playerSession.lastStep = playerSession.sequence;
						playerSession.lastRound = playerSession.round;
						playerSession.round++;
						playerSession.finishFrame(true);
						return;
					}
					playerSession.comboCount = 0;
					if (overPower) {
						playerSession.actionType = 1;
						playerSession.setCell(12);
					} else {
						if (sideHit) {
							playerSession.actionType = 2;
						} else if (split) {
							playerSession.actionType = 11;
						} else if (knocked == 0) {
							playerSession.actionType = 10;
						}
						playerSession.setCell(knocked);
					}
					playerSession.lastStep = playerSession.sequence;
					playerSession.sequence++;
					return;
				}
				// A second ball that brings the frame to ten is a spare, cell 11, and restarts the
				// sequence; otherwise the session ends with this frame.
				if (playerSession.resolveCell(playerSession.round, playerSession.sequence - 1) + knocked == 10) {
					playerSession.markSpare(before);
					playerSession.setCell(11);
					playerSession.lastRound = playerSession.round;
					playerSession.round++;
					playerSession.lastStep = playerSession.sequence;
					playerSession.sequence = 0;
				} else {
					if (overPower) {
						playerSession.actionType = 1;
						playerSession.setCell(12);
					} else {
						if (sideHit) {
							playerSession.actionType = 2;
						} else if (knocked == 0) {
							playerSession.actionType = 10;
						}
						playerSession.setCell(knocked);
					}
					playerSession.finished = true;
				}
				playerSession.finishFrame(false);
				return;
			}
			if (mode != 2) {
				int down = knocked;
				playerSession.actionType = 0;
				if (knocked == 10) {
					playerSession.actionType = 3;
					return;
				}
				if (countPins(before) + down == 10) {
					playerSession.markSpare(before);
					return;
				}
				if (overPower) {
					playerSession.actionType = 1;
					return;
				}
				if (sideHit) {
					playerSession.actionType = 2;
					return;
				}
				if (before == 0 && split) {
					playerSession.actionType = 11;
					return;
				}
				if (down == 0) {
					playerSession.actionType = 10;
				}
			} else {
				int down = knocked;
				playerSession.actionType = 0;
				// standing is ten minus the pins already down in the stage; clearing exactly those
				// without over power completes it, counted in counts by try 0 to 2. The 13th
				// completed stage ends the session, as does a third try without clearing.
				int standing = 10 - countPins(playerSession.stageLeave());
				playerSession.playerCount = playerSession.pairs;
				playerSession.pairs++;
				if (!overPower && standing - knocked == 0) {
					playerSession.markSpare(before);
					playerSession.setCell(11);
					playerSession.addScore(playerSession.maxRun,
							playerSession.stagePoints(playerSession.maxRun, playerSession.pairs));
					switch (playerSession.pairs - 1) {
					case 0:
						playerSession.counts[0]++;
						break;
					case 1:
						playerSession.counts[1]++;
						break;
					case 2:
						playerSession.counts[2]++;
						break;
					default:
						break;
					}
					playerSession.pairs = 0;
					playerSession.maxRun++;
					if (playerSession.maxRun == 13) {
						playerSession.finished = true;
					} else {
						playerSession.lastRound = playerSession.round;
						playerSession.round++;
					}
				} else if (overPower) {
					playerSession.actionType = 1;
				} else if (sideHit) {
					playerSession.actionType = 2;
				} else if (down == 0) {
					playerSession.actionType = 10;
				}
				if (playerSession.pairs == 3) {
					playerSession.finished = true;
					return;
				}
			}
		} else {
			playerSession.actionType = 0;
			if (playerSession.sequence == 0) {
				playerSession.recordFirstBall(knocked, overPower, split);
			} else if (playerSession.sequence == 1) {
				playerSession.recordSecondBall(before, knocked, overPower, split);
			} else if (playerSession.sequence == 2) {
				playerSession.recordThirdBall(before, knocked, overPower);
			}
			if (sideHit) {
				playerSession.comboCount = 0;
				playerSession.actionType = 2;
				return;
			}
		}
	}

	/**
	 * Replaces the low byte; bits must be 0..255.
	 */
	public final void setThrowSpin(int bits) {
		value = value & ~0xff | bits;
	}

	/**
	 * In phase 2 with an over-power throw, the aim byte is set from the position byte, spin 128,
	 * and the throw resolves at once; phase 4 launches and other phases step by one. The trigger
	 * that follows matches the new phase, 4 to 7 for phases 1 to 4, else 8 unless over power.
	 */
	public final void nextAction() {
		if (2 == phase && isOverPower()) {
			value = ((throwParams() & ~0xffffff) >> 24 & 0xff) << 8 | value & ~0xff00;
			setThrowSpin(128);
			root.scene.trigger(6, 2);
			root.scene.trigger(8, 0);
			resolveThrow();
		} else if (4 == phase) {
			launchThrow();
		} else {
			phase++;
		}
		switch (phase) {
		case 1:
			root.scene.trigger(4, 0);
			return;
		case 2:
			root.scene.trigger(5, 0);
			return;
		case 3:
			root.scene.trigger(6, 0);
			return;
		case 4:
			root.scene.trigger(7, 0);
			return;
		default:
			if (!isOverPower()) {
				root.scene.trigger(8, 0);
			}
			return;
		}
	}

	/**
	 * A power byte of 240 or more is over power.
	 */
	public final boolean isOverPower() {
		if ((throwParams() & 0xff0000) >> 16 >= 240) {
			return true;
		}
		return false;
	}

	/**
	 * Width of length characters from start, or up to the terminator when length is negative.
	 */
	public final int sumChars(Text text, int start, int length, boolean tight) {
		GameState glyphs = fontTable;
		FontData fontData = font;
		int remaining = length;
		int width = 0;
		int index = start;
		if (length < 0) {
			remaining = cStrLength(text.chars) - start;
		}
		if (remaining > 0) {
			boolean first = true;
			byte last;
			// trailing characters without a glyph do not count
			do {
				last = text.chars[start + remaining - 1];
			} while ((last == -1 || last == 10 || glyphs.glyphIndex(last) == 255) && --remaining > 0);
			// isLast is true for the final counted character, where glyphWidth may use the tight
			// width.
			while (remaining-- > 0) {
				int sum = width;
				int at = index;
				index++;
				byte ch = text.chars[at];
				boolean isFirst = first;
				boolean isLast;
				if (remaining <= 0) {
					isLast = true;
				} else {
					isLast = false;
				}
				width = sum + glyphs.glyphWidth(fontData, ch, isFirst, isLast, tight);
				first = false;
			}
		}
		return width;
	}

	/**
	 * Rewrites the replay store with the new throw at entry replays.count and the other entries
	 * kept, e.g. count 3 keeps bytes 0..23, writes the new 8 bytes at 24 and copies 32..79, then
	 * the ten slot flags; writeExtra marks the slot used and advances count.
	 */
	public final void saveReplay() {
		byte[] entries = new byte[90];
		for (int i1 = 0; i1 < entries.length; i1++) {
			entries[i1] = 0;
		}
		GameState reader = new GameState(stateFile(2, data[2]), (byte) 0, 30);
		reader.skip(0);
		for (int i1 = 0; i1 < 80; i1++) {
			entries[i1] = reader.readByte();
		}
		reader.close();
		GameState writer = new GameState(stateFile(2, data[2]), (byte) 1, 90, 30);
		GameState replays = root.scene.replays;
		int removed = 0 + 8 * root.scene.replays.count;
		for (int i2 = 0; i2 < removed; i2++) {
			writer.writeByte(entries[i2]);
		}
		replays.writeExtra(writer);
		for (int i2 = removed + 8; i2 < 80; i2++) {
			writer.writeByte(entries[i2]);
		}
		replays.writeFlags(writer);
		writer.close();
	}

	/**
	 * Wraps over 0..9 in both directions.
	 */
	public final void cycleSelection(boolean backwards) {
		if (backwards) {
			value--;
			if (-1 == value) {
				value = 9;
				return;
			}
		} else {
			value++;
			if (10 == value) {
				value = 0;
			}
		}
	}

	/**
	 * Opens the resource reader once and loads its int table.
	 */
	public final void ensureData() {
		if (source != null) {
			return;
		}
		source = new GameState(name, 4);
		loadTable();
	}

	/**
	 * Mode to session type: 0 and 4 give 5, 1 gives 2, 2 gives 0, 3 gives 6; any other mode leaves
	 * session null.
	 */
	public final void startMode(int mode) {
		if (session != null) {
			session = null;
		}
		if (mode != 0 && 4 != mode) {
			if (1 == mode) {
				session = new GameSession(2);
				return;
			}
			if (2 == mode) {
				session = new GameSession(0);
				return;
			}
			if (3 == mode) {
				session = new GameSession(6);
			}
			return;
		}
		session = new GameSession(5);
	}

	/**
	 * Turning on restores level 191 only when the level is 0, keeping a chosen level; turning off
	 * sets 0.
	 */
	public final void setSoundEnabled(boolean enabled) {
		if (enabled) {
			boolean on;
			if (setting != 0) {
				on = true;
			} else {
				on = false;
			}
			if (!on) {
				setting = 191;
				return;
			}
		}
		if (!enabled && setting != 0) {
			setting = 0;
		}
	}

	/**
	 * First free replay slot, or 10 when all ten are used.
	 */
	public final void findFreeSlot() {
		int slot;
		for (slot = 0; slot < 10 && flags[slot]; slot++) {
		}
		count = slot;
	}

	/**
	 * Returns to the saved phase, or phase 9 in a two-player match, then continues the turn.
	 */
	public final void resetTurn() {
		phase = savedPhase;
		if (session.pairs == 1) {
			phase = 9;
		}
		continueTurn();
	}

	/**
	 * -1 loops without end and 1 plays once; marked keeps the choice so a rebuilt player gets it
	 * again.
	 */
	public final void setLoop(boolean loop) {
		acquireLock();
		marked = loop;
		if (currentSound != null && currentSound.player != null) {
			Player soundPlayer = currentSound.player;
			int loopCount;
			if (loop) {
				loopCount = -1;
			} else {
				loopCount = 1;
			}
			soundPlayer.setLoopCount(loopCount);
		}
		releaseLock();
	}

	/**
	 * Builds the object for the role type names, each case setting only the fields that role uses:
	 * 11 loads the rating tables from registry section 25, 15 sizes the career arrays and resets
	 * them, 23 registers itself as root.audioManager, 24 captures the current date and time, 28
	 * sizes the tables attach fills, and 39 starts a match model with its physics.
	 */
	public GameState(int type) {
		this.type = (byte) type;
		switch (type) {
		case 0:
			initArrays(9);
			return;
		case 2:
			position = new Point3();
			target = new Point3();
			return;
		case 3:
			phaseOffset = 0;
			record = 65536;
			steps = 10;
			target = new Point3(newVec());
			position = new Point3(new Point3(0, -642908, 0));
			savedPhase = 6554;
			drag = -32506;
			threshold = -1311;
			depth = -1255427;
			count = 98;
			savedValue = 393216;
			offsetZ = 0;
			laneWidth = 69075;
			amount = -1255427;
			bonus = 65143;
			radius = 33;
			phase = 196608;
			value = 9830;
			span = -26214400;
			marker = -393216;
			limit = 34;
			cursor = 9568;
			level = -1255427;
			rank = -759038;
			scale = -938842;
			decay = 4588;
			capacity = 1310720;
			return;
		case 5:
			initArrays(6);
			return;
		case 6:
			tally = null;
			history = null;
			symmetricColors = null;
			spreadScale = null;
			values = null;
			table = null;
			setting = 191;
			pending = true;
			count = 0;
			phase = 0;
			savedValue = 0;
			value = 0;
			threshold = 0;
			bonus = 0;
			cursor = 8;
			amount = 0;
			savedPhase = 0;
			level = -1;
			rank = 0;
			tally = new int[2];
			history = new int[2];
			symmetricColors = new int[2];
			for (int i2 = 0; i2 < 2; i2++) {
				tally[i2] = -1;
				history[i2] = -1;
				symmetricColors[i2] = 1;
			}
			spreadScale = new int[2];
			values = new int[2];
			table = new int[2];
			for (int i2 = 0; i2 < 2; i2++) {
				spreadScale[i2] = -1;
				values[i2] = -1;
				table[i2] = 1;
			}
			profile = new GameState(43);
			name = toBytes("");
			return;
		case 7:
			initArrays(10);
			return;
		case 8:
			target = new Point3(newVec());
			position = new Point3(newVec());
			return;
		case 9:
			values = null;
			return;
		case 11: {
			pending = true;
			Registry marks = root.scene.registry.open(25, true);
			bonusTable = (GameState) marks.lookup(32);
			highMarks = (GameState) marks.lookup(31);
			lowMarks = (GameState) marks.lookup(30);
			return;
		}
		case 13:
			data = new byte[3];
			saveFlags = new boolean[1][3];
			for (int i2 = 0; i2 < saveFlags.length; i2++) {
				for (int i3 = 0; i3 < saveFlags[i2].length; i3++) {
					saveFlags[i2][i3] = false;
				}
			}
			return;
		case 15:
			table = new int[3];
			tally = new int[3];
			values = new int[3];
			history = new int[15];
			medals = new boolean[9];
			flags = new boolean[5];
			newAwards = new boolean[5];
			resetProgress();
			return;
		case 16:
			initArrays(8);
			return;
		case 21:
			initArrays(12);
			return;
		case 22:
			flags = new boolean[4];
			values = new int[4];
			return;
		case 23: {
			voices = null;
			activeSounds = new GameState[4];
			values = new int[4];
			root.audioManager = this;
			GameState[] created = new GameState[1];
			for (int i2 = 0; i2 < 1; i2++) {
				created[i2] = new GameState(44);
			}
			voices = created;
			return;
		}
		case 24: {
			values = new int[6];
			Calendar now = Calendar.getInstance();
			values[1] = now.get(Calendar.MONTH) + 1;
			values[2] = now.get(Calendar.DAY_OF_MONTH);
			values[0] = now.get(Calendar.YEAR);
			values[3] = now.get(Calendar.HOUR_OF_DAY);
			values[4] = now.get(Calendar.MINUTE);
			values[5] = now.get(Calendar.SECOND);
			return;
		}
		case 28:
			values = new int[4];
			symmetricColors = new int[82];
			// 2720 entries are two invert layers of 680 entries with two variants each.
			table = new int[2720];
			history = new int[3];
			spreadScale = new int[3];
			matchTable = new int[117];
			spreadBase = new int[9];
			spreadGrowth = new int[9];
			tally = new int[9];
			symmetricKeys = new short[41];
			shortTable = new short[680];
			return;
		case 29:
			items = new Vector(0, 32);
			return;
		case 32:
			count = 0;
			value = 0;
			position = new Point3();
			velocity = new Point3();
			target = new Point3();
			return;
		case 33:
			initArrays(7);
			return;
		case 34:
			flags = new boolean[10];
			category = 3;
			storeMode = 3;
			count = -1;
			return;
		case 36:
			data = null;
			return;
		case 38:
			initArrays(5);
			return;
		case 39:
			values = null;
			tally = null;
			table = null;
			phase = 17;
			savedPhase = 17;
			cursor = 0;
			level = 0;
			rank = 1;
			record = 0;
			amount = 1023;
			count = 1023;
			fresh = true;
			firstShot = true;
			values = new int[2];
			tally = new int[2];
			table = new int[2];
			for (int i2 = 0; i2 < 2; i2++) {
				values[i2] = 0;
				tally[i2] = 0;
				table[i2] = 1;
			}
			// Starting throw bytes: position 0x80, power 0xFF, aim 0x80, spin 128.
			value = value & 0xffffff | 0x80000000;
			value = value & ~0xff0000 | 0xff0000;
			value = value & ~0xff00 | 0x8000;
			setThrowSpin(128);
			physics = new LanePhysics(8);
			return;
		case 42:
			shortTable = null;
			return;
		case 43:
			data = new byte[2];
			clearBuffer();
			return;
		case 44:
			setting = 255;
			return;
		case 45:
			initPlayer(1);
			count = 2;
			return;
		case 46:
			initArrays(11);
			return;
		case 50:
			position = new Point3(newVec());
			target = new Point3(newVec());
			return;
		case 51:
			data = null;
			return;
		default:
			return;
		}
	}

	/**
	 * Type 4 opens the resource "/" + resourceName + "." plus a part number, reads the header of
	 * part size and total size (0, or a part size above the total, means one part) and rewinds;
	 * type 25 keeps the name and loads its int table through a type-4 source.
	 */
	public GameState(Text resourceName, int type) {
		this.type = (byte) type;
		if (type != 25) {
			data = new byte[4];
			name = new Text();
			name.assign(oneByteBuffer((byte) 47).concat(resourceName).concat(oneByteBuffer((byte) 46)));
			loadResource(0);
			if (input != null) {
				// A temporary part size of 4096 lets the two header ints be read through
				// readBytes.
				value = 4096;
				count = value;
				int partSize = readInt();
				int totalSize = readInt();
				cursor += 8;
				if (partSize == 0 || totalSize < partSize) {
					partSize = totalSize;
				}
				count = partSize;
				value = totalSize;
				amount = partSize;
				// Reopens part 0, so later reads start at the header again; loadTable reads past
				// it.
				seek(0);
			}
			return;
		}
		values = null;
		name = new Text(resourceName);
		ensureData();
	}

	/**
	 * Moves the sprite to a projected point, and a z of -6553600 hides it. Type 50 also picks a
	 * frame from |z| unless the scene is in state 9: 1 plus the whole part of |z|*14 shifted up 16
	 * over 1114112, shifted down 16, capped at 14, e.g. z 557056 gives 8. Other types move their
	 * sprite only in state 9.
	 */
	public final void applyPoint(Point3 point) {
		if (type != 50) {
			GameScene current = root.scene.getSubScene();
			target.set(point);
			if (9 == current.getState()) {
				BaseScreen view = this.sprite;
				boolean hidden;
				if (point.z == -6553600) {
					hidden = true;
				} else {
					hidden = false;
				}
				view.setVisible(!hidden);
				if (this.sprite.visible) {
					short[] screen = copy2Shorts(current.project(target));
					screen[0] -= 29;
					screen[1] -= 30;
					this.sprite.setPosition(screen[0], screen[1]);
				}
			}
			return;
		}
		position.set(point);
		BaseScreen view = this.sprite;
		boolean hidden;
		if (point.z == -6553600) {
			hidden = true;
		} else {
			hidden = false;
		}
		view.setVisible(!hidden);
		if (this.sprite.visible) {
			GameScene current = root.scene.getSubScene();
			int frame = 0;
			if (9 != current.getState()) {
				int distance = position.z;
				if (distance < 0) {
					distance = -distance;
				}
				frame = 1 + ((int) (((long) (distance * 14) << 16) / 1114112) >> 16);
				if (15 <= frame) {
					frame = 14;
				}
			}
			this.sprite.setValue(frame);
			short[] screen = copy2Shorts(root.scene.getSubScene().project(position));
			screen[0] -= 15;
			screen[1] -= 15;
			this.sprite.setPosition(screen[0], screen[1]);
		}
	}

	/**
	 * Type 45 names come from the registry section now open, at a base for that section plus
	 * level; other sections leave base -1.
	 */
	public final Text displayName() {
		if (type != 45) {
			return name;
		}
		Registry resources = root.scene.registry;
		int base = -1;
		int section = resources.key;
		Registry loaded = resources.open(section, true);
		if (section == 30) {
			base = 25;
		}
		if (section == 50) {
			base = 306;
		}
		if (section == 45) {
			base = 18;
		}
		if (section == 36) {
			base = 22;
		}
		return (Text) loaded.lookup(base + level);
	}

	public GameState(Point3 position, Point3 target, int type) {
		this.type = (byte) type;
		this.position = new Point3(position);
		this.target = new Point3(target);
	}

	private GameState(Text storeName, byte storeMode, int size, int type) {
		this.type = (byte) type;
		openStore(storeName, storeMode, size, true);
	}

	/**
	 * In scene state 9 picks the sprite frame from the direction in degrees: pitch is capped at 90
	 * and 0 gives frame 0; below 72 a ring 1 to 3 and one of eight 45-degree heading sectors give
	 * ring + sector*3, and from 72 twelve 30-degree sectors give 25 to 36. E.g. pitch 30 and
	 * heading 100 give ring 2, sector 2, frame 8. Type 50 only stores the direction.
	 */
	public final void applyDirection(Point3 direction) {
		if (type != 50) {
			position.set(direction);
			if (9 == root.scene.getSubScene().getState()) {
				int pitch;
				if ((pitch = toDegrees(16, position.z) >> 16) > 90) {
					pitch = 90;
				}
				int frame = 0;
				if (pitch != 0) {
					int ring = pitch / 24 + 1;
					int heading = toDegrees(16, position.y) >> 16;
					if (4 != ring) {
						int sector = (heading + 22) % 360;
						if (sector < 0) {
							sector += 360;
						}
						frame = ring + sector / 45 * 3;
					} else {
						int sector = (heading + 15) % 360;
						if (sector < 0) {
							sector += 360;
						}
						frame = 25 + sector / 30;
					}
				}
				sprite.setValue(frame);
			}
			return;
		}
		target.set(direction);
	}

	/**
	 * Recorder over a physics object: span 123 frame slots of 50 pin ints (6150), 480 ints for 160
	 * ball frames, and threshold and value 37 for the frames that share slot 0; count is scale
	 * over 1000 in 16.16, e.g. 40 gives 2621.
	 */
	public GameState(int scale, LanePhysics physics, int type) {
		this.type = (byte) type;
		values = null;
		tally = null;
		table = null;
		this.physics = physics;
		savedValue = 6150;
		capacity = 480;
		span = 123;
		this.scale = scale;
		count = (scale << 16) / 1000;
		amount = 0;
		rank = 0;
		threshold = 37;
		marker = 500000;
		record = 500000;
		phase = 500000;
		level = -1;
		cursor = -1;
		value = 37;
		bonus = 0;
		transform = new Registry(0);
		position = new Point3();
		target = new Point3();
		table = newIntArray(span);
		tally = newIntArray(savedValue);
		values = newIntArray(capacity);
	}

	public GameState(Text storeName, byte storeMode, int type) {
		this.type = (byte) type;
		openStore(storeName, storeMode, 1024, true);
	}

	public final void refreshView() {
		if (type != 50) {
			if (sprite.visible) {
				applyPoint(target);
				applyDirection(position);
			}
			return;
		}
		applyPoint(position);
		applyDirection(target);
	}

	/**
	 * A non-human player with value 2 whose level data is loaded right away.
	 */
	public GameState(int id, int level, int cursor, int mode, int type) {
		this.type = (byte) type;
		setup(id, 1, level, cursor, 2, mode);
		count = 2;
		loadLevelData();
	}

	/**
	 * Switches the current sound: the old one is restarted when started or pending and closed
	 * unless prefetched, and the new one gets a player if it lacks one and takes this object's
	 * loop and volume; passing the current sound returns after the restart.
	 */
	public final void setUnit(GameState sound) {
		acquireLock();
		if (currentSound != null) {
			if (!isPlayerStarted()) {
				acquireLock();
				boolean wasPending = pending;
				releaseLock();
				if (wasPending) {
					resumeMusic();
				}
			} else {
				resumeMusic();
			}
			if (currentSound == sound) {
				releaseLock();
				return;
			}
			if (currentSound.getPlayerState() != Player.PREFETCHED) {
				currentSound.close();
			}
		}
		currentSound = sound;
		if (sound != null) {
			if (sound.player == null) {
				sound.startPlayer();
			}
			setLoop(marked);
			setVolume(setting);
		}
		releaseLock();
	}

	public final void applyStyle(GameState style) {
		applyPalette((byte) 1, (byte) 0, style.data[0]);
		applyPalette((byte) 2, (byte) 1, style.data[1]);
	}

	/**
	 * A mark is all ten down by a human without over power or a side hit, outside level 3.
	 */
	private boolean isMark(GameState player, short pins, boolean sideHit, boolean overPower) {
		boolean human;
		if (1 == player.amount) {
			human = false;
		} else {
			human = true;
		}
		if (human && level != 3 && countPins(pins) == 10 && !overPower && !sideHit) {
			return true;
		}
		return false;
	}

	public final void removeActive(GameState sound) {
		acquireLock();
		for (int i1 = 0; i1 < 4; i1++) {
			if (activeSounds[i1] == sound) {
				activeSounds[i1] = null;
				break;
			}
		}
		releaseLock();
	}

	public final GameState playerAt(int index) {
		return session.players[index];
	}

	public final GameState currentPlayer() {
		GameSession match = session;
		return match.players[match.currentPlayer];
	}

	public static GameState getAudioManager() {
		GameState manager = root.audioManager;
		if (manager == null) {
			return new GameState(23);
		}
		return manager;
	}

	/**
	 * Day number with March as the first month, so January and February count as months 13 and 14
	 * of the previous year and leap days fall at the year's end; readState subtracts two of them
	 * to get the days between.
	 */
	private static int dateNumber(GameState date) {
		int month = date.values[1];
		int adjustedMonth = month;
		int year = date.values[0];
		int adjustedYear = year;
		if (month < 3) {
			adjustedMonth = month + 12;
			adjustedYear = year - 1;
		}
		return date.values[2] + (153 * adjustedMonth - 457) / 5 + 365 * adjustedYear + adjustedYear / 4 + 1721116;
	}

	/**
	 * Type 30 reads the record buffer at value, type 4 reads one byte from the resource and opens
	 * the next part when the current one is used up, others use DataStream; a failed stream read
	 * is swallowed and returns whatever the buffer held.
	 */
	public final byte readByte() {
		byte kind = this.type;
		if (kind != 30) {
			if (kind != 4) {
				return super.readByte();
			}
			if (cursor >= count) {
				closeStream();
				level++;
				loadResource(level);
			}
			byte[] buffer = data;
			readOne: {
				try {
					int read;
					do {
						read = input.read(buffer, 0, 1);
						if (read >= 1) {
							break readOne;
						}
					} while (read >= 0);
					throw new IOException();
				} catch (Exception e1) {
				}
			}
			cursor++;
			return buffer[0];
		}
		return data[value++];
	}

	/**
	 * Big-endian; type 30 reads in place and advances value by 4.
	 */
	public final int readInt() {
		byte kind = this.type;
		if (kind != 30) {
			if (kind != 4) {
				return super.readInt();
			}
			byte[] buffer = data;
			readBytes(buffer, 0, 4);
			return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
		}
		byte[] buffer = data;
		int pos = this.value;
		int result = (buffer[pos] & 0xff) << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8
				| buffer[pos + 3] & 0xff;
		this.value += 4;
		return result;
	}

	public final int charWidth(byte ch, boolean first, boolean last) {
		return charWidth(ch, first, last, true);
	}

	/**
	 * Types 10 and 45 are players, 41 keeps only rows and count, and others get the holders attach
	 * fills.
	 */
	public GameState(int count, int type) {
		this.type = (byte) type;
		if (type != 10 && type != 45) {
			if (type != 41) {
				initArrays(count);
				return;
			}
			rows = new short[10][];
			this.count = count;
			return;
		}
		initPlayer(count);
	}

	/**
	 * Resets by type: the recorder (19) clears its markers and records frame 0 through
	 * advanceFrame, type 6 returns to the defaults its constructor sets with an empty name, sounds
	 * (44) rebuild their player, and others clear the ten slot flags with category 3.
	 */
	public final void clearState() {
		byte kind = this.type;
		if (kind != 19) {
			if (kind != 6) {
				if (kind != 44) {
					for (int i1 = 0; i1 < flags.length; i1++) {
						flags[i1] = false;
					}
					category = 3;
					count = 0;
					return;
				}
				restartCurrent();
				return;
			}
			setting = 191;
			pending = true;
			cursor = 8;
			profile.clearBuffer();
			rank = 0;
			valid = false;
			count = 0;
			phase = 0;
			savedValue = 0;
			value = 0;
			threshold = 0;
			bonus = 0;
			for (int i1 = 0; i1 < 2; i1++) {
				tally[i1] = -1;
				history[i1] = -1;
				symmetricColors[i1] = 1;
			}
			name = null;
			name = toBytes("");
			return;
		}
		amount = 0;
		rank = count;
		marker = 500000;
		record = 500000;
		phase = 500000;
		level = -1;
		cursor = -1;
		savedPhase = 0;
		bonus = 0;
		advanceFrame();
	}

	public final String getMime() {
		if (type != 51) {
			return "audio/midi";
		}
		return "Undefined";
	}

	/**
	 * Sound objects detach from the audio manager and close their player, if it was made.
	 */
	public final void close() {
		if (type != 30) {
			acquireLock();
			getAudioManager().removeActive(this);
			if (player != null) {
				player.close();
			}
			player = null;
			releaseLock();
			return;
		}
		// A write-mode store gets the CRC32 of bytes 4 to amount at position 0 before the buffer
		// is saved as the only record.
		if (storeMode != 0) {
			int checksum = (int) crc32(data, 4, amount - 4);
			value = 0;
			writeInt(checksum);
			accessRecord(name, data, amount, true);
		}
		data = null;
		name = null;
	}

	public final Registry createRecord(int index) {
		Registry entry = new Registry(1);
		entry.owner = this;
		entry.index = (short) index;
		return entry;
	}

	/**
	 * Type 9 reads a count and that many ints, type 1 loads a font and its glyph map, and others
	 * read a length-prefixed byte array.
	 */
	public final void load(Registry reader) {
		byte kind = this.type;
		if (kind != 9) {
			if (kind != 1) {
				data = reader.readBytes(reader.readInt());
				return;
			}
			fontTable = (GameState) reader.loadObject((short) 15, false, false);
			font = (FontData) reader.loadObject((short) 4, true, false);
			storeMode = reader.readByte();
			font.metrics = fontTable.symmetricKeys;
			short[] metrics = font.metrics;
			int glyphCount = font.count();
			GameState glyphs = fontTable;
			// build the character code to glyph map once
			if (glyphs.shortTable[2] == 0) {
				// Metrics hold eight shorts per glyph with the character code at slot 7; the first
				// and last glyphs give the code range, and the map is built once because
				// shortTable[2] stays nonzero after.
				int firstCode = metrics[7] & 0xff;
				int lastCode = metrics[(glyphCount - 1 << 3) + 7] & 0xff;
				short[] map = glyphs.shortTable;
				for (int i3 = firstCode; i3 <= lastCode; i3++) {
					map[3 + i3 - firstCode] = -1;
				}
				for (int i3 = 0; i3 < glyphCount; i3++) {
					map[3 + (metrics[(i3 << 3) + 7] & 0xff) - firstCode] = (short) i3;
				}
				map[1] = (short) firstCode;
				map[2] = (short) (lastCode - firstCode + 1);
			}
			return;
		}
		this.count = reader.readInt();
		values = reader.readInts(this.count);
	}

	private GameState(int month, int day, int year, int type) {
		this.type = (byte) type;
		values = new int[6];
		values[1] = month;
		values[2] = day;
		values[0] = year;
		values[3] = 0;
		values[4] = 0;
		values[5] = 0;
	}

	public GameState(int id, int amount, int level, int cursor, int value, int mode, int type) {
		this.type = (byte) type;
		setup(id, amount, level, cursor, value, mode);
	}

	/**
	 * Type 30 copies from the record buffer and advances value.
	 */
	public final int readBlock(byte[] buffer, int length) {
		if (type != 30) {
			return readBytes(buffer, cursor + level * amount, length);
		}
		System.arraycopy(data, value, buffer, 0, length);
		value += length;
		return length;
	}

	/**
	 * Copies into the buffer at value; moving past amount raises the length that close checksums
	 * and saves.
	 */
	public final int writeBlock(byte[] buffer, int length) {
		if (type != 30) {
			return 0;
		}
		System.arraycopy(buffer, 0, data, value, length);
		value += length;
		if (value > amount) {
			amount = value;
			level = value;
		}
		return length;
	}

	public final short readShort() {
		byte kind = this.type;
		if (kind != 30) {
			if (kind != 4) {
				return super.readShort();
			}
			byte[] buffer = data;
			readBytes(buffer, 0, 2);
			// The high byte is sign-extended, but the short cast keeps only 16 bits.
			return (short) (buffer[0] << 8 | buffer[1] & 0xff);
		}
		short result = (short) (((data[value] & 0xff) << 8) + (data[value + 1] & 0xff));
		value += 2;
		return result;
	}

	/**
	 * A short length, then that many bytes, with a 0 terminator added.
	 */
	public final Text readText() {
		if (type != 30) {
			return super.readText();
		}
		short length = readShort();
		byte[] bytes = new byte[length + 1];
		if (length != 0) {
			readBlock(bytes, length * 1);
		}
		bytes[length] = 0;
		return new Text(bytes);
	}

	public final void writeByte(byte b1) {
		if (type != 30) {
			super.writeByte(b1);
			return;
		}
		scratch[0] = b1;
		writeBlock(scratch, 1);
	}

	public final void writeShort(short s1) {
		if (type != 30) {
			super.writeShort(s1);
			return;
		}
		scratch[0] = (byte) (0xff & s1 >> 8);
		scratch[1] = (byte) (0xff & s1);
		writeBlock(scratch, 2);
	}

	public final void writeInt(int i1) {
		if (type != 30) {
			super.writeInt(i1);
			return;
		}
		byte[] buffer = scratch;
		buffer[0] = (byte) (0xff & i1 >> 24);
		buffer[1] = (byte) (0xff & i1 >> 16);
		buffer[2] = (byte) (0xff & i1 >> 8);
		buffer[3] = (byte) (0xff & i1);
		writeBlock(buffer, 4);
	}

	public final void writeText(Text text) {
		if (type != 30) {
			super.writeText(text);
			return;
		}
		text.writeTo(this);
	}

	/**
	 * Drops references by type: 50 and 8 their sprite, 39 its session after releasing players, 45
	 * and 10 name and session, 15 its three sessions and totals, 41 its rows, and others their
	 * actors, tables, animations and palettes before releaseAnims.
	 */
	public final void detach() {
		byte kind = this.type;
		if (kind != 50) {
			if (kind != 8) {
				if (kind != 39) {
					if (kind != 45) {
						if (kind != 15) {
							if (kind != 10) {
								if (kind != 41) {
									for (int i1 = 0; i1 < 3; i1++) {
										if (isLoaded() && actors[i1] != null) {
											actors[i1].setParent(null);
										}
									}
									for (int i1 = 0; i1 < actors.length; i1++) {
										actors[i1] = null;
									}
									shortTable = null;
									for (int i1 = 0; i1 < animations.length; i1++) {
										animations[i1] = null;
									}
									for (int i1 = 0; i1 < palettes.length; i1++) {
										palettes[i1] = null;
									}
									releaseAnims();
									return;
								}
								releaseAnims();
								return;
							}
							name = null;
							session = null;
							return;
						}
						session = null;
						sessionTwo = null;
						sessionThree = null;
						totals = null;
						return;
					}
					name = null;
					name = null;
					name = null;
					session = null;
					return;
				}
				if (session != null) {
					session.releasePlayers();
					session = null;
				}
				return;
			}
			sprite = null;
			return;
		}
		sprite = null;
	}

	/**
	 * Mirror of writeState for the same type; fields must be read in the order written.
	 */
	public final void readState(DataStream in) {
		byte kind = this.type;
		if (kind != 39) {
			if (kind != 11) {
				if (kind != 15) {
					for (int i1 = 0; i1 < 2; i1++) {
						data[i1] = in.readByte();
					}
					return;
				}
				for (int i1 = 0; i1 < 3; i1++) {
					table[i1] = in.readInt();
					tally[i1] = in.readInt();
					values[i1] = in.readInt();
				}
				for (int i1 = 0; i1 < 15; i1++) {
					history[i1] = in.readInt();
				}
				value = in.readByte();
				for (int i1 = 0; i1 < 9; i1++) {
					medals[i1] = in.readByte() == 1;
				}
				for (int i1 = 0; i1 < 5; i1++) {
					flags[i1] = in.readByte() == 1;
				}
				bonus = in.readInt();
				rank = in.readInt();
				level = in.readShort();
				savedValue = in.readInt();
				cursor = in.readInt();
				count = in.readShort();
				phase = in.readShort();
				record = in.readShort();
				amount = in.readShort();
				newAwards[0] = in.readByte() == 1;
				newAwards[1] = in.readByte() == 1;
				session.readFrom(in);
				sessionTwo.readFrom(in);
				sessionThree.readFrom(in);
				totals.readState(in);
				return;
			}
			value = in.readShort();
			count = in.readShort();
			pending = in.readByte() == 1;
			valid = in.readByte() == 1;
			marked = in.readByte() == 1;
			// The saved date is month, day and year; reason 18 is added each time 7 can be taken
			// away while more than 7 days remain, so 8 to 14 days give one and 15 to 21 give two.
			GameState saved = new GameState(in.readByte(), in.readByte(), in.readShort(), 24);
			int days = dateNumber(new GameState(24)) - dateNumber(saved);
			// one point for every full week since the last session
			while (7 < days) {
				days -= 7;
				addScore(18);
			}
			return;
		}
		phase = in.readByte();
		value = in.readInt();
		if (session != null) {
			session.releasePlayers();
			session = null;
		}
		// The match is rebuilt from its kind, opponent and rank bytes and its session state, then
		// resumeTurn continues play.
		GameSession restored = createMatch(in.readByte(), in.readByte(), in.readByte(), null, null, null);
		restored.readFrom(in);
		session = restored;
		marked = false;
		replaying = false;
		resumeTurn();
	}

	/**
	 * Layouts by type: the model writes phase, packed parameters and session; the totals write
	 * rating, count, three flags and today's date; the career writes its per-mode arrays, medals,
	 * awards, counters and three sessions and ends with the totals; the profile writes two bytes;
	 * players write amount, id, cursor, value, session, two masks and level.
	 */
	public final void writeState(DataStream out) {
		byte kind = this.type;
		if (kind != 39) {
			if (kind != 11) {
				if (kind != 15) {
					if (kind != 43) {
						out.writeByte((byte) amount);
						out.writeByte((byte) savedValue);
						out.writeByte((byte) cursor);
						out.writeByte((byte) value);
						session.writeTo(out);
						out.writeShort(previousPins);
						out.writeShort(setting);
						out.writeByte((byte) level);
						return;
					}
					for (int i1 = 0; i1 < 2; i1++) {
						out.writeByte(data[i1]);
					}
					return;
				}
				for (int i1 = 0; i1 < 3; i1++) {
					out.writeInt(table[i1]);
					out.writeInt(tally[i1]);
					out.writeInt(values[i1]);
				}
				for (int i1 = 0; i1 < 15; i1++) {
					out.writeInt(history[i1]);
				}
				out.writeByte((byte) value);
				for (int i1 = 0; i1 < 9; i1++) {
					out.writeByte((byte) (medals[i1] ? 1 : 0));
				}
				for (int i1 = 0; i1 < 5; i1++) {
					out.writeByte((byte) (flags[i1] ? 1 : 0));
				}
				out.writeInt(bonus);
				out.writeInt(rank);
				out.writeShort((short) level);
				out.writeInt(savedValue);
				out.writeInt(cursor);
				out.writeShort((short) count);
				out.writeShort((short) phase);
				out.writeShort((short) record);
				out.writeShort((short) amount);
				out.writeByte((byte) (newAwards[0] ? 1 : 0));
				out.writeByte((byte) (newAwards[1] ? 1 : 0));
				session.writeTo(out);
				sessionTwo.writeTo(out);
				sessionThree.writeTo(out);
				totals.writeState(out);
				return;
			}
			out.writeShort((short) value);
			out.writeShort((short) count);
			out.writeByte((byte) (pending ? 1 : 0));
			out.writeByte((byte) (valid ? 1 : 0));
			out.writeByte((byte) (marked ? 1 : 0));
			GameState today = new GameState(24);
			out.writeByte((byte) today.values[1]);
			out.writeByte((byte) today.values[2]);
			out.writeShort((short) today.values[0]);
			return;
		}
		out.writeByte((byte) phase);
		out.writeInt(value);
		session.writeTo(out);
	}

	/**
	 * Appends one replay slot, the category then the model's parameters, pins and ball, and marks
	 * the slot used unless category is 3.
	 */
	private void writeExtra(DataStream out) {
		if (type != 39) {
			out.writeByte(category);
			root.scene.model.writeExtra(out);
			boolean[] slots = flags;
			int slot = this.count;
			boolean used;
			if (3 != category) {
				used = true;
			} else {
				used = false;
			}
			slots[slot] = used;
			this.count++;
			return;
		}
		out.writeInt(savedValue);
		out.writeShort((short) amount);
		out.writeByte((byte) record);
	}

	/**
	 * Skips codes 10, 13, 29 and 31 and codes without a glyph; the first drawn glyph is pulled
	 * left by its metric 4 so the text starts at x, and each advance is width plus that spacing.
	 * Length 0 draws nothing and a negative length draws to the terminator.
	 */
	public final void drawText(Animation canvas, Text text, short x, short y, int start, int length) {
		GameState glyphs = fontTable;
		FontData fontData = font;
		int remaining = length;
		if (length == 0) {
			return;
		}
		if (length < 0) {
			remaining = cStrLength(text.chars) - start;
		}
		// An empty text drawn to its terminator has nothing to draw either.
		if (remaining <= 0) {
			return;
		}
		int index = start;
		boolean first = true;
		do {
			int at = index;
			index++;
			byte ch = text.chars[at];
			if (ch != 10 && ch != 13 && ch != 31 && ch != 29) {
				int glyph = glyphs.glyphIndex(ch);
				if (glyph != 255) {
					short drawX = x;
					short[] metrics = fontData.metrics;
					int base = glyph << 3;
					if (first) {
						drawX = (short) (x - metrics[base + 4]);
					}
					fontData.drawGlyph(glyph, canvas, drawX, y, metrics[base + 6], metrics[base + 7], false, false);
					x = (short) (drawX + metrics[base + 6] + metrics[base + 4]);
					first = false;
				}
			}
		} while (--remaining != 0);
	}

	/**
	 * Type 28 unpacks tables from registry section 1, type 50 takes its sprite, and other types
	 * take their actors, rows, animations and palettes from registry section count.
	 */
	public final void attach() {
		byte kind = this.type;
		if (kind != 50) {
			if (kind != 28) {
				// bundle.cursor is reset so the lookup(-1) calls return items in a fixed order: three
				// actors, shortTable, ten rows, then each animation followed by its five frames.
				bundle = root.scene.registry.open(count, true);
				bundle.cursor = 0;
				for (int i1 = 0; i1 < 3; i1++) {
					actors[i1] = (Actor2) bundle.lookup(-1);
				}
				this.shortTable = (short[]) bundle.lookup(-1);
				for (int i1 = 0; i1 < 2; i1++) {
					for (int i2 = 0; i2 < 5; i2++) {
						short[] row = (short[]) bundle.lookup(-1);
						rows[(byte) i1 * 5 + (byte) i2] = row;
					}
				}
				for (int i1 = 0; i1 < 2; i1++) {
					animations[i1] = (Animation) bundle.lookup(-1);
					for (int i2 = 0; i2 < 5; i2++) {
						byte[] bytes = (byte[]) bundle.lookup(-1);
						palettes[(byte) i1 * 5 + (byte) i2] = bytes;
					}
				}
				return;
			}
			Registry tables = root.scene.registry.open(1, true);
			byte[] baseColors = (byte[]) tables.lookup(0);
			byte[] symmetricData = (byte[]) tables.lookup(1);
			byte[] colorData = (byte[]) tables.lookup(2);
			byte[] spreadData = (byte[]) tables.lookup(3);
			byte[] matchData = (byte[]) tables.lookup(5);
			byte[] growthData = (byte[]) tables.lookup(6);
			highMarks = (GameState) tables.lookup(4);
			int offset = 0;
			// Base colors: two slots of two variants, four bytes each.
			for (int i2 = 0; i2 < 2; i2++) {
				for (int i3 = 0; i3 < 2; i3++) {
					int color = packColor(baseColors[offset] & 0xff, baseColors[offset + 1] & 0xff,
							baseColors[offset + 2] & 0xff, baseColors[offset + 3] & 0xff);
					values[i2 * 2 + i3] = color;
					offset += 4;
				}
			}
			// Symmetric entries are 10 bytes: a big-endian key then two four-byte colors.
			for (int i2 = 0; i2 < 41; i2++) {
				short[] keys = symmetricKeys;
				int i3 = i2 * 10;
				int i4 = i3 + 1;
				short high = (short) ((short) symmetricData[i3] << 8);
				int i5 = i4 + 1;
				keys[i2] = (short) (high | symmetricData[i4] & 0xff);
				for (int i6 = 0; i6 < 2; i6++) {
					int color = packColor(symmetricData[i5] & 0xff, symmetricData[i5 + 1] & 0xff,
							symmetricData[i5 + 2] & 0xff, symmetricData[i5 + 3] & 0xff);
					symmetricColors[i2 * 2 + i6] = color;
					i5 += 4;
				}
			}
			// Full entries are 18 bytes: a key then four colors, stored by invert layer, entry and
			// variant.
			for (int i2 = 0; i2 < 680; i2++) {
				short[] keys = this.shortTable;
				int i3 = i2 * 18;
				int i4 = i3 + 1;
				short high = (short) ((short) colorData[i3] << 8);
				int i5 = i4 + 1;
				keys[i2] = (short) (high | colorData[i4] & 0xff);
				for (int i6 = 0; i6 < 2; i6++) {
					for (int i7 = 0; i7 < 2; i7++) {
						int color = packColor(colorData[i5] & 0xff, colorData[i5 + 1] & 0xff,
								colorData[i5 + 2] & 0xff, colorData[i5 + 3] & 0xff);
						table[i6 * 680 * 2 + i2 * 2 + i7] = color;
						i5 += 4;
					}
				}
			}
			// Three skills of start spread and growth percent, then 13 stages by 3 tries by 3
			// skills, then 3 steps by 3 skills of base, growth and round threshold.
			int spreadPos = 0;
			for (int i3 = 0; i3 < 3; i3++) {
				history[i3] = spreadData[spreadPos];
				int[] scales = this.spreadScale;
				int i4 = spreadPos + 1;
				spreadPos = i4 + 1;
				scales[i3] = spreadData[i4];
			}
			int matchPos = 0;
			for (int i4 = 0; i4 < 13; i4++) {
				for (int i5 = 0; i5 < 3; i5++) {
					for (int i6 = 0; i6 < 3; i6++) {
						matchTable[index3(i4, i5, i6)] = matchData[matchPos++];
					}
				}
			}
			int growthPos = 0;
			for (int i5 = 0; i5 < 3; i5++) {
				for (int i6 = 0; i6 < 3; i6++) {
					spreadBase[i5 * 3 + i6] = growthData[growthPos];
					int[] growth = spreadGrowth;
					int i7 = growthPos + 1;
					growth[i5 * 3 + i6] = growthData[i7];
					int[] thresholds = this.tally;
					int i8 = i7 + 1;
					growthPos = i8 + 1;
					thresholds[i5 * 3 + i6] = growthData[i8];
				}
			}
			return;
		}
		sprite = (Actor2) root.scene.registry.open(50, true).lookup(140);
	}

	// fixed-point arctangent with the given number of fraction bits
	private static int atan(int shift, int ratio) {
		int magnitude;
		if (ratio < 0) {
			magnitude = -ratio;
		} else {
			magnitude = ratio;
		}
		// Above 1 in magnitude it uses atan(x) = ±pi/2 - atan(1/x), where 2^62 / ratio shifted by
		// 62 - 2*shift is 1/x with the same fraction bits and pi is 205887 rescaled to shift.
		if (magnitude > 1 << shift) {
			boolean negative;
			if (ratio < 0) {
				negative = true;
			} else {
				negative = false;
			}
			if (!negative) {
				int pi;
				if (shift == 16) {
					pi = 205887;
				} else if (shift < 16) {
					pi = 205887 >> 16 - shift;
				} else {
					pi = 205887 << shift - 16;
				}
				return (pi >> 1) - atan(shift, (int) (4611686018427387904L / ratio >> 62 - 2 * shift));
			}
			int pi;
			if (shift == 16) {
				pi = 205887;
			} else if (shift < 16) {
				pi = 205887 >> 16 - shift;
			} else {
				pi = 205887 << shift - 16;
			}
			return -(pi >> 1) - atan(shift, (int) (4611686018427387904L / ratio >> 62 - 2 * shift));
		}
		// An odd polynomial in the ratio, evaluated by Horner's rule on its square with five
		// coefficients rescaled to shift; a ratio of 0 gives 0.
		int squared = (int) ((long) ratio * ratio >> shift);
		int c1;
		if (shift == 16) {
			c1 = 1365;
		} else if (shift < 16) {
			c1 = 1365 >> 16 - shift;
		} else {
			c1 = 1365 << shift - 16;
		}
		int term = (int) ((long) c1 * squared >> shift);
		int c2;
		if (shift == 16) {
			c2 = 5579;
		} else if (shift < 16) {
			c2 = 5579 >> 16 - shift;
		} else {
			c2 = 5579 << shift - 16;
		}
		term = (int) ((long) (term - c2) * squared >> shift);
		int c3;
		if (shift == 16) {
			c3 = 11805;
		} else if (shift < 16) {
			c3 = 11805 >> 16 - shift;
		} else {
			c3 = 11805 << shift - 16;
		}
		term = (int) ((long) (term + c3) * squared >> shift);
		int c4;
		if (shift == 16) {
			c4 = 21646;
		} else if (shift < 16) {
			c4 = 21646 >> 16 - shift;
		} else {
			c4 = 21646 << shift - 16;
		}
		term = (int) ((long) (term - c4) * squared >> shift);
		int c5;
		if (shift == 16) {
			c5 = 65527;
		} else if (shift < 16) {
			c5 = 65527 >> 16 - shift;
		} else {
			c5 = 65527 << shift - 16;
		}
		return (int) ((long) (term + c5) * ratio >> shift);
	}

	/**
	 * Spans from first's lower edge (position - extent) to second's upper edge and returns an
	 * object of half that span centred on y, e.g. first 10 ± 2 and second 20 ± 3 give half 7 and
	 * center 15.
	 */
	public static Registry blend(Registry first, Registry second, int kind) {
		int far = second.position + second.extent;
		int near = first.position - first.extent;
		int half = (int) ((long) (far - near) * 32768 >> 16);
		Point3 center = new Point3(new Point3(0, half + near, 0));
		return new Registry(half, second.offset, kind, center);
	}

	/**
	 * Scales an angle by 180 over pi in the same fixed point, so at shift 16 an angle of 205887
	 * gives about 180 << 16.
	 */
	private static int toDegrees(int shift, int angle) {
		int halfTurn = 180 << shift;
		int pi;
		if (shift == 16) {
			pi = 205887;
		} else if (shift < 16) {
			pi = 205887 >> 16 - shift;
		} else {
			pi = 205887 << shift - 16;
		}
		return (int) ((long) (int) (((long) halfTurn << shift) / pi) * angle >> shift);
	}

	/**
	 * Finds the last key not above key in a table from createBuffer: the cached index in
	 * entries[6] and the one after it are tried first, otherwise a binary search runs and
	 * refreshes the cache. A key below the first entry clears the cache and, when entries[5] is
	 * nonzero, searches again with entries[5] as the key, else returns -1.
	 */
	public static int findIndex(int key, short[] entries) {
		if (entries[6] != -1) {
			short last = entries[6];
			short next;
			if (last < entries[0] - 1) {
				next = (short) (last + 1);
			} else {
				next = 0;
			}
			short candidate = next;
			if (entries[7 + last] <= key && (next == 0 || entries[7 + next] > key)) {
				return last;
			}
			short after;
			if (candidate < entries[0] - 1) {
				after = (short) (candidate + 1);
			} else {
				after = 0;
			}
			if (entries[7 + candidate] <= key && (after == 0 || entries[7 + after] > key)) {
				entries[6] = candidate;
				return candidate;
			}
		}
		int mid = entries[0] >> 1;
		int high = entries[0] - 1;
		int low = 0;
		while (high != low) {
			short entry = entries[7 + mid];
			if (entry < key) {
				low = mid;
				int stepSize = high - mid >> 1;
				if (stepSize <= 0) {
					stepSize = 1;
				}
				mid += stepSize;
				continue;
			}
			if (entry <= key) {
				entries[6] = (short) mid;
				return mid;
			}
			high = mid - 1;
			mid = high - (high - low >> 1);
		}
		if (low == 0 && entries[7] > key) {
			entries[6] = -1;
			if (entries[5] != 0) {
				return findIndex(entries[5], entries);
			}
			return -1;
		}
		entries[6] = (short) low;
		return low;
	}

	/**
	 * Stores key at index and the items packed by width: 4 as two shorts, 2 as one short,
	 * otherwise one byte each with even positions in the high byte; items are first shifted right
	 * by -entries[3], with Java taking the shift count modulo 32.
	 */
	public static final void setupSlot(int index, short key, int[] items, short[] entries) {
		entries[7 + index] = key;
		for (int i2 = 0; i2 < entries[1]; i2++) {
			items[i2] >>= -entries[3];
		}
		int base = 7 + entries[0];
		short width = entries[2];
		int pos = index * (width * entries[1]);
		if (width > 1) {
			pos = (pos >> 1) + base;
		}
		for (int i4 = 0; i4 < entries[1]; i4++) {
			int item = items[i4];
			if (width == 4) {
				entries[pos++] = (short) (item >> 16);
				entries[pos] = (short) item;
			} else if (width == 2) {
				entries[pos] = (short) item;
			} else {
				int cell = base + (pos >> 1);
				entries[cell] = (short) (entries[cell] & 255 << ((pos & 1) << 3) | (item & 0xff) << ((~pos & 1) << 3));
			}
			pos++;
		}
	}

	/**
	 * Cell text: -1 is blank, 10 is X, 11 is /, 12 comes from the registry and other values are
	 * the number.
	 */
	public static Text numberText(int pins) {
		switch (pins) {
		case -1:
			return new Text(toBytes(" "));
		case 10:
			return new Text(toBytes("X"));
		case 11:
			return new Text(toBytes("/"));
		case 12:
			return new Text((Text) root.scene.registry.open(50, true).lookup(271));
		default:
			return new Text(pins);
		}
	}

	/**
	 * Takes a pooled object when the index allows, else a new one, and resets its key, extent,
	 * offset and position.
	 */
	public static Registry obtainObject() {
		Registry entry;
		if (objectPoolIndex >= 0) {
			entry = objectPool[objectPoolIndex--];
		} else {
			entry = new Registry(0);
		}
		entry.key = 268435456;
		entry.extent = 0;
		entry.offset = 0;
		entry.position = 0;
		return entry;
	}

	/**
	 * 1 when the current player is human and the second player's score is strictly higher; ties
	 * and non-human turns give 0.
	 */
	public static int currentIndex() {
		GameState model = root.scene.model;
		boolean human;
		if (1 == model.currentPlayer().amount) {
			human = false;
		} else {
			human = true;
		}
		int winner;
		if (human) {
			if (model.playerAt(0).session.currentPlayer < model.playerAt(1).session.currentPlayer) {
				winner = 1;
			} else {
				winner = 0;
			}
		} else {
			winner = 0;
		}
		return winner;
	}

	/**
	 * Reads the entry at clampIdx(index) back into out in setupSlot's layout, sign-extending the
	 * byte form.
	 */
	public static void readEntries(int index, int[] out, int outOffset, short[] entries) {
		short entryCount = entries[0];
		short width = entries[2];
		short components = entries[1];
		int base = 7 + entryCount;
		int pos = clampIdx(index, entries) * width * components;
		if (width > 1) {
			pos = (pos >> 1) + base;
		}
		for (int i5 = 0; i5 < components; i5++) {
			int item;
			if (width == 4) {
				item = entries[pos++] << 16 | entries[pos] & 0xffff;
			} else if (width == 2) {
				item = entries[pos];
			} else {
				item = (byte) (entries[base + (pos >> 1)] >> ((~pos & 1) << 3));
			}
			pos++;
			out[i5 + outOffset] = item;
		}
	}

	/**
	 * Bit-pair integer square root over 32-bit unsigned values; 30 - (30 - shift)/2 plus one
	 * passes keep the result in the same fixed point, e.g. isqrt(16, 4 << 16) gives 2 << 16.
	 */
	public static final int isqrt(int shift, int number) {
		long root = 0L;
		long remainder = 0L;
		long rest = number;
		long rounds = 30 - (30 - shift) / 2;
		long current;
		do {
			remainder = (remainder << 2 | rest >> 30) & 0xffffffffL;
			rest = rest << 2 & 0xffffffffL;
			root = root << 1 & 0xffffffffL;
			long trial = (root << 1) + 1L & 0xffffffffL;
			if (remainder >= trial) {
				remainder -= trial;
				root += 1L;
			}
			current = rounds;
			rounds -= 1L;
		} while (current != 0L);
		return (int) root;
	}

	/**
	 * Shows the previous dialog again when there is one; otherwise returns to the scene, detaches
	 * the dialog and closes it when its kind is 29.
	 */
	public static void popDialog(int depth) {
		GameScene gameScene = root.scene;
		Dialog current = gameScene.dialog;
		Dialog previous = current.previous;
		if (previous != null) {
			pushDialog((byte) 1, previous, depth);
			return;
		}
		root.scene.show((BaseScreen) gameScene);
		gameScene.dialog = null;
		current.setParent(null);
		if (current.kind != 29) {
			return;
		}
		current.close();
	}

	/**
	 * Climbs from and to through their parents until they meet: steps at or below 0 climbs from
	 * and sends each (-128, 0) on the way up, steps at or above 0 climbs to and sends (-128, 1)
	 * after the recursion returns, so those arrive from the meeting point down.
	 */
	public static void linkChain(BaseScreen from, BaseScreen to, int steps) {
		if (from == to) {
			return;
		}
		int remaining = steps;
		BaseScreen last = null;
		if (steps <= 0) {
			from.dispatch(from, -128, 0);
			from = from.parent;
			remaining = steps + 1;
		}
		if (steps >= 0) {
			last = to;
			to = to.parent;
			remaining--;
		}
		linkChain(from, to, remaining);
		if (last != null) {
			last.dispatch(last, -128, 1);
		}
	}

	public static final short[] copyShorts(short[] src, short[] dest) {
		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];
		dest[3] = src[3];
		return dest;
	}

	/**
	 * depth -2 pushes the dialog with the current one as previous; the mode is set and the dialog
	 * gets event -118 with depth.
	 */
	public static void pushDialog(byte mode, Dialog dialog, int depth) {
		GameScene gameScene = root.scene;
		if (depth == -2) {
			dialog.previous = gameScene.dialog;
			gameScene.dialog = dialog;
		}
		gameScene.dialogMode = mode;
		root.scene.show((BaseScreen) gameScene);
		dialog.dispatch(gameScene.dialog, -118, depth);
	}

	/**
	 * Steps through a fixed cycle of 13 masks, the last leading back to the first; any other value
	 * gives 0.
	 */
	public static short nextLeave(short slot) {
		int next = 0;
		switch (slot) {
		case 383:
			next = 447;
			break;
		case 443:
			next = 383;
			break;
		case 447:
			next = 959;
			break;
		case 475:
			next = 948;
			break;
		case 495:
			next = 443;
			break;
		case 500:
			next = 495;
			break;
		case 948:
			next = 957;
			break;
		case 951:
			next = 997;
			break;
		case 957:
			next = 500;
			break;
		case 959:
			next = 1006;
			break;
		case 997:
			next = 1000;
			break;
		case 1000:
			next = 475;
			break;
		case 1006:
			next = 951;
			break;
		default:
			break;
		}
		return (short) next;
	}

	public static void startTimeline(GameState2 shape, int layer) {
		root.scene.updateLists[0].add(shape);
		shape.playhead = layer;
		shape.start();
		shape.update(0, 0);
	}

	/**
	 * The current player when its session is finished, else the session's other player.
	 */
	public static GameState getActivePlayer() {
		GameState model = root.scene.model;
		if (model.currentPlayer().session.finished) {
			return model.currentPlayer();
		}
		return model.session.getOtherPlayer();
	}

	public static Point3 newVec() {
		return obtainVec(0, 0, 0);
	}

	/**
	 * Kinds 0 to 2 build scored matches of types 10, 9 and 8 from opponent, rank and the bowler,
	 * ball and hand arrays; 3 and 4 build plain sessions; others give null.
	 */
	private static GameSession createMatch(int kind, int opponent, int rank, int[] targets, int[] thresholds,
			int[] colors) {
		if (kind == 0) {
			return new GameSession(0, opponent, rank, targets, thresholds, colors, 10);
		}
		if (1 == kind) {
			return new GameSession(opponent, rank, targets, thresholds, colors, 9);
		}
		if (2 == kind) {
			return new GameSession(opponent, rank, targets, thresholds, colors, 8);
		}
		if (3 == kind) {
			return new GameSession(3);
		}
		if (4 == kind) {
			return new GameSession(4);
		}
		return null;
	}

	public static int readInto(Registry entry, int length, byte[] buffer, int offset) {
		entry.stream.readBytes(buffer, offset, length);
		return offset + length;
	}

	/**
	 * Seven header shorts (count, components, width, shift, 1, wrap flag, cached index -1), then
	 * the keys, then the data packed into shorts, e.g. 10 entries of width 4 and 3 components take
	 * 7 + 10 + 60 = 77.
	 */
	public static short[] createBuffer(short entryCount, byte width, byte shift, byte components) {
		short[] entries = new short[(entryCount * width * components + 1 >> 1) + (7 + entryCount)];
		entries[0] = entryCount;
		entries[2] = (short) width;
		entries[3] = (short) shift;
		entries[1] = (short) components;
		entries[4] = 1;
		entries[5] = 0;
		entries[6] = -1;
		return entries;
	}

	/**
	 * Out-of-range indices wrap when entries[5] is nonzero and clamp otherwise, e.g. with 5
	 * entries -1 gives 4 or 0 and 5 gives 0 or 4.
	 */
	public static int clampIdx(int index, short[] entries) {
		short entryCount = entries[0];
		if (index < 0) {
			int wrapped;
			if (entries[5] != 0) {
				wrapped = entryCount - 1;
			} else {
				wrapped = 0;
			}
			index = wrapped;
		} else if (index >= entryCount) {
			int wrapped;
			if (entries[5] != 0) {
				wrapped = 0;
			} else {
				wrapped = entryCount - 1;
			}
			index = wrapped;
		}
		return index;
	}

	/**
	 * Digit codes 48 to 57 give 7 to 16, '*' and '#' give 17 and 18, and unlisted codes give 0.
	 */
	public static int keyToOption(int key) {
		switch (key) {
		case -9997:
			return 26;
		case -9996:
			return 25;
		case 1:
			return 1;
		case 2:
			return 3;
		case 5:
			return 4;
		case 6:
			return 2;
		case 8:
			return 20;
		default:
			if (key == 42) {
				return 17;
			}
			if (key == 35) {
				return 18;
			}
			if (key >= 48 && key <= 57) {
				return key - 48 + 7;
			}
			if (key == 99999) {
				return 21;
			}
			return 0;
		}
	}

	/**
	 * Reuses a pooled point when the index allows, else allocates one.
	 */
	public static Point3 obtainVec(int x, int y, int z) {
		if (pointPoolIndex >= 0) {
			Point3 point = pointPool[pointPoolIndex--];
			point.x = x;
			point.y = y;
			point.z = z;
			return point;
		}
		return new Point3(x, y, z);
	}

	public static short[] newShorts4(short first, short second, short third, short fourth) {
		short[] result = new short[4];
		result[0] = first;
		result[1] = second;
		result[2] = third;
		result[3] = fourth;
		return result;
	}

	/**
	 * Integer halves leave an odd extra pixel on the right and bottom.
	 */
	public static void centerInParent(Actor2 actor) {
		BaseScreen parent = actor.parent;
		actor.setPosition((short) ((parent.width - actor.width) / 2), (short) ((parent.height - actor.height) / 2));
	}

	public static short[][] newCoordTable(int rowCount) {
		short[][] result = new short[rowCount][];
		for (int i2 = 0; i2 < rowCount; i2++) {
			result[i2] = new short[4];
		}
		return result;
	}

	public static short[] copy2Shorts(short[] src) {
		short[] result = new short[2];
		result[0] = src[0];
		result[1] = src[1];
		return result;
	}

	/**
	 * Permutes 0..8 and gives -1 otherwise; mapKeyB is its inverse, e.g. mapKeyA(1) is 3 and
	 * mapKeyB(3) is 1.
	 */
	public static int mapKeyA(int key) {
		switch (key) {
		case 0:
			return 0;
		case 1:
			return 3;
		case 2:
			return 6;
		case 3:
			return 4;
		case 4:
			return 1;
		case 5:
			return 7;
		case 6:
			return 5;
		case 7:
			return 2;
		case 8:
			return 8;
		default:
			return -1;
		}
	}

	public static int mapKeyB(int key) {
		switch (key) {
		case 0:
			return 0;
		case 1:
			return 4;
		case 2:
			return 7;
		case 3:
			return 1;
		case 4:
			return 3;
		case 5:
			return 6;
		case 6:
			return 2;
		case 7:
			return 5;
		case 8:
			return 8;
		default:
			return -1;
		}
	}

	/**
	 * Lower-cases the code and looks it up in a list of three-character steps, so en gives 3, es
	 * 4, fr 5 and so on; no match gives 1.
	 */
	public static byte languageCode(String language) {
		language = language.toLowerCase();
		int index = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(language);
		if (index == -1) {
			return 1;
		}
		return (byte) (3 + index / 3);
	}

	private static Text oneByteBuffer(byte b1) {
		byte[] bytes = new byte[2];
		bytes[0] = b1;
		bytes[1] = 0;
		return new Text(bytes);
	}

	public static final short[] copyCoords(short[] src, short[] dest) {
		dest[0] = src[0];
		dest[1] = src[1];
		return dest;
	}

	private static int[] newIntArray(int size) {
		int[] result = new int[size];
		for (int i2 = 0; i2 < size; i2++) {
			result[i2] = 0;
		}
		return result;
	}

	public static Text[] newBuffers(int size) {
		Text[] result = new Text[size];
		for (int i2 = 0; i2 < size; i2++) {
			result[i2] = new Text();
		}
		return result;
	}

	/**
	 * 5, 4 and 7 give 0, 1 and 2; everything else gives 3.
	 */
	public static int typeIndex(byte kind) {
		int index;
		switch (kind) {
		case 4:
			index = 1;
			break;
		case 5:
			index = 0;
			break;
		case 7:
			index = 2;
			break;
		default:
			index = 3;
			break;
		}
		return index;
	}

	/**
	 * Follows parent links until it reaches ancestor (true) or -1 (false), e.g. 2 reaches 0
	 * through 3 while 1 never reaches 2.
	 */
	public static boolean hasParent(byte node, byte ancestor) {
		byte[] links = parents;
		for (; node != ancestor; node = links[node]) {
			if (node == -1) {
				return false;
			}
		}
		return true;
	}

	public static short[] toCoords(short first, short second) {
		short[] result = new short[2];
		result[0] = first;
		result[1] = second;
		return result;
	}

	/**
	 * Resource reader: splits offset into part and position, going to the end of the last part
	 * past the total; moving forward inside the open part skips only the difference, otherwise the
	 * part is reopened, e.g. total 10000, part size 4096, offset 5000 gives part 1 at 904. Record
	 * stores set the position past the 4-byte CRC.
	 */
	public final void seek(int offset) {
		if (type != 30) {
			int total = this.value;
			int partSize = this.amount;
			int part;
			int partOffset;
			if (offset >= total) {
				part = (total - 1) / partSize;
				partOffset = total - part * partSize;
			} else {
				part = offset / partSize;
				partOffset = offset % partSize;
			}
			if (part == level && partOffset >= cursor) {
				partOffset -= cursor;
			} else {
				level = part;
				closeStream();
				loadResource(level);
			}
			int skipped = 0;
			int step = -1;
			try {
				for (; skipped < partOffset && step != 0; step = (int) input.skip(partOffset - skipped), skipped += step) {
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			cursor += skipped;
			return;
		}
		this.value = 4 + offset;
	}
}
