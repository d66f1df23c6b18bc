package ru.zenrenix.taxophone.c.c.auth;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;

/**
 * Таймер корректности сохранения времени отправки смс и операции с ним
 */
public class AuthCodeTimer {

    /**
     * Получение разницы во времени между сегодняшним днем и отправкой смс
     */
    public Long getElapsedSeconds() {
        // null means no send time has been stored; callers then treat resending as not blocked and
        // show "".
        Date result = AuthStorage.getLastSmsRequestTime();
        if (result == null) return null;

        // Integer division truncates, so 59,999 ms counts as 59 seconds.
        long diff = new Date().getTime() - result.getTime();
        return diff / 1000;
    }

    /**
     * Получение оставшегося времени до следующей отправки смс
     */
    public String getRemainingTimeText() {
        Long elapsed = getElapsedSeconds();
        if (elapsed == null) return "";

        // Counts down from 60 s: elapsed 15 gives 45, shown as "00:45"; elapsed 0 gives "01:00".
        long minutes = (60 - elapsed) / 60;
        long seconds = (60 - elapsed) % 60;

        return String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
    }

    /**
     * Проверка на корректное время таймера отправки смс
     */
    public boolean isResendBlocked() {
        Long elapsed = getElapsedSeconds();
        // Negative elapsed time, as after a clock change, does not block resending.
        return elapsed != null && elapsed >= 0 && getElapsedSeconds() < 60;
    }

    /**
     * Сохранение текущего времени в качестве времени отправки смс
     */
    public void saveSentTime() {
        AuthStorage.setLastSmsRequestTime(new Date());
    }

    /**
     * Признак блокировки повторной отправки смс
     */
    public Single<Boolean> observeResendBlocked() {
        // The flag is computed once, when this method is called.
        return Single.just(isResendBlocked());
    }

    public static class BlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class WrongCodeException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class CodeLimitException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ServerErrorException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }
}
