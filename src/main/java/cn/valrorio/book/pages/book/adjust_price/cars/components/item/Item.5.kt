package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.displayService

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
            // A report id of 0 shows no badge; any other value shows it.
            Image(
                painter = painterResource(id = R.drawable.report_tip),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp, end = 5.dp)
                    .size(width = 45.dp, height = 13.5.dp)
            )
        }
        // The weight gives the title the space left after the badges, and it stays on one
        // ellipsized line.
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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the infos take only the width the trailing content leaves, so long infos
        // ellipsize instead of pushing the content off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Blanks are dropped before take(4), so up to four non-empty entries show even when
            // the list has blank ones. The index counts only the kept entries, so separators sit
            // between shown items: ["a", "", "b"] draws "a | b".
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
        // The start padding keeps a 5dp gap between the last info and the trailing content.
        Row(
            modifier = Modifier.padding(start = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}
