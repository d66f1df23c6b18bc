package ru.zenrenix.taxophone.core.order.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Reads the phone number of a contact the user picked from the phone book. The uri is the one
 * the contact picker returned for a phone row.
 */
public class ContactPhoneReader {

    private ContactPhoneReader() {
    }

    /**
     * Returns an empty string when the uri is null or the row has no number.
     */
    public static String readPhone(Uri uri) {
        if (uri == null) {
            return "";
        }

        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = TaxophoneApplication.instance().getContentResolver()
                .query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                return number != null ? number : "";
            }
        }

        return "";
    }
}
