package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// The list's bottom strip (the page's one caller): a gap of the given height on the page
// background (F0) or on white.
@Composable
internal fun occupational_protection_license(isF0Bg: Boolean, height: Int, dy: Int, modifier: Modifier = Modifier) {
    Spacer(modifier.height((height + dy).dp).background(colorResource(if (isF0Bg) R.color.color_F0F0F0 else R.color.color_FFFFFF)))
}
