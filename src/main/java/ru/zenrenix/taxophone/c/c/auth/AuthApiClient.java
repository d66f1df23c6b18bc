/*
 * Sends phone-authentication requests through ZenreNixApi and turns the integer "code" in each
 * JSON reply into a result. checkAuthCode and confirmCode go through parseCode. signUp and signIn
 * go through parseAuthResponse, which on code 0 stores the token, phone and name in AuthStorage
 * and completes the AuthManager state. Both parsers pass the code to throwForCode first, so codes
 * 117, 121 and 109 reach the caller as unchecked exceptions rather than as return values.
 */
package ru.zenrenix.taxophone.c.c.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.BlockedException;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.CodeLimitException;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.WrongCodeException;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthConfig;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;

public class AuthApiClient {
    /**
     * Разбирает код и результат отправки кода подтверждения
     * @param response Ответа сервера с кодом
     * @throws BlockedException Если в ответе содержится код блокировки
     */
    private Integer parseCode(Response<JsonObject> response) throws BlockedException {
        // -1 is returned when the call failed, the body is missing or getAsInt throws, because the
        // value is never overwritten in those cases.
        int code = -1;

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                return code;
            }

            try {
                code = body.get("code").getAsInt();
                // The exceptions thrown here are not among those caught below, so they propagate
                // to the caller.
                throwForCode(code);
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        return code;
    }

    /**
     * Разбирает результат авторизации
     * @param response Результат авторизации
     * @param phone Номер телефона
     * @param userName Имя пользователя
     * @param clearToken Очишать токен авторизации при ошибке
     * @throws BlockedException Если в ответе содержится код блокировки
     */
    private Integer parseAuthResponse(Response<JsonObject> response, String phone, String userName, boolean clearToken) throws BlockedException {
        // 100 is returned when there is no usable reply. It also replaces the code when parsing
        // fails partway, for example after the code was read but the token object was malformed.
        int code = 100;

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                return code;
            }

            try {
                code = body.get("code").getAsInt();
                throwForCode(code);

                // The token, phone and name are saved before completeState, so they are already
                // stored when the state is completed.
                if (code == 0) {
                    AuthStorage.setAuthToken(body.get("data").getAsJsonObject().get("auth_token").getAsString());
                    AuthStorage.setPhoneNumber(phone);
                    AuthStorage.setUserName(userName);

                    AuthManager.getInstance().completeState();

                }  else if (clearToken) {
                    AuthStorage.setAuthToken("");
                }

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
                code = 100;
            }
        }
        return code;
    }

    /**
     * Запускает процедуру проверки кода
     * @param code Код, полученный от пользователя
     */
    public Boolean checkAuthCode(String code) {
        String phone = AuthManager.getInstance().getPhoneNumber();
        String device = AppRepository.getInstance().getDeviceId();
        // An unreadable reply parses to -1, so only an explicit code 0 counts as success.
        return parseCode(ZenreNixApi.getInstance().checkAuthCode(phone, device, code)).equals(0);
    }

    /**
     * Запускает процедуру регистрации
     */
    public Integer signUp(String phone, String name, String mail, String birth, boolean onlyPolicy) {
        String device = AppRepository.getInstance().getDeviceId();
        // If fast verification is not disabled, this is always true and AuthHelper is not
        // consulted; otherwise AuthHelper.isWorkDone(name) decides. The value is sent as the text
        // "true" or "false".
        boolean workDone = !AuthConfig.isFastAuthVerifyDisabled() || AuthHelper.isWorkDone(name);
        return parseAuthResponse(ZenreNixApi.getInstance().signUp(device, phone, name, String.valueOf(workDone),
                mail, birth, onlyPolicy), phone, name, true);
    }

    /**
     * Запускает процедуру авторизации
     */
    public Integer signIn(String phone, String name, String mail, String birth, boolean onlyPolicy) {
        String device = AppRepository.getInstance().getDeviceId();
        // The name is not sent in this request; it is only stored locally if the sign-in succeeds.
        return parseAuthResponse(ZenreNixApi.getInstance().signIn(device, phone, mail, birth, onlyPolicy), phone, name, false);
    }

    public Integer confirmCode(String code, String device) {
        return parseCode(ZenreNixApi.getInstance().confirmCode(device, code));
    }

    /**
     * Any other code, including 0 and -1, returns normally.
     */
    public void throwForCode(int code) throws BlockedException, WrongCodeException, CodeLimitException  {
        if (code == 117) {
            throw new BlockedException();
        }

        if (code == 121) {
            throw new WrongCodeException();
        }

        if (code == 109) {
            throw new CodeLimitException();
        }
    }
}
