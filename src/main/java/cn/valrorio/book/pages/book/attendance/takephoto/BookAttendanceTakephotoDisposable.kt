/*
 * The returned object is the cleanup result for a Compose DisposableEffect, and all its work runs
 * in dispose. The caller supplies the lifecycle owner, the observer and the camera state objects
 * that dispose acts on.
 */
package cn.valrorio.book.pages.book.attendance.takephoto

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

/** 离开页面时移除生命周期观察者、释放相机预览并隐藏加载提示。 */
fun takephotoDisposableHandler(
    lifecycleOwner: LifecycleOwner,
    lifecycleObserver: LifecycleEventObserver,
    activeCameraProviderDelegate: MutableState<ProcessCameraProvider?>,
    imageCaptureDelegate: MutableState<ImageCapture?>,
    cameraReadyDelegate: MutableState<Boolean>
) = object : DisposableEffectResult {
    override fun dispose() {
        // Once removed, the observer gets no more lifecycle callbacks while the camera is being
        // released.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        releaseCameraPreview(
            activeCameraProviderDelegate = activeCameraProviderDelegate,
            imageCaptureDelegate = imageCaptureDelegate,
            cameraReadyDelegate = cameraReadyDelegate
        )
        // The loading indicator is hidden even if the page is left while it is still showing.
        Uni.hideLoading()
    }
}
