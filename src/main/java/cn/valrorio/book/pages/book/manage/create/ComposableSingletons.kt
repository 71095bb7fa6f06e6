/*
 * Supplies one shared composable lambda that lazy lists can reuse as a full-width blank spacer
 * item after their content.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$CreateKt` {
    /** 列表末尾的留白项（高 120dp） */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
        )
    }
}
