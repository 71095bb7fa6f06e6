/*
 * Builds the direct-prize settings screen in Compose around one remembered PrizeDirectState: the
 * rows read its myForm, and taps or edits go back to it through patch calls or open calls that
 * show a number keyboard, a date picker or a route. Data is loaded once on entry. A disposable
 * effect then installs getData, handleSubmit, handleShare and preview on the controller, so a
 * parent can drive loading, saving, sharing and preview. The picker, keyboard and share drawer are
 * drawn after the scrolling column inside one Box, so they sit above it. Two helpers build the
 * default prize list and turn a list into a JSON array string.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeDivider
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeEndTimeRow
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikePersonRow
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikePrizeHeader
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeRemarks
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeSettingItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeSettingList
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeSpacer
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeTimesRow
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeTips
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * params is not read here, and only onBack and onNavigate are forwarded, so onSaved and the parent
 * share controller and scope keep their defaults on this route.
 */
@Composable
fun ShopPrizeComponentsPrizeDirectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    PrizeDirect(
        onBack = onBack,
        onNavigate = onNavigate,
        modifier = Modifier.customKeyboardPan(),
    )
}

// Direct prize settings tab: participants, draw times, prize list, end time and remarks.
// The share drawer is only drawn here when no parent share drawer controller is given.
@Composable
fun PrizeDirect(
    controller: PrizeDirectController = remember { PrizeDirectController() },
    onSaved: () -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    parentShareDrawerController: ShareDrawerController? = null,
    parentShareScope: CoroutineScope? = null,
    modifier: Modifier = Modifier
) {
    // Created once per entry into composition; recomposition reuses it, and leaving and
    // re-entering starts a fresh state.
    val state = remember { PrizeDirectState() }
    val scope = rememberCoroutineScope()
    // A parent scope outlives this tab's rememberCoroutineScope, so share work started there is
    // not cancelled when PrizeDirect leaves composition.
    val shareScope = parentShareScope ?: scope
    val focusManager = LocalFocusManager.current
    val keyboardController = remember { KeyboardController() }
    val dateTimePickerController = remember { DateTimePickerController() }
    val selfShareDrawerController = remember { ShareDrawerController() }
    // The local drawer controller is always remembered but is used only when the parent passes
    // none.
    val shareDrawerController = parentShareDrawerController ?: selfShareDrawerController
    // Keyed on focusManager, so the lambda is rebuilt only when that instance changes; it clears
    // text-field focus before an overlay opens.
    val hideKeyboard = remember(focusManager) { { focusManager.clearFocus() } }
    // State helpers may pass null params, but onNavigate takes a non-null map, so null becomes an
    // empty map.
    val navigate: (String, Map<String, Any?>?) -> Unit = { route, params -> onNavigate(route, params ?: emptyMap()) }

    LaunchedEffect(Unit) {
        state.initData()
    }

    // Binds the person-phone callback and the controller actions the prize page calls.
    DisposableEffect(Unit) {
        // The subscription id is kept so the disposable can release it, and pending selections are
        // consumed only after the callback is bound.
        val personPhoneSubscriptionId = state.bindPersonPhoneCallback()
        state.consumePendingPersonPhoneSelection()
        // Loading and submitting launch in this composable's scope, so they are cancelled if
        // PrizeDirect leaves composition mid-request.
        controller.getData = { scope.launch { loadPrizeDirectState(state) } }
        controller.handleSubmit = { onSuccess -> scope.launch { submitPrizeDirect(state, onSuccess, onSaved, onBack) } }
        controller.handleShare = { state.handleShare(shareScope, shareDrawerController, navigate) }
        controller.preview = { state.preview(scope, navigate) }
        // Its result is the effect's dispose handler, given the state and the subscription id
        // bound above.
        PrizeDirectDisposable(state, personPhoneSubscriptionId)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .background(colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // phoneCount is the list size, so blank phone entries are counted too.
            PrizeLikePersonRow(
                personType = state.myForm.personType,
                phoneCount = state.myForm.phoneList.size,
                onClick = { state.openLikeSetting(navigate, hideKeyboard) }
            )
            PrizeLikeDivider()
            PrizeLikeTimesRow(
                value = state.myForm.prizeTimes,
                onClick = { state.openTimesKeyboard(keyboardController, hideKeyboard) }
            )
            PrizeLikeSpacer(5)
            PrizeLikePrizeHeader(rateText = state.getRateText())
            // Items are rebuilt from settingList on each recomposition; a name edit patches only
            // attributeValue at that index, while a rate goes through the number keyboard.
            PrizeLikeSettingList(
                settings = state.myForm.settingList.map { PrizeLikeSettingItem(it.attributeName, it.attributeValue, it.attributeRate) },
                formDataVersion = state.formDataVersion,
                onPrizeNameChange = { index, value ->
                    state.patchSettingItem(index, PrizeDirectSettingItemPatch(attributeValue = value))
                },
                onRateClick = { index -> state.openRateKeyboard(index, keyboardController, hideKeyboard) }
            )
            PrizeLikeSpacer(5)
            PrizeLikeEndTimeRow(
                followDate = state.getFollowDate(),
                onClick = { state.openDatePicker(dateTimePickerController, hideKeyboard) }
            )
            PrizeLikeSpacer(5)
            PrizeLikeRemarks(
                remarks = state.myForm.remarks,
                onRemarksChange = { value -> state.patchForm(PrizeDirectFormPatch(remarks = value)) }
            )
            PrizeLikeTips()
            // Blank space at the end lets the last rows scroll higher in the column.
            Spacer(modifier = Modifier.fillMaxWidth().height(200.dp))
        }
        DateTimePicker(controller = dateTimePickerController)
        Keyboard(controller = keyboardController)
        if (parentShareDrawerController == null) {
            ShareDrawer(controller = shareDrawerController)
        }
    }
}

// Eight prizes at 12.5% each; the first is the consolation prize.
internal fun defaultPrizeDirectSettingList(): List<PrizeDirectSettingItem> {
    // Rates are strings; eight entries of 12.5 add up to 100. Each call builds new items, so forms
    // do not share instances.
    return listOf(
        PrizeDirectSettingItem("\u5956\u54c1\u4e00", "\u8c22\u8c22\u53c2\u4e0e", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u4e8c", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u4e09", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u56db", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u4e94", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u516d", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u4e03", "", "12.5"),
        PrizeDirectSettingItem("\u5956\u54c1\u516b", "", "12.5")
    )
}

/**
 * Writes one object per item with the three attribute keys, keeping list order; an empty list
 * gives "[]".
 */
internal fun List<PrizeDirectSettingItem>.toJsonString(): String {
    val array = JSONArray()
    for (item in this) {
        array.put(
            JSONObject()
                .put("attributeName", item.attributeName)
                .put("attributeValue", item.attributeValue)
                .put("attributeRate", item.attributeRate)
        )
    }
    return array.toString()
}
