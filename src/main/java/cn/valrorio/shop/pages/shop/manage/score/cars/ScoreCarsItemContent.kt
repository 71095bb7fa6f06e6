/*
 * Draws one row of a lazy score-car list: the car card in a white, full-width column, then a score
 * tip row, then a divider. The row keeps no state of its own. Clicks go to scoreCarItemClick,
 * navigateAction and scoreTipAction, which get the shared scope, state and navigation callback.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.ShopItem
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

internal class ScoreCarsItemContent(
    private val items: List<ScoreCarItem>,
    private val scope: CoroutineScope,
    private val state: ScoreCarsState,
    private val onNavigate: (String, Any?) -> Unit,
    private val logger: Logger,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass indices from this same list.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The card shows the car with a fixed sale-status literal and hides both the price and
            // the menu.
            ShopItem(
                car = item.car,
                saleStatus = "库存",
                showPrice = false,
                hideMenu = true,
                onClick = { scoreCarItemClick(item, scope, state, onNavigate) },
                extra = { navigateAction(onNavigate, item) },
            )

            // The tip row's action button runs scoreTipAction, which also gets the logger.
            ScoreTipRow(
                item = item,
                onActionClick = { scoreTipAction(item, state, scope, onNavigate, logger) },
            )
            // Separator between items, none after the last one
            if (index < state.cars.lastIndex) {
                DividerLine()
            }
        }
    }
}
