package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

private const val DEFAULT_POSTER_PREVIEW_HEIGHT = 220
private const val POSTER_SELECTED_TOP_SPACE = 12
private const val POSTER_LIST_HEIGHT = 238

// Share-car poster page: reads its inputs from a map, keeps the selected index and the
// introduce text in state, and hands everything to the poster component.
@Composable
fun ShopShareCarComponentsPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val fallbackItems = remember(params["items"]) {
        asPosterItems(params["items"])
    }
    // Re-created when the passed index or the item list changes. Without a selectedIndex, the
    // first item's id is used, or 0 when the list is empty.
    val selectedPosterIndex = remember(params["selectedIndex"], fallbackItems) {
        mutableIntStateOf(asInt(params["selectedIndex"], fallbackItems.firstOrNull()?.id ?: 0))
    }
    // Keyed on the whole params map, so any new map resets the text to the passed-in value and
    // drops local edits.
    val introduceText = remember(params) {
        mutableStateOf(asString(params["introduceText"]))
    }

    // A missing or non-function entry becomes null and its callback is skipped. Parameter types
    // are erased, so the cast checks only that the value takes one argument.
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    val onItemClick = params["onItemClick"] as? ((Int) -> Unit)
    val onItemSelect = params["onItemSelect"] as? ((Int) -> Unit)

    // Local state is updated before the caller's callback runs, so the selection and text change
    // even without a callback.
    ShareCarPosterComponent(
        items = fallbackItems,
        selectedIndex = selectedPosterIndex.intValue,
        renderData = asShareCarMappedData(params["renderData"]),
        exportNodeId = asString(params["exportNodeId"]),
        showShoufuButton = asBoolean(params["showShoufuButton"], false),
        showConfigButton = asBoolean(params["showConfigButton"], true),
        carType = asString(params["carType"], "私家车"),
        introduceText = introduceText.value,
        isSold = asBoolean(params["isSold"], false),
        onItemClick = { index ->
            updateSelectedIndex(selectedPosterIndex, index)
            onItemClick?.invoke(index)
        },
        onItemSelect = { index ->
            updateSelectedIndex(selectedPosterIndex, index)
            onItemSelect?.invoke(index)
        },
        onFuzzyPriceClick = asPosterClickAction(params["onFuzzyPriceClick"]),
        onShowDownPaymentClick = asPosterClickAction(params["onShowDownPaymentClick"]),
        onReplaceImageClick = asPosterClickAction(params["onReplaceImageClick"]),
        onReplaceConfigClick = asPosterClickAction(params["onReplaceConfigClick"]),
        onBatchDownloadClick = asPosterClickAction(params["onBatchDownloadClick"]),
        onIntroduceTextChange = { value ->
            updateIntroduceText(introduceText, value)
            onIntroduceTextChange?.invoke(value)
        },
        onCustomFrontClick = asPosterClickAction(params["onCustomFrontClick"]),
        onCustomTailClick = asPosterClickAction(params["onCustomTailClick"]),
        onCustomFrontLongPress = asPosterClickAction(params["onCustomFrontLongPress"]),
        onCustomTailLongPress = asPosterClickAction(params["onCustomTailLongPress"]),
        onSwitchIntroduceClick = asPosterClickAction(params["onSwitchIntroduceClick"]),
        onCopyIntroduceClick = asPosterClickAction(params["onCopyIntroduceClick"]),
    )
}
