package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont

// ShareShopPosterComponent restores cached poster state, wires the side effects
// that reload and batch posters, and renders the poster content.
@Composable
fun ShareShopPosterComponent(
    controller: ShareShopPosterController = ShareShopPosterController(),
    shop: Shop? = null,
    showLang: Boolean = false,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",
    refreshTick: Int = 0,
    skipInitialReload: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only when the caller asks to skip the first reload and the controller already holds
    // cached posters. It is remembered once, so later changes to skipInitialReload have no effect.
    var restoringFromCache by remember {
        mutableStateOf(skipInitialReload && controller.cachedInitialized)
    }
    val state = remember {
        ShareShopPosterState().apply {
            initialized = controller.cachedInitialized
            categories = controller.cachedCategories
            typeIndex = controller.cachedTypeIndex
            selectedIndex = controller.cachedSelectedIndex
            // With cached lists of 4 and 9 posters, the first batch is 13, capped to 10. With
            // nothing cached, the state's default is kept.
            if (categories.isNotEmpty()) {
                // The first render batch holds at most 10 posters.
                posterBatchRenderCount = categories.sumOf { it.list.size }
                    .coerceAtMost(10)
            }
        }
    }
    val storeId = shop?.storeId

    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        posterSessionEffect(
            controller = controller,
            scope = scope,
            shop = shop,
            state = state,
            context = context,
            shareName = shareName,
            effect = this,
        )
    }

    DisposableEffect(state.categories, showLang, storeId) {
        restoreCacheEffect(
            state = state,
            scope = scope,
            controller = controller,
            shop = shop,
            shareName = shareName,
            showLang = showLang,
            effect = this,
        )
    }

    // Keyed on Unit, so this runs once and keeps the shop and shareName of the first composition.
    DisposableEffect(Unit) {
        saveCacheEffect(
            scope = scope,
            state = state,
            shop = shop,
            controller = controller,
            context = context,
            shareName = shareName,
            effect = this,
        )
    }

    LaunchedEffect(storeId, refreshTick, shareLanguageCode) {
        if (restoringFromCache) {
            refreshFromState(controller, scope, state, context, shop, shareName)
            // The flag is cleared only once a shop with a positive storeId is present. Until then,
            // each change of storeId, refreshTick or language refreshes from state again instead
            // of reloading.
            if ((shop?.storeId ?: 0) > 0) {
                restoringFromCache = false
            }
            return@LaunchedEffect
        }
        reload(
            shop = shop,
            state = state,
            controller = controller,
            context = context,
            shareName = shareName,
            scope = scope,
        )
    }

    // Runs once: if restored posters exceed the first batch, the remaining batches are scheduled.
    LaunchedEffect(Unit) {
        if (state.categories.isNotEmpty() && state.posterBatchRenderCount < countPosterItems(state)) {
            scheduleNextPosterBatch(state, scope)
        }
    }

    ProvideShareTemplateFont {
        ShareShopPosterContent(
            state = state,
            modifier = modifier,
            controller = controller,
            scope = scope,
            shop = shop,
            shareName = shareName,
            showLang = showLang,
            onNavigate = onNavigate,
        )
    }
}
