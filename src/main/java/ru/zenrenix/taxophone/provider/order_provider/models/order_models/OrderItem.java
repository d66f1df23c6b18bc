package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * A row of the current orders list: an order the server knows, or one not created yet.
 */
public interface OrderItem {

    enum ItemType {
        CREATED,
        UNCREATED
    }

    ItemType getType();

    long getOrderId();
}
