/*
 * Supplies two fixed lazy-list item lambdas for the records list: a centered placeholder text and
 * a bottom spacer. Each is a LazyItemScope extension, so it can serve directly as item content in
 * a lazy list.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Fixed list items of the records list: the empty placeholder and the bottom spacer.
 */
internal object RecordsItems {
    /**
     * Fills the width and is pushed 200dp down from the top. Its font size is the result of
     * getDisplayService().getFontSize(15f) converted to sp, not a fixed 15sp.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u6682\u65e0\u8bb0\u5f55",
            modifier = Modifier.fillMaxWidth().padding(top = 200.dp),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * A full-width empty box 50dp high that leaves blank space after the last list item.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().height(50.dp))
    }
}
