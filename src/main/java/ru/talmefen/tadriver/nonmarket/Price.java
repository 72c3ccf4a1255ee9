package ru.talmefen.tadriver.nonmarket;

/**
 * An amount of money, printed as TDecimal prints it.
 */
class Price {
    private final TDecimal value;

    Price(float value) {
        this.value = TDecimal.fromFloat(value);
    }

    String toString(boolean addCents) {
        return value.toString(addCents);
    }
}
