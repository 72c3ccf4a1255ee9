/*
 * Feeds a paged list of history entries to a RecyclerView, one card per entry with its time,
 * optional order details, an address chain and a nested list of money operations. Pages arrive
 * through addItems, which either replaces everything or appends the next page. Binding the final
 * row while more remains calls Callbacks.onLoadMore. Receipt clicks from the nested
 * HistorySubviewAdapter are passed on through Callbacks.onReceipt.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.DestinationIndicatorView.IndicatorType
import ru.talmefen.tadriver.nonmarket.databinding.AddressesRowBinding
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowNewBinding

class HistoryNewAdapter(private val context: Context, private var items: ArrayList<HistoryListItem>, private val callback: Callbacks) : RecyclerView.Adapter<HistoryNewAdapter.ViewHolder>() {

    /**
     * Number of the last page that addItems accepted. A replace resets it to 0, so the next append
     * must be page 1.
     */
    private var page = 0
    /**
     * Set by each addItems call. While it is true, reaching the last row requests nothing more.
     */
    private var allLoaded = false

    fun clear() {
        if (items.size != 0) {
            val count = items.size
            items.clear()
            notifyItemRangeRemoved(0, count)
        }
    }

    fun addItems(newItems: ArrayList<HistoryListItem>, page: Int, replace: Boolean, allLoaded: Boolean) {
        // The old size is taken before the list changes so the notifications below can compare old
        // and new sizes.
        val count = items.size

        if (replace) {
            items.clear()
            this.page = 0
        } else {
            // Only the page right after the last accepted one is appended. A repeated or skipped
            // page, say 3 when page is 1, is dropped without touching the list or the flags.
            if (page != this.page + 1) {
                return
            }
            this.page = page
        }

        this.allLoaded = allLoaded
        items.addAll(newItems)

        // Old size against new size picks the notifications: 5 old rows and 8 new mark 0..4
        // changed and insert 3 at 5; 8 old rows and 5 new mark 0..4 changed and remove 3 at 5.
        if (replace) {
            if (items.size < count) {
                notifyItemRangeChanged(0, items.size)
                notifyItemRangeRemoved(items.size, count - items.size)
            } else if (items.size > count) {
                notifyItemRangeChanged(0, count)
                notifyItemRangeInserted(count, items.size - count)
            } else {
                notifyItemRangeChanged(0, count)
            }
        } else {
            notifyItemRangeInserted(count, items.size - count)
        }
    }

    class ViewHolder(val binding: HistoryRowNewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = HistoryRowNewBinding.inflate(LayoutInflater.from(context), parent, false)

        /**
         * The nested list has reverseLayout set, so an entry's first operation is drawn at the
         * bottom.
         */
        binding.paymentItems.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        return ViewHolder(binding)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.time.text = items[position].time

        holder.binding.llAddresses.removeAllViews()

        // An orderId of 0 marks an entry with no order. Its sum and distance are hidden and its
        // addresses stay empty.
        if (items[position].orderId == 0L) {
            holder.binding.orderSum.visibility = View.GONE
            holder.binding.distanceInfo.visibility = View.GONE
        } else {
            // Выполненный заказ

            val price = items[position].orderPrice.replace(".00", "")
            // The price loses ".00" before the check, so "0.00" becomes "0" and hides the sum.
            holder.binding.orderSum.run {
                visibility = if (price != "0") View.VISIBLE else View.GONE
                text = price + CommonFunctions.getCurrencyLocalized(context, items[position].currency)
            }

            holder.binding.distanceInfo.visibility = View.VISIBLE
            holder.binding.distanceInfo.text = HtmlCompat.fromHtml(context.getString(R.string.history_distance_info, items[position].pickupDistance, items[position].orderDistance), HtmlCompat.FROM_HTML_MODE_LEGACY)

            val inflater = LayoutInflater.from(context)
            // One address gets SINGLE. Otherwise the first gets START, the last END and the rest
            // MIDDLE.
            for (i in 0 until items[position].addresses.size) {
                val addressBinding = AddressesRowBinding.inflate(inflater, holder.binding.llAddresses, false)
                if (i == 0) {
                    if (items[position].addresses.size == 1) {
                        addressBinding.divIcon.setType(IndicatorType.SINGLE)
                    } else {
                        addressBinding.divIcon.setType(IndicatorType.START)
                    }
                } else if (i == items[position].addresses.size - 1) {
                    addressBinding.divIcon.setType(IndicatorType.END)
                } else {
                    addressBinding.divIcon.setType(IndicatorType.MIDDLE)
                }

                addressBinding.tvAddress.text = items[position].addresses[i]

                holder.binding.llAddresses.addView(addressBinding.root)
            }
        }

        // The end balance comes from the entry's first operation, so every entry needs at least
        // one item.
        holder.binding.endBalance.text = items[position].items[0].endBalance
        holder.binding.paymentItems.adapter = HistorySubviewAdapter(context, items[position].items) {
            callback.onReceipt(it)
        }

        // Each bind of the last row asks for page + 1 again until it arrives. The page check in
        // addItems drops a duplicate delivery.
        if (!allLoaded && position == items.size - 1) {
            callback.onLoadMore(page + 1)
        }
    }

    interface Callbacks {
        fun onLoadMore(page: Int)
        fun onReceipt(id: Long)
    }
}
