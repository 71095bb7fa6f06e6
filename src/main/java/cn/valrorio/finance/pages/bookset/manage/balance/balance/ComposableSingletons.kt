/*
 * Holds two shared composable lambdas for use as lazy list items. One shows centred grey text with
 * a 150 dp top gap, and the other shows an empty 50 dp box.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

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

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Each lambda is built once as a property of this object, so every caller reuses the same
 * instance.
 */
object `ComposableSingletons$BalanceKt` {
    // Placeholder shown when the list has no entries
    internal val emptyPlaceholder: @Composable() LazyItemScope.() -> Unit = {
        Text(
            text = "暂无数据",
            modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Emits an empty, full-width row 50 dp tall, which adds fixed spacing wherever it is placed as
     * a list item.
     */
    internal val blankBox: @Composable() LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().height(50.dp))
    }
}
