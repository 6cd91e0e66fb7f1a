/*
 * Keeps the modal popups shown over the main screen in two queues, plus one optional popup-menu
 * overlay, and routes painting, updates, pointer and key input and soft-key labels to whichever is
 * on top. The overlay always wins, then the head of primaryQueue, then the head of secondaryQueue;
 * only that one popup is painted and receives input, while updateAll updates every popup. Methods
 * that change the queues or the overlay call host.refresh() so the screen redraws. New dialogs
 * enter only through enqueue, which appends to secondaryQueue; nothing in this class adds to
 * primaryQueue.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

/**
 * Manages a stack of modal dialogs/overlays rendered on top of the main screen,
 * including input dispatch and command contribution.
 */
public final class DialogStack {
    /**
     * The owning screen: its title bar and command bar heights bound the dialog clip, and it is
     * refreshed after changes.
     */
    private final MainScreen host;
    private final Resources strings;

    /**
     * Always checked before secondaryQueue, so its first element hides any queued secondary
     * dialog.
     */
    private final Vector primaryQueue;
    private final Vector secondaryQueue;
    /**
     * A single popup menu drawn above any dialog and given input first; null when there is none.
     */
    private PopupMenu overlay;

    public DialogStack(MainScreen host) {
        this.host = host;
        this.strings = Resources.getInstance();
        this.primaryQueue = new Vector();
        this.secondaryQueue = new Vector();
    }

    /**
     * Looks only at the queues and not at the overlay, returning the first popup's toString text,
     * or an empty string when both queues are empty.
     */
    public final String describeTop() {
        if (!primaryQueue.isEmpty()) {
            return primaryQueue.firstElement().toString();
        }
        if (!secondaryQueue.isEmpty()) {
            return secondaryQueue.firstElement().toString();
        }
        return "";
    }

    /**
     * Uses the same order as describeTop and returns null when both queues are empty.
     */
    public final Object getTopData() {
        if (!primaryQueue.isEmpty()) {
            Popup top = (Popup) primaryQueue.firstElement();
            return top.getData();
        }
        if (!secondaryQueue.isEmpty()) {
            Popup top = (Popup) secondaryQueue.firstElement();
            return top.getData();
        }
        return null;
    }

    /**
     * Removes every popup in both queues whose toString equals text, not just the first match,
     * then refreshes once.
     */
    public final void removeByText(String text) {
        if (!primaryQueue.isEmpty()) {
            for (int i = 0; i < primaryQueue.size(); i++) {
                Popup d = (Popup) primaryQueue.elementAt(i);
                if (d.toString().equals(text)) {
                    // Stepping i back after a removal rechecks the element that slid into slot i;
                    // with [A, A, B] and text A, i=0 removes the first A, i goes to -1 and then 0,
                    // and the second A is removed too.
                    primaryQueue.removeElementAt(i--);
                }
            }
        }
        if (!secondaryQueue.isEmpty()) {
            for (int i = 0; i < secondaryQueue.size(); i++) {
                Popup d = (Popup) secondaryQueue.elementAt(i);
                if (d.toString().equals(text)) {
                    secondaryQueue.removeElementAt(i--);
                }
            }
        }
        host.refresh();
    }

    /**
     * If item is the overlay, only the overlay is cleared; otherwise the first occurrence of item
     * is removed from each queue.
     */
    final void removeItem(Popup item) {
        if (item == overlay) {
            overlay = null;
        } else {
            primaryQueue.removeElement(item);
            secondaryQueue.removeElement(item);
        }
        host.refresh();
    }

    /**
     * Closes the overlay first; with clearAll false that is all it does when an overlay existed,
     * returning before the refresh below. Otherwise it drops only the head of primaryQueue, or
     * else of secondaryQueue, while clearAll true empties both queues.
     */
    public final void dismiss(boolean clearAll) {
        if (overlay != null) {
            overlay = null;
            if (!clearAll) {
                return;
            }
        }
        if (clearAll) {
            primaryQueue.removeAllElements();
            secondaryQueue.removeAllElements();
        } else if (!primaryQueue.isEmpty()) {
            primaryQueue.removeElementAt(0);
        } else if (!secondaryQueue.isEmpty()) {
            secondaryQueue.removeElementAt(0);
        }
        host.refresh();
    }

    /**
     * Clips to the band between the title bar and the command bar, so a dialog cannot draw over
     * either; on a 240x320 screen with a 20-pixel title and a 30-pixel bar the clip is x 0, y 20,
     * 240 wide, 270 high.
     */
    public final void paint(Graphics g) {
        if (!primaryQueue.isEmpty()) {
            g.setClip(0, host.getTitleBar().getHeight(),
                MainCanvas.getScreenWidth(),
                MainCanvas.getScreenHeight() - host.getTitleBar().getHeight() - host.getCommandBar().getBarHeight());
            Popup d = (Popup) primaryQueue.firstElement();
            d.paint(g);
        } else if (!secondaryQueue.isEmpty()) {
            g.setClip(0, host.getTitleBar().getHeight(),
                MainCanvas.getScreenWidth(),
                MainCanvas.getScreenHeight() - host.getTitleBar().getHeight() - host.getCommandBar().getBarHeight());
            Popup d = (Popup) secondaryQueue.firstElement();
            d.paint(g);
        }
        // The overlay is painted last, so it lies on top, and it sets no clip of its own.
        if (overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * Unlike painting and input, this reaches every popup in both queues as well as the overlay,
     * so dialogs that are not shown are updated too.
     */
    public final void updateAll() {
        if (overlay != null) {
            overlay.update();
        }
        Enumeration e = primaryQueue.elements();
        while (e.hasMoreElements()) {
            Popup d = (Popup) e.nextElement();
            d.update();
        }
        e = secondaryQueue.elements();
        while (e.hasMoreElements()) {
            Popup d = (Popup) e.nextElement();
            d.update();
        }
    }

    /**
     * Sends the event only to the top-most popup and returns true whenever any popup exists, false
     * only when the stack is empty.
     */
    public final boolean handlePointer(int x, int y, int type) {
        if (overlay != null) {
            overlay.pointerEvent(x, y, type);
            return true;
        }
        if (primaryQueue.size() > 0) {
            Popup d = (Popup) primaryQueue.firstElement();
            d.pointerEvent(x, y, type);
            return true;
        }
        if (!secondaryQueue.isEmpty()) {
            Popup d = (Popup) secondaryQueue.firstElement();
            d.pointerEvent(x, y, type);
            return true;
        }
        return false;
    }

    /**
     * Fills soft-key slots 0 to 2 with a label and a command id for the top target, returning true
     * when it did. The overlay and a PopupMenu head get Options, Select and Cancel, with the slot
     * 0 icon set to -1. A MessageBox head gets labels chosen by its button type; any other popup
     * type returns false.
     */
    public final boolean fillCommands(CommandBar bar) {
        if (overlay != null) {
            bar.setCommand(0, strings.translate("%TXT_OPTIONS%"), 5, null);
            bar.setCommandIcon(0, -1);
            bar.setCommand(1, strings.translate("%TXT_SELECT%"), 4, null);
            bar.setCommand(2, strings.translate("%TXT_CANCEL%"), 5, null);
            return true;
        }
        if (primaryQueue.size() > 0 || secondaryQueue.size() > 0) {
            Popup d = null;
            if (!primaryQueue.isEmpty()) {
                d = (Popup) primaryQueue.firstElement();
            } else if (!secondaryQueue.isEmpty()) {
                d = (Popup) secondaryQueue.firstElement();
            }
            if (d instanceof MessageBox) {
                MessageBox dialog = (MessageBox) d;
                // Each type sets only the slots it names and leaves the others as the bar had
                // them; type 1 puts Yes (id 8) in slot 0 and No (id 9) in slot 2 and leaves slot 1
                // untouched. An unknown type sets nothing but still returns true.
                switch (dialog.getButtonType()) {
                    case 0:
                        bar.setCommand(0, strings.translate("%TXT_OK%"), 6, null);
                        break;
                    case 1:
                        bar.setCommand(0, strings.translate("%TXT_YES%"), 8, null);
                        bar.setCommand(2, strings.translate("%TXT_NO%"), 9, null);
                        break;
                    case 2:
                        bar.setCommand(0, strings.translate("%TXT_OK%"), 6, null);
                        bar.setCommand(2, strings.translate("%TXT_CANCEL%"), 7, null);
                        break;
                    case 3:
                        bar.setCommand(0, strings.translate("%TXT_OK%"), 6, null);
                        bar.setCommand(2, strings.translate("%TXT_RETRY%"), 53, null);
                        break;
                    case 4:
                        bar.setCommand(2, strings.translate("%TXT_CANCEL%"), 7, null);
                        break;
                    case 5:
                        bar.setCommand(0, strings.translate("%TXT_GOTO%"), 50, null);
                        bar.setCommand(1, strings.translate("%TXT_RETRY%"), 47, null);
                        bar.setCommand(2, strings.translate("%TXT_QUIT%"), 54, null);
                        break;
                    case 6:
                        bar.setCommand(0, strings.translate("%TXT_RETRY%"), 53, null);
                        bar.setCommand(1, strings.translate("%TXT_SEND%"), 6, null);
                        bar.setCommand(2, strings.translate("%TXT_CANCEL%"), 7, null);
                        break;
                    case 7:
                        bar.setCommand(0, strings.translate("%TXT_OK%"), 6, null);
                        bar.setCommand(2, strings.translate("%TXT_DONTSHOW%"), 10, null);
                        break;
                    case 8:
                        bar.setCommand(0, strings.translate("%TXT_YES%"), 8, null);
                        bar.setCommand(1, strings.translate("%TXT_VISITAD%"), 11, null);
                        bar.setCommand(2, strings.translate("%TXT_NO%"), 9, null);
                        break;
                }
                return true;
            }
            if (d instanceof PopupMenu) {
                bar.setCommand(0, strings.translate("%TXT_OPTIONS%"), 5, null);
                bar.setCommandIcon(0, -1);
                bar.setCommand(1, strings.translate("%TXT_SELECT%"), 4, null);
                bar.setCommand(2, strings.translate("%TXT_CANCEL%"), 5, null);
                return true;
            }
        }
        return false;
    }

    public final boolean hasContent() {
        return overlay != null || primaryQueue.size() > 0 || secondaryQueue.size() > 0;
    }

    /**
     * Replaces any current overlay; passing null removes it.
     */
    public final void setOverlay(PopupMenu overlay) {
        this.overlay = overlay;
        host.refresh();
    }

    /**
     * Appending keeps arrival order: a dialog is shown only after the ones queued before it are
     * dismissed.
     */
    public final void enqueue(Popup dialog) {
        secondaryQueue.addElement(dialog);
        host.refresh();
    }

    /**
     * The return value depends on the target: true when nothing is shown, always false once the
     * overlay has handled the key, and otherwise whatever the top dialog's handleKey returns.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (!hasContent()) {
            return true;
        }
        if (overlay != null) {
            overlay.handleKey(keyCode, gameAction);
            return false;
        }
        if (!primaryQueue.isEmpty()) {
            Popup dialog = (Popup) primaryQueue.firstElement();
            return dialog.handleKey(keyCode, gameAction);
        }
        if (!secondaryQueue.isEmpty()) {
            Popup dialog = (Popup) secondaryQueue.firstElement();
            return dialog.handleKey(keyCode, gameAction);
        }
        return true;
    }
}
