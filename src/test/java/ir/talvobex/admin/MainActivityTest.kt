/*
 * Robolectric tests that drive MainActivity through its WebView shadow and a local HTTPS server
 * standing in for the admin site. The activity is built lazily on first use, so a test's own
 * @Config shadows apply before onCreate runs. Link routing, back handling and load errors are
 * exercised by calling the WebView clients directly. Dialogs and toasts are read from
 * Robolectric's latest-shown records. Transfer tests enqueue server responses and poll the main
 * looper until the expected toast appears, because fetch runs on a real background thread.
 */
package ir.talvobex.admin

import android.app.Activity.RESULT_OK
import android.content.*
import android.content.DialogInterface.*
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.*
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import javax.net.ssl.HttpsURLConnection

/**
 * Replaces the static parseResult so a result Intent's data Uri becomes a one-element array, and a
 * missing one becomes null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?) = data?.data?.let { arrayOf(it) }
    }
}

@Implements(WebView::class)
class ShadowMissingWebView : ShadowWebView() {
    /**
     * Throwing from the constructor makes MainActivity's try fail; error raises
     * IllegalStateException, which the catch of Exception covers.
     */
    @Implementation fun __constructor__(context: Context): Unit = error("no WebView")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    /**
     * The content view's only child is the activity's FrameLayout: child 0 is the WebView, child 1
     * the loading label.
     */
    private val page by lazy { activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup }
    private val webView by lazy { page.getChildAt(0) as WebView }
    private val web by lazy { shadowOf(webView) }
    private val policy = NavigationPolicy(BuildConfig.BASE_URL)
    /**
     * Both id segments are 36 characters long.
     */
    private val attachment = "${policy.baseUrl}/api/real-estate/files/${"a".repeat(36)}/attachments/${"b".repeat(36)}"

    /** The admin site: src/test/hosts points here. */
    private val site = MockWebServer().apply {
        // A self-signed certificate for the test host, trusted by the same handshake settings it
        // serves with.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("estate-admin.example").build()
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).addTrustedCertificate(certificate.certificate).build()
        useHttps(tls.sslSocketFactory(), false)
        // HttpsURLConnection in this JVM then accepts the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
        // Port 443 lets the base URL, which names no port, reach this server.
        start(443)
    }

    @After fun stop() = site.shutdown()

    /**
     * Returns route's answer: false means the WebView would load the page itself.
     */
    private fun open(url: String) = web.webViewClient.shouldOverrideUrlLoading(webView, url)
    private fun text(id: Int) = activity.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Runs whatever the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(toastId: Int) {
        // Polls about ten seconds (400 rounds of 25 ms), idling the looper so the worker's
        // runOnUiThread block can run.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (toast() == text(toastId)) return
            Thread.sleep(25)
        }
        fail()
    }

    @Test fun startLoadsAdminUrl() {
        assertEquals(policy.adminUrl, web.lastLoadedUrl)
        // Child 1 is the loading label, shown until a page finishes.
        assertTrue(webView.settings.run { javaScriptEnabled && domStorageEnabled } && page.getChildAt(1).isShown)
        web.webViewClient.onPageFinished(webView, policy.adminUrl)
        assertFalse(page.getChildAt(1).isShown)
    }

    @Test @Config(shadows = [ShadowMissingWebView::class])
    fun missingWebViewIsExplainedThenCloses() {
        assertEquals(text(R.string.webview_required) to true, toast() to activity.isFinishing)
    }

    @Test fun linksFollowThePolicy() {
        assertFalse(open("${policy.adminUrl}/files"))
        // Per the next assertion, the bare base URL with a fragment ends on the login page, and
        // the javascript: URL is refused with a toast.
        assertTrue(open("${policy.baseUrl}/#start") && open("javascript:alert(1)"))
        assertEquals(policy.loginUrl to text(R.string.unsupported_link), web.lastLoadedUrl to toast())
        open("https://maps.example/")
        assertEquals(text(R.string.leave_message), message())
        click(BUTTON_POSITIVE)
        // The confirmation's positive button starts a VIEW intent for the same URL.
        assertEquals("https://maps.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun backGoesThroughHistoryThenAsksToExit() {
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Only the press with history goes back; the second press asks to exit.
        assertEquals(1 to text(R.string.exit_message), web.goBackInvocations to message())
        click(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test fun attachmentFailsOrIsSharedWithTheCookie() {
        site.enqueue(MockResponse().setResponseCode(404))
        open(attachment)
        await(R.string.transfer_error)
        // Set only after the failed request, so the cookie check reads the second request.
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "session=s3cret")
        site.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.7"))
        open(attachment)
        // This second open arrives while the first download is still running and must be refused
        // as busy.
        open(attachment)
        assertEquals(text(R.string.transfer_busy), toast())
        await(R.string.saved)
        // The first recorded request is the 404; the second is the PDF download carrying the
        // cookie.
        assertEquals("session=s3cret", site.run { takeRequest(); takeRequest().getHeader("Cookie") })
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The chooser title, MIME type, read grant and file content all reach the receiving app.
        assertEquals(listOf(text(R.string.share), "application/pdf", Intent.FLAG_GRANT_READ_URI_PERMISSION, "%PDF-1.7"),
            listOf(chooser.getStringExtra(Intent.EXTRA_TITLE), send.type, send.flags, activity.contentResolver.openInputStream(uri)!!.reader().readText()))
    }

    @Test fun refusedTransfersLeaveNoFile() {
        val directory = File(activity.cacheDir, "refused")
        // Per the test, each case must throw and leave the directory empty: a GIF, a one-byte PDF,
        // a 500, and a PNG one byte over MAX_BYTES.
        for ((code, type) in listOf(200 to "image/gif", 200 to "application/pdf", 500 to "image/png", 200 to "image/png")) {
            val body = Buffer().write(ByteArray(if (type == "image/png") PrivateTransfers.MAX_BYTES.toInt() + 1 else 1))
            // Chunked encoding sends no Content-Length, so the size is known only by reading.
            site.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setChunkedBody(body, 65536))
            assertThrows(IllegalStateException::class.java) { PrivateTransfers(policy, directory).fetch(attachment, "", true) }
            assertEquals(0, directory.list()!!.size)
        }
    }

    @Test fun uploadHandsContentUrisToThePageAndDestroyCancels() {
        val picked = mutableListOf<List<String>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The content URI passes, the file URI yields an empty list, and the third chooser gets no
        // result, so destroy answers it with null.
        for (uri in listOf("content://docs/1", "file:///etc/hosts", null)) {
            web.webChromeClient.onShowFileChooser(webView, { picked += it?.map(Uri::toString) }, params)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            if (uri != null) shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(Uri.parse(uri)))
        }
        controller.destroy()
        assertEquals(listOf(listOf("content://docs/1"), listOf(), null), picked)
    }

    @Test fun loadErrorOffersRetryAndHome() {
        web.webViewClient.onReceivedError(webView, -2, "offline", policy.loginUrl)
        assertEquals(text(R.string.load_error), message())
        // Loaded first so the Home button's effect shows as a change back to adminUrl.
        webView.loadUrl(policy.loginUrl)
        // Both buttons of the same dialog fire: Home loads adminUrl, and Retry counts one reload.
        click(BUTTON_NEGATIVE)
        click(BUTTON_POSITIVE)
        assertEquals(1 to policy.adminUrl, web.reloadInvocations to web.lastLoadedUrl)
    }
}
