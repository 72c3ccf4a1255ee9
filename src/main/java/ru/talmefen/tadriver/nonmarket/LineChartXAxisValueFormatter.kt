package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Labels of the history chart's x axis, whose values are whole days since the epoch: the day
 * ("05.03"), the week from its first day ("04.03-10.03") or the month ("мар. 2024").
 */
class LineChartXAxisValueFormatter(private val stackMode: StackMode) : ValueFormatter() {

    private val dayFormat = utcFormat("dd.MM")
    private val monthFormat = utcFormat("LLL yyyy")

    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun getFormattedValue(value: Float): String {
        val day = TimeUnit.DAYS.toMillis(value.toLong())
        return when (stackMode) {
            StackMode.DAY -> dayFormat.format(Date(day))
            StackMode.WEEK -> dayFormat.format(Date(day)) + "-" +
                    dayFormat.format(Date(day + TimeUnit.DAYS.toMillis(6)))
            StackMode.MONTH -> monthFormat.format(Date(day))
        }
    }
}
