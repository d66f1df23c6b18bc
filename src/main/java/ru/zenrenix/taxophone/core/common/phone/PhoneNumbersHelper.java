package ru.zenrenix.taxophone.core.common.phone;

import ru.zenrenix.taxophone.c.c.auth.PhoneUtils;

/**
 * The server's phone mask marks digit slots with '#'; the mask parser expects '_' there.
 */
public final class PhoneNumbersHelper {
    public static final CharSequence PHONE_MASK_SLOT_TARGET = PhoneUtils.HASH;
    public static final CharSequence PHONE_MASK_SLOT_REPLACEMENT = PhoneUtils.UNDERSCORE;

    private PhoneNumbersHelper() {
    }
}
