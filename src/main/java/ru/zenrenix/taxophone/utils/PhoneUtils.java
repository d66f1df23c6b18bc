/*
 * Phone helpers: one opens the dialer with a number, the other splits free-form text of phone
 * numbers into distinct entries. splitPhoneNumbers cleans the text and hands the pieces to
 * distinctNonEmpty.
 */
package ru.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

public class PhoneUtils {
    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A null
     * number does nothing. If no app handles the intent, a short toast is shown instead of
     * crashing.
     */
    public static void dialPhone(Context context, CharSequence charSequence) {
        if (charSequence != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("tel:");
            sb.append((Object) charSequence);
            Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse(sb.toString()));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException unused) {
                Toast.makeText(context, R.string.activity_taxi_company_no_phone_client, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static String[] splitPhoneNumbers(String str) {
        // Removes runs of letters and all whitespace, then splits on '.', ',' or ';'. For "+7 900
        // 111-22-33, tel. 8 800 555" this gives "+7900111-22-33" and "8800555". Null gives one
        // empty string, while an empty string yields an empty array because its single empty piece
        // is filtered out.
        return str == null ? new String[]{""} : distinctNonEmpty(str.replaceAll("\\p{Alpha}+", "").replaceAll("\\s", "").split("[.,;]"));
    }

    private static String[] distinctNonEmpty(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return new String[]{""};
        }
        List arrayList = new ArrayList();
        for (String str : strArr) {
            // Keeps first occurrences in their original order and skips empty pieces and repeats.
            if (!TextUtils.isEmpty(str) && !arrayList.contains(str.trim())) {
                arrayList.add(str.trim());
            }
        }
        return (String[]) arrayList.toArray(new String[arrayList.size()]);
    }
}
