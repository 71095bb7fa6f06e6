/*
 * Shows a scrollable screen with a single tall example image under a nav bar, along with a centred
 * spinner while the image loads and an error message if it fails. All four public composables call
 * the same private screen and pass on only onBack. Inside the screen, Coil's AsyncImage callbacks
 * drive three pieces of shared state: the isLoading and loadFailed flags, and an alpha Animatable
 * that fades the image in once it loads. The spinner and error text are later children of the same
 * Box as the scroll column, so they draw over it.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.example

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

private const val EXAMPLE_IMAGE_URL = "https://download.carapp.example/app/example/maintain-record.png"
/**
 * These are the source image's pixel dimensions. The request decodes at exactly this size, and the
 * height ratio below is derived from them.
 */
private const val EXAMPLE_IMAGE_WIDTH = 703
private const val EXAMPLE_IMAGE_HEIGHT = 6249
// Height-to-width ratio of the example image, used to reserve its full height before it loads.
private const val EXAMPLE_IMAGE_HEIGHT_RATIO = EXAMPLE_IMAGE_HEIGHT / EXAMPLE_IMAGE_WIDTH.toFloat()

/**
 * This entry point only renders the shared example screen, forwarding onBack.
 */
@Composable
fun DiscoverCarMaintainRecordExamplePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  CarMaintainRecordExampleScreen(onBack = onBack)
}

/**
 * This has the same body as the entry point above, under a different name.
 */
@Composable
fun DiscoverCarMaintainRecordExampleExamplePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  CarMaintainRecordExampleScreen(onBack = onBack)
}

@Composable
fun CarMaintainRecordExamplePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  CarMaintainRecordExampleScreen(onBack = onBack)
}

@Composable
  fun ExamplePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
  ) {
  CarMaintainRecordExampleScreen(onBack = onBack)
}

@Composable
private fun CarMaintainRecordExampleScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  val scrollState = rememberScrollState()
  val coroutineScope = rememberCoroutineScope()
  // Alpha starts at 0, so the image stays invisible until onSuccess fades it in.
  val imageAlpha = remember { Animatable(0f) }
  // Keying on context keeps one request object across recompositions, so the image isn't reloaded
  // on every state change. Hardware bitmaps are turned off for this request.
  val imageRequest = remember(context) {
    ImageRequest.Builder(context)
      .data(EXAMPLE_IMAGE_URL)
      .size(EXAMPLE_IMAGE_WIDTH, EXAMPLE_IMAGE_HEIGHT)
      .allowHardware(false)
      .build()
  }
  // This starts as true so the spinner appears on the first frame, before onLoading fires.
  var isLoading by remember { mutableStateOf(true) }
  var loadFailed by remember { mutableStateOf(false) }

  Column(
    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    NavBar(
      title = "样例",
      navBackgroundColor = colorResource(R.color.color_FFFFFF),
      titleColor = colorResource(R.color.color_000000),
      onBackClick = onBack
    )
    // weight(1f) gives this Box all the height left below the NavBar. Center alignment places the
    // spinner and error text in the middle of the visible area, not the scrolled content.
    Box(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF)),
      contentAlignment = Alignment.Center
    ) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(scrollState)
          .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
          // For example, a 360dp width times about 8.889 reserves roughly 3200dp. That keeps the
          // scroll length fixed before and after the image arrives.
          val imageHeight = maxWidth * EXAMPLE_IMAGE_HEIGHT_RATIO
          AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = Modifier
              .fillMaxWidth()
              .height(imageHeight)
              .graphicsLayer { alpha = imageAlpha.value },
            contentScale = ContentScale.FillWidth,
            onLoading = {
              isLoading = true
              loadFailed = false
              coroutineScope.launch {
                // Snapping back to 0 means any reload fades in again, rather than the image
                // showing at full opacity.
                imageAlpha.snapTo(0f)
              }
            },
            onSuccess = {
              loadFailed = false
              coroutineScope.launch {
                imageAlpha.animateTo(
                  targetValue = 1f,
                  animationSpec = tween(durationMillis = 120)
                )
                // The spinner is cleared only after the 120 ms fade finishes, so it stays visible
                // during the fade.
                isLoading = false
              }
            },
            onError = {
              coroutineScope.launch {
                // Because isLoading and loadFailed are set at once below, a failure swaps the
                // spinner for the error text straight away.
                imageAlpha.snapTo(0f)
              }
              isLoading = false
              loadFailed = true
            }
          )
        }
      }

      // This is drawn after the scroll column, so the spinner sits on top of the still-transparent
      // image.
      if (isLoading) {
        CircularProgressIndicator(
          color = colorResource(R.color.color_8B8B8B)
        )
      }

      // onError also clears isLoading, so the error text and the spinner never show together after
      // a failure.
      if (loadFailed) {
        // The font size comes from getDisplayService().getFontSize(14f) and is used as sp.
        Text(
          text = "图片加载失败",
          color = colorResource(R.color.color_8B8B8B),
          fontSize = getDisplayService().getFontSize(14f).sp,
        )
      }
    }
  }
}
