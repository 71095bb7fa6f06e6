/*
 * Waits for the user to grant camera access, then starts the preview. Every 250 ms, up to 20
 * times, it checks the permission and publishes the result to hasCameraPermission. Once access is
 * granted, it hands all the shared camera states to bindCameraPreview and stops. If access never
 * arrives, setCameraError puts the preview into an error state.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.core.utils.Logger
import java.util.concurrent.Executor
import kotlinx.coroutines.delay

internal suspend fun requestCameraPermission(
    context: Context,
    hasCameraPermission: MutableState<Boolean>,
    lifecycleOwner: LifecycleOwner,
    mainExecutor: Executor,
    logger: Logger,
    cameraReady: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewView: PreviewView,
    cameraSide: MutableState<CameraSide>,
    activeCamera: MutableState<Camera?>,
    activeCameraProvider: MutableState<ProcessCameraProvider?>,
    imageCapture: MutableState<ImageCapture?>,
    captureFallbackRotationDegrees: MutableIntState
) {
    // Poll the permission state until the user answers the system dialog
    repeat(20) {
        // Twenty checks of 250 ms give the user about five seconds to answer before the function
        // gives up.
        delay(250)
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // Written on each pass, so the UI keeps seeing false while polling goes on.
        hasCameraPermission.value = granted
        if (granted) {
            bindCameraPreview(
                context = context,
                lifecycleOwner = lifecycleOwner,
                previewView = previewView,
                mainExecutor = mainExecutor,
                hasCameraPermission = hasCameraPermission,
                cameraSide = cameraSide,
                cameraReady = cameraReady,
                previewError = previewError,
                activeCamera = activeCamera,
                activeCameraProvider = activeCameraProvider,
                imageCapture = imageCapture,
                captureFallbackRotationDegrees = captureFallbackRotationDegrees,
                logger = logger,
                retryPermission = true
            )
            // Returns right after binding, so the error below is reached only when all 20 checks
            // found no permission.
            return
        }
    }
    setCameraError(logger, cameraReady, previewError, "请授予相机权限")
}
