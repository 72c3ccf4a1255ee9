/*
 * Displays zones from one or more lists in a RecyclerView grid, with each cell showing driver and
 * order counts, the current zone framed, and clicks passed to Callback. The adapter keeps its own
 * deep copies of the lists. With one list, positions map straight onto its zones; with several,
 * each list is preceded by a header row, and every position-mapping method walks the lists the
 * same way. updateInfo and updateDriverCount change those copies in place and notify only the
 * affected rows, redrawing everything when the layout changed. SpanSize, LastItemDecorator and
 * CenterSmoothScroller read the adapter to widen headers, pad the bottom row and scroll a position
 * to the centre.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * currentZone here is only the starting value; binding compares against the mutable property
 * below.
 */
class StopsAdapter(stopsLists: ArrayList<StopsList>, currentZone: Long, private val context: Context, private val isNightTheme: Boolean, val callback: Callback): RecyclerView.Adapter<StopsAdapter.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_DATA = 1
        /**
         * Background of the orders icon when a zone has at least one order; 0 (transparent) is
         * used otherwise.
         */
        private const val ORDERS_COLOR = 0xFFDBA72C.toInt()
    }

    interface Callback {
        fun zoneClicked(zone: StopInfo)
    }

    /**
     * Header holders only look up tvTitle and leave every other view null, which is why binding
     * uses safe calls throughout.
     */
    class ViewHolder(itemView: View, type: Int, context: Context, isNightTheme: Boolean): RecyclerView.ViewHolder(itemView) {
        val title: TextView? = itemView.findViewById(R.id.tvTitle)
        var driversCount: TextView? = null
        var ordersCount: TextView? = null
        private var driversBG: ImageView? = null
        var ordersBG: ImageView? = null
        var backgroundView: View? = null
        var currentZoneFrame: View? = null
        var isOrdersAnimating = false

        init {
            if(type == VIEW_TYPE_DATA) {
                backgroundView = itemView.findViewById(R.id.vBackground)
                currentZoneFrame = itemView.findViewById(R.id.vCurrentZoneFrame)
                // The driver and order icons are chosen once per holder from the theme flag, not
                // on every bind.
                driversBG = itemView.findViewById<ImageView>(R.id.ivDriversBG)?.apply {
                    setImageDrawable(if(isNightTheme)
                        AppCompatResources.getDrawable(context, R.drawable.ic_car_stops_night)
                    else
                        AppCompatResources.getDrawable(context, R.drawable.ic_car_stops_day)
                    )
                }
                ordersBG = itemView.findViewById<ImageView>(R.id.ivOrdersBG)?.apply {
                    setImageDrawable(if(isNightTheme)
                            AppCompatResources.getDrawable(context, R.drawable.ic_coin_stops_night)
                        else
                            AppCompatResources.getDrawable(context, R.drawable.ic_coin_stops_day)
                    )
                }
                driversCount = itemView.findViewById(R.id.tvDriversCount)
                ordersCount = itemView.findViewById(R.id.tvOrdersCount)
            }
        }
    }
    /**
     * Deep copies let updateInfo compare against lists the caller later changes, and keep the
     * zones it mutates separate from the caller's objects.
     */
    var items = ArrayList<StopsList>().apply { stopsLists.forEach { add(it.deepCopy()) } }
    val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var currentZone: Long = currentZone

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        = if(viewType == VIEW_TYPE_HEADER)
            ViewHolder(inflater.inflate(R.layout.stops_header, parent, false), VIEW_TYPE_HEADER, context, isNightTheme)
        else
            ViewHolder(inflater.inflate(R.layout.stops_item, parent, false), VIEW_TYPE_DATA, context, isNightTheme)

    /**
     * With lists of 2 and 3 zones, position 0 is a header, 1–2 are data, 3 is a header and 4–6 are
     * data.
     */
    override fun getItemViewType(position: Int): Int {
        // With several lists each list is preceded by its own header row
        if(items.size > 1) {
            var i = 0
            items.forEach { list ->
                if (position == i++) return VIEW_TYPE_HEADER
                i += list.zones.size
                if (position < i) {
                    return VIEW_TYPE_DATA
                }
            }
        }

        // Single-list layouts have no headers, and positions past the end also fall through to
        // data.
        return VIEW_TYPE_DATA
    }

    /**
     * For lists of 2 and 3 zones this gives 2+1 + 3+1 = 7; a single list adds no header, and no
     * lists give 0.
     */
    override fun getItemCount(): Int = if(items.size == 1) items[0].zones.size else if(items.size > 1) items.sumOf { list -> list.zones.size + 1 } else 0

    /**
     * Matches on zone_id, so a zone that appears in several lists yields several positions; an
     * empty result means it is not shown.
     */
    fun getZonePositions(zoneId: Long): ArrayList<Int>
        = ArrayList<Int>().apply {
            if(items.size == 0) return this
            var i = 0
            // The first i++ skips the list's header row, so each zone gets its own position.
            if(items.size > 1) items.forEach { list ->
                i++
                list.zones.forEach { zone ->
                    if(zone.zone_id == zoneId) add(i)
                    i++
                }
            }
            else items[0].zones.forEach { zone ->
                val pos = i++
                if(zone.zone_id == zoneId) add(pos)
            }
        }

    /**
     * Walks the same layout as getItemViewType: a header position only sets the list title and
     * returns, and otherwise the zone is taken at position - i within its list, e.g. position 4
     * with lists of 2 and 3 zones gives the second list's zones[0].
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item: StopInfo? = null
        if(items.size > 1) {
            var i = 0
            for (list in items) {
                if (i == position) {
                    holder.title?.text = list.title
                    return
                }
                i++
                if (position < i + list.zones.size) {
                    item = list.zones[position - i]
                    break
                }
                i += list.zones.size
            }
        }
        else item = items[0].zones[position]

        item?.let { item ->
            holder.title?.text = if(item.zone_id == 0L) context.getString(R.string.out_of_stop) else item.title
            holder.driversCount?.text = item.driversCount.toString()
            holder.ordersCount?.text = item.ordersCount.toString()
            // Both branches set a colour because holders are recycled; without the reset, a zone
            // with no orders could keep the orders colour.
            if(item.ordersCount > 0)
                holder.ordersBG?.setBackgroundColor(ORDERS_COLOR)
            else
                holder.ordersBG?.setBackgroundColor(0)
            // Compared against the mutable currentZone, so changing that property shows only once
            // rows are rebound.
            if(item.zone_id == currentZone) holder.currentZoneFrame?.setBackgroundResource(R.drawable.current_stop_background)
            else holder.currentZoneFrame?.setBackground(null)
            holder.itemView.setOnClickListener { callback.zoneClicked(item) }
        }
    }

    /**
     * Finds a zone by reference (===), not by id, so it succeeds only for objects held in items;
     * otherwise, including when there are no lists, it returns -1.
     */
    private fun getItemPosition(item: StopInfo): Int {
        var i = 0
        if(items.size == 1) {
            items[0].zones.forEach { zone ->
                if(zone === item) return i
                i++
            }
        }
        else {
            items.forEach { list ->
                i++
                list.zones.forEach { zone ->
                    if (zone === item) return i
                    i++
                }
            }
        }

        return -1
    }

    /**
     * Returns the positions whose ordersCount rose. If the structure differs (list count, list
     * ids, zone counts or zone ids), a deep copy of new_items becomes items, everything is redrawn
     * and the result is empty.
     */
    fun updateInfo(new_items: ArrayList<StopsList>): ArrayList<Int> {
        // changedOrdersCount drives the redraws and increasedOrdersCount the returned positions;
        // the zone objects are collected first and their positions looked up afterwards.
        val changedOrdersCount = ArrayList<StopInfo>()
        val increasedOrdersCount = ArrayList<StopInfo>()
        val ret = ArrayList<Int>()
        if(items.size != new_items.size) {
            items = ArrayList(new_items.map { it.deepCopy() })
            notifyDataSetChanged()
            return ret
        }
        // A structural mismatch leaves the loop after a full reset, so counts already copied into
        // earlier zones are simply replaced.
        items.forEachIndexed { i, list ->
            if(list.id != new_items[i].id || list.zones.size != new_items[i].zones.size) {
                items = ArrayList(new_items.map { it.deepCopy() })
                notifyDataSetChanged()
                return ret
            }
            list.zones.forEachIndexed { j, zone ->
                if(zone.id != new_items[i].zones[j].id) {
                    items = ArrayList(new_items.map { it.deepCopy() })
                    notifyDataSetChanged()
                    return ret
                }
                else {
                    if(zone.ordersCount != new_items[i].zones[j].ordersCount) {
                        changedOrdersCount.add(zone)
                        if(zone.ordersCount < new_items[i].zones[j].ordersCount) increasedOrdersCount.add(zone)
                        // Updating the existing object in place keeps its identity, so
                        // getItemPosition can still find it below; going from 3 to 5 orders marks
                        // the row changed and increased, going from 5 to 2 only changed.
                        zone.ordersCount = new_items[i].zones[j].ordersCount
                    }
                }
            }
        }
        if(changedOrdersCount.size > 0) changedOrdersCount.forEach { var pos = getItemPosition(it)
            if(pos != -1) notifyItemChanged(pos)
        }
        increasedOrdersCount.forEach { zone ->
            val pos = getItemPosition(zone)
            if(pos != -1) ret.add(pos)
        }

        return ret
    }

    /**
     * Sets driversCount on every zone with this zone_id in any list and redraws each of those
     * rows; the list structure is never changed here.
     */
    fun updateDriverCount(zoneId: Long, driversCount: Int) {
        if(items.size == 0) return
        var i = 0
        if(items.size > 1) items.forEach { list ->
            i++
            list.zones.forEach { zone ->
                if(zone.zone_id == zoneId) {
                    zone.driversCount = driversCount
                    notifyItemChanged(i)
                }
                i++
            }
        }
        else items[0].zones.forEach { zone ->
            val pos = i++
            if(zone.zone_id == zoneId) {
                zone.driversCount = driversCount
                notifyItemChanged(pos)
            }
        }
    }

    class SpanSize(val adapter: StopsAdapter, private val defaultSpan: Int): GridLayoutManager.SpanSizeLookup() {
        /**
         * Headers span the full row of defaultSpan columns, and each zone takes one column.
         */
        override fun getSpanSize(position: Int): Int = if(adapter.getItemViewType(position) == VIEW_TYPE_HEADER) defaultSpan else 1
    }

    class LastItemDecorator(private val spanSize: Int, private val margin: Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            val count = parent.adapter?.itemCount ?: 0
            // Expects the RecyclerView's adapter to be a StopsAdapter; the cast fails otherwise.
            val items = (parent.adapter as StopsAdapter).items
            // Pads the last spanSize positions only when the last list's zone count is a multiple
            // of spanSize, so its final row is full: with spanSize 3 and 6 zones the last three
            // cells get the margin, with 7 zones none do.
            if(items.size > 0 && pos >= count - spanSize && items[items.size - 1].zones.size % spanSize == 0) {
                outRect.bottom = margin
            }
        }
    }

    class CenterSmoothScroller(context: Context): LinearSmoothScroller(context) {
        /**
         * Returns the offset from the view's centre to the box's centre, so the target ends
         * centred and snapPreference is ignored; a box of 0–1000 and a view of 100–200 give 500 -
         * 150 = 350.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int
            = (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
    }
}
