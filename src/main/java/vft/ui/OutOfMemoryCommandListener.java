/*
 * Commands of the out-of-memory alert: Exit ends the MIDlet, Download asks the platform to open the
 * resource URL, where the previous version can be had.
 */
package vft.ui;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import platform.BaseMIDlet;

final class OutOfMemoryCommandListener implements CommandListener {
	private final Command exit;
	private final Command download;

	OutOfMemoryCommandListener(MainCanvas canvas, Command exit, Command download) {
		this.exit = exit;
		this.download = download;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			BaseMIDlet.getInstance().exit();
		} else if (c == download) {
			try {
				BaseMIDlet.getInstance().platformRequest(ServerConfig.getInstance().getResourceUrl());
			} catch (ConnectionNotFoundException e) {
				// the phone cannot open the page
			}
		}
	}
}
