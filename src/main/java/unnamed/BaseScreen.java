package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine canvas: the loop thread, keys, the menu engine, texts, records, sound and the game.
 * MenuScreen drives the states and builds the menus on top of it.
 */
public abstract class BaseScreen extends Canvas implements Runnable, ResultListener {
	public static boolean hard;
	public static boolean continueGame;
	public static boolean extraOptionEnabled;
	public static Vector infoLines = new Vector();
	// level to theme: levels 1-6, 7-12 and 13-18 use the three worlds
	public static int[] levelThemes = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 0, 0, 0};
	public static int[] soundIds;

	public volatile boolean running;
	private Thread thread;
	// keys of the current frame, queued by the event thread
	private int[] keyQueue = new int[16];
	private int keyCount;
	private int[] frameKeys = new int[16];
	private int frameKeyCount;
	private int heldKeys;
	private int pressedKeys;
	private char[][][] texts = new char[3][][];
	private int language = -1;
	private int menuTime;
	private boolean timeoutDone;
	private GameState building;
	private int buildingId;
	private Vector rows;
	private Vector rowIds;
	private Vector rowTargets;
	private String cheatKeys = "";
	private Vector cheats = new Vector();

	public ComputerPlayer[] players = new ComputerPlayer[]{new ComputerPlayer(), new ComputerPlayer()};
	public int topScore;
	public int highScoreIndex = -1;
	public int currentLevel;
	public boolean[] unlocked;
	public int checkpoint;
	public int unlockIndex;
	public boolean unlockPending;
	public boolean infiniteLives;
	public boolean skipLevel;
	public boolean soundEnabled;
	public Object leftCommand;
	public Object rightCommand;
	public boolean challengeMode;
	public int savedLevel;
	public int currentMenu = -1;
	public Board keyState = new Board(false);
	public int previousMenu = -1;
	public Object gameData;
	public boolean startFromMenu;
	public char[] userInput;
	public char[] passwordInput;
	public GameState activeMenu;
	public int menuDepth;
	public short[] menuOffsets;
	public int cursorIndex;
	public int inputMaxLength;
	public int inputWidth;
	public char[] digitChars;
	public char[][] keyChars;
	public byte[][] soundData;
	public String[] soundTypes;
	public int currentSound;
	public Object soundLock;
	public boolean recordLoaded;
	public ImageFont baseFont;
	public char[][] statValues;
	public boolean newGame;
	public boolean gameWon;
	public boolean cursorVisible;

	public boolean hidden;
	public int state;
	public int boxHeight;
	public boolean turnReady;
	public Board board;
	public Board wheel;
	public Board scroller;
	public int selectedUnit;
	public int selectedSlot;
	public int turnCount;
	public int facing;
	public int pose;
	public int cursorX;
	public int cursorY;
	public int viewTop;
	public int viewHeight;
	public int phase;
	public int step;
	public int currentPlayer;
	public char[] playerName;
	public boolean menuOpen;
	public AnimationPlayer tutorial = new AnimationPlayer(this);
	public boolean showFps;
	public int fpsCount;
	public String fpsSuffix = " fps";
	public boolean ignoreBalance;
	public int quickPlayLevel;
	public int lastKey;
	public boolean eventShown;

	protected BaseScreen() {
		ComputerPlayer.screen = this;
	}

	public abstract void update(int elapsed);

	public abstract int getTickDelay();

	public abstract void onPause();

	public abstract void saveOnExit();

	public abstract void onItemSelected(GameState menu, int menuId);

	public abstract void onCommand(GameState menu, int menuId, Object command);

	public abstract void onKeyPressed(int menuId);

	public abstract void onKeyCode(int menuId);

	public abstract int mapKeyToCode(int key);

	public abstract void onPreviousField();

	public abstract void onNextField();

	public abstract void refreshMenu();

	public abstract GameState layoutMenu(int menuId);

	public abstract char[][] buildLabels(char[] text, char[][] values, int menuId, int width);

	public abstract void drawStatus(Graphics g, char[] left, char[] right);

	public abstract void onCheatCode(String code);

	public abstract void writeSettings(DataOutputStream out);

	public abstract char[][] getMenuLabels();

	protected abstract ImageFont getFont();

	public abstract void saveRecord(DataOutputStream out);

	public abstract void replaceState(int state);

	public abstract void pushState(int state);

	public abstract int popState();

	public abstract int currentState();

	public abstract boolean saveGame(int unused);

	protected abstract char[] getPlayerName();

	protected abstract Object getCommandSelect();

	protected abstract Object getCommandBack();

	public void run() {
		long last = System.currentTimeMillis();
		long second = last;
		int frames = 0;
		while (running) {
			long now = System.currentTimeMillis();
			update((int) (now - last));
			last = now;
			pressedKeys = 0;
			repaint();
			serviceRepaints();
			frames++;
			if (now - second >= 1000) {
				fpsCount = frames;
				frames = 0;
				second = now;
			}
			try {
				Thread.sleep(getTickDelay());
			} catch (InterruptedException e) {
			}
		}
	}

	public void resume() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pause() {
		onPause();
	}

	public void release() {
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		saveOnExit();
	}

	public void releaseResources() {
		releaseSounds();
		BaseMidlet.instance.notifyDestroyed();
	}

	public void initPlatform() {
		// the soft keys reach keyPressed only in full screen
		setFullScreenMode(true);
	}

	public void initFonts() {
	}

	public static int languageCount() {
		return 1;
	}

	public static boolean hasLanguages() {
		return false;
	}

	public boolean hasLanguageMenu() {
		return hasLanguages();
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int lang) {
		language = lang;
	}

	public char[] getLanguageName(int i) {
		return "English".toCharArray();
	}

	public static void openUrl(String url) {
		try {
			BaseMidlet.instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	// KEYS

	protected void keyPressed(int keyCode) {
		int key = toKey(keyCode);
		if (key >= 0) {
			synchronized (keyQueue) {
				heldKeys |= 1 << key;
				pressedKeys |= 1 << key;
				if (keyCount < keyQueue.length) {
					keyQueue[keyCount++] = key;
				}
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int key = toKey(keyCode);
		if (key >= 0) {
			heldKeys &= ~(1 << key);
		}
	}

	/**
	 * Digits are 0-9, '*' 10 and '#' 11; fire, up, down, left and right are 14-18, and the soft
	 * keys 21 and 22.
	 */
	private int toKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 10;
		}
		if (keyCode == KEY_POUND) {
			return 11;
		}
		if (keyCode == -6 || keyCode == -21) {
			return 21;
		}
		if (keyCode == -7 || keyCode == -22) {
			return 22;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
			return -1;
		}
		switch (action) {
		case FIRE:
			return 14;
		case UP:
			return 15;
		case DOWN:
			return 16;
		case LEFT:
			return 17;
		case RIGHT:
			return 18;
		default:
			return -1;
		}
	}

	public boolean isKeyDown(int key) {
		return ((heldKeys | pressedKeys) & 1 << key) != 0;
	}

	public void setKeyState(int bits) {
		heldKeys = bits;
		pressedKeys = bits;
	}

	/**
	 * Takes the keys queued since the last frame; updateMenu and updateGame handle them.
	 */
	public void tick() {
		pollServer();
		synchronized (keyQueue) {
			System.arraycopy(keyQueue, 0, frameKeys, 0, keyCount);
			frameKeyCount = keyCount;
			keyCount = 0;
		}
		for (int i = 0; i < frameKeyCount; i++) {
			int key = frameKeys[i];
			if (key <= 11) {
				// the last five keypad keys, checked against the registered cheat codes
				cheatKeys = (cheatKeys + (key == 11 ? '#' : key == 10 ? '*' : (char) ('0' + key)));
				if (cheatKeys.length() > 5) {
					cheatKeys = cheatKeys.substring(cheatKeys.length() - 5);
				}
				for (int j = 0; j < cheats.size(); j++) {
					if (cheatKeys.endsWith((String) cheats.elementAt(j))) {
						cheatKeys = "";
						onCheatCode((String) cheats.elementAt(j));
						break;
					}
				}
			}
		}
	}

	public void enterCheat(String code) {
		if (!cheats.contains(code)) {
			cheats.addElement(code);
		}
	}

	// MENUS

	public void updateMenu(int elapsed) {
		GameState menu = activeMenu;
		int id = currentMenu;
		for (int i = 0; i < frameKeyCount && menu == activeMenu && id == currentMenu; i++) {
			onMenuKey(frameKeys[i]);
		}
		frameKeyCount = 0;
		updateEntry(elapsed);
		if (menu != activeMenu || id != currentMenu) {
			return;
		}
		int[] ints = (int[]) activeMenu.slots[0];
		int before = menuTime;
		menuTime += elapsed;
		if (ints[6] > 0 && menuTime / ints[6] != before / ints[6]) {
			onKeyPressed(id);
		}
		if (ints[5] > 0 && !timeoutDone && menuTime >= ints[5] && id == currentMenu) {
			timeoutDone = true;
			onKeyCode(id);
		}
	}

	private void onMenuKey(int key) {
		GameState menu = activeMenu;
		if (key == 21 || key == 22) {
			Object command = key == 21 ? leftCommand : rightCommand;
			if (command == null) {
				return;
			}
			if (key == 21 && menu.getType() == -2) {
				selectItem();
				return;
			}
			onCommand(menu, currentMenu, command);
			if (menu == activeMenu) {
				int back = ((int[]) menu.slots[0])[0];
				if (key == 22 && back >= 0) {
					showMenu(back);
				} else if (key == 21 && menu.getType() != -5 && menu.getType() != -6) {
					selectItem();
				}
			}
			return;
		}
		int code = key <= 11 ? key : mapKeyToCode(key);
		int type = menu.getType();
		if (key <= 11 && (type == -5 || type == -6)) {
			typeKey(key);
			return;
		}
		if (code == -1 || type == -5 || type == -6) {
			if (key == 15) {
				onPreviousField();
			} else if (key == 16) {
				onNextField();
			}
			return;
		}
		int count = menu.getItems() == null ? 0 : menu.getItems().length;
		if (code == 5) {
			selectItem();
		} else if (type == -2 && count > 0 && (code == 2 || code == 8)) {
			menu.setSelectedIndex((menu.getSelectedIndex() + (code == 2 ? count - 1 : 1)) % count);
		} else if (code == 8 && !isLastPage()) {
			nextPage();
		} else if (code == 2 && !isFirstPage()) {
			int offset = menuDepth << 3;
			menuOffsets[offset] = (short) Math.max(0, menuOffsets[offset] - menuOffsets[offset + 1]);
		}
	}

	private void selectItem() {
		GameState menu = activeMenu;
		int target = ((int[]) menu.slots[3]).length > 0 ? ((int[]) menu.slots[3])[menu.getSelectedIndex()] : -1;
		if (target >= 0) {
			showMenu(target);
		} else {
			onItemSelected(menu, currentMenu);
		}
	}

	public void showMenu(int menuId) {
		GameState menu = layoutMenu(menuId);
		if (menu == null) {
			return;
		}
		if (currentMenu != menuId) {
			previousMenu = currentMenu;
		}
		currentMenu = menuId;
		activeMenu = menu;
		leftCommand = menu.slots[4];
		rightCommand = menu.slots[5];
		menuTime = 0;
		timeoutDone = false;
	}

	public void addMenu(int menuId, int type, char[] title, int flag, int backMenu, Object left, Object right) {
		building = new GameState();
		buildingId = menuId;
		int[] ints = (int[]) building.slots[0];
		ints[1] = type;
		ints[0] = backMenu;
		building.setAnchorA(left, 21);
		building.setAnchorB(right, 22);
		building.slots[6] = title == null ? null : buildLabels(title, null, menuId, 124);
		rows = new Vector();
		rowIds = new Vector();
		rowTargets = new Vector();
	}

	public void addItem(int menuId, int itemId, char[] text, char[][] values, int targetMenu) {
		addRow(menuId, itemId, buildLabels(text, values, menuId, 118), null, targetMenu);
	}

	public void addRow(int menuId, int itemId, char[][] columns, char[][] unused, int targetMenu) {
		rows.addElement(columns);
		rowIds.addElement(new Integer(itemId));
		rowTargets.addElement(new Integer(targetMenu));
	}

	public GameState finishMenu() {
		int count = rows.size();
		char[][][] grid = new char[count][][];
		int[] ids = new int[count];
		int[] targets = new int[count];
		for (int i = 0; i < count; i++) {
			grid[i] = (char[][]) rows.elementAt(i);
			ids[i] = ((Integer) rowIds.elementAt(i)).intValue();
			targets[i] = ((Integer) rowTargets.elementAt(i)).intValue();
		}
		building.slots[1] = grid;
		building.slots[2] = ids;
		building.slots[3] = targets;
		building.setSelectedIndex(0);
		// a rebuild by onKeyPressed shows at once, as showMenu does
		if (buildingId == currentMenu && activeMenu.getItems() != null) {
			building.setSelectedIndex(Math.min(activeMenu.getSelectedIndex(), Math.max(count - 1, 0)));
		}
		activeMenu = building;
		return building;
	}

	public void resetMenuScroll() {
		menuDepth = -1;
		for (int i = 0; i < menuOffsets.length; i++) {
			menuOffsets[i] = 0;
		}
	}

	public boolean isFirstPage() {
		return menuDepth < 0 || menuOffsets[menuDepth << 3] == 0;
	}

	public boolean isLastPage() {
		int offset = menuDepth << 3;
		return menuDepth < 0 || menuOffsets[offset] + menuOffsets[offset + 1] >= menuOffsets[offset + 4];
	}

	public void nextPage() {
		int offset = menuDepth << 3;
		menuOffsets[offset] = (short) (menuOffsets[offset] + menuOffsets[offset + 1]);
	}

	public int getFirstLine() {
		return menuDepth < 0 ? 0 : menuOffsets[menuDepth << 3];
	}

	public int getVisibleLines() {
		return menuDepth < 0 ? 99 : menuOffsets[(menuDepth << 3) + 1];
	}

	// TEXTS

	/**
	 * Reads the text file of a set: line n is text n, and the two characters \n stand for a line
	 * break.
	 */
	public char[][] loadTexts(int set) {
		String all = new String(ImageFont.loadBytes("/text" + set + ".txt"));
		Vector lines = new Vector();
		int start = 0;
		for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start = end + 1)) {
			lines.addElement(all.substring(start, end));
		}
		char[][] table = new char[lines.size()][];
		for (int i = 0; i < table.length; i++) {
			StringBuffer text = new StringBuffer((String) lines.elementAt(i));
			for (int j = text.length() - 2; j >= 0; j--) {
				if (text.charAt(j) == '\\' && text.charAt(j + 1) == 'n') {
					text.deleteCharAt(j + 1);
					text.setCharAt(j, '\n');
				}
			}
			table[i] = text.toString().toCharArray();
		}
		texts[set] = table;
		return table;
	}

	public char[] getText(int id, char[][] table, int set) {
		if (table == null) {
			table = texts[set];
		}
		if (id < 0 || table == null || id >= table.length) {
			return new char[0];
		}
		return table[id];
	}

	public char[][] getStage() {
		return texts[1];
	}

	public char[][] getTextSet() {
		return getMenuLabels();
	}

	/**
	 * Puts values in for %0, %1 ... and breaks the text into lines no wider than width, at spaces
	 * where it can and at every \n.
	 */
	public static char[][] wrapText(ImageFont font, char[] text, int width, char[][] values) {
		StringBuffer full = new StringBuffer();
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '%' && i + 1 < text.length && values != null && text[i + 1] - '0' >= 0
					&& text[i + 1] - '0' < values.length && values[text[i + 1] - '0'] != null) {
				full.append(values[text[++i] - '0']);
			} else {
				full.append(text[i]);
			}
		}
		char[] chars = full.toString().toCharArray();
		Vector lines = new Vector();
		int start = 0;
		while (start <= chars.length) {
			int end = start;
			int lastSpace = -1;
			while (end < chars.length && chars[end] != '\n') {
				if (chars[end] == ' ') {
					lastSpace = end;
				}
				if (font.stringWidth(copy(chars, start, end + 1), end + 1 - start) > width && end > start) {
					break;
				}
				end++;
			}
			if (end < chars.length && chars[end] != '\n' && lastSpace > start) {
				end = lastSpace;
			}
			lines.addElement(copy(chars, start, end));
			start = end + 1;
			if (end < chars.length && chars[end] != '\n' && chars[end] != ' ') {
				start = end;
			}
			if (end >= chars.length) {
				break;
			}
		}
		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	private static char[] copy(char[] chars, int start, int end) {
		char[] part = new char[end - start];
		System.arraycopy(chars, start, part, 0, part.length);
		return part;
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean storeSettings(int ignored) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeSettings(new DataOutputStream(bytes));
		return writeRecord("b", bytes.toByteArray());
	}

	public boolean writeSaveData(int ignored) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		saveRecord(new DataOutputStream(bytes));
		return writeRecord("a", bytes.toByteArray());
	}

	// multi-tap: the key of the letter at the cursor (cursorIndex is its place in keyChars[tapKey],
	// -1 once it is kept), the time since that press, and the cursor's blink time
	private int tapKey;
	private int tapTime;
	private int blinkTime;
	private boolean entryChanged;

	/** The cursor shows after the text while no letter waits for another press. */
	public boolean isEditing() {
		return cursorIndex < 0 && userInput.length < inputMaxLength;
	}

	public void deleteChar() {
		userInput = copy(userInput, 0, Math.max(userInput.length - 1, 0));
		cursorIndex = -1;
		entryChanged = true;
	}

	public void deletePasswordChar() {
		passwordInput = copy(passwordInput, 0, Math.max(passwordInput.length - 1, 0));
		cursorIndex = -1;
		entryChanged = true;
	}

	// nothing in this version sets a reset: the title always leads to the main menu
	public boolean resetPending() {
		return false;
	}

	/** A keypad key (0-11) in a text entry menu; menu 26 types the password. */
	private void typeKey(int key) {
		char[] text = currentMenu == 26 ? passwordInput : userInput;
		char[] chars = keyChars[key];
		if (cursorIndex >= 0 && key == tapKey && tapTime < 1000) {
			cursorIndex = (cursorIndex + 1) % chars.length;
			text = copy(text, 0, text.length);
		} else if (chars != null && text.length < inputMaxLength) {
			cursorIndex = 0;
			char[] longer = new char[text.length + 1];
			System.arraycopy(text, 0, longer, 0, text.length);
			text = longer;
		} else {
			cursorIndex = -1;
			entryChanged = true;
			return;
		}
		text[text.length - 1] = chars[cursorIndex];
		if (currentMenu == 26) {
			passwordInput = text;
		} else {
			userInput = text;
		}
		tapKey = key;
		tapTime = 0;
		entryChanged = true;
	}

	/** Each menu frame: keeps a waiting letter after a second, blinks the cursor, redraws the entry. */
	private void updateEntry(int elapsed) {
		tapTime += elapsed;
		if (cursorIndex >= 0 && tapTime >= 1000) {
			cursorIndex = -1;
			entryChanged = true;
		}
		if (currentMenu != 19 && currentMenu != 25 && currentMenu != 26) {
			return;
		}
		blinkTime += elapsed;
		if (blinkTime >= 500) {
			blinkTime = 0;
			cursorVisible = !cursorVisible;
			entryChanged = true;
		}
		if (entryChanged) {
			entryChanged = false;
			refreshMenu();
		}
	}

	// SOUND

	// the player of slot currentSound, null when none
	Player soundPlayer;

	public void setSoundEnabled(boolean on) {
		soundEnabled = on;
		if (!on) {
			stopSound();
		}
	}

	public void loadSound(String path, String mime, int slot) {
		soundData[slot] = ImageFont.loadBytes(path);
		soundTypes[slot] = mime;
	}

	public void releaseSounds() {
		stopSound();
	}

	public void playSound(int slot, int loops) {
		synchronized (soundLock) {
			if (slot != currentSound || soundPlayer.getState() == Player.CLOSED) {
				prepareSound(slot, loops);
			}
			try {
				soundPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public void prepareSound(int slot, int loops) {
		synchronized (soundLock) {
			stopSound();
			try {
				soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), soundTypes[slot]);
				soundPlayer.realize();
				soundPlayer.prefetch();
				if (loops != 0) {
					soundPlayer.setLoopCount(loops);
				}
				currentSound = slot;
			} catch (Exception e) {
				soundPlayer = null;
			}
		}
	}

	// also before boot event 3 has made soundLock: then there is no player
	public void stopSound() {
		if (soundPlayer != null) {
			synchronized (soundLock) {
				soundPlayer.close();
				soundPlayer = null;
				currentSound = -1;
			}
		}
	}

	private RequestQueue server;
	// Board's listener posts the results as events; pollServer takes them on the loop thread
	private Board results;
	private boolean skipLogin;
	private int requestId = -1;
	private char[] responseText;
	private int responseCode;
	private Board scoreResult;

	protected abstract int getSubMenu();

	/** On when the JAD names the server (Online-Server, e.g. http://localhost:8765/). */
	public boolean isOnlineEnabled() {
		return BaseMidlet.instance.getAppProperty("Online-Server") != null;
	}

	/** The JAD's Online-Carrier: SPR, NXT, CNG, IPC or none. */
	public String getCarrier() {
		String carrier = BaseMidlet.instance.getAppProperty("Online-Carrier");
		return carrier == null ? "" : carrier;
	}

	public RequestQueue getServer() {
		if (server == null) {
			server = new RequestQueue();
		}
		return server;
	}

	public ResultListener getServerListener() {
		if (results == null) {
			results = new Board();
		}
		return results;
	}

	/**
	 * Hands each result to the handler of the request the waiting menu 22 shows; results that
	 * come after a Cancel find no waiting menu and are dropped.
	 */
	private void pollServer() {
		if (results == null) {
			return;
		}
		Object[] event;
		synchronized (results.events) {
			if (results.events.isEmpty()) {
				return;
			}
			event = (Object[]) results.events.elementAt(0);
			results.events.removeElementAt(0);
		}
		int code = ((Integer) event[0]).intValue();
		int id = ((Integer) event[1]).intValue();
		if (code == 0) {
			setSessionId(-1);
		} else if (code == 1) {
			setSessionId(((Integer) event[2]).intValue());
		}
		int action = currentMenu != 22 ? -1 : getSubMenu();
		if (action == 23 && code == 5) {
			setAccountName(((String) event[2]).toCharArray());
			onStatusResponse(1);
		} else if (action == 23 && code == 6) {
			onStatusResponse(((Integer) event[2]).intValue());
		} else if ((action == 25 || action == 26) && code == 11) {
			setAccountName(((String) event[2]).toCharArray());
			onLoginResponse(1, (String) event[3], id);
		} else if ((action == 25 || action == 26) && code == 12) {
			onLoginResponse(((Integer) event[3]).intValue(), (String) event[2], id);
		} else if (action == 30 && (code == 7 || code == 8)) {
			onRatingResponse(code == 7 ? 1 : 0);
		} else if (action == 34 && code == 3) {
			scoreResult = (Board) event[2];
			onListResponse(1, scoreResult.x);
		} else if (action == 34 && code == 4) {
			onListResponse(0, 0);
		} else if (action == 3 && code == 9) {
			Vector names = (Vector) event[2];
			infoLines.removeAllElements();
			for (int i = 0; i < names.size(); i++) {
				infoLines.addElement(names.elementAt(i));
			}
			onMessageResponse(names.size());
		} else if (action == 3 && code == 10) {
			onMessageResponse(-1);
		} else if (action == 42 && id == requestId && (code == 1 || code == 2)) {
			onSubmitResponse(code == 1 ? 0 : -1);
		}
	}

	public char[] getAccountName() {
		return ImageFont.account.toCharArray();
	}

	public void setAccountName(char[] name) {
		ImageFont.account = name == null ? "" : new String(name);
	}

	public int getSessionId() {
		return ImageFont.session;
	}

	public void setSessionId(int id) {
		ImageFont.session = id;
	}

	public void setRequestId(int id) {
		requestId = id;
	}

	public void setSkipLogin(boolean skip) {
		skipLogin = skip;
	}

	public void resetAccount() {
		setAccountName(null);
		setSessionId(-1);
	}

	public boolean isGuest() {
		return skipLogin || ImageFont.account.length() == 0;
	}

	public void cancelRequest() {
		requestId = -1;
	}

	public char[] getResponseText() {
		return responseText;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Board getScoreResult() {
		return scoreResult;
	}

	/** A guest's score goes under the name typed for the game. */
	public void uploadScore(int score) {
		String name = isGuest() ? new String(getPlayerName()) : ImageFont.account;
		setRequestId(getServer().requestSave(score, name, getServerListener()));
	}

	/** 1: the server knows this phone's account (23); 0: log in (24); below 0: no service (28). */
	public void onStatusResponse(int code) {
		showMenu(code > 0 ? 23 : code == 0 ? 24 : 28);
	}

	/** Updates: 37 lists them, 36 says there are none, 38 that the server did not answer. */
	public void onMessageResponse(int code) {
		showMenu(code > 0 ? 37 : code == 0 ? 36 : 38);
	}

	public void onListResponse(int code, int count) {
		showMenu(code > 0 ? 34 : 33);
	}

	/** 29 shows the server's welcome, 27 its refusal. */
	public void onLoginResponse(int code, String text, int id) {
		responseCode = code;
		responseText = text == null ? null : text.toCharArray();
		showMenu(code > 0 ? 29 : 27);
	}

	public void onRatingResponse(int code) {
		showMenu(code > 0 ? 31 : 32);
	}

	public void onSubmitResponse(int code) {
		responseText = null;
		showMenu(code >= 0 ? 43 : 44);
	}

	public void onFailure(int requestId) {
	}

	public void onEmpty(int requestId) {
	}

	public void onNotFound(int requestId) {
	}

	public void onNoData(int requestId) {
	}

	public void onCount(int requestId, int count) {
	}

	public void onNicknameFailed(int requestId, int code) {
	}

	public void onBuilt(int requestId, int code, String message) {
	}

	public void onSaved(int requestId, int code, String message) {
	}

	public void onNickname(int requestId, String nickname) {
	}

	public void onStream(int requestId, Board stream, String tag, int pos) {
	}

	public void onList(int requestId, Vector items) {
	}

	public void onPair(int requestId, String first, String second) {
	}

	public void onTextResult(int requestId, String message, int code) {
	}

	// GAME

	private SpriteRenderer renderer;
	// model point and its screen projection, for wheel.transformChild
	private Board source = new Board(0, 0, 0);
	private Board projected = new Board(0, 0, 0);
	private int animTime;
	private int fromX;
	private int fromY;
	private int fallLayer;

	public void loadResources(int event) {
		if (renderer == null) {
			SpriteRenderer.loadTables();
			SpriteRenderer.cursorSprite = new Board("/blocks.png");
			SpriteRenderer.baseSprite = new Board("/hand.png");
			SpriteRenderer.alternateSprite = new Board("/hand2.png");
			SpriteRenderer.overlaySprites = new Board[4];
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.overlaySprites[i] = new Board("/mark" + (i + 1) + ".png");
			}
			SpriteRenderer.backdropSprite = new Board("/backdrop.png");
			SpriteRenderer.panelSprite = new Board("/panel.png");
			SpriteRenderer.frameSprite = new Board("/icons.png");
			Board.emptySegment = new Board(false);
			board = new Board(this);
			board.segments = new Board[55];
			board.children = new Board[54];
			board.weights = new int[3];
			for (int i = 0; i < 55; i++) {
				Board segment = new Board(true, true);
				segment.children = new Board[3];
				segment.flags = new boolean[3];
				segment.phase = i;
				board.segments[i] = segment;
				if (i < 54) {
					board.children[i] = new Board(false);
				}
			}
			wheel = new Board(this);
			wheel.angles = new int[3];
			wheel.sines = new int[3];
			wheel.cosines = new int[3];
			wheel.altSines = new int[3];
			wheel.altCosines = new int[3];
			wheel.offsets = new int[3];
			wheel.weights = new int[3];
			wheel.savedAngles = new int[3];
			scroller = new Board(this);
			renderer = new SpriteRenderer();
			renderer.canvas = this;
			renderer.activeSprite = wheel;
			renderer.slotOrder = new int[3];
			renderer.showUnits = true;
		}
	}

	public void unloadResources() {
		renderer = null;
	}

	public void startGame() {
		playerName = getPlayerName();
		int world = levelThemes[currentLevel];
		board.resetAll();
		for (int i = 0; i < 54; i++) {
			board.children[i].reset();
		}
		board.allocateBuffers(world);
		scroller.allocateBuffers(world);
		board.rate = 0;
		board.y = 0;
		board.childCount = 0;
		board.loadPattern(currentLevel);
		// 16 frames turn a block half round, 11.25 degrees each; the two parities start at frames 3
		// and 11, a quarter turn apart, seen 20 degrees from above
		wheel.initialize(0, 0, 20 << 16, 737280, 737280, 0);
		wheel.advanceSegment(0, 3);
		wheel.advanceSegment(1, 11);
		wheel.stepPhases(0);
		viewTop = 0;
		viewHeight = 160;
		selectedUnit = board.length >> 1;
		selectedSlot = 1;
		currentPlayer = 0;
		pose = 2;
		facing = 0;
		state = 3;
		leftCommand = null;
		rightCommand = null;
		layout();
		beginTurn();
		startTutorial();
	}

	public void updateGame(int elapsed) {
		for (int i = 0; i < frameKeyCount; i++) {
			if (frameKeys[i] == 22) {
				pauseGame();
				break;
			}
			if (currentPlayer == 0 && turnReady) {
				sendKey(frameKeys[i]);
			}
		}
		frameKeyCount = 0;
		updateTutorial(elapsed);
		animTime += elapsed;
		if (state == 8) {
			if (animTime >= 400) {
				place();
			} else {
				placeAt(board.type, board.minBound, projected);
				board.pending.setPosition(fromX + (projected.x - fromX) * animTime / 400, fromY + (projected.y - fromY) * animTime / 400);
			}
		} else if (state == 19) {
			int dir = cursorX < getWidth() >> 1 ? -1 : 1;
			for (int u = fallLayer; u < board.length; u++) {
				for (int i = 0; i < 3; i++) {
					Board block = board.segments[u].children[i];
					if (!block.isLeaf()) {
						block.setPosition(block.x + dir * (u - fallLayer + 1) * elapsed / 60, block.y + (u - fallLayer + 2) * animTime * elapsed / 20000);
					}
				}
			}
			if (animTime >= 1500) {
				endFall();
			}
		} else if (state == 17 || state == 3 && currentPlayer == 1) {
			updateComputer(elapsed);
		}
	}

	public void paintGame(Graphics g) {
		if (renderer != null) {
			renderer.paint(g);
		}
	}

	public void releaseLevel() {
		state = 0;
	}

	public void clearLevel() {
		if (board != null) {
			board.resetAll();
		}
	}

	public boolean isBusy() {
		return state == 8 || state == 19;
	}

	/**
	 * One key of the player on turn: up/down (2/8) move the cursor a layer, left/right (4/6) to the
	 * next block of the layer, 1/3 turn the view a quarter, fire (5) pulls. During a move or the fall any key ends it at once.
	 */
	public void sendKey(int key) {
		if (state == 8) {
			place();
			return;
		}
		if (state == 19) {
			endFall();
			return;
		}
		if (state != 3) {
			return;
		}
		key = key == 2 ? 15 : key == 8 ? 16 : key == 4 ? 17 : key == 6 ? 18 : key == 5 ? 14 : key;
		Board[] layer = board.segments[selectedUnit].children;
		if (key == 15 || key == 16) {
			selectedUnit = (selectedUnit + (key == 15 ? 1 : board.length - 1)) % board.length;
			// the cursor stays on a block: every layer holds one
			while (board.segments[selectedUnit].children[selectedSlot].isLeaf()) {
				selectedSlot = (selectedSlot + 1) % 3;
			}
		} else if (key == 17 || key == 18) {
			int d = key == 17 ? -1 : 1;
			for (int s = selectedSlot + d; s >= 0 && s < 3; s += d) {
				if (!layer[s].isLeaf()) {
					selectedSlot = s;
					break;
				}
			}
		} else if (key == 1 || key == 3) {
			wheel.advanceSegment(0, key == 1 ? -8 : 8);
			wheel.advanceSegment(1, key == 1 ? -8 : 8);
			layout();
		} else if (key == 14 && selectedUnit < board.length - 1 && board.canPlace(selectedUnit, selectedSlot)
				&& board.isMovable(selectedUnit, selectedSlot, false)) {
			Board block = board.segments[selectedUnit].children[selectedSlot];
			board.placeSegment(selectedUnit, selectedSlot, block.x, block.y);
			if (!board.isWithinBounds()) {
				fall(selectedUnit);
				return;
			}
			fromX = block.x;
			fromY = block.y;
			animTime = 0;
			facing = 2;
			state = 8;
		}
		moveCursor();
	}

	/** Puts the carried block on top, ends the turn, and gives it to the other player. */
	private void place() {
		Board top = board.segments[board.type];
		top.attachChild(board.pending, board.minBound);
		if (board.type == board.length) {
			board.length++;
		}
		top.recalcTotals();
		board.propagateHeights(board.length - 1);
		board.propagateWeights(board.length - 1);
		board.recomputeAngles(board.length - 1);
		board.pending = null;
		facing = 0;
		state = 3;
		layout();
		if (!board.isWithinBounds()) {
			fall(board.length - 1);
			return;
		}
		// the turn passes when the score has risen (postEvent)
		scorePull(selectedUnit);
		// the computer, next after the person, takes no block of the two top layers (collectCandidates)
		for (int u = 0; u < board.length - 2 + currentPlayer; u++) {
			for (int i = 0; i < 3; i++) {
				if (board.canPlace(u, i) && board.isMovable(u, i, false)) {
					return;
				}
			}
		}
		// the next player, left with no block that may be taken, brings the tower down
		currentPlayer ^= 1;
		fall(0);
	}

	private void fall(int layer) {
		if (soundEnabled) {
			playSound(2, 0);
		}
		fallLayer = layer;
		animTime = 0;
		board.pending = null;
		state = 19;
	}

	private void endFall() {
		state = 2;
		roundOver();
	}

	private void moveCursor() {
		wheel.setDirection(wheel.offsets[selectedUnit & 1]);
		placeAt(selectedUnit, selectedSlot, projected);
		cursorX = projected.x;
		cursorY = projected.y;
	}

	/** Sets every block's screen position, and the base line so that the top stays in view. */
	private void layout() {
		board.phase = Math.max(140, 30 + board.length * 6);
		for (int u = 0; u < board.length; u++) {
			for (int i = 0; i < 3; i++) {
				if (!board.segments[u].children[i].isLeaf()) {
					placeAt(u, i, board.segments[u].children[i]);
				}
			}
		}
		moveCursor();
	}

	/**
	 * The position the renderer draws a block of this layer and slot from: slots 10 units apart
	 * across the layer, layers 6 high, turned and tilted by the wheel.
	 */
	private void placeAt(int layer, int slot, Board block) {
		int frame = wheel.offsets[layer & 1];
		source.setDimensions((slot - 1) * 10 << 16, -layer * 6 << 16, 0);
		wheel.transformChild(layer & 1, source, source);
		block.setPosition((source.period >> 16) - (SpriteRenderer.srcW[frame] >> 1) + 20 - SpriteRenderer.cellOffsetX[frame],
				(source.phase >> 16) - (SpriteRenderer.srcH[frame] >> 1) + 12 - SpriteRenderer.cellOffsetY[frame]);
	}

	public boolean isReplay() {
		return false;
	}

	public boolean isLocked() {
		return currentPlayer == 1;
	}

	public int getScreen() {
		return 1;
	}

	public char[] getTitle(boolean b) {
		return (new String(getText(188, null, 1)) + " " + currentLevel).toCharArray();
	}

	// where the win bonus rises, the game state the score popup returns to, the person's pulls in
	// this level
	private Board label = new Board(0, 0, 0);
	private int popupReturn;
	private int blocks;

	{
		players[1].candidates = new int[2][3 * 54];
		players[1].weights = new int[7];
	}

	protected abstract void insertScore(char[] name, int score);

	private void setStats() {
		ComputerPlayer p = players[0];
		statValues[0] = Integer.toString(currentLevel).toCharArray();
		statValues[1] = Integer.toString(blocks).toCharArray();
		statValues[2] = Integer.toString(board.length).toCharArray();
		statValues[3] = Integer.toString(p.scoreStep).toCharArray();
		statValues[4] = Integer.toString(p.score).toCharArray();
		blocks = 0;
	}

	/** A new turn of currentPlayer begins. */
	void beginTurn() {
		if (currentPlayer == 1) {
			players[1].play(true);
		}
	}

	/**
	 * Each frame of the computer's turn and of a score popup. The computer sends one key every
	 * speed frames: it walks the cursor to the chosen block and tries it, then pulls it or chooses
	 * another.
	 */
	void updateComputer(int elapsed) {
		ComputerPlayer p = players[1];
		if (state == 17) {
			players[currentPlayer].tick(false);
			return;
		}
		if (--p.pace > 0) {
			return;
		}
		p.pace = p.speed;
		int key = p.evaluateSide();
		if (key == -1) {
			if (selectedSlot != p.boardY) {
				key = selectedSlot < p.boardY ? 18 : 17;
			} else if (p.tryPlace(p.phase, MenuScreen.randomInt(100))) {
				key = 14;
			} else {
				p.play(false);
				return;
			}
		}
		sendKey(key);
	}

	/** currentPlayer pulled a block from this layer and put it on top. */
	void scorePull(int layer) {
		if (currentPlayer == 0) {
			blocks++;
		}
		// the popup rises from the block put on top
		board.pending = board.segments[board.type].children[board.minBound];
		players[currentPlayer].awardPoints(layer, 0, false);
		board.pending = null;
	}

	/** The tower fell in currentPlayer's turn. */
	void roundOver() {
		ComputerPlayer p = players[0];
		if (currentPlayer == 1) {
			// the person wins: a bonus by the tower's height rises, and event 9 ends the level
			currentPlayer = 0;
			label.setPosition(64, 80);
			board.pending = label;
			p.awardPoints(0, 0, true);
			board.pending = null;
			p.scoreStep += p.lastGain;
			return;
		}
		if (infiniteLives) {
			replaceState(17);
			return;
		}
		gameWon = false;
		setStats();
		if (challengeMode) {
			replaceState(15);
			return;
		}
		insertScore(playerName, p.score);
		replaceState(4);
	}

	public void postEvent(int event) {
		if (event == 17) {
			popupReturn = state;
			state = 17;
		} else if (event == 9) {
			state = popupReturn;
			completeLevel();
		} else if (event == 8 || event == 15) {
			state = popupReturn;
			currentPlayer ^= 1;
			beginTurn();
		}
	}

	public void resetProgress(boolean b) {
		players[0].score = 0;
		players[0].scoreStep = 0;
		blocks = 0;
	}

	/** Saves the level and loads it behind the loading screen of state 17. */
	public void startLevel(int level) {
		currentLevel = level;
		saveGame(-1);
		skipLevel = true;
		replaceState(17);
	}

	/** Ends a won level with the results menu 49, or at once after the cheat that skips it. */
	public void completeLevel() {
		if (currentLevel == 18) {
			insertScore(playerName, players[0].score);
		}
		if (skipLevel) {
			startLevel(currentLevel + 1);
			return;
		}
		gameWon = true;
		// beating a level unlocks the achievement of that number, if menu 48 has one
		if (currentLevel < unlocked.length && !unlocked[currentLevel]) {
			unlock(currentLevel);
		}
		setStats();
		replaceState(15);
		players[0].scoreStep = 0;
		if (currentLevel != 20) {
			currentLevel++;
			saveGame(-1);
		}
	}

	/** After a lost round with lives to spare, the level starts again. */
	public void continueLevel() {
		replaceState(8);
		startGame();
	}

	// the achievement shown and until when; the tutorial step's text lines
	private int unlockShown = -1;
	private long unlockUntil;
	private char[][] slotLines;

	protected abstract GameState buildAltMenu(int id, int backMenu);

	public void pauseGame() {
		pushState(7);
	}

	public void resumeLevel() {
		leftCommand = null;
		rightCommand = null;
	}

	/** The pause menu 39 and its help menus 41 and 12 to 14. */
	public GameState buildGameMenu(int menuId) {
		if (menuId != 39) {
			return buildAltMenu(menuId, menuId == 41 ? 39 : 41);
		}
		addMenu(39, -2, getText(7, null, 0), -2, -1, getCommandSelect(), getCommandBack());
		if (continueGame) {
			addItem(39, 0, getText(60, null, 1), null, -1);
		}
		addItem(39, 1, getText(soundEnabled ? 27 : 28, null, 0), null, -1);
		addItem(39, 2, getText(25, null, 0), null, 41);
		addItem(39, 3, getText(72, null, 1), null, -1);
		return finishMenu();
	}

	public void onGameMenuItem(GameState menu, int menuId) {
		int selected = menu.getSelectedId();
		if (menuId != 39) {
			return;
		}
		if (selected == 0) {
			popState();
		} else if (selected == 1) {
			setSoundEnabled(!soundEnabled);
			storeSettings(-1);
			showMenu(39);
		} else if (selected == 3) {
			// back in the state below first, so the state stack does not grow
			popState();
			replaceState(3);
		}
	}

	public void onGameCommand(int menuId, Object command) {
		if (menuId == 39 && command == getCommandBack()) {
			popState();
		} else if (menuId >= 12 && menuId <= 14 && !isLastPage()) {
			nextPage();
		}
	}

	public void unlock(int index) {
		unlocked[index] = true;
		unlockShown = index;
		unlockUntil = System.currentTimeMillis() + 2000;
		menuOpen = true;
	}

	/** At the start of a round: level 0 plays the tutorial, and the person's keys wait for its end. */
	void startTutorial() {
		int h = SpriteRenderer.panelSprite == null ? 0 : SpriteRenderer.panelSprite.image.getHeight();
		// the banner, drawn from half its height below the middle of the box, ends on the soft-key line
		boxHeight = 3 * h + 2 * getFont().getHeight();
		hidden = true;
		turnReady = currentLevel != 0;
		tutorial.start(!turnReady);
	}

	/**
	 * Each frame of play: on the person's turn a key step shows its key and then sends it, a 31 waits
	 * a second, and a text waits three seconds or for fire.
	 */
	void updateTutorial(int elapsed) {
		if (!tutorial.active || currentPlayer != 0 || state != 3) {
			return;
		}
		tutorial.frames++;
		if (tutorial.kind == 32 ? tutorial.frames < 8 : tutorial.opcode == 31
				? System.currentTimeMillis() - tutorial.startTime < 1000 : tutorial.frames < 33 && !isKeyDown(14)) {
			return;
		}
		tutorial.frames = 0;
		if (tutorial.kind == 32) {
			sendKey(tutorial.opcode);
		}
		tutorial.resume();
	}

	/** Step n of the tutorial shows game text 189 + n. */
	public void showSlot(int slot) {
		slotLines = wrapText(getFont(), getText(189 + slot, null, 1), 124, null);
		hidden = false;
		menuOpen = true;
	}

	public void onAnimationEnd() {
		hidden = true;
		menuOpen = unlockShown >= 0;
	}

	/** Over the game: the tutorial's text at the top, and the achievement just unlocked with text 29. */
	public void paintMenu(Graphics g) {
		ImageFont font = getFont();
		if (tutorial.active && !hidden) {
			g.setColor(0);
			g.fillRect(0, 0, 128, slotLines.length * font.getHeight() + 4);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < slotLines.length; i++) {
				font.drawChars(g, slotLines[i], slotLines[i].length, 64, 2 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (unlockShown >= 0) {
			char[] name = getText(80, null, 1);
			for (int i = 0; i < MenuScreen.achievementSlots.length; i++) {
				if (MenuScreen.achievementSlots[i] == unlockShown) {
					name = getText(81 + i, null, 1);
				}
			}
			char[] status = getText(29, null, 0);
			int h = font.getHeight();
			g.setColor(0);
			g.fillRect(4, 60, 120, 2 * h + 6);
			g.setColor(0xFFFFFF);
			g.drawRect(4, 60, 119, 2 * h + 5);
			font.drawChars(g, name, name.length, 64, 63, Graphics.TOP | Graphics.HCENTER);
			font.drawChars(g, status, status.length, 64, 63 + h, Graphics.TOP | Graphics.HCENTER);
			if (System.currentTimeMillis() > unlockUntil) {
				unlockShown = -1;
			}
		}
		menuOpen = unlockShown >= 0 || tutorial.active && !hidden;
	}
}
