package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.launch

// Wires the shop's effects, navigation and action callbacks and passes them to the content.
@Composable
fun ShareShopLinkComponent(
    controller: ShareShopLinkController = ShareShopLinkController(),
    shop: Shop? = null,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val state = remember { ShareShopLinkState() }

    // Keyed on every captured value, so the controller's actions are re-registered whenever one
    // changes and never call into stale arguments.
    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        controller.setActions(
            reload = { scope.launch { reload(shop, state, shareLanguageCode) } },
            setShareName = { shareName ->
                state.shareName = shareName
                updateDefaultShopTitleIfNeeded(state, shareLanguageCode)
            },
            setShareLanguageCode = { languageCode ->
                state.shareLanguageCode = languageCode
                updateDefaultShopTitleIfNeeded(state, languageCode)
            }
        )
        // No-op actions stop the controller from launching into this scope or writing this state
        // once it leaves the composition.
        onDispose { controller.setActions(reload = {}, setShareName = {}, setShareLanguageCode = {}) }
    }

    // Runs on first composition and again only when the store id changes, not when other shop
    // fields change.
    LaunchedEffect(shop?.storeId) {
        reload(shop, state, shareLanguageCode)
    }

    LaunchedEffect(shareLanguageCode) {
        updateDefaultShopTitleIfNeeded(state, shareLanguageCode)
    }

    ShareShopLinkContent(
        state = state,
        modifier = modifier,
        onShareNameChanged = { state.shareName = it },
        onShareLanguageChanged = { state.shareLanguageCode = it },
        onSaveShop = { _ ->
            scope.launch {
                // The error is cleared before the reload so a message from an earlier attempt is
                // not shown during the save.
                state.saving = true
                state.errorMessage = null
                reload(shop, state, shareLanguageCode)
                state.saving = false
            }
        },
        onIntroduceModify = { targetIndex -> modifyIntroduce(onNavigate, state, shop, targetIndex) },
        onPriceClick = { onPrice(state) },
        onOpenShop = {
            scope.launch {
                // Without a shop, the tap does nothing.
                if (shop != null) {
                    onNavigate(
                        "ImagePreview",
                        mapOf(
                            "url" to state.shopQrcode,
                            "save_btn" to "1",
                            "scan_btn" to "1",
                            "source" to "CarShopQrcode"
                        )
                    )
                }
            }
        },
        onIntroduceClick = { onIntroduce(state) },
        onReset = { state.openedDialog = null }
    )
}
