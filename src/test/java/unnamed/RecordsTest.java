/*
 * Drives the game through the emulator to check what outlives a restart: options, the game record,
 * the typed name, the score table, and the save on exit. The tests run in name order and share
 * stored data and the static screen, so each starts where the last one left off. For example, the
 * name typed in b is checked in c and d, and d starts from the main menu that c ends on. restart
 * tears down the MIDlet, runs optional code while none is alive, then relaunches it and points
 * every helper at the new instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Settings, the game record, name entry, the score table, pause and exit; restarts keep the memory RMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

	/**
	 * Lambdas read this field rather than a captured local, so after restart they see the new
	 * MIDlet's screen.
	 */
	static MenuScreen screen;

	@BeforeClass
	public static void boot() throws Exception {
		screen = Emulator.start();
		Emulator.waitForMenu(1);
	}

	/** The host destroys the MIDlet and the emulator's launcher starts it again, in this JVM. */
	static void restart(Runnable between) throws Exception {
		// Kept so the wait below can tell the relaunched MIDlet from the destroyed one.
		final MIDlet old = Emulator.midlet;
		MIDletBridge.getMIDletAccess(old).destroyApp(true);
		// a phone starts a fresh VM, so statics begin at their defaults
		BaseScreen.extraOptionEnabled = false;
		// Runs while no MIDlet is alive, so it can rewrite stored records before the next instance
		// reads them.
		if (between != null) {
			between.run();
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Emulator.waitFor("the new MIDlet", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			return m != old && m instanceof BaseMidlet && Display.getDisplay(m).getCurrent() instanceof MenuScreen;
		});
		// Both Emulator's fields and this class's field are updated; otherwise key helpers would
		// drive the destroyed instance.
		Emulator.midlet = MIDletBridge.getCurrentMIDlet();
		screen = Emulator.screen = (MenuScreen) Display.getDisplay(Emulator.midlet).getCurrent();
		Emulator.waitForMenu(1);
	}

	static void toMainMenu() throws Exception {
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
	}

	/**
	 * The first column of a menu item holds its text, such as a score row "6 bdd".
	 */
	static String row(int i) {
		return new String(screen.activeMenu.getItems()[i][0]);
	}

	static void key(int digit) throws Exception {
		screen.keyPressed(Canvas.KEY_NUM0 + digit);
		screen.keyReleased(Canvas.KEY_NUM0 + digit);
		// The pause keeps presses far enough apart to be handled one at a time, yet close enough
		// to count as repeated taps.
		Thread.sleep(150);
	}

	@Test
	public void a_settingsSurviveARestartUnlessAnotherVersionWroteThem() throws Exception {
		Emulator.leftSoft();
		Emulator.waitForMenu(3);
		Emulator.fire();
		Emulator.waitForMenu(5);
		Emulator.choose(5);
		Emulator.waitForMenu(6);
		// Option 5 toggles a static flag, which is why restart resets it to mimic a fresh VM.
		Emulator.choose(5);
		Emulator.waitFor("the extra option", () -> BaseScreen.extraOptionEnabled);
		restart(null);
		assertTrue(screen.soundEnabled);
		assertTrue(BaseScreen.extraOptionEnabled);
		// The record is rewritten with a different version string and both flags set to true. Both
		// read back false, so the game ignores data from another version and falls back to
		// defaults.
		restart(() -> {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF("0.9.0");
				out.writeBoolean(true);
				out.writeBoolean(true);
				out.writeInt(0);
				RecordStore store = RecordStore.openRecordStore("b", false);
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
				store.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertFalse(screen.soundEnabled);
		assertFalse(BaseScreen.extraOptionEnabled);
	}

	@Test
	public void b_nameEntryTypesByMultiTap() throws Exception {
		toMainMenu();
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		// With an empty name, the left soft key stays on menu 19.
		Emulator.leftSoft();
		assertEquals(19, screen.currentMenu);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
		Emulator.choose(2);
		Emulator.waitForMenu(19);
		key(2);
		key(2);
		key(3);
		// A long pause ends the letter, so the next press of 3 starts a new d.
		Thread.sleep(1200);
		key(3);
		// Five taps of 4 wrap back round to g, as the expected "bddg" shows.
		for (int i = 0; i < 5; i++) {
			key(4);
		}
		Thread.sleep(300);
		assertEquals("bddg", new String(screen.userInput));
		// The right soft key deletes the last letter while editing.
		Emulator.rightSoft();
		assertEquals("bdd", new String(screen.userInput));
		Thread.sleep(1100);
		assertTrue(screen.isEditing());
		boolean shown = screen.cursorVisible;
		Emulator.waitFor("the cursor to blink", () -> screen.cursorVisible != shown);
		// The extra character in row 1 is the cursor.
		Emulator.waitFor("the cursor in the row", () -> row(1).startsWith("bdd") && row(1).length() == 4);
		Emulator.leftSoft();
		Emulator.waitForMenu(45);
		assertEquals("bdd", new String(screen.getPlayerName()));
	}

	@Test
	public void c_gameRecordSurvivesAnExitDuringLoading() throws Exception {
		Emulator.rightSoft();
		Emulator.waitFor("the loading", () -> screen.currentState() >= 8 && screen.currentState() <= 11);
		// These are set while loading, so the restart checks that the record is saved even when
		// the game exits mid-load.
		screen.checkpoint = 3;
		screen.unlocked[4] = true;
		restart(null);
		toMainMenu();
		assertEquals("bdd", new String(screen.getPlayerName()));
		assertEquals(1, screen.currentLevel);
		assertEquals(3, screen.checkpoint);
		assertTrue(screen.unlocked[4]);
		assertEquals(0, screen.activeMenu.getSelectedId());
	}

	@Test
	public void d_scoreTablePagesTiesDoNotDisplaceAndAPlayerKeepsOneRow() throws Exception {
		screen.insertScore("bdd".toCharArray(), 50450);
		// The table shows ten rows. The score 50450 ranks sixth, so a page holds fewer than ten
		// lines and one left soft press reaches the last page.
		Emulator.choose(9);
		Emulator.waitForMenu(9);
		assertEquals(10, screen.activeMenu.getItems().length);
		assertEquals("5 Echo", row(4));
		assertEquals("6 bdd", row(5));
		assertEquals("10 Iris", row(9));
		assertFalse(screen.isLastPage());
		int first = screen.getVisibleLines();
		assertTrue(first < 10);
		Emulator.leftSoft();
		assertTrue(screen.isLastPage());
		assertEquals(first, screen.getFirstLine());
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
		restart(null);
		toMainMenu();
		Emulator.choose(9);
		Emulator.waitForMenu(9);
		assertEquals("6 bdd", row(5));
		// a lower score of the same player moves their row down; the rows between move up
		screen.insertScore("bdd".toCharArray(), 25000);
		Emulator.rightSoft();
		Emulator.waitForMenu(5);
		Emulator.choose(9);
		Emulator.waitForMenu(9);
		assertEquals("6 Flint", row(5));
		assertEquals("9 bdd", row(8));
		// Row ten stays the same, so the player's old row was moved rather than duplicated.
		assertEquals("10 Iris", row(9));
	}

	@Test
	public void e_pauseOnTheTitleAndOneSaveOnDestroy() throws Exception {
		restart(null);
		Emulator.rightSoft();
		Emulator.waitForMenu(3);
		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		Emulator.waitFor("the pause screen", () -> screen.currentState() == 14 && screen.currentMenu == 2);
		Emulator.fire();
		Emulator.waitFor("the title again", () -> screen.currentState() == 5 && screen.currentMenu == 3);
		int version = version("a");
		// getVersion grows with each change to the store, so a rise of exactly one means a single
		// write on destroy.
		MIDletBridge.getMIDletAccess(Emulator.midlet).destroyApp(true);
		assertEquals(version + 1, version("a"));
	}

	static int version(String name) throws Exception {
		// Passing false opens an existing store without creating one.
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getVersion();
		} finally {
			store.closeRecordStore();
		}
	}
}
