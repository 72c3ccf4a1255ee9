/*
 * Holds an id-tagged, titled list of zones; deepCopy builds new StopInfo objects so the copy's
 * counts change independently.
 */
package ru.talmefen.tadriver.nonmarket

class StopsList(val id:Long, val title:String, val zones:ArrayList<StopInfo>) {
    fun deepCopy(): StopsList
        = StopsList(id, title, ArrayList<StopInfo>().apply {
            zones.forEach { zone ->
                add(StopInfo(zone.id, zone.parent_id, zone.zone_id, zone.title, zone.driversCount, zone.ordersCount))
            }
        })
}
