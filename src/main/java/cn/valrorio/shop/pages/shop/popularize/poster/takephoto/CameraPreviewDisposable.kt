/*
 * Serves as the cleanup result of a Compose disposable effect for the camera preview: dispose
 * detaches the lifecycle observer and then passes the same provider, camera, capture, rotation and
 * readiness states to releaseCameraPreview.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CameraPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeCameraProvider: MutableState<ProcessCameraProvider?>,
    private val activeCamera: MutableState<Camera?>,
    private val imageCapture: MutableState<ImageCapture?>,
    private val captureFallbackRotationDegrees: MutableIntState,
    private val cameraReady: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so the observer gets no more lifecycle events from this owner while the
        // camera states are being released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        releaseCameraPreview(
            activeCameraProvider = activeCameraProvider,
            activeCamera = activeCamera,
            imageCapture = imageCapture,
            captureFallbackRotationDegrees = captureFallbackRotationDegrees,
            cameraReady = cameraReady
        )
    }
}
