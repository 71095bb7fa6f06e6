package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.displayService

@Composable
private fun SaleRefundFooterInfo(detail: CostRefundDailyBillDetail) {
    val greyColorRgb = colorResource(R.color.color_A9A9A9)
    val labelColorRgb = colorResource(R.color.color_DCDCDC)
    val endPadding = 15.dp
    // With a blank creation date, the creation line is skipped entirely.
    if (detail.createDate.isNotBlank()) {
            Text(
            text = buildAnnotatedString {
                append("创建日期")
                // Only the separator takes the lighter label color. The rest uses the grey set on
                // Text.
                withStyle(style = SpanStyle(color = labelColorRgb)) { append("｜") }
                append("${detail.owner} ${detail.createDate}")
            },
            color = greyColorRgb,
            fontSize = displayService.getFontSize(13F).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, end = endPadding),
            textAlign = TextAlign.End,
        )
    }
    val updated = detail.updated
    // The last-modified line is hidden when it has no date, or when it repeats the creation line
    // exactly (same person and same date).
    if (updated != null && updated.date.isNotBlank() && !(updated.name == detail.owner && updated.date == detail.createDate)) {
            Text(
            text = buildAnnotatedString {
                append("最后修改")
                withStyle(style = SpanStyle(color = labelColorRgb)) { append("｜") }
                append("${updated.name} ${updated.date}")
            },
            color = greyColorRgb,
            fontSize = displayService.getFontSize(13F).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, end = endPadding),
            textAlign = TextAlign.End,
        )
    }
}
@Composable
fun BoxWithConstraintsScope.saleRefundImagesBoxContent(
    list: List<String>,
    function: (String, Map<String, Any>) -> Unit,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    val gridSpacing = 8.dp
    // Five cells share the width with four gaps between them. For example, a 360dp width gives
    // (360 - 32) / 5 = 65.6dp per cell.
    val cellSize = (maxWidth - gridSpacing * 4) / 5
    // Below 10 images an extra cell holds the upload button
    val hasAdd = list.size < 10

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val totalItems = list.size + (if (hasAdd) 1 else 0)
        // Ceiling division over five columns. For example, 9 images plus the upload cell make 10
        // cells and 2 rows, 10 images with no upload cell also make 2 rows, and an empty list
        // still makes 1 row holding only the upload cell.
        val rows = (totalItems + 4) / 5
        for (row in 0 until rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (row == 0) 0.dp else gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 5) {
                    val index = row * 5 + col
                    // Indexes past the last cell emit nothing, so a short final row stays
                    // left-aligned.
                    if (index < list.size) {
                        val img = list[index]
                        ImageThumb(
                            img,
                            Modifier.clickable {
                                val images = list
                                val i = index
                                // The preview gets the full list and the tapped position, with
                                // deletion turned off.
                                function("pages/common/image_preview/image_preview", mapOf(
                                    "data" to mapOf(
                                        "urls" to images,
                                        "index" to i,
                                        "callbackId" to "",
                                        "delAuth" to false,
                                        "showDelete" to false,
                                    )
                                ))
                            },
                            height = cellSize,
                            width = cellSize,
                        )
                    } else if (index == list.size && hasAdd) {
                        Image(
                            painter = painterResource(id = R.drawable.upload_img),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .size(cellSize)
                                .clickable {
                                    // Tapping the upload cell only calls showReadonlyTip with the
                                    // auth and closed flags.
                                    showReadonlyTip(overviewAuth = overviewAuth, closed = closed)
                                },
                        )
                    }
                }
            }
        }
    }
}
