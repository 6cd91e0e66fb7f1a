/*
 * Orders contacts by display name, ignoring case. Ties are broken by name, also ignoring case, and
 * then by account id, which is compared case-sensitively. Both arguments must be Contacts, or the
 * cast fails.
 */
package vft.ui;

public final class ContactComparator implements ItemComparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Contact contact1 = (Contact) o1;
        Contact contact2 = (Contact) o2;

        int result = contact1.getDisplayName().toLowerCase()
                .compareTo(contact2.getDisplayName().toLowerCase());
        if (result != 0) {
            return result;
        }

        result = contact1.getName().toLowerCase()
                .compareTo(contact2.getName().toLowerCase());
        if (result != 0) {
            return result;
        }

        return contact1.getAccount().getId()
                .compareTo(contact2.getAccount().getId());
    }
}
