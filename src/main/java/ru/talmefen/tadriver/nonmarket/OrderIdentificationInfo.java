package ru.talmefen.tadriver.nonmarket;

/**
 * The three values that together name an order.
 */
class OrderIdentificationInfo {
    final long id;
    final long memberId;
    final int exchangeProvider;

    OrderIdentificationInfo(long id, long memberId, int exchangeProvider) {
        this.id = id;
        this.memberId = memberId;
        this.exchangeProvider = exchangeProvider;
    }
}
