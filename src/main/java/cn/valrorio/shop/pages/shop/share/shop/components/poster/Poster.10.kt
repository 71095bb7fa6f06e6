package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.R
import kotlinx.coroutines.launch

@Composable
fun ShareShopPosterComponent(modifier: Modifier = Modifier, shop: Shop? = null, tabShop: String? = null, id54: Boolean = false, closeAction: (String, Any?) -> Unit = { _, _ -> }) {
    // State and controller are remembered outside the key block, so a refreshKey change rebuilds
    // the content but keeps this same state and controller.
    val state = remember { ShareShopPosterState() }
    val controller = remember { ShareShopPosterController() }
    val scope = rememberCoroutineScope()
    // Recreate the whole content whenever the state asks for a refresh.
    key(state.refreshKey) {
        // Each handler is wrapped in remember so its identity stays the same across recompositions
        // and changes only when one of its listed keys changes. Typed introduce text is cut to its
        // first 2000 characters, so pasting 2500 keeps only 2000. Market actions are shown only
        // when the current shop is not a market shop.
        ShareShopPosterContent(
            state = state,
            modifier = modifier,
            showMarketActions = !state.currentShop.isMarketShop(),
            onIntroduceChange = remember { { state.introduce = it.take(2000) } },
            onType = remember(controller) { ::onType },
            onPosterClick = remember(scope, shop, tabShop, id54, controller, closeAction) { ::onPosterClick },
            onPosterLongClick = remember(scope, shop, controller) { ::onPosterLongClick },
            onTakePoster = remember(shop, closeAction) { ::onTakePoster },
            onPrice = remember(scope, shop, tabShop) { ::onPrice },
            onShop = remember(shop, closeAction) { ::onShop },
            onSetIntroduce = remember(scope, shop) { { index -> scope.launch { state.loadIntroduce(shop, index) } } },
            onModifyIntroduce = remember(closeAction, shop) { ::onModifyIntroduce },
            onChangeIntroduce = remember { ::onChangeIntroduce },
            onCopyIntroduce = remember { { copyIntroduce(true) } },
        )
    }
}

@Composable
private fun ShareShopPosterContent(
    state: ShareShopPosterState,
    modifier: Modifier,
    showMarketActions: Boolean,
    onIntroduceChange: (String) -> Unit,
    onType: (Int) -> Unit,
    onPosterClick: (Int, Int) -> Unit,
    onPosterLongClick: (Int, Int) -> Unit,
    onTakePoster: () -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onChangeIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
) {
    // Content scrolls vertically as one column, and the children appear top to bottom in the order
    // they are called here.
    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PosterStrip(state, onPosterClick, onPosterLongClick, onTakePoster)
        PosterTypes(state.categories, state.typeIndex, onType)
        PosterTopActions(showMarketActions, onPrice, onShop)
        PosterIntroducePanel(state.introduce, onIntroduceChange, onSetIntroduce, onModifyIntroduce, onChangeIntroduce, onCopyIntroduce)
        // Leaves 100dp of empty space after the introduce panel at the end of the scrolled
        // content.
        Spacer(Modifier.height(100.dp))
    }
}
