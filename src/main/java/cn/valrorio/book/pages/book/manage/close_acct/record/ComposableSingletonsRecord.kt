package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the capture-free composable lambda used by the record list as a singleton.
 */
internal object `ComposableSingletons$RecordKt` {
    /**
     * Adds a fixed 150 dp full-width blank item, so the last record rows can scroll clear of
     * anything overlaid at the bottom of the list.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.fillMaxWidth().height(150.dp)) }

}
