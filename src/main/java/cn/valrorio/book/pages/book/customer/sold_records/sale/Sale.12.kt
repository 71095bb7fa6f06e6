package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.book.R

@Composable
private fun SaleRowTitle(title: String) {
    // Width is applied before padding, so the 15dp start inset comes out of the 115dp, leaving
    // 100dp for the text.
    Text(
        text = title,
        fontSize = displayService.getFontSize(19f).sp,
        color = colorResource(R.color.color_000000),
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .width(115.dp)
            .padding(start = 15.dp)
    )
}

@Composable
private fun ApprovalMask(
    recheck: Boolean,
    onClick: () -> Unit,
) {
    // Fills its parent with white at 32% opacity, and the click handler takes taps on the whole
    // area, so content underneath does not get them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                color = colorResource(R.color.color_FFFFFF).copy(alpha = .32f)
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // recheck shows approval2, otherwise approval. A null description leaves the badge out of
        // accessibility readouts.
        Image(
            painter = painterResource(if (recheck) R.drawable.approval2 else R.drawable.approval),
            contentDescription = null,
            modifier = Modifier
                .size(80.dp),
        )
    }
}
