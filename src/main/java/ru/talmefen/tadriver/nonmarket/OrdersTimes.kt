/*
 * Keeps a rolling count of order times, in seconds, from the last day, stored as a JSON list in
 * SharedPreferences. load reads and prunes the stored list; addOrderTime prunes, appends and
 * saves; getOrdersCount prunes and returns the size.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.LinkedList

/**
 * Thread safe
 * Время в секундах
 */
class OrdersTimes() {

    private val list = LinkedList<Long>()
    /**
     * Lock held by every method that touches list.
     */
    private val syncObj: Any = Any()

    constructor(items: LinkedList<Long>) : this() {
        list.addAll(items)
    }

    fun addOrderTime(time: Long, pref: SharedPreferences) {
        synchronized(syncObj) {
            removeOldTimes(list)
            // Pruning stops at the first recent entry, so times must be added in non-decreasing
            // order.
            list.add(time)
            save(list, pref)
        }
    }

    fun getOrdersCount(): Int {
        synchronized(syncObj) {
            removeOldTimes(list)
            return list.size
        }
    }


    companion object {
        private const val SETTING_NAME = "ordersTimes"
        @JvmStatic
        fun load(pref: SharedPreferences): OrdersTimes {
            val gson = Gson()
            val json = pref.getString(SETTING_NAME, "") ?: ""
            // A missing or empty setting gives an empty tracker without writing anything.
            if (json.isEmpty()) return OrdersTimes()

            val type = genericType<LinkedList<Long>>()
            val list: LinkedList<Long> = gson.fromJson(json, type)
            val countBeforeRemove = list.size
            removeOldTimes(list)
            val countAfterRemove = list.size
            // Writes back only when pruning dropped something.
            if (countBeforeRemove != countAfterRemove) {
                save(list, pref)
            }
            return OrdersTimes(list)
        }

        private fun save(list: LinkedList<Long>, pref: SharedPreferences) {
            val gson = Gson()
            val prefEditor = pref.edit()
            prefEditor.putString(SETTING_NAME, gson.toJson(list))
            prefEditor.apply()
        }

        // Drops times older than one day from the head of the list (times are ascending)
        private fun removeOldTimes(list: LinkedList<Long>) {
            // With now at 100000 s, border is 13600: 13599 is dropped, 13600 is kept.
            val border = System.currentTimeMillis() / 1000 - 86400
            var removeLessThanIndex = -1
            for (i in 0 until list.size) {
                val time = list[i]
                if (time < border) {
                    removeLessThanIndex = i
                } else break
            }
            if (removeLessThanIndex == -1) return
            // Removes index+1 head entries; index 1 removes two.
            for (i in 0..removeLessThanIndex) {
                list.removeFirst()
            }
        }
    }
}

/**
 * The reified anonymous subclass keeps the full generic type, so Gson builds LinkedList<Long>.
 */
inline fun <reified T> genericType() = object : TypeToken<T>() {}.type
