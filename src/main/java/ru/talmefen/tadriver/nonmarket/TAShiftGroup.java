package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

/**
 * A group of shifts the driver can buy, listed by its title.
 */
class TAShiftGroup {
    long id;
    String title = "";
    final ArrayList<TAShift> shifts = new ArrayList<>();

    @Override
    public String toString() {
        return title;
    }
}
