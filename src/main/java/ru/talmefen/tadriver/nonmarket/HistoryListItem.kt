package ru.talmefen.tadriver.nonmarket

/**
 * One history row: the operations of one order (orderId 0 for operations without an order) with
 * the order's price, currency, distances in kilometres and addresses.
 */
class HistoryListItem(
    val time: String,
    val orderId: Long,
    val orderPrice: String,
    val currency: String,
    val pickupDistance: Double,
    val orderDistance: Double,
    val addresses: ArrayList<String>,
    val items: ArrayList<HistoryItem>
)
