/*
 * Inserts a 50dp vertical gap that can only be placed inside a lazy list item, half the
 * create-type spacer's height.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ListSpacer() {
    Spacer(modifier = Modifier.height(50.dp))
}
