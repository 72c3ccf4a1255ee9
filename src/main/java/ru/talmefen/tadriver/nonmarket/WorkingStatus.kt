/*
 * Maps stored integer codes to working statuses; 1 is WORKING, 2 is ROBOT, and any other value is
 * REST.
 */
package ru.talmefen.tadriver.nonmarket

enum class WorkingStatus {
    REST, WORKING, ROBOT;

    companion object {
        @JvmStatic
        fun fromInt(value: Int): WorkingStatus {
            return when (value) {
                1    -> WORKING
                2    -> ROBOT
                else -> REST
            }
        }
    }
}
