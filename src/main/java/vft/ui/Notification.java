/*
 * A MessageBox shown through the Notifier: its id names it (toString), an icon name picks the
 * coloured mark beside the title ("warning", "info", "question") and an optional progress gauge
 * is drawn under the text and advanced on every update.
 */
package vft.ui;

import vft.ui.com.ebuddy.messenger.Resources;

public class Notification extends MessageBox {

	public Notification(String id, String title, String text, String icon, int buttonType, MainScreen src, Object data) {
		super(id, title, text, buttonType, data);
		this.icon = "warning".equals(icon) ? 0xE07000 : "info".equals(icon) ? 0x2060D0
				: "question".equals(icon) ? 0x20A040 : -1;
	}

	public Notification(String id, String textKey, int buttonType, MainScreen src, Object data) {
		this(id, Resources.getInstance().translate("%TXT_ALERT%"),
				Resources.getInstance().translate("%TXT_" + textKey + "%"), "warning", buttonType, src, data);
	}

	public void setGauge(ProgressGauge g) {
		gauge = g;
	}

	public void update() {
		if (gauge != null) {
			gauge.update();
		}
	}
}
