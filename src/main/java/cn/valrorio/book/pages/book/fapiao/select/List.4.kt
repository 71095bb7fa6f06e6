package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService

/** 新开发票按钮按压效果收紧的一侧。 */
private val newInvoiceButtonTightSides: Set<PressSide> = setOf(PressSide.Left)

/**
 * 使用 HorizontalPager 承载多页面
 * */
@Composable
private fun FapiaoSelectListContent(
    navTitle: String,
    tabList: List<SelectListFapiaoItem>,
    currentTabIndex: Int,
    current: SelectListFapiaoItem,
    showBottomAction: Boolean,
    pagerState: PagerState,
    onBack: () -> Unit,
    onNewInvoice: () -> Unit,
    onTab: (Int) -> Unit,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit,
) {
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorTabLine = colorResource(R.color.color_DCDCDC)
    val colorBlack = colorResource(R.color.color_000000)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The right button is 44dp high with its text aligned to the end, and its press effect is
        // anchored to the right and tightened only on the left side.
        NavBar(
            title = navTitle,
            useHiddenBack = false,
            showBack = true,
            onBack = onBack,
            rightContent = {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(
                            viewMode = PressPosition.Right,
                            tightPressSides = newInvoiceButtonTightSides,
                            pressEffectBackgroundInset = 15.dp,
                            onClick = onNewInvoice,
                        ),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Text(
                        text = "新开发票",
                        color = colorBlack,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(18f).sp,
                    )
                }
            },
        )

        // An empty tabList shows the "暂无发票" placeholder instead of the tabs and the pager, so the
        // pager is never built with zero pages.
        if (tabList.isNotEmpty()) {
            FapiaoSelectTabs(
                tabList = tabList,
                currentTabIndex = currentTabIndex,
                colorTabLine = colorTabLine,
                onTab = onTab,
            )

            // The same colour goes to the pager and to each page, so the page backgrounds match
            // the pager behind them.
            val pageBackground = colorWhite
            // weight(1f) makes the pager take the height left between the tabs and the bottom
            // actions, which keeps the action bar at the bottom of the Column.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBackground),
            ) { page ->
                fapiaoSelectListPage(
                    tabList = tabList,
                    pageBackground = pageBackground,
                    currentTabIndex = currentTabIndex,
                    showBottomAction = showBottomAction,
                    pagerScope = this,
                    page = page,
                )
            }
        } else {
            // This uses the same weight(1f) as the pager, so the bottom actions stay at the bottom
            // when the list is empty too.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorWhite),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无发票",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        }

        // This check does not depend on tabList, so the bottom actions still show over the empty
        // placeholder when showBottomAction is true, and they still receive current.
        if (showBottomAction) {
            FapiaoSelectBottomActions(
                current = current,
                colorTabLine = colorTabLine,
                onInvalid = onInvalid,
                onRed = onRed,
                onSend = onSend,
                onPrint = onPrint,
            )
        }
    }
}
