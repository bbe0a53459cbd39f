/*
 * A full-screen fragment that scans one-dimensional barcode formats, publishes the decoded text
 * under a caller-supplied result key and then removes itself from the stack. newInstance stores
 * the key in arguments. onCreateView builds the scanner view, wires the decode and error
 * callbacks, and either starts the preview or requests camera permission. scannerIsFirstStarted
 * controls whether onResume restarts the preview, and onPause releases the camera each time.
 * Window flags added in onCreateView on older API levels are cleared in onDestroyView.
 */
package ru.aldavio.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.setFragmentResult
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import ru.aldavio.log.FileLog
import ru.aldavio.util.AndroidUtils

class QRScannerActivity : BaseFragment() {

    /**
     * Stays false until the preview has started or the permission request has been answered;
     * before then, onResume must not try to start, because without permission that would close the
     * fragment while the dialog is pending.
     */
    private var scannerIsFirstStarted = false
    private lateinit var codeScanner: CodeScanner
    private lateinit var frameLayout: FrameLayout

    companion object {
        /**
         * Argument key under which newInstance stores the result key.
         */
        private const val FRAGMENT_RESULT_KEY = "777sim:FRAGMENT_RESULT_KEY_KEY"

        /**
         * Adds a prefix to a caller key, so "scan" becomes "777sim:scan".
         */
        fun createQrScannerResultKey(baseResultKey: String): String {
            return "777sim:$baseResultKey"
        }

        fun newInstance(resultKey: String) = QRScannerActivity().apply {
            arguments = Bundle().apply {
                putString(FRAGMENT_RESULT_KEY, resultKey)
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {

            val flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN
            activity.window.addFlags(flags)
        }
        val context = requireContext()
        frameLayout = FrameLayout(context).apply {
            fitsSystemWindows = false
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val codeScannerView = CodeScannerView(context)
        // A missing argument gives an empty key; the same key names both the fragment result and
        // the bundle entry holding the code.
        val resultKey = arguments?.getString(FRAGMENT_RESULT_KEY).orEmpty()

        codeScannerView.isFlashButtonVisible = true
        codeScanner = CodeScanner(context, codeScannerView).apply {
            isAutoFocusEnabled = false
            formats = CodeScanner.ONE_DIMENSIONAL_FORMATS
            // The result is published and the fragment closed inside AndroidUtils.runOnUIThread;
            // the code text is stored under the same key the result is sent with.
            decodeCallback = DecodeCallback { code ->
                AndroidUtils.runOnUIThread {
                    val result = Bundle().apply {  putString(resultKey, code.text)}
                    setFragmentResult(resultKey, result)
                    finishFragment()
                }

            }
            // On a scanner error the preview is retried if camera permission is still granted,
            // otherwise the fragment closes.
            errorCallback = ErrorCallback {
                startScannerOrFinish()
                FileLog.e(it)
            }
        }
        startScannerOrReqPerms()
        frameLayout.addView(codeScannerView)
        return frameLayout
    }

    private fun startScanner(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            codeScanner.startPreview()
            scannerIsFirstStarted = true
            return true
        }
        return false
    }

    /**
     * With permission already granted the preview starts at once; otherwise a camera permission
     * request is launched, and its answer either starts the preview or closes the fragment.
     */
    private fun startScannerOrReqPerms() {
        if (!startScanner()) {
            val permLauncher =
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                    if (isGranted) {
                        codeScanner.startPreview()
                    } else {
                        finishFragment()
                    }
                    scannerIsFirstStarted = true
                }
            permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startScannerOrFinish() {
        if (!startScanner()) finishFragment()
    }

    /**
     * Restarts the preview released in onPause, closing the fragment if camera permission was
     * revoked in the meantime.
     */
    override fun onResume() {
        if (scannerIsFirstStarted) {
            startScannerOrFinish()
        }
        super.onResume()
    }

    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    override fun onDestroyView() {
        val activity = requireActivity()
        // Removes the fullscreen and no-limits flags from the shared window so the fragment
        // revealed underneath is not left fullscreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        or WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        super.onDestroyView()
    }
}
