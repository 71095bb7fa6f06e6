package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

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
        // weight(1f) gives the meta parts only the leftover width, so the money text on the right
        // keeps its full size.
        MetaRow(
            parts = info.powerMetaParts(forceTruckActuator = true),
            modifier = Modifier.weight(1f),
            withTruckActuatorIcon = true
        )
        val lirunShow = info.getLirun(bookRole)
        val yingliShow = info.getYingli(bookRole)
        // lirun wins: yingli is drawn only when lirun is hidden, and when neither is shown the
        // right side stays empty.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 90.dp, top = 2.5.dp, end = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted so this label group shrinks first and the trailing money text keeps its width.
        Row(
             verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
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
            // Stock status shows the inventory date, and any other status shows the sold date. It
            // is clipped to one line so a long date cannot wrap the footer.
            Text(
                text = if (status.isStockStatus()) info.inventoryDateLabel() else info.soldDateLabel(),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Cost appears only for stock status with a floor price. Its icon uses a fixed 13x13 size
        // rather than profitIconWidth/profitIconHeight.
        if (status.isStockStatus() && info.hasFloorPrice()) {
            val chengben = info.getChengben(bookRole)
            IconMoneyText(
                iconRes = chengben.iconRes,
                text = "${chengben.money.name.ifBlank { "--" }}元",
                colorRes = chengben.colorRes,
                iconWidth = 13f,
                iconHeight = 13f,
                iconMarginEndDp = 3f
            )
        }
        if (status.isSoldStatus()) {
            val lirunShow = info.getLirun(bookRole)
            val yingliShow = info.getYingli(bookRole)
            // Yingli is drawn here only when lirun and yingli are both shown. With just one of
            // them shown, this slot stays empty even for sold status.
            if (lirunShow.show && yingliShow.show) {
                val showData = yingliShow
                IconMoneyText(
                    iconRes = showData.iconRes,
                    text = "${showData.money.name}元",
                    colorRes = showData.colorRes,
                    iconWidth = info.profitIconWidth(showData.iconClass),
                    iconHeight = info.profitIconHeight(),
                    iconMarginEndDp = 3f
                )
            }
        }
    }
}
