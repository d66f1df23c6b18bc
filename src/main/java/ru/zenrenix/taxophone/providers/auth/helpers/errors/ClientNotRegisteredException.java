package ru.zenrenix.taxophone.providers.auth.helpers.errors;

/**
 * The phone is not registered as a client of the taxi company.
 */
public class ClientNotRegisteredException extends RuntimeException {
    static final long serialVersionUID = 1L;
}
