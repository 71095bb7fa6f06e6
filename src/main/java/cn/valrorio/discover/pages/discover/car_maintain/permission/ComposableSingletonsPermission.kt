/*
 * Holds two shared composable lazy-list item bodies: one adds a fixed 100 dp vertical gap, the
 * other shows the external member header.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPermission {
    /**
     * Leaves 100 dp of empty space in the list with no visible content.
     */
    internal val lambda1152298512: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    internal val lambda1263705557: @Composable LazyItemScope.() -> Unit = {
        ExternalMemberHeader()
    }
}
