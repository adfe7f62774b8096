package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The font, drawn with the device font that its data file names, and the static resource and
 * network helpers.
 */
public final class ImageFont {

	public static Vector fonts;
	private Font font;

	/**
	 * Uses the first registered font data whose size list holds size.
	 */
	public ImageFont(int size, boolean flag) {
		for (int i = 0; i < fonts.size(); i++) {
			Object[] data = (Object[]) fonts.elementAt(i);
			int[] sizes = (int[]) data[3];
			for (int j = 0; j < sizes.length; j++) {
				if (sizes[j] == size) {
					font = Font.getFont(((Integer) data[0]).intValue(), ((Integer) data[1]).intValue(),
							((Integer) data[2]).intValue());
					return;
				}
			}
		}
	}

	/**
	 * The file holds face, style and size of the device font as three numbers; slot 3 is left for
	 * the size list.
	 */
	public static Object[] loadFontData(String resource) {
		String text = new String(loadBytes(resource)).trim();
		Object[] data = new Object[4];
		for (int i = 0; i < 3; i++) {
			int space = text.indexOf(' ');
			data[i] = Integer.valueOf(space < 0 ? text : text.substring(0, space));
			text = text.substring(space + 1).trim();
		}
		return data;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(char[] text, int length) {
		return font.charsWidth(text, 0, length);
	}

	public final void drawChars(Graphics g, char[] text, int length, int x, int y, int anchor) {
		g.setFont(font);
		// Bit 0x100 of the anchor is not a Graphics anchor; it is dropped.
		g.drawChars(text, 0, length, x, y, (anchor & 0xFF) == 0 ? Graphics.TOP | Graphics.LEFT : anchor & 0xFF);
	}

	public static Image loadImage(String resource) {
		try {
			return Image.createImage(resource);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadBytes(String resource) {
		try {
			return readAll(openResource(resource));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	public static DataInputStream openResource(String resource) {
		InputStream in = ImageFont.class.getResourceAsStream(resource);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Selector 1 reads a short, 2 an unsigned byte, and 0 and 3 a signed byte.
	 */
	public static short readBits(DataInputStream in, int selector) throws Exception {
		switch (selector) {
		case 1:
			return in.readShort();
		case 2:
			return (short) in.readUnsignedByte();
		default:
			return in.readByte();
		}
	}

	// ONLINE: the server client. Each request is a POST to the JAD's Online-Server
	// address: openOutput's int, the MIDlet's version, the account and the session, then the
	// command and its arguments.
	static String account = "";
	static int session = -1;

	public static HttpConnection openConnection() throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(BaseMidlet.instance.getAppProperty("Online-Server"));
		c.setRequestMethod(HttpConnection.POST);
		return c;
	}

	public static DataOutputStream openOutput(HttpConnection c, int n) throws Exception {
		DataOutputStream out = c.openDataOutputStream();
		out.writeInt(n);
		out.writeUTF(BaseMidlet.instance.getAppProperty("MIDlet-Version"));
		out.writeUTF(account);
		out.writeInt(session);
		return out;
	}

	public static DataInputStream openInput(HttpConnection c) throws Exception {
		if (c.getResponseCode() != HttpConnection.HTTP_OK) {
			throw new IOException();
		}
		return c.openDataInputStream();
	}

	/**
	 * Sends the numbers, then each text as a flag (false for null) and the text; returns the whole
	 * answer.
	 */
	private static DataInputStream ask(String command, int[] numbers, String[] texts) throws Exception {
		HttpConnection c = openConnection();
		try {
			DataOutputStream out = openOutput(c, 1);
			out.writeUTF(command);
			for (int i = 0; i < numbers.length; i++) {
				out.writeInt(numbers[i]);
			}
			for (int i = 0; i < texts.length; i++) {
				out.writeBoolean(texts[i] != null);
				out.writeUTF(texts[i] == null ? "" : texts[i]);
			}
			out.close();
			return new DataInputStream(new ByteArrayInputStream(readAll(openInput(c))));
		} finally {
			c.close();
		}
	}

	/** The answer's code, or -1 when the server cannot be reached; its text goes to out. */
	private static int send(String command, int[] numbers, String[] texts, StringBuffer out) {
		try {
			DataInputStream in = ask(command, numbers, texts);
			int code = in.readInt();
			String text = in.readUTF();
			if (out != null) {
				out.append(text);
			}
			return code;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The score table from row number, n rows: the stream Board.readState reads. */
	public static DataInputStream openRecord(int number, int n, String name) {
		try {
			return ask("scores", new int[]{number, n}, new String[]{name});
		} catch (Exception e) {
			return null;
		}
	}

	public static int sendLogin(String what, StringBuffer out) {
		return send(what, new int[0], new String[0], out);
	}

	/** With a name, number is that name's score; with "" it is the session to end. */
	public static int sendGame(int number, String name, String data, StringBuffer out) {
		return send("game", new int[]{number}, new String[]{name, data}, out);
	}

	public static int sendSearch(String user, String password, StringBuffer out) {
		return send("login", new int[0], new String[]{user, password}, out);
	}

	public static int sendDetail(int rating, String username) {
		return send("rate", new int[]{rating}, new String[]{username}, null);
	}
}
