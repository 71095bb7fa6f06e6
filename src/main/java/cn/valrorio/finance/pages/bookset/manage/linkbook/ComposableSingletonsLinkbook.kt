/*
 * Keeps the book-linking list's fixed item contents as lambdas built once: two notices and a
 * bottom spacer.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$LinkbookKt` {
    /**
     * Tells the user that one bookset can bind many books, but each book binds to only one
     * bookset.
     */
    internal val topNotice: @Composable (LazyItemScope.() -> Unit) = {
        SectionNotice(text = "温馨提示：一个账套可以绑定多个账本，一个账本只能绑定一个账套", paddingTop = 10.dp, paddingBottom = 10.dp)
    }

    /**
     * Heads the books that are bound elsewhere or that the user cannot bind.
     */
    internal val boundBooksNotice: @Composable (LazyItemScope.() -> Unit) = {
        SectionNotice(text = "——以下账本已被绑定其他账套或您无权限绑定——", paddingTop = 0.dp, paddingBottom = 10.dp)
    }

    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(100.dp))
    }
}
