package ru.talmefen.tadriver.nonmarket;

import java.util.HashMap;

/**
 * The car options a unit offers, by option id.
 */
class CarOptionsList extends HashMap<Long, CarOption> {
}
