/*
 * Caches the text rows for one list item: slot 0 holds its wrapped label, and for a Contact slots
 * 1 and 2 hold rich-text lines for its status message and its description. getRows rebuilds a slot
 * only when it is flagged dirty or empty, and slot 0 also when the width changes; markDirty flags
 * all slots so the next reads rebuild them.
 */
package vft.ui;

import vft.ui.com.ebuddy.messenger.RichText;

public final class ItemDataCache {
    private final ListItem owner;
    /**
     * Three slots for a Contact and one for any other item.
     */
    private Object[][] cache;
    private int cachedWidth;
    /**
     * Always has three flags, even when cache has only one slot.
     */
    private boolean[] dirty = {true, true, true};

    public ItemDataCache(ListItem owner) {
        this.owner = owner;
        if (owner instanceof Contact) {
            this.cache = new Object[3][];
        } else {
            this.cache = new Object[1][];
        }
    }

    public final Object[] getRows(int width, boolean wrap, int index) {
        // An index past the cache, such as 1 or 2 for a non-Contact, gets a new one-element array
        // holding an empty string, and nothing is stored.
        if (cache.length <= index) {
            return new String[] { "" };
        }
        if (index == 1 && (dirty[index] || cache[index] == null) && owner instanceof Contact) {
            cache[1] = new RichText(" " + ((Contact) owner).getStatusMessage(),
                ((Contact) owner).getAccount().getId()).toLines(true);
            dirty[index] = false;
        }
        if (index == 2 && (dirty[index] || cache[index] == null) && owner instanceof Contact) {
            Contact contact = (Contact) owner;
            cache[2] = new RichText(ItemFormatter.describe(contact, true),
                contact.getAccount().getId()).toLines(true);
            dirty[index] = false;
        }
        // Only slot 0 depends on width: a call at width 120 after one at width 100 rebuilds it,
        // while slots 1 and 2 ignore both width and wrap.
        if (index == 0 && (dirty[index] || width != cachedWidth || cache[index] == null)) {
            cache[0] = ItemFormatter.wrapLabel(owner, width, wrap);
            cachedWidth = width;
            dirty[index] = false;
        }
        return cache[index];
    }

    public final void markDirty() {
        // Replaces the flag array instead of clearing it in place.
        dirty = new boolean[] { true, true, true };
    }
}
