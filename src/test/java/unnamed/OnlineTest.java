package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

/** The online menus against the server stand-in, started as its README says. */
public class OnlineTest {

	private static MenuScreen screen;

	private static String text(int row) {
		char[][] lines = screen.activeMenu.getItems()[row];
		StringBuilder all = new StringBuilder();
		for (char[] line : lines) {
			all.append(line).append(' ');
		}
		return all.toString().trim();
	}

	private static void logIn(String name, String password) throws Exception {
		screen.userInput = name.toCharArray();
		screen.passwordInput = password.toCharArray();
		screen.showMenu(26);
		Emulator.leftSoft();
	}

	@Test
	public void logsInRatesUploadsAndReadsBackFails() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/TowerServer.java", "" + port).redirectErrorStream(true).start();
		try {
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			screen = Emulator.start("Online-Server: http://localhost:" + port + "/", "Online-Carrier: SPR");

			// First start: the server knows no account for this phone, so the game asks to log in.
			Emulator.waitForMenu(1);
			Emulator.rightSoft();
			Emulator.waitForMenu(24);
			screen.userInput = "ann".toCharArray();
			screen.passwordInput = "pw1".toCharArray();
			Emulator.choose(0);
			Emulator.waitForMenu(25);
			Emulator.leftSoft();
			Emulator.waitForMenu(26);
			Emulator.leftSoft();
			Emulator.waitForMenu(29);
			assertEquals("Welcome, ann! Your account is ready.", text(0));
			assertEquals("ann", new String(screen.getAccountName()));

			// The same name with another password is refused with the server's message.
			logIn("ann", "pw2");
			Emulator.waitForMenu(27);
			assertEquals("Wrong password for ann.", text(0));
			Emulator.fire();
			Emulator.waitForMenu(25);

			// A score goes up, opens a session, and the online menu reads it back with the rank.
			screen.currentLevel = 3;
			screen.players[0].score = 1234;
			screen.submitScore();
			Emulator.waitForMenu(43);
			assertEquals(true, screen.getSessionId() > 0);
			screen.showMenu(35);
			Emulator.choose(0);
			Emulator.waitForMenu(34);
			assertEquals(1, screen.getScoreResult().x);
			assertEquals("ann", screen.getScoreResult().labels[0]);
			assertEquals(1234, screen.getScoreResult().offsets[0]);
			assertEquals(1, screen.getScoreResult().period);
			assertEquals(-1, screen.getSessionId());

			// Rating, and the update the server offers to version 1.0.0.
			Emulator.rightSoft();
			Emulator.waitForMenu(35);
			Emulator.choose(1);
			Emulator.waitForMenu(30);
			Emulator.choose(2);
			Emulator.waitForMenu(31);
			Emulator.rightSoft();
			Emulator.waitForMenu(30);
			Emulator.rightSoft();
			Emulator.waitForMenu(35);
			Emulator.choose(3);
			Emulator.waitForMenu(37);
			assertEquals("Tower 1.1.0", BaseScreen.infoLines.elementAt(0));
			Emulator.rightSoft();
			Emulator.waitForMenu(35);
		} finally {
			server.destroy();
			server.waitFor();
		}

		// With the server gone requests fail, ending a session too; one that hangs can be cancelled.
		Board ending = new Board();
		screen.getServer().requestBuild(7, "", ending);
		Emulator.waitFor("the failure", () -> ending.events.size() == 1);
		assertEquals(2, ((Integer) ((Object[]) ending.events.elementAt(0))[0]).intValue());
		Emulator.choose(0);
		Emulator.waitForMenu(33);
		screen.showMenu(35);
		try (ServerSocket mute = new ServerSocket(port)) {
			Emulator.choose(0);
			Emulator.waitForMenu(22);
			Emulator.rightSoft();
			Emulator.waitForMenu(35);
		}
	}
}
