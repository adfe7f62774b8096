/*
 * Runs the game's front end as a stack of numbered states: pushState, replaceState and popState
 * change the top of stateStack and call onStateChange, which queues loading events, shows a menu
 * or starts and resumes play. update works through the event ring buffer for up to 100 ms per
 * call, one loading step per event, then runs the logic of the current state, while
 * computeProgress turns the share of events done into the bar that paint draws. Menus are built by
 * buildMenuItems and buildAltMenu, sized by layoutMenu and drawn by paint on a 128 by 160 surface.
 * onItemSelected, onSoftKey, onKeyPressed and onKeyCode route input by state and menu id.
 * saveRecord, loadRecord and writeSettings serialize progress and settings, each starting with the
 * MIDlet-Version property so that a record from another version is not read back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All states share the fields below. stateStack has ten slots with stackPointer at the current
 * state, and the no-argument constructor leaves slot 0 at state 0, which update handles first.
 */
public final class MenuScreen extends BaseScreen implements ResultListener, Runnable {
	// indices into the unlocked flags, one per row of the achievements menu
	static int[] achievementSlots = new int[]{
			3,
			6,
			8,
			11,
			12,
			13,
			14,
			15,
			16,
			17
	};
	/**
	 * Created and seeded with the current time by update's event 1; randomInt needs that event to
	 * have run first.
	 */
	private static Random random;
	/**
	 * Set just before destroyApp in the exit confirmation, so saveOnExit does not store a second
	 * time.
	 */
	protected boolean exiting;
	/**
	 * Widest row width measured by layoutMenu; paint uses it to center the list horizontally.
	 */
	private int maxTextWidth;
	/**
	 * Score last given to insertScore; entering state 6 uploads it, and the last page of menu 10
	 * sets it to -1.
	 */
	private int selectedScore;
	private int[] scores;
	/**
	 * 1-based rank from the last insertScore, or -1 when that score did not place.
	 */
	private int newRank;
	/**
	 * Pixels left for list rows after the title, the status line and, for type -9, the wrapped
	 * footer; set by layoutMenu and read by paint.
	 */
	private int listHeight;
	/**
	 * Ring buffer storage; null whenever queueCount has dropped to zero in update.
	 */
	private int[] queueItems;
	/**
	 * Slot of the oldest queued event; update reads here and advances it modulo the array length.
	 */
	private int queueReadIndex;
	private char[][] scoreNames;
	private int queueCount;
	/**
	 * Events queued since the queue last emptied; computeProgress compares it with queueCount.
	 */
	private int totalEvents;
	private int[] stateStack;
	/**
	 * Index of the current state in stateStack.
	 */
	private int stackPointer;
	private char[][] gameLabels;
	/**
	 * Request id stored by enterSubMenu; onKeyCode uses it to pick which response handler gets -1
	 * when the request is cancelled.
	 */
	private int menuActionId;
	private char[][] menuLabels;
	/**
	 * Menu given to enterSubMenu; onSoftKey shows it again after a cancel, and -1 hides the cancel
	 * command in menu 22.
	 */
	private int nextMenu;
	private ImageFont font;
	/**
	 * Set to 10 by event 2; each key 1 in onKeyPressed lowers it and rebuilds menu 1, which shows
	 * the value.
	 */
	private int countdown;
	private Image logoImage;
	/**
	 * Row id chosen in the rating menu; menu 31 turns it into a text id.
	 */
	private int selectedRating;
	/**
	 * The command fields hold the char[] labels that event 10 reads from menuLabels; handlers
	 * compare them by identity and drawStatus casts them back to char[].
	 */
	private Object commandOk;
	private Object commandBack;
	/**
	 * Footer lines built by menu 34 and drawn under a type -9 list.
	 */
	private char[][] wrappedLines;
	private Object commandSelect;
	/**
	 * True when the UNITYGAMECATALOGURL property exists; adds the catalog row to the main menu.
	 */
	private boolean hasCatalog;
	private Object commandYes;
	/**
	 * Chooses the score table title, text 70 when the Content-Folder property exists and 112
	 * otherwise.
	 */
	private boolean hasContentFolder;
	private Object commandNo;
	private Object commandExit;
	private Object commandOption;
	private Object commandClear;
	private Object commandDone;
	private Object commandCancel;
	private Object commandMore;
	private char[] arrowUp;
	private char[] arrowDown;
	private char[] playerName;
	/**
	 * Elapsed time summed only in state 1; state 1 leaves once loading is done and this passes
	 * 2000.
	 */
	private int splashTime;
	/**
	 * Menu that was showing when onPause pushed state 14; re-entering state 5 from 14 shows it
	 * again.
	 */
	private int resumeMenu;
	/**
	 * Loaded by event 1 and drawn behind type -10 menus; update drops it once menu 5 is showing.
	 */
	private Image splashImage;
	private char[] version;
	private char[] vendor;
	private char[] titleText;
	/**
	 * Set by onPause during loading states 9 to 11. When loading ends, onStateChange clears it
	 * after startGame and pushes state 7, and update prepares the level music without starting it.
	 */
	private boolean ignoreNextStateChange;
	/**
	 * Bytes of the last saveRecord taken by saveGame; loadSavedState reads them back, for example
	 * to restore the level kept in savedLevel after a challenge.
	 */
	private byte[] cachedStateLoading;
	/**
	 * True when the last writeSaveData failed; event 8 then loads the cached bytes over the stored
	 * record.
	 */
	private boolean saveFailed;
	/**
	 * Chooses between text 62 and an empty line in menus 3, 4 and the type -11 layout; update sets
	 * it again in state 2.
	 */
	public boolean showPrompt = true;

	/**
	 * Writes progress in a fixed order that loadRecord reads back field for field: version, name,
	 * score, high score index, table size and rows, account name, session id, level, one boolean
	 * per unlocked flag, Board.score and checkpoint. Any change here must be matched in
	 * loadRecord.
	 */
	public final void saveRecord(DataOutputStream out) {
		try {
			out.writeUTF(BaseMidlet.instance.getAppProperty("MIDlet-Version"));
			char[] name = this.playerName;
			if (name == null) {
				// writeUTF needs a String, so a missing name is written as emptyChars.
				name = SpriteRenderer.emptyChars;
			}
			out.writeUTF(new String(name));
			// Uses player 0's score when it is positive and falls back to topScore, so a save
			// taken with no players or a score of 0 keeps the stored top score.
			int score = (this.players != null && this.players[0] != null) ? this.players[0].score : 0;
			if (score <= 0) {
				score = this.topScore;
			}
			out.writeInt(score);
			out.writeInt(this.highScoreIndex);
			out.writeInt(this.scores != null ? this.scores.length : 0);
			for (int i = 0, length = this.scores != null ? this.scores.length : 0; i < length; i++) {
				// new String on a null char[] throws, so every name below scores.length must be
				// set before saving.
				out.writeUTF(new String(this.getScoreNames()[i]));
				out.writeInt(this.scores[i]);
			}
			out.writeUTF(new String(this.getAccountName()));
			out.writeInt(this.getSessionId());
			out.writeInt(this.currentLevel);
			// Only the flags are written, not their count; loadRecord reads as many as the current
			// unlocked array holds, so resizing it (20 in update) breaks older records.
			int unlockCount = this.unlocked.length;
			for (int i = 0; i < unlockCount; i++) {
				out.writeBoolean(this.unlocked[i]);
			}
			out.writeInt(Board.score);
			out.writeInt(this.checkpoint);
		} catch (Throwable error) {
			// rethrow passes the checked IOException on as if unchecked; the throw keyword only
			// satisfies the compiler.
			throw rethrow(error);
		}
	}
	/**
	 * Matches the typed code against fixed strings, each in its own if, so every test runs. Most
	 * codes act only when state 8, the state update hands to updateGame, is current; #3000 and any
	 * code ending in #4289 act in every state.
	 */
	public final void onCheatCode(String code) {
		int state = this.currentState();
		if (state == 8 && code.equals("#3939")) {
			// Fixes the index at 18, sets that flag, reports 18 to unlock, then leaves unlockIndex
			// at 19 through the post-increment.
			this.unlockIndex = 18;
			this.unlocked[this.unlockIndex] = true;
			this.unlock(this.unlockIndex++);
			this.unlockPending = true;
		}
		if (state == 8 && code.equals("#9719")) {
			this.infiniteLives = true;
		}
		if (code.equals("#3000")) {
			// Clears the account name and saves at once, in any state.
			this.setAccountName(null);
			this.saveGame(-1);
		}
		if (state == 8 && code.equals("#7172")) {
			this.players[0].scoreStep = this.players[0].scoreStep + 5000;
		}
		// skipLevel is read later by update's state 17 branch, which then loads the next level
		// instead of calling continueLevel.
		if (code.equals("#3738") && this.currentState() == 8) {
			this.skipLevel = true;
			this.completeLevel();
		}
		if (state == 8 && code.equals("#2879")) {
			this.startLevel(7);
		}
		if (state == 8 && code.equals("#6364")) {
			this.ignoreBalance = true;
		}
		if (
			state == 8 &&
			code.equals("#4686")
		) {
			this.showFps = true;
		}
		if (state == 8 && code.equals("#4687")) {
			this.showFps = false;
		}
		// endsWith, so any typed string ending in #4289 matches.
		if (code.endsWith("#4289")) {
			this.setSkipLogin(false);
			this.resetAccount();
		}
	}
	/**
	 * Reads a record written by saveRecord, only when its leading string equals the running
	 * MIDlet-Version; otherwise it stops after that string and no field changes. The table sizes
	 * come from the stream, while the number of unlocked flags read is the current array length.
	 */
	public final void loadRecord(DataInputStream in) {
		try {
			if (BaseMidlet.instance.getAppProperty("MIDlet-Version").equals(in.readUTF())) {
				this.playerName = in.readUTF().toCharArray();
				this.topScore = in.readInt();
				if (this.players != null) {
					ComputerPlayer player = this.players[0];
					if (player != null) {
						// Player 0 gets the loaded top score, so a game in progress resumes with
						// it.
						player.score = this.topScore;
					}
				}
				this.highScoreIndex = in.readInt();
				int count = in.readInt();
				// Both tables are replaced with arrays of the stored size; a stored count of 0
				// leaves empty tables in which insertScore never places.
				this.scoreNames = new char[count][];
				this.scores = new int[count];
				for (int i = 0; i < count; i++) {
					this.scoreNames[i] = in.readUTF().toCharArray();
					this.scores[i] = in.readInt();
				}
				this.setAccountName(in.readUTF().toCharArray());
				this.setSessionId(in.readInt());
				this.currentLevel = in.readInt();
				int unlockCount = this.unlocked.length;
				for (int i = 0; i < unlockCount; i++) {
					this.unlocked[i] = in.readBoolean();
				}
				Board.score = in.readInt();
				this.checkpoint = in.readInt();
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}
	/**
	 * Finds the first row whose score is strictly below the new one, so a tie goes under the
	 * existing entry, moves rows to open that slot and writes the name and score there. When
	 * nothing is beaten the table stays as it was and newRank is -1. The progress record is saved
	 * only when the score placed and the player is not a guest.
	 */
	protected final void insertScore(char[] name, int score) {
		if (name == null || name.length == 0) {
			// A null or empty name is stored as DEFAULT.
			name = "DEFAULT".toCharArray();
		}
		int rank = -1;
		for (int i = 0, length = this.scores.length; i < length; i++) {
			if (score <= this.scores[i]) {
				continue;
			}
			// When this player already holds a row (highScoreIndex), only the rows between the new
			// slot and that row move one towards the old row, down or, when the old row is above,
			// up. This overwrites the player's old row instead of pushing the last entry out.
			if (this.highScoreIndex != -1) {
				// Example: scores 100, 90, 80, 70 with the player's row at 0 and a new 85: i is 2,
				// becomes 1, row 1 moves up to 0 and 85 is written at 1, giving 90, 85, 80, 70.
				if (this.highScoreIndex < i) {
					i--;
					System.arraycopy(this.scoreNames, this.highScoreIndex + 1, this.scoreNames,
						this.highScoreIndex, i - this.highScoreIndex);
					System.arraycopy(this.scores, this.highScoreIndex + 1, this.scores,
						this.highScoreIndex, i - this.highScoreIndex);
				}
				// Runs when the player's row is below the new slot. Example: 100, 90, 80, 70 with
				// the player at 3 and a new 95: i is 1, rows 2 and 1 move down one, 95 goes to 1,
				// giving 100, 95, 90, 80.
				for (int index = this.highScoreIndex; index > i; index--) {
					System.arraycopy(this.scoreNames, index - 1, this.scoreNames, index, 1);
					System.arraycopy(this.scores, index - 1, this.scores, index, 1);
				}
			} else {
				// Copies length - i - 1 rows; with 10 rows and i = 3, rows 3 to 8 move to 4 to 9
				// and the old last row is dropped.
				System.arraycopy(this.scoreNames, i, this.scoreNames, i + 1, length -
					i - 1);
				System.arraycopy(this.scores, i, this.scores, i + 1, length -
					i - 1);
			}
			this.highScoreIndex = i;
			this.scoreNames[i] = name;
			this.scores[i] = score;
			rank = i + 1;
			break;
		}
		// Both are set even when the score did not place, so screens that read them see this
		// attempt.
		this.newRank = rank;
		this.selectedScore = score;
		if (this.newRank == -1 || this.isGuest()) {
			return;
		}
		this.saveGame(-1);
	}
	// the event queue is a ring buffer that grows by ten slots when full
	public final void enqueueEvent(int event) {
		// A count of zero means update has emptied and dropped the buffer, so a new 10-slot array
		// is made and totalEvents restarts, which restarts the progress bar at zero.
		if (this.queueCount == 0) {
			this.queueItems = new int[10];
			this.queueReadIndex = 0;
			this.totalEvents = 0;
		}
		int length = this.queueItems.length;
		// When full, the ring is unrolled into a larger array starting at index 0. Example: length
		// 10 with the read index at 7, slots 7 to 9 go to 0 to 2 and slots 0 to 6 to 3 to 9.
		if (this.queueCount == length) {
			int[] grown = new int[length + 10];
			int tail = length - this.queueReadIndex;
			System.arraycopy(this.queueItems, this.queueReadIndex, grown, 0, tail);
			System.arraycopy(this.queueItems, 0, grown, tail, this.queueReadIndex);
			this.queueItems = grown;
			this.queueReadIndex = 0;
			length += 10;
		}
		// The new event goes just past the last queued one, wrapping at the array end.
		int slot = (this.queueReadIndex + this.queueCount) % length;
		this.queueItems[slot] = event;
		this.queueCount++;
		this.totalEvents++;
	}
	protected final void pointerPressed(int x, int y) {
	}
	/**
	 * Delegates to the two-argument constructor, whose body is empty; the no-argument constructor
	 * sets up the state stack after this chain returns.
	 */
	public MenuScreen(boolean flag) {
		this(false, false);
	}
	/**
	 * Settings record: version, sound flag, extra option flag and language. update's event 9 reads
	 * them back in this order after checking the version.
	 */
	public final void writeSettings(DataOutputStream out) {
		try {
			out.writeUTF(BaseMidlet.instance.getAppProperty("MIDlet-Version"));
			out.writeBoolean(this.soundEnabled);
			out.writeBoolean(BaseScreen.extraOptionEnabled);
			out.writeInt(this.getLanguage());
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}
	/**
	 * Swaps the top state without growing the stack, then runs onStateChange with the old and the
	 * new top.
	 */
	public final void replaceState(int state) {
		int previous = this.stateStack[this.stackPointer];
		this.stateStack[this.stackPointer] = state;
		this.onStateChange(previous, state);
	}
	/**
	 * onStateChange runs after the push, so currentState inside it already returns the new state.
	 */
	public final void pushState(int state) {
		int previous = this.stateStack[this.stackPointer];
		this.stackPointer++;
		this.stateStack[this.stackPointer] = state;
		this.onStateChange(previous, state);
	}
	/**
	 * Both field moves call the same toggle between menus 25 and 26, so the direction does not
	 * matter.
	 */
	public final void onPreviousField() {
		this.switchInputField();
	}
	public final void onNextField() {
		this.switchInputField();
	}
	protected final int getSubMenu() {
		return this.menuActionId;
	}
	protected final char[][] getScoreNames() {
		return this.scoreNames;
	}
	public final char[][] getMenuLabels() {
		return this.menuLabels;
	}
	protected final ImageFont getFont() {
		return this.font;
	}
	protected final Object getCommandYes() {
		return this.commandYes;
	}
	/**
	 * Runs the entry actions for the new state given the state left. Loading states queue events
	 * that update works through while paint shows progress; menu states pick a menu from the
	 * previous state. Several branches call replaceState or pushState again, which re-enters this
	 * method.
	 */
	private void onStateChange(int previous, int current) {
		switch (current) {
		// Startup load, handled by update in this order: platform, fonts, app properties and
		// default tables, catalog flags, settings record b, progress record a, menu texts, command
		// labels, sounds, game texts. Event 10 reads labels from menuLabels, so it must follow
		// event 0.
		case 1:
			this.enqueueEvent(7);
			this.enqueueEvent(11);
			this.enqueueEvent(1);
			this.enqueueEvent(2);
			this.enqueueEvent(9);
			this.enqueueEvent(8);
			this.enqueueEvent(0);
			this.enqueueEvent(10);
			this.enqueueEvent(3);
			this.enqueueEvent(4);
			break;
		case 2:
			this.leftCommand = null;
			this.rightCommand = null;
			break;
		// States 3 and 4 queue a reload of the game texts (event 4); update then moves 3 to 5 and
		// 4 to 6 once the queue is empty.
		case 3:
		case 4:
			this.challengeMode = false;
			// Level 20 is the challenge level; leaving it puts back the level kept in savedLevel
			// and the cached progress.
			if (previous == 15 && this.currentLevel == 20) {
				this.currentLevel = this.savedLevel;
				this.loadSavedState();
			}
			if (
				previous == 7 ||
				previous == 8 ||
				previous == 9 ||
				previous == 11 ||
				previous == 10
			) {
				if (this.currentLevel == 20) {
					this.currentLevel = this.savedLevel;
					this.loadSavedState();
				}
				this.releaseLevel();
				this.clearLevel();
			}
			this.leftCommand = null;
			this.rightCommand = null;
			this.enqueueEvent(4);
			if (this.soundEnabled) {
				this.stopSound();
			}
			break;
		// Picks the menu from the state left: 2 shows 3 and drops the logo, 6 and 3 show 5 (3 also
		// starts sound 0), 1 shows the language or sound menu, 12 shows 6, 13 shows 1 and 14 shows
		// the menu saved by onPause.
		case 5:
			if (previous == 2) {
				this.logoImage = null;
				this.showMenu(3);
			} else if (previous == 6) {
				this.showMenu(5);
			} else if (previous == 3) {
				this.showMenu(5);
				if (this.soundEnabled) {
					this.playSound(0, 0);
				}
			} else if (previous == 1) {
				// Language 0 is forced when no language is chosen and there is no language menu,
				// or when there are no languages at all; only a still unset language leads to menu
				// 0.
				if (
					BaseScreen.hasLanguages() &&
					this.getLanguage() == -1 &&
					!this.hasLanguageMenu() ||
					!BaseScreen.hasLanguages()
				) {
						this.setLanguage(0);
				}
				if (
					BaseScreen.hasLanguages() &&
					this.getLanguage() == -1
				) {
					this.showMenu(0);
					return;
				} else {
					this.showMenu(1);
				}
			} else if (previous == 12) {
				this.showMenu(6);
			} else if (previous == 13) {
				this.showMenu(1);
			} else if (previous == 14) {
				this.showMenu(this.resumeMenu);
			}
			break;
		case 6:
			// Offline, menu 10 is shown; carriers SPR, NXT and CNG upload selectedScore at once
			// behind waiting menu 22, which returns to menu 5; other carriers are asked first
			// through menu 42.
			if (!this.isOnlineEnabled()) {
				this.showMenu(10);
			} else if (
				this.getCarrier()
					.equals("SPR") ||
				this.getCarrier()
					.equals("NXT") ||
				this.getCarrier()
					.equals("CNG")
			) {
				this.enterSubMenu(42, 5);
				this.uploadScore(this.selectedScore);
			} else {
				this.showMenu(42);
			}
			break;
		case 7:
			if (
				previous == 8 ||
				previous == 9 ||
				previous == 11 ||
				previous == 10 ||
				previous == 15 ||
				previous == 16
			) {
				// Coming from 16, the state below is rewritten to 15, so popping back out of 7
				// lands in 15.
				if (previous == 16) {
					this.stateStack[this.stackPointer - 1] = 15;
				}
				if (previous == 8) {
					this.stopSound();
				}
				BaseScreen.continueGame = true;
				// continueGame stays true except after states 15 or 16 outside the challenge
				// level.
				if (
					(previous == 15 || previous == 16) &&
					this.currentLevel != 20
				) {
					BaseScreen.continueGame = false;
				}
				this.showMenu(39);
			}
			break;
		case 8:
			// Three paths: from 9, 10 or 11 the loaded level starts below; from 7 play resumes;
			// from 15 or 16 the next level is chosen. Any other previous state does nothing.
			if (
				previous != 9 &&
				previous != 11 &&
				previous != 10
			) {
				if (previous == 7) {
					this.setKeyState(0);
					this.keyState.reset();
					// When sound is on, menu 39 is showing, the level theme's MIDI entry differs
					// from the empty literal and the previous menu is neither 19 nor 7, the level
					// music is stopped, prepared and restarted.
					if (
						this.currentMenu == 39 &&
						this.soundEnabled &&
						Board.midiPaths[BaseScreen.levelThemes[this.currentLevel]] != ""
					) {
						int lastMenu = this.previousMenu;
						if (lastMenu != 19 && lastMenu != 7) {
							this.stopSound();
							this.prepareSound(
								SpriteRenderer.levelSounds[BaseScreen.levelThemes[this.currentLevel]],
								-1
							);
							this.playSound(
								SpriteRenderer.levelSounds[BaseScreen.levelThemes[this.currentLevel]],
								0
							);
						}
					}
					// resumeLevel is skipped when state 7 is on top.
					if (this.currentState() != 7) {
						this.resumeLevel();
					}
					break;
				}
				if (previous != 15 && previous != 16) {
					break;
				}
				// Levels up to 18 load the next level, in state 10 when its theme equals theme 21
				// and in 11 otherwise; level 20 restores savedLevel and returns to state 3; any
				// other level resets to 0 and returns to 3.
				if ((this.currentLevel <= 18)) {
					if (BaseScreen.levelThemes[this.currentLevel] != BaseScreen.levelThemes[21]) {
						this.replaceState(11);
					} else {
						this.replaceState(10);
					}
				} else if (this.currentLevel == 20) {
					this.currentLevel = this.savedLevel;
					this.loadSavedState();
					this.replaceState(3);
				} else {
					this.currentLevel = 0;
					this.replaceState(3);
				}
				break;
			}
			// Reached only from loading states 9, 10 and 11.
			if (this.playerName == null) {
				this.playerName = SpriteRenderer.emptyChars;
			}
			this.startGame();
			// Set by onPause during loading: the game starts and state 7 is pushed over it, so
			// play opens paused.
			if (this.ignoreNextStateChange) {
				this.ignoreNextStateChange = false;
				this.pushState(7);
			}
			break;
		case 9:
		case 10:
		case 11:
			// Unless returning from state 7, level resources are released and scrolling reset;
			// coming from menu state 5 also drops gameLabels. The progress record is queued (event
			// 8) for a level above 0 outside a challenge, then the loader event 5, 12 or 6 that
			// matches state 9, 10 or 11.
			this.stopSound();
			if (previous != 7) {
				this.unloadResources();
				this.resetMenuScroll();
				if (previous == 5) {
					this.gameLabels = null;
					this.unloadResources();
				}
				if (this.currentLevel > 0 && !this.challengeMode) {
					this.enqueueEvent(8);
				}
				this.setKeyState(0);
			}
			if (current == 9) {
				this.enqueueEvent(5);
			}
			if (current == 10) {
				this.enqueueEvent(12);
			}
			if (current == 11) {
				this.enqueueEvent(6);
			}
			this.leftCommand = null;
			this.rightCommand = null;
			break;
		case 12:
		// After a language change, menu texts, command labels and game texts are reloaded; update
		// then moves to state 5.
		case 13:
			this.enqueueEvent(0);
			this.enqueueEvent(10);
			this.enqueueEvent(4);
			break;
		case 14:
			this.showMenu(2);
			break;
		case 15:
			this.stopSound();
			this.showMenu(49);
			break;
		case 16:
			this.stopSound();
			// Carrier SPR submits at once; others get the question in menu 42.
			if (this.getCarrier().equals("SPR")) {
				this.submitScore();
			} else {
			this.showMenu(42);
			}
			break;
		case 17:
			this.enqueueEvent(13);
			break;
		default:
			break;
		}
	}
	/**
	 * Handles a chosen row. In states 5, 6, 15 and 16 it switches on the menu id, with the row's
	 * own id in selected; state 7 goes to onGameMenuItem and state 14 is popped. Online menus are
	 * handled only when isOnlineEnabled, and cases that break out of the switch turn the page.
	 */
	public final void onItemSelected(GameState menu, int id) {
		int state;
		int selected;
		state = this.currentState();
		if (
			state == 5 ||
			state == 6 ||
			state == 16 ||
			state == 15
		) {
			selected = menu.getSelectedId();
			switch (id) {
				// The first-run language pick saves settings and reloads texts through state 13.
				case 0:
					if (BaseScreen.hasLanguages()) {
						this.setLanguage(selected);
						this.storeSettings(-1);
						this.replaceState(13);
					}
					return;
				case 1:
					// Choosing the row of the sound question counts as the Yes soft key.
					this.onSoftKey(menu, id, this.commandYes);
					return;
				case 3:
					// A pending reset asks for confirmation in menu 45; otherwise the main menu
					// opens with sound 0.
					if (this.resetPending()) {
						this.showMenu(45);
						return;
					}
					if (this.soundEnabled) {
						this.playSound(0, 0);
					}
					this.showMenu(5);
					return;
				case 5:
					// Only rows 0 and 4 act here; any other row returns without change.
					if (selected != 0) {
						if (selected == 4) {
							if (this.isOnlineEnabled() && !this.isGuest()) {
								this.playerName = this.getAccountName();
								this.showMenu(45);
								return;
							}
							this.showMenu(19);
						}
						return;
					}
					// Without gameData the first load goes through state 9; otherwise the same
					// theme test as onStateChange picks state 10 or 11.
					if (this.gameData == null) {
						this.replaceState(9);
						return;
					}
					if (BaseScreen.levelThemes[this.currentLevel] != BaseScreen.levelThemes[21]) {
						this.startFromMenu = true;
						this.replaceState(11);
						return;
					}
					this.startFromMenu = true;
					this.replaceState(10);
					return;
				case 6:
				{
					// Toggling sound or the extra option changes the row labels, so menu 6 is
					// rebuilt and the highlighted row, read before the rebuild, is restored.
					boolean changed = false;
					if (BaseScreen.hasLanguages() && selected == 0) {
						this.showMenu(17);
					} else if (selected == 1) {
						this.setSoundEnabled(!this.soundEnabled);
						if (this.soundEnabled) {
							this.playSound(0, 0);
						}
						changed = true;
					} else if (selected == 5) {
						BaseScreen.extraOptionEnabled = !BaseScreen.extraOptionEnabled;
						changed = true;
					}
					
					if (changed) {
						this.storeSettings(-1);
						int row = this.activeMenu.getSelectedIndex();
						this.showMenu(6);
						this.activeMenu.setSelectedIndex(row);
					}
					return;
				}
				case 10:
					// On the last page the selected score is cleared and the main menu returns;
					// otherwise the break reaches nextPage below.
					if (this.isLastPage()) {
						this.selectedScore = -1;
						this.showMenu(5);
						return;
					}
					break;
				case 17:
					if (BaseScreen.hasLanguages()) {
						this.setLanguage(selected);
						// Unlike case 0, the new language reloads through state 12, which returns
						// to the options menu.
						this.replaceState(12);
						this.storeSettings(-1);
					}
					return;
				case 20:
					if (!this.isOnlineEnabled()) {
						this.replaceState(2);
						return;
					}
					// A known account shows menu 23 at once; otherwise the waiting menu opens
					// while a nickname is requested.
					if (this.getAccountName() != null && this.getAccountName().length != 0) {
						this.setSkipLogin(false);
						this.showMenu(23);
						return;
					}
					this.enterSubMenu(23, 28);
					this.getServer().requestNickname(this.getServerListener());
					return;
				case 45:
					// Confirming a new game clears the score, starts from level 0 and loads
					// through state 9.
					if (this.players != null) {
						this.players[0].score = 0;
						this.topScore = 0;
					}
					this.currentLevel = 0;
					this.replaceState(9);
					return;
				case 47:
					// In a challenge, the current level is parked in savedLevel and level 20 is
					// played; onStateChange restores it when play ends. quickPlayLevel is the row
					// position, not its id.
					this.challengeMode = true;
					this.quickPlayLevel = menu.getSelectedIndex();
					this.savedLevel = this.currentLevel;
					this.currentLevel = 20;
					if (this.gameData == null) {
						this.replaceState(9);
						return;
					}
					if (BaseScreen.levelThemes[this.currentLevel] != BaseScreen.levelThemes[21]) {
						this.startFromMenu = true;
						this.replaceState(11);
						return;
					}
					this.startFromMenu = true;
					this.replaceState(10);
					return;
				case 49:
					this.replaceState(8);
					return;
				default:
					if (this.isOnlineEnabled()) {
						switch (id) {
							case 23:
								this.replaceState(2);
								return;
							case 24:
								// Row 0 leads to the login menu 25; any other row skips login and
								// goes to state 2.
								if (selected != 0) {
									this.replaceState(2);
									this.setSkipLogin(true);
									return;
								}
								this.showMenu(25);
								return;
							case 25:
								if (this.userInput.length > 0) {
									// Carriers other than CNG, SPR and NXT search with the user
									// name alone; those three go on to the password menu 26.
									if (
										!this.getCarrier().equals("CNG") &&
										!this.getCarrier().equals("SPR") &&
										!this.getCarrier().equals("NXT")
									) {
										this.getServer().requestSearch(new String(this.userInput), null, this.getServerListener());
										this.enterSubMenu(25, 25);
										return;
									}
									this.showMenu(26);
								}
								return;
							case 26:
								if (this.passwordInput.length > 0) {
									this.getServer().requestSearch(new String(this.userInput), new String(this.passwordInput),
											this.getServerListener());
									this.enterSubMenu(26, 26);
								}
								return;
							case 27:
							case 28:
							case 29:
								this.replaceState(2);
								return;
							case 30:
								this.closeSession();
								this.selectedRating = selected;
								// The rating sent is 10 minus the row id; row 3 sends 7.
								this.getServer().requestDetail(10 - selected, this.getServerListener());
								this.enterSubMenu(30, 30);
								return;
							case 31:
							case 32:
							case 33:
							case 36:
							case 37:
							case 38:
								this.showMenu(35);
								return;
							case 35:
								// Row 1 opens the rating menu, row 0 requests records, row 3
								// requests recommendations for the three carriers, and row 2 opens
								// the lobby URL for SPR and NXT.
								if (selected == 1) {
									this.showMenu(30);
								} else if (selected == 0) {
									this.closeSession();
									this.getServer().requestRecord("", this.getServerListener());
									this.enterSubMenu(34, 35);
								} else if (
									(this.getCarrier().equals("SPR") ||
									this.getCarrier().equals("CNG") ||
									this.getCarrier().equals("NXT")) &&
									selected == 3
								) {
									this.closeSession();
									this.getServer().requestRecommend(this.getServerListener());
									this.enterSubMenu(3, 35);
								} else if (
									(this.getCarrier().equals("SPR") ||
									this.getCarrier().equals("NXT")) &&
									selected == 2
								) {
									StringBuffer buffer = new StringBuffer();
									// The lobby URL is the PCS-Game-Lobby-URI property followed
									// directly by PCS-Game-Main.
									buffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
									buffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Main"));
									BaseScreen.openUrl(buffer.toString());
								}
								return;
							case 43:
							case 44:
								// Past the last page of a server message, state 15 is entered;
								// otherwise the next page shows.
								if (this.isLastPage()) {
									this.replaceState(15);
									return;
								}
								this.nextPage();
								return;
							default:
								return;
						}
					}
					return;
			}
			this.nextPage();
			return;
		}
		if (state == 7) {
			this.onGameMenuItem(menu, id);
		} else if (state == 14) {
			this.popState();
		}
	}
	/**
	 * Handles a soft key on menu commandNumber; command is compared by identity with the label
	 * objects set up by event 10.
	 */
	public final void onSoftKey(GameState menu, int commandNumber, Object command) {
		switch (commandNumber) {
			case 1:
				// Yes turns sound on and No off; any other command leaves the setting as it was.
				if (command != this.commandYes) {
					if (command == this.commandNo) {
						this.setSoundEnabled(false);
					}
				} else {
					this.setSoundEnabled(true);
				}
				// && short-circuits, so settings are not stored when saveGame fails; either
				// failure shows menu 20.
				if (
					this.saveGame(-1) &&
					this.storeSettings(-1)
				) {
					if (this.isOnlineEnabled()) {
						if (this.getAccountName() != null && this.getAccountName().length != 0) {
							this.setSkipLogin(false);
							this.showMenu(23);
							// The break ends the method just as a return would.
							break;
						}
						this.enterSubMenu(23, 28);
						this.getServer().requestNickname(this.getServerListener());
						return;
					}
					this.replaceState(2);
					return;
				}
				this.showMenu(20);
				return;
			case 7:
				this.showMenu(6);
				return;
			case 8:
				if (command == this.commandYes) {
					this.storeSettings(-1);
					this.saveGame(-1);
					BaseScreen.openUrl(BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
					this.showMenu(5);
					return;
				}
				break;
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			case 48:
				// Paged menus turn the page until the last one; on the last page the key does
				// nothing here.
				if (!this.isLastPage()) {
					this.nextPage();
					return;
				}
				break;
			case 16:
				if (command == this.commandYes) {
					this.storeSettings(-1);
					this.saveGame(-1);
					// Set before destroyApp so saveOnExit does not save again.
					this.exiting = true;
					BaseMidlet.instance.destroyApp(true);
					return;
				}
				break;
			case 18:
				if (command == this.commandYes) {
					// Confirming a new game over saved progress clears level, score and checkpoint
					// and saves before the name step, which is skipped for a logged-in online
					// player.
					this.newGame = true;
					this.currentLevel = 0;
					Board.score = 0;
					this.checkpoint = 0;
					this.resetProgress(false);
					this.saveGame(-1);
					if (this.isOnlineEnabled() && !this.isGuest()) {
						this.playerName = this.getAccountName();
						this.showMenu(45);
						return;
					}
					this.showMenu(19);
					return;
				}
				if (command == this.commandNo) {
					this.showMenu(5);
					return;
				}
				break;
			case 19:
				if (command == this.commandSelect) {
					if (this.userInput.length > 0) {
						this.playerName = this.userInput;
						this.showMenu(45);
						return;
					}
				} else if (command == this.commandClear) {
					this.deleteChar();
					return;
				} else if (command == this.commandBack) {
					this.showMenu(5);
					return;
				}
				break;
			case 45:
				if (this.players != null) {
					this.players[0].score = 0;
					this.topScore = 0;
				}
				this.currentLevel = 0;
				Board.score = 0;
				this.checkpoint = 0;
				if (this.gameData != null) {
					if (BaseScreen.levelThemes[this.currentLevel] != BaseScreen.levelThemes[21]) {
						this.startFromMenu = true;
						this.replaceState(11);
					} else {
						this.startFromMenu = true;
						this.replaceState(10);
					}
				} else {
					this.replaceState(9);
				}
				// This runs after the loading state was entered with level 0, so onStateChange
				// queued no progress load; without Yes the level then becomes 1 and the player's
				// table row is forgotten.
				if (command != this.commandYes) {
					this.highScoreIndex = -1;
					this.currentLevel = 1;
					this.resetProgress(false);
					return;
				}
				break;
			case 49:
				if (command == this.commandOption) {
					this.pauseGame();
					return;
				}
				if (command == this.commandOk) {
					this.replaceState(8);
					return;
				}
				break;
			default:
				if (this.isOnlineEnabled()) {
					switch (commandNumber) {
						case 22:
							// Cancel drops the pending request and returns to the menu stored by
							// enterSubMenu.
							if (command == this.commandCancel) {
								this.cancelRequest();
								this.showMenu(this.nextMenu);
								return;
							}
							break;
						case 23:
							if (command == this.commandSelect) {
								this.replaceState(2);
								return;
							}
							break;
						case 24:
							if (command == this.commandOk) {
								if (menu.getSelectedId() != 0) {
									this.setSkipLogin(true);
									this.replaceState(2);
									return;
								}
								this.showMenu(25);
								return;
							}
							break;
						case 25:
							if (command == this.commandOk) {
								if (
									!this.getCarrier().equals("CNG") &&
									!this.getCarrier().equals("SPR") &&
									!this.getCarrier().equals("NXT")
								) {
									this.getServer().requestSearch(new String(this.userInput), null, this.getServerListener());
									this.enterSubMenu(25, 25);
									return;
								}
								this.showMenu(26);
								return;
							}
							if (command == this.commandClear) {
								this.deleteChar();
								return;
							}
							if (command == this.commandBack) {
								this.showMenu(24);
								return;
							}
							break;
						case 26:
							if (command == this.commandSelect) {
								this.getServer().requestSearch(new String(this.userInput), new String(this.passwordInput),
										this.getServerListener());
								this.enterSubMenu(26, 26);
								return;
							}
							if (command == this.commandClear) {
								this.deletePasswordChar();
								return;
							}
							if (command == this.commandBack) {
								this.showMenu(25);
								return;
							}
							break;
						case 30:
							if (command == this.commandSelect) {
								// Same mapping as the row selection: row id 3 sends 7. Any other
								// command returns to menu 35.
								int rating = 10 - menu.getSelectedId();
								this.closeSession();
								this.getServer().requestDetail(rating, this.getServerListener());
								this.enterSubMenu(30, 30);
								return;
							}
							this.showMenu(35);
							return;
						case 34:
							if (!this.isLastPage()) {
								this.nextPage();
								return;
							}
							break;
						case 42:
							if (command == this.commandYes) {
								this.submitScore();
								return;
							}
							// Any answer other than Yes skips the upload and enters state 15.
							this.replaceState(15);
							return;
						default:
							break;
					}
				}
				break;
		}
	}
	/**
	 * In states 5 and 6 the key number is passed to buildMenuItems as a menu id: keys 3 and 4
	 * rebuild those menus. Key 1 counts down the sound question: from 10, ten presses rebuild menu
	 * 1 showing 9 down to 0, and the eleventh stores settings and moves on like the sound soft
	 * key.
	 */
	public final void onKeyPressed(int key) {
		int state = this.currentState();
		if (state == 5 || state == 6) {
			if (key == 4 || key == 3) {
				this.buildMenuItems(key);
			} else if (key == 1) {
				this.countdown--;
				if (this.countdown > -1) {
					this.buildMenuItems(key);
				} else if (this.storeSettings(-1)) {
					if (this.isOnlineEnabled()) {
						if (this.getAccountName() != null && this.getAccountName().length != 0) {
							this.setSkipLogin(false);
							this.showMenu(23);
							return;
						}
						this.enterSubMenu(23, 28);
						this.getServer().requestNickname(this.getServerListener());
						return;
					}
					this.replaceState(2);
				} else {
					this.showMenu(20);
				}
			}
		}
	}
	/**
	 * Key code 3 leaves the menus for loading state 9 when a reset is pending and for menu 5
	 * otherwise; 4 goes to state 2. Key code 22 while online cancels the request and hands -1 to
	 * the handler chosen by menuActionId, as if the request had failed.
	 */
	public final void onKeyCode(int keyCode) {
		int state = this.currentState();
		if (state == 5 || state == 6) {
			switch (keyCode) {
				case 3:
					if (this.resetPending()) {
						this.replaceState(9);
						return;
					}
					if (this.soundEnabled) {
						this.playSound(0, 0);
					}
					this.showMenu(5);
					return;
				case 4:
					this.replaceState(2);
					break;
				default:
					if (this.isOnlineEnabled() && keyCode == 22) {
						this.cancelRequest();
						switch (this.menuActionId) {
							case 0:
								this.onStatusResponse(-1);
								return;
							case 3:
								this.onMessageResponse(-1);
								return;
							case 4:
								this.onListResponse(-1, -1);
								return;
							case 25:
							case 26:
								this.onLoginResponse(-1, null, -1);
								return;
							case 30:
								this.onRatingResponse(-1);
								return;
							case 42:
								this.onSubmitResponse(-1);
								return;
							default:
								break;
						}
					}
					break;
			}
		}
	}
	/**
	 * Menu states go to onSoftKey, state 7 to onGameCommand; commands in any other state are
	 * ignored.
	 */
	public final void onCommand(GameState menu, int commandNumber, Object command) {
		int state = this.currentState();
		
		if (
			state != 5 &&
			state != 6 &&
			state != 15 &&
			state != 16
		) {
			if (state == 7) {
				this.onGameCommand(commandNumber, command);
			}
			return;
		}
		this.onSoftKey(menu, commandNumber, command);
	}
	/**
	 * Either text may be null to leave that side empty; both sides are drawn in white.
	 */
	public final void drawStatus(Graphics g, char[] leftText, char[] rightText) {
		// Text sits on the bottom line of the 160-pixel screen, and the right text ends one pixel
		// inside the 128-pixel width.
		int y = 160 - this.font.getHeight();
		
		g.setColor(16777215);
		
		if (leftText != null){
			this.font.drawChars(
				g,
				leftText, 
				leftText.length,
				1,
				y,
				Graphics.TOP | Graphics.LEFT
			);
		}
		if (rightText != null){
			this.font.drawChars(
				g,
				rightText,
				rightText.length,
				128 - this.font.stringWidth(rightText, rightText.length) - 1,
				y,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}
	/**
	 * Maps keys 14 to 18 to codes 5, 2, 8, 4 and 6 in menu state 5 outside the text-entry menus
	 * 19, 25 and 26, and in any state other than 5 and 8; otherwise returns -1, so state 8 never
	 * maps.
	 */
	public final int mapKeyToCode(int key) {
		final int state = this.currentState();
		if (
			state == 5 && this.currentMenu != 19 &&
			this.currentMenu != 26 && this.currentMenu != 25 ||
			state != 5 && state != 8
		) {
			switch (key) {
				case 14:
					return 5;
				case 15:
					return 2;
				case 16:
					return 8;
				case 17:
					return 4;
				case 18:
					return 6;
				default:
					break;
			}
		}
		return -1;
	}
	/**
	 * Reads the bytes cached by saveGame back through loadRecord; without a cache nothing happens,
	 * and a failed read keeps the fields read before the error.
	 */
	private void loadSavedState() {
		if (this.cachedStateLoading != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				this.cachedStateLoading
			));
			try {
				try {
					this.loadRecord(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The int array starts at 0, so state 0 is current; update's first call sets up flags and
	 * moves to state 1.
	 */
	public MenuScreen() {
		this(false);
		this.stateStack = new int[10];
		this.stackPointer = 0;
		this.ignoreNextStateChange = false;
		this.saveFailed = false;
	}
	public final void refreshMenu() {
		this.showMenu(this.currentMenu);
	}
	/**
	 * Menu 1 ticks once a second, matching its one-second countdown; everything else ticks every
	 * 90 ms.
	 */
	public final int getTickDelay() {
		if (this.currentMenu == 1) {
			return 1000;
		}
		return 90;
	}
	/**
	 * Builds a two-column score row: rank, a space and the name, then the score digits; (3, Comet,
	 * 75900) gives "3 Comet" and "75900".
	 */
	private static char[][] formatRow(
		final int row,
		final char[] s,
		final int n) {
		final char[][] array = new char[2][];
		final StringBuffer sb = new StringBuffer();
		sb.append(row);
		sb.append(" ");
		sb.append(s);
		array[0] = sb.toString().toCharArray();
		array[1] = String.valueOf(n).toCharArray();
		return array;
	}
	protected final char[] getPlayerName() {
		return this.playerName;
	}
	protected final Object getCommandOk() {
		return this.commandOk;
	}
	protected final Object getCommandBack() {
		return this.commandBack;
	}
	protected final Object getCommandNo() {
		return this.commandNo;
	}
	protected final Object getCommandSelect() {
		return this.commandSelect;
	}
	/**
	 * Stores the request id and the menu to return to, then shows waiting menu 22, whose cancel
	 * command depends on nextMenu.
	 */
	protected final void enterSubMenu(final int menuActionId, final int nextMenu) {
		this.menuActionId = menuActionId;
		this.nextMenu = nextMenu;
		this.showMenu(22);
	}
	public MenuScreen(boolean flag, boolean flag2) {
	}
	/**
	 * Decrements first, so onStateChange gets the popped state as previous and the revealed one as
	 * current; callers must not pop the bottom state.
	 */
	public final int popState() {
		this.onStateChange(this.stateStack[this.stackPointer], this.stateStack[--this.stackPointer]);
		return this.stateStack[this.stackPointer];
	}
	public final int currentState() {
		return this.stateStack[this.stackPointer];
	}
	/**
	 * Java's remainder keeps the sign of nextInt, so negatives are flipped; nextInt -17 with range
	 * 5 gives -2, returned as 2. A range of 0 returns 0.
	 */
	public static int randomInt(final int range) {
		int value = 0;
		if (range != 0) {
			value = MenuScreen.random.nextInt() % range;
		}
		if (value < 0) {
			return -value;
		}
		return value;
	}
	/**
	 * Counts names up to the first null, at most 10.
	 */
	public final int countNames() {
		int count;
		for (count = 0; count < 10 && this.scoreNames[count] != null; count++) {
		}
		return count;
	}
	// loading progress as a 16.16 fraction, or -65536 when nothing is queued
	private int computeProgress() {
		// Example: 10 events queued and 4 left gives 6 of 10 done. -65536 is the done marker that
		// update and paint test for.
		if (this.totalEvents != 0) {
			return Board.divFixed(
					this.totalEvents - this.queueCount << 16,
					this.totalEvents << 16);
		}
		return -65536;
	}
	/**
	 * A session id of -1 means none is open; otherwise a request with an empty string is sent for
	 * it.
	 */
	private void closeSession() {
		if (this.getSessionId() != -1) {
			this.getServer().requestBuild(this.getSessionId(), "", this.getServerListener());
		}
	}
	/**
	 * Menu 49 is the return target of the waiting menu; the upload happens only online and for
	 * levels 1 to 19, so a challenge score at level 20 is not sent.
	 */
	public final void submitScore() {
		this.enterSubMenu(42, 49);
		if (this.currentLevel > 0 && this.currentLevel <= 19 && this.isOnlineEnabled()) {
			this.uploadScore(this.players[0].score);
		}
	}
	public final void saveOnExit() {
		if (!this.exiting) {
			this.storeSettings(-1);
			this.saveGame(-1);
		}
	}
	/**
	 * Only for carriers CNG, SPR and NXT, whose login has separate name and password menus; other
	 * carriers keep one field.
	 */
	private final void switchInputField() {
		if (
			this.getCarrier()
				.equals("CNG") ||
			this.getCarrier()
				.equals("SPR") ||
			this.getCarrier()
				.equals("NXT")
		) {
			if (this.currentMenu != 25) {
				if (this.currentMenu == 26) {
					this.showMenu(25);
				}
			} else {
				this.showMenu(26);
			}
		}
	}
	/**
	 * During loading the game is set to open paused; in play pauseGame runs; on the title states
	 * (2, or menus 1, 3 and 4 in state 5) the menu is remembered and pause state 14 is pushed,
	 * whose pop re-enters 5 and shows it again.
	 */
	public final void onPause() {
		int state = this.currentState();
		if (
			state == 9 ||
			state == 11 ||
			state == 10
		) {
			this.ignoreNextStateChange = true;
		}
		if (state == 8) {
			this.pauseGame();
		}
		if (
			state == 2 ||
			(state == 5 &&
				(this.currentMenu == 4 ||
					this.currentMenu == 3 ||
					this.currentMenu == 1))
		) {
			this.resumeMenu = this.currentMenu;
			this.pushState(14);
		}
	}
	/**
	 * The challenge level 20 is never saved and reports success. Otherwise writeSaveData's result
	 * sets saveFailed, and the saveRecord bytes are cached even when the write failed, which is
	 * what lets event 8 recover from them.
	 */
	public final boolean saveGame(int unused) {
		if (this.currentLevel != 20) {
			boolean saved = this.writeSaveData(-1);
			this.saveFailed = false;
			if (!saved) {
				this.saveFailed = true;
			}
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				try {
					this.saveRecord(dataOutputStream);
					dataOutputStream.flush();
					this.cachedStateLoading = byteArrayOutputStream.toByteArray();
				} finally {
					dataOutputStream.close();
				}
			} catch (Exception tryError) {
			}
			return saved;
		}
		return true;
	}
	/**
	 * Draws lines from first, at most maxLines of them, each one font height plus spacing lower,
	 * and returns the y below the last. Centered lines start at x plus half the spare width: width
	 * 128 and a text 40 wide start at x + 44.
	 */
	protected final int drawLines(
		final Graphics graphics,
		final ImageFont lineFont,
		final char[][] lines,
		final int x,
		int y,
		final int width,
		final int first,
		final int maxLines,
		final boolean centered,
		final int spacing
	) {
		for (int length = lines.length, i = first; i < length &&
			i - first < maxLines; ++i)
		{
			final int lineX = centered ? (x + (width - lineFont.stringWidth(lines[i],
				lines[i].length) >> 1)) : x;
			lineFont.drawChars(graphics, lines[i], lines[i].length, lineX,
				y, Graphics.TOP | Graphics.LEFT);
			y += lineFont.getHeight() + spacing;
		}
		return y;
	}
	/**
	 * Type -8 table with one row per named entry, titled by hasContentFolder.
	 */
	private GameState buildScoreMenu(
		final int id,
		final Object leftCommand,
		final int selectedRow,
		final Object rightCommand,
		final int backMenu
	) {
		int menuTitle;
		if (!this.hasContentFolder) {
			menuTitle = 112;
		} else {
			menuTitle = 70;
		}
		this.addMenu(id, -8, this.getText(menuTitle, this.gameLabels, 1),
			selectedRow, backMenu, leftCommand, rightCommand);
		for (int i = 0, count = this.countNames(); i < count; ++i) {
			this.addRow(id, 1 + i,
				formatRow(i + 1, this.scoreNames[i], this.scores[i]),
				null, -1);
		}
		return this.finishMenu();
	}
	/**
	 * One text page of type -4, with More and Back and the values filled into the text.
	 */
	private GameState buildSimpleMenu(
			final int id,
			final int title,
			final char[][] texts,
			final int textId,
			final char[][] values,
			final int backMenu
	) {
		this.addMenu(id, -4, this.getText(title, texts, 0), -1,
				backMenu, this.commandMore, this.commandBack);
		this.addItem(id, 0, this.getText(textId, texts, 0),
				values, -1);
		return this.finishMenu();
	}
	/**
	 * Menu 44 wraps at 125 pixels whatever width is passed.
	 */
	public final char[][] buildLabels(final char[] text, final char[][] values, final int menuId, final int width) {
		int lineWidth = width;
		if (menuId == 44) {
			lineWidth = 125;
		}
		return BaseScreen.wrapText(this.font, text, lineWidth,
				values);
	}
	/**
	 * Works in two phases: first queued loading events, within the time limit, then tick and the
	 * logic of the current state. An exception in the first phase ends the call before tick; one
	 * in the second is dropped.
	 */
	public final void update(int elapsed) {
		try {
			// An empty queue clears totalEvents, so computeProgress reports done.
			if (this.queueCount <= 0) {
				this.totalEvents = 0;
			} else {
				long start = System.currentTimeMillis();
				// handle queued loading steps for at most 100 ms per call
				while (true) {
					int event = this.queueItems[this.queueReadIndex];
					switch (event) {
					case 0:
						this.menuLabels = this.loadTexts(0);
						break;
					case 1: {
						MIDlet midlet = BaseMidlet.instance;
						String appProperty = midlet.getAppProperty("MIDlet-Version");
						this.version = ((appProperty != null) ? appProperty
								.toCharArray() : "?.?.?".toCharArray());
						appProperty = midlet
								.getAppProperty("MIDlet-Vendor");
						this.vendor = ((appProperty != null) ? appProperty
								.toCharArray() : "??".toCharArray());
						appProperty = midlet.getAppProperty("MIDlet-Name");
						this.titleText = ((appProperty != null) ? appProperty
								.toCharArray() : "??".toCharArray());
						MenuScreen.random = new Random(System.currentTimeMillis());
						this.splashImage = ImageFont.loadImage("/splash.png");
						this.activeMenu = new GameState();
						this.menuDepth = -1;
						this.menuOffsets = new short[40];
						this.setSoundEnabled(false);
						this.enterCheat("#3000");
						this.setSessionId(-1);
						this.setRequestId(-1);
						this.setLanguage(-1);
						this.userInput = new char[0];
						this.passwordInput = new char[0];
						this.cursorIndex = -1;
						this.inputMaxLength = 10;
						this.inputWidth = 15;
						this.digitChars = "0123456789".toCharArray();
						// Multi-tap letters per digit key; index 10 has none and 11 gives an
						// underscore.
						this.keyChars = new char[][] { "0".toCharArray(),
								"1".toCharArray(), "abc2".toCharArray(),
								"def3".toCharArray(), "ghi4".toCharArray(),
								"jkl5".toCharArray(), "mno6".toCharArray(),
								"pqrs7".toCharArray(), "tuv8".toCharArray(),
								"wxyz9".toCharArray(), null,
								"_".toCharArray() };
						this.inputWidth = 8;
						// The new arrays hold no names, so the default table is always filled
						// here; event 8, queued after this event, later replaces it from the
						// record.
						this.scoreNames = new char[10][];
						this.scores = new int[10];
						if (this.countNames() == 0) {
							this.scores = new int[] { 93500, 85000,
										75900, 68100,
										50450, 49650,
										42800, 30250,
										21400, 18600 };
							this.scoreNames = new char[][] { "Ace".toCharArray(),
										"Blaze".toCharArray(),
										"Comet".toCharArray(),
										"Dash".toCharArray(),
										"Echo".toCharArray(),
										"Flint".toCharArray(),
										"Gale".toCharArray(),
										"Hawk".toCharArray(),
										"Iris".toCharArray(),
										"Jade".toCharArray() };
						}
						break;
					}
					case 2:
					case 4:
						// Events 2 and 4 share a case: 2 reads the catalog flags and starts the
						// countdown, 4 loads the game texts.
						if (event == 2) {
							this.hasCatalog = (BaseMidlet.instance
									.getAppProperty("UNITYGAMECATALOGURL") != null);
							this.hasContentFolder = (BaseMidlet.instance
									.getAppProperty("Content-Folder") != null);
							this.countdown = 10;
						} else {
							this.gameLabels = this
									.loadTexts(1);
						}
						break;
					case 3: {
						this.releaseSounds();
						// Path and MIME type pairs; pair k goes to slot k >> 1, so /collapse.mid
						// at index 4 loads into slot 2. Pairs whose path is the empty literal are
						// skipped, leaving slot 1 without data.
						final String[] sounds = new String[14];
						sounds[0] = "/menu.mid";
						sounds[1] = "audio/midi";
						sounds[2] = "";
						sounds[3] = "";
						sounds[4] = "/collapse.mid";
						sounds[5] = "audio/midi";
						sounds[6] = "/envmusic1.mid";
						sounds[7] = "audio/midi";
						sounds[8] = "/envmusic2.mid";
						sounds[9] = "audio/midi";
						sounds[10] = "/envmusic3.mid";
						sounds[11] = "audio/midi";
						sounds[12] = "/chime.mid";
						sounds[13] = "audio/midi";
						this.soundData = new byte[sounds.length >> 1][];
						BaseScreen.soundIds = new int[sounds.length >> 1];
						this.soundTypes = new String[sounds.length >> 1];
						this.currentSound = -1;
						this.soundLock = new Object();
						for (int k = 0; k < sounds.length - 1; k += 2) {
							if (sounds[k] != "") {
								boolean loaded = this.soundData[k >> 1] != null;
								if (!loaded) {
									this.loadSound(sounds[k],
											sounds[k + 1],
											k >> 1);
								}
							}
						}
						break;
					}
					case 5:
						// Codes are passed to enterCheat before the event 5 resources load; #4289
						// only when a reset is pending.
						if (this.resetPending()) {
							this.enterCheat("#4289");
						}
						this.enterCheat("#7172");
						this.enterCheat("#2879");
						this.enterCheat("#3738");
						this.enterCheat("#6364");
						this.enterCheat("#3939");
						this.enterCheat("#4686");
						this.enterCheat("#4687");
						this.enterCheat("#9719");
						this.loadResources(event);
						break;
					case 6:
					case 12:
						this.loadResources(event);
						break;
					case 7:
						this.initPlatform();
						break;
					case 8: {
						// Record a holds progress written by saveRecord; read errors are ignored
						// and leave the defaults.
						byte[] record = BaseScreen.readRecord("a");
						if (record != null) {
							DataInputStream dataInputStream = new DataInputStream(
									new ByteArrayInputStream(record));
							try {
								try {
									this.loadRecord(dataInputStream);
								} finally {
									dataInputStream.close();
								}
							} catch (Exception ex) {
							}
						}
						this.recordLoaded = true;
						// After a failed write the stored record may be old, so the cached bytes
						// from saveGame are loaded over it.
						if (this.saveFailed) {
							this.loadSavedState();
						}
						break;
					}
					case 9: {
						byte[] record = BaseScreen.readRecord("b");
						if (record != null) {
							DataInputStream dataInputStream2 = new DataInputStream(
									new ByteArrayInputStream(record));
							try {
								try {
									// Settings are applied only when the record's version matches
									// the running one.
									if (BaseMidlet.instance.getAppProperty("MIDlet-Version")
											.equals(dataInputStream2.readUTF())) {
										this.setSoundEnabled(dataInputStream2
												.readBoolean());
										BaseScreen.extraOptionEnabled = dataInputStream2
												.readBoolean();
										this.setLanguage(dataInputStream2.readInt());
									}
								} finally {
									dataInputStream2.close();
								}
							} catch (Exception ex) {
							}
						}
						this.recordLoaded = true;
						break;
					}
					case 10:
						this.commandOk = this.getText(18, this.menuLabels, 0);
						this.commandBack = this.getText(19, this.menuLabels, 0);
						this.commandSelect = this.getText(22, this.menuLabels, 0);
						this.commandYes = this.getText(16, this.menuLabels, 0);
						this.commandNo = this.getText(17, this.menuLabels, 0);
						this.commandExit = this.getText(20, this.menuLabels, 0);
						this.commandOption = this.getText(23, this.menuLabels, 0);
						this.commandClear = this.getText(21, this.menuLabels, 0);
						this.commandDone = this.getText(24, this.menuLabels, 0);
						this.commandCancel = this.getText(26, this.menuLabels, 0);
						this.commandMore = this.getText(0, this.menuLabels, 0);
						this.arrowUp = this.getText(35, this.menuLabels, 0);
						this.arrowDown = this.getText(36, this.menuLabels, 0);
						break;
					case 11: {
						this.initFonts();
						// Registers the proportional font data with size 72 before creating two
						// fonts of that size.
						int[] sizes = new int[1];
						sizes[0] = 72;
						if (ImageFont.fonts == null) {
							ImageFont.fonts = new Vector<>();
						}
						Object[] fontData = ImageFont.loadFontData("/PROPORTIONAL_PLAIN_SMALL");
						fontData[3] = sizes;
						ImageFont.fonts.addElement(fontData);
						this.baseFont = new ImageFont(72, false);
						this.font = new ImageFont(72, false);
						break;
					}
					case 13:
						this.loadResources(event);
						break;
					default:
						break;
					}
					// The time check follows each event, so at least one event is handled per
					// call; when the count reaches zero the array is dropped and the next enqueue
					// allocates a fresh one.
					this.queueReadIndex = (this.queueReadIndex + 1) % this.queueItems.length;
					if (--this.queueCount <= 0) {
						this.queueCount = 0;
						this.queueItems = null;
						break;
					}
					if (System.currentTimeMillis() - start >= 100) {
						break;
					}
				}
			}
		} catch (Exception ex) {
			return;
		}
		try {
			this.tick();
			switch (this.currentState()) {
			case 0:
				// On the first call the queue is empty, so progress already reads done and state 1
				// follows at once, queuing the startup load.
				this.unlocked = new boolean[20];
				this.statValues = new char[5][];
				if (this.logoImage == null) {
					this.logoImage = ImageFont.loadImage("/iplay.png");
				}
				if (this.computeProgress() == -65536) {
					this.replaceState(1);
				}
				break;
			case 1:
				this.splashTime += elapsed;
				// Leaves only when loading is done and at least 2000 ms have passed in this state.
				if (this.computeProgress() == -65536 && this.splashTime > 2000) {
					this.replaceState(5);
					return;
				}
				break;
			case 2:
				this.showPrompt = true;
				// Keys 14, 22 and 21 skip ahead once loading is done.
				if (this.computeProgress() == -65536 && (this.isKeyDown(14) || this.isKeyDown(22) || this.splashTime > 2000 || this.isKeyDown(21))) {
					this.replaceState(5);
					return;
				}
				break;
			case 3:
			case 12:
				if (this.computeProgress() == -65536) {
					this.replaceState(5);
					return;
				}
				break;
			case 4:
				if (this.computeProgress() == -65536) {
					this.replaceState(6);
					return;
				}
				break;
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:
			case 16:
				if (this.currentMenu == 4 && this.isKeyDown(14)) {
					this.replaceState(2);
					return;
				}
				// The splash image is no longer needed once the main menu shows, so it is
				// released.
				if (this.splashImage != null && this.currentMenu == 5) {
					this.splashImage = null;
					System.gc();
				}
				this.updateMenu(elapsed);
				return;
			case 8:
				this.updateGame(elapsed);
				return;
			case 9:
			case 10:
			case 11:
				if (this.computeProgress() == -65536) {
					// Copied before replaceState, because entering state 8 clears the flag; when
					// set, the music is prepared but not started because the game opens paused.
					final boolean ignoreNextStateChange = this.ignoreNextStateChange;
					this.replaceState(8);
					if (this.soundEnabled && Board.midiPaths[BaseScreen.levelThemes[this.currentLevel]] != "") {
						this.stopSound();
						this.prepareSound(SpriteRenderer.levelSounds[BaseScreen.levelThemes[this.currentLevel]], -1);
						if (!ignoreNextStateChange) {
							this.playSound(SpriteRenderer.levelSounds[BaseScreen.levelThemes[this.currentLevel]], 0);
							return;
						}
					}
				}
				break;
			case 13:
				if (this.computeProgress() == -65536) {
					this.replaceState(5);
					return;
				}
				break;
			case 17:
				if (this.computeProgress() == -65536) {
					// A skipped level loads the next one up to level 18, by the same theme rule,
					// and returns to state 3 after that; without a skip continueLevel runs.
					if (this.skipLevel) {
						this.skipLevel = false;
						if (this.currentLevel <= 18) {
							this.startFromMenu = false;
							if (BaseScreen.levelThemes[this.currentLevel] != BaseScreen.levelThemes[21]) {
								this.replaceState(11);
								return;
							}
							this.replaceState(10);
							return;
						}
						this.replaceState(3);
						return;
					}
					this.continueLevel();
					return;
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Menu 11 and 41 list links to pages 12, 13, 14 and, only in 11, 15; 12 and 14 are text pages,
	 * 13 shows text 55 with the option label as a value, and 15 fills in name, version and vendor.
	 * Other ids return null.
	 */
	protected final GameState buildAltMenu(
			final int id,
			final int backMenu
			) {
		switch (id) {
			case 11:
			case 41:
				this.addMenu(id, -2, this.getText(25,
						this.menuLabels, 0), -2,
						backMenu, this.commandSelect,
						this.commandBack);
				this.addItem(id, 0, this.getText(9,
						this.menuLabels, 0), null, 12);
				this.addItem(id, 1, this.getText(8,
						this.menuLabels, 0), null, 13);
				this.addItem(id, 2, this.getText(10,
						this.menuLabels, 0), null, 14);
				if (id == 11) {
					this.addItem(id, 3, this.getText(13,
							this.menuLabels, 0), null, 15);
				}
				return this.finishMenu();
			case 12:
			case 14: {
				int textId;
				int titleId;
				if (id == 12) {
					textId = 12;
					titleId = 9;
				} else {
					textId = 11;
					titleId = 10;
				}
				return this.buildSimpleMenu(id, titleId, this.menuLabels, textId, null,
						backMenu);
			}
			case 13: {
				char[][] values = new char[2][];
				values[0] = (char[]) this.commandOption;
				return this.buildSimpleMenu(id, 8, this.menuLabels, 55, values, backMenu);
			}
			case 15: {
				char[][] values = {this.titleText, this.version, this.vendor};
				return this.buildSimpleMenu(15, 13, this.menuLabels, 14, values, backMenu);
			}
			default:
				return null;
		}
	}
	/**
	 * Each case opens menu id with addMenu, adds rows and returns finishMenu's result; an id with
	 * no case, or an online id while offline, returns activeMenu unchanged.
	 */
	protected final GameState buildMenuItems(int id) {
		GameState menu = this.activeMenu;
		switch (id) {
			case 0:
				if (BaseScreen.hasLanguages()) {
					this.addMenu(0, -2, "Language".toCharArray(), -2, -3, this.commandSelect, this.commandBack);
					for (int i = 0; i < BaseScreen.languageCount(); i++) {
						this.addItem(0, i, this.getLanguageName(i), null, -1);
					}
					return this.finishMenu();
				}
				break;
			case 1: {
				this.addMenu(1, -3, null, -2, -1, this.commandYes, this.commandNo);
				char[][] values = new char[1][];
				values[0] = Integer.toString(this.countdown).toCharArray();
				if (!this.soundEnabled) {
					this.addItem(1, 0, this.getText(65, this.gameLabels, 1), values, -1);
				} else {
					this.addItem(1, 0, this.getText(66, this.gameLabels, 1), values, -1);
				}
				GameState built = this.finishMenu();
				// Rebuilt on every countdown step, so the delay is set on each new build.
				built.setDelay(1000);
				return built;
			}
			case 3: {
				this.addMenu(3, -10, null, -3, -3, this.commandOk, this.commandBack);
				if (!this.showPrompt) {
					this.addItem(3, 0, "".toCharArray(), null, -1);
				} else {
					this.addItem(3, 0, this.getText(62, this.gameLabels, 1), null, -1);
				}
				GameState built = this.finishMenu();
				built.setDelay(600);
				built.setTimeout(10000);
				return built;
			}
			case 4: {
				this.addMenu(4, -11, null, -3, -3, null, this.commandBack);
				if (!this.showPrompt) {
					this.addItem(4, 0, "".toCharArray(), null, 3);
				} else {
					this.addItem(4, 0, this.getText(62, this.gameLabels, 1), null, 3);
				}
				GameState built = this.finishMenu();
				built.setDelay(600);
				built.setTimeout(2000);
				return built;
			}
			case 5: {
				// The new-game row targets 18 (overwrite confirmation) when a level 1 to 18 can be
				// continued, 19 (name entry) when offline or a guest, and 45 otherwise.
				int newGameMenu = 45;
				this.addMenu(5, -2, this.getText(72, this.gameLabels, 1), -2, 16, this.commandSelect, this.commandExit);
				if (this.currentLevel > 0 && this.currentLevel <= 18) {
					newGameMenu = 18;
					this.addItem(5, 0, this.getText(60, this.gameLabels, 1), null, -1);
				} else if (!this.isOnlineEnabled() || this.isGuest()) {
					newGameMenu = 19;
				}
				this.addItem(5, 1, this.getText(63, this.gameLabels, 1), null, 47);
				this.addItem(5, 2, this.getText(61, this.gameLabels, 1), null, newGameMenu);
				this.addItem(5, 3, this.getText(79, this.gameLabels, 1), null, 48);
				if (this.isOnlineEnabled() && !this.isGuest()) {
					if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
						if (!this.getCarrier().equals("CNG")) {
							this.addItem(5, 35, this.getText(123, this.gameLabels, 1), null, 35);
						} else {
							this.addItem(5, 35, this.getText(-1, this.gameLabels, 1), null, 35);
						}
					} else {
						this.addItem(5, 35, this.getText(105, this.gameLabels, 1), null, 35);
					}
				}
				this.hasLanguageMenu();
				this.addItem(5, 5, this.getText(64, this.gameLabels, 1), null, 6);
				if (this.hasCatalog) {
					this.addItem(5, 6, this.getText(92, this.gameLabels, 1), null, 8);
				}
				// The local score table is offered only offline.
				if (!this.isOnlineEnabled()) {
					int scoresTitle;
					if (this.hasContentFolder) {
						scoresTitle = 70;
					} else {
						scoresTitle = 112;
					}
					this.addItem(5, 9, this.getText(scoresTitle, this.gameLabels, 1), null, 9);
				}
				this.addItem(5, 8, this.getText(25, this.menuLabels, 0), null, 11);
				this.addItem(5, 10, this.getText(20, this.menuLabels, 0), null, 16);
				return this.finishMenu();
			}
			case 6: {
				this.addMenu(6, -2, this.getText(64, this.gameLabels, 1), -2, 5, this.commandSelect, this.commandBack);
				char[] soundText;
				if (this.soundEnabled) {
					soundText = this.getText(27, this.menuLabels, 0);
				} else {
					soundText = this.getText(28, this.menuLabels, 0);
				}
				this.addItem(6, 1, soundText, null, -1);
				char[] optionText;
				if (!BaseScreen.extraOptionEnabled) {
					optionText = this.getText(40, this.menuLabels, 0);
				} else {
					optionText = this.getText(39, this.menuLabels, 0);
				}
				this.addItem(6, 5, optionText, null, -1);
				if (this.hasLanguageMenu()) {
					this.addItem(6, 0, this.getText(71, this.gameLabels, 1), null, -1);
				}
				return this.finishMenu();
			}
			case 7:
				break;
			case 8:
				this.addMenu(8, -3, null, -1, 5, this.commandYes, this.commandNo);
				this.addItem(8, 0, this.getText(67, this.gameLabels, 1), null, -1);
				return this.finishMenu();
			case 9:
				return this.buildScoreMenu(9, this.commandOk, -1, this.commandBack, 5);
			case 10:
				return this.buildScoreMenu(10, this.commandOk, -2, null, -3);
			case 11:
				return this.buildAltMenu(id, 5);
			case 12:
			case 13:
			case 14:
			case 15:
				return this.buildAltMenu(id, 11);
			case 16:
				this.addMenu(16, -3, null, -1, 5, this.commandYes, this.commandNo);
				this.addItem(16, 0, this.getText(74, this.gameLabels, 1), null, -1);
				return this.finishMenu();
			case 17:
				if (BaseScreen.hasLanguages()) {
					this.addMenu(17, -2, this.getText(71, this.gameLabels, 1), -2, 6, this.commandSelect, this.commandBack);
					for (int i = 0; i < BaseScreen.languageCount(); i++) {
						this.addItem(17, i, this.getLanguageName(i), null, -1);
					}
					return this.finishMenu();
				}
				break;
			case 18:
				this.addMenu(18, -3, null, -1, 5, this.commandYes, this.commandNo);
				this.addItem(18, 0, this.getText(69, this.gameLabels, 1), null, -1);
				return this.finishMenu();
			case 19: {
				char[] text = this.userInput;
				if (this.isEditing()) {
					char[] withCursor = new char[text.length + 1];
					int length = text.length;
					System.arraycopy(text, 0, withCursor, 0, text.length);
					int cursor;
					// The cursor appended to the name is an underscore while cursorVisible and a
					// space otherwise.
					if (!this.cursorVisible) {
						cursor = 32;
					} else {
						cursor = 95;
					}
					withCursor[length] = (char) cursor;
					text = withCursor;
				}
				int selectedRow;
				// Empty input offers only Back on the right; typed text offers Select and Clear.
				if (this.userInput.length == 0) {
					selectedRow = -3;
				} else {
					selectedRow = -1;
				}
				Object left;
				if (this.userInput.length == 0) {
					left = null;
				} else {
					left = this.commandSelect;
				}
				Object right;
				if (this.userInput.length != 0) {
					right = this.commandClear;
				} else {
					right = this.commandBack;
				}
				this.addMenu(19, -5, null, selectedRow, -1, left, right);
				this.addItem(19, 0, this.getText(68, this.gameLabels, 1), null, -1);
				this.addItem(19, 1, text, null, -1);
				return this.finishMenu();
			}
			case 20:
				this.addMenu(20, -3, null, -2, -3, this.commandOk, this.commandBack);
				this.addItem(20, 0, this.getText(73, this.gameLabels, 1), null, -1);
				return this.finishMenu();
			case 45:
				this.addMenu(45, -3, null, -2, -1, this.commandYes, this.commandNo);
				this.addItem(45, 0, this.getText(78, this.gameLabels, 1), null, -1);
				return this.finishMenu();
			case 47: {
				int textId = 94;
				this.addMenu(47, -2, this.getText(93, this.gameLabels, 1), -2, 5, this.commandSelect, this.commandBack);
				// Five rows all with id 0, so onItemSelected uses the row position to choose the
				// challenge.
				for (; textId <= 98; textId++) {
					this.addItem(47, 0, this.getText(textId, this.gameLabels, 1), null, -1);
				}
				return this.finishMenu();
			}
			case 48: {
				int textId = 80;
				Object more = this.commandMore;
				int slot = 0;
				this.addMenu(48, -8, this.getText(80, this.gameLabels, 1), -1, 5, more, this.commandBack);
				// Positions 0 to 9 take texts 81 to 90 and the flag at achievementSlots[position];
				// position 6 is skipped but still advances the text id. Position 0 reads text 81
				// and unlocked[3], labelled with text 29 when set and 30 otherwise.
				for (; slot <= 9; slot++) {
					textId++;
					if (slot != 6) {
						char[] name = this.getText(textId, this.gameLabels, 1);
						int statusText;
						if (!this.unlocked[MenuScreen.achievementSlots[slot]]) {
							statusText = 30;
						} else {
							statusText = 29;
						}
						char[] status = this.getText(statusText, this.menuLabels, 0);
						this.addRow(48, slot, new char[][]{name, status}, null, -1);
					}
				}
				return this.finishMenu();
			}
			case 49: {
				int titleId;
				// Title 43 for a win at level 18 or above, 41 for an earlier win, 42 otherwise.
				if (this.gameWon) {
					if (this.currentLevel >= 18) {
						titleId = 43;
					} else {
						titleId = 41;
					}
				} else {
					titleId = 42;
				}
				this.addMenu(49, -8, this.getText(titleId, this.menuLabels, 0), -2, -1, this.commandOk, this.commandOption);
				int first;
				if (this.currentLevel != 20) {
					first = 44;
				} else {
					first = 45;
				}
				ComputerPlayer player = this.players[0];
				int score = player.score;
				int bonus = player.scoreStep;
				int last;
				// Rows run from text 44 (45 in the challenge) to 47, or to 48 when outside a
				// challenge the score is positive and differs from scoreStep; each pairs with
				// statValues[text - 44].
				if (!this.challengeMode && score > 0 && score != bonus) {
					last = 48;
				} else {
					last = 47;
				}
				for (; first <= last; first++) {
					this.addRow(49, 0, new char[][]{this.getText(first, this.menuLabels, 0), this.statValues[first - 44]},
							null, -1);
				}
				return this.finishMenu();
			}
			default:
				if (this.isOnlineEnabled()) {
					switch (id) {
						case 22: {
							int backMenu;
							// Without a menu to return to there is no cancel command.
							if (this.nextMenu != -1) {
								backMenu = -1;
							} else {
								backMenu = -3;
							}
							Object right;
							if (this.nextMenu == -1) {
								right = null;
							} else {
								right = this.commandCancel;
							}
							this.addMenu(22, -3, null, -3, backMenu, null, right);
							this.addItem(22, 0, this.getText(58, this.menuLabels, 0), null, -1);
							GameState built = this.finishMenu();
							built.setTimeout(60000);
							return built;
						}
						case 23:
							this.addMenu(23, -3, this.getText(121, this.gameLabels, 1), -1, -3, this.commandSelect, null);
							this.addItem(23, 0, this.getAccountName(), null, -1);
							return this.finishMenu();
						case 24:
							this.addMenu(24, -2, this.getText(120, this.gameLabels, 1), -1, -3, this.commandOk, this.commandBack);
							if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
								if (this.getCarrier().equals("CNG")) {
									this.addItem(24, 0, this.getText(-1, this.gameLabels, 1), null, -1);
								} else {
									this.addItem(24, 0, this.getText(124, this.gameLabels, 1), null, -1);
								}
							} else {
								this.addItem(24, 0, this.getText(100, this.gameLabels, 1), null, -1);
							}
							this.addItem(24, 1, this.getText(122, this.gameLabels, 1), null, -1);
							return this.finishMenu();
						case 25: {
							// Carriers other than CNG, SPR and NXT get a name field only; those
							// three also get a password field.
							if (
								!this.getCarrier().equals("CNG") &&
								!this.getCarrier().equals("SPR") &&
								!this.getCarrier().equals("NXT")
							) {
								char[] text = this.userInput;
								char[] shown;
								if (this.isEditing()) {
									shown = new char[text.length + 1];
									int length = text.length;
									System.arraycopy(text, 0, shown, 0, text.length);
									int cursor;
									if (!this.cursorVisible) {
										cursor = 32;
									} else {
										cursor = 95;
									}
									shown[length] = (char) cursor;
								} else {
									shown = text;
								}
								char[] title = this.getText(101, this.gameLabels, 1);
								Object left;
								if (this.userInput.length == 0) {
									left = null;
								} else {
									left = this.commandOk;
								}
								Object right;
								if (this.userInput.length != 0) {
									right = this.commandClear;
								} else {
									right = this.commandBack;
								}
								this.addMenu(25, -5, title, -1, -1, left, right);
								this.addItem(25, 1, this.getText(102, this.gameLabels, 1), null, -1);
								this.addItem(25, 2, shown, null, -1);
								GameState built = this.finishMenu();
								built.setSelectedIndex(0);
								return built;
							}
							char[] text = this.userInput;
							if (this.isEditing()) {
								char[] withCursor = new char[text.length + 1];
								System.arraycopy(text, 0, withCursor, 0, text.length);
								int length = text.length;
								int cursor;
								if (!this.cursorVisible) {
									cursor = 32;
								} else {
									cursor = 95;
								}
								text = withCursor;
								withCursor[length] = (char) cursor;
							}
							char[] password = this.passwordInput;
							char[] title = this.getText(101, this.gameLabels, 1);
							Object left;
							if (this.userInput.length == 0) {
								left = null;
							} else {
								left = this.commandOk;
							}
							Object right;
							if (this.userInput.length != 0) {
								right = this.commandClear;
							} else {
								right = this.commandBack;
							}
							this.addMenu(25, -5, title, -1, -1, left, right);
							this.addItem(25, 1, this.getText(102, this.gameLabels, 1), null, -1);
							if (text.length == 0) {
								this.addItem(25, 2, new char[0], null, -1);
							} else {
								this.addItem(25, 2, text, null, -1);
							}
							this.addItem(25, 3, this.getText(103, this.gameLabels, 1), null, -1);
							if (password.length == 0) {
								this.addItem(25, 4, new char[0], null, -1);
							} else {
								this.addItem(25, 4, password, null, -1);
							}
							return this.finishMenu();
						}
						case 26: {
							if (
								!this.getCarrier().equals("CNG") &&
								!this.getCarrier().equals("SPR") &&
								!this.getCarrier().equals("NXT")
							) {
								break;
							}
							char[] password = this.passwordInput;
							char[] withCursor = new char[password.length + 1];
							System.arraycopy(password, 0, withCursor, 0, password.length);
							// The password always shows an underscore cursor, and row 3, the
							// password label, starts highlighted.
							withCursor[withCursor.length - 1] = '_';
							char[] user = this.userInput;
							char[] title = this.getText(101, this.gameLabels, 1);
							Object left;
							if (this.passwordInput.length != 0) {
								left = this.commandSelect;
							} else {
								left = null;
							}
							Object right;
							if (this.passwordInput.length == 0) {
								right = this.commandBack;
							} else {
								right = this.commandClear;
							}
							this.addMenu(26, -6, title, -1, -1, left, right);
							this.addItem(26, 1, this.getText(102, this.gameLabels, 1), null, -1);
							if (user.length == 0) {
								this.addItem(26, 2, new char[0], null, -1);
							} else {
								this.addItem(26, 2, user, null, -1);
							}
							this.addItem(26, 3, this.getText(103, this.gameLabels, 1), null, -1);
							if (withCursor.length == 0) {
								this.addItem(26, 4, new char[0], null, -1);
							} else {
								this.addItem(26, 4, withCursor, null, -1);
							}
							GameState built = this.finishMenu();
							built.setSelectedIndex(3);
							return built;
						}
						case 27: {
							int target = 25;
							char[] text = this.getResponseText();
							// A response code from -39 to 0 shows a carrier-specific text with no
							// target; other codes show the server's text and lead back to login
							// menu 25.
							if (this.getResponseCode() <= 0 && this.getResponseCode() > -40) {
								target = -1;
								if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
									if (!this.getCarrier().equals("CNG")) {
										text = this.getText(125, this.gameLabels, 1);
									} else {
										text = this.getText(-1, this.gameLabels, 1);
									}
								} else {
									text = this.getText(104, this.gameLabels, 1);
								}
							}
							this.addMenu(27, -3, null, -2, -3, this.commandOk, null);
							this.addItem(27, 0, text, null, target);
							return this.finishMenu();
						}
						case 28:
							this.addMenu(28, -3, null, -2, -3, this.commandOk, null);
							if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
								if (!this.getCarrier().equals("CNG")) {
									if (this.getCarrier().equals("IPC")) {
										this.addItem(28, 0, this.getText(126, this.gameLabels, 1), null, -1);
									}
								} else {
									this.addItem(28, 0, this.getText(-1, this.gameLabels, 1), null, -1);
								}
							} else {
								this.addItem(28, 0, this.getText(-1, this.gameLabels, 1), null, -1);
							}
							return this.finishMenu();
						case 29:
							this.addMenu(29, -3, null, -2, -3, this.commandOk, this.commandBack);
							this.addItem(29, 0, this.getResponseText(), null, -1);
							return this.finishMenu();
						case 30:
							// IPC offers only rows 5 to 9; others offer rows 0 to 9. CNG starts on
							// row 5.
							if (!this.getCarrier().equals("IPC")) {
								if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
									this.addMenu(30, -2, this.getText(116, this.gameLabels, 1), -2, 35, this.commandSelect,
											this.commandBack);
									this.addItem(30, 0, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 1, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 2, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 3, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 4, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 5, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 6, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 7, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 8, this.getText(-1, this.gameLabels, 1), null, -1);
									this.addItem(30, 9, this.getText(-1, this.gameLabels, 1), null, -1);
								} else {
									this.addMenu(30, -2, this.getText(116, this.gameLabels, 1), -2, 35, this.commandSelect,
											this.commandBack);
									this.addItem(30, 0, this.getText(132, this.gameLabels, 1), null, -1);
									this.addItem(30, 1, this.getText(133, this.gameLabels, 1), null, -1);
									this.addItem(30, 2, this.getText(134, this.gameLabels, 1), null, -1);
									this.addItem(30, 3, this.getText(135, this.gameLabels, 1), null, -1);
									this.addItem(30, 4, this.getText(136, this.gameLabels, 1), null, -1);
									this.addItem(30, 5, this.getText(137, this.gameLabels, 1), null, -1);
									this.addItem(30, 6, this.getText(138, this.gameLabels, 1), null, -1);
									this.addItem(30, 7, this.getText(139, this.gameLabels, 1), null, -1);
									this.addItem(30, 8, this.getText(140, this.gameLabels, 1), null, -1);
									this.addItem(30, 9, this.getText(141, this.gameLabels, 1), null, -1);
								}
							} else {
								this.addMenu(30, -2, this.getText(116, this.gameLabels, 1), -2, 35, this.commandSelect,
										this.commandBack);
								this.addItem(30, 5, this.getText(127, this.gameLabels, 1), null, -1);
								this.addItem(30, 6, this.getText(128, this.gameLabels, 1), null, -1);
								this.addItem(30, 7, this.getText(129, this.gameLabels, 1), null, -1);
								this.addItem(30, 8, this.getText(130, this.gameLabels, 1), null, -1);
								this.addItem(30, 9, this.getText(131, this.gameLabels, 1), null, -1);
							}
							menu = this.finishMenu();
							if (this.getCarrier().equals("CNG")) {
								menu.setSelectedIndex(5);
							}
							break;
						case 31: {
							char[][] values = new char[1][];
							int rating = this.selectedRating;
							int textId;
							// The text id follows the carrier's rating menu: IPC rating 7 gives
							// 129, SPR or NXT rating 7 gives 139, others use rating - 1.
							if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
								if (this.getCarrier().equals("IPC")) {
									textId = 127 + (rating - 5);
								} else {
									textId = rating - 1;
								}
							} else {
								textId = rating + 132;
							}
							values[0] = this.getText(textId, this.gameLabels, 1);
							this.addMenu(31, -3, null, -2, 30, this.commandDone, this.commandBack);
							this.addItem(31, 0, this.getText(117, this.gameLabels, 1), values, -1);
							return this.finishMenu();
						}
						case 32:
							this.addMenu(32, -3, null, -2, -3, this.commandDone, this.commandBack);
							this.addItem(32, 0, this.getText(118, this.gameLabels, 1), null, -1);
							return this.finishMenu();
						case 33:
							this.addMenu(33, -3, null, -2, -3, this.commandOk, this.commandBack);
							this.addItem(33, 0, this.getText(113, this.gameLabels, 1), null, -1);
							return this.finishMenu();
						case 34:
							this.addMenu(34, -9, this.getText(112, this.gameLabels, 1), -1, 35, this.commandMore, this.commandBack);
							if (this.getScoreResult().x != 0) {
								int count = this.getScoreResult().x;
								// One row per leaderboard entry, ranked from 1; the footer text,
								// with the period filled in when it is non-zero, wraps at 128
								// pixels.
								for (int i = 0; i < count; i++) {
									this.addRow(34, i + 1,
											formatRow(i + 1, this.getScoreResult().labels[i].toCharArray(),
													this.getScoreResult().offsets[i]),
											null, -1);
								}
							} else {
								this.addItem(34, 0, this.getText(119, this.gameLabels, 1), null, -1);
							}
							if (this.getScoreResult().period != 0) {
								char[][] values = {Integer.toString(this.getScoreResult().period)
										.toCharArray()};
								this.wrappedLines = BaseScreen.wrapText(this.font, this.getText(142, this.gameLabels, 1), 128, values);
							} else {
								this.wrappedLines = BaseScreen.wrapText(this.font, this.getText(143, this.gameLabels, 1), 128, null);
							}
							return this.finishMenu();
						case 35:
							if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
								if (!this.getCarrier().equals("CNG")) {
									this.addMenu(35, -2, this.getText(123, this.gameLabels, 1), -2, 5, this.commandSelect,
											this.commandBack);
								} else {
									this.addMenu(35, -2, this.getText(-1, this.gameLabels, 1), -2, 5, this.commandSelect,
											this.commandBack);
								}
							} else {
								this.addMenu(35, -2, this.getText(105, this.gameLabels, 1), -2, 5, this.commandSelect,
										this.commandBack);
							}
							this.addItem(35, 0, this.getText(106, this.gameLabels, 1), null, -1);
							this.addItem(35, 1, this.getText(110, this.gameLabels, 1), null, -1);
							if (!this.getCarrier().equals("SPR") && !this.getCarrier().equals("NXT")) {
								if (this.getCarrier().equals("CNG")) {
									this.addItem(35, 3, this.getText(107, this.gameLabels, 1), null, -1);
								}
							} else {
								this.addItem(35, 3, this.getText(108, this.gameLabels, 1), null, -1);
								if (this.getCarrier().equals("SPR")) {
									this.addItem(35, 2, this.getText(111, this.gameLabels, 1), null, -1);
								}
							}
							return this.finishMenu();
						case 36:
							if (
								!this.getCarrier().equals("SPR") &&
								!this.getCarrier().equals("NXT") &&
								!this.getCarrier().equals("CNG")
							) {
								break;
							}
							this.addMenu(36, -3, null, -3, 35, null, this.commandBack);
							this.addItem(36, 0, this.getText(109, this.gameLabels, 1), null, -1);
							return this.finishMenu();
						case 37: {
							if (
								!this.getCarrier().equals("SPR") &&
								!this.getCarrier().equals("NXT") &&
								!this.getCarrier().equals("CNG")
							) {
								break;
							}
							this.addMenu(37, -3, this.getText(108, this.gameLabels, 1), -3, 35, null, this.commandBack);
							StringBuffer buffer = new StringBuffer();
							// Text 114 and a blank line, then each info line, a space before the
							// first and a comma before the rest: lines a and b give " a,b".
							buffer.insert(0, this.getText(114, this.gameLabels, 1));
							buffer.append("\n\n");
							int i = 0;
							while (i < BaseScreen.infoLines.size()) {
								String line = (String) BaseScreen.infoLines.elementAt(i);
								if (i == 0) {
									buffer.append(' ');
								} else {
									buffer.append(',');
								}
								i++;
								buffer.append(line);
							}
							char[] text = new char[buffer.length()];
							buffer.getChars(0, buffer.length(), text, 0);
							this.addItem(37, 0, text, null, -1);
							return this.finishMenu();
						}
						case 38:
							if (
								!this.getCarrier().equals("SPR") &&
								!this.getCarrier().equals("NXT") &&
								!this.getCarrier().equals("CNG")
							) {
								break;
							}
							this.addMenu(38, -3, null, -3, 35, null, this.commandBack);
							this.addItem(38, 0, this.getText(115, this.gameLabels, 1), null, -1);
							return this.finishMenu();
						case 42:
							this.addMenu(42, -3, null, -1, -1, this.commandYes, this.commandNo);
							if (!this.getCarrier().equals("CNG")) {
								this.addItem(42, 0, this.getText(59, this.menuLabels, 0), null, -1);
							} else {
								this.addItem(42, 0, this.getText(144, this.menuLabels, 0), null, -1);
							}
							return this.finishMenu();
						case 43:
							this.addMenu(43, -3, null, -2, -3, this.commandOk, null);
							this.addItem(43, 0, this.getText(56, this.menuLabels, 0), null, -1);
							return this.finishMenu();
						case 44:
							this.addMenu(44, -3, null, -2, -3, this.commandOk, null);
							if (this.getResponseText() != null) {
								this.addItem(44, 0, this.getResponseText(), null, -1);
							} else {
								this.addItem(44, 0, this.getText(57, this.menuLabels, 0), null, -1);
							}
							return this.finishMenu();
						default:
							break;
					}
				}
				break;
		}
		return menu;
	}
	/**
	 * Builds the menu for the current state, then sizes it: listHeight by menu type, a reset of
	 * the scroll unless the previous menu was a list type, a new menuOffsets slot for paged types
	 * and the widest row. Showing menu 5 from another state also switches to state 5.
	 */
	public final GameState layoutMenu(final int id) {
		final int state = this.currentState();
		final int previousType = this.activeMenu.getType();
		GameState menu = null;
		if (
			state != 1 && state != 3 && state != 4 &&
			state != 5 && state != 6 && state != 15 && state != 16
		) {
			if (state != 7) {
				if (state == 14) {
					this.addMenu(2, -3, this.getText(7, this.menuLabels, 0), -3, -3, null, null);
					this.addItem(2, 0, this.getText(62, this.gameLabels, 1), null, -1);
					menu = this.finishMenu();
				}
			} else {
				menu = this.buildGameMenu(id);
			}
		} else {
			menu = this.buildMenuItems(id);
		}
		switch (menu.getType()) {
			case -9:
			case -8: {
				int titleHeight;
				if (menu.getTitle() != null) {
					// Each title line takes font height plus 3; with height 10 and two lines that
					// is 26, and a type -2 list then gets 160 - 26 - 10 = 124.
					titleHeight = this.font.getHeight() * menu.getTitle().length + 3 *
							menu.getTitle().length;
				} else {
					titleHeight = 0;
				}
				int linesHeight = 0;
				if (menu.getType() == -9) {
					linesHeight = this.wrappedLines.length * (this.font.getHeight() + 3);
				}
				this.listHeight = 160 - titleHeight - this.font.getHeight() - linesHeight;
				break;
			}
			case -7:
			case -6:
			case -5:
			case -2: {
				int titleHeight;
				if (menu.getTitle() != null) {
					titleHeight = this.font.getHeight() * menu.getTitle().length + 3 *
							menu.getTitle().length;
				} else {
					titleHeight = 0;
				}
				this.listHeight = 160 - titleHeight - this.font.getHeight();
				break;
			}
			case -4:
			case -3: {
				int titleHeight;
				if (menu.getTitle() != null) {
					// Text pages drop the gap after the last title line, so two lines of height 10
					// take 23.
					titleHeight = this.font.getHeight() * menu.getTitle().length + 3 *
							menu.getTitle().length - 3;
				} else {
					titleHeight = 0;
				}
				this.listHeight = 160 - this.font.getHeight() - titleHeight;
				break;
			}
			default:
				break;
		}
		if (
			previousType != -1 && previousType != -2 &&
			previousType != -5 && previousType != -6
		) {
			this.resetMenuScroll();
		}
		if (
			menu.getType() != -1 && menu.getType() != -2 &&
			menu.getType() != -5 && menu.getType() != -6
		) {
			final int arrowsHeight = this.font.getHeight() << 1;
			final int listArea = this.listHeight - arrowsHeight;
			final int itemCount = menu.getItemCount();
			final int rowHeight = this.font.getHeight() + 3;
			// each menu depth owns eight slots in the offsets table
			final int offset = (this.menuDepth = Math.min(this.menuDepth + 1, 4)) << 3;
			if (rowHeight != 0) {
				int spareRow = 0;
				if (id != 49 && id != 48 && id != 34 && id != 9) {
					spareRow = 1;
				}
				// Rows fit into listHeight minus two font heights for the arrows, less one spare
				// row except in menus 49, 48, 34 and 9. Example: listHeight 124 and font 10 give
				// 104 / 13 = 8 rows, 7 after the spare, and slot 2 gets itemCount - 7.
				short visibleRows = (short)(listArea / rowHeight - spareRow);
				this.menuOffsets[offset + 1] = visibleRows;
				this.menuOffsets[offset + 2] = (short)(itemCount - visibleRows);
			} else {
				this.menuOffsets[offset + 2] = 0;
				this.menuOffsets[offset + 1] = 0;
			}
			this.menuOffsets[offset + 3] = (short)rowHeight;
			this.menuOffsets[offset + 4] = (short)itemCount;
			// Slot 0 starts at zero; paint shifts paged rows by slot 0 times the row height in
			// slot 3.
			this.menuOffsets[offset] = 0;
			this.menuOffsets[offset + 5] = 0;
			this.menuOffsets[offset + 7] = 0;
			this.menuOffsets[offset + 6] = 0;
		}
		int type = menu.getType();
		int widest = 0;
		// Types -7 to -9 are tables: a row's width is its columns plus 6 pixels between them;
		// other types use their widest single line.
		if (type <= -7 && type >= -9) {
			for (int row = 0; row < menu.getItems().length; ++row) {
				int rowWidth = 0;
				int columns = menu.getItems()[row].length;
				for (int column = 0; column < columns; ++column) {
					rowWidth += this.font.stringWidth(menu.getItems()[row][column],
							menu.getItems()[row][column].length);
					if (column != columns - 1) {
						rowWidth += 6;
					}
				}
				widest = Math.max(widest, rowWidth);
			}
		} else {
			for (int row = 0; row < menu.getItems().length; ++row) {
				for (int column = 0; column < menu.getItems()[row].length; ++column) {
					widest = Math.max(widest,
							this.font.stringWidth(menu.getItems()[row][column],
									menu.getItems()[row][column].length));
				}
			}
		}
		this.maxTextWidth = widest;
		if (id == 5 && state != 5) {
			this.replaceState(5);
		}
		return menu;
	}
	/**
	 * Loading states draw a background, a label and the progress bar; menu states draw by menu
	 * type and then the soft keys; state 8 draws the game. Any error is dropped, leaving the frame
	 * as it was.
	 */
	public final void paint(final Graphics graphics) {
		try {
			final int state = this.currentState();
			switch (state) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 17: {
					if (state != 2 && state != 1) {
						graphics.setColor(6466536);
						graphics.fillRect(0, 0, 128, 160);
					} else if (state == 1) {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, 128, 160);
						if (this.logoImage != null) {
							graphics.drawImage(this.logoImage, 64 - (this.logoImage.getWidth() >> 1),
									80 - (this.logoImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
						}
					}
					int progress = this.computeProgress();
					// State 1 shows the bar without text; 9 to 11 use text 1, 17 uses text 1 when
					// skipping a level and 3 otherwise, and the rest text 2.
					if (progress != -65536) {
						if (state != 1) {
							char[] text;
							if (state != 9 && state != 10 && state != 11) {
								if (state == 17) {
									if (this.skipLevel) {
										text = this.getText(1, this.menuLabels, 0);
									} else {
										text = this.getText(3, this.menuLabels, 0);
									}
								} else {
									text = this.getText(2, this.menuLabels, 0);
								}
							} else {
								text = this.getText(1, this.menuLabels, 0);
							}
							graphics.setColor(16777215);
							this.font.drawChars(graphics, text, text.length, 64 - (this.font.stringWidth(text, text.length) >> 1),
									136 - this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
						}
						graphics.setColor(0);
						graphics.drawRect(19, 137, 89, 6);
						graphics.setColor(11206665);
						// 5636096 is 86 << 16, so a full bar spans 86 pixels inside the 89-wide
						// outline.
						graphics.fillRect(21, 139, Board.mulFixed(5636096, progress) >> 16, 3);
						return;
					}
					break;
				}
				case 5:
				case 6:
				case 7:
				case 14:
				case 15:
				case 16: {
					final GameState menu = this.activeMenu;
					final int menuId = this.currentMenu;
					// Paged menus show More only while a page follows.
					if (menuId == 12 || menuId == 13 || menuId == 14 || menuId == 15 || menuId == 9 || menuId == 48 ||
							menuId == 34) {
						if (!this.isLastPage()) {
							this.leftCommand = this.commandMore;
						} else {
							this.leftCommand = null;
						}
					}
					graphics.setClip(0, 0, 128, 160);
					switch (menu.getType()) {
						case -11: {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, 128, 160);
							if (this.showPrompt) {
								final int textY = 160 - this.font.getHeight() *
										menu.getItems()[0].length - 3;
								this.drawLines(graphics, this.font, menu.getItems()[0],
										0, textY, 128, this.getFirstLine(),
										this.getVisibleLines(), true, 3);
							}
							this.drawStatus(graphics, (char[]) this.leftCommand, (char[]) this.rightCommand);
							return;
						}
						case -10: {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 128, 160);
							if (this.splashImage != null) {
								graphics.drawImage(
									this.splashImage,
									64 - (this.splashImage.getWidth() >> 1),
									80 - (this.splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT
									);
							} else {
								drawBackground(graphics);
							}
							int textY = 160 - this.font.getHeight() * menu.getItems()[0].length - 3;
							graphics.setColor(16777215);
							this.drawLines(graphics, this.font, menu.getItems()[0], 0, textY, 128, this.getFirstLine(),
									this.getVisibleLines(), true, 3);
							break;
						}
						case -9:
						case -8:
						case -7:
						case -6:
						case -5:
						case -2: {
							int listTop = 0;
							drawBackground(graphics);
							if (menu.getTitle() != null) {
								graphics.setColor(16777215);
								for (int line = 0; line < menu.getTitle().length; ++line) {
									this.font.drawChars(graphics, menu.getTitle()[line],
											menu.getTitle()[line].length, 64, listTop, Graphics.TOP | Graphics.HCENTER);
									listTop += this.font.getHeight() + 3;
								}
							}
							if (menu.getItems() != null) {
								int showDown = 0;
								int height = this.listHeight;
								int type = menu.getType();
								int listArea = height - (this.font.getHeight() << 1);
								// Rows start one font height below the title, leaving room for the
								// up arrow.
								int rowY = listTop + this.font.getHeight();
								int visibleRows = listArea / (this.font.getHeight() + 3);
								int showUp = 0;
								int itemCount = menu.getItemCount();
								int clampRight = 0;
								if ((type > -7 || type < -9) && type != -5 && type != -6) {
									clampRight = 1;
								}
								graphics.clipRect(0, rowY - 3, 128, visibleRows * (this.font.getHeight() + 3));
								if (type != -8 && type != -9) {
									if (itemCount > visibleRows) {
										int selectedRow = ((int[]) menu.slots[0])[7];
										showDown = 1;
										showUp = 1;
										// Lists scroll once the selected row's top passes half the
										// area. With font 10, area 104, 8 visible rows and row 6
										// selected, 78 > 52 gives a scroll of 13 * (6 - 4) = 26
										// for a one-line row, capped at (itemCount - 8) * 13.
										if ((this.font.getHeight() + 3) * selectedRow > listArea >> 1) {
											int scroll = ((menu.getItems()[menu.getSelectedIndex()].length - 1) * (this.font.getHeight() + 3) >> 1)
													+ (this.font.getHeight() + 3) * (selectedRow - (visibleRows >> 1));
											int maxScroll = (itemCount - visibleRows) * (this.font.getHeight() + 3);
											if (scroll < maxScroll) {
												rowY -= scroll;
											} else {
												rowY -= maxScroll;
											}
										}
									}
								} else {
									// Paged types shift by the page offset stored by layoutMenu
									// for the current depth.
									int offset = this.menuDepth << 3;
									rowY -= this.menuOffsets[offset] * this.menuOffsets[offset + 3];
									if (!this.isFirstPage()) {
										showUp = 1;
									}
									if (!this.isLastPage()) {
										showDown = 1;
									}
								}
								int columnSpread = 0;
								if (type <= -7 && type >= -9) {
									columnSpread = (menu.getItems()[0].length - 1) * 15;
								}
								// Centers the widest row plus 15 pixels per extra column, at least
								// 3 from the edge; width 80 with two columns gives (128 - 80 - 15)
								// >> 1 = 16.
								int left = 128 - this.maxTextWidth - columnSpread >> 1;
								if (left < 3) {
									left = 3;
								}
								int row = 0;
								while (row < menu.getItems().length) {
									int highlight;
									if (menu.getSelectedIndex() == row && type == -2) {
										highlight = 1;
									} else {
										highlight = 0;
									}
									if (type == -8 || type == -9) {
										highlight = 0;
									}
									int rowWidth = 0;
									for (int column = 0; column < menu.getItems()[row].length; column++) {
										rowWidth = Math.max(rowWidth,
												this.font.stringWidth(menu.getItems()[row][column], menu.getItems()[row][column].length));
									}
									// Only the selected row of a type -2 list is highlighted, and
									// never in menu 48.
									if (highlight != 0 && this.currentMenu != 48) {
										int rowHeight = this.font.getHeight() * menu.getItems()[row].length;
										graphics.setColor(1197449);
										graphics.fillRect(left - 5, rowY, rowWidth + 10, rowHeight);
									}
									graphics.setColor(16777215);
									int textWidth = this.maxTextWidth;
									int columns = menu.getItems()[row].length;
									int menuType = menu.getType();
									int anchor = Graphics.TOP | Graphics.LEFT;
									int tabular;
									if (menuType <= -7 && menuType >= -9) {
										tabular = 1;
									} else {
										tabular = 0;
									}
									int tooMany;
									if (columns > 2) {
										tooMany = 1;
									} else {
										tooMany = 0;
									}
									int textY = rowY;
									int textX = left;
									for (int column = 0; column < columns; column++) {
										char[] text = menu.getItems()[row][column];
										if (tabular != 0) {
											// In tabular rows the first column is left-anchored.
											// Later ones are right-anchored at 128 - left, pushed
											// right past the widest text when clampRight is set.
											if (tooMany == 0) {
												this.font.drawChars(graphics, text, text.length, textX, textY, anchor);
												anchor = Graphics.TOP | Graphics.RIGHT;
												if (clampRight != 0) {
													textX = 128 - left;
													if (textX - left < textWidth) {
														textX = left + textWidth;
													}
												} else {
													textX = 128 - left;
												}
											}
										} else {
											this.font.drawChars(graphics, text, text.length, left, textY, Graphics.TOP | Graphics.LEFT);
											textY += this.font.getHeight();
										}
									}
									int advance;
									if (tabular == 0) {
										// Plain rows stack their columns as lines; tabular rows
										// take one line.
										advance = columns * (this.font.getHeight() + 3);
									} else {
										advance = this.font.getHeight() + 3;
									}
									row++;
									rowY += advance;
								}
								graphics.setClip(0, 0, 128, 160);
								graphics.setColor(0);
								if (showUp != 0) {
									this.font.drawChars(graphics, this.arrowUp, this.arrowUp.length, 64, listTop - 3, Graphics.TOP | Graphics.HCENTER);
								}
								if (showDown != 0) {
									int downY = listTop + height - this.font.getHeight();
									this.font.drawChars(graphics, this.arrowDown, this.arrowDown.length, 64, downY, Graphics.TOP | Graphics.HCENTER);
								}
							}
							if (menu.getType() == -9) {
								graphics.setColor(16777215);
								// The footer lines start just below the list area.
								int lineY = listTop + this.listHeight;
								for (int line = 0; line < this.wrappedLines.length; line++) {
									this.font.drawChars(graphics,
											this.wrappedLines[line],
											this.wrappedLines[line].length, 64,
											lineY, 273);
									lineY += this.font.getHeight() + 3;
								}
							}
							break;
						}
						case -4:
						case -3: {
							drawBackground(graphics);
							int titleHeight = 0;
							if (menu.getTitle() != null) {
								titleHeight = menu.getTitle().length * (this.font.getHeight() + 3) - 3;
								graphics.setColor(16777215);
								for (int line = 0; line < menu.getTitle().length; ++line) {
									this.font.drawChars(graphics, menu.getTitle()[line],
											menu.getTitle()[line].length, 64, line * (this.font.getHeight() + 3), Graphics.TOP | Graphics.HCENTER);
								}
							}
							int textHeight;
							if (menu.getItems()[0].length <= this.getVisibleLines()) {
								textHeight = menu.getItems()[0].length * (this.font.getHeight() + 3) - 3;
							} else {
								textHeight = this.getVisibleLines() * (this.font.getHeight() + 3) - 3;
							}
							// Text is centered vertically in listHeight below one font height,
							// counting only the lines that fit.
							final int textY = this.font.getHeight() + (this.listHeight -
									textHeight >> 1);
							this.drawLines(graphics, this.font, menu.getItems()[0],
									0, textY, 128, this.getFirstLine(),
									this.getVisibleLines(), true, 3);
							int downY = this.listHeight - this.font.getHeight() + titleHeight;
							if (!this.isFirstPage()) {
								this.font.drawChars(graphics, this.arrowUp,
										this.arrowUp.length, 64, titleHeight, Graphics.TOP | Graphics.HCENTER);
							}
							if (!this.isLastPage()) {
								this.font.drawChars(graphics, this.arrowDown,
										this.arrowDown.length, 64, downY, Graphics.TOP | Graphics.HCENTER);
							}
							this.drawStatus(graphics, (char[]) this.leftCommand, (char[]) this.rightCommand);
							return;
						}
						default: {
							return;
						}
					}
					this.drawStatus(graphics, (char[]) this.leftCommand, (char[]) this.rightCommand);
					return;
				}
				case 8: {
					this.paintGame(graphics);
					break;
				}
				default: {
					break;
				}
			}
			return;
		} catch (Throwable e) {
			return;
		}	
	}
	/**
	 * Restores the caller's colour after filling the screen.
	 */
	private static void drawBackground(final Graphics graphics) {
		final int color = graphics.getColor();
		graphics.setColor(12945725);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(6466536);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(color);
	}
	/**
	 * The unchecked cast to T is erased at run time, so any Throwable, checked or not, is thrown
	 * unchanged; callers write throw rethrow(e) only so the compiler sees the method end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
