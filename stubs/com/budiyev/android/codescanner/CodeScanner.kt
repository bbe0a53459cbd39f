// Stand-in for the code-scanner library's scanner (no registry serves it here): it opens the back
// camera (android.hardware.Camera; under Robolectric its shadow), decodes each preview frame with
// ZXing in the given formats and hands the first result to decodeCallback.
package com.budiyev.android.codescanner

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

@Suppress("DEPRECATION")
class CodeScanner(context: Context, view: CodeScannerView) {
    var isAutoFocusEnabled = true
    var formats: List<BarcodeFormat> = BarcodeFormat.values().toList()
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    private var camera: Camera? = null

    fun startPreview() {
        if (camera != null) return
        try {
            val opened = Camera.open() ?: throw IllegalStateException("No back camera")
            camera = opened
            val size = opened.parameters.previewSize
            val reader = MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
            }
            opened.setPreviewCallback { frame, _ -> decode(reader, opened, frame, size) }
            opened.startPreview()
        } catch (e: RuntimeException) {
            releaseResources()
            // The library reports from its own thread: the scanner error wraps the camera's.
            Handler(Looper.getMainLooper()).post {
                errorCallback?.onError(RuntimeException("Camera could not be started", e))
            }
        }
    }

    /**
     * Decodes the luminance (Y) plane that leads a YUV preview frame; after a result no other
     * frame is decoded.
     */
    private fun decode(reader: MultiFormatReader, camera: Camera, frame: ByteArray, size: Camera.Size) {
        val source = PlanarYUVLuminanceSource(
            frame, size.width, size.height, 0, 0, size.width, size.height, false
        )
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        camera.setPreviewCallback(null)
        decodeCallback?.onDecoded(result)
    }

    fun releaseResources() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    companion object {
        val ONE_DIMENSIONAL_FORMATS = listOf(
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION
        )
    }
}
