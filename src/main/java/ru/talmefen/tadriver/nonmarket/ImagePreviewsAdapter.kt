/*
 * Holds the attachment list for a RecyclerView and enforces its limits when files are added.
 * addItem checks count, duplicate URI and combined size in that order. It returns either the new
 * position or a negative code and leaves notification to the caller. removeItem and setThumbnail
 * find their entry and notify the adapter themselves. A thumbnail arrives later by URI, so a row
 * is first bound without an image and is rebound once setThumbnail stores one. Clicks on a row
 * pass the bound item to PreviewCallbacks.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * The feedback attachments: at most MAX_ITEMS files of MAX_TOTAL_SIZE bytes together, each shown
 * by its thumbnail with a remove button.
 */
class ImagePreviewsAdapter(
    private val context: Context,
    private val callbacks: PreviewCallbacks
) : RecyclerView.Adapter<ImagePreviewsAdapter.ViewHolder>() {

    companion object {
        const val MAX_ITEMS = 5
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes. The Long literal keeps the whole product in Long.
         */
        const val MAX_TOTAL_SIZE = 50L * 1024 * 1024

        /**
         * Negative, so they cannot be mistaken for a position, which is 0 or more.
         */
        const val ERROR_TOO_MANY = -1
        const val ERROR_TOO_LARGE = -2
        const val ERROR_DUPLICATE = -3
    }

    class ThumbnailInfo(val uri: Uri, val description: String, val size: Long) {
        var thumbnail: Drawable? = null
    }

    interface PreviewCallbacks {
        fun onOpen(item: ThumbnailInfo)
        fun onRemove(item: ThumbnailInfo)
    }

    val items = ArrayList<ThumbnailInfo>()

    /**
     * Returns the new item's position, or ERROR_TOO_MANY, ERROR_DUPLICATE or ERROR_TOO_LARGE when
     * the file is not added. The caller notifies the change.
     */
    fun addItem(uri: Uri, description: String, size: Long): Int {
        if (items.size >= MAX_ITEMS) return ERROR_TOO_MANY
        // Because the checks run in this order, a sixth file reports ERROR_TOO_MANY even if it is
        // also a duplicate.
        if (items.any { it.uri == uri }) return ERROR_DUPLICATE
        // The new size is added to the current total. With 45 MiB already held, a 6 MiB file makes
        // 51 MiB and is refused, while a total of exactly 50 MiB is accepted.
        if (items.sumOf { it.size } + size > MAX_TOTAL_SIZE) return ERROR_TOO_LARGE
        items.add(ThumbnailInfo(uri, description, size))
        return items.size - 1
    }

    fun removeItem(item: ThumbnailInfo) {
        // ThumbnailInfo is a plain class without equals, so only the same instance matches.
        val position = items.indexOf(item)
        if (position < 0) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setThumbnail(uri: Uri, thumbnail: Drawable) {
        // Does nothing when the item was removed before its thumbnail arrived.
        val position = items.indexOfFirst { it.uri == uri }
        if (position < 0) return
        items[position].thumbnail = thumbnail
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.image_preview_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // thumbnail may still be null, which clears the image left in a recycled view.
        holder.ivThumbnail.setImageDrawable(item.thumbnail)
        holder.ivThumbnail.contentDescription = item.description
        // The listeners capture the item itself rather than its position, so a click after earlier
        // rows were removed still refers to the right entry.
        holder.ivThumbnail.setOnClickListener { callbacks.onOpen(item) }
        holder.ibRemove.setOnClickListener { callbacks.onRemove(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbnail: ImageView = ViewCompat.requireViewById(view, R.id.ivThumbnail)
        val ibRemove: View = ViewCompat.requireViewById(view, R.id.ibRemoveAttachment)
    }
}
