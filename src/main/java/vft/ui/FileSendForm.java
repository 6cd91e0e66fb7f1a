/*
 * Form of screen 20: uploads the picture in its PictureItem "picture" to the target buddy,
 * with the screen's progress bar shown until reset.
 */
package vft.ui;

import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class FileSendForm extends FormScreen {
	private final PictureItem picture;
	private Buddy target;
	/** True from send until finishSend resets the form or onSendError reports the failure. */
	private boolean sending;

	public FileSendForm(String name, String title) {
		super(name, title);
		picture = new PictureItem("picture", Resources.getInstance().translate("%TXT_PICTURE%"));
		add(picture);
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Buddy b) {
		target = b;
	}

	public void setPicture(String ref, byte[] data) {
		picture.setPicture(ref);
		if (data != null) {
			picture.onDataReceived(data, Downloader.url(ref));
		}
	}

	public void send() {
		byte[] d = picture.getData();
		if (d == null || target == null) {
			return;
		}
		sending = true;
		Session.getInstance().getHandler().addFileHandler(picture);
		if (parent instanceof ProgressPanel) {
			((ProgressPanel) parent).showProgress(false);
		}
		Downloader.upload(d, "upload?to=" + ServiceManager.escape(target.getName()));
	}

	public boolean isSending() {
		return sending;
	}

	public void setSending(boolean sending) {
		this.sending = sending;
	}

	public void reset() {
		sending = false;
		picture.clear();
		if (parent instanceof ProgressPanel) {
			((ProgressPanel) parent).getProgressBar().setVisible(false);
		}
	}
}
