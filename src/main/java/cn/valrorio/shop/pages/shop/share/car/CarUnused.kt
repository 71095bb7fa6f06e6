/*
 * Renders the share preview for whichever tab is selected, and turns each action in that preview
 * into a call on page-level helpers that hold the real logic. During composition the composable
 * reads display values (lists, page indexes, flags, text) from shared MutableState holders. It
 * also builds one lambda per component callback, and each lambda captures those same holders, so
 * the callbacks and the rendered values work on one set of state. A large group of factory and
 * handler functions only forwards long positional argument lists to helpers, sometimes adding a
 * fixed mode number (4 or 5), a trailing true or false, or the selected page index. A lifecycle
 * observer must be installed from a DisposableEffect; on every resume it consumes edit results and
 * may reload share statistics. Four share entry points route to the WeChat helper (twice, with a
 * false or a true flag), the mini program helper and the WxWork helper.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareLayout
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.getShareLayoutTotalHeight
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.findHostActivity
import cn.valrorio.shop.R
import cn.valrorio.shop.services.BuildPricetagItemsParams
import cn.valrorio.shop.services.BuildVideoItemsParams
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.shareCarService
import kotlinx.coroutines.delay
import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerState
import cn.valrorio.common.services.shopService
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import android.content.Context
import cn.valrorio.shop.pages.shop.share.preview.video.generateAndSaveSharePreviewVideo
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.shop.services.ShareCarService
import cn.valrorio.shop.services.ShareCarShareStats
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarLinkComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPdfComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPosterComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPricetagComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarVideoComponent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.components.ShareLayoutActionItem
import cn.valrorio.shop.services.ShareCarGetParams
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import cn.valrorio.common.models.ImageItem
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.PosterPresetTemplateData
import kotlinx.coroutines.CompletableDeferred
import cn.valrorio.shop.services.BuildPosterItemsParams
import cn.valrorio.common.models.ImageList
import cn.valrorio.shop.services.ShareCarSourceCarConfig
import cn.valrorio.shop.services.ShareCarSourceShopUinfo
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterTemplateSize
import java.util.Locale
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.models.asStringList
import cn.valrorio.shop.services.responseCode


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
    // Constant false, used as the fallback for two of the display flags when no preview item is
    // current. The pricetag branch uses it for the custom-text-enabled flag and the poster branch
    // uses it for the config flag. The other flags fall back to a literal false, so either form
    // gives the same value.
    val isEmpty = false
    // The tab key is matched against five literal strings. The when is a statement with no else
    // branch, so a key outside "pricetag", "poster", "pdf", "link" and "video" draws nothing and
    // builds no callbacks.
    val tabKey = selectedTab.key
    when (tabKey) {
        "pricetag" -> {
            // The list and the page index are read here during composition and passed down as
            // plain values. Every callback below captures the state holders themselves, so a
            // callback always works on the holder and not on a snapshot of its value.
            val addData = shopShareCarPageLambda52(pricetagPreviewItemsState)
            // The index comes from priceTagPageIndex, which is separate from stylePageIndex and
            // videoPageIndex. Each tab keeps its own pager position, so switching tabs does not
            // reset the others.
            val i = shopShareCarPageLambda27(priceTagPageIndex)
            // Each flag is taken from the current preview item. When currentPricetagPreviewItem is
            // null, every flag here is false, for example showShoufu false, showImg false and
            // showExample false, so the component draws with everything hidden.
            val isShowShoufu = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showShoufu else false
            val isShowImg = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showImg else false
            // The component's showExample argument comes from the item's showConfig field, not
            // from a field named showExample.
            val isShowExample = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showConfig else false
            // The enabled flag comes from the preview item, while the editing flag on the next
            // line comes from page-level state. The component can therefore show custom text as
            // allowed without it being in edit mode.
            val isShowCustomTextEnabled = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.showCustomText else isEmpty
            // customTextEditingState is a page-wide holder, so its value does not change when the
            // user pages to another pricetag item.
            val isShowCustomText = shopShareCarPageLambda100(customTextEditingState)
            // Two different cases lead to a null here: a missing preview item and an item whose
            // customText is null.
            val customText = if (currentPricetagPreviewItem != null) currentPricetagPreviewItem.customText else null
            // Both null cases collapse to an empty string, so the component always receives a
            // non-null text.
            val customText1 = customText ?: ""
            // The same helper, applied to noteState, supplies the note in every tab. The pdf and
            // link tabs also use it for the subtitle and the description, so all tabs show one
            // shared note value.
            val callback = shopShareCarPageLambda61(noteState)

            // Page-selection handler. It takes the new page index and forwards it, as the last
            // argument, together with the widest set of page states in this branch. The argument
            // order must match the receiving function exactly, because many neighbouring
            // parameters share a type.
            val callback2 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda311Lambda310(sharePageData, currentShopList, currentPricetagMappedData, car, pageData, isLoggedIn, posterStyleList, storage, pricetagPreviewItemsState, priceTagPageIndex, customTextEditingState, stylePageIndex, selectedTemplateState, showImportDialogState, onAction, sharePriceIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState, it)
            }
            // Wired to onPrevClick. It forwards pricetagShareKey, the scope, the list and index
            // holders, the car, the page data, the template state and selectedIndex.
            val callback3 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda313Lambda312(pricetagShareKey, scope, pricetagPreviewItemsState, priceTagPageIndex, car, pageData, selectedTemplateState, selectedIndex)
            }
            // Wired to onNextClick. It passes exactly the same eight arguments as the
            // previous-click lambda, so the two helpers differ only in what they do with those
            // arguments.
            val callback4 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda315Lambda314(pricetagShareKey, scope, pricetagPreviewItemsState, priceTagPageIndex, car, pageData, selectedTemplateState, selectedIndex)
            }
            // Wired to onShoufuChange. It captures currentPricetagPreviewItem as it was during
            // this composition. Because the lambda is rebuilt on each recomposition, the captured
            // item is always the latest composed one.
            val callback5 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda317Lambda316(currentPricetagPreviewItem, pageData, storage, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onImgChange. Like the previous handler it captures the current item, and it
            // also passes the car and posterStyleList.
            val callback6 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda319Lambda318(currentPricetagPreviewItem, car, posterStyleList, storage, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onCustomTextChange. It passes only customTextEditingState, which is the
            // holder that isShowCustomText above reads.
            val callback7 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda321Lambda320(customTextEditingState)
            }
            // Wired to onCustomTextClick. It takes a string and forwards it together with the
            // pricetag list holder and priceTagPageIndex, so the helper can tell which item the
            // text belongs to.
            val callback8 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda324Lambda323(pricetagPreviewItemsState, priceTagPageIndex, it)
            }
            // Wired to onUseDefaultNote. It captures the current item, the storage and the full
            // set of shared states.
            val callback9 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda326Lambda325(currentPricetagPreviewItem, storage, pageData, posterStyleList, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onCustomNoteChange. It captures nothing, so its result cannot depend on any
            // state of this composable.
            val callback10 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda328Lambda327()
            }
            // Wired to onSaveCustomNote. It takes the typed text and calls the handler defined
            // further down with noteInputState, noteState and that text. That handler first sets
            // its flag and then writes the text.
            val callback11 = { it: String ->
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda330Lambda329(noteInputState, noteState, it)
            }
            // Wired to onResetCustomNote. It ends in ShopShareCarPageCustomIntroduce with mode 4.
            // The handler on the next line is identical except that it passes mode 5.
            val callback12 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda332Lambda331(scope, pageData, noteState, noteInputState)
            }
            // Wired to onSelectTemplate. It takes the same four arguments as the handler above,
            // but the custom-introduce call receives 5 instead of 4.
            val callback13 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda334Lambda333(scope, pageData, noteState, noteInputState)
            }
            // Wired to onTemplatePriceSelect. It ends in ShopShareCarPageModifyIntroduce with mode
            // 4 and forwards 31 arguments by position.
            val callback14 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda336Lambda335(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onConfigChange. It is the mode 5 twin of the previous handler, with the
            // same argument list in the same order.
            val callback15 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda338Lambda337(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onShowExampleChange. It ends in switchIntroduceText with the car, the page
            // data, examplePageIndex and four text holders.
            val callback16 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda340Lambda339(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            // Wired to onNoteChange. It ends in copyIntro on noteState, with no other input.
            val callback17 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda342Lambda341(noteState)
            }
            // Every callback is bound by parameter name, so the order of this argument list does
            // not matter. What matters is which lambda goes to which name. The snapshot key is a
            // fixed literal that is different from the one the poster tab uses.
            ShareCarPricetagComponent(pricetagList = addData, mappedData = currentPricetagMappedData, shopCard = currentShopList, currentIndex = i, snapshotNodeKey = "share_car_pricetag_snapshot_node", showShoufu = isShowShoufu, showImg = isShowImg, showExample = isShowExample, showCustomTextEnabled = isShowCustomTextEnabled, showCustomText = isShowCustomText, customText = customText1, note = callback, onPageSelected = callback2, onPrevClick = callback3, onNextClick = callback4, onShoufuChange = callback5, onImgChange = callback6, onCustomTextChange = callback7, onCustomTextClick = callback8, onUseDefaultNote = callback9, onCustomNoteChange = callback10, onSaveCustomNote = callback11, onResetCustomNote = callback12, onSelectTemplate = callback13, onTemplatePriceSelect = callback14, onConfigChange = callback15, onShowExampleChange = callback16, onNoteChange = callback17)
        }
        "poster" -> {
            // The poster list and its index come from their own holders (posterPreviewItemsState
            // and stylePageIndex), separate from the pricetag ones.
            val invoke = shopShareCarPageLambda48(posterPreviewItemsState)
            // stylePageIndex is also what the poster handlers below update and pass on, so it is
            // the single source of the poster's current page.
            val i1 = shopShareCarPageLambda24(stylePageIndex)
            // When no poster item is current, both flags are false: showShoufu through a literal
            // false and showConfig through the isEmpty constant.
            val isShowShoufu1 = if (currentPosterPreviewItem != null) currentPosterPreviewItem.showShoufu else false
            val isShowExample1 = if (currentPosterPreviewItem != null) currentPosterPreviewItem.showConfig else isEmpty
            // carType is used as is for the title, with no trimming.
            val brand = car.carType
            // A car type that is empty or only whitespace falls back to the fixed title string.
            // For example, "" or "   " gives the fallback, and " X5 " is passed through with its
            // spaces.
            val text = if (brand.isBlank()) "私家车" else brand
            // This is the same shared note value that the other tabs show.
            val callback18 = shopShareCarPageLambda61(noteState)
            // The sold-out flag is the inverse of pageData.isStock. For example, isStock true
            // gives soldOut false.
            val soldOut = !pageData.isStock

            // Page-selection handler for the poster tab. It receives both shareKey and
            // pricetagShareKey and appends the selected index last. The long positional list must
            // keep this exact order.
            val callback19 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda283Lambda282(sharePageData, car, pageData, isLoggedIn, storage, posterPreviewItemsState, stylePageIndex, shareKey, pricetagShareKey, posterSelectedStyleState, posterShoufuState, posterStyleList, shopCard, showExampleState, showImgState, priceTagPageIndex, selectedTemplateState, showImportDialogState, onAction, sharePriceIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, showShoufuState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, pricetagPreviewItemsState, videoPreviewItemsState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState, it)
            }
            // Wired to onShoufuChange. It takes an Int and passes only stylePageIndex and that
            // value. This differs from the pricetag tab, where the shoufu handler passes the full
            // shared state set.
            val callback20 = { it: Int ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda285Lambda284(stylePageIndex, it)
            }
            // Wired to onImgChange. The handler on the next line receives exactly the same seven
            // arguments, and each one reaches a different helper.
            val callback21 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda287Lambda286(shareKey, scope, posterPreviewItemsState, stylePageIndex, car, pageData, selectedTemplateState)
            }
            // Wired to onShowShoufuChange. Its arguments match the image handler above one for
            // one.
            val callback22 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda289Lambda288(shareKey, scope, posterPreviewItemsState, stylePageIndex, car, pageData, selectedTemplateState)
            }
            // Wired to onShowImgChange. It forwards posterSelectedStyleState near the front of a
            // long positional list that otherwise matches the shared-state order.
            val callback23 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda291Lambda290(storage, posterSelectedStyleState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onConfigChange. It passes the car and posterShoufuState ahead of the shared
            // states.
            val callback24 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda293Lambda292(car, storage, posterShoufuState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onShowConfigChange. It passes the list and index holders, the page data and
            // the style and shoufu holders before the shared set.
            val callback25 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda295Lambda294(storage, posterPreviewItemsState, stylePageIndex, pageData, posterSelectedStyleState, posterShoufuState, showImportDialogState, onAction, sharePriceIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, pricetagPreviewItemsState, videoPreviewItemsState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onPagerScrollInProgressChange. Despite that name, this lambda takes a
            // String and forwards it with noteInputState and noteState.
            val callback26 = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda297Lambda296(noteInputState, noteState, it)
            }
            // Wired to onNoteChange. It takes the scope, the page data and the two note holders,
            // the same inputs that the pricetag custom-introduce handlers use.
            val callback27 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda299Lambda298(scope, pageData, noteState, noteInputState)
            }
            // Wired to onSaveCustomNote. Its inputs are the same as the previous handler's.
            val callback28 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda301Lambda300(scope, pageData, noteState, noteInputState)
            }
            // Wired to onUseDefaultNote. It forwards the full shared set in the standard order
            // that starts with pageData.
            val callback29 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda303Lambda302(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onResetCustomNote. It is the counterpart of the previous handler and takes
            // an identical argument list.
            val callback30 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda305Lambda304(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onImgNoteChange. It takes the same seven inputs that the
            // switchIntroduceText handlers use elsewhere.
            val callback31 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda307Lambda306(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            // Wired to onTemplateClick. It passes only noteState.
            val callback32 = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda309Lambda308(noteState)
            }
            // Binding is by name, as in the pricetag branch. The pager callbacks are wired to
            // names that differ from those in the pricetag component, so each tab's wiring must be
            // checked against its own component.
            ShareCarPosterComponent(stylePageList = invoke, currentIndex = i1, mappedData = currentPosterMappedData, snapshotNodeKey = "share_car_poster_snapshot_node", showShoufu = isShowShoufu1, showConfig = isShowExample1, brandTitle = text, note = callback18, soldOut = soldOut, onPageSelected = callback19, onShoufuChange = callback20, onImgChange = callback21, onShowShoufuChange = callback22, onShowImgChange = callback23, onConfigChange = callback24, onShowConfigChange = callback25, onPagerScrollInProgressChange = callback26, onNoteChange = callback27, onSaveCustomNote = callback28, onUseDefaultNote = callback29, onResetCustomNote = callback30, onImgNoteChange = callback31, onTemplateClick = callback32)
        }
        "pdf" -> {
            // The pdf tab shows the page's car image directly, with no preview list and no pager
            // index.
            val carImg = pageData.carImage
            // The main title is read from titleState. The pdf and link tabs are the only places in
            // this composable that read the title.
            val mainTitle = shopShareCarPageLambda58(titleState)
            // The subtitle is the same note value that the other tabs pass as note.
            val subTitle = shopShareCarPageLambda61(noteState)
            // Title edit handler. The handler it calls writes through the 92/59 helper pair, while
            // note edits use the 95/62 pair.
            val callback33 = { it: String ->
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda344Lambda343(titleInputState, titleState, it)
            }
            // Subtitle edit handler. It writes the note holders through the 95/62 pair, exactly
            // like the note handlers in the other tabs.
            val callback34 = { it: String ->
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda346Lambda345(noteInputState, noteState, it)
            }
            // Reset handler for the main title. It rewrites the current title through
            // switchPdfPrefix, whereas the car variant of this factory uses switchCarPrefix.
            val callback35 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda348Lambda347(titleInputState, titleState)
            }
            // Wired to onUseDefaultSubTitle. It ends in custom introduce with mode 4, and the
            // reset handler on the next line uses mode 5.
            val callback36 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda350Lambda349(scope, pageData, noteState, noteInputState)
            }
            // Wired to onResetSubTitle. It is the mode 5 twin of the previous handler.
            val callback37 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda352Lambda351(scope, pageData, noteState, noteInputState)
            }
            // Wired to onConfigChange. It ends in modify introduce with mode 4.
            val callback38 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda354Lambda353(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onShowConfigChange. It ends in modify introduce with mode 5 and has the
            // same 31 positional arguments.
            val callback39 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda356Lambda355(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onShowExampleChange. It ends in switchIntroduceText.
            val callback40 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda358Lambda357(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            // Wired to onNoteChange. It ends in copyIntro on noteState.
            val callback41 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda360Lambda359(noteState)
            }
            // The pdf component receives no pager, snapshot key or preview list. It gets only the
            // image, the two texts and the callbacks.
            ShareCarPdfComponent(carImg = carImg, mainTitle = mainTitle, subTitle = subTitle, onMainTitleChange = callback33, onSubTitleChange = callback34, onResetMainTitle = callback35, onUseDefaultSubTitle = callback36, onResetSubTitle = callback37, onConfigChange = callback38, onShowConfigChange = callback39, onShowExampleChange = callback40, onNoteChange = callback41)
        }
        "link" -> {
            // Like the pdf tab, the link tab uses the page's single car image rather than a
            // preview item.
            val imageUrl = pageData.carImage
            val title = shopShareCarPageLambda58(titleState)
            val description = shopShareCarPageLambda61(noteState)
            // Title edit handler for the link tab. The helper it calls receives titleInputState,
            // titleState and the new text.
            val onTitleChange = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda262Lambda261(titleInputState, titleState, it)
            }
            // Description edit handler. It forwards noteInputState, noteState and the new text.
            val onDescriptionChange = { it: String ->
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda264Lambda263(noteInputState, noteState, it)
            }
            // This is the only handler in this composable that uses pageIndex and pageState. It
            // also takes shareKey and selectedIndex.
            val onUseDefaultTitle = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda266Lambda265(shareKey, selectedIndex, pageIndex, pageState)
            }
            // Reset handler. It receives only the two title holders.
            val onResetTitle = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda268Lambda267(titleInputState, titleState)
            }
            // Wired to onUseDefaultDescription. It takes the scope, the page data and the two note
            // holders.
            val onUseDefaultDescription = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda270Lambda269(scope, pageData, noteState, noteInputState)
            }
            // Wired to onResetDescription. Its inputs are identical to the previous handler's.
            val onResetDescription = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda272Lambda271(scope, pageData, noteState, noteInputState)
            }
            // Wired to onBasicInfoChange. It forwards the full shared set in the standard order
            // that starts with pageData.
            val onBasicInfoChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda274Lambda273(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onSellingPointChange. Its argument list is identical to that of
            // onBasicInfoChange.
            val onSellingPointChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda276Lambda275(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onEquipmentChange. It takes the same seven inputs as the
            // switchIntroduceText handlers.
            val onEquipmentChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda278Lambda277(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            // Wired to onNoteChange. It passes only noteState.
            val onNoteChange = {
                shopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda280Lambda279(noteState)
            }
            // Link preview binding. All values come from the page data and the title and note
            // holders, with no preview item involved.
            ShareCarLinkComponent(imgUrl = imageUrl, titleText = title, descriptionText = description, onTitleChange = onTitleChange, onDescriptionChange = onDescriptionChange, onUseDefaultTitle = onUseDefaultTitle, onResetTitle = onResetTitle, onUseDefaultDescription = onUseDefaultDescription, onResetDescription = onResetDescription, onBasicInfoChange = onBasicInfoChange, onSellingPointChange = onSellingPointChange, onEquipmentChange = onEquipmentChange, onNoteChange = onNoteChange)
        }
        "video" -> {
            // The video list and index come from videoPreviewItemsState and videoPageIndex,
            // separate from the poster and pricetag holders.
            val addData1 = shopShareCarPageLambda31(videoPreviewItemsState)
            val i2 = shopShareCarPageLambda37(videoPageIndex)
            // The shared note value, as in the other tabs.
            val callback42 = shopShareCarPageLambda61(noteState)

            // Opens the video preview. The page index that the component reports becomes the final
            // mode argument of ShopShareCarPageOpenVideoPreview. By position,
            // showImportDialogState lands in the handler's state4 slot and onAction in its
            // function slot.
            val callback43 = { it: Int ->
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda362Lambda361(currentVideoMappedData, car, pageData, storage, videoPreviewItemsState, videoPageIndex, selectedTemplatePriceIdState, bizTypeListState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, configTypeListState, shareExtraState, it)
            }
            // This handler's parameter names do not describe what it receives. By position,
            // shareKey fills it, selectedIndex fills expanded, selectedTemplateState fills
            // videoSrcRaw and showImportState fills srtFilePath. showImportState is used nowhere
            // else in this composable.
            val callback44 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda364Lambda363(shareKey, scope, selectedIndex, car, pageData, selectedTemplateState, showImportState)
            }
            // By position, selectedTemplatePriceIdState fills videoSrc, bizTypeListState fills
            // videoSrcRaw, showImportDialogState fills srtFilePath and onAction fills function.
            // The call then ends in ShopShareCarPageOpenVideoModifyAudio.
            val callback45 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda366Lambda365(storage, selectedTemplatePriceIdState, bizTypeListState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, configTypeListState, shareExtraState)
            }
            // By position, videoShoufuState fills videoSrc, showImportDialogState fills
            // videoSrcRaw and onAction fills function. The call then ends in
            // ShopShareCarPageOpenVideoModifyImage.
            val callback46 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda368Lambda367(storage, videoShoufuState, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // This list starts with showImportDialogState and places onAction after
            // bizTypeListState, not near the front. That order matches the receiving handler's
            // parameters, where function sits between state26 and state27.
            val callback47 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda370Lambda369(showImportDialogState, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, onAction, configTypeListState, shareExtraState)
            }
            // Custom text edit handler. It writes the note holders through the same 95/62 pair
            // that other note edits use.
            val callback48 = { it: String ->
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda372Lambda371(noteInputState, noteState, it)
            }
            // Wired to onCustomTextEnabledChange. It ends in custom introduce with mode 4.
            val callback49 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda374Lambda373(scope, pageData, noteState, noteInputState)
            }
            // Wired to onVideoShoufuChange. It ends in custom introduce with mode 5.
            val callback50 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda376Lambda375(scope, pageData, noteState, noteInputState)
            }
            // Wired to onImgChange. It ends in modify introduce with mode 4.
            val callback51 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda378Lambda377(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onConfigChange. It ends in modify introduce with mode 5.
            val callback52 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda380Lambda379(pageData, showImportDialogState, onAction, sharePriceIndex, stylePageIndex, priceTagPageIndex, videoPageIndex, examplePageIndex, titleState, noteState, configTipShowState, selectedTemplateState, showShoufuState, showImgState, showExampleState, titleInputState, noteInputState, showCustomTextState, showCustomTextEnabledState, selectedIndex, posterPreviewItemsState, pricetagPreviewItemsState, videoPreviewItemsState, posterSelectedStyleState, posterShoufuState, videoShoufuState, shortLinkShoufuState, selectedTemplatePriceIdState, bizTypeListState, configTypeListState, shareExtraState)
            }
            // Wired to onShowConfigChange. It ends in switchIntroduceText.
            val callback53 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda382Lambda381(car, pageData, examplePageIndex, noteInputState, showImgState, shareOptionsState, noteState)
            }
            // Wired to onNoteChange. It ends in copyIntro on noteState.
            val callback54 = {
                ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda384Lambda383(noteState)
            }
            // Video preview binding. Like the others it binds by name, so only the pairing of
            // lambdas to names carries meaning.
            ShareCarVideoComponent(videoPreviewList = addData1, mappedData = currentVideoMappedData, currentIndex = i2, note = callback42, onPageSelected = callback43, onCopyClick = callback44, onShoufuChange = callback45, onHasCarSourceChange = callback46, onHasShortLinkChange = callback47, onCustomTextChange = callback48, onCustomTextEnabledChange = callback49, onVideoShoufuChange = callback50, onImgChange = callback51, onConfigChange = callback52, onShowConfigChange = callback53, onNoteChange = callback54)
        }
    }
}

// Event callbacks of the share page that forward clicks and text edits to the page's state helpers.
@Suppress("ktlint")
private fun shareCarIntroChanged(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$92`(state11, true)
  `ShopShareCarPage$lambda$59`(state12, it)
}

/**
 * The body matches shareCarIntroChanged above, but it writes through the 95/62 helper pair instead
 * of 92/59. The flag is set to true before the text is written.
 */
@Suppress("ktlint")
private fun shareCarIntroChangedAlt(
  state13: MutableState<Boolean>,
  state14: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$95`(state13, true)
  `ShopShareCarPage$lambda$62`(state14, it)
}

/**
 * The text is captured when the factory runs, while the three holders are captured as objects. A
 * later click therefore sends the old text along with the current state.
 */
@Suppress("ktlint")
private fun shareCarLinkFuzzyPriceChanged(
  text: String,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>
): () -> Unit = {
  updateLinkFuzzyPrice(
      text,
      state4,
      state5,
      state6
  )
}

/**
 * Sets the flag first, then reads the current text, passes it through switchCarPrefix and writes
 * the result back into the same holder. The result depends only on the text at click time.
 */
@Suppress("ktlint")
private fun shareCarPrefixSwitched(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): () -> Unit = {
  `ShopShareCarPage$lambda$92`(state11, true)
  `ShopShareCarPage$lambda$59`(state12, `ShopShareCarPage$lambda$58`(state12).switchCarPrefix())
}

/**
 * Forwards to customIntroduce with mode 4. Its sibling below differs only by passing 5.
 */
@Suppress("ktlint")
private fun shareCarCustomIntroFour(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { customIntroduce(scope, data, state3, state12, 4) }

/**
 * The mode 5 variant of the factory above. The other four arguments are in the same order.
 */
@Suppress("ktlint")
private fun shareCarCustomIntroFive(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { customIntroduce(scope, data, state3, state12, 5) }

/**
 * All 31 arguments are passed by position, and most of them have the same type,
 * MutableState<String>. A swapped pair still compiles and silently sends one field's state to
 * another. Keep this order matched to the parameter list of modifyIntroduce.
 * The 4 is appended after state28.
 */
@Suppress("ktlint")
private fun shareCarModifyIntroFour(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { modifyIntroduce(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    4
) }

/**
 * The same positional forwarding as the mode 4 factory above, with 5 appended after state28
 * instead of 4.
 */
@Suppress("ktlint")
private fun shareCarModifyIntroFive(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { modifyIntroduce(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    5
) }

/**
 * Forwards the four text states by position to switchIntroduceText. The states
 * are passed as objects, so the helper reads and writes their values at click time.
 */
@Suppress("ktlint")
private fun shareCarSwitchIntro(
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state: MutableIntState,
  state1: MutableState<String>,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>
): () -> Unit = {
  switchIntroduceText(
      car,
      data,
      state,
      state1,
      state2,
      state3,
      state4
  )
}

/**
 * A single-state factory that ends in copyIntro. Any other copyIntro parameters are left at their
 * defaults.
 */
@Suppress("ktlint")
private fun shareCarCopyIntro(state11: MutableState<String>): () -> Unit = { copyIntro(state11) }

/**
 * The returned lambda takes the page index and appends it after the 39 captured arguments, so
 * openPosterPreview receives 40 values. Every captured argument except the index is fixed when the
 * factory runs.
 */
@Suppress("ktlint")
private fun shareCarPosterPreview(
  data: ShareCarPageData,
  car: ShareCarSourceCar,
  data1: ShareCarPageData,
  flag: Boolean,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  text: String,
  text1: String,
  state2: MutableState<String>,
  state3: MutableState<String>,
  list: List<Any>,
  shop: ShareCarSourceShop,
  state4: MutableState<String>,
  state5: MutableState<String>,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state9: MutableIntState,
  state10: MutableIntState,
  state11: MutableIntState,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableIntState,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): (Int) -> Unit = {
  openPosterPreview(
      data,
      car,
      data1,
      flag,
      util,
      state,
      state1,
      text,
      text1,
      state2,
      state3,
      list,
      shop,
      state4,
      state5,
      state6,
      state7,
      state8,
      function,
      state9,
      state10,
      state11,
      state12,
      state13,
      state14,
      state15,
      state16,
      state17,
      state18,
      state19,
      state20,
      state21,
      state22,
      state23,
      state24,
      state25,
      state26,
      state27,
      state28,
      it
  )
}

/**
 * Forwards the reported page index into the given index holder through the $lambda$25 helper.
 */
@Suppress("ktlint")
private fun shareCarPosterIndex(state2: MutableIntState): (Int) -> Unit = { `ShopShareCarPage$lambda$25`(state2, it) }

/**
 * This call stops after state2 and leaves out the trailing true that
 * shareCarPosterFuzzyPriceChanged passes. It relies on updatePosterFuzzyPrice
 * accepting the shorter call. text is captured at creation.
 */
@Suppress("ktlint")
private fun shareCarPosterFuzzyPriceDefault(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>
): () -> Unit = { updatePosterFuzzyPrice(
    text,
    scope,
    state,
    state1,
    car,
    data,
    state2
) }

/**
 * The only difference from the default factory above is the trailing true. Both factories capture
 * the same seven values in the same order.
 */
@Suppress("ktlint")
private fun shareCarPosterFuzzyPriceChanged(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>
): () -> Unit = {
  updatePosterFuzzyPrice(
      text,
      scope,
      state,
      state1,
      car,
      data,
      state2,
      true
  )
}

/**
 * All 31 arguments are passed by position to openPosterModifyImage. The order
 * must match that helper exactly, because many neighbouring parameters share a type and a swap
 * would not be caught by the compiler.
 */
@Suppress("ktlint")
private fun shareCarPosterModifyImage(
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableIntState,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPosterModifyImage(
    util,
    state,
    state1,
    function,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Matches shareCarPosterModifyImage in order and count, except that the car is prepended. The 32
 * arguments then reach openPosterModifyConfig by position.
 */
@Suppress("ktlint")
private fun shareCarPosterModifyConfig(
  car: ShareCarSourceCar,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableIntState,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPosterModifyConfig(
    car,
    util,
    state,
    state1,
    function,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Forwards 32 arguments by position to openPosterBatchDownload. Here the page data sits fourth,
 * after the storage and the first two holders, unlike the modify factories.
 */
@Suppress("ktlint")
private fun shareCarPosterBatchDownload(
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  data: ShareCarPageData,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state5: MutableIntState,
  state6: MutableIntState,
  state7: MutableIntState,
  state8: MutableIntState,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableIntState,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPosterBatchDownload(
    util,
    state,
    state1,
    data,
    state2,
    state3,
    state4,
    function,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Its body is identical to shareCarIntroChangedAlt: it sets the flag through $lambda$95, then
 * writes the text through $lambda$62.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroChanged(
  state11: MutableState<Boolean>,
  state12: MutableState<String>
): (String) -> Unit = {
  `ShopShareCarPage$lambda$95`(state11, true)
  `ShopShareCarPage$lambda$62`(state12, it)
}

/**
 * Pricetag copy of shareCarCustomIntroFour. It passes mode 4.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroFour(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { customIntroduce(scope, data, state3, state12, 4) }

/**
 * Pricetag copy of shareCarCustomIntroFive. It passes mode 5.
 */
@Suppress("ktlint")
private fun shareCarPricetagIntroFive(
  scope: CoroutineScope,
  data: ShareCarPageData,
  state3: MutableState<String>,
  state12: MutableState<String>
): () -> Unit = { customIntroduce(scope, data, state3, state12, 5) }

/**
 * Same positional forwarding to modifyIntroduce as shareCarModifyIntroFour,
 * with 4 appended. All four modifyIntroduce factories must change together.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyIntroFour(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { modifyIntroduce(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    4
) }

/**
 * Mode 5 twin of shareCarPricetagModifyIntroFour. The argument order is the same.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyIntroFive(
  data: ShareCarPageData,
  state: MutableState<Boolean>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { modifyIntroduce(
    data,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28,
    5
) }

/**
 * Its body is identical to shareCarSwitchIntro. It forwards the car, the data, the index holder
 * and four text holders by position.
 */
@Suppress("ktlint")
private fun shareCarPricetagSwitchIntro(
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state: MutableIntState,
  state1: MutableState<String>,
  state2: MutableState<String>,
  state3: MutableState<String>,
  state4: MutableState<String>
): () -> Unit = {
  switchIntroduceText(
      car,
      data,
      state,
      state1,
      state2,
      state3,
      state4
  )
}

/**
 * Pricetag copy of shareCarCopyIntro.
 */
@Suppress("ktlint")
private fun shareCarPricetagCopyIntro(state11: MutableState<String>): () -> Unit = { copyIntro(state11) }

/**
 * As with the poster preview factory, the page index is appended after 39 captured arguments. Here
 * the order starts with the page data, a list, the mapped data and the car, which differs from the
 * poster variant.
 */
@Suppress("ktlint")
private fun shareCarPricetagPreview(
  data: ShareCarPageData,
  list: List<Any>,
  data1: ShareCarMappedData,
  car: ShareCarSourceCar,
  data2: ShareCarPageData,
  flag: Boolean,
  list1: List<Any>,
  util: StorageUtil,
  state: MutableState<String>,
  state1: MutableIntState,
  state2: MutableState<String>,
  state3: MutableIntState,
  state4: MutableState<String>,
  state5: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state6: MutableIntState,
  state7: MutableIntState,
  state8: MutableIntState,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableState<String>,
  state18: MutableState<String>,
  state19: MutableIntState,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>,
  state29: MutableState<String>
): (Int) -> Unit = {
  openPricetagPreview(
      data,
      list,
      data1,
      car,
      data2,
      flag,
      list1,
      util,
      state,
      state1,
      state2,
      state3,
      state4,
      state5,
      function,
      state6,
      state7,
      state8,
      state9,
      state10,
      state11,
      state12,
      state13,
      state14,
      state15,
      state16,
      state17,
      state18,
      state19,
      state20,
      state21,
      state22,
      state23,
      state24,
      state25,
      state26,
      state27,
      state28,
      state29,
      it
  )
}

/**
 * Unlike the poster fuzzy-price factories, this one also captures a second index holder (state3)
 * and passes it before any flag.
 */
@Suppress("ktlint")
private fun shareCarPricetagFuzzyPriceDefault(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>,
  state3: MutableIntState
): () -> Unit = { updatePricetagFuzzyPrice(
    text,
    scope,
    state,
    state1,
    car,
    data,
    state2,
    state3
) }

/**
 * Differs from the default factory above only by the trailing true after state3.
 */
@Suppress("ktlint")
private fun shareCarPricetagFuzzyPriceChanged(
  text: String,
  scope: CoroutineScope,
  state: MutableState<String>,
  state1: MutableIntState,
  car: ShareCarSourceCar,
  data: ShareCarPageData,
  state2: MutableState<Boolean>,
  state3: MutableIntState
): () -> Unit = {
  updatePricetagFuzzyPrice(
      text,
      scope,
      state,
      state1,
      car,
      data,
      state2,
      state3,
      true
  )
}

/**
 * The pricetag item is captured when the factory runs. A later click therefore works on that item
 * even if the user has paged to another one since.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyImage(
  item: ShareCarPricetagPreviewItem,
  data: ShareCarPageData,
  util: StorageUtil,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPricetagModifyImage(
    item,
    data,
    util,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Like the image factory, it captures the item at creation. It adds the car and a list, and passes
 * 34 arguments by position to openPricetagModifyConfig.
 */
@Suppress("ktlint")
private fun shareCarPricetagModifyConfig(
  item: ShareCarPricetagPreviewItem,
  car: ShareCarSourceCar,
  list: List<Any>,
  util: StorageUtil,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPricetagModifyConfig(
    item,
    car,
    list,
    util,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Reads the boolean through $lambda$100 and writes its negation through $lambda$101, so each call
 * flips the stored value.
 */
@Suppress("ktlint")
private fun shareCarToggleFlag(state30: MutableState<Boolean>): () -> Unit = { `ShopShareCarPage$lambda$101`(state30, !`ShopShareCarPage$lambda$100`(state30)) }

/**
 * copy keeps every other field of the item and replaces only originalText. The selected item is
 * passed to updateSelectedPricetagItem along with the list state and state31.
 */
@Suppress("ktlint")
private fun shareCarPricetagTextChanged(
  state32: MutableState<List<ShareCarPricetagPreviewItem>>,
  state31: MutableIntState
): (String) -> Unit = { value ->
  updateSelectedPricetagItem(state32, state31) { item ->
    item.copy(originalText = value)
  }
}

/**
 * item is captured when this factory runs, like in shareCarPricetagModifyImage. The other 33
 * arguments are passed by position and must match openPricetagBatchDownload.
 */
@Suppress("ktlint")
private fun shareCarPricetagBatchDownload(
  item: ShareCarPricetagPreviewItem,
  util: StorageUtil,
  data: ShareCarPageData,
  list: List<Any>,
  state: MutableState<String>,
  function: Function2<String, Int, Unit>,
  state1: MutableIntState,
  state2: MutableIntState,
  state3: MutableIntState,
  state4: MutableIntState,
  state5: MutableIntState,
  state6: MutableState<String>,
  state7: MutableState<String>,
  state8: MutableState<String>,
  state9: MutableState<String>,
  state10: MutableState<String>,
  state11: MutableState<String>,
  state12: MutableState<String>,
  state13: MutableState<String>,
  state14: MutableState<String>,
  state15: MutableState<String>,
  state16: MutableState<String>,
  state17: MutableIntState,
  state18: MutableState<String>,
  state19: MutableState<String>,
  state20: MutableState<String>,
  state21: MutableState<String>,
  state22: MutableState<String>,
  state23: MutableState<String>,
  state24: MutableState<String>,
  state25: MutableState<String>,
  state26: MutableState<String>,
  state27: MutableState<String>,
  state28: MutableState<String>
): () -> Unit = { openPricetagBatchDownload(
    item,
    util,
    data,
    list,
    state,
    function,
    state1,
    state2,
    state3,
    state4,
    state5,
    state6,
    state7,
    state8,
    state9,
    state10,
    state11,
    state12,
    state13,
    state14,
    state15,
    state16,
    state17,
    state18,
    state19,
    state20,
    state21,
    state22,
    state23,
    state24,
    state25,
    state26,
    state27,
    state28
) }

/**
 * Captures no state. Every call goes straight to showCustomPricetagDesignModal.
 */
@Suppress("ktlint")
private fun shareCarShowCustomPricetagDesign(): () -> Unit = {
  showCustomPricetagDesignModal()
}

/**
 * Reached from the pricetag, pdf and video edit callbacks. The flag is written before the text,
 * and the function returns only after both writes.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda330Lambda329(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    // Sets the flag to true on every edit, even when the new text equals the old one.
    ShopShareCarPageLambda95(flag, true)
    // Writes the new text into the holder.
    ShopShareCarPageLambda62(text, it)
    return Unit
}


/**
 * Mode 4 wrapper around ShopShareCarPageCustomIntroduce. Its sibling below passes 5, and the pdf
 * and video tabs each have an identical pair.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda332Lambda331(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 4)
    return Unit
}


/**
 * Mode 5 wrapper. It takes the same four arguments as the mode 4 wrapper above.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda334Lambda333(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 5)
    return Unit
}


/**
 * Every holder is star-projected, so any MutableState fits any slot. A holder passed in the wrong
 * position still compiles, which makes the call order the only guard.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda336Lambda335(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    // Forwards all 31 values unchanged and appends mode 4.
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 4)
    return Unit
}


/**
 * Identical to the handler above except that 5 is appended instead of 4.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda338Lambda337(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    // Same forwarding as the mode 4 version. Only the final literal differs.
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 5)
    return Unit
}


/**
 * Pass-through to switchIntroduceText. The pdf and video tabs have byte-for-byte copies of this
 * handler.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda340Lambda339(
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    expanded: MutableIntState,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>
): Unit {
    switchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


/**
 * Wraps copyIntro for the note holder. The pdf and video tabs each have an identical copy.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda342Lambda341(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    copyIntro(state)
    return Unit
}


/**
 * Title counterpart of the note edit handler. It uses the 92/59 helper pair, which the title
 * holders require, instead of 95/62.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda344Lambda343(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    // The flag is raised before the title changes.
    ShopShareCarPageLambda92(flag, true)
    // Writes the edited title.
    ShopShareCarPageLambda59(text, it)
    return Unit
}


/**
 * Identical to the pricetag note edit handler. It has its own copy so the pdf tab's wiring is kept
 * separate.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda346Lambda345(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    ShopShareCarPageLambda95(flag, true)
    ShopShareCarPageLambda62(text, it)
    return Unit
}


/**
 * Replaces the title with a prefixed or unprefixed form of itself. It reads and writes the same
 * holder.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda348Lambda347(
    flag: MutableState<Boolean>,
    text: MutableState<String>
): Unit {
    // Raises the flag first, as every title edit does.
    ShopShareCarPageLambda92(flag, true)
    // The current title is read, passed through switchPdfPrefix and written back in one step, so
    // the result depends only on the title at click time.
    ShopShareCarPageLambda59(text, ShopShareCarPageLambda58(text).switchPdfPrefix())
    return Unit
}


/**
 * Custom introduce with mode 4 for the pdf tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda350Lambda349(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 4)
    return Unit
}


/**
 * Custom introduce with mode 5 for the pdf tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda352Lambda351(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 5)
    return Unit
}


/**
 * Modify introduce with mode 4 for the pdf tab, with the same star-projected 31-value list.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda354Lambda353(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 4)
    return Unit
}


/**
 * Modify introduce with mode 5 for the pdf tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda356Lambda355(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 5)
    return Unit
}


/**
 * Switch introduce text for the pdf tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda358Lambda357(
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    expanded: MutableIntState,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>
): Unit {
    switchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


/**
 * Copy intro for the pdf tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda360Lambda359(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    copyIntro(state)
    return Unit
}


/**
 * mode is the page index that the video component reports. It is passed last, after all 34 other
 * values, to ShopShareCarPageOpenVideoPreview.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda362Lambda361(
    item: ShareCarMappedData,
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    storage: StorageUtil,
    state: MutableState<*>,
    state1: MutableIntState,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    function: Function2<*, *, *>,
    state5: MutableIntState,
    state6: MutableIntState,
    state7: MutableIntState,
    state8: MutableIntState,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableIntState,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>,
    mode: Int
): Unit {
    // Nothing else is done with the result. The handler only forwards the call.
    ShopShareCarPageOpenVideoPreview(item, source, data, storage, state, state1, state2, state3, state4, function, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, mode)
    return Unit
}


/**
 * Forwards all seven values to ShopShareCarPageUpdateVideoFuzzyPrice in the same order. The
 * parameter names here describe the receiving helper, not the states the caller passes in.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda364Lambda363(
    it: String,
    scope: CoroutineScope,
    expanded: MutableIntState,
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    videoSrcRaw: MutableState<*>,
    srtFilePath: MutableState<*>
): Unit {
    ShopShareCarPageUpdateVideoFuzzyPrice(it, scope, expanded, source, data, videoSrcRaw, srtFilePath)
    return Unit
}


/**
 * Forwards 31 values to ShopShareCarPageOpenVideoModifyAudio. The first three holders after the
 * storage are whatever the caller places there by position.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda366Lambda365(
    storage: StorageUtil,
    videoSrc: MutableState<*>,
    videoSrcRaw: MutableState<*>,
    srtFilePath: MutableState<*>,
    function: Function2<*, *, *>,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableIntState,
    state7: MutableIntState,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableState<*>,
    state19: MutableIntState,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageOpenVideoModifyAudio(storage, videoSrc, videoSrcRaw, srtFilePath, function, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28)
    return Unit
}


/**
 * Forwards 31 values to ShopShareCarPageOpenVideoModifyImage. Unlike the audio handler, it has
 * only two named holders before the function slot.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda368Lambda367(
    storage: StorageUtil,
    videoSrc: MutableState<*>,
    videoSrcRaw: MutableState<*>,
    function: Function2<*, *, *>,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableIntState,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableIntState,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageOpenVideoModifyImage(storage, videoSrc, videoSrcRaw, function, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28)
    return Unit
}


/**
 * The function slot sits near the end here, between state26 and state27. Callers must keep
 * onAction in that position.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda370Lambda369(
    state: MutableState<*>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    function: Function2<*, *, *>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    // Forwards the 30 values unchanged to ShopShareCarPageOpenVideoCustomBgCropper.
    ShopShareCarPageOpenVideoCustomBgCropper(state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, function, state27, state28)
    return Unit
}


/**
 * The video tab's copy of the note edit handler. It raises the flag, then writes the text.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda372Lambda371(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    ShopShareCarPageLambda95(flag, true)
    ShopShareCarPageLambda62(text, it)
    return Unit
}


/**
 * Custom introduce with mode 4 for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda374Lambda373(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 4)
    return Unit
}


/**
 * Custom introduce with mode 5 for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda376Lambda375(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 5)
    return Unit
}


/**
 * Modify introduce with mode 4 for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda378Lambda377(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 4)
    return Unit
}


/**
 * Modify introduce with mode 5 for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda380Lambda379(
    data: ShareCarPageData,
    state: MutableState<*>,
    function: Function2<*, *, *>,
    state1: MutableIntState,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableIntState,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
    state21: MutableState<*>,
    state22: MutableState<*>,
    state23: MutableState<*>,
    state24: MutableState<*>,
    state25: MutableState<*>,
    state26: MutableState<*>,
    state27: MutableState<*>,
    state28: MutableState<*>
): Unit {
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 5)
    return Unit
}


/**
 * Switch introduce text for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda382Lambda381(
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    expanded: MutableIntState,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>
): Unit {
    switchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


/**
 * Copy intro for the video tab.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda384Lambda383(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    copyIntro(state)
    return Unit
}

/**
 * Declared on DisposableEffectScope, so it can only run inside a DisposableEffect, and its return
 * value must be that effect's result. It registers one observer and undoes the registration when
 * the effect leaves composition or its keys change.
 */
private fun DisposableEffectScope.ShopShareCarPage_observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    refreshOnNextResume: MutableState<Boolean>,
    scope: CoroutineScope,
    storageUtil: StorageUtil,
    carText: MutableState<String>,
    resolvedShareCarText: MutableState<String>,
    fuzzyPriceIndex: MutableIntState,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    tabs: List<ShareCarTab>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    selectedPosterIndex: MutableIntState,
    pagerState: PagerState,
    currentTabIndex: MutableIntState,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    childReturnPending: MutableState<Boolean>,
    shareStats: MutableState<ShareCarShareStats?>,
    onChildReturned: () -> Unit,
    childReturnLock: MutableState<Boolean>
): DisposableEffectResult {
    // The observer ignores its source and forwards every lifecycle event. Filtering to ON_RESUME
    // happens in the handler below, so all holders are captured here once per effect run.
    val observer = LifecycleEventObserver { _, event ->
        ShopShareCarPage_onLifecycleEvent(
            refreshOnNextResume,
            scope,
            storageUtil,
            carText,
            resolvedShareCarText,
            fuzzyPriceIndex,
            languageCode,
            resolvedShareLanguageCode,
            posterItems,
            tabs,
            resolvedShareData,
            pageData,
            selectedPosterIndex,
            pagerState,
            currentTabIndex,
            enrichedSourceCar,
            carSystemEn,
            childReturnPending,
            shareStats,
            onChildReturned,
            childReturnLock,
            event
        )
    }
    // A LifecycleRegistry replays events up to its current state to a newly added observer. If the
    // owner is already resumed, ON_RESUME arrives at once and the resume work runs as soon as the
    // effect starts.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The dispose block runs when the effect is torn down and is the only place the observer is
    // removed.
    return onDispose {
        // Removing the observer first ensures no resume event can arrive after the reset on the
        // next line.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Clears any pending forced refresh. A request raised before disposal therefore does not
        // carry over into the next effect run.
        refreshOnNextResume.value = false
    }
}

/**
 * Resume handler. Edit results are consumed on every resume, while the stats reload and the end of
 * the child-return flow happen only when the refresh rule below allows them.
 */
private fun ShopShareCarPage_onLifecycleEvent(
    refreshOnNextResume: MutableState<Boolean>,
    scope: CoroutineScope,
    storageUtil: StorageUtil,
    carText: MutableState<String>,
    resolvedShareCarText: MutableState<String>,
    fuzzyPriceIndex: MutableIntState,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    tabs: List<ShareCarTab>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    selectedPosterIndex: MutableIntState,
    pagerState: PagerState,
    currentTabIndex: MutableIntState,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    childReturnPending: MutableState<Boolean>,
    shareStats: MutableState<ShareCarShareStats?>,
    onChildReturned: () -> Unit,
    childReturnLock: MutableState<Boolean>,
    event: Lifecycle.Event
) {
    // Every event except ON_RESUME is ignored.
    if (event == Lifecycle.Event.ON_RESUME) {
        // Runs before the refresh decision and regardless of its outcome, so results written while
        // the page was in the background are applied on every resume.
        ShopShareCarPage_consumeModifyResults(
            storageUtil,
            carText,
            resolvedShareCarText,
            fuzzyPriceIndex,
            languageCode,
            resolvedShareLanguageCode,
            posterItems,
            tabs,
            resolvedShareData,
            pageData,
            scope,
            selectedPosterIndex,
            pagerState,
            currentTabIndex,
            enrichedSourceCar,
            carSystemEn
        )
        // 标记了强制刷新或并非从子页返回时 才刷新并结束子页返回流程
        val shouldRefresh = refreshOnNextResume.value || !childReturnPending.value
        // The flag must be cleared only after shouldRefresh has read it; clearing it first would
        // make a forced refresh never happen. The truth table is: forced true gives a refresh;
        // forced false with no child return pending gives a refresh; forced false with a child
        // return pending gives none.
        refreshOnNextResume.value = false
        // When the rule says no, this resume only applies edit results. The child-return flow
        // stays open until a later resume.
        if (shouldRefresh) {
            // The stats load runs in its own coroutine and is not awaited, so finishChildReturn
            // below starts before the new stats are assigned.
            scope.launch {
                // The result replaces the previous stats whole. The holder is nullable, so its
                // value can be null.
                shareStats.value = ShareCarService.loadShareStats(pageData)
            }
            // Receives the pending flag, the refresh flag, the callback and the lock, so the end
            // of the child-return flow can update all of them together.
            finishChildReturn(
                scope,
                childReturnPending,
                refreshOnNextResume,
                onChildReturned,
                childReturnLock
            )
        }
    }
}


/**
 * WeChat share entry point. It passes its 33 values by position and appends false as the final
 * flag. Its twin below appends true instead.
 */
fun ShopShareCarPageLambda414Lambda390Lambda389(
    scope: CoroutineScope,
    shareTab: ShareCarTab,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    activity: Activity,
    focusRequester: FocusRequester,
    data: ShareCarPageData,
    source: ShareCarSourceCar,
    state: MutableIntState,
    state1: MutableIntState,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableIntState,
    state12: MutableIntState,
    state13: MutableState<*>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem,
    list: List<*>,
    text: String,
    text1: String,
    state14: MutableState<*>,
    state15: MutableState<*>,
    shop: ShareCarSourceShop,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableIntState
): Unit {
    // The trailing false is the only value not taken from the parameters.
    shopShareCarPageShareWechat(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18, false)
    return Unit
}


/**
 * Mini program share entry point. Here shareTab comes after source, not second, and no trailing
 * flag is added.
 */
fun ShopShareCarPageLambda414Lambda392Lambda391(
    scope: CoroutineScope,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    activity: Activity,
    focusRequester: FocusRequester,
    data: ShareCarPageData,
    source: ShareCarSourceCar,
    shareTab: ShareCarTab,
    state: MutableIntState,
    state1: MutableIntState,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableIntState,
    state12: MutableIntState,
    state13: MutableState<*>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem,
    list: List<*>,
    text: String,
    text1: String,
    state14: MutableState<*>,
    state15: MutableState<*>,
    shop: ShareCarSourceShop,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableIntState
): Unit {
    // Forwards the 33 values in this handler's own order, which must match
    // ShopShareCarPageShareMiniProgram.
    ShopShareCarPageShareMiniProgram(scope, focusManager, keyboardController, activity, focusRequester, data, source, shareTab, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18)
    return Unit
}


/**
 * Same arguments as the Lambda390Lambda389 handler, but the last value sent to
 * shopShareCarPageShareWechat is true.
 */
fun ShopShareCarPageLambda414Lambda394Lambda393(
    scope: CoroutineScope,
    shareTab: ShareCarTab,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    activity: Activity,
    focusRequester: FocusRequester,
    data: ShareCarPageData,
    source: ShareCarSourceCar,
    state: MutableIntState,
    state1: MutableIntState,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableIntState,
    state12: MutableIntState,
    state13: MutableState<*>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem,
    list: List<*>,
    text: String,
    text1: String,
    state14: MutableState<*>,
    state15: MutableState<*>,
    shop: ShareCarSourceShop,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableIntState
): Unit {
    // The trailing true is the only value not taken from the parameters.
    shopShareCarPageShareWechat(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18, true)
    return Unit
}


/**
 * WxWork share entry point. It keeps shareTab in second place, like the WeChat handlers, and adds
 * no trailing flag.
 */
fun ShopShareCarPageLambda414Lambda396Lambda395(
    scope: CoroutineScope,
    shareTab: ShareCarTab,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    activity: Activity,
    focusRequester: FocusRequester,
    data: ShareCarPageData,
    source: ShareCarSourceCar,
    state: MutableIntState,
    state1: MutableIntState,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableIntState,
    state12: MutableIntState,
    state13: MutableState<*>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem,
    list: List<*>,
    text: String,
    text1: String,
    state14: MutableState<*>,
    state15: MutableState<*>,
    shop: ShareCarSourceShop,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableIntState
): Unit {
    // Forwards the 33 values unchanged to ShopShareCarPageShareWxWork.
    ShopShareCarPageShareWxWork(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18)
    return Unit
}
