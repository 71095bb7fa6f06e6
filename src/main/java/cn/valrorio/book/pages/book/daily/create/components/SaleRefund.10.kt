package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SaleRefundRemarks(
    remarks: String,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    // A remark of only whitespace also counts as empty, so it shows the grey placeholder rather
    // than blank text.
    val empty = remarks.isBlank()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        // Clickable comes before padding, so taps land anywhere in the padded box, including the
        // 8dp inset. The handler is remembered per overviewAuth and closed pair, so it is only
        // rebuilt when one of them changes.
        Text(
            text = remarks.ifBlank { "备注信息" },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
                .clickable(onClick = remember(overviewAuth, closed) { { showReadonlyTip(overviewAuth, closed) } })
                .padding(8.dp),
            color = colorResource(if (empty) R.color.color_8B8B8B else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun SaleRefundImages(
    images: List<String>,
    overviewAuth: Boolean,
    closed: Boolean,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Passing the BoxWithConstraints scope lets the content read the measured width
            // constraints of this row.
            saleRefundImagesContent(images, overviewAuth, closed, onNavigate, this)
        }
    }
}
