/*
 * Runs a full-screen attendance camera page that reads a required route event name from the
 * navigation params, keeps a CameraX preview bound to the current lifecycle owner, and shows a
 * clock over the preview that refreshes every second. The four public composables all forward to
 * one page implementation. Camera provider, capture use case, readiness, error text and lens
 * choice live in remembered Compose state, which the bind, release, switch and capture helpers
 * read and update. A lifecycle observer and an effect keyed on permission, lens and resume state
 * rebind the preview, while pause, stop and disposal unbind it. A capture writes a JPEG into the
 * cache directory, posts its path on the route event, releases the camera and goes back.
 */
package cn.valrorio.book.pages.book.attendance.takephoto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.findHostActivity
import cn.valrorio.core.utils.Logger
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes every argument through unchanged to BookAttendanceTakephotoTakephotoPage, as the next
 * three composables also do, so each of these names renders the same page.
 */
@Composable
fun Takephoto(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookAttendanceTakephotoTakephotoPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun TakephotoPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookAttendanceTakephotoTakephotoPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AttendanceTakephotoPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookAttendanceTakephotoTakephotoPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookAttendanceTakephotoTakephotoPageBuilder(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookAttendanceTakephotoTakephotoPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

/**
 * The arguments may sit directly in params or under the "param" key as a map, a JSONObject or a
 * JSON object string, and they must hold a non-blank "event". onBack runs on cancel, after a
 * successful capture and when the event is missing.
 */
@Composable
fun BookAttendanceTakephotoTakephotoPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val logger = remember { Logger("AttendanceTakephoto") }
  val coroutineScope = rememberCoroutineScope()
  val latestOnBack by rememberUpdatedState(onBack)
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  // Both the provider-ready listener and the capture callbacks run on this main-thread executor,
  // so they can write Compose state directly.
  val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
  // One selector is shared by preview and capture, so both ask for 16:9 and fall back
  // automatically when the device has no such size.
  val outputResolutionSelector = remember {
    ResolutionSelector.Builder()
      .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
      .build()
  }
  var routeEvent by remember { mutableStateOf("") }
  var location by remember { mutableStateOf("") }
  // Refreshed by the one-second loop below and again at the moment of capture.
  var moment by remember { mutableStateOf(currentTakephotoMoment()) }
  // Holds 0 for the back lens and 1 for the front lens. resolveCameraSelector may overwrite it,
  // and it also decides whether the saved photo is shown mirrored.
  var cameraId by remember { mutableIntStateOf(0) }
  // Set while a picture is being saved; it blocks a second capture and disables all three bottom
  // buttons.
  var isSubmitting by remember { mutableStateOf(false) }
  // Holds the path of the photo just saved. A non-blank value lays that photo over the preview and
  // hides the placeholder.
  var previewUri by remember { mutableStateOf("") }
  var activeCameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
  var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
  var cameraReady by remember { mutableStateOf(false) }
  var previewError by remember { mutableStateOf("") }
  // Set by either permission callback, so the resume effect asks automatically only once; after
  // that, requests come only from taps.
  var cameraPermissionRequested by remember { mutableStateOf(false) }
  // Starts from the owner's current state; the lifecycle observer below keeps it in step
  // afterwards.
  var lifecycleResumed by remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
  // Checked here and checked again on every ON_RESUME, so a grant made outside the page is seen
  // when the page resumes.
  var hasCameraPermission by remember {
    mutableStateOf(
      ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
    )
  }
  // Created once per context and handed to AndroidView as is. FILL_CENTER crops the camera frame
  // so it fills the view.
  val previewView = remember(context) {
    PreviewView(context).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FILL_CENTER
    }
  }
  // Reruns whenever params changes. For example, params = {"param": "{\"event\":\"e1\"}"} parses
  // the string into a map and yields event "e1". Without a "param" entry, asMap returns null and
  // params itself is read. A blank event shows a toast and leaves the page at once.
  LaunchedEffect(params) {
    val args = params["param"].asMap() ?: params
    val nextRouteEvent = args["event"].asString().trim()
    if (nextRouteEvent.isBlank()) {
      Uni.showToast("参数错误")
      latestOnBack()
      return@LaunchedEffect
    }
    routeEvent = nextRouteEvent
    location = args["location"].asString().trim()
  }
  // The clock shows only hours and minutes, so a one-second tick shows a new minute at most a
  // second late. The loop stops when the page leaves composition.
  LaunchedEffect(Unit) {
    while (isActive) {
      moment = currentTakephotoMoment()
      delay(1_000L)
    }
  }
  // Marks the camera as not ready and stores the message. The placeholder then shows it and
  // becomes tappable for a retry. It logs only when a throwable is passed.
  fun showCameraError(message: String, throwable: Throwable? = null) {
    cameraReady = false
    previewError = message
    if (throwable != null) {
      logger.error("[AttendanceTakephoto] $message", throwable.message ?: throwable.javaClass.simpleName)
    }
  }
  // Any failure of unbindAll is swallowed. Clearing imageCapture and cameraReady means the next
  // capture must bind again first. It is called on pause, stop, disposal and after a saved photo.
  fun releaseCameraPreview() {
    runCatching { activeCameraProvider?.unbindAll() }
    activeCameraProvider = null
    imageCapture = null
    cameraReady = false
  }
  // Any exception from the provider counts as no matching camera.
  fun hasCamera(
    provider: ProcessCameraProvider,
    selector: CameraSelector,
  ): Boolean {
    return runCatching { provider.hasCamera(selector) }.getOrDefault(false)
  }
  // Tries the lens chosen by cameraId, then the other lens, and returns null when neither exists.
  // For example, with cameraId 1 on a device that has only a back lens, the front check fails, the
  // back lens is found and cameraId becomes 0. That change also reruns the effect keyed on
  // cameraId.
  fun resolveCameraSelector(provider: ProcessCameraProvider): CameraSelector? {
    val preferredFacing = if (cameraId == 1) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
    val fallbackFacing = if (cameraId == 1) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
    val preferredSelector = CameraSelector.Builder().requireLensFacing(preferredFacing).build()
    if (hasCamera(provider, preferredSelector)) return preferredSelector
    val fallbackSelector = CameraSelector.Builder().requireLensFacing(fallbackFacing).build()
    if (hasCamera(provider, fallbackSelector)) {
      cameraId = if (fallbackFacing == CameraSelector.LENS_FACING_FRONT) 1 else 0
      return fallbackSelector
    }
    return null
  }
  // Returns early with an error when permission is missing. It also returns early while the
  // lifecycle is below STARTED, or when the camera is already ready and force is false. Otherwise
  // it binds asynchronously once the provider future completes.
  fun bindCameraPreview(force: Boolean = false) {
    if (!hasCameraPermission) {
      showCameraError("点击授权相机权限")
      return
    }
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || (cameraReady && !force)) {
      return
    }
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener(
      {
        try {
          val provider = providerFuture.get()
          val selector = resolveCameraSelector(provider)
          if (selector == null) {
            showCameraError("当前设备不支持摄像头")
          } else {
            // Everything this provider had bound is cleared first, so a lens switch or a forced
            // rebind starts from no bound use cases.
            provider.unbindAll()
            val preview = Preview.Builder()
              .setResolutionSelector(outputResolutionSelector)
              .build()
              .also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val captureUseCase = ImageCapture.Builder()
              .setResolutionSelector(outputResolutionSelector)
              .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
              .build()
            // The state is marked ready only after binding succeeds. Any exception here or from
            // get() ends in the catch below as a retryable error.
            provider.bindToLifecycle(lifecycleOwner, selector, preview, captureUseCase)
            activeCameraProvider = provider
            imageCapture = captureUseCase
            cameraReady = true
            previewError = ""
          }
        } catch (exception: Exception) {
          showCameraError("摄像头启动失败，请稍后再试", exception)
        }
      },
      mainExecutor,
    )
  }
  // Needs a host activity to ask from. The first callback marks the permission as granted and
  // forces a bind. The second records that the user was asked and shows an error, which leaves the
  // placeholder tappable.
  fun requestCameraPermission() {
    val host = context.findHostActivity()
    if (host == null) {
      showCameraError("相机权限申请失败，请稍后再试")
      Uni.showToast("相机权限申请失败，请稍后再试")
    } else {
      PermissionPurposeDialog.requestPermissions(
        host,
        arrayOf(Manifest.permission.CAMERA),
        CAMERA_PERMISSION_REQUEST_CODE,
        "拍摄考勤照片",
        {
          cameraPermissionRequested = true
          coroutineScope.launch {
            hasCameraPermission = true
            bindCameraPreview(force = true)
          }
        },
        {
          cameraPermissionRequested = true
          showCameraError("请授予相机权限")
        },
      )
    }
  }
  // Used as the placeholder's tap action. It asks for permission when it is missing, or else
  // forces a rebind.
  val bindCameraPreviewRetry = {
    if (!hasCameraPermission) {
      requestCameraPermission()
    } else {
      bindCameraPreview(force = true)
    }
  }
  // The guards run in order: an in-flight capture, an invalid user id or route event, missing
  // permission, an unbound camera, then a failed file path. When the camera is not ready, it
  // starts a bind and asks the user to tap again instead of waiting.
  fun submitTakephoto() {
    if (isSubmitting) return
    if (getUserService().user.userId <= 0L || routeEvent.isBlank()) {
      Uni.showToast("参数错误，请稍后再试")
      return
    }
    if (!hasCameraPermission) {
      requestCameraPermission()
      return
    }
    val capture = imageCapture
    if (capture == null || !cameraReady) {
      bindCameraPreview(force = true)
      Uni.showToast("相机准备中，请稍后再试")
      return
    }
    // Null only when building the cache folder or the path throws.
    val photoFile = createTakephotoCaptureFile(context, logger)
    if (photoFile == null) {
      Uni.showToast("拍照失败，请稍后再试")
      return
    }
    // Set before takePicture and cleared in both callbacks. The clock is refreshed so it shows the
    // minute of capture.
    isSubmitting = true
    moment = currentTakephotoMoment()
    // Cleared so an earlier thumbnail is not left over the preview during this capture.
    previewUri = ""
    capture.takePicture(
      ImageCapture.OutputFileOptions.Builder(photoFile).build(),
      mainExecutor,
      object : ImageCapture.OnImageSavedCallback {
        // Runs on mainExecutor. On success it shows the saved photo, posts it, releases the camera
        // and leaves. A failure in that sequence only shows a toast. isSubmitting is reset in both
        // cases.
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
          coroutineScope.launch {
            try {
              previewUri = photoFile.absolutePath
              // The photo goes to the caller on the route event as a sticky event, so it is there
              // when the caller's page shows again.
              EventUtil.fireSticky(routeEvent, mapOf("url" to photoFile.absolutePath))
              releaseCameraPreview()
              latestOnBack()
            } catch (exception: Exception) {
              logger.error("[AttendanceTakephoto] prepare upload file error", exception.message ?: exception.javaClass.simpleName)
              Uni.showToast("拍照失败，请稍后再试")
            }
            isSubmitting = false
          }
        }

        // Only the flag is reset. The camera stays bound, so the user can tap the shutter again
        // right away.
        override fun onError(exception: ImageCaptureException) {
          isSubmitting = false
          logger.error("[AttendanceTakephoto] capture error", exception.message ?: "")
          Uni.showToast("拍照失败，请稍后再试")
        }
      },
    )
  }
  // Ignored while a capture is saving. Flipping cameraId between 0 and 1 and clearing cameraReady
  // brings back the "starting" placeholder until the new lens binds.
  val switchCameraFacing = {
    if (!isSubmitting) {
      if (!hasCameraPermission) {
        requestCameraPermission()
      } else {
        cameraId = if (cameraId == 0) 1 else 0
        cameraReady = false
        previewUri = ""
        bindCameraPreview(force = true)
      }
    }
  }
  // The observer sets the resume flag and rechecks permission on ON_RESUME, and it unbinds the
  // camera on ON_PAUSE or ON_STOP. On disposal it is removed and the camera is released.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> {
          lifecycleResumed = true
          hasCameraPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
          lifecycleResumed = false
          releaseCameraPreview()
        }

        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
      releaseCameraPreview()
    }
  }
  // Binds on resume, when permission changes and when the lens changes. Without permission it
  // shows the tap-to-authorize error and requests permission on its own only if no request has
  // finished yet.
  LaunchedEffect(hasCameraPermission, cameraId, lifecycleResumed) {
    if (!lifecycleResumed) return@LaunchedEffect
    if (!hasCameraPermission) {
      showCameraError("点击授权相机权限")
      if (!cameraPermissionRequested) {
        requestCameraPermission()
      }
      return@LaunchedEffect
    }
    bindCameraPreview(force = true)
  }

  // The children stack in order: preview, saved photo, placeholder, top gradient, clock and bottom
  // bar, so later ones draw over earlier ones.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(Color.Black),
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.Black),
      contentAlignment = Alignment.Center,
    ) {
      AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxSize(),
      )
      if (previewUri.isNotBlank()) {
        // Front camera captures are shown mirrored, like the live preview
        ImageThumb(
          previewUri,
          modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(scaleX = if (cameraId == 1) -1f else 1f),
          objectFit = ContentScale.Crop,
          imageBackgroundColor = Color.Black,
        )
      }
      // Shown only while no photo is displayed and the camera is not ready or has an error. It is
      // tappable only when there is an error. While starting, it shows the default message and
      // ignores taps.
      if (previewUri.isBlank() && (!cameraReady || previewError.isNotBlank())) {
        TakephotoCameraPlaceholder(
          message = previewError.ifBlank { "摄像头启动中..." },
          onClick = bindCameraPreviewRetry.takeIf { previewError.isNotBlank() },
        )
      }
    }
    // Darkens the top 180dp, fading downwards, behind the clock text.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(180.dp)
        .background(
          Brush.verticalGradient(
            colors = listOf(
              Color.Black.copy(alpha = 0.58f),
              Color.Transparent,
            ),
          ),
        ),
    )
    Column(
      modifier = Modifier
        .padding(start = 15.dp, top = 40.dp, end = 15.dp)
        .fillMaxWidth(),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = moment.time,
        color = Color.White,
        fontSize = getDisplayService().getFontSize(32f).sp,
        fontWeight = FontWeight.Normal,
      )
      // The date and weekday share one line of 87% width and are cut with an ellipsis when too
      // long.
      Text(
        text = "${moment.date} ${moment.week}",
        modifier = Modifier.fillMaxWidth(0.87f),
        color = Color.White,
        fontSize = getDisplayService().getFontSize(18f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // Three equal-weight cells hold cancel, shutter and lens switch. Each is disabled while a
    // capture is saving.
    Row(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .height(120.dp)
        .navigationBarsPadding()
        .background(Color.Black.copy(alpha = 0.94f)),
      horizontalArrangement = Arrangement.SpaceAround,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxSize()
          .clickable(enabled = !isSubmitting) {
            latestOnBack()
          },
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "取消",
          color = Color.White,
          fontSize = getDisplayService().getFontSize(18f).sp,
          fontWeight = FontWeight.Bold,
        )
      }
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxSize()
          .clickable(enabled = !isSubmitting) {
            submitTakephoto()
          },
        contentAlignment = Alignment.Center,
      ) {
        Image(
          painter = painterResource(R.drawable.poster_takephoto),
          contentDescription = null,
          modifier = Modifier.size(70.dp),
        )
      }
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxSize()
          .clickable(enabled = !isSubmitting) { switchCameraFacing() },
        contentAlignment = Alignment.Center,
      ) {
        Image(
          painter = painterResource(R.drawable.poster_switch_camera),
          contentDescription = null,
          modifier = Modifier.size(38.dp),
        )
      }
    }
  }

}

/**
 * A full-screen black column with a round icon badge and a message. It reacts to taps only when
 * onClick is not null.
 */
@Composable
private fun TakephotoCameraPlaceholder(
  message: String,
  onClick: (() -> Unit)? = null,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black)
      .clickable(enabled = onClick != null) { onClick?.invoke() },
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
      modifier = Modifier
        .size(76.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        "\uec88",
        36f,
        Color.White.copy(alpha = 0.82f),
      )
    }
    Text(
      text = message,
      modifier = Modifier.padding(top = 14.dp),
      color = Color.White.copy(alpha = 0.78f),
      fontSize = getDisplayService().getFontSize(14f).sp,
    )
  }
}

/**
 * Only builds a path and does not create the file; CameraX writes the file during capture. The
 * folder under cacheDir is created when absent, and the name comes from the current millisecond.
 * Any exception is logged and yields null.
 */
private fun createTakephotoCaptureFile(
  context: Context,
  logger: Logger,
): File? {
  return try {
    val baseDir = File(context.cacheDir, "attendance_takephoto_camera").apply {
      if (!exists()) mkdirs()
    }
    File(baseDir, "attendance_takephoto_${System.currentTimeMillis()}.jpg")
  } catch (exception: Exception) {
    logger.error("[AttendanceTakephoto] create camera file error", exception.message ?: "")
    null
  }
}

private const val CAMERA_PERMISSION_REQUEST_CODE = 62052

/**
 * Holds three display strings, already formatted, that the overlay shows as they are.
 */
private data class TakephotoMoment(
  val date: String,
  val time: String,
  val week: String,
)

/**
 * Calendar.MONTH counts from 0, hence +1: a month index of 2 gives "03". Hour 9 and minute 7 give
 * "09:07". Locale.US keeps the digits ASCII whatever the device locale is. The time comes from the
 * device's default time zone.
 */
private fun currentTakephotoMoment(): TakephotoMoment {
  val calendar = Calendar.getInstance()
  val year = calendar.get(Calendar.YEAR)
  val month = calendar.get(Calendar.MONTH) + 1
  val day = calendar.get(Calendar.DAY_OF_MONTH)
  val hour = calendar.get(Calendar.HOUR_OF_DAY)
  val minute = calendar.get(Calendar.MINUTE)
  return TakephotoMoment(
    date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day),
    time = String.format(Locale.US, "%02d:%02d", hour, minute),
    week = takephotoWeekText(calendar.get(Calendar.DAY_OF_WEEK)),
  )
}

/**
 * Sunday through Friday match by their Calendar constants. Every other value, Saturday included,
 * falls to the last text.
 */
private fun takephotoWeekText(dayOfWeek: Int): String {
  return when (dayOfWeek) {
    Calendar.SUNDAY -> "星期日"
    Calendar.MONDAY -> "星期一"
    Calendar.TUESDAY -> "星期二"
    Calendar.WEDNESDAY -> "星期三"
    Calendar.THURSDAY -> "星期四"
    Calendar.FRIDAY -> "星期五"
    else -> "星期六"
  }
}

// Accepts a map, a JSONObject or a JSON object string; anything else yields null
private fun Any?.asMap(): Map<String, Any?>? {
  // Map keys become strings through toString, so a null key becomes "null". Only JSONObject and
  // JSONArray values are converted further. A blank string, or one that does not parse as a JSON
  // object, yields null.
  return when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to normalizeJsonValue(value) }
    is JSONObject -> toMap()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
      runCatching { JSONObject(text).toMap() }.getOrNull()
    }
    else -> null
  }
}

/**
 * The LinkedHashMap keeps the order of keys(). opt() returns the stored value, and JSONObject.NULL
 * turns into null on normalizing.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val result = LinkedHashMap<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    result[key] = normalizeJsonValue(opt(key))
  }
  return result
}

/**
 * Walks indexes from 0 to length() - 1 and normalizes each element the same way object values are
 * normalized.
 */
private fun JSONArray.toListValue(): List<Any?> {
  val result = ArrayList<Any?>()
  for (index in 0 until length()) {
    result.add(normalizeJsonValue(opt(index)))
  }
  return result
}

/**
 * Recurses through nested objects and arrays, so {"a":[{"b":null}]} becomes a map holding a list
 * that holds a map with b = null. Strings, numbers and booleans pass through unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? {
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> value.toListValue()
    else -> value
  }
}

/**
 * Numbers and booleans are turned into text, so 12 gives "12" and true gives "true". Null, maps
 * and any other type give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}
