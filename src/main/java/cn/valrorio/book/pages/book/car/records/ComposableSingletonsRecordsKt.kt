/*
 * Holds one shared composable lambda that draws a 100 dp tall spacer and runs inside a lazy list
 * item scope.
 */
package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRecordsKt {
    /**
     * Stored once in the object, so every caller gets the same lambda instance.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer (Modifier.height(100.dp))
    }
}
