/*
 * Holds one composable lambda as a member of an object, so every caller shares the same instance
 * instead of building a new one.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsRecord {
    // Blank space at the end of the record list
    internal val bottomSpacerItem: @Composable() LazyItemScope.() -> Unit = {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                    )
    }
}
