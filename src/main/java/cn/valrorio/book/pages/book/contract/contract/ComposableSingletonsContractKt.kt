/*
 * A single composable lambda lives in this object, so every reference shares one instance; it runs
 * in a lazy list's item scope and draws only a fixed-height spacer.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsContractKt {
    // Trailing 100dp spacer item for the contract list.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(100.dp)) }
}
