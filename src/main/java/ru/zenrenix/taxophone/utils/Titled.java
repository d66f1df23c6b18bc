package ru.zenrenix.taxophone.utils;

/**
 * Something shown to the user under a title.
 */
public interface Titled {

    String getTitle();
}
