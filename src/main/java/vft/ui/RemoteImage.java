/*
 * An avatar picture of a given square size: shows the bundled placeholder, loaded by
 * DefaultAvatarLoader, until ImageLoader has fetched and scaled the picture at its URL.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vft.ui.com.ebuddy.messenger.Resources;

public final class RemoteImage implements Drawable {
	private final String url;
	private final int size;
	private Image image;
	private boolean loaded;
	private Container parent;

	public RemoteImage(String url, int size) {
		this.url = url;
		this.size = size;
		// The placeholder loader always starts; the network loader starts only when there is a
		// URL.
		new DefaultAvatarLoader(this).start();
		if (url != null) {
			new ImageLoader(this).start();
		}
	}

	static void setDefaultImage(RemoteImage r, Image i) {
		// The placeholder is applied only while no fetched image has arrived, so a late
		// placeholder never covers the real picture.
		if (!r.loaded) {
			r.image = Resources.scaleImage(i, r.size, r.size);
		}
	}

	static String getUrl(RemoteImage r) {
		return r.url;
	}

	static int getSize(RemoteImage r) {
		return r.size;
	}

	static void setLoadedImage(RemoteImage r, Image i, String url) {
		// The image and the loaded flag are set together under the lock on r.
		synchronized (r) {
			r.image = i;
			r.loaded = true;
		}
	}

	static void finishLoading(RemoteImage r) {
	}

	public void onLoadFailed(String url) {
	}

	public Container getParent() {
		return parent;
	}

	public void setParent(Container c) {
		parent = c;
	}

	public int getHeight() {
		return size;
	}

	public int getWidth() {
		return size;
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		// Reading the field once keeps the null check and the drawImage on the same image, even if
		// a loader replaces it in between.
		Image i = image;
		if (i != null) {
			g.drawImage(i, x, y, anchor);
		}
	}
}
