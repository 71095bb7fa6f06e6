package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

@Composable
private fun PrizeSettingRow(item: PrizeSettingItem) {
    // The row height is fixed at 25dp, so every text in it is limited to one line.
    Row(
        modifier = Modifier.fillMaxWidth().height(25.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Weight 1 gives the name and value whatever width the rate leaves. Both are single-line
        // and end in an ellipsis when they run out of room.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(item.attributeName + "：",
                color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(item.attributeValue, color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The rate keeps a minimum of 94dp so the rates line up across rows, and it can grow wider
        // for longer text. The weighted block on the left gives up space to it first.
        Text("中奖概率" + item.attributeRate + "%", modifier = Modifier.widthIn(min = 94.dp), color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
private fun PrizeRecordRow(item: PrizeRecordItem) {
    // The phone column is a fixed 100dp, and the name and time split the remaining width equally.
    // Only the time may wrap, so it decides how tall a record is.
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        //手机号码、产品名称、时间
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            //手机号码
            Text(parsePrizePhone(item.phone), modifier = Modifier.width(100.dp), color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            //产品名称
            Text(item.pname, modifier = Modifier.weight(1f), color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            //时间
            Text(parsePrizeTimeFull(item.time), modifier = Modifier.weight(1f), color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp, textAlign = TextAlign.End, lineHeight = displayService.getFontSize(16f).sp, overflow = TextOverflow.Clip, softWrap = true)
        }

        // The divider is drawn after every record, including the last.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}
