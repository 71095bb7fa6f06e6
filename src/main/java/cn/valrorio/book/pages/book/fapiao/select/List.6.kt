package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlin.math.abs

@Composable
private fun FapiaoSelectTabContent(item: SelectListFapiaoItem, show: Boolean) {
    val bg = colorResource(id = R.color.color_FFFFFF)
    // Without a saved invoice only a placeholder text is shown
    if (item.id <= 0L || item.iNo.trim().isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            val tips = "暂无${typeName(item)}发票"
            Text(
                text = tips,
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
        }
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val amount = "￥" + formatInvoiceAmount(item.amount)
        FapiaoSelectInfoRow(
            leftTitle = "发票号码",
            leftValue = item.iNo,
            rightTitle = "开票金额",
            rightValue = amount,
            highlight = item.originalId > 0,
            rightRemark = if (item.type == 2) {
                if (item.isTax) "含税" else "不含税"
            } else {
                ""
            },
        )
        // When an original invoice is linked, its number and amount get a second row. The amount
        // is shown unsigned via abs, so a negative item amount of -100 reads "￥100" here. The
        // first row is highlighted in that same case.
        if (item.originalId > 0) {
            FapiaoSelectInfoRow(
                leftTitle = "原发票号码",
                leftValue = item.originalNo,
                rightTitle = "原发票金额",
                rightValue = "￥" + formatInvoiceAmount(abs(item.amount)),
                highlight = false,
            )
        }
        // Only type 0 labels the party as buyer; every other type value falls through to seller,
        // for all four rows below.
        val partyTitle = if (item.type == 0) "买方" else "卖方"
        FapiaoSelectSingleRow(title = "${partyTitle}名称", value = item.sName)
        FapiaoSelectSingleRow(title = "${partyTitle}代码", value = item.sCode)
        FapiaoSelectSingleRow(title = "${partyTitle}住址", value = item.sAddress)
        FapiaoSelectSingleRow(title = "${partyTitle}电话", value = item.sPhone)
        FapiaoSelectMakeInfoRow(item = item)
        val invoiceUrl = webUrl(item)
        // The invoice page is built only when the caller says the tab is shown and webUrl yields a
        // non-empty address. Its height is fixed at 520dp rather than following the page content.
        if (show && invoiceUrl.isNotEmpty()) {
            FapiaoSelectInvoiceWebView(
                url = invoiceUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(520.dp),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
}

@Composable
private fun FapiaoSelectInfoRow(
    leftTitle: String,
    leftValue: String,
    rightTitle: String,
    rightValue: String,
    highlight: Boolean,
    rightRemark: String = "",
) {
    // One color serves both title/value pairs, so highlighting reddens the whole row.
    val color = colorResource(
        id = if (highlight) R.color.color_C40000 else R.color.color_000000,
    )
    // A 44dp height minus 8dp top and bottom padding leaves 28dp for the text. Equal weights split
    // the width in half.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FapiaoSelectPairText(
            text = leftTitle,
            value = leftValue,
            color = color,
            modifier = Modifier.weight(1f),
        )
        FapiaoSelectPairText(
            text = rightTitle,
            value = rightValue,
            color = color,
            modifier = Modifier.weight(1f),
            tail = rightRemark,
            horizontal = Arrangement.End,
        )
    }
    HorizontalDivider(
        color = colorResource(id = R.color.color_DCDCDC),
        thickness = 0.5.dp,
    )
}
