/*
 * Keeps a composable lambda in a singleton object, so each caller gets the same instance and not a
 * new lambda.
 */
package cn.valrorio.book.pages.book.fapiao.company.select

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The spacer fills the row width at a fixed 50 dp height, and needs a LazyItemScope receiver to be
 * called.
 */
object ComposableSingletonsSelectKt {
    // Empty space at the end of the company list.
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(50.dp))
    }
}
