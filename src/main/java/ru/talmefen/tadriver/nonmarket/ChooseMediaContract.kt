package ru.talmefen.tadriver.nonmarket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * Lets the user pick one or more images or videos; the result is the chosen files' Uris, empty
 * when nothing was picked.
 */
class ChooseMediaContract : ActivityResultContract<MediaType, ArrayList<Uri>>() {
    override fun createIntent(context: Context, input: MediaType) =
        Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (input == MediaType.IMAGE) "image/*" else "video/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        if (resultCode != Activity.RESULT_OK || intent == null) return uris
        val clip = intent.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        } else {
            intent.data?.let { uris.add(it) }
        }
        return uris
    }
}
