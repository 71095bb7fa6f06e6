package cn.valrorio.common.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService

/**
 * 卡片底色：纯白色
 */
private val CardBackgroundColor = Color.White

/**
 * 标题分割线颜色：浅灰色（色值：#D8D8D8）
 */
private val SepLineColor = Color(0xFFD8D8D8)

/**
 * 小尺寸车源列表项（简洁版）
 */
@Composable
fun StockItemSm(
    item: Bill,
    showRank: Boolean? = null,
    showChuru: Boolean = false,
    showDealerName: Boolean = false,
    showLittleSimple: Boolean = false,
    /** 背景色 */
    bgColor: Color = CardBackgroundColor,
    /** 是否显示收藏按钮 */
    showHeartIcon: Boolean = true,
    /** 收藏按钮点击回调 */
    onHeartIconClick: (() -> Unit)? = null,
    /** 点击回调 */
    onItemClick: (() -> Unit)? = null,
    /** 可选：提供明星车展示所需数据 */
    starMapByChehao: Map<String, Bill>? = null,
    /** 可选：是否显示状态图标 */
    showChuruStatus: Boolean = false,
) {
    val chehao = item.chehao

    val context = LocalContext.current

    // regions gets the list's string form, so a region "A" becomes "[A]".
    val createParam = remember(item) { GetListParam(regions = listOf(item.region).toString()) }
    // Not keyed on item. LaunchedEffect(item) below re-reads the real state whenever the item
    // changes, so the initial false only shows until that check returns.
    val isInFavor = remember { mutableStateOf(false) }
    LaunchedEffect(item) { isInFavor.value = getBookBillItemService().checkBillIsInFavor(item) }

    // An explicit showRank wins outright. With null, the rank shows only if the service allows it
    // and rank is above 0. The value is recomputed only when billid or showRank changes.
    val isOpenRank = remember(item.billid, showRank) {
        val allowed = getBookBillItemService().rankShow()
        showRank ?: (allowed && item.rank > 0)
    }

    val showWholePic = item.wholePicCount > 0

    // 添加到收藏处理
    val onLikeClick = onHeartIconClick ?: {
        // The predicate always returns true, so only the first result is handled and the flag and
        // toast fire at most once per click.
        getBookBillItemService().addToFavor(item.getUnifiedStockListItem())
            .first { result ->
                result.onSuccess {
                    isInFavor.value = true
                    ToastUtil.info(context, "收藏成功")
                }.onFailure { ToastUtil.errorInfoFor(context, ErrorCopyTemplates.ADD_FAVORITE) { it.message } }
                true
            }
    }

    // 取消收藏处理
    val onDelLikeClick = onHeartIconClick ?: {
        getBookBillItemService().removeFromFavor(item)
        // The flag is cleared straight after the call, without checking the removal's outcome,
        // unlike the add path, which waits for success.
        isInFavor.value = false
    }

    StockSmCardContainer(
        bgColor = bgColor,
        showLittleSimple = showLittleSimple,
        isInFavor = isInFavor.value,
        showHeartIcon = showHeartIcon,
        onDelLikeClick = onDelLikeClick,
        onLikeClick = onLikeClick,
        onItemClick = onItemClick
    ) {
        StockSmHeaderRow(
            chehao = chehao,
            bill = item,
            showRank = showRank,
            isOpenRank = isOpenRank,
            showChuruStatus = showChuruStatus,
            showWholePic = showWholePic,
            createParam = createParam
        )
        Spacer(modifier = Modifier.height(7.dp))

        StockSmSpecAndPriceRow(item = item, starMapByChehao = starMapByChehao)
        Spacer(modifier = Modifier.height(7.dp))

        StockSmDetailInfoRow(item = item, showDealerName = showDealerName)
        Spacer(modifier = Modifier.height(7.dp))

        StockSmTitleRow(item = item, showChuru = showChuru, showChuruStatus = showChuruStatus)
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * 小尺寸列表项的卡片样式容器
 */
@Composable
private fun StockSmCardContainer(
    bgColor: Color,
    showLittleSimple: Boolean,
    isInFavor: Boolean,
    showHeartIcon: Boolean,
    onDelLikeClick: () -> Unit,
    onLikeClick: () -> Unit,
    onItemClick: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The simple variant keeps 12dp bottom padding because it has no action bar below the content.
    // The full variant ends at 0dp and the bar fills that space.
    val paddingModifier = if (showLittleSimple) {
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 12.dp)
    } else {
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 0.dp)
    }
    // The click modifier is attached only when a callback exists, so cards without one get no
    // ripple or click semantics.
    val cardModifier = if (onItemClick != null) {
        paddingModifier.heightIn(min = 94.dp).clipToBounds().clickable { onItemClick() }
    } else {
        paddingModifier.heightIn(min = 94.dp).clipToBounds()
    }
    Surface(
        modifier = cardModifier,
        color = bgColor,
        shape = RoundedCornerShape(5.dp),
        border = BorderStroke(0.5f.dp, Color(0xFFF0D9B5)),
        shadowElevation = 12.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            content()
            if (!showLittleSimple) {
                StockSmActionBar(
                    chehao = null,
                    isInFavor = isInFavor,
                    showHeartIcon = showHeartIcon,
                    onDelLikeClick = onDelLikeClick,
                    onLikeClick = onLikeClick
                )
            }
        }
    }
}

/**
 * 标题行：账单/报告标记、单据类型、上牌或出厂日期、车系，右上角叠加状态图标
 */
@Composable
private fun StockSmTitleRow(item: Bill, showChuru: Boolean, showChuruStatus: Boolean) {
    val billTypeText = remember(item) { getSmBillTypeText(item) }
    val carSystemText = remember(item) { getSmCarSystemText(item) }
    // Recomputed only when showChuru changes, not per item.
    val isShowChuru = remember(showChuru) { getBookBillItemService().shouldShowChuru(showChuru) }
    val churuStatus = item.churuStatus
    val churuStatusInfo = remember(churuStatus) { getBookBillItemService().getChuruStatus(item.churuStatus) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 11.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (item.closed) {
                    StockAnyImage(
                        R.drawable.closed_acct,
                        null,
                        Modifier.padding(end = 5.dp).size(16.dp)
                    )
                }
                // A report id takes precedence. The "reported" badge appears only when there is no
                // report id.
                if (item.detectionReportId != 0L) {
                    StockAnyImage(
                        R.drawable.report_tip,
                        null,
                        Modifier.padding(end = 5.dp).size(45.dp, 13.5.dp)
                    )
                } else if (item.detected) {
                    StockAnyImage(
                        R.drawable.reported,
                        null,
                        Modifier.padding(end = 5.dp).size(32.5.dp, 13.5.dp)
                    )
                }
                // The separator line is drawn only after a non-blank type text, so it never leads
                // the row.
                if (billTypeText.isNotBlank()) {
                    StockSmTitleText(billTypeText)
                    StockSmSepLine()
                }
                // 二手车显示首次上牌日期，新车显示出厂日期
                if (item.billType != "新车" && item.firstLicenceDate.isNotBlank()) {
                    StockSmTitleText(item.firstLicenceDate, Modifier.padding(end = 5.dp))
                }
                // Mutually exclusive with the branch above, so at most one date is shown.
                if (item.billType == "新车" && item.departureDate.isNotBlank()) {
                    StockSmTitleText(item.departureDate + "出厂", Modifier.padding(end = 5.dp))
                }
                // The weight lets the car system text take the remaining width after the badges
                // and dates.
                StockSmTitleText(carSystemText, Modifier.weight(1f))
            }
            // The icon is overlaid at the top end of the Box. It needs all three conditions plus a
            // non-null status entry. Status 0 never shows an icon.
            if (isShowChuru && showChuruStatus && item.churuStatus != 0) {
                if (churuStatusInfo != null) {
                    StockAnyImage(
                        churuStatusInfo.icon,
                        null,
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(churuStatusInfo.width.toFloat().dp, churuStatusInfo.height.toFloat().dp),
                        ContentScale.Fit
                    )
                }
            }
        }
    }
}
