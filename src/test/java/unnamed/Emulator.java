package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, as a phone starts it from its JAD,
 * and presses its keys. One MIDlet a JVM: surefire forks a JVM for each test class.
 */
final class Emulator {

	static MIDlet midlet;
	static MenuScreen screen;

	/** extra: more JAD lines, "Name: value". */
	static MenuScreen start(String... extra) throws Exception {
		File jad = File.createTempFile("tower", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Tower\nMIDlet-Vendor: Tower Team\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Tower, , com.ixtatec.jenga.Jenga\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\n");
		for (String line : extra) {
			out.write(line + "\n");
		}
		out.close();
		final String path = jad.getAbsolutePath();
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", path,
						"com.ixtatec.jenga.Jenga"});
			}
		};
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MenuScreen) {
				screen = (MenuScreen) Display.getDisplay(midlet).getCurrent();
				return screen;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts the MIDlet and answers No to sound and fire to the title, to the main menu. */
	static MenuScreen toMainMenu() throws Exception {
		start();
		waitForMenu(1);
		rightSoft();
		waitForMenu(3);
		fire();
		waitForMenu(5);
		return screen;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + " in state " + screen.currentState() + ", menu "
				+ screen.currentMenu);
	}

	static void waitForMenu(final int menu) throws Exception {
		waitFor("menu " + menu, new Check() {
			public boolean holds() {
				return screen.currentMenu == menu;
			}
		});
	}

	/** A key press and release as the phone sends them; codes are Canvas key codes. */
	static void press(int keyCode) throws Exception {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void fire() throws Exception {
		press(screen.getKeyCode(Canvas.FIRE));
	}

	static void down() throws Exception {
		press(screen.getKeyCode(Canvas.DOWN));
	}

	static void up() throws Exception {
		press(screen.getKeyCode(Canvas.UP));
	}

	static void leftSoft() throws Exception {
		press(-6);
	}

	static void rightSoft() throws Exception {
		press(-7);
	}

	/** Moves the highlight of the shown list to the row with this id and selects it. */
	static void choose(int rowId) throws Exception {
		for (int i = 0; i < 20 && screen.activeMenu.getSelectedId() != rowId; i++) {
			down();
		}
		fire();
	}

	/** Brings the cursor to layer u, slot s with the keys, and pulls. */
	static void pull(int u, int s) throws Exception {
		while (screen.selectedUnit != u) {
			final int from = screen.selectedUnit;
			screen.keyPressed(screen.getKeyCode(from < u ? Canvas.UP : Canvas.DOWN));
			waitFor("the cursor", () -> screen.selectedUnit != from);
		}
		while (screen.selectedSlot != s) {
			final int from = screen.selectedSlot;
			screen.keyPressed(screen.getKeyCode(from < s ? Canvas.RIGHT : Canvas.LEFT));
			waitFor("the cursor", () -> screen.selectedSlot != from);
		}
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		Thread.sleep(150);
	}
}
