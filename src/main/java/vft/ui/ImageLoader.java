/*
 * Background thread that fetches an image over HTTP for one RemoteImage, scales it and hands it
 * back through RemoteImage's static accessors. On an IOException it passes the URL to onLoadFailed
 * instead. In every case it closes the stream and the connection and then calls finishLoading, so
 * the owner always learns that the attempt has ended.
 */
package vft.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import vft.ui.com.ebuddy.messenger.Resources;

final class ImageLoader extends Thread {
    private final RemoteImage owner;

    ImageLoader(RemoteImage owner) {
        this.owner = owner;
    }

    public final void run() {
        String urlString = RemoteImage.getUrl(owner);
        HttpConnection conn = null;
        InputStream input = null;

        try {
            conn = (HttpConnection) Connector.open(urlString);
            input = conn.openInputStream();
            Image raw = Image.createImage(input);
            // Width and height both come from getSize, so the stored image is square.
            Image scaled = Resources.scaleImage(raw, RemoteImage.getSize(owner), RemoteImage.getSize(owner));
            RemoteImage.setLoadedImage(owner, scaled, urlString);
        } catch (IOException e) {
            owner.onLoadFailed(urlString);
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException ign) {}
            }
            if (conn != null) {
                try { conn.close(); } catch (IOException ign) {}
            }
            RemoteImage.finishLoading(owner);
        }
    }
}
