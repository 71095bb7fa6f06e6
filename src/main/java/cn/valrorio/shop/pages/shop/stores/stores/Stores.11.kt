package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/*
 * Store tab button composable and the nested scroll connection that lets the
 * parent scroll state take part in the child list's scrolling.
 */

@Composable
private fun StoreTabButton(
    title: String,
    index: Int,
    current: Int,
    wide: Boolean,
    onClick: (Int) -> Unit,
) {
    var modifier = (if (wide) Modifier.widthIn(min = 82.dp) else Modifier.width(55.dp)).height(38.dp)
    modifier = if (wide) {
        // The clickable is applied before the padding, so the 15dp padding is part of the click
        // area.
        modifier.clickable(onClick = { onClick(index) }).padding(horizontal = 15.dp)
    } else {
        // Tab 0 gets the left position, a right-side press edge and 15dp press padding. Later tabs
        // get press edges on both sides and no padding.
        val pressPosition = if (index == 0) PressPosition.Left else PressPosition.Normal
        val pressSides = if (index == 0) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right)
        val pressHorizontalPadding = if (index == 0) 15.dp else 0.dp

        modifier.pressEffectClickable(
            pressPosition = pressPosition,
            pressSides = pressSides,
            pressHorizontalPadding = pressHorizontalPadding,
            pressColor = Color.Transparent,
            onClick = { onClick(index) },
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = colorResource(if (current == index) R.color.color_000000 else R.color.color_606060),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (current == index) FontWeight.Bold else FontWeight.Normal,
        )
        // Indicator bar under the title, highlighted for the selected tab
        Box(
            modifier = Modifier.padding(top = 4.dp)
                .size(width = if (wide) 42.5.dp else 30.dp, height = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (current == index) Color(0xFFC40000) else colorResource(R.color.color_FFFFFF)),
        )
    }
}

/*
 * The parent consumes upward scrolls before the child list until it reaches its end,
 * and consumes downward scroll left over by the child until it is back at the top.
 */
@Composable
private fun rememberParentFirstNestedScroll(
    parentScrollState: ScrollState,
    childListState: LazyListState,
): NestedScrollConnection {
    // Keyed on both states, so a new connection is built whenever either state object changes.
    return remember(parentScrollState, childListState) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // This runs before the child, so on upward drags the parent fills up to maxValue
                // first. At maxValue it takes nothing and the child scrolls.
                return if (available.y < 0f && parentScrollState.value < parentScrollState.maxValue) {
                    val delta = available.y
                    // Compose's nested-scroll sign convention is the opposite of ScrollState's, so
                    // the delta is negated going in and the consumed amount negated coming back.
                    // For example, available.y = -30 with 10px left before maxValue gives
                    // dispatchRawDelta(30) = 10, so -10 is reported and -20 reaches the child.
                    val consumed = -parentScrollState.dispatchRawDelta(-delta)
                    Offset(0f, consumed)
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // This sees only what the child left over, so the child returns to its own top
                // before the parent starts scrolling back toward 0.
                return if (available.y > 0f && parentScrollState.value > 0) {
                    val delta = available.y
                    // Same sign flip as the pre-scroll step. For example, available.y = 25 with
                    // value 8 gives dispatchRawDelta(-25) = -8, so 8 is consumed.
                    val consumed = -parentScrollState.dispatchRawDelta(-delta)
                    Offset(0f, consumed)
                } else {
                    Offset.Zero
                }
            }
        }
    }
}
