/*
 * Shows the view modes as a list of tappable text rows (list, map and, when withStops is set,
 * stops), coloured from the theme's primary colours. A tap passes the row's adapter position to a
 * lookup that finds the ViewMode whose raw value equals that position. The lookup then sets
 * selected and calls onModeSelected. The selected setter refreshes the old and new rows by their
 * raw values, so onBindViewHolder repaints the highlight. Rows are bound by fixed position, so
 * each mode's raw value must match its row: 0 is LIST, 1 is MAP and 2 is STOPS.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

class ViewModesListAdapter(
    val context: Context,
    private val withStops: Boolean,
    theme: Resources.Theme,
    val onModeSelected: (ViewMode) -> Unit
) : RecyclerView.Adapter<ViewModesListAdapter.ViewHolder>() {

    private val textColor: Int
    private val onSelectedColor: Int

    /**
     * One TypedValue is reused for both lookups, so each colour's data is copied into its field
     * right after its own resolveAttribute call, before the next call overwrites it.
     */
    init {
        val typedValue = TypedValue()

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        textColor = typedValue.data

        theme.resolveAttribute(R.attr.colorOnPrimary, typedValue, true)
        onSelectedColor = typedValue.data

    }

    /**
     * Setting the same value again causes no refresh. A change refreshes the row whose position
     * equals the old value's raw and the row of the new one. Setting null only un-highlights the
     * old row.
     */
    var selected: ViewMode? = null
        set(value) {
            val old = field
            field = value
            if (old != value) {
                if (old != null)
                    notifyItemChanged(old.raw)
                if (value != null)
                    notifyItemChanged(value.raw)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isAllCaps = true
            val padding = CommonFunctions.DPtoPX(context, 8f)
            setPadding(padding, padding, padding, padding)
            compoundDrawablePadding = padding
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }) {
            // If no mode's raw equals the clicked position, nothing happens: selected stays
            // unchanged and onModeSelected is not called. An example is a position of -1 from a
            // holder that is no longer bound.
            for (viewMode in ViewMode.values()) {
                if (viewMode.raw == it) {
                    selected = viewMode
                    onModeSelected(viewMode)
                    break
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The stops row is position 2, so it is only reachable when withStops is true. Otherwise
        // there are two rows, 0 and 1.
        return if (withStops) 3 else 2
    }

    /**
     * Each branch sets the label, the end icon and all three colours. Holders are recycled, so the
     * unselected branch must reset the transparent background (0) and the primary tint, or an old
     * highlight would carry over.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (position) {
            0    -> {
                holder.view.text = context.getString(R.string.list_mode)
                holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_24, 0)
                if (selected == ViewMode.LIST) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(0)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }
            1    -> {
                holder.view.text = context.getString(R.string.tab_map)
                holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_map, 0)
                if (selected == ViewMode.MAP) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(0)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }
            2    -> {
                holder.view.text = context.getString(R.string.tab_stops)
                holder.view.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.car_brake_parking,
                    0
                )
                if (selected == ViewMode.STOPS) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(0)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }
        }
    }

    class ViewHolder(val view: TextView, onSelected: (Int) -> Unit) :
        RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // The position is read when the row is tapped, not when the holder is created, so
                // it stays correct after the holder is rebound to another row.
                onSelected(adapterPosition)
            }
        }
    }
}
