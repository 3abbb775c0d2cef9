/*
 * Hosts the admin site in a WebView and routes every URL the page navigates to. Depending on the
 * URL it keeps it in the page, reloads the login page, downloads it as an attachment, offers it to
 * another app after a confirmation, or refuses it. NavigationPolicy supplies the rules and
 * addresses. PrivateTransfers fetches attachments on a worker thread with the page's cookie, and
 * share hands the saved file to other apps through a FileProvider URI. UploadChooser answers the
 * page's file inputs, and the transferring flag allows one download at a time.
 */
package ir.talvobex.admin

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : ComponentActivity() {
    private val policy = NavigationPolicy(BuildConfig.BASE_URL)
    /**
     * Lazy because cacheDir needs the attached Context, which field initializers run before.
     */
    private val transfers by lazy { PrivateTransfers(policy, File(cacheDir, "attachments")) }
    /**
     * Assigned before the WebView is created, so onDestroy still finds it set after the early
     * finish below.
     */
    private lateinit var uploads: UploadChooser
    private lateinit var webView: WebView
    /**
     * Read and written only on the main thread: route runs there, and the worker clears it through
     * runOnUiThread.
     */
    private var transferring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uploads = UploadChooser(this)
        // If no WebView can be built, the user is told and the activity ends before any setup;
        // onDestroy never touches webView.
        webView = try { WebView(this) } catch (e: Exception) {
            toast(R.string.webview_required); finish(); return
        }
        // Stacked over the WebView and hidden on the first finished page; nothing shows it again.
        val loading = TextView(this).apply { setText(R.string.loading) }
        webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL itself; route returns false
            // only for internal pages.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = route(url)

            override fun onPageFinished(view: WebView, url: String?) { loading.visibility = View.GONE }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                AlertDialog.Builder(this@MainActivity).setMessage(R.string.load_error)
                    .setPositiveButton(R.string.retry) { _, _ -> webView.reload() }
                    .setNegativeButton(R.string.home) { _, _ -> webView.loadUrl(policy.adminUrl) }.show()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The Boolean from UploadChooser tells the WebView whether the callback will be
            // answered.
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams) =
                uploads.open(callback, params)
        }
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) webView.goBack() else ask(R.string.exit_title, R.string.exit_message, R.string.exit) { finish() }
        }
        // The label is added second, so it draws above the WebView.
        setContentView(FrameLayout(this).apply { addView(webView); addView(loading) })
        webView.loadUrl(policy.adminUrl)
    }

    override fun onDestroy() {
        uploads.cancel()
        super.onDestroy()
    }

    /**
     * Order matters: the first matching rule wins, and every branch except internal pages consumes
     * the navigation.
     */
    private fun route(url: String): Boolean {
        when {
            policy.isLoginRedirect(url) -> webView.loadUrl(policy.loginUrl)
            policy.isInternalPage(url) -> return false
            policy.isAttachment(url) -> download(url)
            policy.canOpenExternally(url) -> ask(R.string.leave_title, R.string.leave_message, R.string.open_link) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { toast(R.string.unsupported_link) }
            }
            else -> toast(R.string.unsupported_link)
        }
        return true
    }

    private fun download(url: String) {
        // toast returns Unit, so this ends the call while a download is still running.
        if (transferring) return toast(R.string.transfer_busy)
        transferring = true
        // getCookie returns null when no cookie is stored; orEmpty passes an empty string instead.
        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
        Thread {
            // runCatching turns any exception from fetch into the failure toast below.
            val result = runCatching { transfers.fetch(url, cookie) }
            runOnUiThread {
                transferring = false
                result.onSuccess(::share).onFailure { toast(R.string.transfer_error) }
            }
        }.start()
    }

    private fun share(download: PrivateTransfers.Download) {
        toast(R.string.saved)
        // The authority must match a FileProvider declared for the app; download.name becomes the
        // shared file's display name.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", download.file, download.name)
        val send = Intent(Intent.ACTION_SEND).setType(download.mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    private fun ask(title: Int, message: Int, action: Int, onYes: () -> Unit) {
        // The negative button only dismisses; onYes runs only on the positive one.
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(action) { _, _ -> onYes() }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
