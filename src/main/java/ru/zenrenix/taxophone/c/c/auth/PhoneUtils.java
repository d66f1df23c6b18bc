package ru.zenrenix.taxophone.c.c.auth;

import android.text.TextUtils;

import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * Утилиты для обработки телефона. Нужны для удаления всего, кроме цифр (+)
 * (в виде запаса), удаления форматирования, возвращения незаполненной части маски.
 */
public class PhoneUtils {
    public static final CharSequence UNDERSCORE = "_";
    public static final CharSequence HASH = "#";

    private int countHashes(String phone) {
        if (TextUtils.isEmpty(phone)) return 0;
        // Removing '#' and comparing lengths counts them: "+7(###)###" gives 6.
        int result = phone.length() - phone.replace(PhoneUtils.HASH, "").length();
        return result;
    }

    /**
     * Удаляет все нецифровые символы, кроме символа '+'.
     * @param phoneFormatted Телефон в любом формате
     * @return Только цифры и '+'.
     */
    public String keepDigits(String phoneFormatted) {
        // null or empty input is returned as is, not as "".
        return TextUtils.isEmpty(phoneFormatted)
            ? phoneFormatted
            : phoneFormatted.replaceAll("[^0-9+]", "");
    }

    /**
     * Удаляет все после символа скобки, кроме самой скобки.<br>
     * Пример: +7(9___ ___ -+ => +7(
     */
    public String trimAfterParen(String phoneFormatted) {
        // Everything from the first '(' is replaced by a single '(', e.g. "+7(9___" becomes "+7(".
        return TextUtils.isEmpty(phoneFormatted) ? "" : phoneFormatted.replaceAll("\\(.*", "\\(");
    }

    /**
     * Возвращает вместо маски сырой маски строку, с отведнным под нее количеством цифр и +.
     * @param phoneFormatted Весь телефон из поля ввода с разделителями и т.д.
     */
    public String takeLastDigits(String phoneFormatted) {
        if (TextUtils.isEmpty(phoneFormatted)) return "";

        // The mask's '#' count is the number of characters kept from the end.
        int maskCount = countHashes(AuthManager.getInstance().getRawPhone());

        int phoneFormattedCount = phoneFormatted.length();

        // With 10 '#' in the mask, "+79123456789" becomes "9123456789"; a mask with no '#' yields
        // "".
        return phoneFormattedCount > maskCount
            ? phoneFormatted.substring(phoneFormattedCount - maskCount)
            : phoneFormatted;
    }
}
