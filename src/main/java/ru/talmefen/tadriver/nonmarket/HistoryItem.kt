package ru.talmefen.tadriver.nonmarket

/**
 * One balance operation of the history: its type, comment, amount and the balance after it.
 * receiptId 0 means no receipt.
 */
class HistoryItem(val operationType: Int, val comment: String, val sum: String, val endBalance: String, val receiptId: Long)
