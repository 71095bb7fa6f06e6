/*
 * Renders one row of the left-hand category list as a lazy-list item callback. It reads the
 * category at the given index and marks the row selected when the shared selected-index state
 * equals that index. It then shows the name on either a highlighted or a plain background. Tapping
 * the row runs a SelectCategoryAndScroll action, which receives the shared mutable int states and
 * both list states.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.services.displayService

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (LazyItemScope, Int) -> Unit type, so an instance can be passed
 * straight in as item content; all state arrives through the constructor.
 */
internal class CategoryContent(
    private val items: List<ShopPosterCategory>,
    private val sideBackground: Color,
    private val coroutineScope: CoroutineScope,
    private val rightListState: LazyListState,
    private val leftListState: LazyListState,
    private val selectedCategoryIndexDelegate: MutableIntState,
    private val menuRequestSerialDelegate: MutableIntState,
    private val menuCategoryIndexDelegate: MutableIntState,
    private val menuPosterIndexDelegate: MutableIntState,
    private val primaryText: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when the index is out of range, so the list must be sized from these
        // same items.
        val category = items[index]
        // Reading intValue during composition subscribes this row, so changing the selected index
        // recomposes it; with the selected index at 2, only the row at index 2 is highlighted.
        val selected = selectedCategoryIndexDelegate.intValue == index
        // The handler is cached across recompositions and rebuilt only when the scope, index or
        // either list state changes; the four MutableIntState holders are not keys.
        val onClick = remember(coroutineScope, index, rightListState, leftListState) {
            SelectCategoryAndScroll(
                index = index,
                scope = coroutineScope,
                selectedCategoryIndex = selectedCategoryIndexDelegate,
                menuRequestSerial = menuRequestSerialDelegate,
                menuCategoryIndex = menuCategoryIndexDelegate,
                menuPosterIndex = menuPosterIndexDelegate,
                rightListState = rightListState,
                leftListState = leftListState,
            )
        }
        // Because clickable comes before padding, taps anywhere in the padded area count, and the
        // background changes between PosterRed and sideBackground with selection.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) PosterRed else sideBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The name goes through displayCategoryName and stays on one ellipsized line, with the
            // size scaled from 14 by displayService.
            Text(
                text = displayCategoryName(category.name),
                color = if (selected) Color.White else primaryText,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
