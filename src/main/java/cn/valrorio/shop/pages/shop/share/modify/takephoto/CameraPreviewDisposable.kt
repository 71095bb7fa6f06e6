/*
 * Cleanup result for a Compose DisposableEffect around the camera preview. When disposed, it
 * unregisters the lifecycle observer, then releases the shared camera provider, image capture and
 * ready states through releaseCameraPreview, and finally hides the loading indicator.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

/**
 * 相机预览生命周期清理 DisposableEffectResult。
 */
private class CameraPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeCameraProvider: MutableState<ProcessCameraProvider?>,
    private val imageCapture: MutableState<ImageCapture?>,
    private val cameraReady: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means the observer gets no further lifecycle events while the camera is
        // being released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        releaseCameraPreview(activeCameraProvider, imageCapture, cameraReady)
        Uni.hideLoading()
    }
}
