/*
 * Immutable snapshot of the profile form's name, phone, mail and birthday, set once in the
 * constructor. AuthParams.isChangedFrom compares these four values with its own fields to detect
 * edits.
 */
package ru.zenrenix.taxophone.c.c.profile;

/**
 * Неизменяемые данные с форми профиля
 */
public final class ProfileData {
    private final String name;
    private final String phone;
    private final String mail;
    private final String bDay;

    public ProfileData(String name, String phone, String mail, String bDay) {
        this.name = name;
        this.phone = phone;
        this.mail = mail;
        this.bDay = bDay;
    }

    public final String getBDay() {
        return this.bDay;
    }

    public final String getMail() {
        return this.mail;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhone() {
        return this.phone;
    }
}
