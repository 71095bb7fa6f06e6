package cn.valrorio.book.pages.book.car.zhongyunchuang.detection

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection
import cn.valrorio.book.pages.book.car.detection.zhongyunchuangNavigator
import cn.valrorio.book.pages.book.car.detection.compare.compare.BookCarDetectionCompareCompareComparePage
import cn.valrorio.book.pages.book.car.detection.compare.selector.BookCarDetectionCompareSelectorSelectorPage
import cn.valrorio.book.pages.book.car.detection.compare.details.BookCarDetectionCompareDetailsDetailsPage
import cn.valrorio.book.pages.book.car.detection.protocol.BookCarDetectionProtocolProtocolPage
import cn.valrorio.book.pages.book.car.detection.thirdparty.BookCarDetectionThirdpartyThirdpartyPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report.ZhongyunchuangPdfReportPage
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection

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
    // This page takes onNavigate but never forwards it, so the PDF report cannot navigate onward;
    // only onBack leaves it.
    ZhongyunchuangPdfReportPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
    )
}

/**
 * Third-party page; same params transform and navigator as the other wrappers.
 */
@Composable
fun ZhongyunchuangThirdpartyPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    BookCarDetectionThirdpartyThirdpartyPage(
        // The page reads a map of non-null values; the route params carry no nulls.
        params = params.withZhongyunchuangDetection() as Map<String, Any>,
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

/**
 * Compare selector page; same params transform and navigator as the other wrappers.
 */
@Composable
fun ZhongyunchuangCompareSelectorPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    BookCarDetectionCompareSelectorSelectorPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

/**
 * Compare page; same params transform and navigator as the other wrappers.
 */
@Composable
fun ZhongyunchuangComparePage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    BookCarDetectionCompareCompareComparePage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}

/**
 * Compare details page; same params transform and navigator as the other wrappers.
 */
@Composable
fun ZhongyunchuangCompareDetailsPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    BookCarDetectionCompareDetailsDetailsPage(
        // The page reads a map of non-null values; the route params carry no nulls.
        params = params.withZhongyunchuangDetection() as Map<String, Any>,
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}
