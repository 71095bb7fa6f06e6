/*
 * Keeps one composable lambda in a singleton, so any lazy list that adds it as an item reuses the
 * same instance; the item only reserves 100 dp of height.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$CreateDepartmentKt` {
    // Trailing list item that leaves blank space below the form
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(100.dp),
        )
    }
}
