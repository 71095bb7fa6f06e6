/*
 * Polls the camera permission after each 250 ms pause, for at most 20 checks, and writes every
 * result to hasCameraPermission. The first granted check calls bindCameraPreview with enforceAuth
 * set and ends the function. If all 20 checks are denied, setCameraError is called with a prompt
 * to grant the permission.
 */
package cn.valrorio.book.pages.book.attendance.take_clock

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

/**
 * 轮询相机权限（每 250ms 一次，最多 20 次），授予后绑定预览，否则提示错误。
 */
internal suspend fun awaitCameraPermission(
    context: Context,
    hasCameraPermission: MutableState<Boolean>,
    lifecycleOwner: LifecycleOwner,
    mainExecutor: Executor,
    logger: Logger,
    cameraReady: MutableState<Boolean>,
    previewError: MutableState<String>,
    cameraResolutionSelector: ResolutionSelector,
    cameraId: MutableIntState,
    previewView: PreviewView,
    activeCameraProvider: MutableState<ProcessCameraProvider?>,
    imageCapture: MutableState<ImageCapture?>
) {
    // The delay comes before each check, so even an already granted permission is seen only after
    // 250 ms; 20 checks × 250 ms give a window of about 5 seconds.
    repeat(20) {
        delay(250)
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // The state is written on denied passes too, so it tracks the latest check.
        setHasCameraPermission(hasCameraPermission, granted)
        if (granted) {
            bindCameraPreview(
                lifecycleOwner = lifecycleOwner,
                context = context,
                mainExecutor = mainExecutor,
                hasCameraPermission = hasCameraPermission,
                logger = logger,
                cameraReady = cameraReady,
                previewError = previewError,
                cameraResolutionSelector = cameraResolutionSelector,
                cameraId = cameraId,
                previewView = previewView,
                activeCameraProvider = activeCameraProvider,
                imageCapture = imageCapture,
                enforceAuth = true
            )
            // This is a non-local return out of the inline repeat, so it ends the whole function:
            // the preview is bound only once and the error call below is skipped.
            return
        }
    }
    setCameraError(logger, cameraReady, previewError, "请授予相机权限")
}
