/*
 * Renders one bill as a pressable list row in Jetpack Compose. Item stacks a column inside a Box.
 * The column holds the cover block beside either SoldContent or StockContent, then FooterRow and
 * WholesaleRow. Item then draws a second VIN or license label, StatusOverlay and TipIcon after the
 * column, so they paint over it. The status string is normalised once in Item and passed down as
 * safeStatus or as inStock/stock flags, so every sold-versus-stock decision uses the same value.
 * Private Bill, MoneyInfo and String extensions at the end format money and dates, while
 * role-dependent values come from the bill item service.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxScope
import cn.valrorio.common.models.MoneyInfo

// Draws one bill row: the cover block, the sold or stock content, the footer,
// the wholesale row, the VIN or license label, the status overlay and the tip icon.
@Composable
fun Item(
    bill: Bill = Bill(),
    status: String = "",
    showWholesale: Boolean = false,
    wholesalePrice: String = "",
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // A blank status counts as "库存". Only the exact value "已售" selects the sold layout and sets
    // inStock to false; any other value renders as stock.
    val safeStatus = status.ifBlank { "库存" }
    // A blank bookRole falls back to "成员", and this one role string is what every role-dependent
    // helper below receives: cover tags, cost and profit labels, and the wholesale row.
    val safeRole = bill.bookRole.ifBlank { "成员" }

    // The same interaction source is passed to clickable below. isPressed only changes because the
    // click gesture reports its presses into it, and with indication set to null this background
    // swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor =
        colorResource(
            id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF,
        )

    // The Column gives the row its height, while the later children (label, overlay, tip) are
    // placed over it by offsets or padding inside this TopStart-aligned Box.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        itemSelectOrToast(
                            bill = bill,
                            select = onClick,
                        )
                    },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical stack: cover and content side by side, then the footer and the optional
        // wholesale line; the 15 dp top padding is also the base of the label offset below.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 15.dp,
                        bottom = 10.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                CoverBlock(
                    bill = bill,
                    memberRole = safeRole,
                )

                if (safeStatus == "已售") {
                    SoldContent(
                        item = bill,
                        memberRole = safeRole,
                    )
                } else {
                    StockContent(
                        bill = bill,
                        dealer = safeRole,
                    )
                }
            }

            // FooterRow gets the normalised status, so its "已售" checks agree with the content
            // branch chosen above.
            FooterRow(
                bill = bill,
                status = safeStatus,
                memberRole = safeRole,
            )

            // WholesaleRow decides itself whether to draw anything by asking the service with
            // showWholesale and the role; wholesalePrice is only formatted, never checked.
            WholesaleRow(
                car = bill,
                memberRole = safeRole,
                showWholesale = showWholesale,
                wholesalePrice = wholesalePrice,
            )
        }

        // Same service call as in CoverBlock with bigPic false; the cover uses show1/val1 for the
        // bar on the image, while this uses show2/val2 for a second label.
        val cardDate = getBookBillItemService().getVinOrLicense(item = bill, bigPic = false)
        if (cardDate.show2) {
            // x 10 dp matches the cover's start padding and the 86 dp width matches the cover
            // width. y 79.5 dp is the column's 15 dp top padding plus the 64.5 dp cover height, so
            // the label sits right below the cover without taking layout space.
            Box(
                modifier =
                    Modifier
                        .offset(x = 10.dp, y = 79.5.dp)
                        .size(width = 86.dp, height = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = cardDate.val2,
                    color = colorResource(id = R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(10F).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Drawn after the column so its icons paint on top of the content; the preparation-state
        // icons depend on inStock.
        StatusOverlay(
            car = bill,
            inStock = safeStatus != "已售",
        )

        // Drawn last, so it sits above the overlay icons; rows with status "已售" never show it.
        TipIcon(
            item = bill,
            stock = safeStatus != "已售",
        )
    }
}

/**
 * Has an empty body, so passing it as a callback makes a click do nothing.
 */
fun itemDoNothing() {}

// Closed bills cannot be selected; a toast is shown instead.
fun itemSelectOrToast(bill: Bill, select: () -> Unit) {
    // A closed bill never reaches the select callback, so the caller's onClick runs only for open
    // bills.
    if (bill.closed) Uni.showToast("无法选择已封账车辆！") else select()
}

/**
 * Builds an 86 by 64.5 dp cover, inset 10 dp from the start. Children are drawn in order inside
 * one Box, so later ones paint over earlier ones: image, play icon, bottom bar, corner tag,
 * toggle, label image, then the two text tags. Each child places itself with align, so several can
 * share a corner.
 */
@Composable
private fun CoverBlock(bill: Bill, memberRole: String) {
    // Holds show1/val1 for the dark bar along the cover's bottom edge.
    val vinOrLicense = bookBillItemService.getVinOrLicense(bill,false)

    Box(
        Modifier
            .padding(start = 10.dp)
            .size(86.dp, 64.5f.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 封面
        AsyncImage(
            bookBillItemService.getCarFirstImg(bill,false), null,
            Modifier
                .size(86.dp, 64.5f.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )

        // 视频标识
        if (bill.carVideo.isNotBlank())
            Image(
                painterResource(R.drawable.audio_play), null,
                Modifier
                    .align(Alignment.Center)
                    .size(30.dp)
            )

        // 显示
        if (vinOrLicense.show1)
            // 13 dp dark bar across the full 86 dp width, on the bottom edge of the cover.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .size(86.dp, 13.dp)
                    .background(colorResource(R.color.color_606060)),
                Alignment.Center
            ) {
                Text(
                    vinOrLicense.val1,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        // 合车
        if (bill.hecheStatus && bookBillItemService.canShowHeche(bill,memberRole))
            // Needs both the bill flag and the service's role check; it sits at BottomEnd, away
            // from the start-side text tags.
            TriangleTextTag(
                R.drawable.tag_rb, "合",
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(27.5f.dp), Modifier.align(Alignment.BottomEnd).padding(end = 1.dp, bottom = 1.dp)
            )

        // 切换
        Image(
            painterResource(if (bill.click) R.drawable.toggle_gray else R.drawable.toggle_red),
            null,
            Modifier
                .align(Alignment.TopEnd)
                .size(27.5f.dp)
                .padding(5.dp)
        )

        // 车类型
        when (bill.carLabel.trim()) {
            "批发" -> CornerImage(R.drawable.pifa,Modifier.align(Alignment.TopStart))
            "零售" -> CornerImage(R.drawable.lingshou,Modifier.align(Alignment.TopStart))
        }
        // 报价客户
        val isstaff = bookBillItemService.isStaff(memberRole,bill)
        // Only the first character of customerSource and getCarChannel is shown. take(1) on an
        // empty string gives "", which the isNotBlank checks turn into no tag.
        val customer: String = bill.customerSource.take(1)
        val channel: String = bill.getCarChannel.take(1)
        // Both text tags are hidden for staff, whatever the source values are.
        if (customer.isNotBlank()&&!isstaff)
            TriangleTextTag(
                R.drawable.tag_lt, customer,
                Modifier
                    .align(Alignment.TopStart)
                    .size(27.5f.dp), Modifier.align(Alignment.TopStart).padding(start = 2.dp, top = 1.dp)
            )
        // 供货渠道
        if (channel.isNotBlank()&&!isstaff)
            // Drawn after the bottom bar at the same BottomStart corner, so when both appear this
            // tag covers part of the bar.
            TriangleTextTag(
                R.drawable.tag_lb, channel,
                Modifier
                    .align(Alignment.BottomStart)
                    .size(27.5f.dp), Modifier.align(Alignment.BottomStart).padding(start = 2.dp, bottom = 1.dp),
            )
    }
}

/**
 * Content column for rows not marked "已售". As a RowScope extension it can take weight(1F) and fill
 * the width left beside the cover. Its 64.5 dp height matches the cover, and SpaceBetween pins the
 * title to the top and the second info row to the bottom.
 */
@Composable
private fun RowScope.StockContent(bill: Bill, dealer: String) {
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(64.5.dp)
            .weight(1F),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        TitleRow(bill)
        InfoAndPriceRow(bookBillItemService.getInfos1List(bill)) {
            // First-row price precedence: an assessed bill (assessStatus above zero) shows the
            // estimated sale price. Otherwise a non-blank externalBiddingPrice is shown with its
            // icon, and otherwise a placeholder chosen from the mileage text.
            if (bill.assessStatus > 0) {
                PriceText("预估售价${bill.estPrice.moneyWan()}", R.color.color_C40000, 11f)
            } else if (bill.externalBiddingPrice.isNotBlank()) {
                MoneyWithIcon(
                    R.drawable.biaojia,
                    bill.externalBiddingPriceText(),
                    R.color.color_C40000,
                    25.toFloat(),
                    12.5f
                )
            } else {
                PriceText(bill.noPriceText(), R.color.color_C40000, 11f)
            }
        }
        InfoAndPriceRow(bookBillItemService.getInfosList(bill)) {
            // The second row follows the same split: assessed bills show the service costs in
            // yuan, e.g. a value printing as " 800 " becomes "800元".
            if (bill.assessStatus > 0) {
                PriceText(
                    "整备费用${bill.serviceCosts.toString().yuanText()}",
                    R.color.color_279F45,
                    11f
                )
            } else {
                // Without a floor price the getChengben label goes here. FooterRow shows that
                // label only when a floor price exists, so for a non-assessed stock bill it
                // appears in exactly one of the two places.
                if (bill.floorPrice.isBlank()) {
                    bookBillItemService.getChengben(bill, dealer).let {
                        MoneyLabel(
                            it.text,
                            "${it.money.moneyName()}元",
                            it.color.moneyColor()
                        )
                    }
                } else {
                    val floorPrice = bill.floorPrice.let { if (it.isBlank()) "--" else it }
                    MoneyWithIcon(
                        R.drawable.floor_price,
                        floorPrice.moneyWan(),
                        R.color.color_606060,
                        50.toFloat(),
                        12.5f,
                    )
                }
            }
        }
    }
}

/**
 * Content column for "已售" rows, with the same 64.5 dp height and weight as StockContent but
 * SpaceAround. Under the title, a 35 dp left column holds two info rows, one with the sold price
 * and one with a profit label, with an optional status image on the right.
 */
@Composable
private fun RowScope.SoldContent(item: Bill, memberRole: String) {
    val lirunDisplay = getBookBillItemService().getLirunDisplay(item, memberRole)
    val yingliDisplay = getBookBillItemService().getYingliDisplay(item, memberRole)
    // The profit figure is preferred; the gain figure is shown otherwise
    val display = if (lirunDisplay.show) lirunDisplay else yingliDisplay

    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(64.5.dp)
            .weight(1f),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行：标题
        TitleRow(item)

        // 第二行：两列布局
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // 左列：信息 + 售价
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(35.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                InfoAndPriceRow(getBookBillItemService().getInfos1List(item)) {
                    // Skipped when soldMoney's trimmed name is blank or "--".
                    if (item.showSoldMoney()) {
                        MoneyWithIcon(
                            R.drawable.sold,
                            "${item.soldMoney.moneyName()}元",
                            R.color.color_606060,
                            13.5f,
                            13.5f
                        )
                    }
                }

                InfoAndPriceRow(getBookBillItemService().getInfosList(item)) {
                    // When neither display is shown, the row keeps only its infos. When both are
                    // shown, this is the lirun display and FooterRow adds the yingli one. When
                    // only yingli is shown, it appears here and the footer stays empty.
                    if (display.show) {
                        MoneyLabel(
                            display.text,
                            "${display.money.moneyName()}元",
                            display.color.moneyColor(),
                        )
                    }
                }
            }

            // 右侧：状态图标
            if(item.profit.trim() == "利润未分") {
                // Shown only when the trimmed profit text is "利润未分"; staff and non-staff get
                // different images, both 16 by 48 dp.
                Image(
                    painter = painterResource(
                        if (getBookBillItemService().isStaff(memberRole, item)) R.drawable.profit_status3 else R.drawable.profit_status4,
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(width = 16.dp, height = 48.dp)
                )
            }
        }
    }
}

/**
 * Optional closed and report icons, then the service's title text. The text has weight(1f), so it
 * takes only the width left after the icons and ellipsizes on one line instead of pushing them
 * out.
 */
@Composable
private fun TitleRow(
    bill: Bill,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 结账标志
        if (bill.closed) {
            Image(
                painter = painterResource(id = R.drawable.closed_acct),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(16.dp)
            )
        }
        // 检测报告标志
        if (bill.detectionReportId != 0L) {
            // Any non-zero detectionReportId shows the 45 by 13.5 dp report image.
            Image(
                painter = painterResource(id = R.drawable.report_tip),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp, end = 5.dp)
                    .size(width = 45.dp, height = 13.5.dp)
            )
        }
        Text(
            text = bookBillItemService.getCarSystemTitle(bill),
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Shows at most four non-blank infos, highlighting the ones ending in "座", followed by the trailing content.
@Composable
private fun InfoAndPriceRow(
    list: List<String>,
    content: @Composable () -> Unit,
) {
    // The info part has weight(1f), so Compose measures the trailing content first at its own
    // width. Long infos are ellipsized before the price is squeezed.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Blank entries are removed before take(4), so they neither count toward the limit nor
            // leave a separator. E.g. ["", "A", "5座", "B", "C", "D"] shows A, 5座, B, C with three
            // separators, and "5座" is bold red.
            list
                .filter { it.isNotBlank() }
                .take(4)
                .forEachIndexed { index, it ->
                    if (index > 0) SepLine()
                    Text(
                        text = it,
                        color = colorResource(
                            id = if (it.endsWith("座")) R.color.color_C40000 else R.color.color_8B8B8B,
                        ),
                        fontSize = displayService.getFontSize(12f).sp,
                        fontWeight = if (it.endsWith("座")) FontWeight.Bold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
        }
        Row(
            modifier = Modifier.padding(start = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

// Footer line of a bill item: stock or assess day count, status date, and a price,
// cost or profit label on the right.
@Composable
private fun FooterRow(bill: Bill, status: String, memberRole: String) {
    // Start padding 106.5 dp lines the footer up with the content column: 10 dp cover inset plus
    // 86 dp cover plus the content's 10 dp start padding is 106 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 106.5.dp, top = 2.5.dp, end = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Assessed bills show "评估" with assessDays; all others show "库存" with stockDays,
            // whatever the status.
            Text(
                text = if (bill.assessStatus > 0) "评估" else "库存",
                color = colorResource(id = R.color.color_606060),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            Text(
                text = if (bill.assessStatus > 0) bill.assessDays.toString() else bill.stockDays.toString(),
                modifier = Modifier.padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_C40000),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Text(
                text = "天",
                color = colorResource(id = R.color.color_606060),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            SepLine()
            // statusDateText picks the date and suffix with the same precedence as the day count
            // here, assessment first, then exit, then sale.
            Text(
                text = bill.statusDateText(status),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Right-side precedence: an assessed bill shows the assess price in green regardless of
        // status.
        if (bill.assessStatus > 0) {
            PriceText(
                "评估收价${bill.assessPrice.moneyWan()}",
                R.color.color_279F45,
                11f
            )
        } else {
            // Stock rows with a floor price show the getChengben label here; rows without one had
            // it in StockContent.
            if (status != "已售" && bill.floorPrice.isNotBlank()) {
                val display = getBookBillItemService().getChengben(bill, memberRole)
                MoneyLabel(
                    display.text,
                    "${display.money.moneyName()}元",
                    display.color.moneyColor()
                )
            } else if (status == "已售") {
                val display = getBookBillItemService().getLirunDisplay(bill, memberRole)
                val yingli = getBookBillItemService().getYingliDisplay(bill, memberRole)
                // Needs both displays shown. SoldContent then shows the lirun figure and this row
                // adds the yingli one, so the yingli figure never appears twice.
                if (display.show && yingli.show) {
                    MoneyLabel(
                        yingli.text,
                        "${yingli.money.moneyName()}元",
                        yingli.color.moneyColor()
                    )
                }
            }
        }
    }
}

/**
 * Optional line under the footer with nearly the same start alignment (106 dp). After the optional
 * day count, a weight(1f) Spacer pushes the icon, label and price to the end edge.
 */
@Composable
private fun WholesaleRow(
    car: Bill,
    memberRole: String,
    showWholesale: Boolean,
    wholesalePrice: String
) {
    // The flag alone is not enough: the service combines it with the role, and a false result
    // draws nothing.
    if (!getBookBillItemService().showWholesale(showWholesale, memberRole)) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 106.dp, end = 10.dp, top = 2.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole "(含整备 N 天)" group is skipped when carStatusDays is blank.
        if (car.carStatusDays.isNotBlank()) {
            Text(
                text = "(含整备",
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(10f).sp
            )

            Text(
                text = car.carStatusDays,
                modifier = Modifier.padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(10f).sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "天)",
                modifier = Modifier.padding(end = 10.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(10f).sp
            )
        }

        Spacer(
            modifier = Modifier.weight(1f)
        )

        // wholesale_gif is used only when saleStatus is exactly "库存" and the role is not staff;
        // every other case gets wholesale_waiting.
        Image(
            painter = painterResource(
                id = if (
                    car.saleStatus == "库存"
                    && !getBookBillItemService().isStaff(memberRole, car)
                ) R.drawable.wholesale_gif else R.drawable.wholesale_waiting
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(17.5.dp)
        )

        Text(
            text = "批发一口价",
            modifier = Modifier
                .padding(end = 5.dp),
            color = colorResource(id = R.color.color_00A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )

        // A blank wholesalePrice still renders, as "0万".
        Text(
            text = wholesalePrice.moneyWan(),
            color = colorResource(id = R.color.color_00A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Collects status image ids in a fixed order and shows up to the first three, centered 26 dp below
 * the item top. Each icon is 67.5 dp with 5 dp on each side. The order decides which icons survive
 * the cut: preparation state, deposit label, approval, then alarm.
 */
@Composable
private fun StatusOverlay(car: Bill, inStock: Boolean) {
    val statusResIds = mutableListOf<Int>()

    // 添加状态判断逻辑
    if (inStock && car.carStatus == "待整备") {
        statusResIds.add(R.drawable.daizhengbei)
    }

    // carStatus can equal at most one of the two strings, so the preparation checks add at most
    // one icon, and both are skipped for sold rows.
    if (inStock && car.carStatus == "整备中") {
        statusResIds.add(R.drawable.zhengbeizhong)
    }

    // 根据定金标签添加对应的图标
    when (car.depositLabel) {
        "已售" -> {
            // This when ignores inStock, so a depositLabel of "已售" adds the sold image even on a
            // stock-layout row.
            statusResIds.add(R.drawable.yishou)
        }

        "约看" -> {
            statusResIds.add(R.drawable.yuekan_status)
        }

        "标记已定" -> {
            statusResIds.add(R.drawable.earnest_money)
        }
    }

    // Both pending spellings add the same approval image.
    if (car.approval == "待审核" || car.approval == "待审批") {
        statusResIds.add(R.drawable.approval)
    }

    if (car.alarm) {
        // 闹钟图标
        statusResIds.add(R.drawable.alarm_tip)
    }

    // With no icons collected, the Row is not composed at all.
    if (statusResIds.isEmpty()) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 26.dp), // 向下偏移
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 只显示前三个图标
        val iconsToShow = statusResIds.take(3)
        // E.g. carStatus "待整备", depositLabel "约看", approval "待审核" and alarm set give four ids;
        // take(3) drops the alarm icon.
        iconsToShow.forEach { resId ->
            Image(
                painter = painterResource(id = resId),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .size(67.5.dp)
            )
        }
    }
}

// Draws the tip icon only when stock is set and the tip is marked as shown.
@Composable
private fun BoxScope.TipIcon(item: Bill, stock: Boolean) {
    // getTip runs before the stock check, even for sold rows. Only an icon that casts to an Int
    // resource id is drawn; any other value draws nothing.
    val tip = bookBillItemService.getTip(item)
    if (!stock || !tip.show) return
    (tip.icon as? Int)?.let {
        // Placed at a fixed offset from the Box's top start rather than aligned to the content.
        Image(
            painter = painterResource(it),
            contentDescription = null,
            modifier = Modifier
                .offset(235.5.dp, 37.5.dp)
                .size(32.dp)
        )
    }
}


/**
 * Icon size is passed per call: 25 by 12.5 dp for the bidding price, 50 by 12.5 dp for the floor
 * price, and 13.5 dp square for the sold price. The text is fixed at base size 14 in the given
 * color.
 */
@Composable
private fun MoneyWithIcon(
    icon: Int,
    text: String,
    colorRes: Int,
    iconWidth: Float,
    iconHeight: Float
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 3.dp)
                .size(iconWidth.dp, iconHeight.dp)
        )
        PriceText(text, colorRes, 14f)
    }

}


/**
 * Shows the label's first character in white inside a 13 dp rounded square filled with colorRes,
 * followed by the amount in the same color; an empty label leaves the square with no text.
 */
@Composable
private fun MoneyLabel(
    label: String,
    text: String,
    colorRes: Int
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier
            .padding(end = 3.dp)
            .size(13.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(colorRes)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label.take(1),
                fontSize = displayService.getFontSize(9f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_FFFFFF)
            )
        }
        PriceText(text, colorRes, 14f)
    }
}


/**
 * Every price line passes its base size through displayService.getFontSize, stays on one line and
 * ellipsizes, so a long amount is cut rather than wrapped.
 */
@Composable
private fun PriceText(
    text: String,
    colorRes: Int,
    fontSize: Float,
) {
    Text(
        text = text,
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(colorRes),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * A 0.5 by 12.5 dp vertical divider with 5 dp on each side, used between infos and in the footer.
 */
@Composable
private fun SepLine() {
    Spacer(
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .size(width = 0.5.dp, height = 12.5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

/**
 * The caller's modifier, which carries its alignment, comes first, and the 27.5 dp size is
 * appended after it.
 */
@Composable
private fun CornerImage(
    icon: Int,
    modifier: Modifier
) {
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier.size(27.5.dp)
    )
}

/**
 * The outer modifier sizes and places the tag, the image fills that box with matchParentSize, and
 * textModifier positions the text within it, with padding from the same corner the box is aligned
 * to.
 */
@Composable
private fun TriangleTextTag(
    icon: Int,
    text: String,
    modifier: Modifier,
    textModifier: Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.matchParentSize()
        )
        Text(
            text = text,
            modifier = textModifier,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// The placeholder depends on how many digits follow the dot in the mileage value.
private fun Bill.noPriceText() = when {
    // E.g. "12.3456" gives the suffix "3456", four digits, so "暂无标价". "12.3", or a value with no
    // dot (empty suffix), gives "不标价不同步店铺".
    vehicleMileage.substringAfter('.', "").length >= 4 -> "暂无标价"
    else -> "不标价不同步店铺"
}

/**
 * A trimmed value of "-1" shows "面议"; anything else is shown in 万, e.g. " 8.5 " gives "8.5万".
 */
private fun Bill.externalBiddingPriceText(): String {
    val value = externalBiddingPrice.trim()
    return if (value == "-1") "面议" else value.moneyWan()
}

/**
 * Picks the date source and the suffix with the same precedence: assessment, exit, sale, then the
 * default car date. Only the part before the first space is kept, e.g. "X Y" gives "X". A blank
 * result gives "" with no suffix. In the default branch, billType "新车" gets "入" and any other type
 * gets "收".
 */
private fun Bill.statusDateText(status: String): String {
    val raw = when {
        assessStatus > 0 -> assessDate
        exitStatus > 0 -> exitDate
        status == "已售" -> saleDate
        else -> getCarDate
    }.substringBefore(' ')
    val date = raw.trim()
    return when {
        date.isBlank() -> ""
        assessStatus > 0 -> "${date}评估"
        exitStatus > 0 -> "${date}退库"
        status == "已售" -> "${date}售"
        billType == "新车" -> "${date}入"
        else -> "${date}收"
    }
}

/**
 * Reads the trimmed name of soldMoney; blank or "--" means no sold price is shown.
 */
private fun Bill.showSoldMoney(): Boolean {
    val value = soldMoney.name.trim()
    return value.isNotBlank() && value != "--"
}

/**
 * Blank names become "--", so labels read "--元" rather than a bare "元".
 */
private fun MoneyInfo.moneyName(): String {
    val value = name.trim()
    return value.ifBlank { "--" }
}

/**
 * Trims and appends 万, turning a blank into "0": "" gives "0万" and " 3.2 " gives "3.2万".
 */
private fun String.moneyWan(): String {
    val value = trim().ifBlank { "0" }
    return "${value}万"
}

/**
 * Same rule as moneyWan but with 元, e.g. "" gives "0元".
 */
private fun String.yuanText(): String {
    val value = trim().ifBlank { "0" }
    return "${value}元"
}

// Maps a color hint contained in the value to a color resource.
private fun String.moneyColor(): Int {
    val lower = lowercase()
    // Matched case-insensitively as substrings, checked in order. E.g. "#279F45" gives
    // color_279F45, and "#A98B27" (lowercased "#a98b27") gives color_A98B27. No match, including
    // an empty value, gives color_C40000.
    return when {
        lower.contains("279") -> R.color.color_279F45
        lower.contains("a98") -> R.color.color_A98B27
        lower.contains("606") -> R.color.color_606060
        else -> R.color.color_C40000
    }
}
