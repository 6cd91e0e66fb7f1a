/*
 * The program's string table and properties, loaded from "key=value" resource files (UTF-8, '#'
 * starts a comment, "\n" in a value is a line break), plus the fonts and an image scaler. An
 * untranslated key is returned as it is.
 */
package vft.ui.com.ebuddy.messenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import platform.BaseMIDlet;

public final class Resources {
	private static Resources instance;

	private final Hashtable strings = new Hashtable();
	private final Hashtable properties = new Hashtable();
	private Font[] fonts;

	public static synchronized Resources getInstance() {
		if (instance == null) {
			instance = new Resources();
		}
		return instance;
	}

	/**
	 * The device locale, for example "en-US"; "en" when the device gives none.
	 */
	public static String getLocale() {
		String locale = System.getProperty("microedition.locale");
		return locale == null || locale.length() < 2 ? "en" : locale;
	}

	/**
	 * Reads the resource file into the properties (asProperties) or the strings; false when the
	 * file is missing or unreadable.
	 */
	public boolean load(String file, boolean asProperties) {
		Hashtable target = asProperties ? properties : strings;
		try {
			InputStream in = getClass().getResourceAsStream("/" + file);
			if (in == null) {
				return false;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) {
					target.put(line.substring(0, eq), replace(line.substring(eq + 1), "\\n", "\n"));
				}
				start = end + 1;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void init() {
		fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	}

	/**
	 * 0 is the small plain font, 1 the small bold one.
	 */
	public Font getFont(int index) {
		return fonts[index];
	}

	public String translate(String key) {
		String text = (String) strings.get(key);
		return text != null ? text : key;
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	/**
	 * Fills "device" with the platform name and "build" with the MIDlet version.
	 */
	public void loadDeviceInfo() {
		properties.put("device", String.valueOf(System.getProperty("microedition.platform")));
		properties.put("build", String.valueOf(BaseMIDlet.getInstance().getAppProperty("MIDlet-Version")));
	}

	/**
	 * Nearest-neighbour scaling to width x height, keeping transparency.
	 */
	public static Image scaleImage(Image source, int width, int height) {
		int sw = source.getWidth();
		int sh = source.getHeight();
		int[] in = new int[sw * sh];
		source.getRGB(in, 0, sw, 0, 0, sw, sh);
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out[y * width + x] = in[(y * sh / height) * sw + x * sw / width];
			}
		}
		return Image.createRGBImage(out, width, height, true);
	}

	private static String replace(String text, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int i = text.indexOf(from); i != -1; i = text.indexOf(from, start)) {
			sb.append(text.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(text.substring(start)).toString();
	}
}
