package cn.valrorio.discover.pages.discover.report_records.components.maintain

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
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.discover.R

@Composable
private fun MaintainSingleUserRow(user: MaintainUser, date: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1F) gives this group all the width the date leaves free, so the date stays at the
        // right edge.
        Row(
            Modifier.weight(1F),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            MaintainPortrait(user)
            // The fixed 95dp width with one ellipsized line keeps long names from pushing the date
            // aside.
            Text(
                user.name,
                Modifier.width(95.dp),
                colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Text(
            date,
            Modifier.padding(start = 8.dp),
            colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
@Composable
private fun MaintainCombinedRecords(
    item: MaintainRecordItem,
    maintainRecord: MaintainSubRecord,
    bookId: Long,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A bookId of 0 shows the amount, otherwise the remaining count. The amount uses priceText
        // unless it is blank, and falls back to price as text.
        MaintainCombinedRow(
            user = item.user,
            date = item.date,
            label = if (bookId == 0L) {
                "出险￥${FormatUtil.trimTrailingZeroFraction(item.priceText.ifBlank { item.price.toString() })}"
            } else {
                "剩余 ${item.count} 次"
            },
            color = colorResource(R.color.color_8B8B8B),
            iconRes = R.drawable.success_icon,
        )
        // The second row flags a missing order: without hasOrder it switches to the red color and
        // the fail icon, and line 88 then adds the reason below it.
        MaintainCombinedRow(
            user = maintainRecord.user,
            date = maintainRecord.date,
            label = if (bookId == 0L) {
                "维保￥${FormatUtil.trimTrailingZeroFraction(maintainRecord.priceText.ifBlank { maintainRecord.price.toString() })}"
            } else {
                "剩余 ${maintainRecord.count} 次"
            },
            color = if (maintainRecord.hasOrder) colorResource(R.color.color_8B8B8B) else colorResource(R.color.color_C40000),
            iconRes = if (maintainRecord.hasOrder) R.drawable.success_icon else R.drawable.fail_icon,
            modifier = Modifier.padding(top = 15.dp),
        )
        // The reason appears only for the second record, because the first row always shows the
        // success icon.
        if (!maintainRecord.hasOrder) {
            MaintainFailureReason(maintainRecord.result)
        }
    }
}
