package ru.zenrenix.taxophone.c.c.profile;

import com.google.gson.reflect.TypeToken;

/**
 * Нужен для создания объекта TypeToken<AuthParams> для парсинга AuthParams из строки
 */
public final class AuthParamsType extends TypeToken<AuthParams> {
    /**
     * Package-private, so only this package builds the token; the subclass keeps AuthParams as its
     * type argument at run time.
     */
    AuthParamsType() {
    }
}
