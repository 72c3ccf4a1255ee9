package ru.talmefen.tadriver.nonmarket

/**
 * One stop (queue zone) of a stops list with the drivers standing and the orders waiting there.
 * zone_id 0 is the place outside every stop.
 */
class StopInfo(val id: Long, val parent_id: Long, val zone_id: Long, val title: String, var driversCount: Int, var ordersCount: Int)
