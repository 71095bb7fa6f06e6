package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData

// Share car pricetag composable: lays out the pricetag preview, keeps the selected item in view
// and forwards its callbacks to the content.
@Composable
fun ShareCarPricetagComponent(
    items: List<ShareCarPricetagPreviewItem> = emptyList(),
    renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    perItemRenderDataList: List<ShareCarMappedData> = emptyList(),
    selectedIndex: Int = 0,
    exportNodeId: String = "",
    showShoufuButton: Boolean = false,
    showImageButton: Boolean = false,
    showConfigButton: Boolean = false,
    showCustomTextButton: Boolean = false,
    showCustomInput: Boolean = false,
    customText: String = "",
    introduceText: String = "",
    modifier: Modifier = Modifier,
    onItemClick: (Int) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onShowDownPaymentClick: () -> Unit = {},
    onReplaceImageClick: () -> Unit = {},
    onReplaceConfigClick: () -> Unit = {},
    onCustomTextClick: () -> Unit = {},
    onCustomTextChange: (String) -> Unit = {},
    onBatchDownloadClick: () -> Unit = {},
    onDesignClick: () -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {},
) {
    // Remembered across recompositions, so the user's scroll position survives until the effect
    // below moves it.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 0, initialFirstVisibleItemScrollOffset = 0)
    val safeSelectedIndex = selectedIndex.coerceInItems(items)
    // Keyed on the checked index rather than the raw selectedIndex, so a new selectedIndex that
    // yields the same safeSelectedIndex does not scroll again. A change in either key cancels any
    // scroll still animating and starts a new one.
    LaunchedEffect(items, safeSelectedIndex) {
        // Needed because indexing an empty list throws, whatever index safeSelectedIndex holds.
        if (items.isNotEmpty()) {
            // Worked example: selecting index 3 with designHeight 600 (or 0) scrolls to index 2,
            // with 400 it scrolls to 3; index 0 always stays at 0.
            val tallItem = items[safeSelectedIndex]
            // Short items scroll to themselves; others scroll to the previous item so the neighbour stays visible
            val targetIndex = if (tallItem.designHeight in 1..549) safeSelectedIndex else (safeSelectedIndex - 1).coerceAtLeast(0)
            // Suspends until the animation ends.
            listState.animateScrollToItem(targetIndex)
        }
    }
    // The content is wrapped so the template font reaches everything it renders.
    ProvideShareTemplateFont {
        ShareCarPricetagComponentContent(
            modifier = modifier,
            showCustomInput = showCustomInput,
            customText = customText,
            onCustomTextChange = onCustomTextChange,
            onCustomTextClick = onCustomTextClick,
            items = items,
            listState = listState,
            renderData = renderData,
            perItemRenderDataList = perItemRenderDataList,
            safeSelectedIndex = safeSelectedIndex,
            exportNodeId = exportNodeId,
            onItemClick = onItemClick,
            onFuzzyPriceClick = onFuzzyPriceClick,
            showShoufuButton = showShoufuButton,
            onShowDownPaymentClick = onShowDownPaymentClick,
            showImageButton = showImageButton,
            onReplaceImageClick = onReplaceImageClick,
            showConfigButton = showConfigButton,
            onReplaceConfigClick = onReplaceConfigClick,
            showCustomTextButton = showCustomTextButton,
            onBatchDownloadClick = onBatchDownloadClick,
            onDesignClick = onDesignClick,
            introduceText = introduceText,
            onIntroduceTextChange = onIntroduceTextChange,
            onCustomFrontClick = onCustomFrontClick,
            onCustomFrontLongPress = onCustomFrontLongPress,
            onCustomTailClick = onCustomTailClick,
            onCustomTailLongPress = onCustomTailLongPress,
            onSwitchIntroduceClick = onSwitchIntroduceClick,
            onCopyIntroduceClick = onCopyIntroduceClick
        )
    }
}
