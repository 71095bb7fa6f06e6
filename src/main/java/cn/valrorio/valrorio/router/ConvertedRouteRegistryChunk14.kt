/*
 * Draws the page for one car detection or zhongyunchuang route name and reports whether the name
 * was one of its own. ConvertedRouteRegistry.Render calls it in turn with the other chunks and
 * stops at the first one that returns true. Every matched branch passes the entry's params and one
 * shared back callback. All pages but the link page also get one shared navigate callback that
 * forwards to the RouteActions. The protocol page additionally gets a replace callback that goes
 * through RouterUtil rather than through actions. An unknown name returns false without drawing
 * anything, leaving the later chunks to try it.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.car.detection.compare.details.BookCarDetectionCompareDetailsDetailsPage
import cn.valrorio.book.pages.book.car.detection.compare.selector.BookCarDetectionCompareSelectorSelectorPage
import cn.valrorio.book.pages.book.car.detection.details.BookCarDetectionDetailsDetailsPage
import cn.valrorio.book.pages.book.car.detection.detection.BookCarDetectionDetectionPage
import cn.valrorio.book.pages.book.car.detection.detection_report.BookCarDetectionDetectionReportDetectionReportPage
import cn.valrorio.book.pages.book.car.detection.detection_report.report.report.BookCarDetectionDetectionReportReportReportReportPage
import cn.valrorio.book.pages.book.car.detection.items.BookCarDetectionItemsItemsPage
import cn.valrorio.book.pages.book.car.detection.protocol.BookCarDetectionProtocolProtocolPage
import cn.valrorio.book.pages.book.car.detection.thirdparty.BookCarDetectionThirdpartyThirdpartyPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.ZhongyunchuangPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangCompareDetailsPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangComparePage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangCompareSelectorPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangDetectionDetailsPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangDetectionEntryPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangDetectionItemsPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangDetectionProtocolPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangDetectionReportPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangReportPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.detection.ZhongyunchuangThirdpartyPage
import cn.valrorio.book.pages.book.car.zhongyunchuang.link.ZhongyunchuangLinkPage
import cn.valrorio.valrorio.util.RouterUtil

/**
 * Chunk 14 of [ConvertedRouteRegistry]: the car detection and zhongyunchuang pages (pages/book/car/detection/..., pages/book/car/zhongyunchuang/...). Returns false for a name it does not handle.
 */
@Composable
internal fun renderChunk14(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Keyed on actions, remember returns the same lambda on every recomposition while the same
    // RouteActions object keeps arriving, so each page sees an unchanged onBack parameter. A
    // different actions object yields a fresh lambda that calls the new one instead of a stale
    // one.
    val onBack = remember(actions) { { actions.navBack() } }
    // Route and payload pass through to actions.pushName untouched, so the calling page chooses
    // both. Like onBack, it is built before the name is matched, so it exists even when this chunk
    // returns false.
    val onNavigate = remember(actions) { { route: String, payload: Map<String, Any?> -> actions.pushName(route, payload) } }
    // Names are compared whole and exactly: "pages/book/car/detection/items/items" matches one
    // branch, while a shorter or longer path, or one differing only in case, falls to else. The
    // remember inside the protocol branch runs only while that branch is the one taken.
    when (normalizedName) {
        "pages/book/car/detection/detection/detection" -> BookCarDetectionDetectionPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/detection/items/items" -> BookCarDetectionItemsItemsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/detection/details/details" -> BookCarDetectionDetailsDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        // Agreed to, the protocol gives its place to the detection report (onReplace), so back from the report is the car.
        "pages/book/car/detection/protocol/protocol" -> BookCarDetectionProtocolProtocolPage(params = entry.params, onBack = onBack, onNavigate = onNavigate,
            onReplace = remember(actions) { { route: String, payload: Map<String, Any?> -> RouterUtil.replaceName(route, payload) } })
        "pages/book/car/detection/thirdparty/thirdparty" -> BookCarDetectionThirdpartyThirdpartyPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/detection/compare/details/details" -> BookCarDetectionCompareDetailsDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/detection/compare/selector/selector" -> BookCarDetectionCompareSelectorSelectorPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        // detection_report/detection_report reaches this branch too (Render tries the name with '_' as '-').
        "pages/book/car/detection/detection-report/detection-report" -> BookCarDetectionDetectionReportDetectionReportPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/detection/detection-report/report/report/report" -> BookCarDetectionDetectionReportReportReportReportPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/zhongyunchuang" -> ZhongyunchuangPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/link/link" -> ZhongyunchuangLinkPage(params = entry.params, onBack = onBack)
        "pages/book/car/zhongyunchuang/detection/detection/detection" -> ZhongyunchuangDetectionEntryPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/items/items" -> ZhongyunchuangDetectionItemsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/details/details" -> ZhongyunchuangDetectionDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/protocol/protocol" -> ZhongyunchuangDetectionProtocolPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/thirdparty/thirdparty" -> ZhongyunchuangThirdpartyPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/compare/selector/selector" -> ZhongyunchuangCompareSelectorPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/compare/compare/compare" -> ZhongyunchuangComparePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/compare/details/details" -> ZhongyunchuangCompareDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/detection-report/detection-report" -> ZhongyunchuangDetectionReportPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/car/zhongyunchuang/detection/detection-report/report/report" -> ZhongyunchuangReportPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        else -> return false
    }
    // Reached only after a branch has drawn its page, since else returns early. True tells Render
    // to skip every later chunk.
    return true
}
