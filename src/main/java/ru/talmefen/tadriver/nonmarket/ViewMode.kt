/*
 * Display modes, each carrying a fixed integer raw value.
 */
package ru.talmefen.tadriver.nonmarket

enum class ViewMode (val raw: Int) {
    LIST(0),
    MAP(1),
    STOPS(2)
}
