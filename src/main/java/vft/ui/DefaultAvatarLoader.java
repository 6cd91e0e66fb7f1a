/*
 * Thread that loads a bundled placeholder image into a RemoteImage while holding the owner's lock,
 * then asks the owner's parent, if any, to lay out again while holding the session's shared lock.
 * If the load throws IOException, no image is set and no relayout happens.
 */
package vft.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import vft.ui.com.ebuddy.messenger.Session;

final class DefaultAvatarLoader extends Thread {
    private final RemoteImage owner;

    DefaultAvatarLoader(RemoteImage owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            synchronized (owner) {
                RemoteImage.setDefaultImage(owner, Image.createImage(
                    "/no_dp.png"));
            }
            synchronized (Session.getInstance().getLock()) {
                if (owner.getParent() != null) {
                    owner.getParent().layoutChildren();
                }
            }
        } catch (IOException e) {}
    }
}
