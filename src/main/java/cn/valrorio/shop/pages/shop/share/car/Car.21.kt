package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CoroutineScope

/**
 * The flag is set to true first and the text is stored second, both in this one call. Keep the
 * Lambda95/Lambda62 pairing; other handlers in this file write through Lambda92/Lambda59 instead,
 * with the same argument shapes.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda330Lambda329(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    ShopShareCarPageLambda95(flag, true)
    ShopShareCarPageLambda62(text, it)
    return Unit
}


/**
 * Passes mode 4 to ShopShareCarPageCustomIntroduce. The handler just below is identical except
 * that it passes 5, so that literal is the only thing telling the two apart.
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
 * Twin of the handler above, with mode 5 in place of 4.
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
 * Forwards every argument in declaration order and then appends mode 4.
 * ShopShareCarPageModifyIntroduce takes them by position, so reordering a parameter here without
 * the same change there silently swaps states of the same type.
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
    // The trailing literal is the mode; the twin handler below sends 5.
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 4)
    return Unit
}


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
    ShopShareCarPageModifyIntroduce(data, state, function, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, 5)
    return Unit
}


/**
 * The source car and the four states are handed on unchanged. expanded is an int state here, not
 * the Boolean state the CustomIntroduce handlers take under the same name.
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
    ShopShareCarPageSwitchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda342Lambda341(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    ShopShareCarPageCopyIntro(state)
    return Unit
}


/**
 * This handler writes through Lambda92/Lambda59, while its neighbours use Lambda95/Lambda62. The
 * flag is still written before the text.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda344Lambda343(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    ShopShareCarPageLambda92(flag, true)
    ShopShareCarPageLambda59(text, it)
    return Unit
}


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
 * The current text is read through Lambda58 before anything is written. The value given to
 * switchPdfPrefix is therefore the one from before this call, and the result replaces it.
 */
fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda348Lambda347(
    flag: MutableState<Boolean>,
    text: MutableState<String>
): Unit {
    // The flag is raised before the rewritten text is stored, the same order as the handlers that
    // take a new string.
    ShopShareCarPageLambda92(flag, true)
    ShopShareCarPageLambda59(text, switchPdfPrefix(ShopShareCarPageLambda58(text)))
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda350Lambda349(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 4)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda352Lambda351(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 5)
    return Unit
}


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


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda358Lambda357(
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    expanded: MutableIntState,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>
): Unit {
    ShopShareCarPageSwitchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda360Lambda359(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    ShopShareCarPageCopyIntro(state)
    return Unit
}


/**
 * Unlike the introduce handlers, mode is not fixed here. Whatever the caller passes goes straight
 * through as the last argument of ShopShareCarPageOpenVideoPreview.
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
    // The item, source car, page data and storage lead the call, ahead of every state. The callee
    // takes them by position, so the order must match its signature.
    ShopShareCarPageOpenVideoPreview(item, source, data, storage, state, state1, state2, state3, state4, function, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, mode)
    return Unit
}


/**
 * The incoming string is the first parameter and is forwarded first, ahead of the scope. The
 * callee's order is it, scope, expanded, source, data, videoSrcRaw, srtFilePath.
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
 * The audio variant also receives srtFilePath; the image variant further down does not. Only this
 * path can depend on the subtitle file state, which is why its numbered states start at state3
 * rather than state2.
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
    // Storage and the three video-related states come before function. Keep that prefix intact
    // when adding arguments.
    ShopShareCarPageOpenVideoModifyAudio(storage, videoSrc, videoSrcRaw, srtFilePath, function, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28)
    return Unit
}


/**
 * Same shape as the audio handler but without srtFilePath, so every following argument sits one
 * slot earlier.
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
 * In this signature function sits between state26 and state27, not near the front as in the other
 * handlers. It is forwarded in that same position, and editing by analogy with the other lists
 * would misplace it.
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
    ShopShareCarPageOpenVideoCustomBgCropper(state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, function, state27, state28)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda372Lambda371(
    flag: MutableState<Boolean>,
    text: MutableState<String>,
    it: String
): Unit {
    ShopShareCarPageLambda95(flag, true)
    ShopShareCarPageLambda62(text, it)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda374Lambda373(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 4)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda376Lambda375(
    scope: CoroutineScope,
    data: ShareCarPageData,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
): Unit {
    ShopShareCarPageCustomIntroduce(scope, data, selected, expanded, 5)
    return Unit
}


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


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda382Lambda381(
    source: ShareCarSourceCar,
    data: ShareCarPageData,
    expanded: MutableIntState,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>
): Unit {
    ShopShareCarPageSwitchIntroduceText(source, data, expanded, state1, state2, state3, state4)
    return Unit
}


fun ShopShareCarPageLambda414Lambda388Lambda387Lambda386Lambda385Lambda384Lambda383(
    state: MutableState<*>
): Unit {
    // Second argument left at its default
    ShopShareCarPageCopyIntro(state)
    return Unit
}


/**
 * Identical to the Lambda394Lambda393 handler except for the trailing Boolean: this one passes
 * false, that one passes true. keyboardController may be null and is forwarded as it is.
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
    // shareTab goes second here. The Wechat call takes one more argument than the MiniProgram and
    // WxWork calls: the Boolean at the end.
    ShopShareCarPageShareWechat(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18, false)
    return Unit
}


/**
 * The parameter list puts shareTab after source, unlike the Wechat and WxWork handlers where it
 * comes second. This mirrors what ShopShareCarPageShareMiniProgram expects, so copying an argument
 * list between these handlers needs care.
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
    // No trailing Boolean; only the Wechat route takes one.
    ShopShareCarPageShareMiniProgram(scope, focusManager, keyboardController, activity, focusRequester, data, source, shareTab, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18)
    return Unit
}


/**
 * Same arguments as the Lambda390Lambda389 handler, but the last value sent to
 * ShopShareCarPageShareWechat is true.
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
    ShopShareCarPageShareWechat(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18, true)
    return Unit
}


/**
 * Takes exactly the Wechat argument list without the final Boolean. shareTab stays in second
 * place, matching ShopShareCarPageShareWxWork.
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
    ShopShareCarPageShareWxWork(scope, shareTab, focusManager, keyboardController, activity, focusRequester, data, source, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, context, pricetagItem, list, text, text1, state14, state15, shop, state16, state17, state18)
    return Unit
}
