package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.valrorio.shop.services.ShareCarMappedData

private const val DEFAULT_PRICETAG_PREVIEW_HEIGHT = 220

private const val PRICETAG_ITEM_SPACING = 15

private const val PRICETAG_LIST_HEIGHT = 238

private const val PRICETAG_PREVIEW_TOP = 12f

private const val PRICETAG_SELECTED_FRAME_TOP = 12f

private const val PRICETAG_SELECTED_BORDER_WIDTH = 5f

private const val PRICETAG_LIST_START_PADDING = 30

/**
 * 参数说明
 *
 * - `items`: 价签预览项。
 * - `renderData`: 主预览渲染数据。
 * - `selectedIndex`: 当前选中项下标，默认 `0`。
 * - `perItemRenderDataList`: 每个价签项独立生成预览图时使用的数据列表。
 * - `exportNodeId`: 主预览区域导出使用的节点标识。
 * - `customText`: 自定义文案输入框展示内容。
 * - `introduceText`: 批量简介项使用的介绍文本。
 * - `showShoufuButton`: 是否显示“模糊价格”入口按钮，默认 `false`。
 * - `showImageButton`: 是否显示“换图”按钮，默认 `false`。
 * - `showConfigButton`: 是否显示“配置”按钮，默认 `false`。
 * - `showCustomTextButton`: 是否显示“自定义文字”按钮，默认 `false`。
 * - `showCustomInput`: 是否显示自定义文案输入框，默认 `false`。
 * - `onItemClick`: 点击价签项时的回调，参数为点击的下标。
 * - `onFuzzyPriceClick`: 点击“模糊价格”按钮时的回调。
 * - `onShowDownPaymentClick`: 点击“相关参数”按钮时的回调。
 * - `onReplaceImageClick`: 点击“换图”按钮时的回调。
 * - `onReplaceConfigClick`: 点击“配置”按钮时的回调。
 * - `onCustomTextClick`: 点击“自定义文字”按钮时的回调。
 * - `onCustomTextChange`: 自定义文案内容变化时的回调。
 * - `onBatchDownloadClick`: 点击“批量下载”按钮时的回调。
 * - `onDesignClick`: 点击“设计”按钮时的回调。
 *
 * 高级参数说明
 *
 * - `onIntroduceTextChange`: 批量简介框内容变化时的回调。
 * - `onCustomFrontClick`: 点击“字段标题”按钮时的回调。
 * - `onCustomTailClick`: 点击“字段后缀”按钮时的回调。
 * - `onCustomFrontLongPress`: 长按“字段标题”按钮时的回调。
 * - `onCustomTailLongPress`: 长按“字段后缀”按钮时的回调。
 * - `onSwitchIntroduceClick`: 点击“切换简介”标签时的回调。
 * - `onCopyIntroduceClick`: 点击“复制简介”标签时的回调。
 */
@Composable
fun ShopShareCarComponentsPricetagPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val items = remember(params["items"]) { params["items"].asPricetagItems() }
    // Rebuilt whenever the incoming index or the item list changes, so a new parent value replaces
    // a local selection; otherwise a tapped selection survives recomposition.
    val selectedIndex = remember(params["selectedIndex"], items) { mutableIntStateOf(params["selectedIndex"].asInt(0).coerceInItems(items)) }
    // Keyed on the whole params map, so a change to any entry, not just customText, drops locally
    // typed text and reloads it from params.
    val customText = remember(params) { mutableStateOf(params["customText"].asString()) }
    val introduceText = remember(params) { mutableStateOf(params["introduceText"].asString()) }
    // Generic types are erased, so this cast only checks for a one-argument function; a value of
    // any other kind becomes null and taps then only move the local selection.
    val onItemClick = params["onItemClick"] as? ((Int) -> Unit)
    val onCustomTextChange = params["onCustomTextChange"] as? ((String) -> Unit)
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    val renderData = params["renderData"].asShareCarMappedData()
    val perItemRenderDataList = params["perItemRenderDataList"].asShareCarMappedDataList()
    // Reading intValue here ties recomposition to selection changes, so the component receives the
    // new index after a tap.
    val selectedIndexState = selectedIndex.intValue
    val exportNodeId = params["exportNodeId"].asString()
    val showShoufuButton = params["showShoufuButton"].asBoolean()
    val showImageButton = params["showImageButton"].asBoolean()
    val showConfigButton = params["showConfigButton"].asBoolean()
    val showCustomTextButton = params["showCustomTextButton"].asBoolean()
    val showCustomInput = params["showCustomInput"].asBoolean()
    val customTextState = customText.value
    val introduceTextState = introduceText.value
    val handleItemClick: (Int) -> Unit = remember(selectedIndex, items, onItemClick) {
        {
            // The local index goes through coerceInItems, but the callback below receives the raw
            // tapped index.
            selectedIndex.intValue = it.coerceInItems(items)
            onItemClick?.invoke(it)
        }
    }
    val handleFuzzyPriceClick = params["onFuzzyPriceClick"].asPricetagClickAction()
    val handleShowDownPaymentClick = params["onShowDownPaymentClick"].asPricetagClickAction()
    val handleReplaceImageClick = params["onReplaceImageClick"].asPricetagClickAction()
    val handleReplaceConfigClick = params["onReplaceConfigClick"].asPricetagClickAction()
    val handleCustomTextClick = params["onCustomTextClick"].asPricetagClickAction()
    val handleCustomTextChange: (String) -> Unit = remember(customText, onCustomTextChange) {
        {
            // Local state is written first so the field follows typing even when no change
            // callback was supplied.
            customText.value = it
            onCustomTextChange?.invoke(it)
        }
    }
    val handleBatchDownloadClick = params["onBatchDownloadClick"].asPricetagClickAction()
    val handleDesignClick = params["onDesignClick"].asPricetagClickAction()
    val handleIntroduceTextChange: (String) -> Unit = remember(introduceText, onIntroduceTextChange) {
        {
            // Same order as the custom text handler: keep the shown intro text current, then
            // notify the caller if one exists.
            introduceText.value = it
            onIntroduceTextChange?.invoke(it)
        }
    }
    ShareCarPricetagComponent(
        items = items,
        renderData = renderData,
        perPreviewRenderDataList = perItemRenderDataList,
        selectedIndex = selectedIndexState,
        exportNodeId = exportNodeId,
        showShoufuButton = showShoufuButton,
        showImageButton = showImageButton,
        showConfigButton = showConfigButton,
        showCustomTextButton = showCustomTextButton,
        showCustomInput = showCustomInput,
        customText = customTextState,
        introduceText = introduceTextState,
        onItemClick = handleItemClick,
        onFuzzyPriceClick = handleFuzzyPriceClick,
        onShowDownPaymentClick = handleShowDownPaymentClick,
        onReplaceImageClick = handleReplaceImageClick,
        onReplaceConfigClick = handleReplaceConfigClick,
        onCustomTextClick = handleCustomTextClick,
        onCustomTextChange = handleCustomTextChange,
        onBatchDownloadClick = handleBatchDownloadClick,
        onDesignClick = handleDesignClick,
        onIntroduceTextChange = handleIntroduceTextChange,
        onCustomFrontClick = params["onCustomFrontClick"].asPricetagClickAction(),
        onCustomTailClick = params["onCustomTailClick"].asPricetagClickAction(),
        onCustomFrontLongPress = params["onCustomFrontLongPress"].asPricetagClickAction(),
        onCustomTailLongPress = params["onCustomTailLongPress"].asPricetagClickAction(),
        onSwitchIntroduceClick = params["onSwitchIntroduceClick"].asPricetagClickAction(),
        onCopyIntroduceClick = params["onCopyIntroduceClick"].asPricetagClickAction()
    )
}
