package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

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
		g.drawChars(text, 0, length, x, y, (anchor & 0xFF) == 0 ? 20 : anchor & 0xFF);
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
			InputStream in = openResource(resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream openResource(String resource) {
		InputStream in = ImageFont.class.getResourceAsStream(resource);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Selector 0 reads a byte, 1 a short, 2 an unsigned byte and 3 a signed byte offset.
	 */
	public static short readBits(DataInputStream in, int selector) throws Exception {
		switch (selector) {
		case 0:
			return in.readByte();
		case 1:
			return in.readShort();
		case 2:
			return (short) in.readUnsignedByte();
		default:
			return in.readByte();
		}
	}

	// ONLINE (issue 8): temporary compile stubs, to be replaced by the real client
	public static DataInputStream openRecord(int number, int n, String name) {
		return null;
	}

	public static int sendLogin(String what, StringBuffer out) {
		return -1;
	}

	public static HttpConnection openConnection() throws Exception {
		throw new Exception();
	}

	public static DataOutputStream openOutput(HttpConnection c, int n) throws Exception {
		return c.openDataOutputStream();
	}

	public static DataInputStream openInput(HttpConnection c) throws Exception {
		return c.openDataInputStream();
	}

	public static int sendGame(int level, String name, String data, StringBuffer out) {
		return -1;
	}

	public static int sendSearch(String data, String name, StringBuffer out) {
		return -1;
	}

	public static int sendDetail(int guid, String username) {
		return -1;
	}
}
