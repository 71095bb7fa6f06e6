/*
 * Acts as the cleanup result of a Compose disposable effect. When the effect leaves, it detaches
 * the lifecycle observer and then releases the camera state it was given.
 */
package cn.valrorio.book.pages.book.attendance.take_clock

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放相机预览资源并移除生命周期监听。
 */
internal class CameraPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeCameraProvider: MutableState<ProcessCameraProvider?>,
    private val imageCapture: MutableState<ImageCapture?>,
    private val cameraReady: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches it during or after the
        // release below.
        lifecycleOwner.lifecycle.removeObserver(observer)
        releaseCameraPreview(activeCameraProvider, imageCapture, cameraReady)
    }
}
