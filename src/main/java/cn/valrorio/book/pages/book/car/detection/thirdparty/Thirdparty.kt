package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.Composable

    private const val API_BIND_REPORT = "bill/bind/detectionReport"
    private const val API_GET_REPORT = "bill/get/detectionReport"
    private const val API_UPLOAD_REPORT = "bill/upload/detectionReport"
    private const val API_SHARE_TOKEN = "bill/get/share/detectionToken"
    /**
     * The report URL goes straight after "url=" as a query value. One containing "&", "#" or "?"
     * must be percent-encoded first, or the viewer receives a cut-off address.
     */
    private const val PDF_VIEWER_PREFIX = "https://viewer.example/pdf/pdf.html?url="
    private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"
    private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti-selector/muti-selector"
    private const val MAX_IMAGE_COUNT = 20

    // 微信场景值：0=session, 1=timeline
    private const val WX_SCENE_SESSION = 0
    private const val WX_SCENE_TIMELINE = 1

    /**
     * Each entry point below passes the same three arguments unchanged down to ThirdpartyPage, so
     * the defaults (empty params, no-op callbacks) behave the same whichever name is used.
     */
    @Composable
    fun CashbookCarDetectionThirdpartyPageBuilder(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) { BookCarDetectionThirdpartyThirdpartyPage(params, onBack, onNavigate) }

    @Composable
    fun BookCarDetectionThirdpartyThirdpartyPage(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) { Thirdparty(params, onBack, onNavigate) }

    @Composable
    fun BookCarDetectionThirdpartyPage(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) { Thirdparty(params, onBack, onNavigate) }

    @Composable
    fun Thirdparty(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
    ) {
        ThirdpartyPage(params, onBack, onNavigate)
}
