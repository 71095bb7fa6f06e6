/*
 * Builds the market "发布求购" (publish a purchase request) screen in Compose and keeps its form in
 * one PublishClueState held in a MutableState. The form is restored from PublishDraftCache when
 * the screen starts, and every edit through updateClue is saved back to it. Pickers run in two
 * ways: SelectSingle sheets and the date picker return results directly, while the brand, colour
 * and city pages are opened through onNavigate with an event name and send their results back
 * through EventUtil listeners set up by registerPublishEvents. Publishing first calls validate,
 * then asks for confirmation in a modal, then sends the request on a background dispatcher from
 * the screen's coroutine scope.
 */
package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.services.getLocationService
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.CustomerData
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.unit.Dp
import java.util.Calendar

private val PublishRed = Color(0xFFC40000)

private val logger = Logger("DiscoverMarketPublish")

/** 车龄选项配置 */

private val LicenceDateTypeConfig: List<DatePickerBothDateTypeConfig> = listOf(
    DatePickerBothDateTypeConfig("上牌日期", "yyyy-MM")
)


/** 子路由键名 */
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
/**
 * Must equal the label in LicenceDateTypeConfig so the date picker opens on that single configured
 * type.
 */
private const val LICENCE_DATE_TYPE = "上牌日期"
private const val LOCATION_ROUTE = "pages/common/location/location"
private const val MUTI_SELECTOR_ROUTE = "pages/book/common/muti_selector/muti_selector"

/**
 * 市场发布页 入口。
 */
@Composable
fun DiscoverMarketPublishPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    PublishScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 市场发布页 入口（与 DiscoverMarketPublishPage 共用同一份实现）。
 */
@Composable
fun MarketPublishPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Delegates to the same PublishScreen as DiscoverMarketPublishPage, so the two entry points
    // behave the same.
    PublishScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}


/**
 * 发布求购 - 页面主体
 */
@Composable
private fun PublishScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val density = LocalDensity.current
    // 导航栏高度不可用时，底部至少留 10dp
    val safeBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        .let { if (it > 0.dp) it else 10.dp }
    // The scope is tied to this composition, so a publish request still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The draft is restored only on first composition, and recomposition reuses the same state.
    // Every helper below reads and writes through this one holder.
    val clueState = remember { mutableStateOf(PublishDraftCache.restore()) }
    val clue by clueState
    // Remembers the city filled in by location so that a form holding only that auto-filled city
    // can be told apart from one the user has edited.
    var autoLocatedPlate by remember { mutableStateOf("") }
    val carAgeController = remember { SelectSingleController() }
    val daysController = remember { SelectSingleController() }
    val showDatePickerState = remember { mutableStateOf(false) }
    val showDatePicker by showDatePickerState

    // rememberUpdatedState lets the event listeners, registered once, always call the newest
    // lambda without registering again.
    val latestApplyBrandPayload = rememberUpdatedState { payload: Any? -> applyBrandPayload(clueState, payload) }
    val latestApplyOutsideColorPayload = rememberUpdatedState { payload: Any? -> applyOutsideColorPayload(clueState, payload) }
    val latestApplyLicensePlatePayload = rememberUpdatedState { payload: Any? -> applyLicensePlatePayload(clueState, payload) }

    // 若草稿中未带预上牌城市，再尝试通过定位获取
    LaunchedEffect(Unit) {
        // If the draft already has a city, no location lookup is made.
        if (clue.licensePlate.isNotBlank()) return@LaunchedEffect
        try {
            val location = getLocationService().getCurrentLocation()
            // Checked again after the suspending location call, because the user may have chosen a
            // city while the lookup was running.
            if (clue.licensePlate.isBlank()) {
                val parts = listOf(location.province.trim(), location.city.trim())
                    .filter { it.isNotBlank() }
                // Blank parts are dropped first. For example, province "广东省" with city "深圳市" gives
                // "广东省-深圳市", equal province and city give just one of them, and a single non-blank
                // part is used alone.
                val plate = when {
                    parts.isEmpty() -> ""
                    parts.size == 1 -> parts[0]
                    parts[0] == parts[1] -> parts[0]
                    else -> parts.joinToString("-")
                }
                if (plate.isNotBlank()) {
                    autoLocatedPlate = plate
                    // Only licensePlate is set here; the separate city field stays as it was,
                    // unlike the result from the city page.
                    updateClue(clueState, clue.copy(licensePlate = plate))
                }
            }
        } catch (_: Exception) {
        }
    }

    // 注册回调，监听品牌/颜色/车牌选择返回事件
    DisposableEffect(Unit) {
        // The Unit key registers the listeners once per composition, and the returned
        // DisposableEffectResult removes them when the screen leaves composition.
        registerPublishEvents(latestApplyBrandPayload, latestApplyOutsideColorPayload, latestApplyLicensePlatePayload)
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top
    ) {
        val showDirtyDot = clue.copy(carAge = clue.carAge.ifBlank { "不限" }) != PublishClueState(
            carAge = "不限",
            licensePlate = autoLocatedPlate
        )
        // The back action discards the draft through closePage, and the right action runs the same
        // publish flow as the bottom button.
        NavBar(
            title = "发布求购",
            navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
            titleColor = colorResource(id = R.color.color_333333),
            backIconColor = colorResource(id = R.color.color_333333),
            onBackClick = {
                closePage(onBack)
            },
            onRightClick = {
                onPublish(clueState, scope, onBack)
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top
        ) {
            // Brand changes go straight into the clue state. Adding a brand happens only through
            // the event returned from the car system page.
            BrandSection(
                brands = clue.brand,
                onOpenBrand = { openBrandPage(onNavigate, clueState) },
                onDeleteBrand = { index -> removeBrandAt(clueState, index) },
                onClearBrand = { clearBrands(clueState) }
            )

            DividerLine()
            SelectRow(
                title = "求购车龄",
                value = clue.carAge.ifBlank { "不限" },
                arrow = "\ueab5",
                onClick = { openCarAgePicker(carAgeController, clueState) }
            )
            // The date row appears only for the exact "自定义上牌日期" label that confirmCarAge stores.
            if (clue.carAge == "自定义上牌日期") {
                DividerLine()
                DateRangeRow(
                    startDate = clue.startDate,
                    endDate = clue.endDate,
                    onClick = { openDateDialog(showDatePickerState) }
                )
            }
            DividerLine()
            // Colours are joined with two spaces, and an empty list shows "不限".
            SelectRow(
                title = "外观颜色",
                value = clue.outsideColor.joinToString("  ").takeIf { clue.outsideColor.isNotEmpty() } ?: "不限",
                arrow = "\ueac3",
                onClick = { openOutsideColorPage(onNavigate, clueState) }
            )
            DividerLine()
            // Picking a purchase mode replaces buyType with the tapped label.
            BuyTypeRow(
                selected = clue.buyType,
                onSelect = { updateClue(clueState, clue.copy(buyType = it)) }
            )
            DividerLine()
            // The value chosen here comes back through the "publish.licensePlate" event, not
            // through a return value.
            SelectRow(
                title = "预上牌城市",
                value = clue.licensePlate.ifBlank { "未选择" },
                arrow = "\ueab5",
                onClick = { openLicensePlatePage(onNavigate) }
            )
            DividerLine()
            // days is shown with the "天" suffix, in the same form as the DaysOptions labels.
            SelectRow(
                title = "求购期限",
                value = "${clue.days}天",
                arrow = "\ueab5",
                onClick = { openDaysPicker(daysController, clueState) }
            )
            // setRemark saves every keystroke to the draft through updateClue.
            RemarksEditor(
                value = clue.remarks,
                onChange = { setRemark(clueState, it) }
            )

            Spacer(Modifier.height(100.dp))
        }

        // safeBottom lifts the button above the navigation bar, or by 10dp when no inset is
        // reported.
        BottomPublishBar(
            bottomSafe = safeBottom,
            onPublish = { onPublish(clueState, scope, onBack) }
        )
    }

    // Both sheets sit outside the Column so they draw over the page. Each is opened only through
    // its controller.
    SelectSingle(
        controller = carAgeController,
        onConfirm = { confirmCarAge(clueState, it) }
    )
    SelectSingle(
        controller = daysController,
        onConfirm = { confirmDays(clueState, it) }
    )
    // The date picker exists only while showDatePicker is true. hideSheet resets the flag when the
    // picker hides.
    if (showDatePicker) DatePickerBoth(
        dateTypeConfigList = LicenceDateTypeConfig,
        dateType = LICENCE_DATE_TYPE,
        initialStartDate = clue.startDate,
        initialEndDate = clue.endDate,
        onConfirm = { confirmLicenceDate(clueState, it) },
        onHide = { hideSheet(showDatePickerState) }
    )
}


private fun clueValue(state: MutableState<PublishClueState>): PublishClueState {
    return state.value
}

private fun stringValue(state: MutableState<String>): String {
    return state.value
}

private fun boolValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBoolValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Every change to the clue is also kept as a draft.
private fun updateClue(state: MutableState<PublishClueState>, next: PublishClueState) {
    state.value = next
    PublishDraftCache.save(next)
}

private fun closePage(onBack: () -> Unit) {
    // The saved draft is discarded before navigating back, so an explicit close does not leave the
    // form cached.
    PublishDraftCache.clear()
    onBack()
}

/**
 * The second label is compared as an exact string in confirmCarAge, validate and PublishScreen.
 */
private val CarAgeOptions = listOf("不限", "自定义上牌日期")
/**
 * Gives the labels "1天" through "30天", which confirmDays parses back to numbers.
 */
private val DaysOptions = (1..30).map { "${it}天" }

private fun addBrand(state: MutableState<PublishClueState>, brand: PublishBrandItem) {
    // At most 3 brands are allowed. Once the limit is reached, any further selection only shows a
    // toast.
    if (clueValue(state).brand.size >= 3) {
        Uni.showToast("最多选择3个求购车型")
        return
    }
    // Duplicates, as judged by sameAs, are dropped without any message.
    if (clueValue(state).brand.any { it.sameAs(brand) }) return
    updateClue(state, clueValue(state).copy(brand = clueValue(state).brand + brand))
}

private fun openBrandPage(openPage: (String, Map<String, Any?>) -> Unit, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    // Same limit as addBrand, checked before navigating so the picker does not open when no slot
    // is free.
    if (clueValue(state).brand.size >= 3) {
        Uni.showToast("最多选择3个求购车型")
        return
    }
    // The "event" value must match the "publish.brand" name that registerPublishEvents listens on.
    openPage(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "selectAll" to false,
            "selectCartype" to true,
            "event" to "publish.brand"
        )
    )
}

private fun openCarAgePicker(controller: SelectSingleController, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    // A blank carAge preselects "不限", matching what the row shows.
    controller.open(
        SelectSingleOpenParams(
            value = clueValue(state).carAge.ifBlank { "不限" },
            tip = "求购车龄",
            options = CarAgeOptions
        )
    )
}

private fun confirmCarAge(state: MutableState<PublishClueState>, result: SelectSingleResult) {
    // A blank label is stored as "不限".
    val age = result.label.ifBlank { "不限" }
    if (age == "自定义上牌日期") {
        // Existing dates are kept. Only blank ones get the default range of three years up to the
        // current month.
        val defaultRange = defaultDateRange()
        updateClue(
            state,
            clueValue(state).copy(
                carAge = age,
                startDate = clueValue(state).startDate.ifBlank { defaultRange.first },
                endDate = clueValue(state).endDate.ifBlank { defaultRange.second }
            )
        )
    } else {
        // Any other choice clears both dates, so validate and the request do not carry a stale
        // range.
        updateClue(
            state,
            clueValue(state).copy(
                carAge = age,
                startDate = "",
                endDate = ""
            )
        )
    }
}

private fun openDateDialog(state: MutableState<Boolean>) {
    Uni.hideKeyboard()
    // The flag alone controls whether PublishScreen shows DatePickerBoth.
    setBoolValue(state, true)
}

private fun confirmLicenceDate(state: MutableState<PublishClueState>, result: DatePickerBothResult) {
    // The picker's strings are stored as returned, without checking that the start comes before
    // the end.
    updateClue(
        state,
        clueValue(state).copy(
            startDate = result.startDate,
            endDate = result.endDate
        )
    )
}

private fun openLicensePlatePage(openPage: (String, Map<String, Any?>) -> Unit) {
    Uni.hideKeyboard()
    // The result returns through the "publish.licensePlate" event and is parsed by
    // applyLicensePlatePayload.
    openPage(
        "pages/common/location/location",
        mapOf(
            "event" to "publish.licensePlate",
            "hideNationwide" to true
        )
    )
}

private fun openDaysPicker(controller: SelectSingleController, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    controller.open(
        SelectSingleOpenParams(
            value = clueValue(state).days.toString(),
            tip = "求购期限",
            options = DaysOptions
        )
    )
}

private fun confirmDays(state: MutableState<PublishClueState>, result: SelectSingleResult) {
    // The numeric value is tried first, then the label with "天" removed (for example "15天" gives
    // 15). If neither parses, nothing changes.
    val days = result.value.toIntOrNull() ?: result.label.removeSuffix("天").toIntOrNull() ?: return
    // Numbers outside 1..30 are ignored, which keeps days within the range of DaysOptions.
    if (days !in 1..30) return
    updateClue(state, clueValue(state).copy(days = days))
}

private fun openOutsideColorPage(openPage: (String, Map<String, Any?>) -> Unit, state: MutableState<PublishClueState>) {
    Uni.hideKeyboard()
    // The current colours are passed as both "item" and "selected", with a limit of 5. The list
    // offered comes from the labels in CustomerData.outColor.
    openPage(
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "外观颜色",
            "event" to "publish.outsideColor",
            "max" to 5,
            "item" to clueValue(state).outsideColor,
            "selected" to clueValue(state).outsideColor,
            "list" to CustomerData.outColor.map { mapOf("label" to it.label) }
        )
    )
}

/**
 * A publish needs at least one brand, and custom car age also needs both dates. The first rule
 * that fails shows its toast and stops the check.
 */
private fun validate(state: MutableState<PublishClueState>): Boolean {
    if (clueValue(state).brand.isEmpty()) {
        Uni.showToast("请选择求购车型")
        return false
    }
    if (
        clueValue(state).carAge == "自定义上牌日期" &&
        (clueValue(state).startDate.isBlank() || clueValue(state).endDate.isBlank())
    ) {
        Uni.showToast("请选择上牌日期")
        return false
    }
    return true
}

private fun doPublish(scope: kotlinx.coroutines.CoroutineScope, onBack: () -> Unit, state: MutableState<PublishClueState>) {
    // A user id of 0 or less is treated as not logged in, and no request is made.
    val userId = userService.getRuntimeUserId()
    if (userId <= 0L) {
        Uni.showToast("请先登录")
        return
    }
    // The loading dialog is shown before launch, and each branch below hides it again: success,
    // server failure, cancellation and error.
    Uni.showLoading("发布中...")
    scope.launch {
        try {
            // The network call runs on Dispatchers.IO. It reads the clue at the time it runs,
            // after the user has confirmed.
            val result = withContext(Dispatchers.IO) { postPublishClue(userId, state) }
            Uni.hideLoading()
            // Success means a response code of 200 or 0, according to isSuccessCode.
            if (responseCode(result).isSuccessCode()) {
                Uni.showSuccessToast("发布成功")
                // The reload events are sent before leaving so that listening lists can refresh.
                // The draft is cleared only after a successful publish.
                EventUtil.fire("clue.reload", true)
                EventUtil.fire("myClue.reload", true)
                PublishDraftCache.clear()
                // Waits one second so the success toast can be seen before the page closes.
                delay(1000)
                onBack()
            } else {
                // A non-success response shows the server's "msg" text, or "发布失败" if that text is
                // blank.
                Uni.showFailToast(asString(result["msg"]).ifBlank { "发布失败" })
            }
        } catch (cancel: CancellationException) {
            Uni.hideLoading()
            // Cancellation is rethrown after hiding the loader so the coroutine still ends as
            // cancelled.
            throw cancel
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[DiscoverMarketPublish] publish error", error.message)
            Uni.showFailToast("网络异常，请稍候再试")
        }
    }
}

private fun onPublish(state: MutableState<PublishClueState>, scope: kotlinx.coroutines.CoroutineScope, onBack: () -> Unit) {
    Uni.hideKeyboard()
    // A form that fails validation never reaches the confirmation modal.
    if (!validate(state)) return
    Uni.showModal(
        title = "提示",
        content = "确定发布吗？",
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) doPublish(scope, onBack, state)
    }
}

private fun applyBrandPayload(state: MutableState<PublishClueState>, payload: Any?) {
    // A payload that is not a map is ignored.
    val brand = payload.asMap() ?: return
    // A payload flagged switchTemplateOnly adds no brand.
    if (brand["switchTemplateOnly"] == true) return
    addBrand(state, brand.toPublishBrandItem())
}

private fun applyOutsideColorPayload(state: MutableState<PublishClueState>, payload: Any?) {
    // The list replaces the whole colour selection instead of adding to it.
    updateClue(state, clueValue(state).copy(outsideColor = payload.asStringList()))
}

private fun applyLicensePlatePayload(state: MutableState<PublishClueState>, payload: Any?) {
    // A missing or non-map payload becomes an empty map, which gives blank province and city.
    val value = payload.asMap().orEmpty()
    val province = asString(value["province"])
    val city = asString(value["city"])
    // A blank province or one equal to the city gives just the city. Otherwise the result is
    // "province-city", the same form as the location lookup.
    val plate = if (province.isBlank() || province == city) city else "$province-$city"
    updateClue(state, clueValue(state).copy(licensePlate = plate, city = city))
}

private fun removeBrandAt(state: MutableState<PublishClueState>, index: Int) {
    val cur = clueValue(state)
    // Removes by position, so an index outside the list leaves the brands unchanged.
    updateClue(state, cur.copy(brand = clueValue(state).brand.filterIndexed { i, _ -> i != index }))
}

private fun clearBrands(state: MutableState<PublishClueState>) {
    updateClue(state, clueValue(state).copy(brand = emptyList()))
}

private fun setLicensePlate(state: MutableState<PublishClueState>, value: String) {
    updateClue(state, clueValue(state).copy(licensePlate = value))
}

private fun setRemark(state: MutableState<PublishClueState>, value: String) {
    updateClue(state, clueValue(state).copy(remarks = value))
}

private fun hideSheet(state: MutableState<Boolean>) = setBoolValue(state, false)

private fun DisposableEffectScope.registerPublishEvents(
    onBrand: State<(Any?) -> Unit>,
    onOutsideColor: State<(Any?) -> Unit>,
    onLicensePlate: State<(Any?) -> Unit>
): DisposableEffectResult {
    // Each listener calls .value at the time the event arrives, so it reaches the latest lambda
    // from rememberUpdatedState.
    val brandToken = EventUtil.on("publish.brand") {
        onBrand.value(it)
    }
    val colorToken = EventUtil.on("publish.outsideColor") {
        onOutsideColor.value(it)
    }
    val plateToken = EventUtil.on("publish.licensePlate") {
        onLicensePlate.value(it)
    }

    // Deliver values that were posted before the listeners were registered.
    EventUtil.consumeSticky("publish.brand")?.let {
        onBrand.value(it)
    }
    // Each sticky value is taken once through consumeSticky and passed to the same handler as a
    // live event.
    EventUtil.consumeSticky("publish.outsideColor")?.let {
        onOutsideColor.value(it)
    }
    EventUtil.consumeSticky("publish.licensePlate")?.let {
        onLicensePlate.value(it)
    }

    // Listeners are removed by the tokens returned from EventUtil.on, so only these three
    // registrations are removed.
    return onDispose {
        EventUtil.off(brandToken)
        EventUtil.off(colorToken)
        EventUtil.off(plateToken)
    }
}

// Brand selection header, the selected brand chips and the clear-all control.
@Composable
private fun BrandSection(
    brands: List<PublishBrandItem>,
    onOpenBrand: () -> Unit,
    onDeleteBrand: (Int) -> Unit,
    onClearBrand: () -> Unit
) {
    Column(
        modifier = Modifier.background(colorResource(R.color.color_FFFFFF))
    ) {
        // The whole header row is clickable and opens the brand page, subject to the 3-brand
        // limit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable { onOpenBrand() }
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = "求购车型", fontSize = 14.sp, color = colorResource(R.color.color_454545))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Shows the count once any brand is selected, and greys out "未选择" when none is.
                Text(
                    text = if (brands.isEmpty()) "未选择" else "已选择${brands.size}求购车型",
                    fontSize = 16.sp,
                    color = colorResource(if (brands.isEmpty()) R.color.color_A9A9A9 else R.color.color_454545),
                    fontWeight = if (brands.isEmpty()) FontWeight.Normal else FontWeight.Bold
                )
                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_000000), modifier = Modifier.padding(start = 5.dp))
            }
        }
        // The chip area and the clear control appear only when at least one brand is selected.
        if (brands.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(bottom = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The 60dp end padding leaves room for the 30dp clear box aligned at the top end.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, end = 60.dp, top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    brandChipsContent(brands, onDeleteBrand, this)
                }
                // The clear box removes every brand at once through clearBrands.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 15.dp, top = 6.dp)
                        .size(30.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable { onClearBrand() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painter = painterResource(R.drawable.delete_old), contentDescription = null, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

// The selected brand chips; a tap on a chip removes that brand.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun brandChipsContent(brands: List<PublishBrandItem>, onDeleteBrand: (Int) -> Unit, scope: FlowRowScope) {
    // The list index is passed to onDeleteBrand, which matches removeBrandAt's filterIndexed
    // position.
    brands.forEachIndexed { index, item ->
        Row(
            modifier = Modifier.height(26.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(horizontal = 12.dp)
                .clickable { onDeleteBrand(index) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long names are cut to one line with an ellipsis.
            Text(text = item.displayText(), color = colorResource(id = R.color.color_000000), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Image(painter = painterResource(id = R.drawable.close), contentDescription = null, modifier = Modifier.padding(start = 5.dp).size(9.dp))
        }
    }
}

@Composable
private fun SelectRow(title: String, value: String, arrow: String, onClick: () -> Unit) {
    // The whole 45dp row is the tap target, not just the value.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(45.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
                .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = colorResource(id = R.color.color_454545), fontSize = 14.sp)
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Long values are cut to one line so the row height stays fixed.
            Text(
                text = value,
                color = colorResource(id = R.color.color_454545),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                symbol = arrow,
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}


@Composable
private fun DateRangeRow(
    startDate: String,
    endDate: String,
    onClick: () -> Unit,
) {
    // Both chips open the same date dialog, so the start and the end are chosen together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank date shows "请选择" instead of empty text.
        DateChip(text = startDate.ifBlank { "请选择" }, onClick = onClick)
        Box(
            modifier = Modifier
                .padding(horizontal = 5.dp)
                .width(10.dp)
                .height(1.5.dp)
                .background(colorResource(R.color.color_333333))
        )
        DateChip(text = endDate.ifBlank { "请选择" }, onClick = onClick)
    }
}

@Composable
private fun DateChip(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(3.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_454545),
            fontSize = 14.sp
        )
        Icon("\ueab5", 10f, colorResource(R.color.color_000000), modifier = Modifier.padding(start = 5.dp))
    }
}

// Purchase-mode row: a label followed by the selectable payment options.
@Composable
private fun BuyTypeRow(selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(45.dp)
            .background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "求购方式", color = colorResource(R.color.color_454545), fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The three labels are fixed. If buyType matches none of them, no option is shown as
            // checked.
            listOf("贷款", "全款", "都可以").forEach { item ->
                Row(
                    modifier = Modifier.padding(start = 15.dp).clickable { onSelect(item) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(if (selected == item) R.drawable.toggle_check else R.drawable.toggle_bg),
                        contentDescription = null, modifier = Modifier.size(15.dp)
                    )
                    Text(
                        text = item, modifier = Modifier.padding(start = 3.dp),
                        color = colorResource(if (selected == item) R.color.color_454545 else R.color.color_A9A9A9),
                        fontSize = 16.sp, fontWeight = if (selected == item) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

@Composable
private fun RemarksEditor(value: String, onChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 12.5.dp, end = 12.5.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val textStyle = TextStyle(
            color = colorResource(R.color.color_333333),
            fontSize = 13.sp,
            lineHeight = 15.sp
        )
        // The height is recalculated from the text on each composition, so the box grows with line
        // breaks and longer text.
        val editorModifier = Modifier
            .fillMaxWidth()
            .height(remarksInputHeightDp(value).dp)
            .clip(RoundedCornerShape(2.5.dp))
            .background(colorResource(R.color.color_F5F5F5))
            .padding(10.dp)
        // Input longer than 255 characters is cut to its first 255 before it is stored.
        BasicTextField(
            value = value,
            onValueChange = { onChange(it.take(255)) },
            modifier = editorModifier,
            textStyle = textStyle,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The hint shows for blank text, including text made only of whitespace.
                    if (value.isBlank()) {
                        Text(
                            text = "其他备注",
                            color = colorResource(R.color.color_C4C4C4),
                            fontSize = 13.sp,
                            lineHeight = 15.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/** Estimate wrapped lines by CJK-aware char width (CJK = 1 unit, other chars = 0.5). */
private fun remarksInputHeightDp(text: String): Float {
    // These pixel counts are halved at the end to give dp, and a CJK character counts as one unit
    // of line width.
    val cjkCharsPerLine = 26
    val lineHeightPx = 26
    val lineGapPx = 10
    val textVerticalPadding = 25 + 25
    var lines = 0
    // Each line separated by '\n' is measured on its own, and even an empty one counts as one
    // line.
    text.split('\n').forEach { segment ->
        var width = 0f
        segment.forEach { ch ->
            width += if (ch.code in 0x4E00..0x9FA5) 1f else 0.5f
        }
        // For example, 60 CJK characters give ceil(60/26) = 3 lines, and an empty segment still
        // counts as 1.
        lines += ceil(width / cjkCharsPerLine).toInt().coerceAtLeast(1)
    }
    // For 3 lines: 3*26 + 2*10 + 50 = 148 px, which becomes 74dp.
    val rawHeightPx = lines * lineHeightPx + (lines - 1) * lineGapPx + textVerticalPadding
    // Empty text gives 26 + 0 + 50 = 76 px, which the 120 px minimum raises to 60dp. So 60dp is
    // the smallest height.
    return rawHeightPx.coerceAtLeast(120) / 2f
}


@Composable
private fun BottomPublishBar(
    bottomSafe: Dp,
    onPublish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        // The bottom inset is added to the height and also used as bottom padding, so the 40dp
        // button stays above it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomSafe)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomSafe),
        ) {
            // The whole rounded button is the tap target, and it runs the same
            // validate-and-confirm flow as the nav bar action.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(PublishRed)
                    .clickable { onPublish() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "立即发布",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun DividerLine() {
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

private fun Map<String, Any?>.toPublishBrandItem(): PublishBrandItem {
    // The "brandName" and "seriesName" keys are preferred, with "brand" and "series" used when
    // they are blank.
    val brand = this["brandName"].asString().ifBlank { this["brand"].asString() }
    val series = this["seriesName"].asString().ifBlank { this["series"].asString() }
    return PublishBrandItem(
        brand = brand,
        series = series,
        carBrandId = this["carBrandId"].asString(),
        carSeriesId = this["carSeriesId"].asString(),
    )
}

private fun PublishBrandItem.displayText(): String {
    // Without a series id only the brand is shown, even if a series name is present.
    return if (carSeriesId.isBlank()) brand else "$brand $series"
}

private fun PublishBrandItem.sameAs(other: PublishBrandItem): Boolean {
    // The ids are compared only when both items have all four ids. Otherwise the brand and series
    // names are compared.
    return if (carBrandId.isNotBlank() && carSeriesId.isNotBlank() && other.carBrandId.isNotBlank() && other.carSeriesId.isNotBlank()) {
        carBrandId == other.carBrandId && carSeriesId == other.carSeriesId
    } else {
        brand == other.brand && series == other.series
    }
}

internal fun PublishClueState.toRequestMap(userId: Long): Map<String, Any> {
    // Each brand becomes a map of four strings. The other fields are copied from the clue as they
    // are.
    val brandMapList = brand.map { item ->
        mapOf(
            "brand" to item.brand,
            "series" to item.series,
            "carBrandId" to item.carBrandId,
            "carSeriesId" to item.carSeriesId
        )
    }

    // insideColor, which this screen never edits, is sent with whatever value the clue holds.
    return mapOf(
        "userId" to userId,
        "brand" to brandMapList,
        "carAge" to carAge,
        "startDate" to startDate,
        "endDate" to endDate,
        "outsideColor" to outsideColor,
        "insideColor" to insideColor,
        "buyType" to buyType,
        "licensePlate" to licensePlate,
        "city" to city,
        "days" to days,
        "remarks" to remarks
    )
}

// Range from the same month three years ago up to the current month, as "yyyy-MM".
private fun defaultDateRange(): Pair<String, String> {
    // Calendar months start at 0, so one is added to get month 1 to 12.
    val calendar = Calendar.getInstance()
    val month = calendar.get(Calendar.MONTH) + 1
    val end = "%04d-%02d".format(calendar.get(Calendar.YEAR), month)
    // The start uses the same month three years earlier. In month M of year Y the range is (Y-3)-M
    // to Y-M.
    val start = "%04d-%02d".format(calendar.get(Calendar.YEAR) - 3, month)
    return start to end
}

private fun setClueState(state: MutableState<PublishClueState>, value: PublishClueState) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentCallbackFirst(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

private fun currentCallbackSecond(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

private fun currentCallbackThird(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

/**
 * Codes 200 and 0 both count as success. Every other code goes to the failure branch of doPublish.
 */
private fun Int.isSuccessCode(): Boolean = this == 200 || this == 0
