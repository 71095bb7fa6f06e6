/*
 * Holds one shared composable lambda that only runs inside a lazy list item scope and emits an
 * empty spacer with a fixed height of 100 dp.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a top-level value, every list that uses it shares one lambda instance.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(100.dp))
    }
