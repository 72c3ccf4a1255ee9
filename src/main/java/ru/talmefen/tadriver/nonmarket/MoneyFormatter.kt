/*
 * Formats chart values with two decimals, drops a zero fraction under either decimal separator and
 * appends the currency: 150 gives "150", 150.5 gives "150.50".
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class MoneyFormatter : ValueFormatter() {

    val mFormat: DecimalFormat = DecimalFormat("0.00")

    var currency: String = ""

    override fun getFormattedValue(value: Float): String {
        return mFormat.format(value).replace(".00", "").replace(",00", "") + currency
    }
}
