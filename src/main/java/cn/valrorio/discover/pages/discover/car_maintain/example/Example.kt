/*
 * Shows a fixed sample image in a vertical scroll under a navigation bar, with a spinner or an
 * error message over it. Four public page entry points each forward only onBack to one private
 * screen. The screen keeps its loading and error flags and a fade alpha in remembered state. The
 * image loader's callbacks update that state, and the flags pick which overlay is drawn.
 */
package cn.valrorio.discover.pages.discover.car_maintain.example

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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

/**
 * 汽车保养样例页，展示样例长图。
 */
private const val EXAMPLE_IMAGE_URL = "https://download.example/app/example2.jpg"
/**
 * Pixel size of the source image, which is also passed to the loader as the decode size.
 */
private const val EXAMPLE_IMAGE_WIDTH = 750
private const val EXAMPLE_IMAGE_HEIGHT = 10050
/**
 * Height per unit of width: 10050 / 750 = 13.4, computed in float so the fraction is kept.
 */
private const val EXAMPLE_IMAGE_HEIGHT_RATIO = EXAMPLE_IMAGE_HEIGHT / EXAMPLE_IMAGE_WIDTH.toFloat()

/**
 * Page entry point that renders the shared screen with only the back callback.
 */
@Composable
fun DiscoverCarMaintainExamplePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) {
    MaintainExampleScreen(onBack = onBack)
}

@Composable
fun DiscoverCarMaintainExampleExamplePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) {
    MaintainExampleScreen(onBack = onBack)
}

/**
 * 保养样例页
 */
@Composable
fun MaintainExamplePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) {
    MaintainExampleScreen(onBack = onBack)
}

/**
 * 样例页
 */
@Composable
fun ExamplePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) {
    MaintainExampleScreen(onBack = onBack)
}

/**
 * Owns all image state, so each entry point that calls it gets its own copy.
 */
@Composable
private fun MaintainExampleScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Starts at 0 so the image stays invisible until a successful load fades it in.
    val imageAlpha = remember { Animatable(0f) }
    // Keyed on context, so the request is built once rather than on every recomposition. It asks
    // for a software bitmap at the image's own pixel size.
    val imageRequest = remember(context) {
        ImageRequest.Builder(context)
            .data(EXAMPLE_IMAGE_URL)
            .size(
                EXAMPLE_IMAGE_WIDTH,
                EXAMPLE_IMAGE_HEIGHT
            )
            .allowHardware(false)
            .build()
    }
    // True from the first frame, so the spinner shows before the loader reports any state.
    var isImageLoading by remember { mutableStateOf(true) }
    var isImageError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // 导航栏标题为“样例”。
        NavBar(
            title = "样例",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            onBackClick = onBack
        )
        // weight(1f) gives this box all height left below the bar, and it centers the overlays
        // drawn after the scroll column.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            // 垂直滚动容器承载样例长图。
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(bottom = 50.dp)
            ) {
                // 图片按固定比例预留高度。
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Reserves the full height before loading so the scroll range does not jump; a
                    // 360 dp width gives 360 × 13.4 = 4824 dp.
                    val imageHeight = maxWidth * EXAMPLE_IMAGE_HEIGHT_RATIO
                    // Each callback adjusts the two flags and the alpha, so they follow the latest
                    // load state. A new load clears any earlier error and hides the image again.
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(imageHeight)
                            .graphicsLayer { alpha = imageAlpha.value },
                        contentScale = ContentScale.FillWidth,
                        onLoading = {
                            isImageLoading = true
                            isImageError = false
                            scope.launch { imageAlpha.snapTo(0f) }
                        },
                        onSuccess = {
                            isImageError = false
                            scope.launch {
                                // The suspend call returns only after the 120 ms fade, so the
                                // spinner stays until the image is fully opaque.
                                imageAlpha.animateTo(1f, tween(durationMillis = 120))
                                isImageLoading = false
                            }
                        },
                        onError = {
                            scope.launch { imageAlpha.snapTo(0f) }
                            isImageLoading = false
                            isImageError = true
                        }
                    )
                }
            }

            // 加载中与加载失败提示居中显示在图片区域上方。
            if (isImageLoading) {
                // Drawn after the scroll column, so it appears on top of the blank image area.
                CircularProgressIndicator(
                    color = colorResource(R.color.color_8B8B8B)
                )
            }

            // Error also clears the loading flag, so after a failure only this text shows.
            if (isImageError) {
                // The size passes through the display service before becoming sp, rather than
                // being a literal 14 sp.
                Text(
                    text = "图片加载失败",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
        }
    }
}
