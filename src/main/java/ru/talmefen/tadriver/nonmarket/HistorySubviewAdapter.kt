/*
 * Shows the money operations of one history entry. It picks an icon and a description from the
 * numeric operation type and colours each row by the sign of its amount. Theme colours are
 * resolved once when the adapter is built and reused on every bind. A row with a receipt shows a
 * button whose tag holds the receipt id, and the listener set at creation reads that tag and hands
 * the id to onReceiptClick.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowBinding

class HistorySubviewAdapter(private val context: Context, val items: ArrayList<HistoryItem>, val onReceiptClick: (Long) -> Unit) : RecyclerView.Adapter<HistorySubviewAdapter.ViewHolder>() {

    /**
     * Text and icon tint colours: goodColor for amounts of zero or more, badColor for negative
     * ones. All three come from theme attributes in init.
     */
    private val goodColor: Int
    private val badColor: Int
    private val balanceColor: Int

    init {
        // One TypedValue is reused for every lookup. Its data is copied right after each
        // resolveAttribute, before the next call overwrites it.
        val colorTypedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorOnSurface, colorTypedValue, true)
        goodColor = colorTypedValue.data

        context.theme.resolveAttribute(R.attr.colorError, colorTypedValue, true)
        badColor = colorTypedValue.data

        context.theme.resolveAttribute(R.attr.colorOnSurface, colorTypedValue, true)
        balanceColor = colorTypedValue.data
    }

    class ViewHolder(val binding: HistoryRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = HistoryRowBinding.inflate(LayoutInflater.from(context), parent, false)
        /**
         * The listener is attached once per holder and reads the tag at click time. It therefore
         * sends the id stored by the latest bind, and rebinding only has to change the tag.
         */
        binding.ibReceipt.setOnClickListener {
            onReceiptClick(it.tag as Long)
        }
        return ViewHolder(binding)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val commentStr: String
        // imageId gets a default per range and is overwritten by codes that have their own icon. A
        // value of 0 means no icon.
        var imageId: Int

        // Types fall into ranges. 100 to 199 are credits and 200 to 299 debits. 300 to 399 and
        // exactly 400 put the item's comment into a resource string. Any other value shows the
        // comment as it is.
        when (items[position].operationType) {
            in 100 until 200 -> {

                // Поступление средств
                imageId = R.drawable.ic_history_credit_card_refund
                // Codes 105 and 108 keep the refund icon set above. A code with no case of its
                // own, such as 115, gets the wallet-plus icon and the generic text for 100.
                commentStr = when (items[position].operationType) {
                    101 -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_101)
                    }
                    102 -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_102)
                    }
                    103 -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_103)
                    }
                    104 -> {
                        imageId = R.drawable.ic_history_percent
                        context.getString(R.string.history_operation_104)
                    }
                    105 -> context.getString(R.string.history_operation_105)
                    106 -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_106)
                    }
                    107 -> {
                        imageId = R.drawable.ic_history_percent_circle
                        context.getString(R.string.history_operation_107)
                    }
                    108 -> context.getString(R.string.history_operation_108)
                    109 -> {
                        imageId = R.drawable.ic_history_percent_circle
                        context.getString(R.string.history_operation_109)
                    }
                    110 -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_110)
                    }
                    111 -> {
                        imageId = R.drawable.ic_history_percent_circle
                        context.getString(R.string.history_operation_111)
                    }
                    112 -> {
                        imageId = R.drawable.ic_history_percent_circle
                        context.getString(R.string.history_operation_112)
                    }
                    113 -> {
                        imageId = R.drawable.ic_history_percent_circle
                        context.getString(R.string.history_operation_113)
                    }
                    else -> {
                        imageId = R.drawable.ic_history_wallet_plus
                        context.getString(R.string.history_operation_100)
                    }
                }
            }
            in 200 until 300 -> {

                // Списание средств
                imageId = R.drawable.ic_history_canceled
                // Codes 212 and 213 keep the canceled icon. Unlisted codes such as 208 or 209 fall
                // to the wallet-minus icon and the generic text for 200.
                commentStr = when (items[position].operationType) {
                    201 -> {
                        imageId = R.drawable.ic_history_cash
                        context.getString(R.string.history_operation_201)
                    }
                    202 -> {
                        imageId = R.drawable.ic_history_briefcase_check
                        context.getString(R.string.history_operation_202)
                    }
                    203 -> {
                        imageId = R.drawable.ic_history_red_card
                        context.getString(R.string.history_operation_203)
                    }
                    204 -> {
                        imageId = R.drawable.ic_history_red_card
                        context.getString(R.string.history_operation_204)
                    }
                    205 -> {
                        imageId = R.drawable.ic_history_infinity
                        context.getString(R.string.history_operation_205)
                    }
                    206 -> {
                        imageId = R.drawable.ic_history_routes
                        context.getString(R.string.history_operation_206)
                    }
                    207 -> {
                        imageId = R.drawable.ic_history_infinity
                        context.getString(R.string.history_operation_207)
                    }
                    210 -> {
                        imageId = R.drawable.ic_history_credit_card_minus
                        context.getString(R.string.history_operation_210)
                    }
                    211 -> {
                        imageId = R.drawable.ic_history_briefcase_check
                        context.getString(R.string.history_operation_211)
                    }
                    212 -> context.getString(R.string.history_operation_212)
                    213 -> context.getString(R.string.history_operation_213)
                    else -> {
                        imageId = R.drawable.ic_history_wallet_minus
                        context.getString(R.string.history_operation_200)
                    }
                }
            }
            in 300 until 400 -> {
                // Every type from 300 to 399 shares one format string with the comment as its
                // argument, and none has an icon.
                imageId = 0
                commentStr = context.getString(R.string.history_operation_300, items[position].comment)
            }
            400 -> {
                // Изменение баланса
                imageId = R.drawable.ic_history_wallet_edit
                commentStr = context.getString(R.string.history_operation_400, items[position].comment)
            }
            else -> {
                imageId = 0
                commentStr = items[position].comment
            }
        }

        // Each bind resets text, icon, tint, button visibility and colours, so a reused holder
        // keeps nothing of its previous row but a hidden button's tag.
        holder.binding.commentStr.text = commentStr
        // Zero clears the left drawable, so a reused holder keeps no icon of its previous row.
        holder.binding.commentStr.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0)

        // A receipt id of 0 means no receipt, so the button is hidden and its tag is left
        // unchanged.
        if (items[position].receiptId != 0L) {
            holder.binding.ibReceipt.run {
                visibility = View.VISIBLE
                tag = items[position].receiptId
            }
        } else {
            holder.binding.ibReceipt.visibility = View.GONE
        }

        holder.binding.profitStr.text = items[position].sum

        // The sum string picks the colour. "-150.5" parses as negative and gets badColor for text
        // and icon. Text that does not parse as a float, such as "1 200", counts as 0 and gets
        // goodColor.
        val value = items[position].sum.toFloatOrNull() ?: 0f
        if (value >= 0f) {
            holder.binding.profitStr.setTextColor(goodColor)
            holder.binding.commentStr.setTextColor(goodColor)
            TextViewCompat.setCompoundDrawableTintList(holder.binding.commentStr, ColorStateList.valueOf(goodColor))
        } else {
            holder.binding.profitStr.setTextColor(badColor)
            holder.binding.commentStr.setTextColor(badColor)
            TextViewCompat.setCompoundDrawableTintList(holder.binding.commentStr, ColorStateList.valueOf(badColor))
        }
    }
}
