package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The answer to a card binding request: a SavedCard when the card is bound, or a CardForGate that
 * carries the authorisation the card still needs.
 */
public interface CardBinding {
}
