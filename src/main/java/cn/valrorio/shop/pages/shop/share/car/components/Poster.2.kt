package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData

@Composable
fun ShareCarPosterComponent(
    items: List<ShareCarPosterPreviewItem> = emptyList(),
    selectedIndex: Int = 0,
    renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    exportNodeId: String = "",
    showShoufuButton: Boolean = false,
    showConfigButton: Boolean = true,
    carType: String = "私家车",
    introduceText: String = "",
    isSold: Boolean = false,
    modifier: Modifier = Modifier,
    onItemClick: (Int) -> Unit = {},
    onItemSelect: (Int) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onShowDownPaymentClick: () -> Unit = {},
    onReplaceImageClick: () -> Unit = {},
    onReplaceConfigClick: () -> Unit = {},
    onBatchDownloadClick: () -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {}
) {
    // The filter reruns only when `items` changes, so recompositions with the same list reuse the
    // filtered posters.
    val displayItems = remember(items) {
        items.filter { it.isDisplayPosterTemplate() }
    }
    val listState = rememberLazyListState()
    // Falls back to the first sold (or first) poster when the selected one is not displayed,
    // then scrolls the resolved poster into view.
    LaunchedEffect(displayItems, selectedIndex, isSold) {
        // `selectedIndex` is compared with item ids, so it holds a poster id rather than a list
        // position.
        val targetIndex = selectedIndex.takeIf { target -> displayItems.any { it.id == target } }
            ?: displayItems.firstSoldOrFirstId(isSold)
        // Reporting only on change keeps the effect from looping: once the parent passes the new
        // id back, this check fails.
        if (targetIndex != null && targetIndex != selectedIndex) {
            onItemSelect(targetIndex)
        }
        // Turns the id into a list position for scrolling; with no displayed posters nothing
        // matches and no scroll happens.
        val resolvedIndex = displayItems.indexOfFirst { it.id == (targetIndex ?: selectedIndex) }
        if (resolvedIndex >= 0) {
            listState.animateScrollToItem(resolvedIndex)
        }
    }
    ProvideShareTemplateFont {
        Column(modifier = modifier) {
            LazyRow(state = listState) {
                // Keys must be unique, so two posters sharing an id would make LazyRow throw.
                items(displayItems, key = { it.id }) { item ->
                    Box(modifier = Modifier.clickable { onItemClick(item.id) })
                }
            }
        }
    }
}
