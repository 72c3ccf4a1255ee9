/*
 * Converts between positions in a fixed ascending list of distances in metres and the distances
 * themselves, clamping a negative position to the first entry and a too-large one to the last.
 * distanceToString clamps a position the same way against a string-array resource, so its text
 * matches match() only while both arrays line up.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context

class DistanceMatcher {

    companion object {
        /**
         * Дискретный ряд расстояний до объекта
         */
        val matcher = arrayOf(200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000)

        @JvmStatic
        fun match(value: Int): Int {
            return when {
                value < 0 -> matcher[0]
                value >= matcher.size -> matcher.last()
                else -> matcher[value]
            }
        }

        @JvmStatic
        fun distanceToString(context: Context, position: Int): String {
            val items = context.resources.getStringArray(R.array.notification_distances)
            return when {
                position < 0 -> items[0]
                position >= items.size -> items.last()
                else -> items[position]
            }
        }

        /**
         * Returns -1 for any distance that is not exactly one of the listed values.
         */
        @JvmStatic
        fun matchBack(distance: Int): Int = matcher.indexOf(distance)

        /**
         * Returns the index of the first listed distance not below the argument, for example 2200
         * gives 14 (2500). Anything above 15000 gives -1.
         */
        @JvmStatic
        fun getClosestHigherDistance(distance: Int): Int {
            if (matcher.isNotEmpty()) {
                for (index in matcher.indices) {
                    if (distance <= matcher[index])
                        return index
                }
            }
            return -1
        }
    }
}
