/*
 * Fixed composable lambdas used as items in the autobook lazy list: an empty-state message, a note
 * shown after the rows, and a bottom spacer. Because they are defined once on an object, every
 * list reuses the same lambda instances.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import cn.valrorio.common.services.displayService

/**
 * These lambdas are vals on a singleton, so each one is created only once and stays the same
 * instance across recompositions.
 */
object AutobookComposableSingletons {
    /**
     * Centered grey text 100 dp below the top, used in place of rows when the list is empty. The
     * 14f base size goes through displayService.getFontSize before it becomes sp.
     */
    internal val emptyItemsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无项目",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 100.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Centered note with 15 dp above and 30 dp below, using a 13f base size.
     */
    internal val autobookNoteText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "以上项目为新上架车辆自动记账的项目，点击可修改设置",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp, bottom = 30.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * A full-width 10 dp gap plus the navigation bar inset, so the last item clears the system
     * bar.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .navigationBarsPadding()
        )
    }
}
