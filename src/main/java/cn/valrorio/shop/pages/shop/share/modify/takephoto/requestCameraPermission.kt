/*
 * Polls the camera permission on a fixed interval and mirrors each result into
 * hasCameraPermission. On the first grant, it binds the preview once through bindCameraPreview and
 * stops. If no check ever succeeds, it records a camera error through setCameraError instead.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.core.utils.Logger

import java.util.concurrent.Executor

import kotlinx.coroutines.delay

/**
 * 权限轮询：每 250ms 检查一次，最多 20 次。
 */
private suspend fun requestCameraPermission(
    context: Context,
    hasCameraPermission: MutableState<Boolean>,
    lifecycleOwner: LifecycleOwner,
    mainExecutor: Executor,
    logger: Logger,
    cameraReady: MutableState<Boolean>,
    previewError: MutableState<String?>,
    cameraSide: MutableState<CameraSide>,
    previewView: PreviewView,
    activeCameraProvider: MutableState<ProcessCameraProvider?>,
    imageCapture: MutableState<ImageCapture?>
) {
    // Twenty checks spaced 250 ms apart give a window of about 5 seconds.
    repeat(20) {
        // The delay comes before the check, so the first check happens 250 ms after the call.
        delay(250)
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // The state is written on every check, denied ones included, so the UI follows the latest
        // result.
        writeHasCameraPermission(hasCameraPermission, granted)
        if (granted) {
            // The preview is bound with throwOnFailure set to true.
            bindCameraPreview(
                lifecycleOwner = lifecycleOwner,
                context = context,
                mainExecutor = mainExecutor,
                hasCameraPermission = hasCameraPermission,
                logger = logger,
                cameraReady = cameraReady,
                previewError = previewError,
                cameraSide = cameraSide,
                previewView = previewView,
                activeCameraProvider = activeCameraProvider,
                imageCapture = imageCapture,
                throwOnFailure = true
            )
            // Returning ends polling at the first grant, so binding happens at most once per call.
            return
        }
    }
    // Reached only when all 20 checks reported the permission as not granted.
    setCameraError(logger, cameraReady, previewError, "请授予相机权限")
}
