/*
 * Keeps one order template for the whole process, reached only through getInstance because the
 * constructor is private. Callers write the draft, crew type, requirement ids, payment type, card
 * id and bonus choice into it and read them back later; clear returns every field to its starting
 * value but keeps the same instance, so references held elsewhere stay valid.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Keeps a template for the next order: the draft of the last order and the crew type, option
 * ids and payment chosen for it. The setters chain.
 */
public class OrderFactory {

    private static OrderFactory instance;

    private OrderDraft draft;
    private CrewType crewType;
    private List<Integer> requirements = new ArrayList<>();
    private String paymentType;
    private String cardId;
    private boolean bonusUsed;

    private OrderFactory() {
    }

    /**
     * Creation is lazy and the method is synchronized, so concurrent first calls still build just
     * one instance.
     */
    public static synchronized OrderFactory getInstance() {
        if (instance == null) {
            instance = new OrderFactory();
        }
        return instance;
    }

    public OrderDraft getDraft() {
        return draft;
    }

    public OrderFactory setDraft(OrderDraft draft) {
        this.draft = draft;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public OrderFactory setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    /**
     * Never null, because the field starts empty and both setRequirements and clear store a list;
     * the stored list itself is returned, so a caller's edits change the template.
     */
    public List<Integer> getRequirements() {
        return requirements;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach the template; null
     * becomes an empty list.
     */
    public OrderFactory setRequirements(List<Integer> requirements) {
        this.requirements = requirements != null ? new ArrayList<>(requirements) : new ArrayList<>();
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public OrderFactory setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getCardId() {
        return cardId;
    }

    public OrderFactory setCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    public boolean isBonusUsed() {
        return bonusUsed;
    }

    public OrderFactory setBonusUsed(boolean bonusUsed) {
        this.bonusUsed = bonusUsed;
        return this;
    }

    public void clear() {
        draft = null;
        crewType = null;
        requirements = new ArrayList<>();
        paymentType = null;
        cardId = null;
        bonusUsed = false;
    }
}
