/*
 * Shows the detection sort page under the zhongyunchuang routes by reusing
 * BookCarDetectionSortSortPage. The route params go through withZhongyunchuangDetection, and
 * onNavigate is wrapped by zhongyunchuangNavigator before the page gets them.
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
import cn.valrorio.book.pages.book.car.detection.detection_report.BookCarDetectionDetectionReportDetectionReportPage
import cn.valrorio.book.pages.book.car.detection.items.BookCarDetectionItemsItemsPage
import cn.valrorio.book.pages.book.car.detection.protocol.BookCarDetectionProtocolProtocolPage
import cn.valrorio.book.pages.book.car.detection.sort.BookCarDetectionSortSortPage
import cn.valrorio.book.pages.book.car.detection.thirdparty.BookCarDetectionThirdpartyThirdpartyPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report.ZhongyunchuangPdfReportPage
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection

/**
 * Detection sort page; same params transform and navigator as the other wrappers.
 */
@Composable
fun ZhongyunchuangDetectionSortPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // onBack is passed on unchanged; only the params and the navigation callback are transformed,
    // so the sort page itself runs as it does elsewhere.
    BookCarDetectionSortSortPage(
        params = params.withZhongyunchuangDetection(),
        onBack = onBack,
        onNavigate = zhongyunchuangNavigator(onNavigate),
    )
}
