/*
 * Lays out the body of the invoice details screen: a tab strip on top and a horizontal pager below
 * it, where each page is a vertically scrolling column that holds the content of one tab.
 * FapiaoDetailsContent only reads the FapiaoDetailsState and the PagerState it is given. It keeps
 * no state of its own apart from each page's scroll position, so keeping the selected tab and the
 * pager page in step is left to the caller. Request path strings, a page route, a logger and an
 * email pattern sit at file level next to it.
 */
package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoDetailBillCard
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.book.pages.book.fapiao.details.components.sg.FapiaoDetailSgPanel
import cn.valrorio.book.pages.book.fapiao.details.components.xs.FapiaoDetailXsPanel
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.FapiaoDetailZzsPanel
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.fapiao.details.components.sg.SgFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.xs.XsFapiaoDetailInfo
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.ZzsFapiaoDetailInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Request paths are written as bare relative strings, with no host and no leading slash.
 */
private const val GET_FAPIAO_API = "book/fapiao/getFapiao"

private const val GET_BILLS_API = "bill/getBills/byIds"

private const val CANCEL_FAPIAO_API = "book/fapiao/cancelFapiao"

private const val SEND_FAPIAO_API = "book/fapiao/sendFapiao"

private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"

/**
 * The car create page route has the same slash-separated form as the page routes passed to
 * onNavigate in the other pages.
 */
private const val CAR_EDIT_ROUTE = "pages/book/car/create/create"

/**
 * Requires a dot in the domain, so "a.b+c@x-y.com" matches but "a@localhost" does not.
 */
private val detailsLogger = Logger("FapiaoDetails")
/**
 * Example: "a.b+c@x-y.com" matches. "a@b" does not, because the domain needs at least one dot
 * followed by a suffix.
 */
private val emailRegex = "^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$".toRegex()

/**
 * Tab row above a pager that shows one vertically scrolling page per entry in state.tabs. Tab taps
 * and page index are passed up through the callbacks rather than kept here.
 */
@Composable
private fun FapiaoDetailsContent(
    state: FapiaoDetailsState,
    pagerState: PagerState,
    onPagerChange: (Int) -> Unit,
    onTabChange: (Int) -> Unit,
) {
    // White is reused for the box, the column and every page background; the grey is only handed
    // to the tab row as its divider colour.
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_CCCCCC)
    // This is read once per composition and is used only for the bottom gap of each page further
    // down.
    val iPadLandscape = getDisplayService().isPadLandscape()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(whiteColor)
    ) {

        // The column fills the box, so its height is bounded and the pager's weight(1f) below can
        // take what is left after the tab row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(whiteColor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The tab row gets the tap callback unchanged and never sees pagerState, so moving the
            // pager after a tap is up to whoever passes onTabChange.
            FapiaoTabs(
                currentTabIndex = state.currentTabIndex,
                tabs = state.tabs,
                onTab = onTabChange,
                dividerColor = dividerColor,
            )

            // Takes all height left under the 43dp tab row. A page index with no matching tab
            // renders nothing.
            HorizontalPagerFlash(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                key = { page -> state.tabs.getOrNull(page)?.id ?: -1L },
            ) { page ->
                val tab = state.tabs.getOrNull(page) ?: return@HorizontalPagerFlash

                // Each page calls rememberScrollState itself, so pages keep separate scroll
                // positions.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(whiteColor)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Pages composed next to the selected one get false, so only the selected page
                    // is told it is current.
                    FapiaoTabContent(tab, page == state.currentTabIndex)
                    // Bottom gap is 10dp in tablet landscape and 24dp elsewhere.
                    Spacer(modifier = Modifier.height((if (iPadLandscape) 10f else 24f).dp))
                }
            }
        }
    }
}
