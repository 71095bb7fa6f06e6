/*
 * Each of the 20 checks runs only after its delay, so even an already granted permission is seen
 * no earlier than 250 ms, and the whole window is about 20 × 250 = 5000 ms. The caller's Compose
 * state objects are shared with bindCameraPreview on success, or with setCameraError once every
 * check has failed.
 */
package cn.valrorio.book.pages.book.attendance.takephoto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.camera.core.ImageCapture
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.core.utils.Logger

import java.util.concurrent.Executor

import kotlinx.coroutines.delay

/** 轮询相机权限（最多 20 次，每次间隔 250ms），授权后绑定相机预览，否则提示错误。 */
private suspend fun requestCameraPermission(
    context: Context,
    hasCameraPermissionDelegate: MutableState<Boolean>,
    lifecycleOwner: LifecycleOwner,
    mainExecutor: Executor,
    logger: Logger,
    cameraReadyDelegate: MutableState<Boolean>,
    previewErrorDelegate: MutableState<String?>,
    cameraResolutionSelector: ResolutionSelector,
    cameraIdDelegate: MutableIntState,
    previewView: PreviewView,
    activeCameraProviderDelegate: MutableState<ProcessCameraProvider?>,
    imageCaptureDelegate: MutableState<ImageCapture?>
) {
    repeat(20) {
        // delay is a suspension point, so cancelling the calling coroutine stops the polling
        // between checks.
        delay(250)
        val authorized = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // The state is written on every check, not only on success, so observers also see false
        // while the permission is still missing.
        setHasCameraPermission(hasCameraPermissionDelegate, authorized)
        if (authorized) {
            // Binding happens once, on the first check that succeeds, with the same state objects
            // the caller passed in.
            bindCameraPreview(
                lifecycleOwner = lifecycleOwner,
                context = context,
                mainExecutor = mainExecutor,
                hasCameraPermissionDelegate = hasCameraPermissionDelegate,
                logger = logger,
                cameraReadyDelegate = cameraReadyDelegate,
                previewErrorDelegate = previewErrorDelegate,
                cameraResolutionSelector = cameraResolutionSelector,
                cameraIdDelegate = cameraIdDelegate,
                previewView = previewView,
                activeCameraProviderDelegate = activeCameraProviderDelegate,
                imageCaptureDelegate = imageCaptureDelegate,
                checkGranted = true
            )
            // Because repeat is inline, this return leaves requestCameraPermission itself, which
            // skips the error below.
            return
        }
    }
    // Reached only when none of the 20 checks succeeded.
    setCameraError(
        logger = logger,
        cameraReadyDelegate = cameraReadyDelegate,
        previewErrorDelegate = previewErrorDelegate,
        errorMessage = "请授予相机权限"
    )
}
