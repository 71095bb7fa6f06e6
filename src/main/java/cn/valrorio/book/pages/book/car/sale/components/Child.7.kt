package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SaleDateSelector(
    dateText: String,
    textScale: Float,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .height(34.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sizes scale with textScale as well as the display setting: if getFontSize(14f) gives 14
        // and textScale is 1.2, the text is 16.8sp.
        Text(
            text = dateText,
            modifier = Modifier.padding(start = 5.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = (getDisplayService().getFontSize(14f) * textScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (getDisplayService().getFontSize(16f) * textScale).sp,
            softWrap = false,
            maxLines = 1,
        )
        Icon(
            name = "\ueab5",
            size = 13.dp,
            color = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp, end = 15.dp),
        )
    }
}

@Composable
private fun SaleChildFilesSection(
    item: BillSaleSubItem,
    index: Int,
    onVoucherFiles: (Int) -> Unit,
) {
    // The same source must be passed to clickable below, or isPressed never turns true and the row
    // never changes colour.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val fileNumber = item.voucher.files.size

    // 按下时显示按压背景色
    val rowColor = if (isPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(rowColor)
            .clickable(interactionSource = interactionSource, indication = null) {
                // Passes the row's index so the caller can tell which sub-item's files to open.
                onVoucherFiles(index)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "发票或凭证文件",
            modifier = Modifier
                .padding(start = 15.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
        )
        // Takes the leftover width, pushing the count and the arrow to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // With zero files the row shows the grey upload prompt; otherwise it shows the count in
        // black, e.g. 3 files gives "3个文件".
        val fileName =
            if (fileNumber == 0) "上传文件" else fileNumber.toString() + "个文件"
        val fileColor =
            if (fileNumber == 0) R.color.color_8B8B8B else R.color.color_000000
        Text(
            text = fileName,
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(id = fileColor),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            name = "\ueac3",
            size = 13.dp,
            color = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(end = 15.dp),
        )
    }
    // The divider is a sibling of the row, not part of its pressed background.
    SaleWhiteDivider()
}

@Composable
private fun SaleWhiteDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
    )
}

/**
 * Both the payee name and the portrait must be non-empty after trimming, so a whitespace-only
 * value counts as missing.
 */
private fun hasPayeePortrait(item: BillSaleSubItem): Boolean {
    return item.payee.name.trim().isNotEmpty() && item.payee.portrait.trim().isNotEmpty()
}
