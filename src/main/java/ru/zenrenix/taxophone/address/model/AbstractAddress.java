package ru.zenrenix.taxophone.address.model;

import ru.zenrenix.taxophone.utils.Locatable;
import ru.zenrenix.taxophone.utils.Titled;

/**
 * Базовый класс для всех адресов (AddressBeforeCreating, AddressAfterCreating).
 * Содержит общие методы для работы с координатами, заголовком и подзаголовком.
 */
public abstract class AbstractAddress implements Locatable, Titled {

    /**
     * Implementations may return null here; AddressAfterCreating always does, while
     * AddressBeforeCreating returns its stored subtitle.
     */
    public abstract String getSubtitle();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

    @Override
    public abstract String getTitle();
}
