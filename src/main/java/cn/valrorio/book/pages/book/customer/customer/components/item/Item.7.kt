package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun FloorPriceMoneyText(
    text: String
) {
    // The minimum row height follows the scaled font size, so larger font settings make the row
    // taller.
    val rowHeightDp = getDisplayService().getFontSize(18f).dp
    val textSizeSp = getDisplayService().getFontSize(14f).sp
    val textStyle = TextStyle(
        fontSize = textSizeSp,
        lineHeight = getDisplayService().getFontSize(17f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )

    // The width is fixed at 125dp and the image takes 64dp with its padding, so long money text is
    // cut to one line with an ellipsis.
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
 * Trimming lets a status with surrounding whitespace still match.
 */
private fun String.isStockStatus(): Boolean = trim() == "库存"

private fun String.isSoldStatus(): Boolean = trim() == "已售"

// A blank bookRole falls back to the role stored on the bill
private fun CustomerBillInfo.isStaffRole(
    bookRole: String
): Boolean {
    val role = bookRole.ifBlank { this.bookRole }
    // Any role other than these two counts as staff, including an unrecognised one or a blank role
    // on the bill.
    return role != "管理员" && role != "合伙人"
}

private fun CustomerBillInfo.firstImgSource(): Any {
    val firstImg = carImage.first.trim()

    return if (firstImg.isBlank()) {
        R.drawable.empty
    } else {
        // Thumbnail style of the image service
        "$firstImg?x-oss-process=style/suoluetu"
    }
}

private fun CustomerBillInfo.originalImgSource(): Any {
    val firstImg = carImage.first.trim()

    // This is the untouched first image, returned as a String. A blank image falls back to the
    // drawable id, which is why the return type is Any.
    return firstImg.ifBlank {
        R.drawable.empty
    }
}

private fun CustomerBillInfo.approvalText(): String = approval.trim()

private fun CustomerBillInfo.getChengben(
    bookRole: String
): MoneyDisplayData {
    // Staff never see the cost figure; they always get dijia, shown in green with the di icon.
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
