/*
 * Defines two fixed lazy-list item lambdas: one draws a grey text placeholder centred near the
 * top, and the other adds blank space.
 */
package cn.valrorio.book.pages.book.common.muti_contact

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * The box fills the row width and pins the text to the top centre, so the 150 dp top padding alone
 * sets how far down the text sits.
 */
internal val noSearchMemberItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Font size comes from the display service's getFontSize with a base of 14, not from a
        // fixed 14 sp.
        Text(
            text = "\u65e0\u641c\u7d22\u6210\u5458",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14.0f).sp
        )
    }
}

/**
 * Gives a blank 100 dp tall block with no width set.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(100.dp))
}
