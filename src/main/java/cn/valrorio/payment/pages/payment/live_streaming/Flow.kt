/*
 * Shows one full-width flow image chosen by the "index" route parameter, under a nav bar whose
 * title follows the same choice. The image's height starts at a fixed placeholder and is
 * recomputed from the loaded image's proportions. Loading and failure state, set from the image
 * loader's callbacks, drives a centered spinner and an error message. Tapping the image sends the
 * same URL to the preview route through onNavigate.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R
import cn.valrorio.payment.models.asText

import coil.compose.AsyncImage

private const val DOUYIN_FLOW_IMAGE_URL = "https://download.example/app/dy-flow.png"
private const val KUAISHOU_FLOW_IMAGE_URL = "https://download.example/app/ks-flow.png"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

@Composable
fun PaymentLiveStreamingFlowPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scrollState = rememberScrollState()
    // Keyed on params, so the index is only re-read when a different map arrives; trimming makes "
    // 0 " count as "0".
    val index = remember(params) {
        params["index"].asText().trim()
    }
    // Any other value, including a missing or empty index, selects the KUAISHOU_FLOW_IMAGE_URL
    // title and image.
    val isDouyin = index == "0"
    val title = if (isDouyin) "抖音挂载流程" else "快手挂载流程"
    val imageUrl = if (isDouyin) DOUYIN_FLOW_IMAGE_URL else KUAISHOU_FLOW_IMAGE_URL
    // These three states are keyed on imageUrl, so switching variant resets them to unmeasured,
    // loading and not failed. A ratio of 0 means no size has been measured yet.
    var aspectRatio by remember(imageUrl) { mutableFloatStateOf(0f) }
    var isLoading by remember(imageUrl) { mutableStateOf(true) }
    var loadFailed by remember(imageUrl) { mutableStateOf(false) }

    val pageBg = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_333333)
    val loadingIndicatorColor = colorResource(R.color.color_606060)
    val errorTextColor = colorResource(R.color.color_8B8B8B)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
    ) {
        NavBar(
            title = title,
            navBackgroundColor = pageBg,
            titleColor = titleColor,
            backIconColor = titleColor,
            onBackClick = onBack,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    val measuredAspectRatio = aspectRatio
                    // Height is width times the height-to-width ratio: a 1000×2500 image gives
                    // 2.5, so at a maxWidth of 360.dp the box is 900.dp. Until a ratio is known,
                    // 520.dp is used.
                    val imageHeight =
                        if (measuredAspectRatio > 0f) maxWidth * measuredAspectRatio else 520.dp

                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(imageHeight)
                            .clickable {
                                // The tap handler stays active while loading and after a failure,
                                // so it can open the preview on an image that never loaded.
                                openPreview(
                                    onNavigate = onNavigate,
                                    url = imageUrl,
                                )
                            },
                        contentScale = ContentScale.FillWidth,
                        onSuccess = { state ->
                            isLoading = false
                            loadFailed = false
                            val size = state.painter.intrinsicSize
                            if (size.height > 0f && size.width > 0f) {
                                // Only set for positive sizes. An unspecified intrinsic size holds
                                // NaN, which fails both comparisons, so the placeholder height
                                // stays.
                                aspectRatio = size.height / size.width
                            }
                        },
                        onError = {
                            isLoading = false
                            loadFailed = true
                        },
                        onLoading = {
                            isLoading = true
                            loadFailed = false
                        },
                    )

                    // Drawn after the image inside the same BoxWithConstraints, at the same
                    // height, so the message sits over the area the image would take.
                    if (loadFailed) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(imageHeight)
                                .padding(horizontal = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "图片加载失败",
                                color = errorTextColor,
                                fontSize = getDisplayService().getFontSize(14f).sp,
                            )
                        }
                    }
                }
            }
            // Placed in the outer Box rather than the scrolling Column, so the spinner stays
            // centered in the visible area whatever the scroll position.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(50.dp),
                    color = loadingIndicatorColor,
                    strokeWidth = 4.dp,
                )
            }
        }

    }
}

/**
 * Wraps the single URL in a one-item list and always opens it at position 0 in "full" mode.
 */
private fun openPreview(
    onNavigate: (String, Map<String, Any>) -> Unit,
    url: String,
) {
    onNavigate(
        IMAGE_PREVIEW_ROUTE,
        mapOf(
            "urls" to listOf(url),
            "index" to 0,
            "mode" to "full",
        ),
    )
}
