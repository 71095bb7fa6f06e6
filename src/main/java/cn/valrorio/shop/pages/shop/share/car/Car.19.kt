package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarLinkComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPdfComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPosterComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPricetagComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarVideoComponent
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope

// Draws the preview for the selected share tab (pricetag, poster, pdf, link or video)
// and wires up its callbacks.
@Composable
fun shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385(
    selectedTab: ShareCarTab,
    pageData: ShareCarPageData,
    titleInputState: MutableState<String>,
    titleState: MutableState<String>,
    noteInputState: MutableState<String>,
    noteState: MutableState<String>,
    shareKey: String,
    selectedIndex: MutableIntState,
    pageIndex: MutableIntState,
    pageState: MutableState<Any?>,
    scope: CoroutineScope,
    sharePriceIndex: MutableIntState,
    stylePageIndex: MutableIntState,
    priceTagPageIndex: MutableIntState,
    videoPageIndex: MutableIntState,
    examplePageIndex: MutableIntState,
    showShoufuState: MutableState<Boolean>,
    showImgState: MutableState<Boolean>,
    showExampleState: MutableState<Boolean>,
    showCustomTextState: MutableState<String>,
    showCustomTextEnabledState: MutableState<Boolean>,
    posterPreviewItemsState: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagPreviewItemsState: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoPreviewItemsState: MutableState<List<ShareCarVideoPreviewItem>>,
    posterSelectedStyleState: MutableState<Any?>,
    posterShoufuState: MutableState<Any?>,
    videoShoufuState: MutableState<Any?>,
    shortLinkShoufuState: MutableState<Any?>,
    onAction: (Any?, Any?) -> Unit,
    car: ShareCarSourceCar,
    shareOptionsState: MutableState<Any?>,
    currentPosterPreviewItem: ShareCarPosterPreviewItem?,
    currentPosterMappedData: ShareCarMappedData,
    posterStyleList: List<Any?>,
    shopCard: ShareCarSourceShop,
    pricetagShareKey: String,
    sharePageData: ShareCarPageData,
    isLoggedIn: Boolean,
    storage: StorageUtil,
    currentPricetagMappedData: ShareCarMappedData,
    currentShopList: List<Any?>,
    currentPricetagPreviewItem: ShareCarPricetagPreviewItem?,
    currentVideoMappedData: ShareCarMappedData,
    showImportState: MutableState<Any?>,
    showImportDialogState: MutableState<Any?>,
    configTipShowState: MutableState<Any?>,
    selectedTemplateState: MutableState<Any?>,
    selectedTemplatePriceIdState: MutableState<Any?>,
    bizTypeListState: MutableState<Any?>,
    configTypeListState: MutableState<Any?>,
    shareExtraState: MutableState<Any?>,
    customTextEditingState: MutableState<Boolean>
) {
    // This is always false. It is the fallback for the custom-text flag and the poster config flag
    // when there is no current item, so those act like the other flags that fall back to a literal
    // false.
    val isEmpty = false
    val tabKey = selectedTab.key
    // Only these five keys draw anything. Any other tab key matches no branch, so the area stays
    // empty and no callbacks are built.
    when (tabKey) {
        "pricetag" -> {
            val addData = shopShareCarPageLambda52(pricetagPreviewItemsState)
            // Each tab reads its own page-index state (pricetag, poster style, video), and no
            // branch here writes another tab's index.
            val i = shopShareCarPageLambda27(priceTagPageIndex)
            // Each flag comes from the current pricetag item. When there is no item, all of them
            // are false, which previews the pricetag with every option off.
            val isShowShoufu = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showShoufu else false
            val isShowImg = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showImg else false
            val isShowExample = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showConfig else false
            // With no current pricetag item this is false, so the component gets a disabled
            // custom-text toggle.
            val isShowCustomTextEnabled = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showCustomText else isEmpty
            // Unlike the flags above, this is read from customTextEditingState and not from the
            // preview item. A null item still leaves it driven by that state.
            val isShowCustomText = shopShareCarPageLambda100(customTextEditingState)
            // A missing item and an item with a null customText both end up as "" below, so the
            // component never receives null.
            val customText = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.customText else null
            val customText1 = customText ?: ""
            // Every tab takes its note or subtitle from the same noteState. Editing the note in
            // one tab changes what the other tabs show.
            val callback = shopShareCarPageLambda61(noteState)

            // The page index chosen in the pager arrives as the last argument. All other arguments
            // are positional and must stay in the order the callee declares.
            val callback2 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda311Lambda310(sharePageData, currentShopList, currentPricetagMappedData, car, pageData, isLoggedIn, posterStyleList, storage, pricetagPreviewItemsState, priceTagPageIndex, customTextEditingState, stylePageIndex, selectedTemplateState, showImportDialogState, onAction, sharePriceIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState, it)
            }
            // Prev and next get identical arguments, including pricetagShareKey and the coroutine
            // scope. Only the callee tells them apart.
            val callback3 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda313Lambda312(pricetagShareKey, scope, pricetagPreviewItemsState, priceTagPageIndex, car, pageData, selectedTemplateState, selectedIndex)
            }
            val callback4 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda315Lambda314(pricetagShareKey, scope, pricetagPreviewItemsState, priceTagPageIndex, car, pageData, selectedTemplateState, selectedIndex)
            }
            val callback5 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda317Lambda316(currentPricetagPreviewItem, pageData, storage, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback6 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda319Lambda318(currentPricetagPreviewItem, car, posterStyleList, storage, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback7 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda321Lambda320(customTextEditingState)
            }
            val callback8 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda324Lambda323(pricetagPreviewItemsState, priceTagPageIndex, it)
            }
            val callback9 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda326Lambda325(currentPricetagPreviewItem, storage, pageData, posterStyleList, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback10 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda328Lambda327()
            }
            val callback11 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda330Lambda329(noteInputState, noteState, it)
            }
            val callback12 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda332Lambda331(scope, pageData, noteState, noteInputState)
            }
            val callback13 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda334Lambda333(scope, pageData, noteState, noteInputState)
            }
            val callback14 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda336Lambda335(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback15 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda338Lambda337(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback16 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda340Lambda339(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            val callback17 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda342Lambda341(noteState)
            }
            // The pricetag and poster branches pass different fixed snapshot node keys. Keep each
            // key unique per tab so each preview node can be told apart.
            ShareCarPricetagComponent(pricetagList = addData, mappedData = currentPricetagMappedData, shopCard = currentShopList, currentIndex = i, snapshotNodeKey = "share_car_pricetag_snapshot_node", showShoufu = isShowShoufu, showImg = isShowImg, showExample = isShowExample, showCustomTextEnabled = isShowCustomTextEnabled, showCustomText = isShowCustomText, customText = customText1, note = callback, onPageSelected = callback2, onPrevClick = callback3, onNextClick = callback4, onShoufuChange = callback5, onImgChange = callback6, onCustomTextChange = callback7, onCustomTextClick = callback8, onUseDefaultNote = callback9, onCustomNoteChange = callback10, onSaveCustomNote = callback11, onResetCustomNote = callback12, onSelectTemplate = callback13, onTemplatePriceSelect = callback14, onConfigChange = callback15, onShowExampleChange = callback16, onNoteChange = callback17)
        }
        "poster" -> {
            // The poster style pages come from posterPreviewItemsState and the current page from
            // stylePageIndex. The two must be read together for the index to match the list.
            val invoke = shopShareCarPageLambda48(posterPreviewItemsState)
            val i1 = shopShareCarPageLambda24(stylePageIndex)
            val isShowShoufu1 = if (currentPosterPreviewItem != null) currentPosterPreviewItem.showShoufu else false
            // With no current poster item, the config toggle falls back to isEmpty, which is
            // false.
            val isShowExample1 = if (currentPosterPreviewItem != null) currentPosterPreviewItem.showConfig else isEmpty
            val brand = car.carType
            // isBlank treats "" and whitespace-only strings such as "  " as blank. Both get the
            // fixed fallback label instead of an empty brand title.
            val text = if (brand.isBlank()) "私家车" else brand
            val callback18 = shopShareCarPageLambda61(noteState)
            // The poster is marked sold out exactly when the page data says the car is not in
            // stock.
            val soldOut = !pageData.isStock

            val callback19 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda283Lambda282(sharePageData, car, pageData, isLoggedIn, storage, posterPreviewItemsState, stylePageIndex, shareKey, pricetagShareKey, posterSelectedStyleState, posterShoufuState, posterStyleList, shopCard, showExampleState, showImgState, priceTagPageIndex, selectedTemplateState, showImportDialogState, onAction, sharePriceIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, showShoufuState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, pricetagPreviewItemsState, videoPreviewItemsState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState, it)
            }
            val callback20 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda285Lambda284(stylePageIndex, it)
            }
            // The poster prev and next callbacks use shareKey, while the pricetag ones use
            // pricetagShareKey. Swapping the keys would share the other tab's content.
            val callback21 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda287Lambda286(shareKey, scope, posterPreviewItemsState, stylePageIndex, car, pageData, selectedTemplateState)
            }
            val callback22 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda289Lambda288(shareKey, scope, posterPreviewItemsState, stylePageIndex, car, pageData, selectedTemplateState)
            }
            val callback23 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda291Lambda290(storage, posterSelectedStyleState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback24 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda293Lambda292(car, storage, posterShoufuState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback25 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda295Lambda294(storage, posterPreviewItemsState, stylePageIndex, pageData, posterSelectedStyleState, posterShoufuState, showImportDialogState, onAction, sharePriceIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, pricetagPreviewItemsState, videoPreviewItemsState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback26 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda297Lambda296(noteInputState, noteState, it)
            }
            val callback27 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda299Lambda298(scope, pageData, noteState, noteInputState)
            }
            val callback28 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda301Lambda300(scope, pageData, noteState, noteInputState)
            }
            val callback29 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda303Lambda302(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback30 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda305Lambda304(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback31 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda307Lambda306(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            val callback32 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda309Lambda308(noteState)
            }
            ShareCarPosterComponent(stylePageList = invoke, currentIndex = i1, mappedData = currentPosterMappedData, snapshotNodeKey = "share_car_poster_snapshot_node", showShoufu = isShowShoufu1, showConfig = isShowExample1, brandTitle = text, note = callback18, soldOut = soldOut, onPageSelected = callback19, onShoufuChange = callback20, onImgChange = callback21, onShowShoufuChange = callback22, onShowImgChange = callback23, onConfigChange = callback24, onShowConfigChange = callback25, onPagerScrollInProgressChange = callback26, onNoteChange = callback27, onSaveCustomNote = callback28, onUseDefaultNote = callback29, onResetCustomNote = callback30, onImgNoteChange = callback31, onTemplateClick = callback32)
        }
        "pdf" -> {
            // The PDF preview and the link preview both take their image from pageData.carImage,
            // not from a preview item. Both show the car image no matter which style page is
            // selected.
            val carImg = pageData.carImage
            // The PDF main title and the link title read the same titleState. A title edited in
            // one tab appears in the other.
            val mainTitle = shopShareCarPageLambda58(titleState)
            val subTitle = shopShareCarPageLambda61(noteState)
            val callback33 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda344Lambda343(titleInputState, titleState, it)
            }
            val callback34 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda346Lambda345(noteInputState, noteState, it)
            }
            val callback35 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda348Lambda347(titleInputState, titleState)
            }
            val callback36 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda350Lambda349(scope, pageData, noteState, noteInputState)
            }
            val callback37 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda352Lambda351(scope, pageData, noteState, noteInputState)
            }
            val callback38 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda354Lambda353(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback39 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda356Lambda355(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback40 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda358Lambda357(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            val callback41 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda360Lambda359(noteState)
            }
            // The PDF preview has no pager and no snapshot key. It renders only the image, the two
            // titles and their edit callbacks.
            ShareCarPdfComponent(carImg = carImg, mainTitle = mainTitle, subTitle = subTitle, onMainTitleChange = callback33, onSubTitleChange = callback34, onResetMainTitle = callback35, onUseDefaultSubTitle = callback36, onResetSubTitle = callback37, onConfigChange = callback38, onShowConfigChange = callback39, onShowExampleChange = callback40, onNoteChange = callback41)
        }
        "link" -> {
            val imageUrl = pageData.carImage
            val title = shopShareCarPageLambda58(titleState)
            val description = shopShareCarPageLambda61(noteState)
            // Text edits go to both the input state and the committed state. Passing only one of
            // them would let the field and the preview disagree.
            val onTitleChange = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda262Lambda261(titleInputState, titleState, it)
            }
            val onDescriptionChange = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda264Lambda263(noteInputState, noteState, it)
            }
            // This is the only callback that gets pageIndex and pageState. Restoring the default
            // link title therefore works from the page's own index and state rather than from
            // titleInputState.
            val onUseDefaultTitle = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda266Lambda265(shareKey, selectedIndex, pageIndex, pageState)
            }
            // Resetting the title gets both the input and the committed title state, so the two
            // can be written together.
            val onResetTitle = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda268Lambda267(titleInputState, titleState)
            }
            // The default and reset description callbacks get the coroutine scope. Any work they
            // launch is tied to that scope rather than to this composition pass.
            val onUseDefaultDescription = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda270Lambda269(scope, pageData, noteState, noteInputState)
            }
            val onResetDescription = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda272Lambda271(scope, pageData, noteState, noteInputState)
            }
            val onBasicInfoChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda274Lambda273(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val onSellingPointChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda276Lambda275(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val onEquipmentChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda278Lambda277(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            val onNoteChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda280Lambda279(noteState)
            }
            // The link preview passes the image, title and description straight through. Its title
            // and description callbacks share their states with the PDF tab.
            ShareCarLinkComponent(imgUrl = imageUrl, titleText = title, descriptionText = description, onTitleChange = onTitleChange, onDescriptionChange = onDescriptionChange, onUseDefaultTitle = onUseDefaultTitle, onResetTitle = onResetTitle, onUseDefaultDescription = onUseDefaultDescription, onResetDescription = onResetDescription, onBasicInfoChange = onBasicInfoChange, onSellingPointChange = onSellingPointChange, onEquipmentChange = onEquipmentChange, onNoteChange = onNoteChange)
        }
        "video" -> {
            // The video list and its index are read from their own states, separate from the
            // poster and pricetag lists.
            val addData1 = shopShareCarPageLambda31(videoPreviewItemsState)
            val i2 = shopShareCarPageLambda37(videoPageIndex)
            val callback42 = shopShareCarPageLambda61(noteState)

            // Selecting a video page hands over the chosen index together with
            // currentVideoMappedData, videoPreviewItemsState and videoPageIndex.
            val callback43 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda362Lambda361(currentVideoMappedData, car, pageData, storage, videoPreviewItemsState, videoPageIndex, selectedTemplatePriceIdState, bizTypeListState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, configTypeListState, shareExtraState, it)
            }
            // The video copy action is the only place showImportState is passed. It is also the
            // only video callback that gets shareKey and selectedIndex.
            val callback44 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda364Lambda363(shareKey, scope, selectedIndex, car, pageData, selectedTemplateState, showImportState)
            }
            val callback45 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda366Lambda365(storage, selectedTemplatePriceIdState, bizTypeListState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, configTypeListState, shareExtraState)
            }
            val callback46 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda368Lambda367(storage, videoShoufuState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // This callback takes the shared page states in a different positional order than its
            // siblings, with onAction placed near the end. Match the callee's parameter list, not
            // the neighbouring calls.
            val callback47 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda370Lambda369(showImportDialogState, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, onAction, configTypeListState, shareExtraState)
            }
            val callback48 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda372Lambda371(noteInputState, noteState, it)
            }
            val callback49 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda374Lambda373(scope, pageData, noteState, noteInputState)
            }
            val callback50 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda376Lambda375(scope, pageData, noteState, noteInputState)
            }
            val callback51 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda378Lambda377(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback52 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda380Lambda379(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            val callback53 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda382Lambda381(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            val callback54 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda384Lambda383(noteState)
            }
            // The note value passed in comes from the same noteState reader used by the pricetag
            // and poster branches.
            ShareCarVideoComponent(videoPreviewList = addData1, mappedData = currentVideoMappedData, currentIndex = i2, note = callback42, onPageSelected = callback43, onCopyClick = callback44, onShoufuChange = callback45, onHasCarSourceChange = callback46, onHasShortLinkChange = callback47, onCustomTextChange = callback48, onCustomTextEnabledChange = callback49, onVideoShoufuChange = callback50, onImgChange = callback51, onConfigChange = callback52, onShowConfigChange = callback53, onNoteChange = callback54)
        }
    }
}
