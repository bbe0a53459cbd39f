/*
 * Shows a web portal inside a fragment: one WebView loads a fixed endpoint, sits inside a
 * pull-to-refresh container, and is covered by a pulsing logo overlay until the first page load
 * reaches 100%. The WebView clients route links, answer the page's file chooser from the gallery
 * or camera, log console output and stop the refresh spinner when a page finishes. A JavaScript
 * bridge lets the page start QR scanning, recolour the system bars, flush cookies and toggle
 * pull-to-refresh. Downloads go to the system DownloadManager, and SMS one-time codes are typed
 * into the page. The file-chooser flow keeps a pending callback and camera URI in fields;
 * whichever result path finishes (launcher on Android R+, onActivityResult below it) must answer
 * the callback once and clear both.
 */
package ru.aldavio

import android.Manifest
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.animation.AnticipateOvershootInterpolator
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.functions.Consumer

import org.json.JSONObject

import java.net.URISyntaxException

import ru.aldavio.activity.BaseFragment
import ru.aldavio.activity.HostActivity
import ru.aldavio.activity.QRScannerActivity
import ru.aldavio.log.FileLog
import ru.aldavio.sms.SMSCodeActivityResultContract
import ru.aldavio.sms.SmsOtpWebView
import ru.aldavio.util.AndroidUtils

/**
 * Request codes must stay distinct so results can be told apart.
 */
const val permissionWriteRequestCode = 1

/**
 * Passed to the legacy startActivityForResult file-chooser launch and checked again in
 * onActivityResult, so it must not equal the other request codes.
 */
const val permissionCallsRequestCode = 2

const val filePickerRequestCode = 3

/**
 * A fragment rather than an activity. It builds its whole view tree in code and keeps the WebView
 * in a field, which onDestroyView sets back to null.
 */
class SimWebViewActivity : BaseFragment() {
    /**
     * Base URL used for the first load, for the back-press rule (pages whose URL starts with it)
     * and as the URL whose cookies drive the bar theme.
     */
    private val endpoint = "https://app.portal.example"

    /**
     * Counts back presses made within 500 ms of each other while on an endpoint page;
     * onBackPressed uses it to need several quick presses before leaving.
     */
    private var backPressedTimes = 0
    private var lastBackPressed = 0L

    /**
     * Kept so updateTheme can be called directly after the WebView is set up, as well as from
     * JavaScript.
     */
    private var jsBridge: JSAndroidBridgeBaseImpl? = null

    private var webView: WebView? = null
    private var loaderLayout: FrameLayout? = null
    private lateinit var rxPermissions: RxPermissions
    /**
     * Runs the logo pulse; cancelled when loading finishes so it does not keep running behind a
     * hidden view.
     */
    private var loaderLayoutAnimator: ObjectAnimator? = null
    /**
     * Makes sure the overlay is hidden only once, on the first time progress reaches 100; later
     * reloads leave it alone.
     */
    private var loaderAnimationFinished = false
    /**
     * Used only on Android R and above; older versions go through startActivityForResult and
     * onActivityResult instead.
     */
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var refreshSwipe: SwipeRefreshLayout
    private lateinit var smsConsentLauncher: ActivityResultLauncher<Intent>

    /**
     * The WebView's pending file-chooser answer. Only one can be pending: a new request answers
     * the old one with null first, and each result path answers it and then sets it to null.
     */
    var latestFileChooserCallback: ValueCallback<Array<Uri>>? = null

    private var openDocumentLauncher: ActivityResultLauncher<Array<String>>? = null
    private var openMultipleDocumentsLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * Content URI the camera was told to write to. A successful result with no data string is
     * taken to mean this file was filled, so it must be reset to null before each new chooser.
     */
    var filePickerUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()

        // Bound to this fragment; the camera permission request in the file chooser goes through
        // it.
        rxPermissions = RxPermissions(this)
        // Registered every time a view is created. A non-empty code from the SMS consent result is
        // written into the page's first input marked autocomplete=one-time-code; an empty or null
        // code is ignored.
        smsConsentLauncher = registerForActivityResult(
            SMSCodeActivityResultContract()
        ) { code ->
            if (!code.isNullOrEmpty()) {
                SmsOtpWebView.applyOtpToField(webView, "input[autocomplete=one-time-code]", code)
            }
        }

        // Root container; the refresh layout holding the WebView is added first and the loader
        // overlay last, so the overlay draws on top.
        val layout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            fitsSystemWindows = true
        }

        // Only when no WebView is held does this block build the overlay, launchers, refresh
        // layout, WebView and listeners; otherwise the existing views are simply added to the new
        // root below.
        if (webView == null) {
            loaderAnimationFinished = false

            // определяем контейнер для лоадера:
            loaderLayout = FrameLayout(context).apply {
                setBackgroundResource(R.color.white)
            }

            loaderLayout?.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_ac_777sim)
                    // Scales the logo from its current size to half and back (REVERSE) without
                    // end; each leg takes 4500 ms and overshoots slightly because of the
                    // interpolator.
                    loaderLayoutAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(
                            this,
                            PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 0.5f),
                            PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 0.5f)
                        ).apply {
                            duration = 4500
                            interpolator = AnticipateOvershootInterpolator()
                            repeatMode = ValueAnimator.REVERSE
                            repeatCount = ValueAnimator.INFINITE
                            start()
                        }
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    this.gravity = Gravity.CENTER
                }
            )

            // Single-document picker: a picked URI is handed to the pending callback as a
            // one-element array, and a cancel (null URI) is handed on as null.
            openDocumentLauncher = registerForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { uri ->
                latestFileChooserCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                latestFileChooserCallback = null
            }
            // Multi-document picker: an empty list becomes null rather than an empty array, so
            // cancelling looks the same as in the single picker.
            openMultipleDocumentsLauncher = registerForActivityResult(
                ActivityResultContracts.OpenMultipleDocuments()
            ) { uris ->
                latestFileChooserCallback?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
                latestFileChooserCallback = null
            }

            // Result path for chooser intents launched on Android R+. It does nothing when no
            // callback is pending, and clears both the callback and the camera URI after
            // answering.
            fileChooserLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (latestFileChooserCallback == null) return@registerForActivityResult
                // Example: the camera returns RESULT_OK with no data, so the answer is
                // [filePickerUri]. A gallery pick returns a data string such as a content URI,
                // which is parsed into a one-element array. Any other result code gives null.
                val results: Array<Uri>? =
                    when {
                        result.resultCode != Activity.RESULT_OK -> null
                        filePickerUri != null && result.data?.dataString == null -> {
                            arrayOf(filePickerUri!!)
                        }

                        else -> result.data?.dataString?.let { Uri.parse(it) }?.let { arrayOf(it) }
                    }
                latestFileChooserCallback!!.onReceiveValue(results)
                latestFileChooserCallback = null
                filePickerUri = null
            }

            refreshSwipe = SwipeRefreshLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                fitsSystemWindows = true
            }

            webView = WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                fitsSystemWindows = true

                // Handles page progress, file inputs and console output; the private helpers
                // inside it share the fragment's chooser fields.
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        // Progress goes from 0 to 100 per load; only the first 100 hides the
                        // overlay and stops the animation.
                        if (!loaderAnimationFinished && newProgress == 100) {
                            loaderLayout?.visibility = View.GONE
                            loaderAnimationFinished = true
                            loaderLayoutAnimator?.cancel()
                        }
                        super.onProgressChanged(view, newProgress)
                    }

                    // Returning true tells the WebView the app will answer filePathCallback
                    // itself. Every branch below must therefore end in onReceiveValue, either with
                    // URIs or with null.
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // Drops any camera URI left over from an earlier request, so a later
                        // gallery result cannot be mistaken for a photo.
                        filePickerUri = null

                        // When the input asks for capture, a dialog offers camera or gallery;
                        // dismissing it answers null so the page is not left waiting.
                        if (fileChooserParams != null && fileChooserParams.isCaptureEnabled) {
                            val actionList =
                                arrayOf(
                                    this@apply.context.getString(R.string.take_photo),
                                    this@apply.context.getString(R.string.choose_from_gallery)
                                )
                            val alertDialog =
                                AlertDialog.Builder(this@apply.context)
                                    .setTitle(this@apply.context.getString(R.string.select_image_source))
                                    .setItems(actionList) { _, which: Int ->
                                        onImageSourceChosen(which, filePathCallback, fileChooserParams)
                                    }
                                    .setOnCancelListener { filePathCallback?.onReceiveValue(null) }

                            alertDialog.show()
                            return true
                        } else {
                            chooseImageFromGallery(filePathCallback, fileChooserParams)
                            return true
                        }
                    }

                    private fun chooseImageFromGallery(
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ) {
                        // An older request that was never answered is closed with null before this
                        // one takes its place.
                        if (latestFileChooserCallback != null) {
                            latestFileChooserCallback!!.onReceiveValue(null)
                            latestFileChooserCallback = null
                        }
                        latestFileChooserCallback = filePathCallback
                        var intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.setType("*/*")

                        if (fileChooserParams != null &&
                            fileChooserParams.acceptTypes.isNotEmpty() &&
                            (fileChooserParams.acceptTypes[0].length > 0)
                        ) {
                            intent.setType(fileChooserParams.acceptTypes[0])
                        }
                        intent = Intent.createChooser(
                            intent,
                            getString(R.string.choose_file)
                        )
                        launchChooserActivity(intent)
                    }

                    // Asks for camera permission through RxPermissions first; the Consumer runs
                    // once the user has answered.
                    private fun takePhotoForImageChooser(
                        filePathCallback: ValueCallback<Array<Uri>>?
                    ) {
                        rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(
                                object : Consumer<Boolean?> {
                                    override fun accept(success: Boolean?) {
                                        if (success == true) {
                                            // Если имеется функция обратного вызова (filePathCallback),
                                            // то сбрасываем ее, передавая null в качестве аргумента
                                            if (latestFileChooserCallback != null) {
                                                latestFileChooserCallback!!.onReceiveValue(null)
                                                latestFileChooserCallback = null
                                            }
                                            latestFileChooserCallback = filePathCallback
                                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                                            // Проверяем наличие приложения камеры на устройстве
                                            if (intent.resolveActivity(this@apply.context.packageManager) != null) {
                                                // The photo target is a file in the app cache
                                                // directory named by getCurrentDateString(), exposed
                                                // through FileProvider so the camera app can write
                                                // to it.
                                                filePickerUri = FileProvider.getUriForFile(
                                                    this@apply.context,
                                                    "ru.aldavio",
                                                    this@apply.context.cacheDir.resolve(getCurrentDateString())
                                                )
                                                // If getUriForFile returns null, nothing is launched
                                                // and the callback stays pending until the next
                                                // chooser request replaces it.
                                                if (filePickerUri != null) {
                                                    intent.putExtra("PhotoPath", filePickerUri)
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, filePickerUri)
                                                    launchChooserActivity(intent)
                                                }
                                            } else {
                                                // No camera app: the request is closed with null
                                                // straight away.
                                                latestFileChooserCallback = null
                                                filePathCallback?.onReceiveValue(null)
                                            }
                                        } else {
                                            // Permission denied: the request is closed with null
                                            // and the user is told why by a toast.
                                            latestFileChooserCallback = null
                                            filePathCallback?.onReceiveValue(null)
                                            Toast.makeText(
                                                this@apply.context,
                                                R.string.permission_camera,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                }
                            )
                    }

                    // Maps the dialog index to an action: index 0 is the first item of actionList
                    // (take photo) and index 1 the second (gallery).
                    private fun onImageSourceChosen(
                        which: Int,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ) {
                        when (which) {
                            0 -> takePhotoForImageChooser(filePathCallback)
                            1 -> chooseImageFromGallery(filePathCallback, fileChooserParams)
                        }
                    }

                    // Picks the result path by API level: the registered launcher on R+, otherwise
                    // startActivityForResult, whose result arrives in onActivityResult under
                    // filePickerRequestCode.
                    private fun launchChooserActivity(chooserIntent: Intent) {
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                fileChooserLauncher.launch(chooserIntent)
                            }

                            else -> {
                                startActivityForResult(chooserIntent, filePickerRequestCode)
                            }
                        }
                    }

                    // Sends page console messages to Logcat with line and source; returning true
                    // marks them handled.
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        Log.d(
                            LOG_TAG, "${message.message()} -- From line " +
                                    "${message.lineNumber()} of ${message.sourceId()}"
                        )
                        return true
                    }
                }

                // Decides which navigations stay in the WebView. Returning false lets it load the
                // URL itself; returning true means the app handled it.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val url = request?.url

                            // With no URL or view there is nothing to route, so the default
                            // handling is used.
                            if (url == null || view == null) return super.shouldOverrideUrlLoading(view, request)

                            // tel links (matched case-insensitively) are passed to
                            // AndroidUtils.startActionCall and never loaded in the page.
                            if (url.scheme.equals("tel", true)) {
                                activity?.let { AndroidUtils.startActionCall(it, view.context, url.toString()) }
                                return true
                            }

                            // ссылки со схемой intent открываем в соответствующем приложении,
                            // а при его отсутствии — по browser_fallback_url
                            if (url.scheme.equals("intent")) {
                                try {
                                    // Parses the link as an intent URI. BROWSABLE is added and
                                    // component and selector are cleared, so only apps that openly
                                    // accept browsable links can receive it.
                                    val intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    intent.component = null
                                    intent.selector = null
                                    intent?.let { finalIntent ->
                                        view.stopLoading()

                                        val packageManager = view.context.packageManager
                                        // Resolving first avoids starting an intent that nothing
                                        // handles. Without a match, browser_fallback_url is opened
                                        // in a viewer if the link carries one; otherwise the click
                                        // does nothing. The link is consumed either way.
                                        val info = packageManager.resolveActivity(
                                            finalIntent,
                                            PackageManager.MATCH_DEFAULT_ONLY
                                        )

                                        if (info != null) {
                                            view.context.startActivity(finalIntent)
                                        } else {
                                            val fallbackUrl = finalIntent.getStringExtra("browser_fallback_url")
                                            fallbackUrl?.let {
                                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                                                view.context.startActivity(browserIntent)
                                            }
                                        }
                                        return true
                                    }
                                } catch (e: URISyntaxException) {
                                    // A malformed intent URI shows a toast and then continues into
                                    // the host check and the external-view attempt below.
                                    Toast.makeText(
                                        view.context,
                                        R.string.invalid_url,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            // Links on the endpoint's own host stay in the WebView. Any other
                            // http(s) or custom link is sent to another app, and a missing handler
                            // is only logged.
                            if (url.host.equals("app.portal.example")) {
                                return false
                            }

                            val intent = Intent(Intent.ACTION_VIEW, url)
                            try {
                                activity?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                FileLog.e(e)
                            }

                        return true
                    }

                    // Ends the pull-to-refresh spinner and re-enables pulling, which the page may
                    // have disabled through toggleSwipeRefresher.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        refreshSwipe.isRefreshing = false
                        refreshSwipe.isEnabled = true
                        super.onPageFinished(view, url)
                    }
                }

                // JavaScript and DOM storage are needed for the page and the bridge. Zoom is fixed
                // and text zoom is pinned at 100 so system font scaling does not reflow the page.
                // Mixed content is refused, so http resources on an https page do not load.
                settings.run {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = true
                    databaseEnabled = true
                    setGeolocationEnabled(true)
                    setSupportZoom(false)
                    // Appends app and version tokens to the default user agent so the server can
                    // tell requests from this app apart.
                    userAgentString = "${this@apply.settings.userAgentString} App-Partner App-Version/2.2.0"
                    builtInZoomControls = false
                    displayZoomControls = false
                    textZoom = 100
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // Turns off automatic dark rendering: API 33+ through algorithmic darkening,
                    // API 29–32 through forceDark. Below 29 there is no such setting. The page's
                    // own theme then decides, and updateTheme follows it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            setAlgorithmicDarkeningAllowed(false)
                        } else {
                            forceDark = WebSettings.FORCE_DARK_OFF
                        }
                    }
                }

                // Cookies, including third-party ones for this WebView, are accepted; the same
                // store supplies the theme cookie and the download cookie header.
                CookieManager.getInstance().run {
                    setAcceptCookie(true)
                    setAcceptThirdPartyCookies(this@apply, true)
                }

                // Methods the page can call on the AndroidBridge object. They are not called on
                // the main thread, so UI work is posted with runOnUIThread.
                jsBridge = JSAndroidBridgeBaseImpl(object : JSAndroidBridge {
                    override fun startOneshotQRScanning(callbackFunName: String) {
                        AndroidUtils.runOnUIThread {
                            // The result key is built from the JS callback name, so each callback
                            // gets its own fragment-result channel.
                            val resultKey = QRScannerActivity.createQrScannerResultKey(callbackFunName)
                            val parentActivity = activity ?: return@runOnUIThread

                            // The scanner is shown only when the host is a HostActivity; the
                            // listener below is registered in every case.
                            when (parentActivity) {
                                is HostActivity -> {
                                    parentActivity.presentFragment(QRScannerActivity.newInstance(resultKey))
                                }
                            }

                            // Tied to viewLifecycleOwner, so the listener goes away with this view
                            // if no result ever arrives.
                            parentActivity.supportFragmentManager.setFragmentResultListener(
                                resultKey,
                                viewLifecycleOwner,
                            ) { _, bundle ->
                                val codeResult = bundle.getString(resultKey)
                                // Example: the scan "abc" becomes callbackFun("abc") through JSON
                                // quoting, which also escapes quotes and backslashes; an empty or
                                // missing result calls callbackFun(null).
                                val result = if (codeResult.isNullOrEmpty()) "null" else JSONObject.quote(codeResult)
                                AndroidUtils.runOnUIThread {
                                    this@apply.evaluateJavascript("$callbackFunName($result)", null)
                                    // Removing the listener after the first result keeps the scan
                                    // one-shot.
                                    parentActivity.supportFragmentManager.clearFragmentResultListener(resultKey)
                                }
                            }

                        }
                    }

                    override fun updateTheme() {
                        // Dark mode is on when the endpoint's cookie string contains "isDark=1";
                        // no cookie at all means light.
                        val isDark = CookieManager.getInstance().getCookie(endpoint)?.contains("isDark=1") == true

                        // API 23+ uses the theme-aware getColor with a null theme; older versions
                        // use the single-argument form.
                        val targetColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            @Suppress("DEPRECATION")
                            this@apply.resources.getColor(if (isDark) R.color.headerDark else R.color.header, null)
                        } else {
                            @Suppress("DEPRECATION")
                            this@apply.resources.getColor(if (isDark) R.color.headerDark else R.color.header)
                        }

                        AndroidUtils.runOnUIThread {
                            // Exits quietly if the fragment is no longer attached to an activity
                            // or the activity has no window.
                            val window = (activity ?: return@runOnUIThread).window ?: return@runOnUIThread

                            window.statusBarColor = targetColor
                            window.navigationBarColor = targetColor

                            // On R+ the light-bars appearance flags ask for dark icons: a light
                            // theme sets both flags, a dark theme clears them (value 0 within the
                            // mask).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (isDark) {
                                    window.insetsController?.setSystemBarsAppearance(
                                        0,
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    )
                                    window.insetsController?.setSystemBarsAppearance(
                                        0,
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                    )
                                } else {
                                    window.insetsController?.setSystemBarsAppearance(
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    )
                                    window.insetsController?.setSystemBarsAppearance(
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                    )
                                }
                            } else {
                                val decorView = window.decorView

                                // Before R, a light theme sets the light-bar flags only on API
                                // 26+, where the light navigation bar flag exists; a dark theme
                                // clears all systemUiVisibility flags.
                                @Suppress("DEPRECATION")
                                if (!isDark) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        decorView.systemUiVisibility = (
                                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                                                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                                )
                                    }
                                } else {
                                    decorView.systemUiVisibility = 0
                                }
                            }
                        }
                    }

                    // Writes in-memory cookies to storage at once instead of waiting for the
                    // periodic flush.
                    override fun flushCookies() {
                        CookieManager.getInstance().flush()
                    }

                    override fun toggleSwipeRefresher(enable: Boolean) {
                        refreshSwipe.isEnabled = enable
                    }

                })

                // Exposes the bridge to page scripts under the JS_BRIDGE name.
                addJavascriptInterface(jsBridge!!, JS_BRIDGE)
            }

            activity?.let { parentActivity ->
                // запускаем отслеживание смс-кодов
                (parentActivity as? AppCompatActivity)?.let {
                    SmsCodeAutofillListener.pinSMSCodeListener(it, smsConsentLauncher)
                }

                webView
                    ?.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                        AndroidUtils.runOnUIThread {
                            // Below Android R, saving to public Downloads needs
                            // WRITE_EXTERNAL_STORAGE. Without it the permission is requested and a
                            // toast is shown, but this download is not started; the user must tap
                            // it again.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (ContextCompat.checkSelfPermission(parentActivity.baseContext, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                ActivityCompat.requestPermissions(parentActivity, arrayOf(WRITE_EXTERNAL_STORAGE), permissionWriteRequestCode)
                                Toast.makeText(this.context, R.string.permission_write, Toast.LENGTH_LONG).show()
                            } else {
                                try {
                                    // The file name comes from the URL, Content-Disposition and
                                    // MIME type together. The page's cookies for that URL are sent
                                    // as a header so the download carries the same cookies as the
                                    // page.
                                    val request = DownloadManager.Request(url.toUri())
                                    val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                                    request.setMimeType(mimetype)
                                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                                    request.setTitle(fileName)
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    // Saved to the public Downloads directory, with a notification
                                    // that stays after completion. Any failure while building or
                                    // queueing the request only shows an error toast.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                    (parentActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                                    Toast.makeText(this.context, getString(R.string.downloading) + " $fileName...", Toast.LENGTH_LONG).show()
                                } catch (e: Throwable) {
                                    Toast.makeText(this.context, R.string.download_file_error, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
            }

            // Sets bar colours from any stored theme cookie before the first load, then starts
            // loading the endpoint.
            jsBridge!!.updateTheme()
            webView!!.loadUrl(endpoint)

            // A pull reloads the current page; onPageFinished then stops the spinner.
            refreshSwipe.setOnRefreshListener { webView!!.reload() }
        }
        // This runs on both the new-WebView path and the reuse path; it puts the WebView under the
        // refresh layout and the overlay on top.
        refreshSwipe.addView(webView)
        layout.addView(refreshSwipe)
        loaderLayout?.let { layout.addView(it) }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @Deprecated("Deprecated in SDK 29")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == filePickerRequestCode) {
            if (latestFileChooserCallback == null) return

            var results: Array<Uri>? = null

            if (resultCode == Activity.RESULT_OK) {
                if (filePickerUri != null && intent?.dataString == null) {
                    results = arrayOf(filePickerUri!!)
                } else {
                    intent?.dataString?.let { results = arrayOf(it.toUri()) }
                }
            }

            latestFileChooserCallback!!.onReceiveValue(results)
            latestFileChooserCallback = null
            filePickerUri = null
        }
    }

    /**
     * Example on an endpoint page: a press at 0 ms sets the count to 1 and fires appBack. A press
     * at 300 ms finds count 1, shows the "press again" toast and makes it 2. A press at 600 ms
     * finds 2, resets and leaves. Any gap of 500 ms or more starts counting again from 1.
     */
    override fun onBackPressed(): Boolean {
        if (webView == null) return super.onBackPressed()

        // Off the endpoint, back steps through the WebView history and only leaves when there is
        // none.
        if (webView?.url?.startsWith(endpoint) != true) {
            return if (webView!!.canGoBack()) {
                webView!!.goBack()
                true
            } else super.onBackPressed()
        } else if (System.currentTimeMillis() - lastBackPressed < 500) {
            when (backPressedTimes) {
                1 -> {
                    Toast.makeText(this.context, R.string.back_close, Toast.LENGTH_SHORT).show()
                }
                2 -> {
                    backPressedTimes = 0
                    lastBackPressed = 0L
                    return super.onBackPressed()
                }
                else -> {}
            }
        } else {
            backPressedTimes = 0
        }

        // Every press that stays in the fragment also tells the page through an appBack DOM event,
        // so the page can run its own back handling.
        lastBackPressed = System.currentTimeMillis()
        backPressedTimes++
        webView?.evaluateJavascript("document.dispatchEvent(new Event('appBack'))", null)
        return true
    }

    /**
     * Resumes WebView timers and media together with the fragment; onPause pauses them before the
     * fragment's own pause.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    /**
     * Loads a blank page to stop current content, then destroys the WebView and sets the field to
     * null, so the next onCreateView builds a fresh one.
     */
    override fun onDestroyView() {
        webView?.loadUrl("about:blank")
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val LOG_TAG = "WebViewActivity"
        /**
         * Global name under which page scripts reach the bridge object.
         */
        private const val JS_BRIDGE = "AndroidBridge"
    }
}
