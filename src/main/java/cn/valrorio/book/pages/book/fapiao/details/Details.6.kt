package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.fapiao.details.components.sg.FapiaoDetailSgPanel
import cn.valrorio.book.pages.book.fapiao.details.components.xs.FapiaoDetailXsPanel
import cn.valrorio.book.pages.book.fapiao.details.components.zzs.FapiaoDetailZzsPanel

@Composable
private fun FapiaoTabContent(item: DetailsFapiaoItem, show: Boolean) {
    // Only types 0 and 1 get their own panels. Every other value, including unknown ones, falls
    // through to the Zzs panel.
    when (item.type) {
        0 -> FapiaoDetailSgPanel(item.toSgInfo(), show)
        1 -> FapiaoDetailXsPanel(item.toXsInfo(), show)
        else -> FapiaoDetailZzsPanel(item.toZzsInfo(), show)
    }
}

@Composable
private fun FapiaoBottomActions(
    item: DetailsFapiaoItem,
    dividerColor: Color,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit
) {
    val redColor = colorResource(R.color.color_C40000)
    val garyColor = colorResource(R.color.color_C4C4C4)
    val orangeColor = colorResource(R.color.color_F68B00)
    val textColor = colorResource(R.color.color_save_text)

    // The IME and navigation-bar padding keep the actions above the keyboard and system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .imePadding()
            .navigationBarsPadding()
    ) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A redId of zero or below shows the void action. Any positive redId replaces it with
            // the view-red-flush action, so the two never appear together.
            if (item.redId<=0) {
                FapiaoActionButton(
                    text = "作废${item.typeName()}发票",
                    backgroundColor = garyColor,
                    contentColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onInvalid
                )
            } else {
                FapiaoActionButton(
                    text = "查看红冲发票",
                    backgroundColor = redColor,
                    contentColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onRed
                )
            }

            Spacer(modifier = Modifier.width(10.dp))
            FapiaoActionButton(
                text = "发送${item.typeName()}发票",
                backgroundColor = redColor,
                contentColor = textColor,
                modifier = Modifier.weight(1f),
                onClick = onSend
            )
            // The print button appears only when invoice is empty after trimming, so a
            // whitespace-only value still shows it. Its spacer sits inside the same branch so no
            // gap trails the send button. With all weights at 1f, the row splits into three equal
            // buttons here, or two halves otherwise.
            if (item.invoice.trim().isEmpty()) {
                Spacer(modifier = Modifier.width(10.dp))
                FapiaoActionButton(
                    text = "打印${item.typeName()}发票",
                    backgroundColor = orangeColor,
                    contentColor = textColor,
                    modifier = Modifier.weight(1f),
                    onClick = onPrint
                )
            }
        }
    }
}
