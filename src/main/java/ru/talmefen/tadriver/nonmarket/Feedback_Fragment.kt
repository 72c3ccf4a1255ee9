/*
 * Collects a feedback message with picked image and video attachments and uploads it as one
 * multipart POST. Picked URIs go through imagesSelected into ImagePreviewsAdapter, which holds the
 * attachment list; each accepted URI gets a thumbnail decoded off the main thread and handed back
 * through showThumbnail. The send button reads the adapter's items and starts sendFeedback on
 * ioScope. sendFeedback streams the parts on a separate thread, posts progress to the main thread
 * through uiScope, and ends in onFeedbackSent with the HTTP status. Attachment URIs are saved in
 * onSaveInstanceState and added again in onCreateView.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.talmefen.tadriver.nonmarket.databinding.FragmentFeedbackBinding

class Feedback_Fragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; code that can run after the view is gone
     * reads this field and returns on null.
     */
    private var _binding: FragmentFeedbackBinding? = null
    /**
     * Throws if read outside the view's lifetime, so only code that runs while the view exists
     * uses it.
     */
    private val binding
        get() = _binding!!

    /**
     * Remembers the last applied state so the disclaimers' visibility changes only on a
     * transition, not on every layout pass.
     */
    private var keyboardShown = false

    /**
     * Registered as a field initializer so it exists before the fragment is started, which the
     * Activity Result API requires; the chosen URIs go straight to imagesSelected.
     */
    private val chooseImagesContract =
        registerForActivityResult(ChooseMediaContract()) { uris ->
            imagesSelected(uris)
        }

    private val addPhotoClickListener = View.OnClickListener {
        // Photos and videos share one launcher; only the MediaType argument differs.
        chooseImagesContract.launch(MediaType.IMAGE)
    }

    private val addVideoClickListener = View.OnClickListener {
        chooseImagesContract.launch(MediaType.VIDEO)
    }

    /**
     * Neither scope is cancelled in this class, so coroutines launched on them can outlive the
     * view; the UI methods they end in read _binding and return when it is null.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val sendFeedbackListener = View.OnClickListener {
        val message = binding.etMessage.text.toString()
        // A detached fragment has no activity, and the click then does nothing.
        val context = activity?.applicationContext ?: return@OnClickListener

        // Only an empty message is rejected; a message of spaces passes.
        if (message == "") {
            Toast.makeText(context, context.getString(R.string.no_feedback_message), Toast.LENGTH_SHORT).show()
            return@OnClickListener
        }

        // Relies on onCreateView having installed an ImagePreviewsAdapter.
        val attachmentsAdapter = binding.rvAttachments.adapter as ImagePreviewsAdapter

        val attachmentItems = attachmentsAdapter.items

        var totalAttachmentsSize = 0L
        attachmentItems.forEach {
            totalAttachmentsSize += it.size
        }

        val activity = activity as MainMaterialActivity
        // Only the first entry of this list is sent, as the "ip" form field.
        val ipList = CommonFunctions.LoadIPFromSPrefs(activity.sPref)
        val login = activity.sPref.getString("login", "")

        // With no stored entry the click is ignored and nothing is shown.
        if (ipList.size > 0) {
            binding.layoutProgress.visibility = View.VISIBLE
            // Stays indeterminate until showUploadTotal switches the bar to percent mode.
            binding.pbUpload.isIndeterminate = true

            ioScope.launch {
                // A missing login is sent as an empty field.
                sendFeedback(message, attachmentItems, context, ipList[0], login ?:"")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedbackBinding.inflate(inflater, container, false)

        // Hide the disclaimers while the soft keyboard takes up the screen
        binding.root.viewTreeObserver.addOnGlobalLayoutListener {
            // Layout passes can still arrive after onDestroyView, so the listener stops once the
            // binding is cleared.
            val globalBinding = _binding ?: return@addOnGlobalLayoutListener
            // A gap of more than 200 dp between the window's root view and this layout is taken as
            // the keyboard; e.g. root 2000 px, layout 1100 px gives 900 px, which is over 550 px
            // at 2.75 px per dp.
            val heightDiff = globalBinding.root.rootView.height - globalBinding.root.height

            if (heightDiff > CommonFunctions.DPtoPX(context, 200f)) {
                if (!keyboardShown) {
                    binding.tvDisclaimer.visibility = View.GONE
                    binding.tvDisclaimer2.visibility = View.GONE

                    keyboardShown = true
                }
            }
            else {
                if (keyboardShown) {
                    binding.tvDisclaimer.visibility = View.VISIBLE
                    binding.tvDisclaimer2.visibility = View.VISIBLE

                    keyboardShown = false
                }
            }
        }

        binding.etMessage.imeOptions = EditorInfo.IME_ACTION_DONE

        binding.bAddPhoto.setOnClickListener(addPhotoClickListener)
        binding.bAddVideo.setOnClickListener(addVideoClickListener)

        // The adapter is set only when a context exists; every later cast of rvAttachments.adapter
        // to ImagePreviewsAdapter depends on it.
        context?.let {
            binding.rvAttachments.adapter = ImagePreviewsAdapter(
                it,
                createPreviewCallbacks()
            )

            // Five columns; the decorator gets the same 5 and 8 dp converted to pixels.
            binding.rvAttachments.layoutManager = GridLayoutManager(it, 5)
            binding.rvAttachments.addItemDecoration(
                SpacesItemDecorator(5, CommonFunctions.DPtoPX(it, 8f), false)
            )
        }

        binding.bSend.setOnClickListener(sendFeedbackListener)

        // Only URI strings are saved, so restoring runs them through imagesSelected again, which
        // reads file info anew and requests new thumbnails.
        if (savedInstanceState != null) {
            val uris = savedInstanceState.getStringArrayList(URIS_KEY)

            if (uris != null && uris.isNotEmpty()) {
                val parsedUris = ArrayList<Uri>(uris.size)

                uris.forEach {
                    parsedUris.add(Uri.parse(it))
                }

                imagesSelected(parsedUris)
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Display name and byte size of an attachment, as passed to the adapter's addItem.
     */
    private data class AttachmentFileInfo(
        val filename: String,
        val size: Long,
    )

    /**
     * For content URIs, reads DISPLAY_NAME and SIZE from the first cursor row; an empty cursor, a
     * missing column or a different scheme gives null here and the path fallback below is used
     * instead.
     */
    private fun getFileInfo(uri: Uri, contentResolver: ContentResolver): AttachmentFileInfo? {
        val fileInfo =
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                val cursor = contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val filenameIndex =
                            it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val fileSizeIndex = it.getColumnIndex(OpenableColumns.SIZE)

                        if (filenameIndex >= 0 && fileSizeIndex >= 0) {
                            val filename = cursor.getString(filenameIndex)
                            val size = cursor.getLong(fileSizeIndex)

                            AttachmentFileInfo(filename, size)
                        }
                        else {
                            null
                        }
                    }
                    else {
                        null
                    }
                }
            }
            else {
                null
            }

        // Fall back to the path for non-content URIs
        return fileInfo ?:
            uri.path?.let {
                // Name is the text after the last '/', e.g. "/x/y/photo.jpg" gives "photo.jpg"; a
                // path without '/' is used whole.
                val cut = it.lastIndexOf('/')
                val filename = if (cut != -1) {
                    it.substring(cut + 1)
                }
                else {
                    it
                }

                val file = File(it)
                // File.length() returns 0 for a path that does not exist as a local file.
                val size = file.length()

                AttachmentFileInfo(filename, size)
            }
    }

    private fun imagesSelected(uris: ArrayList<Uri>) {
        val attachmentsAdapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
        val context = context ?: return
        val contentResolver = context.contentResolver ?: return

        // URIs whose file info cannot be found are skipped without a message.
        uris.forEach { uri ->
            val fileInfo = getFileInfo(uri, contentResolver) ?: return@forEach

            // The adapter's result code decides what happens next. ERROR_TOO_MANY warns and stops
            // handling the remaining URIs, ERROR_TOO_LARGE warns but still requests a thumbnail,
            // and ERROR_DUPLICATE skips this URI silently.
            val result = attachmentsAdapter.addItem(uri, fileInfo.filename, fileInfo.size)

            when(result) {
                ImagePreviewsAdapter.ERROR_TOO_MANY -> {
                    AlertDialog.Builder(context)
                        .setMessage(
                            getString(R.string.maximum_attachment_error, ImagePreviewsAdapter.MAX_ITEMS)
                        )
                        .setPositiveButton(R.string.close, null)
                        .create()
                        .show()

                    // Refreshes the list before returning so the URIs accepted before the limit
                    // are shown.
                    attachmentsAdapter.notifyDataSetChanged()

                    return
                }

                ImagePreviewsAdapter.ERROR_TOO_LARGE -> {
                    AlertDialog.Builder(context)
                        .setMessage(
                            getString(
                                R.string.maximum_attachment_size_error,
                                50f
                            )
                        )
                        .setPositiveButton(R.string.close, null)
                        .create()
                        .show()
                }

                ImagePreviewsAdapter.ERROR_DUPLICATE -> return@forEach
            }

            // Runs for every URI not rejected as a duplicate or over the count limit, including
            // ones flagged too large.
            uiScope.launch {
                getThumbnail(uri, context)
            }
        }

        // One refresh after the loop covers all items added in it.
        attachmentsAdapter.notifyDataSetChanged()
    }

    /**
     * Fits the image into a maxSize square while keeping its aspect ratio, and never enlarges it.
     * Example with maxSize 200: 4000x3000 has ratio 1.33, so width 200 and height 200/1.33 = 150;
     * 100x400 has ratio 0.25, so height 200 and width 50; 120x80 stays 120x80. A square takes the
     * second branch.
     */
    private fun getScaledSize(maxSize: Int, originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
        val originalAspectRatio = originalWidth.toFloat() / originalHeight

        val width = if (originalWidth >= maxSize) {
            maxSize
        }
        else {
            originalWidth
        }

        val height = if (originalHeight >= maxSize) {
            maxSize
        }
        else {
            originalHeight
        }

        return if (originalAspectRatio > 1.0f) {
            Pair(width, (width / originalAspectRatio).roundToInt())
        }
        else {
            Pair((height * originalAspectRatio).roundToInt(), height)
        }
    }

    /**
     * The MIME type's first part picks the decoder: "video" takes a frame, "image" decodes the
     * picture, and any other or missing type returns null.
     */
    private fun loadThumbnailsFromUri(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        val contentResolver = context.contentResolver ?: return null

        val mimeType = contentResolver.getType(uri)
        val mimeTypeParts = mimeType?.split("/")
        val mimeTypeHead =
            if (mimeTypeParts != null &&
                mimeTypeParts.size == 2) {
                mimeTypeParts[0]
            }
            else {
                ""
            }

        var resultBitmap: Bitmap? = null

        if (mimeTypeHead == "video") {
            val retriever = MediaMetadataRetriever()

            try {
                retriever.setDataSource(context, uri)

                // The time is in microseconds, so this asks for the frame closest to the start of
                // the video.
                resultBitmap = retriever.getFrameAtTime(1L, MediaMetadataRetriever.OPTION_CLOSEST)

                resultBitmap?.let {
                    val size = getScaledSize(maxSize, it.width, it.height)

                    resultBitmap = Bitmap.createScaledBitmap(it, size.first, size.second, false)
                }
            }
            catch (e: Exception) {
                // Any failure while reading the video gives no thumbnail, and the retriever is
                // still released.
                e.printStackTrace()
            }
            finally {
                retriever.release()
            }
        }
        else {
            if (mimeTypeHead == "image") {
                try {
                    // From API 28 ImageDecoder scales while decoding; older versions decode the
                    // full bitmap first and then scale it.
                    if (Build.VERSION.SDK_INT > 27) {
                        resultBitmap = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(contentResolver, uri)
                        ) { decoder, info, _ ->
                            val size = getScaledSize(maxSize, info.size.width, info.size.height)
                            decoder.setTargetSize(size.first, size.second)
                        }
                    }
                    else {
                        resultBitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)

                        resultBitmap?.let {
                            val size = getScaledSize(maxSize, it.width, it.height)

                            resultBitmap = Bitmap.createScaledBitmap(it, size.first, size.second, false)
                        }
                    }
                }
                catch (e: IOException) {
                    // An image that cannot be decoded gets no thumbnail.
                    e.printStackTrace()
                }
            }
        }

        return resultBitmap
    }

    /**
     * Decodes on Dispatchers.Default into a 200 px box and hands the drawable to the main thread;
     * a failed decode still passes a drawable, made with a null bitmap.
     */
    private suspend fun getThumbnail(
        uri: Uri,
        context: Context
    ) = withContext(Dispatchers.Default) {
        val bitmap = loadThumbnailsFromUri(context, uri, 200)

        val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
        withContext(Dispatchers.Main) {
            showThumbnail(uri, bitmapDrawable)
        }
    }

    private suspend fun onFeedbackProgressUpdate(sent: Long, totalSize: Long) {
        withContext(Dispatchers.Main) {
            updateFeedbackProgress(sent, totalSize)
        }
    }

    private suspend fun sendFeedback(
        message: String,
        attachmentItems: ArrayList<ImagePreviewsAdapter.ThumbnailInfo>,
        context: Context,
        ip: String,
        login: String
    ) =
        withContext(Dispatchers.IO) {
            val contentResolver = context.contentResolver
            // The timestamp makes the boundary differ between uploads.
            val boundary = "FeedbackFORMBoundary" + System.currentTimeMillis()

            var totalSize = 0L
            // The sum of sizes reported by getFileInfo is the denominator for the progress bar.
            attachmentItems.forEach { attachment ->
                totalSize += attachment.size
            }

            // The multipart upload runs on its own thread and resumes with the HTTP response code
            val response = suspendCoroutine { continuation ->
                Thread {
                    try {
                        // The stored value is joined directly with the script name, so it has to
                        // end with '/'.
                        val server = context.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE)
                            .getString(FEEDBACK_SERVER, "https://feedback.example/server/")
                        val connection = (URL(server + "drivers_feedback.php").openConnection() as HttpURLConnection).apply {
                            doInput = true
                            doOutput = true
                            useCaches = false

                            requestMethod = "POST"

                            // Chunked mode streams the body without buffering it all or knowing
                            // its length first.
                            setChunkedStreamingMode(1024)

                            setRequestProperty("Connection", "Keep-Alive")
                            setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                        }

                        val stream = DataOutputStream(connection.outputStream)

                        var encodedMessage = URLEncoder.encode(message, "UTF-8")
                        // URLEncoder turns spaces into '+'; these become "%20", while a literal
                        // '+' was already encoded as "%2B". E.g. "a b+c" becomes "a+b%2Bc" and
                        // then "a%20b%2Bc".
                        encodedMessage = encodedMessage.replace("+", "%20")

                        // writeBytes keeps only the low byte of each char, which holds here
                        // because the encoded message is plain ASCII.
                        stream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n$encodedMessage\r\n")

                        // Falls back to "err" when the app's own package info cannot be read.
                        val version = try {

                            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                context.packageManager.getPackageInfo(
                                    context.packageName,
                                    PackageManager.PackageInfoFlags.of(0)
                                )
                            }
                            else {
                                context.packageManager.getPackageInfo(
                                    context.packageName, 0
                                )
                            }

                            PackageInfoCompat.getLongVersionCode(packageInfo).toString()
                        }
                        catch (e: PackageManager.NameNotFoundException) {
                            "err"
                        }

                        stream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n$version\r\n")
                        stream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"version_api\"\r\n\r\n${Build.VERSION.RELEASE}\r\n")

                        stream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"ip\"\r\n\r\n$ip\r\n")
                        // toByteArray writes the login as UTF-8, so non-ASCII characters keep all
                        // their bytes, which writeBytes would cut.
                        stream.write("--$boundary\r\nContent-Disposition: form-data; name=\"login\"\r\n\r\n$login\r\n".toByteArray())

                        // Sets the bar's mode before any attachment bytes are written.
                        uiScope.launch {
                            showUploadTotal(totalSize)
                        }

                        var updateCounter = 0

                        var totalSent = 0L

                        attachmentItems.forEach { attachment ->
                            stream.write("--$boundary\r\nContent-Disposition: form-data; name=\"attachments[]\"; filename=\"${attachment.description}\"\r\n\r\n".toByteArray())

                            try {
                                val inputStream = contentResolver.openInputStream(attachment.uri) ?: return@forEach
                                inputStream.use { ins ->
                                    var bytesRead: Int

                                    // Each chunk is at most 1024 bytes. available() may be 0 for a
                                    // stream that still has data, so it does not size the buffer.
                                    val bufSize = 1024

                                    val buffer = ByteArray(bufSize)

                                    bytesRead = ins.read(buffer)

                                    while (bytesRead > 0) {
                                        stream.write(buffer, 0, bytesRead)

                                        // Counts the bytes actually read, which can differ from
                                        // the reported sizes in totalSize.
                                        totalSent += bytesRead

                                        ++updateCounter

                                        // Report progress every 100 written chunks
                                        if (updateCounter % 100 == 0) {
                                            // The coroutine reads totalSent when it runs on the
                                            // main thread, so it may show a later count than the
                                            // one at launch; with full 1024-byte chunks this fires
                                            // about every 102,400 bytes.
                                            uiScope.launch {
                                                showUploadProgress(totalSent, totalSize)
                                            }
                                        }

                                        bytesRead = ins.read(buffer)
                                    }
                                }
                            }
                            catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }
                            catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // Ends this part's content before the next boundary.
                            stream.writeBytes("\r\n")
                        }

                        // The closing boundary has a trailing "--" and marks the end of the form.
                        stream.writeBytes("--$boundary--\r\n")
                        stream.flush()
                        stream.close()

                        // Opening the response stream completes the request and waits for the server's
                        // reply. An error status throws here, and its code is still read below.
                        try {
                            val responseStream = BufferedInputStream(connection.inputStream)

                            responseStream.close()
                        }
                        catch (e: IOException) {
                            e.printStackTrace()
                        }

                        continuation.resume(connection.responseCode)
                    }
                    catch (e: IOException) {
                        // No answer came, so no status code either: -1 tells the failure.
                        e.printStackTrace()
                        continuation.resume(-1)
                    }
                }.start()
            }

            withContext(Dispatchers.Main) {
                // The result is handled on the main thread, where the views may be touched.
                onFeedbackSent(response, context)
            }
        }

    private fun createPreviewCallbacks() = object : ImagePreviewsAdapter.PreviewCallbacks {
        // Opens the attachment in another app with read access granted; if no app can show it,
        // nothing happens.
        override fun onOpen(item: ImagePreviewsAdapter.ThumbnailInfo) {
            val intent = Intent(Intent.ACTION_VIEW, item.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
        }

        override fun onRemove(item: ImagePreviewsAdapter.ThumbnailInfo) {
            (_binding?.rvAttachments?.adapter as? ImagePreviewsAdapter)?.removeItem(item)
        }
    }

    /**
     * Thumbnails arriving after the view is gone are dropped.
     */
    private fun showThumbnail(uri: Uri, thumbnail: BitmapDrawable) {
        (_binding?.rvAttachments?.adapter as? ImagePreviewsAdapter)?.setThumbnail(uri, thumbnail)
    }

    /**
     * The bar counts percent of the attachments' bytes; without attachments it stays indeterminate.
     */
    private fun showUploadTotal(totalSize: Long) {
        val progress = _binding?.pbUpload ?: return
        progress.isIndeterminate = totalSize == 0L
        // A maximum of 100 makes progress a percentage.
        progress.max = 100
        progress.progress = 0
    }

    private fun showUploadProgress(sent: Long, totalSize: Long) {
        updateFeedbackProgress(sent, totalSize)
    }

    /**
     * Long arithmetic before toInt keeps large sizes from overflowing, e.g. 51,200 of 204,800
     * bytes gives 25; a zero total leaves the bar unchanged.
     */
    private fun updateFeedbackProgress(sent: Long, totalSize: Long) {
        val progress = _binding?.pbUpload ?: return
        if (totalSize > 0) progress.progress = (sent * 100 / totalSize).toInt()
    }

    /**
     * HTTP 200 means the server took the feedback: the form is cleared. Any other answer, or -1
     * when none came, keeps it for another try.
     */
    private fun onFeedbackSent(responseCode: Int, context: Context) {
        // With the view gone the result is dropped, toast included.
        val binding = _binding ?: return
        binding.layoutProgress.visibility = View.GONE
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Toast.makeText(context, R.string.feedback_sent, Toast.LENGTH_LONG).show()
            binding.etMessage.setText("")
            val attachmentsAdapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
            // Clears the list directly, then redraws it.
            attachmentsAdapter.items.clear()
            attachmentsAdapter.notifyDataSetChanged()
        } else {
            // The code, or -1, is shown in the error text.
            Toast.makeText(context, context.getString(R.string.feedback_send_error, responseCode), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Saves only URI strings; thumbnails and sizes are rebuilt on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val attachmentsAdapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
        val attachmentItems = attachmentsAdapter.items

        outState.putStringArrayList(URIS_KEY, ArrayList(
            attachmentItems.map { it.uri.toString() }
        ))
    }

    companion object {
        const val STACK_NAME = "Feedback_Fragment"

        /**
         * Bundle key shared by onSaveInstanceState and the restore in onCreateView.
         */
        const val URIS_KEY = "uris"

        /**
         * The setting that points the feedback host elsewhere, e.g. "http://127.0.0.1:8000/server/".
         */
        const val FEEDBACK_SERVER = "feedback_server"
    }
}
