/*
 * Holds a composable lambda as a val inside an object, so it is built once when the object
 * initializes and the same instance is reused wherever the permission list needs its bottom
 * spacer.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
object `ComposableSingletons$PermissionKt` {
    // Trailing blank space at the end of the permission list
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
