/*
 * Holds two lazy-list row lambdas, created once as object fields and then reused: a centered grey
 * notice padded 100 dp above and below for an empty list, and a blank 100 dp spacer that closes
 * the list.
 */
package cn.valrorio.finance.pages.bookset.add.assistcheck

import androidx.compose.foundation.layout.Spacer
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
 * Both lambdas have LazyItemScope as receiver, so they run only as the content of a lazy list
 * item.
 */
internal object `ComposableSingletons$AssistcheckKt` {
    // Empty-list placeholder row.
    internal val emptyPlaceholder: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无数据",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 100.dp, bottom = 100.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14.0F).sp,
            textAlign = TextAlign.Center,
        )
    }

    // Bottom spacing row.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
