/*
 * Three period lengths as enum constants: day, week and month.
 */
package ru.talmefen.tadriver.nonmarket

enum class StackMode {
    DAY, WEEK, MONTH
}
