package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.discover.R

@Composable
private fun MaintainRecordSingleUserRow(
    user: MaintainRecordUser,
    date: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the portrait and name whatever width the date leaves, which keeps the
        // date at the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MaintainRecordPortrait(user = user)
            // The fixed 95dp width on one line with ellipsis stops a long name from pushing into
            // the date.
            Text(
                text = user.name,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.width(95.dp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The 8dp start padding keeps the date apart from the name when space is tight.
        Text(
            text = date,
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// A bookId of 0 shows prices; otherwise the remaining count is shown.
@Composable
private fun MaintainRecordCombinedRows(
    item: MaintainRecordItem,
    subItem: MaintainRecordSubItem,
    bookId: Long
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first row always uses the grey colour and success icon. Only the sub-item row
        // changes with hasOrder. In price mode, a blank priceText falls back to price.toString()
        // before trailing zeros are trimmed.
        MaintainRecordCombinedRow(
            user = item.user,
            date = item.date,
            result = if (bookId == 0L) {
                "出险￥${FormatUtil.trimTrailingZeroFraction(
                    item.priceText.ifBlank { item.price.toString() }
                )}"
            } else {
                "剩余 ${item.count} 次"
            },
            resultColor = colorResource(R.color.color_8B8B8B),
            resultIcon = R.drawable.success_icon,
        )
        MaintainRecordCombinedRow(
            user = subItem.user,
            date = subItem.date,
            result = if (bookId == 0L) {
                "维保￥${FormatUtil.trimTrailingZeroFraction(
                    subItem.priceText.ifBlank { subItem.price.toString() }
                )}"
            } else {
                "剩余 ${subItem.count} 次"
            },
            resultColor = if (subItem.hasOrder) {
                colorResource(R.color.color_8B8B8B)
            } else {
                colorResource(R.color.color_C40000)
            },
            resultIcon = if (subItem.hasOrder) {
                R.drawable.success_icon
            } else {
                R.drawable.fail_icon
            },
            modifier = Modifier.padding(top = 15.dp),
        )
        // The failure reason appears only together with the red colour and fail icon above it, so
        // all three change on hasOrder.
        if (!subItem.hasOrder) {
            MaintainRecordFailureReason(reason = subItem.result)
        }
    }
}
