/*
 * Holds three composable lambdas as fixed values in one object, so each lambda is built once and
 * shared wherever a lazy list item or row content slot takes it: a 30 dp spacer, a 14 dp delete
 * image and an empty-state item.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R

object `ComposableSingletons$CarsKt` {
    internal val horizontalSpacerItem: @Composable ((LazyItemScope).() -> Unit) = {
        Spacer(modifier = Modifier.width(30.dp))
    }

    /**
     * The image has no content description, so accessibility services treat it as decorative and
     * any label must come from the surrounding row.
     */
    internal val deleteIcon: @Composable ((RowScope).() -> Unit) = {
        Image(
            painter = painterResource(R.drawable.delete_old),
            contentDescription = null,
            modifier = Modifier.size(
                14.dp
            )
        )
    }

    internal val emptyStateItem: @Composable ((LazyItemScope).() -> Unit) = {
        CitywideEmptyState()
    }
}
