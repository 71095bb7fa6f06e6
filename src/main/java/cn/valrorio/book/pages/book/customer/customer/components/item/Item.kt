/*
 * Draws one customer bill row with Jetpack Compose and provides converters that turn loosely typed
 * JSON values into Kotlin maps, lists and scalars. Item forwards to CustomerBillItem.
 * CustomerBillItem places a thumbnail with corner badges on the left, then a stock block or a sold
 * block chosen by the trimmed status string, then a footer and a divider, and finally draws
 * overlays at fixed offsets over the whole row. The money widgets get their color, icon and value
 * from getChengben, getLirun and getYingli, which all branch on isStaffRole. The as* converters
 * return a default value, rather than failing, when the type is unknown or a string cannot be
 * parsed.
 */
package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import org.json.JSONArray
import org.json.JSONObject

// Supplies default arguments and forwards them to the bill item renderer.
@Composable
fun Item(
    info: CustomerBillInfo = CustomerBillInfo(),
    status: String = "库存",
    bigPic: Boolean = false,
    bookRole: String = "",
    modifier: Modifier = Modifier,
    processLongImage: Boolean = false
) {
    // Arguments are passed by position, so their order must match CustomerBillItem's parameter
    // list, where info becomes item.
    CustomerBillItem(info, status, bigPic, bookRole, modifier, processLongImage)
}

// One customer bill row: image, status blocks, footer, divider and overlay badges.
@Composable
fun CustomerBillItem(
    item: CustomerBillInfo = CustomerBillInfo(),
    status: String = "库存",
    bigPic: Boolean = false,
    bookRole: String = "",
    modifier: Modifier = Modifier,
    processLongImage: Boolean = false
) {
    // The outer Box lets the overlays emitted after the Column be placed by offset from the row's
    // top-left corner. They draw above the Column because they are emitted later. The offsets are
    // fixed dp values tied to the Column's layout, so changing the paddings or the image size
    // moves the overlays off their targets.
    Box(modifier = modifier.fillMaxWidth()) {
        // 根布局
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // 主内容
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图片 + 库存信息 + 售出信息
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // === 左图 ===
                    BillImageBlock(item, bigPic, processLongImage)

                    // === 库存信息 ===
                    if (status.isStockStatus()) StockInfoBlock(item, bookRole)

                    // === 售出信息 ===
                    if (status.isSoldStatus()) SoldInfoBlock(item, bookRole)
                }

                // 底部
                FooterRow(item, status, bookRole)
            }

            // The divider sits outside the padded main Column, so it spans the full row width at
            // the bottom.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }

        // ===== VIN / 车牌 =====
        val vt = item.vinOrLicense(bigPic)
        // val2 is drawn outside the image box. x 10dp and width 70dp line up with the thumbnail
        // (start padding 10dp, width 70dp). y 66.5dp is roughly where the image ends, since it
        // starts 15dp down and is 52.5dp tall. Unlike val1, this badge has no background.
        if (vt.show2) {
            BadgeText(
                vt.val2, R.color.color_606060,
                modifier = Modifier
                    .offset(x = 10.dp, y = 66.5.dp)
                    .width(70.dp)
                    .height(14.dp)
            )
        }

        // ===== 审批 =====
        if (item.approvalText() == "待审批") {
            // The approval stamp shows only when the trimmed approval text exactly equals "待审批".
            // It is independent of status.
            OverlayImage(
                resId = R.drawable.approval,
                modifier = Modifier
                    .offset(x = 138.75.dp, y = 22.5.dp)
                    .size(67.5.dp)
            )
        }

        // ===== 订金 =====
        if (item.earnestMoney.asDouble() > 0.0 && status.isSoldStatus()) {
            // earnestMoney goes through asDouble, so null, a blank string or a non-numeric string
            // gives 0.0 and hides the stamp. The stamp also needs the sold status.
            OverlayImage(
                resId = R.drawable.earnest_money,
                modifier = Modifier
                    .offset(x = 55.dp, y = 22.5.dp)
                    .size(67.5.dp)
            )
        }

        // ===== Tip =====
        val tipIcon = item.tipIconRes()
        // tipIconRes returns null when there is no tip. The tip icon is drawn only in the stock
        // status.
        if (tipIcon != null && status.isStockStatus()) {
            OverlayImage(
                resId = tipIcon,
                modifier = Modifier
                    .offset(x = 218.dp, y = 38.dp)
                    .size(32.dp)
            )
        }
    }
}

/**
 * A fixed 70dp × 52.5dp box 10dp from the start edge. The info blocks use the same height so that
 * they line up with it. The thumbnail and the badge layer share this box, so every badge offset is
 * measured from the image's top-left corner.
 */
@Composable
private fun BillImageBlock(
    item: CustomerBillInfo,
    bigPic: Boolean,
    processLongImage: Boolean
) {
    // With processLongImage the untransformed first image is used, and ImageThumb is asked to
    // process it as a long image only when that image is non-blank. A blank first image gives
    // R.drawable.empty from either source helper.
    Box(
        modifier = Modifier
            .padding(start = 10.dp)
            .width(70.dp)
            .height(52.5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 处理长图时使用原图，否则使用首张图片
        ImageThumb(
            src = if (processLongImage) item.originalImgSource() else item.firstImgSource(),
            imageWidth = 70.dp,
            imageHeight = 52.5.dp,
            imageBorderRadius = 4.dp,
            objectFit = ContentScale.Crop,
            processLongImage = processLongImage && item.carImage.first.isNotBlank()
        )

        // 角标层
        BillBadgeLayer(item = item, bigPic = bigPic)
    }
}

/**
 * This function has no layout of its own, so its children are emitted straight into
 * BillImageBlock's Box and stack there in call order: each later badge draws over the earlier
 * ones.
 */
@Composable
private fun BillBadgeLayer(
    item: CustomerBillInfo,
    bigPic: Boolean
) {
    // 车架号/车牌号：底部遮罩+文字
    val codeInfo = item.vinOrLicense(bigPic)
    // The val1 strip starts at y 38.5dp and is 14dp tall, so it ends at 52.5dp, the image's bottom
    // edge. Its grey background keeps the white text readable over the photo.
    if (codeInfo.show1) {
        BadgeText(
            text = codeInfo.val1,
            textColorRes = R.color.color_FFFFFF,
            modifier = Modifier
                .offset(y = 38.5.dp)
                .width(70.dp)
                .height(14.dp)
                .background(colorResource(id = R.color.color_606060))
        )
    }

    // The pig icon sits at y 25dp with size 27.5dp, which puts its bottom edge at 52.5dp, the
    // bottom-left corner of the image.
    if (item.pig) {
        OverlayImage(
            resId = R.drawable.pig,
            modifier = Modifier
                .offset(y = 25.dp)
                .size(27.5.dp)
        )
    }

    // A null from channelIconRes means no channel icon. When present, it takes the top-left
    // corner.
    val channelIcon = item.channelIconRes()
    if (channelIcon != null) {
        OverlayImage(
            resId = channelIcon,
            modifier = Modifier
                .offset(y = 0.dp)
                .size(27.5.dp)
        )
    }

    // x 42.5dp plus size 27.5dp gives 70dp, so the loan icon fills the image's top-right corner.
    if (item.loans) {
        OverlayImage(
            resId = R.drawable.loan,
            modifier = Modifier
                .offset(x = 42.5.dp, y = 0.dp)
                .size(27.5.dp)
        )
    }

    // The new-car icon is also placed at the top-left and is emitted after the channel icon, so it
    // covers that icon when both apply.
    if (item.billType.trim() == "新车") {
        OverlayImage(
            resId = R.drawable.new_car,
            modifier = Modifier
                .offset(x = 0.dp, y = 0.dp)
                .size(25.dp)
        )
    }
}

// Stock info column: a title, a row with the date info and bidding price,
// and a row with the power info and either the cost or the floor price.
@Composable
private fun StockInfoBlock(
    info: CustomerBillInfo,
    bookRole: String,
) {
    // The fixed 52.5dp height matches the image. SpaceBetween pins the title to the top and the
    // second row to the bottom. The end padding is applied after fillMaxWidth, so it is taken from
    // the width that remains.
    Column(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(52.5.dp)
            .fillMaxWidth()
            .padding(end = 5.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        TitleText(text = info.carSystemTitle())

        // The price is measured first. MetaRow's weight then gives it the rest of the width, so
        // long metadata shrinks instead of pushing the price out of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            MetaRow(info.dateMetaParts(), modifier = Modifier.weight(1f))
            IconMoneyText(
                iconRes = R.drawable.biaojia,
                text = "${info.biddingPriceText()}万",
                colorRes = R.color.color_C40000,
                iconWidth = 25f,
                iconHeight = 12.5f,
                iconMarginEnd = 1.5f,
            )
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            MetaRow(info.powerMetaParts(), Modifier.weight(1f), true)

            // Without a floor price, the cost appears here and a blank money name is shown as
            // "--". With a floor price, the floor price takes this slot and the cost moves to the
            // footer (see FooterRow).
            if (!info.hasFloorPrice()) {
                val chengben = info.getChengben(bookRole)
                IconMoneyText(
                    iconRes = chengben.iconRes,
                    text = "${chengben.money.name.ifBlank { "--" }}元",
                    colorRes = chengben.colorRes,
                    iconWidth = 13f,
                    iconHeight = 13f,
                    modifier = Modifier.widthIn(min = 80.dp),
                    iconMarginEnd = -1.5f,
                )
            }

            // This re-check is the exact complement of the branch above, so exactly one of the two
            // widgets is drawn.
            if (info.hasFloorPrice()) {
                FloorPriceMoneyText("${info.floorPriceText()}万")
            }
        }
    }
}

@Composable
private fun SoldInfoBlock(info: CustomerBillInfo, bookRole: String) {
    // SpaceAround is used here, while the stock block uses SpaceBetween, so the sold block's lines
    // have space above and below them.
    Column(
        modifier = Modifier
            .padding(start = 10.0.dp)
            .height(52.5.dp)
            .fillMaxWidth()
            .padding(end = 5.0.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        TitleText(info.carSystemTitle())

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight leaves room for the profit status image, which is 16dp wide plus 4dp of
            // padding.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // 行1：日期 + 成交金额
                SoldInfoLine1(info)
                SoldInfoLine2(info, bookRole)
            }

            // 利润未分配状态图
            if (info.profitUnassigned()) {
                // The status image appears only when profit is unassigned. Staff get
                // profit_status3 and the other roles get profit_status4.
                val soldStatus =
                    if (info.isStaffRole(bookRole)) R.drawable.profit_status3 else R.drawable.profit_status4

                OverlayImage(
                    resId = soldStatus,
                    modifier = Modifier
                        .padding(start = 4.0.dp)
                        .width(16.0.dp)
                        .height(48.0.dp)
                )
            }
        }
    }
}

@Composable
private fun SoldInfoLine1(info: CustomerBillInfo) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        MetaRow(
            parts = info.dateMetaParts(),
            modifier = Modifier.weight(1f)
        )

        // When soldMoneyVisible is false, the date metadata takes the whole line.
        if (info.soldMoneyVisible()) {
            IconMoneyText(
                iconRes = R.drawable.sold,
                text = "${info.soldMoneyName()}万",
                colorRes = R.color.color_606060,
                iconWidth = 13.5f,
                iconHeight = 13.5f,
                modifier = Modifier.padding(end = 5.0.dp)
            )
        }
    }
}

@Composable
private fun SoldInfoLine2(
    info: CustomerBillInfo,
    bookRole: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MetaRow(
            parts = info.powerMetaParts(forceTruckActuator = true),
            modifier = Modifier.weight(1f)
        )
        val lirunShow = info.getLirun(bookRole)
        val yingliShow = info.getYingli(bookRole)
        // The first visible entry wins, so lirun is preferred. Together with FooterRow: when both
        // are visible, lirun goes here and yingli goes to the footer. When only one is visible, it
        // goes here. Example: a staff user with ticheng 0 and yeji named "--" has both hidden, and
        // no money is shown at all.
        when {
            lirunShow.show -> IconMoneyText(
                iconRes = lirunShow.iconRes,
                text = "${lirunShow.money.name}元",
                colorRes = lirunShow.colorRes,
                iconWidth = info.profitIconWidth(lirunShow.iconClass),
                iconHeight = info.profitIconHeight(),
            )

            yingliShow.show -> IconMoneyText(
                iconRes = yingliShow.iconRes,
                text = "${yingliShow.money.name}元",
                colorRes = yingliShow.colorRes,
                iconWidth = info.profitIconWidth(yingliShow.iconClass),
                iconHeight = info.profitIconHeight(),
            )
        }
    }
}

@Composable
private fun FooterRow(
    info: CustomerBillInfo,
    status: String,
    bookRole: String
) {
    // The start padding of 90dp equals the image's 10dp padding, plus its 70dp width, plus the
    // info block's 10dp padding, so the footer lines up with the info column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 90.dp, top = 2.5.dp, end = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
             verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
            // Each size goes through getDisplayService().getFontSize, so the footer text scales
            // the same way as the rest of the row.
            Text(
                text = "库龄",
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = info.stockDays,
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.padding(horizontal = 2.dp),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "天",
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                fontWeight = FontWeight.Bold
            )
            SplitLine(true)
            // Any status other than the stock status, including one that matches neither status,
            // shows the sold date label.
            Text(
                text = if (status.isStockStatus()) info.inventoryDateLabel() else info.soldDateLabel(),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This is the other half of the stock block's cost/floor-price choice: the cost is shown
        // here only when the stock block is showing the floor price.
        if (status.isStockStatus() && info.hasFloorPrice()) {
            val chengben = info.getChengben(bookRole)
            IconMoneyText(
                iconRes = chengben.iconRes,
                text = "${chengben.money.name.ifBlank { "--" }}元",
                colorRes = chengben.colorRes,
                iconWidth = 13f,
                iconHeight = 13f,
                iconMarginEnd = 3f
            )
        }
        if (status.isSoldStatus()) {
            val lirunShow = info.getLirun(bookRole)
            val yingliShow = info.getYingli(bookRole)
            // yingli appears here only when lirun is also visible, because SoldInfoLine2 then
            // shows lirun and yingli needs a place of its own.
            if (lirunShow.show && yingliShow.show) {
                val showData = yingliShow
                IconMoneyText(
                    iconRes = showData.iconRes,
                    text = "${showData.money.name}元",
                    colorRes = showData.colorRes,
                    iconWidth = info.profitIconWidth(showData.iconClass),
                    iconHeight = info.profitIconHeight(),
                    iconMarginEnd = 3f
                )
            }
        }
    }
}

@Composable
private fun FloorPriceMoneyText(
    text: String
) {
    // The value from getFontSize(18f) is used as dp for the minimum row height. Turning off font
    // padding and setting a 17sp line height keeps the text compact enough to center next to the
    // 15dp-high image.
    val rowHeightDp = getDisplayService().getFontSize(18f).dp
    val textSizeSp = getDisplayService().getFontSize(14f).sp
    val textStyle = TextStyle(
        fontSize = textSizeSp,
        lineHeight = getDisplayService().getFontSize(17f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )

    Row(
        modifier = Modifier
            .width(125.dp)
            .heightIn(min = rowHeightDp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.floor_price),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .width(60.dp)
                .height(15.dp),
            contentScale = ContentScale.Fit
        )

        Text(
            text = text,
            modifier = Modifier
                .padding(end = 2.5.dp),
            color = colorResource(R.color.color_606060),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle
        )
    }
}

/**
 * The caller's modifier sets position, size and any background. Making the line height equal to
 * the font size helps the bold single line fit in the 14dp badges and end in an ellipsis when too
 * long.
 */
@Composable
private fun BadgeText(
    text: String,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(textColorRes),
            fontSize = getDisplayService().getFontSize(10f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The images are decorative (no content description). Fit scales each one to the size the caller
 * sets, keeping its aspect ratio.
 */
@Composable
private fun OverlayImage(
    resId: Int,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/**
 * Both checks trim the status and then need an exact match. Any other value shows neither info
 * block and none of the stock-only or sold-only overlays.
 */
private fun String.isStockStatus(): Boolean = trim() == "库存"

private fun String.isSoldStatus(): Boolean = trim() == "已售"

// A blank bookRole falls back to the role stored on the bill
private fun CustomerBillInfo.isStaffRole(
    bookRole: String
): Boolean {
    // A blank bookRole falls back to the bill's own role. Every role other than "管理员" and "合伙人"
    // counts as staff, including a role that is still blank.
    val role = bookRole.ifBlank { this.bookRole }
    return role != "管理员" && role != "合伙人"
}

/**
 * The result is either a drawable id (Int) or a URL string, so ImageThumb has to accept both. The
 * query suffix is appended to the trimmed URL.
 */
private fun CustomerBillInfo.firstImgSource(): Any {
    val firstImg = carImage.first.trim()

    return if (firstImg.isBlank()) {
        R.drawable.empty
    } else {
        // Thumbnail style of the image service
        "$firstImg?x-oss-process=style/suoluetu"
    }
}

/**
 * Same fallback as firstImgSource, but the trimmed URL is returned unchanged, with no thumbnail
 * style.
 */
private fun CustomerBillInfo.originalImgSource(): Any {
    val firstImg = carImage.first.trim()

    return firstImg.ifBlank {
        R.drawable.empty
    }
}

private fun CustomerBillInfo.approvalText(): String = approval.trim()

/**
 * Staff always see dijia in green with the "di" icon. Other roles see chengben: a value of zero or
 * less is green with the capital icon, and anything above zero is red with the profit icon.
 * Example: a value of 0.0 gives green and capital.
 */
private fun CustomerBillInfo.getChengben(
    bookRole: String
): MoneyDisplayData {
    if (isStaffRole(bookRole)) {
        return MoneyDisplayData(
            R.color.color_279F45,
            R.drawable.di,
            dijia
        )
    }

    val value = chengben.value

    return MoneyDisplayData(
        if (value <= 0.0) {
            R.color.color_279F45
        } else {
            R.color.color_C40000
        },
        if (value <= 0.0) {
            R.drawable.capital
        } else {
            R.drawable.profit
        },
        chengben
    )
}

/**
 * For staff, yeji is shown only when its name is not "--". Other roles always get yingli shown. A
 * negative value is green; zero or more is red. Non-staff also get the lose icon for negative
 * values and the profit icon otherwise.
 */
private fun CustomerBillInfo.getYingli(
    bookRole: String
): ProfitDisplayData {
    if (isStaffRole(bookRole)) {
        return ProfitDisplayData(
            yeji.name != "--",
            if (yeji.value < 0.0) {
                R.color.color_279F45
            } else {
                R.color.color_C40000
            },
            R.drawable.staff_performance,
            "my-profit",
            yeji
        )
    }

    return ProfitDisplayData(
        true,
        if (yingli.value < 0.0) {
            R.color.color_279F45
        } else {
            R.color.color_C40000
        },
        if (yingli.value < 0.0) {
            R.drawable.lose
        } else {
            R.drawable.profit
        },
        "profit-icon",
        yingli
    )
}

/**
 * profitSetting.showProfit gates both branches. Staff also need a non-zero ticheng. Example: for a
 * non-staff user with showProfit true and lirun -500, the result is green with my_lose.
 */
private fun CustomerBillInfo.getLirun(
    bookRole: String
): ProfitDisplayData {
    val showProfit = profitSetting.showProfit

    if (isStaffRole(bookRole)) {
        return ProfitDisplayData(
            showProfit && ticheng.value != 0.0,
            if (ticheng.value < 0.0) {
                R.color.color_279F45
            } else {
                R.color.color_A98B27
            },
            R.drawable.staff_deduct,
            "my-profit",
            ticheng
        )
    }

    return ProfitDisplayData(
        showProfit,
        if (lirun.value < 0.0) {
            R.color.color_279F45
        } else {
            R.color.color_A98B27
        },
        if (lirun.value < 0.0) {
            R.drawable.my_lose
        } else {
            R.drawable.my_profit
        },
        "my-profit",
        lirun
    )
}

/**
 * A string is parsed only when, after trimming, it both starts with "{" and ends with "}". A parse
 * failure gives null. Map keys are turned into strings, and nested JSON values are converted
 * recursively, so JSONObject.NULL becomes null.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> this.toMapValue()
    is Map<*, *> -> this
        .entries
        .associate { (key, value) -> key.toString() to value.normalizeJsonValue() }
    is String -> {
        val raw = this.trim()
        if (!raw.startsWith("{") || !raw.endsWith("}")) null
        else runCatching { JSONObject(raw).toMapValue() }.getOrNull()
    }
    else -> null
}

/**
 * Every element goes through asString and blank results are dropped, so nested maps or lists
 * disappear. A string wrapped in brackets is parsed as a JSON array, and if parsing fails the
 * whole trimmed string becomes one element. Examples: "[1, \"\"]" gives ["1"], and "abc" gives
 * ["abc"].
 */
internal fun Any?.asStringList(): List<String> = when (this) {
    null, JSONObject.NULL -> emptyList()
    is JSONArray -> this.toListValue().mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Collection<*> -> this.mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Array<*> -> this.mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is String -> {
        val value = this.trim()
        if (value.startsWith("[") && value.endsWith("]")) {
            runCatching {
                JSONArray(value)
                    .toListValue()
                    .mapNotNull { it.asString().takeIf(String::isNotBlank) }
            }.getOrDefault(if (value.isBlank()) emptyList() else listOf(value))
        } else if (value.isBlank()) emptyList() else listOf(value)
    }
    else -> emptyList()
}

/**
 * Strings are returned without trimming. Numbers and booleans use toString, so 1.0 becomes "1.0".
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> defaultValue
}

/**
 * Numbers are truncated (3.9 gives 3). A string such as "3.9" fails toLongOrNull and returns
 * defaultValue. Null and other types also return defaultValue.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> this.toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * A string is trimmed before parsing, so " 2.5 " gives 2.5. An unparsable string gives
 * defaultValue.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    is Number -> this.toDouble()
    is String -> this.trim().toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Numbers go through toInt first, so 0.5 gives false. A string outside the four accepted words
 * returns false, not defaultValue. Only null and unsupported types return defaultValue.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> when (this.trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        else -> false
    }
    else -> defaultValue
}

/**
 * Each key is looked up with get, and its value is normalized, which recurses into nested objects
 * and arrays.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    this.get(key).normalizeJsonValue()
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    this.get(index).normalizeJsonValue()
}

/**
 * Together with toMapValue and toListValue, this converts a whole JSON tree into plain maps and
 * lists. Other values pass through unchanged.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> this.toMapValue()
    is JSONArray -> this.toListValue()
    else -> this
}

/**
 * A constant height that is the same for every bill and every icon class.
 */
private fun CustomerBillInfo.profitIconHeight(): Float = 12f
