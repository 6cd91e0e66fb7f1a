/*
 * Labelled picture loaded by the "proxy" download of its reference or the "retrieve_file"
 * download of a file URL; a matching result is decoded, scaled and laid out again.
 */
package vft.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class PictureItem extends Component {
	private final String label;
	private String picture;
	private String url;
	private Buddy buddy;
	private byte[] data;
	private Image image;

	public PictureItem(String name, String label) {
		super(name);
		this.label = label;
		// The starting height is the bold label line plus 36, the same as changed() gives with no
		// image (4 of padding and the 32-pixel placeholder box).
		height = Resources.getInstance().getFont(1).getHeight() + 36;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String ref) {
		// Clearing first means an image from an earlier reference is never shown beside a new one.
		// A null reference leaves the item empty and starts no download.
		clear();
		picture = ref;
		if (ref != null) {
			// The item is registered as a proxy handler before the request, so the "proxy" result
			// can find it.
			Session.getInstance().getHandler().addProxyHandler(this);
			Downloader.get("proxy", ref);
		}
	}

	public Buddy getBuddy() {
		return buddy;
	}

	public void setBuddy(Buddy b) {
		buddy = b;
	}

	public byte[] getData() {
		return data;
	}

	public void onDataReceived(byte[] d, String u) {
		// The && binds tighter than the ||, so data is ignored when u is null, or when u matches
		// neither the URL from handleUrl nor the Downloader URL of the current picture reference.
		if (u == null || !u.equals(url) && (picture == null || !u.equals(Downloader.url(picture)))) {
			return;
		}
		try {
			Image i = Image.createImage(d, 0, d.length);
			// The image is fitted first to the screen width less 8, then to at most 96 pixels
			// high, keeping its proportions. For example, with m = 168 a 336x200 image becomes
			// 168x100, then 161x96; Math.max keeps each side at least 1.
			int w = i.getWidth(), h = i.getHeight(), m = MainCanvas.getScreenWidth() - 8;
			if (w > m) {
				h = Math.max(1, h * m / w);
				w = m;
			}
			if (h > 96) {
				w = Math.max(1, w * 96 / h);
				h = 96;
			}
			image = Resources.scaleImage(i, w, h);
			data = d;
		} catch (RuntimeException e) {
			return;
		}
		changed();
	}

	public void handleUrl(String u) {
		url = u;
		Downloader.getUrl("retrieve_file", u);
	}

	public void clear() {
		picture = null;
		data = null;
		image = null;
		changed();
	}

	private void changed() {
		// The height follows the image: label line + 4 + the image height, or 32 for the empty
		// box. The parent then lays out again and the screen refreshes under the session lock.
		height = Resources.getInstance().getFont(1).getHeight() + 4 + (image == null ? 32 : image.getHeight());
		Session s = Session.getInstance();
		synchronized (s.getLock()) {
			if (parent != null) {
				parent.layoutChildren();
			}
			s.getScreen().refresh();
		}
	}

	public void paint(Graphics g) {
		Font b = Resources.getInstance().getFont(1);
		g.setColor(0);
		g.setFont(b);
		g.drawString(label, x + 2, y + 1, 20);
		int py = y + b.getHeight() + 2;
		if (image != null) {
			g.drawImage(image, x + 2, py, 20);
		} else {
			g.setColor(0xCCCCCC);
			// drawRect with 31x31 covers a 32-pixel square, matching the 32 reserved in changed().
			g.drawRect(x + 2, py, 31, 31);
		}
	}
}
