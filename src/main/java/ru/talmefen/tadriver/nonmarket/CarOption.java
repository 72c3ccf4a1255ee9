package ru.talmefen.tadriver.nonmarket;

/**
 * A car option of an order; it adds price_fix and price_percent percent of the fare.
 */
class CarOption {
    long id;
    String title;
    TDecimal price_fix;
    TDecimal price_percent;

    CarOption(long id, String title, TDecimal price_fix, TDecimal price_percent) {
        this.id = id;
        this.title = title;
        this.price_fix = price_fix;
        this.price_percent = price_percent;
    }
}
