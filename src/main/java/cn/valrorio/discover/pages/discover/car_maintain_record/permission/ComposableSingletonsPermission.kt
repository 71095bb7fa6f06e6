/*
 * Keeps composable lambdas for lazy list items as single stored instances, so each use passes the
 * same object instead of building a new one.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPermission {
    /**
     * Header item that renders ExternalMemberHeader.
     */
    internal val lambdaExternalMemberHeader: @Composable LazyItemScope.() -> Unit = { ExternalMemberHeader() }
    /**
     * Adds 100 dp of empty vertical space as a list item.
     */
    internal val lambdaBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(100.dp)) }
}
