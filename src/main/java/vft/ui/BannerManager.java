/*
 * The banner strip drawn above the command bar: an image (fetched by get_banner or sent Base64 in
 * a banner event), or a text on a yellow strip. Showing a banner is confirmed to the server by id.
 */
package vft.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MasterAccount;
import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class BannerManager {
	private Image image;
	private String text;

	public BannerManager() {
	}

	public void refresh(boolean force) {
		// Without force, a banner is requested only while nothing is shown.
		if (force || getHeight() == 0) {
			Downloader.get("get_banner", "get_banner");
		}
	}

	public void showText(Hashtable banner) {
		image = null;
		text = (String) banner.get("text");
		changed();
	}

	public void showImage(byte[] png, Hashtable banner) {
		Image i = Image.createImage(png, 0, png.length);
		int sw = MainCanvas.getScreenWidth();
		// An image wider than the screen is scaled to the screen width, keeping its aspect ratio.
		// Example: 320x50 on a 240-wide screen becomes 240x37 after integer division.
		if (i.getWidth() > sw) {
			i = Resources.scaleImage(i, sw, i.getHeight() * sw / i.getWidth());
		}
		image = i;
		text = null;
		changed();
	}

	public void hide() {
		image = null;
		text = null;
		changed();
	}

	public void confirm(String bannerId) {
		Session s = Session.getInstance();
		ServiceManager sm = s.getServiceManager();
		MasterAccount m = s.getMasterAccount();
		// Nothing is sent unless a service manager, a master account and an id are all present.
		if (sm != null && m != null && bannerId != null) {
			sm.sendSetting(m, "banner=" + bannerId);
		}
	}

	public int getHeight() {
		Image i = image;
		// Gives the image height, or the text font height plus 4 pixels, or 0 when hidden. refresh
		// reads 0 as nothing shown.
		return i != null ? i.getHeight() : text != null ? Resources.getInstance().getFont(0).getHeight() + 4 : 0;
	}

	public void paint(Graphics g, int y) {
		// Each field is read once into a local, so the null check and the draw see the same value
		// even if a show or hide runs in between.
		Image i = image;
		String t = text;
		int sw = MainCanvas.getScreenWidth();
		if (i != null) {
			g.drawImage(i, sw / 2, y, Graphics.TOP | Graphics.HCENTER);
		} else if (t != null) {
			Font f = Resources.getInstance().getFont(0);
			g.setColor(0xFFEE55);
			g.fillRect(0, y, sw, f.getHeight() + 4);
			g.setColor(0);
			g.setFont(f);
			g.drawString(t, sw / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void changed() {
		MainScreen s = Session.getInstance().getScreen();
		// Repaints only when the main screen exists.
		if (s != null) {
			s.refresh();
		}
	}
}
