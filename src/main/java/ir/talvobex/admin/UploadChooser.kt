/*
 * Answers a WebView file-chooser request by opening a system picker, plus a camera capture option
 * when images are acceptable. Only one request is pending at a time: `open` first cancels any
 * earlier request, then stores the new callback. The result handler registered at construction
 * delivers the chosen content URIs, or null, to that callback. It then clears the callback,
 * revokes the camera grant and forgets the camera file. The object has to be created while the
 * activity may still register for results.
 */
package ir.talvobex.admin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

internal class UploadChooser(private val activity: ComponentActivity) {
    /**
     * Cleared after each answer so the same callback is never answered twice.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    /**
     * Set only when the camera option is offered and cleared once a result arrives.
     */
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uris = if (result.resultCode != Activity.RESULT_OK) {
            null
        } else {
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data) ?: // Fall back to the camera photo only if it was actually written.
                cameraUri?.takeIf { cameraFile?.length()?.let { length -> length > 0L } == true }?.let { arrayOf(it) }
        }
        // If every returned URI has some other scheme, an empty array is delivered rather than
        // null.
        callback?.onReceiveValue(uris?.filter { it.scheme == ContentResolver.SCHEME_CONTENT }?.toTypedArray())
        callback = null
        cameraUri?.let {                     // The WebView receives content:// only. The camera file URI may have been granted as an output target, but it must not remain readable or writable after completion.
            activity.revokeUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        cameraUri = null
        cameraFile = null
    }

    fun open(valueCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // Answers any earlier request with null before replacing it.
        cancel()
        callback = valueCallback
        // Only accept types that look like MIME types are passed to the picker.
        val typeArray = params.acceptTypes.filter { '/' in it }.toTypedArray()
        val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = typeArray.singleOrNull() ?: "*/*"
            if (typeArray.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, typeArray)
            // Multiple selection is allowed only when the page asked for it.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        }
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).takeIf {
            (typeArray.isEmpty() || typeArray.any { it.startsWith("image/") || it == "*/*" }) &&
                it.resolveActivity(activity.packageManager) != null
        }
        if (camera != null) {
            val directory = File(activity.cacheDir, "camera").apply { mkdirs() }
            cameraFile = File(directory, "${UUID.randomUUID()}.jpg")
            // FileProvider must have a provider with this authority whose paths cover the cache
            // "camera" directory, or this call throws.
            cameraUri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", cameraFile!!)
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            // The output URI is also attached as ClipData so the grant flags below apply to it.
            camera.clipData = ClipData.newRawUri("photo", cameraUri)
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        return try {
            // The picker becomes the chooser's main intent, and the camera is added as an extra
            // initial choice.
            val chooser = Intent.createChooser(picker, activity.getString(R.string.upload))
            if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
            launcher.launch(chooser)
            true
        } catch (_: ActivityNotFoundException) { cancel(); false }
    }

    fun cancel() {
        // Does not touch the camera fields; they are reset only by the result handler.
        callback?.onReceiveValue(null); callback = null
    }
}
