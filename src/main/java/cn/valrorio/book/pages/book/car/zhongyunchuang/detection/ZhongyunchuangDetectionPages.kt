/*
 * Each composable here adapts one shared car-detection page to the zhongyunchuang flow. It passes
 * the route params through withZhongyunchuangDetection() and, where the page can navigate, wraps
 * the caller's onNavigate in zhongyunchuangNavigator before handing both on. onBack is always
 * forwarded unchanged. No state is kept between calls: each wrapper builds its arguments afresh
 * whenever it recomposes. Every wrapper takes the same three parameters (params, onBack,
 * onNavigate), so a router can call any of them in the same way.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection
import cn.valrorio.book.pages.book.car.detection.zhongyunchuangNavigator
import cn.valrorio.book.pages.book.car.detection.compare.compare.BookCarDetectionCompareCompareComparePage
import cn.valrorio.book.pages.book.car.detection.compare.selector.BookCarDetectionCompareSelectorSelectorPage
import cn.valrorio.book.pages.book.car.detection.compare.details.BookCarDetectionCompareDetailsDetailsPage
import cn.valrorio.book.pages.book.car.detection.details.BookCarDetectionDetailsDetailsPage
import cn.valrorio.book.pages.book.car.detection.detection.BookCarDetectionDetectionPage
import cn.valrorio.book.pages.book.car.detection.items.BookCarDetectionItemsItemsPage
import cn.valrorio.book.pages.book.car.detection.detection_report.BookCarDetectionDetectionReportDetectionReportPage
import cn.valrorio.book.pages.book.car.detection.protocol.BookCarDetectionProtocolProtocolPage
import cn.valrorio.book.pages.book.car.detection.thirdparty.BookCarDetectionThirdpartyThirdpartyPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report.ZhongyunchuangPdfReportPage
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection

/**
 * 检测报告页
 */
@Composable
fun ZhongyunchuangDetectionReportPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The report page sees the extended params, and any route it requests reaches the caller only
    // after passing through zhongyunchuangNavigator.
    BookCarDetectionDetectionReportDetectionReportPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangDetectionEntryPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The detection entry page is wired exactly like the report page, so both start from the same
    // extended params and the same navigator wrapping.
    BookCarDetectionDetectionPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangDetectionItemsPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Routes chosen from the items page leave through the same zhongyunchuangNavigator wrapping as
    // those from the entry page, so both behave the same way.
    BookCarDetectionItemsItemsPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangDetectionDetailsPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The details page gets a fresh navigator wrapper on each recomposition, built from the
    // onNavigate the caller passes in at that moment.
    BookCarDetectionDetailsDetailsPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

/**
 * 检测协议页
 */
@Composable
fun ZhongyunchuangDetectionProtocolPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The protocol page gets the same navigator for both onNavigate and onReplace, so web links go
    // through the same route callback as ordinary forward navigation.
    BookCarDetectionProtocolProtocolPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
        onReplace = zhongyunchuangNavigator(onNavigate),
    )
}

/**
 * PDF 报告页
 */
@Composable
fun ZhongyunchuangReportPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Only params and onBack reach the PDF page, so nothing opened from it can call onNavigate.
    ZhongyunchuangPdfReportPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
    )
}

@Composable
fun ZhongyunchuangThirdpartyPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The unchecked cast passes the extended map through as it is, with no copying or filtering of
    // entries.
    BookCarDetectionThirdpartyThirdpartyPage(
        // The page reads a map of non-null values; the route params carry no nulls.
        params = params.withZhongyunchuangDetection() as Map<String, Any>,
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangCompareSelectorPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The compare selector receives the extended params, and its onward routes reach the caller
    // through zhongyunchuangNavigator.
    BookCarDetectionCompareSelectorSelectorPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangComparePage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The compare page follows the selector with the same params and navigator treatment, so both
    // compare screens route alike.
    BookCarDetectionCompareCompareComparePage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

@Composable
fun ZhongyunchuangCompareDetailsPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // As on the third-party page, the same extended params are handed to the compare details page,
    // and its routes go through zhongyunchuangNavigator.
    BookCarDetectionCompareDetailsDetailsPage(
        // The page reads a map of non-null values; the route params carry no nulls.
        params = params.withZhongyunchuangDetection() as Map<String, Any>,
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}
