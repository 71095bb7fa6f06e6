/*
 * Renders one removable filter chip for each index of a lazy list row. Each chip shows the item's
 * label and a close icon, and tapping anywhere on it calls onRemoveClick with that item. The class
 * is itself a Function4, so it can be passed where a lazy list expects item content, and invoke
 * forwards the scope, index, composer and change flags to the stored composable lambda.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * The chip's outer 10dp start padding sits outside the rounded white background, while the inner
 * 10dp horizontal padding lies inside the clickable area.
 */
internal class ShenpiSelectedFiltersRowItemContent(
    private val items: List<ShenpiSelectedFilterItem>,
    private val onRemoveClick: (ShenpiSelectedFilterItem) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The click lambda is remembered per callback and item, so recomposition reuses it until
     * either changes; index must lie within items or the lookup throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val onClick: () -> Unit = remember(onRemoveClick, item) {
            { onRemoveClick(item) }
        }
        Row(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(22.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label stays on one line at the display service's size for base 11, ending in an
            // ellipsis when too long.
            Text(
                text = item.label,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The icon has no content description, and taps on it are handled by the whole row.
            Image(
                painter = painterResource(R.drawable.close),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(9.dp)
            )
        }
    }

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A composable lambda compiles to a Function4 that takes the composer and change flags.
        @Suppress("UNCHECKED_CAST")
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
