package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.runtime.Composable

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val ROUTE_VIDEO = "pages/common/video/video"

// Composable entry points that forward their parameters to the details page.
@Composable
fun Details(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Params and both callbacks pass through unchanged, so with the defaults the page gets an
    // empty map and back or navigation requests do nothing.
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Same forwarding as Details and DetailsPage; keep all three signatures matching so every name
 * behaves alike.
 */
@Composable
fun CashbookCarDetectionCompareDetailsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
