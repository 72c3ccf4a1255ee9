/*
 * Lists four map modes: ROUTE, CAR, AUTO and OTHER.
 */
package ru.talmefen.tadriver.nonmarket

enum class MapMode {
    ROUTE, CAR, AUTO, OTHER
}
