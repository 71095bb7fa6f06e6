/*
 * Renders the settings tab of a shop car's details page and carries out its edits. Route
 * parameters become SettingBill, SettingCar and SettingShop through the lenient as* readers at the
 * end of the file. Setting keeps the bill in one MutableState, which the rows read and which each
 * edit replaces with a copy through updateBill. Report-visibility toggles post to the server and
 * change that state only after a 200 code. Pages opened from the rows send their results back
 * through EventUtil listeners, which storeDetailsEffect registers and removes on dispose. The list
 * scroll position is saved under a store and bill key.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.offset
import cn.valrorio.common.components.Icon
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import cn.valrorio.common.constants.BillData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyBill
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyCar
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyCitywideOrder
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyFromData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyFromPerson
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyLocationData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyLocationPoint
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyOilCost
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyShop
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyStoreLocation
import org.json.JSONObject

private const val MODIFY_PRICE_TIMEOUT_MS = 15000L
private const val SETTING_ROW_HEIGHT = 50

// Setting page entry point: builds the page parameters from the route map and forwards them to Setting.
@Composable
fun ShopCarDetailsComponentsSettingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the route map is converted again only when a different map arrives, not on
    // every recomposition of this page.
    val pageParams = remember(params) { params.toSettingPageParams() }
    // The converted params are spread into Setting's arguments, and the modifier from
    // customKeyboardPan is passed down to the outer Box of the page.
    Setting(
        isRoot = pageParams.isRoot,
        bill = pageParams.bill,
        car = pageParams.car,
        shop = pageParams.shop,
        onBack = onBack,
        // The pages opened from this tab take no null values.
        onNavigate = { route, routeParams -> onNavigate(route, routeParams.orEmpty().filterValues { it != null } as Map<String, Any>) },
        modifier = Modifier.customKeyboardPan()
    )
}

/**
 * Builds the settings list for one car. The bill is copied into local state so that edits show at
 * once, while car and shop are read as passed. Price-type results, scroll memory and edit rights
 * are all derived here and passed down to the row builders.
 */
@Composable
fun Setting(
  isRoot: Boolean = false,
  bill: SettingBill = SettingBill(),
  car: SettingCar = SettingCar(),
  shop: SettingShop = SettingShop(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
  modifier: Modifier = Modifier
) {
  // Price saves, report toggles, refresh and delete launch their requests in this scope, so those
  // coroutines are tied to this composition and are cancelled when it leaves.
  val scope = rememberCoroutineScope()
  // Keyed on bill, so handing in a new bill instance resets the state and drops local edits.
  // Recompositions with the same bill keep the edited copy.
  val billState = remember(bill) {
    mutableStateOf(bill)
  }
  var settingBill by billState

  // Both keys are recomputed only when sbId changes. The DisposableEffect and LaunchedEffect below
  // are keyed on them, so a new sbId moves the price-type listeners to the new keys.
  val onlinePriceTypeEventKey = remember(settingBill.sbId) {
    priceTypeResultEventKey("stores-details.priceType", settingBill.sbId)
  }
  val hallPriceTypeEventKey = remember(settingBill.sbId) {
    priceTypeResultEventKey("stores-details.hallPriceType", settingBill.sbId)
  }

  // The same controller is given to the price rows that open the keyboard and to the
  // KeyboardCustom overlay at the bottom of the Box. That shared instance links the two.
  val keyboardCustomController = remember {
    KeyboardCustomController()
  }
  // Shared by the transfer-times picker action and the SelectSingle overlay, whose confirm goes to
  // confirmTransferTimes.
  val modalSelectSingleController = remember {
    SelectSingleController()
  }
  // Picks the first positive id in the order bill.sbId, car.sbId, bill.billId, car.billId. For
  // example, bill.sbId 0 and car.sbId 42 with storeId 7 give "7|42". When no id is positive the
  // key is empty, and the scroll-saving effect below then does nothing.
  val settingScrollStorageKey = remember(
    shop.storeId,
    bill.sbId,
    bill.billId,
    car.sbId,
    car.billId
  ) {
    val billId = listOf(bill.sbId, car.sbId, bill.billId, car.billId)
      .firstOrNull { it > 0 } ?: 0L
    if (billId > 0) "${shop.storeId}|$billId" else ""
  }
  // Read once per key, so the list opens at the position last saved for this store and bill.
  val savedScrollPosition = remember(settingScrollStorageKey) {
    SettingScrollMemory.get(settingScrollStorageKey)
  }
  // Recreated when the key changes, so a different car starts at its own saved index and offset
  // instead of keeping the previous car's scroll.
  val lazyListState = remember(settingScrollStorageKey) {
    LazyListState(savedScrollPosition.itemIndex, savedScrollPosition.itemOffset)
  }
  // The value of shop.market is used both for edit rights and to choose the market wording of the
  // refresh and delete buttons.
  val selfSerivceMod = shop.market
  val isAdmin = shop.storeRole == "管理员" || shop.storeRole == "管理者"
  // Recomputed only when one of the listed keys changes. The current user id is read inside the
  // block but is not a key.
  val enableEdit = remember(
    selfSerivceMod,
    isAdmin,
    settingBill.fromPerson.userId,
    shop.storeRole,
    shop.carRefresh,
    shop.carDelete
  ) {
    // Because && binds tighter than ||, the last clause reads as storeRole "成员" AND (carRefresh or
    // carDelete is "是"). Example: a member with carRefresh "否" and carDelete "是" in a market can
    // edit. A non-market shop can always edit.
    !selfSerivceMod
        || isAdmin
        || settingBill.fromPerson.userId == userService.getUser().userId
        || shop.storeRole == "成员" && (shop.carRefresh == "是" || shop.carDelete == "是")
  }
  // One-shot callback names of the report pages this tab opens, with the scroll memory they save.
  val eventCallbacks = remember { mutableStateListOf<String>() }
  // Passed to storeDetailsEffect, which clears it on dispose.
  val offListeners = remember { mutableStateListOf<Pair<String, String>>() }
  // Rebuilt only with a new scroll key or list state, so the report rows always save scroll under
  // the key of the car being shown.
  val ctx = remember(settingScrollStorageKey, lazyListState) { BillContext(settingScrollStorageKey, lazyListState, eventCallbacks) }
  // The listed-price rows follow the ledger when the car came from one; isSelf: the car is the user's own.
  val synced = settingBill.from.type == "账本"
  // Compared with the logged-in user on every recomposition. It is passed as the save permission
  // to the price, transfer, remark and introduce actions.
  val isSelf = settingBill.fromPerson.userId == userService.getUser().userId
  // Registers the bill-update listeners and removes them when any key changes or the tab leaves
  // composition. Changing shop also re-subscribes, because the price-type handlers capture it.
  DisposableEffect(onlinePriceTypeEventKey, hallPriceTypeEventKey, billState, shop) {
    storeDetailsEffect(onlinePriceTypeEventKey, hallPriceTypeEventKey, billState, scope, shop, offListeners)
  }
  // Picks up price-type results stored under the current keys when the effect starts or the keys
  // change. The online key is handled with false and the hall key with true, matching the flag
  // that openPriceTypePicker receives for each row.
  LaunchedEffect(onlinePriceTypeEventKey, hallPriceTypeEventKey) {
    EventUtil.consumeSticky(onlinePriceTypeEventKey)?.let {
      handlePriceTypeResult(scope, shop, billState, it, false)
    }
    EventUtil.consumeSticky(hallPriceTypeEventKey)?.let {
      handlePriceTypeResult(scope, shop, billState, it, true)
    }
  }
  // With no usable key there is nothing to save under, so no scroll tracking is started.
  LaunchedEffect(settingScrollStorageKey, lazyListState) {
    if (settingScrollStorageKey.isBlank()) return@LaunchedEffect
    // Emits each change of the first visible item or its offset. collectLatest drops an earlier
    // save if a newer position arrives while it is still running.
    snapshotFlow {
      lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
    }.collectLatest { (index, offset) ->
      saveSettingScrollMemory(settingScrollStorageKey, index to offset)
    }
  }
  // The Box stacks the list with the SelectSingle and KeyboardCustom overlays, which are composed
  // after it and so draw above it.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(id = R.color.color_F0F0F0))
  ) {
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 10.dp),
      horizontalAlignment = Alignment.Start,
      state = lazyListState
    ) {
      // The first card holds the price, transfer, remark, introduce and stage rows. The picker
      // keys are passed as hall key then online key.
      item {
        SettingCard(top = 10) {
          settingSections(synced, enableEdit, billState, isSelf, scope, shop, hallPriceTypeEventKey, onlinePriceTypeEventKey, onNavigate, car, keyboardCustomController, modalSelectSingleController)
        }
      }
      // Editors get the report rows with visibility toggles and modify pages. Others get a
      // read-only card that lists only reports whose staff visibility is on.
      if (enableEdit) settingCardsItem(scope, billState, ctx, onNavigate) else item { SettingItemContent(ctx, onNavigate, billState) }
      // The send action is wrapped so openSend receives this tab's onNavigate together with the
      // values the item hands back.
      settingSendCarItem(billState, { s, b -> openSend(onNavigate, s, b) }, shop)
      // The owner card is left out when the bill has no positive owner user id.
      if (settingBill.fromPerson.userId > 0L) settingOwnerItem(billState)
      // The delete, top and bottom buttons receive onBack so that the refresh and delete flows can
      // leave the page.
      settingButtonsItem(isRoot, selfSerivceMod, shop, scope, billState, onBack)
      item(content = lambda_685038235)
    }

    // The picked transfer count is applied through confirmTransferTimes in the shared scope.
    SelectSingle(controller = modalSelectSingleController,
      onConfirm = { confirmSelectResult ->
        confirmTransferTimes(scope, billState, confirmSelectResult)
      }
    )
    // 输入键盘
    KeyboardCustom(controller = keyboardCustomController)

  }
}

/**
 * Shared by all eight report toggles. Callers pass type 0 for the staff switch and type 1 for the
 * customer switch. The local bill is changed only after the server answers with code 200, so a
 * failed request leaves both switches as they were.
 */
private fun toggleReportStatus(scope: CoroutineScope, bill: MutableState<SettingBill>, url: String, newValue: Int, updateItem: (SettingBill) -> SettingBill, reloadBill: Boolean = false) {
    // A user id of zero or below stops here before any loading dialog or request.
    val currentUserId = ensureUserId()
    if (currentUserId <= 0) return

    scope.launch {
        Uni.showLoading("请稍候...")
        runCatching {
            // Built from bill.value when the coroutine runs, so the ids are those of the current
            // bill at that moment.
            val reportStatusRequestPairs: Map<String, Any> = mapOf("userId" to currentUserId, "billId" to bill.value.billId, "bookId" to bill.value.bookId, "type" to newValue)
            httpManager.post<Map<String, Any?>>(url, reportStatusRequestPairs)
        }.onSuccess { reportStatusResultMap ->
            Uni.hideLoading()
            // responseCode reads "code" and falls back to "status". Any other code shows the
            // server "msg", or "修改失败" when msg is missing or blank.
            if (reportStatusResultMap.responseCode() == 200) {
                // The copy is built from the bill as it is after the request, so edits that
                // arrived meanwhile are kept.
                updateBill(bill, updateItem)
                // Battery toggles pass reloadBill as true. Every other toggle uses the default,
                // false.
                notifyCarsChanged(bill, reloadBill)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(reportStatusResultMap.responseMsg("修改失败"))
            }
        }.onFailure { error ->
            Uni.hideLoading()
            // Only exceptions from the request itself reach this branch. A non-200 answer is
            // handled in onSuccess.
            settingLogger.error("[Setting] toggle report status failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Moves the car to the top of the list, or to the bottom when toBottom is set, after a confirm
 * dialog. The steps of the move itself are run by RefreshCarTask.
 */
internal fun refreshCar(isMarket: Boolean, stores: SettingShop, scope: CoroutineScope, bill: MutableState<SettingBill>, navigateBack: () -> Unit, toBottom: Boolean) {
    val roleName = if (isMarket) "市场" else "店铺"
    // Only the exact value "否" blocks a member, and the dialog offers to call the owner's phone. A
    // blank carRefresh lets the member go on.
    if (stores.storeRole == "成员" && stores.carRefresh == "否") {
        showConfirm("您暂无刷新车辆权限，请联系${roleName}创建人开通", "联系${roleName}创建人") { makePhoneCall(stores.owner.phone) }; return
    }
    // The same confirm wording pattern serves both buttons, and toBottom selects between them.
    val confirmTitle = if (toBottom) "确定置底车辆吗？" else "确定置顶车辆吗？"
    showConfirm(confirmTitle) {
        // The user is checked inside the confirm callback, so an id of zero or below cancels after
        // the dialog without any request.
        val currentUserId = ensureUserId()
        if (currentUserId <= 0) return@showConfirm
        // 编排刷新流程
        scope.launch { RefreshCarTask(isMarket, currentUserId, stores, toBottom, bill, navigateBack).run() }
    }
}

/**
 * Removes the car from the store or market after a confirm dialog. A member blocked by carDelete
 * "否" is offered a call to the owner instead, following the same rule as refreshCar.
 */
internal fun deleteCar(isMarket: Boolean, stores: SettingShop, scope: CoroutineScope, bill: MutableState<SettingBill>, navigateBack: () -> Unit) {
    val roleName = if (isMarket) "市场" else "店铺"
    if (stores.storeRole == "成员" && stores.carDelete == "否") {
        showConfirm("您暂无权限下架此车，请联系${roleName}创建人下架或开通您的管理权限", "联系${roleName}创建人") { makePhoneCall(stores.owner.phone) }; return
    }
    // The store wording adds a note that removal only deletes the car from the store and does not
    // mark it sold.
    val confirmContent = if (isMarket) "确定从市场中下架此车吗？" else "确定从店铺中下架此车吗？\n（提示：下架只是在店铺中删除此车，并不是改成已售，如需改成已售，请在账本里“改成已售”，改成已售之后店铺里此车也会同步变成已售车辆）"
    showConfirm(confirmContent, "确定下架") {
        val currentUserId = ensureUserId()
        if (currentUserId <= 0) return@showConfirm
        // The request runs in the composition scope, and navigateBack is handed to it so that the
        // page can close afterwards.
        scope.launch { settingDeleteCarRequest(isMarket, currentUserId, stores, bill, navigateBack) }
    }
}

/**
 * 订阅并监听[key]事件，将事件数据交给[block]处理，返回[key]与事件的订阅信息。
 */
private fun subscribeSettingEvent(key: String, block: (data: Any?) -> Unit): Pair<String, String> {
    // The id that EventUtil.on returns is kept with its key, because the EventUtil.off call in
    // storeDetailsEffect takes both.
    return Pair(key, EventUtil.on(key, block))
}

/**
 * 注册事件监听与 DisposableEffect
 */
private fun DisposableEffectScope.storeDetailsEffect(
    addRemarkEventKey: String,
    editRemarkEventKey: String,
    bill: MutableState<SettingBill>,
    scope: CoroutineScope,
    stores: SettingShop,
    offListeners: SnapshotStateList<Pair<String, String>>,
): DisposableEffectResult {
    // Each text listener uses data's "value" when it is not blank and otherwise the field's own
    // key. For example, {"introduce":"abc"} sets introduce to "abc". data may be a Map, a
    // JSONObject or a JSON string, because asMapValue reads it through asMap. Data that cannot be
    // read gives an empty string.
    val listeners =
        listOf(
            // 车辆概述编辑
            subscribeSettingEvent("stores-details.updateIntroduce") { data ->
                updateBill(bill) { it.copy(introduce = data.asMapValue("value").ifBlank { data.asMapValue("introduce") }) }
            },
            // 车辆备注编辑
            subscribeSettingEvent("stores-details.updateRemarks") { data ->
                updateBill(bill) { it.copy(agencyRemarks = data.asMapValue("value").ifBlank { data.asMapValue("agencyRemarks") }) }
            },
            // 车辆期数编辑
            subscribeSettingEvent("stores-details.updateStages") { data ->
                updateBill(bill) { it.copy(stages = data.asMapValue("value").ifBlank { data.asMapValue("stages") }) }
            },
            // 车辆首付编辑
            subscribeSettingEvent("stores-details.updateFirstPay") { data ->
                updateBill(bill) { it.copy(firstPay = data.asMapValue("value").ifBlank { data.asMapValue("firstPay") }) }
            },
            // 车辆月供编辑
            subscribeSettingEvent("stores-details.updateMonthMoney") { data ->
                updateBill(bill) { it.copy(monthMoney = data.asMapValue("value").ifBlank { data.asMapValue("monthMoney") }) }
            },
            // 车辆分期编辑
            subscribeSettingEvent("stores-details.updateMonthlyInstallment") { data ->
                updateBill(bill) { it.copy(showMonthlyInstallment = data.asMapValue("value").ifBlank { data.asMapValue("showMonthlyInstallment") }) }
            },
            subscribeSettingEvent("stores-details.updateShowNewprice") { data ->
                val dataMap = data.asMap() ?: emptyMap()
                // Unlike the text fields, this uses ?:, so "showNewprice" is read only when
                // "value" is missing or null. A "value" of false is kept. Unrecognised input
                // becomes false through asBoolean.
                updateBill(bill) { it.copy(showNewprice = (dataMap["value"] ?: dataMap["showNewprice"]).asBoolean()) }
            },
            subscribeSettingEvent("stores-details.updateShowZdj") { data ->
                setShowZdj(bill, data)
            },
            subscribeSettingEvent("stores-details.updateDownPayment") { data ->
                setDownPaymentValue(bill, data)
            },
            subscribeSettingEvent("stores-details.updateMaintenance") { data ->
                setMaintenanceUrl(bill, data)
            },
            subscribeSettingEvent("stores-details.claimSettlement") { data ->
                setClaimSettlement(bill, data)
            },
            subscribeSettingEvent("stores-details.batteryReport") { data ->
                setBatteryReport(bill, data)
            },
            subscribeSettingEvent("stores-details.mileageRecord") { data ->
                setMileageRecord(bill, data)
            },
            subscribeSettingEvent(addRemarkEventKey) { data ->
                onPriceTypePrimaryResult(scope, stores, bill, data)
            },
            subscribeSettingEvent(editRemarkEventKey) { data ->
                onPriceTypeSecondaryResult(scope, stores, bill, data)
            }
        )
    // Every listener registered above is removed with its own key and id, so a re-run of the
    // effect with new keys does not leave the old handlers active.
    return onDispose {
        // 注销事件监听
        listeners.forEach { pair ->
            EventUtil.off(pair.first, pair.second)
        }
        // offListeners is only cleared here. The listeners in this effect are tracked in the local
        // list.
        offListeners.clear()
    }
}

// Price, transfer, note and stage rows of the setting card.
@Composable
private fun ColumnScope.settingSections(synced: Boolean, canEdit: Boolean, state: MutableState<SettingBill>, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop, pickerTitle: String, pickerSubtitle: String, onPick: (String, Map<String, Any?>?) -> Unit, car: SettingCar, keyboardController: KeyboardCustomController, selectController: SelectSingleController) {
    // The two listed-price rows exist only when the car comes from a ledger. Each row has two tap
    // targets: the price opens the keyboard, and the centred type label opens the price-type
    // picker.
    if (synced) {
        // Values are read from state.value on each composition, so the rows show the bill as it is
        // after the latest updateBill.
        val price1 = state.value.externalBiddingPrice
        PriceTypeRow("线上店铺标价", "同步账本", price1, state.value.priceType.priceTypeLabel(), state.value.priceType.priceImageUrl(), { externalPriceClick(state, keyboardController, canEdit, isSelf, scope, shop) }, { externalPriceTypeClick(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state) })
        SettingDivider()
        val price2 = state.value.hallPrice
        PriceTypeRow("线下店铺标价", "同步账本", price2, state.value.hallPriceType.priceTypeLabel(), state.value.hallPriceType.priceImageUrl(), { hallPriceClick(state, keyboardController, canEdit, isSelf, scope, shop) }, { hallPriceTypeClick(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state) })
        SettingDivider()
    }
    // The floor and independent prices show for every car. Their subtitle is empty when the car
    // does not come from a ledger.
    PriceRow("店铺销售底价", if (synced) "同步账本" else "", state.value.floorPrice, Color(0xFF279F45), { editFloorPrice(state, car, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    PriceRow("线上店铺独立标价", if (synced) "不同步账本" else "", state.value.shopPrice, Color(0xFFC40000), { editShopPrice(state, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    PriceRow("线下店铺独立标价", if (synced) "不同步账本" else "", state.value.hallShopPrice, Color(0xFFC40000), { editHallShopPrice(state, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    // Opening the picker and toggling visibility are separate actions. The toggle sits in the
    // middle of the row and takes its own taps.
    TransferTimesRow("过户次数", if (synced) "同步账本" else "", state.value.transferTimes, state.value.showTransferTimes, OpenTransferTimesPickerAction(selectController, canEdit, isSelf, state), ToggleTransferTimesVisibleAction(scope, canEdit, isSelf, state))
    SettingDivider()
    ArrowRow("给店铺内成员留言", if (synced) "同步账本" else "", OpenRemarksAction(onPick, canEdit, isSelf, state))
    SettingDivider()
    ArrowRow("编辑车辆介绍", if (synced) "同步账本" else "", OpenIntroduceAction(onPick, canEdit, isSelf, state))
    SettingDivider()
    // StagesRow receives the whole bill value, and its tap opens the stages page through
    // openStagesOnClick.
    StagesRow(state.value, { openStagesOnClick(onPick, canEdit, state) })
}

/**
 * The listed online price is edited through the shared keyboard flow with flag true and no
 * response key. The saved text then replaces externalBiddingPrice.
 */
private fun externalPriceClick(state: MutableState<SettingBill>, keyboardController: KeyboardCustomController, canEdit: Boolean, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop) {
    // The validator returns a message to reject the value or null to accept it. Example: source
    // type "微店" with salePrice "8.5" and input "8" is rejected. A non-numeric input counts as 0.0
    // and is also rejected whenever the source price is a real one.
    updatePrice(keyboardController, canEdit, isSelf, state, scope, shop, "线上店铺标价", state.value.externalBiddingPrice, true, { newValue ->
        // A car taken over from a micro shop or the dealer intranet may not be listed below the original owner's price.
        if ((state.value.from.type == "微店" || state.value.from.type == "车商内网") && state.value.from.salePrice.isNumericMinPrice() && (newValue.toDoubleOrNull() ?: 0.0) < (state.value.from.salePrice.toDoubleOrNull() ?: 0.0)) {
            "您的线上店铺标价不能低于原车主的线上店铺标价"
        } else {
            // Any other source type, or a placeholder source price such as "0", "-1" or blank,
            // puts no lower limit on the price.
            null
        }
    }, "stores/modify/price?", null, { saved ->
        updateBill(state) { it.copy(externalBiddingPrice = saved) }
    })
}

/**
 * The type picker for the online price passes false as the last argument. The hall version passes
 * true.
 */
private fun externalPriceTypeClick(keyboardController: KeyboardCustomController, pickerTitle: String, pickerSubtitle: String, onPick: (String, Map<String, Any?>?) -> Unit, synced: Boolean, canEdit: Boolean, isSelf: Boolean, state: MutableState<SettingBill>) {
    openPriceTypePicker(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state, false)
}

/**
 * This guard compares the hall price against the source's salePrice, the same field that the
 * online check uses.
 */
private fun hallPriceClick(state: MutableState<SettingBill>, keyboardController: KeyboardCustomController, canEdit: Boolean, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop) {
    updatePrice(keyboardController, canEdit, isSelf, state, scope, shop, "线下店铺标价", state.value.hallPrice, true, { newValue ->
        // A car taken over from a micro shop or the dealer intranet may not be listed below the original owner's price.
        if ((state.value.from.type == "微店" || state.value.from.type == "车商内网") && state.value.from.salePrice.isNumericMinPrice() && (newValue.toDoubleOrNull() ?: 0.0) < (state.value.from.salePrice.toDoubleOrNull() ?: 0.0)) {
            "您的线下店铺标价不能低于原车主的线下店铺标价"
        } else {
            // With no source minimum, any hall price goes on to the request.
            null
        }
    }, "stores/modify/hallPrice?", null, { saved ->
        updateBill(state) { it.copy(hallPrice = saved) }
    })
}

/**
 * Opens the same picker as the online row, but with true so that the chosen type is taken as the
 * hall one.
 */
private fun hallPriceTypeClick(keyboardController: KeyboardCustomController, pickerTitle: String, pickerSubtitle: String, onPick: (String, Map<String, Any?>?) -> Unit, synced: Boolean, canEdit: Boolean, isSelf: Boolean, state: MutableState<SettingBill>) {
    openPriceTypePicker(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state, true)
}

/**
 * Edits the floor price with flag false, which no other price editor passes. The source-price
 * check in validateFloorPrice decides whether the value may be sent.
 */
internal fun editFloorPrice(
	state: MutableState<SettingBill>,
	car: SettingCar,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "店铺销售底价",
		value = state.value.floorPrice,
		flag = false,
		validator = { validateFloorPrice(car, state, it) },
		url = "stores/modify/floorPrice?",
		responseKey = null,
		save = { saveFloorPrice(state, it) }
	)
}

// The new floor price may not be lower than the floor price of the car's source.
internal fun validateFloorPrice(
	car: SettingCar,
	state: MutableState<SettingBill>,
	newValue: String
): String? {
	// Example: a "车商内网" car whose colleagueMode is "给同行操作底价" and whose colleaguePrice is "6"
	// rejects "5.5". The same car in any other colleague mode has no minimum.
	val minRaw = when {
		state.value.from.type == "微店" -> state.value.from.floorPrice
		state.value.from.type == "车商内网" && car.colleagueMode == "给同行操作底价" -> car.colleaguePrice
		else -> ""
	}
	// Placeholder minimums such as "0", "-1", blank or values containing "x" skip the check
	// entirely, so any floor price passes.
	if (minRaw.isNumericMinPrice()) {
		// Input that cannot be parsed counts as 0.0, so it fails against any real minimum.
		val n = newValue.toDoubleOrNull() ?: 0.0
		val min = minRaw.toDoubleOrNull() ?: 0.0
		if (n < min) {
			return "您的底价不能低于原车主的底价"
		}
	}
	return null
}

/**
 * Only the local copy changes here. This runs as the save step that updatePrice calls with the
 * saved text.
 */
internal fun saveFloorPrice(state: MutableState<SettingBill>, saved: String) {
	updateBill(state) { it.copy(floorPrice = saved) }
}

/**
 * The independent online price expects its saved value under "data" in the response, unlike the
 * listed and floor prices, which pass no response key.
 */
internal fun editShopPrice(
	state: MutableState<SettingBill>,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "线上店铺独立标价",
		value = state.value.shopPrice,
		flag = true,
		validator = ::validateShopPrice,
		url = "stores/modify/shopPrice?",
		responseKey = "data",
		save = { saveShopPrice(state, it) }
	)
}

// The independent shop prices follow no source price, so any value is taken.
private fun validateShopPrice(newValue: String): String? = null

/**
 * Like validateShopPrice, this puts no limit on the hall independent price.
 */
private fun validateHallShopPrice(newValue: String): String? = null

internal fun saveShopPrice(state: MutableState<SettingBill>, saved: String) {
	updateBill(state) { it.copy(shopPrice = saved) }
}

/**
 * Mirrors editShopPrice for the hall field, with its own url, and saves into hallShopPrice.
 */
internal fun editHallShopPrice(
	state: MutableState<SettingBill>,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "线下店铺独立标价",
		value = state.value.hallShopPrice,
		flag = true,
		validator = ::validateHallShopPrice,
		url = "stores/modify/hallShopPrice?",
		responseKey = "data",
		save = { saveHallShopPrice(state, it) }
	)
}

internal fun saveHallShopPrice(state: MutableState<SettingBill>, saved: String) {
	updateBill(state) { it.copy(hallShopPrice = saved) }
}

/**
 * Passes canEdit through in the second position, and always passes true as the last argument of
 * openStages.
 */
internal fun openStagesOnClick(
	stageOpener: (String, Map<String, Any?>) -> Unit,
	expanded: Boolean,
	state: MutableState<SettingBill>
) {
	openStages(stageOpener, expanded, state, true)
}

/**
 * Adds the editable report card as a single list item, 10 dp from the card above.
 */
internal fun LazyListScope.settingCardsItem(
	scope: CoroutineScope,
	state: MutableState<SettingBill>,
	ctx: BillContext,
	update: (String, Map<String, Any?>) -> Unit
) {
	item {
		SettingCard(top = 10) {
			settingCardsContent(
				scope = scope,
				state = state,
				ctx = ctx,
				update = update
			)
		}
	}
}

/**
 * Each report row pairs two visibility switches with a tap that opens the report's edit page. The
 * switches post through toggleReportStatus, and the row tap goes through openReportModify with
 * ctx.
 */
@Composable
private fun ColumnScope.settingCardsContent(
	scope: CoroutineScope,
	state: MutableState<SettingBill>,
	ctx: BillContext,
	update: (String, Map<String, Any?>) -> Unit
) {
	ReportEditRow(
		icon = R.drawable.maintain_icon,
		title = "出险记录",
		subtitle = "同步账本",
		staffChecked = state.value.showStaffMaintain2,
		customerChecked = state.value.showCustomerMaintain2,
		onStaffToggle = { state.onStaffMaintain2Click(scope) },
		onCustomerToggle = { state.onCustomerMaintain2Click(scope) },
		onClick = { state.openClaimSettlementModify(ctx, update) }
	)
	SettingDivider(45)
	ReportEditRow(
		icon = R.drawable.maintenance_icon,
		title = "维保记录",
		subtitle = "同步账本",
		staffChecked = state.value.showStaffMaintain,
		customerChecked = state.value.showCustomerMaintain,
		onStaffToggle = { state.onStaffMaintainClick(scope) },
		onCustomerToggle = { state.onCustomerMaintainClick(scope) },
		onClick = { state.openMaintenanceModify(ctx, update) }
	)
	SettingDivider(45)
	ReportEditRow(
		icon = R.drawable.mileagerecord,
		title = "里程记录",
		subtitle = "同步账本",
		staffChecked = state.value.showStaffMileagerecord,
		customerChecked = state.value.showCustomerMileagerecord,
		onStaffToggle = { state.onStaffMileagerecordClick(scope) },
		onCustomerToggle = { state.onCustomerMileagerecordClick(scope) },
		onClick = { state.openMileagerecordModify(ctx, update) }
	)
	// The battery row, with its leading divider, appears only for new-energy cars as judged by
	// isXny.
	if (state.value.isXny()) {
		SettingDivider(45)
		ReportEditRow(
			icon = R.drawable.battery,
			title = "电池报告",
			subtitle = "同步账本",
			staffChecked = state.value.showStaffBattery,
			customerChecked = state.value.showCustomerBattery,
			onStaffToggle = { state.onStaffBatteryClick(scope) },
			onCustomerToggle = { state.onCustomerBatteryClick(scope) },
			onClick = { state.openBatteryReportModify(ctx, update) }
		)
	}
}

/**
 * 出险、维保、里程、电池报告相关设置项：开关状态流转、修改入口以及查看卡片。
 */
internal fun MutableState<SettingBill>.onStaffMaintain2Click(
    scope: CoroutineScope,
) {
    // Staff toggle rule: staff flips, and customer keeps its value only when staff was off.
    // Example: staff on and customer on becomes staff off and customer off. Turning staff off
    // therefore also hides the report from customers.
    toggleReportStatus(scope, this, "bill/modify/maintain2Status", 0, {
        it.copy(
            showStaffMaintain2 = !it.showStaffMaintain2,
            showCustomerMaintain2 = if (!it.showStaffMaintain2) it.showCustomerMaintain2 else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMaintain2Click(
    scope: CoroutineScope,
) {
    // Customer toggle rule: turning customer on forces staff on, and turning it off leaves staff
    // unchanged. Together with the staff rule this keeps customer visibility possible only with
    // staff visibility.
    toggleReportStatus(scope, this, "bill/modify/maintain2Status", 1, {
        it.copy(
            showStaffMaintain2 = if (!it.showCustomerMaintain2) true else it.showStaffMaintain2,
            showCustomerMaintain2 = !it.showCustomerMaintain2,
        )
    })
}

internal fun MutableState<SettingBill>.openClaimSettlementModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    // The report's current URL is read from value when the tap happens. The page's result comes
    // back as "stores-details.claimSettlement".
    openReportModify(
        ctx = ctx,
        update = update,
        url = "pages/book/car/claim-settlement/claim-settlement",
        key = "claimSettlement",
        initialUrl = value.claimSettlement,
        trackId = "stores-details-claimSettlement",
    )
}

internal fun MutableState<SettingBill>.onStaffMaintainClick(
    scope: CoroutineScope,
) {
    // Same rule as the claim toggle for the maintenance pair, posted to its own status endpoint
    // with type 0.
    toggleReportStatus(scope, this, "bill/modify/maintainStatus", 0, {
        it.copy(
            showStaffMaintain = !it.showStaffMaintain,
            showCustomerMaintain = if (!it.showStaffMaintain) it.showCustomerMaintain else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMaintainClick(
    scope: CoroutineScope,
) {
    // Turning customer maintenance on also turns staff maintenance on.
    toggleReportStatus(scope, this, "bill/modify/maintainStatus", 1, {
        it.copy(
            showStaffMaintain = if (!it.showCustomerMaintain) true else it.showStaffMaintain,
            showCustomerMaintain = !it.showCustomerMaintain,
        )
    })
}

internal fun MutableState<SettingBill>.openMaintenanceModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    // The result key "maintenanceUrl" differs from the bill field name maintenance.
    openReportModify(
        ctx = ctx,
        update = update,
        url = "pages/book/car/maintenance/maintenance",
        key = "maintenanceUrl",
        initialUrl = value.maintenance,
        trackId = "stores-details-updateMaintenance",
    )
}

internal fun MutableState<SettingBill>.onStaffMileagerecordClick(
    scope: CoroutineScope,
) {
    // Same staff rule for the mileage pair: switching staff off clears customer.
    toggleReportStatus(scope, this, "bill/modify/mileagerecordStatus", 0, {
        it.copy(
            showStaffMileagerecord = !it.showStaffMileagerecord,
            showCustomerMileagerecord = if (!it.showStaffMileagerecord) it.showCustomerMileagerecord else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMileagerecordClick(
    scope: CoroutineScope,
) {
    // Same customer rule for mileage: switching customer on forces staff on.
    toggleReportStatus(scope, this, "bill/modify/mileagerecordStatus", 1, {
        it.copy(
            showStaffMileagerecord = if (!it.showCustomerMileagerecord) true else it.showStaffMileagerecord,
            showCustomerMileagerecord = !it.showCustomerMileagerecord,
        )
    })
}

internal fun MutableState<SettingBill>.openMileagerecordModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    openReportModify(
        ctx = ctx,
        update = update,
        url = "pages/book/car/mileagerecord/mileagerecord",
        key = "mileagerecord",
        initialUrl = value.mileagerecord,
        trackId = "stores-details-mileagerecord",
    )
}

internal fun MutableState<SettingBill>.onStaffBatteryClick(
    scope: CoroutineScope,
) {
    // The battery toggles are the only ones that pass reloadBill as true to notifyCarsChanged.
    toggleReportStatus(scope, this, "bill/modify/batteryStatus", 0, {
        it.copy(
            showStaffBattery = !it.showStaffBattery,
            showCustomerBattery = if (!it.showStaffBattery) it.showCustomerBattery else false,
        )
    }, true)
}

internal fun MutableState<SettingBill>.onCustomerBatteryClick(
    scope: CoroutineScope,
) {
    // Same customer rule for the battery pair, also with reloadBill true.
    toggleReportStatus(scope, this, "bill/modify/batteryStatus", 1, {
        it.copy(
            showStaffBattery = if (!it.showCustomerBattery) true else it.showStaffBattery,
            showCustomerBattery = !it.showCustomerBattery,
        )
    }, true)
}

// The report rows reach the helpers in SettingKt.kt with the scroll memory and callback names of ctx.
private fun MutableState<SettingBill>.openReportModify(ctx: BillContext, update: (String, Map<String, Any?>) -> Unit, url: String, key: String, initialUrl: String, trackId: String) =
    openReportModify(update, ctx.cacheKey, ctx.listState, this, ctx.eventCallbacks, url, key, initialUrl, trackId)

/**
 * Unlike openReportModify, this passes no event callback list, and it carries a message for a
 * report that has not been uploaded.
 */
private fun MutableState<SettingBill>.openSimpleReport(ctx: BillContext, update: (String, Map<String, Any?>) -> Unit, url: String, key: String, initialUrl: String, emptyMsg: String) =
    openSimpleReport(update, ctx.cacheKey, ctx.listState, this, url, key, initialUrl, emptyMsg)

/**
 * Opened only from the battery row, which exists only for new-energy cars.
 */
internal fun MutableState<SettingBill>.openBatteryReportModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    openReportModify(
        ctx = ctx,
        update = update,
        url = "pages/book/car/battery-report/battery-report",
        key = "batteryReport",
        initialUrl = value.batteryReport,
        trackId = "stores-details-batteryReport",
    )
}

/**
 * Read-only card for users without edit rights, shown 15 from the card above.
 */
@Composable
internal fun LazyItemScope.SettingItemContent(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
    setting: MutableState<SettingBill>,
) {
    SettingCard(15) {
        SettingCardContent(ctx, update, setting)
    }
}

/**
 * Shows each report row only when its staff visibility is on, and battery only for new-energy
 * cars. Each later row adds its divider even when the rows before it are hidden, so a hidden first
 * row leaves a divider at the top of the card.
 */
@Composable
private fun ColumnScope.SettingCardContent(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
    setting: MutableState<SettingBill>,
) {
    if (setting.value.showStaffMaintain2) {
        // The click lambda is remembered per ctx, update and setting. Since setting is the state
        // object, the lambda reads setting.value at tap time and uses the current URL.
        ReportViewRow(
            icon = R.drawable.maintain_icon, title = "出险记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/claim_settlement/claim_settlement",
                        key = "claimSettlement",
                        initialUrl = setting.value.claimSettlement,
                        emptyMsg = "暂未上传出险记录",
                    )
                }
            },
        )
    }
    if (setting.value.showStaffMaintain) {
        SettingDivider(start = 45)
        ReportViewRow(
            icon = R.drawable.maintenance_icon, title = "维保记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/maintenance/maintenance",
                        key = "maintenance",
                        initialUrl = setting.value.maintenance,
                        emptyMsg = "暂未上传维保记录",
                    )
                }
            },
        )
    }
    if (setting.value.showStaffMileagerecord) {
        SettingDivider(start = 45)
        ReportViewRow(
            icon = R.drawable.mileagerecord, title = "里程记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/mileagerecord/mileagerecord",
                        key = "mileagerecord",
                        initialUrl = setting.value.mileagerecord,
                        emptyMsg = "暂未上传里程记录",
                    )
                }
            },
        )
    }
    if (setting.value.showStaffBattery && setting.value.isXny()) {
        SettingDivider(start = 45)
        ReportViewRow(
            icon = R.drawable.battery, title = "电池报告",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/battery_report/battery_report",
                        key = "batteryReport",
                        initialUrl = setting.value.batteryReport,
                        emptyMsg = "暂未上传电池报告",
                    )
                }
            },
        )
    }
}

// A row with a title, a price value, an optional image and a tappable type label
// centered on top of it.
@Composable
private fun PriceTypeRow(
    title: String,
    subtitle: String,
    value: String,
    priceTypeText: String,
    priceImgUrl: String,
    onPriceClick: () -> Unit,
    onTypeClick: () -> Unit
) {

    // The price row and the type label are siblings in one 50 dp Box. The label Row is centred
    // with zIndex 1, so it draws above the price row and takes the taps that land on it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onPriceClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingLabel(
                title = title,
                subtitle = subtitle,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank URL hides the image, which is what priceImageUrl returns for a type of
                // zero or below.
                if (priceImgUrl.isNotBlank()) {
                    AsyncImage(
                        model = safeAsyncImageModel(priceImgUrl, 256, 128),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .width(36.dp)
                            .height(22.5.dp)
                    )
                }
                PriceValue(
                    value = value,
                    valueColor = Color(0xFFC40000)
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.Center)
                .zIndex(1f)
                .height(50.dp)
                .clickable(onClick = onTypeClick)
                .padding(horizontal = 12.dp)
        ) {
            Text(
                text = priceTypeText,
                color = colorResource(R.color.color_000000),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(13.dp)
            )
        }
    }

}

@Composable
private fun PriceRow(
    title: String,
    subtitle: String,
    value: String,
    valueColor: Color,
    onClick: () -> Unit
) {
    // The label takes the remaining width, so the price is pushed to the right edge with 15 dp
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingLabel(title, subtitle, Modifier.weight(1f))
        PriceValue(value, valueColor, Modifier.padding(end = 15.dp))
    }
}

@Composable
private fun PriceValue(
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // A blank value is shown greyed and normal weight; the unit suffix is hidden for "-1".
    val isEmpty = value.trim().isEmpty()
    // Only the exact trimmed "-1" hides the unit suffix. A blank value still shows it next to the
    // placeholder text.
    val isUnset = value.trim() == "-1"
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value.priceDisplay(),
            color = if (isEmpty) colorResource(R.color.color_A9A9A9) else valueColor,
            fontSize = 14.sp,
            fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (!isUnset) {
            Text(
                text = "\u4e07\u5143",
                modifier = Modifier.padding(start = 5.dp),
                color = valueColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun TransferTimesRow(
    title: String,
    subtitle: String,
    value: String,
    checked: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    // A tap anywhere on the row opens the picker, except on the centred 86 dp box. Its own
    // clickable is a child and takes those taps for the visibility toggle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
    ) {
        SettingLabel(title = title, subtitle = subtitle, modifier = Modifier.align(Alignment.CenterStart))
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // recordText is called three times. Its placeholder result picks the grey colour and
            // the normal weight.
            Text(
                text = value.recordText(),
                color = colorResource(if (value.recordText() == "请选择") R.color.color_A9A9A9 else R.color.color_333333),
                fontSize = 14.sp,
                fontWeight = if (value.recordText() == "请选择") FontWeight.Normal else FontWeight.Bold,
            )
            Image(painter = painterResource(R.drawable.arrow), contentDescription = null, modifier = Modifier
                .padding(start = 10.dp)
                .width(11.dp)
                .height(7.dp))
        }
        // The caption sits 16 dp below the centre of the switch image, inside the same 50 dp box.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .align(Alignment.Center)
                .width(86.dp)
                .height(50.dp)
                .clickable { onToggle() },
        ) {
            ToggleImage(checked)
            Text(text = "对外显示", modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 16.dp), color = colorResource(R.color.color_A9A9A9), fontSize = 9.sp)
        }
    }
}

@Composable
internal fun ArrowRow(title: String, subtitle: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingLabel(title = title, subtitle = subtitle, modifier = Modifier.weight(1f))
        Icon(symbol = "\ueac3", iconSize = 13f, iconColor = colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(end = 15.dp))
    }
}

@Composable
private fun ReportEditRow(
    icon: Int,
    title: String,
    subtitle: String,
    staffChecked: Boolean,
    customerChecked: Boolean,
    onStaffToggle: () -> Unit,
    onCustomerToggle: () -> Unit,
    onClick: () -> Unit
) {
    // Both switches sit in a weighted centre Row. Their own clickables take taps on them, and taps
    // elsewhere on the row open the report.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportTitle(
            icon = icon,
            title = title,
            subtitle = subtitle,
            modifier = Modifier.padding(
                start = 15.dp
            )
        )

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            ToggleWithLabel(
                label = "\u5e97\u94fa\u6210\u5458\u67e5\u770b",
                checked = staffChecked,
                onClick = onStaffToggle
            )
            Spacer(modifier = Modifier.width(14.dp))
            ToggleWithLabel(
                label = "\u5ba2\u6237\u67e5\u770b",
                checked = customerChecked,
                onClick = onCustomerToggle
            )
        }

        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(
                end = 15.dp
            )
        )
    }
}

@Composable
private fun ReportViewRow(
    icon: Int,
    title: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportTitle(
            icon = icon,
            title = title,
            subtitle = "",
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = 15.dp
                )
        )

        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(
                end = 15.dp
            )
        )
    }
}

@Composable
private fun ReportTitle(@DrawableRes icon: Int, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp),
            contentDescription = null
        )
        Box(
            modifier = Modifier
                .height(50.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = 14.sp,
                modifier = Modifier.align(
                    Alignment.CenterStart
                )
            )
            // The subtitle is shown in parentheses just below the title
            if (subtitle.isNotBlank()) {
                Text(
                    text = "($subtitle)",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = 10.sp,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(y = 15.dp)
                )
            }
        }
    }
}

@Composable
private fun ToggleWithLabel(
    label: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(72.dp)
            .height(50.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        ToggleImage(checked = checked)
        // Labels longer than four characters get 10 sp. Shorter ones get 9 sp.
        Text(
            text = label,
            color = colorResource(R.color.color_A9A9A9),
            fontSize = if (label.length > 4) 10.sp else 9.sp,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 16.dp)
        )
    }
}

@Composable
private fun ToggleImage(checked: Boolean) {
    // The checked flag picks between two drawables. FillBounds stretches the picture to exactly 29
    // by 17.5 dp.
    Image(
        painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
        contentDescription = null,
        modifier = Modifier
            .width(29.dp)
            .height(17.5.dp),
        contentScale = ContentScale.FillBounds
    )
}

// Owner card: portrait, name, phone and call button, followed by the owner's remark.
@Composable
internal fun OwnerCard(
    bill: SettingBill,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("车主：", color = colorResource(R.color.color_000000), fontSize = 15.sp)
            // A blank or whitespace-only portrait URL is passed as null. The portrait drawable is
            // set as placeholder, error and fallback, so it shows while loading and when no image
            // loads.
            AsyncImage(
                model = safeAsyncImageModel(bill.fromPerson.portraitUrl.trim().ifBlank { null }, 256, 256),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.padding(start = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Missing nickname and phone show "-", so the column keeps its two lines.
                Text(
                    text = bill.fromPerson.nickname.ifBlank { "-" },
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = bill.fromPerson.phone.ifBlank { "-" },
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Image(
                painter = painterResource(R.drawable.call_phone_orange),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(56.dp)
                    .height(28.dp)
                    .clickable(onClick = onPhoneClick),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildString {
                    append("车主留言：")
                    // The remark is trimmed, and a blank one shows "无".
                    append(bill.agencyRemarks.trim().ifBlank { "无" })
                },
                color = colorResource(R.color.color_333333),
                fontSize = 13.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
internal fun ActionButtons(
    isRoot: Boolean,
    isMarket: Boolean,
    onDelete: () -> Unit,
    onTop: () -> Unit,
    onBottom: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The delete button is 150 dp wide for root pages or markets and 130 dp otherwise. The top
        // and bottom buttons split the remaining width equally through weight 1.
        Row(
            modifier = Modifier
                .width(if (isRoot || isMarket) 150.dp else 130.dp)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFF68B00))
                .clickable(onClick = onDelete),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isMarket) "从市场中下架此车" else "从店铺中下架此车",
                fontSize = 14.sp,
                color = Color.White
            )
        }

        Spacer(modifier = Modifier.width(10.dp))

        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFC40000))
                .clickable(onClick = onTop),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "置顶车辆", fontSize = 14.sp, color = Color.White)
        }

        Spacer(modifier = Modifier.width(10.dp))

        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFC40000))
                .clickable(onClick = onBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "置底车辆", fontSize = 14.sp, color = Color.White)
        }
    }
}

// Falls back to the monthly amount of the chosen down-payment stage when none is set.
internal fun SettingBill.monthMoneyText(): String {
    // Example: monthMoney blank and stages "二成" returns month2. Any stage value other than the
    // three listed, including blank, returns month0.
    if (monthMoney.isNotBlank()) return monthMoney
    return when (stages) {
        "一成" -> month1
        "二成" -> month2
        "三成" -> month3
        else -> month0
    }
}

// New-energy vehicle: pure electric, electric or hybrid motor.
internal fun SettingBill.isXny(): Boolean {
    // The motor text is trimmed first. Any text containing "电" or "混" counts, so the exact "纯电动"
    // check is covered by the contains test as well.
    val motor = carMotor.trim()
    if (motor == "纯电动" || motor.contains("电") || motor.contains("混")) return true
    return false
}

internal fun SettingBill.refreshPayload(): Map<String, Any?> {
    // Unlike toRouteMap, the two price types are sent as Int through asInt, so "3" becomes 3 and a
    // non-numeric type becomes 0.
    return mapOf(
        "refresh" to true,
        "sbId" to sbId,
        "saleStatus" to saleStatus,
        "externalBiddingPrice" to externalBiddingPrice,
        "shopPrice" to shopPrice,
        "hallPrice" to hallPrice,
        "hallShopPrice" to hallShopPrice,
        "floorPrice" to floorPrice,
        "priceType" to priceType.asInt(),
        "hallPriceType" to hallPriceType.asInt()
    )
}

internal fun SettingBill.toRouteMap(): Map<String, Any?> {
    // Flattens the bill for page routes, with nested maps for fromPerson and from. The staff and
    // customer report flags are not included, so a bill rebuilt from this map by toSettingBill
    // gets false for them.
    return mapOf(
        "sbId" to sbId,
        "billId" to billId,
        "bookId" to bookId,
        "storeId" to storeId,
        "saleStatus" to saleStatus,
        "carId" to carId,
        "billType" to billType,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "carGearbox" to carGearbox,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPrice" to hallPrice,
        "floorPrice" to floorPrice,
        "shopPrice" to shopPrice,
        "hallShopPrice" to hallShopPrice,
        "priceType" to priceType,
        "hallPriceType" to hallPriceType,
        "transferTimes" to transferTimes,
        "showTransferTimes" to showTransferTimes,
        "firstLicenceDate" to firstLicenceDate,
        "showDownPayment" to showDownPayment,
        "firstPay" to firstPay,
        "showMonthlyInstallment" to showMonthlyInstallment,
        "monthMoney" to monthMoney,
        "month0" to month0,
        "month1" to month1,
        "month2" to month2,
        "month3" to month3,
        "stages" to stages,
        "showNewprice" to showNewprice,
        "showZdj" to showZdj,
        "maintenance" to maintenance,
        "claimSettlement" to claimSettlement,
        "batteryReport" to batteryReport,
        "mileagerecord" to mileagerecord,
        "agencyRemarks" to agencyRemarks,
        "introduce" to introduce,
        "carMotor" to carMotor,
        "fromPerson" to mapOf(
            "userId" to fromPerson.userId,
            "portraitUrl" to fromPerson.portraitUrl,
            "nickname" to fromPerson.nickname,
            "phone" to fromPerson.phone
        ),
        "from" to from.toRouteMap()
    )
}

private fun SettingFrom.toRouteMap(): Map<String, Any?> {
    // The nested store location is flattened again by its own toRouteMap, so every level is a
    // plain map.
    return mapOf(
        "type" to type,
        "storeId" to storeId,
        "userId" to userId,
        "fromShopUserId" to fromShopUserId,
        "storePortrait" to storePortrait,
        "storeName" to storeName,
        "nickname" to nickname,
        "wx" to wx,
        "phone" to phone,
        "showTip" to showTip,
        "bookName" to bookName,
        "portraitUrl" to portraitUrl,
        "floorPrice" to floorPrice,
        "salePrice" to salePrice,
        "sbId" to sbId,
        "agencyRemarks" to agencyRemarks,
        "storeLocation" to storeLocation.toRouteMap()
    )
}

/**
 * Only the owner's phone is carried in the owner map.
 */
internal fun SettingShop.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "storeId" to storeId,
        "market" to market,
        "storeRole" to storeRole,
        "carRefresh" to carRefresh,
        "carDelete" to carDelete,
        "owner" to mapOf("phone" to owner.phone)
    )
}

/**
 * Copies only the fields that the agency types take. fromPerson keeps just userId, and the car's
 * price and report fields are left out.
 */
internal fun SettingBill.toAgencyBill(): AgencyBill {
    return AgencyBill(
        billId = billId,
        sbId = sbId,
        bookId = bookId,
        storeId = storeId,
        fromPerson = AgencyFromPerson(userId = fromPerson.userId),
        from = AgencyFromData(
            type = from.type,
            storeId = from.storeId,
            userId = from.userId,
            fromShopUserId = from.fromShopUserId,
            storePortrait = from.storePortrait,
            storeName = from.storeName,
            nickname = from.nickname,
            wx = from.wx,
            phone = from.phone,
            showTip = from.showTip,
            bookName = from.bookName,
            portraitUrl = from.portraitUrl,
            salePrice = from.salePrice,
            floorPrice = from.floorPrice,
            sbId = from.sbId,
            agencyRemarks = from.agencyRemarks,
            storeLocation = AgencyStoreLocation(
                address = from.storeLocation.address,
                province = from.storeLocation.province,
                city = from.storeLocation.city,
                location = AgencyLocationData(
                    location = AgencyLocationPoint(
                        lng = from.storeLocation.location.location.lng,
                        lat = from.storeLocation.location.location.lat
                    ),
                    title = from.storeLocation.location.title
                )
            )
        )
    )
}

/**
 * The citywide order and the oil cost location are copied field by field into the agency types.
 */
internal fun SettingCar.toAgencyCar(): AgencyCar {
    return AgencyCar(
        id = id,
        sbId = sbId,
        billId = billId,
        storeId = storeId,
        bookId = bookId,
        colleaguePrice = colleaguePrice,
        citywideOrder = AgencyCitywideOrder(
            status = citywideOrder.status,
            applyStatus = citywideOrder.applyStatus
        ),
        oilCost = AgencyOilCost(
            location = AgencyLocationData(
                location = AgencyLocationPoint(
                    lng = oilCost.location.location.lng,
                    lat = oilCost.location.location.lat
                ),
                title = oilCost.location.title
            )
        )
    )
}

/**
 * The agency shop carries only id, role and market flag, not the refresh and delete rights.
 */
internal fun SettingShop.toAgencyShop(): AgencyShop {
    return AgencyShop(
        storeId = storeId,
        storeRole = storeRole,
        market = market
    )
}

private fun String.priceDisplay(): String {
    val value = trim()
    return when {
        // A blank price shows the input prompt, and the value "-1" shows "面议".
        value.isBlank() -> "请输入"
        value == "-1" -> "面议"
        else -> value
    }
}

private fun String.recordText(): String {
    val value = trim()
    // A blank value or "-" counts as not chosen, and the grey placeholder styling in
    // TransferTimesRow keys off the returned text.
    return if (value.isBlank() || value == "-") "请选择" else value
}

// "0", "-1" and values containing "x" are placeholders, not real minimum prices.
private fun String.isNumericMinPrice(): Boolean {
    val value = trim()
    if (value.isBlank() || value == "0" || value == "-1") return false
    // The "x" test ignores case.
    if (value.contains("x", ignoreCase = true)) return false
    return value.toDoubleOrNull() != null
}

private fun String.priceImageUrl(): String {
    // The type string is read through asInt, so "3" gives 3. A non-numeric or non-positive type
    // gives an empty string, which hides the image.
    val type = asInt()
    return if (type > 0) "https://download.autotrade.example/app/price/$type.png" else ""
}

private fun String.priceTypeLabel(): String {
    val type = asInt()
    // Looks the numeric type up in BillData.priceType by value. An unknown or unparsable type
    // shows "默认".
    return BillData.priceType.firstOrNull { it.value == type }?.label ?: "默认"
}

// Scopes the event key to one bill when its id is known.
private fun priceTypeResultEventKey(baseKey: String, sbId: Long): String {
    // Example: "stores-details.priceType" with sbId 42 becomes "stores-details.priceType.42". An
    // sbId of 0 leaves the base key, which is then shared by every bill without an id.
    return if (sbId > 0L) "$baseKey.$sbId" else baseKey
}

private fun Map<String, Any?>.toSettingPageParams(): SettingPageParams {
    // Params may arrive wrapped in a "data" map.
    val source = this["data"].asMap() ?: this
    // "is_root" is the fallback only when "isRoot" is missing or unrecognised, because the second
    // reading becomes the default of the first.
    return SettingPageParams(
        isRoot = source["isRoot"].asBoolean(source["is_root"].asBoolean()),
        bill = source["bill"].toSettingBill(),
        car = source["car"].toSettingCar(),
        shop = source["shop"].toSettingShop()
    )
}

private fun Any?.toSettingBill(): SettingBill {
    // An object that is already typed is returned as it is. Anything that asMap cannot read gives
    // a default SettingBill.
    if (this is SettingBill) return this
    val map = this.asMap() ?: return SettingBill()
    // Each field falls back to the as* defaults, so missing ids become 0, text becomes "" and
    // flags become false.
    return SettingBill(
        sbId = map["sbId"].asLong(),
        billId = map["billId"].asLong(),
        bookId = map["bookId"].asLong(),
        storeId = map["storeId"].asLong(),
        saleStatus = map["saleStatus"].asString(),
        carId = map["carId"].asString(),
        billType = map["billType"].asString(),
        carType = map["carType"].asString(),
        truckType = map["truckType"].asString(),
        carSystem = map["carSystem"].asString(),
        carGearbox = map["carGearbox"].asString(),
        externalBiddingPrice = map["externalBiddingPrice"].asString(),
        hallPrice = map["hallPrice"].asString(),
        floorPrice = map["floorPrice"].asString(),
        shopPrice = map["shopPrice"].asString(),
        hallShopPrice = map["hallShopPrice"].asString(),
        priceType = map["priceType"].asString(),
        hallPriceType = map["hallPriceType"].asString(),
        transferTimes = map["transferTimes"].asString(),
        showTransferTimes = map["showTransferTimes"].asBoolean(),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        showDownPayment = map["showDownPayment"].asString(),
        firstPay = map["firstPay"].asString(),
        showMonthlyInstallment = map["showMonthlyInstallment"].asString(),
        monthMoney = map["monthMoney"].asString(),
        month0 = map["month0"].asString(),
        month1 = map["month1"].asString(),
        month2 = map["month2"].asString(),
        month3 = map["month3"].asString(),
        stages = map["stages"].asString(),
        showNewprice = map["showNewprice"].asBoolean(),
        showZdj = map["showZdj"].asBoolean(),
        showStaffMaintain = map["showStaffMaintain"].asBoolean(),
        showCustomerMaintain = map["showCustomerMaintain"].asBoolean(),
        showStaffMaintain2 = map["showStaffMaintain2"].asBoolean(),
        showCustomerMaintain2 = map["showCustomerMaintain2"].asBoolean(),
        showStaffBattery = map["showStaffBattery"].asBoolean(),
        showCustomerBattery = map["showCustomerBattery"].asBoolean(),
        showStaffMileagerecord = map["showStaffMileagerecord"].asBoolean(),
        showCustomerMileagerecord = map["showCustomerMileagerecord"].asBoolean(),
        maintenance = map["maintenance"].asString(),
        claimSettlement = map["claimSettlement"].asString(),
        batteryReport = map["batteryReport"].asString(),
        mileagerecord = map["mileagerecord"].asString(),
        agencyRemarks = map["agencyRemarks"].asString(),
        introduce = map["introduce"].asString(),
        carMotor = map["carMotor"].asString(map["energyType"].asString()),
        fromPerson = map["fromPerson"].toSettingFromPerson(),
        from = map["from"].toSettingFrom()
    )
}

/**
 * Reads the owner from a typed object or a map. Anything else gives the default.
 */
private fun Any?.toSettingFromPerson(): SettingFromPerson {
    if (this is SettingFromPerson) return this
    val map = this.asMap() ?: return SettingFromPerson()
    return SettingFromPerson(
        userId = map["userId"].asLong(),
        portraitUrl = map["portraitUrl"].asString(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString()
    )
}

/**
 * The source's ids are read as Long, and its store location goes through toSettingStoreLocation.
 */
private fun Any?.toSettingFrom(): SettingFrom {
    if (this is SettingFrom) return this
    val map = this.asMap() ?: return SettingFrom()
    return SettingFrom(
        type = map["type"].asString(),
        storeId = map["storeId"].asLong(),
        userId = map["userId"].asLong(),
        fromShopUserId = map["fromShopUserId"].asLong(),
        storePortrait = map["storePortrait"].asString(),
        storeName = map["storeName"].asString(),
        nickname = map["nickname"].asString(),
        wx = map["wx"].asString(),
        phone = map["phone"].asString(),
        showTip = map["showTip"].asBoolean(),
        bookName = map["bookName"].asString(),
        portraitUrl = map["portraitUrl"].asString(),
        floorPrice = map["floorPrice"].asString(),
        salePrice = map["salePrice"].asString(),
        sbId = map["sbId"].asLong(),
        agencyRemarks = map["agencyRemarks"].asString(),
        storeLocation = map["storeLocation"].toSettingStoreLocation()
    )
}

/**
 * A typed location is kept as it is, and a map is read field by field.
 */
private fun Any?.toSettingStoreLocation(): SettingStoreLocation {
    if (this is SettingStoreLocation) return this
    val map = this.asMap() ?: return SettingStoreLocation()
    return SettingStoreLocation(
        address = map["address"].asString(),
        province = map["province"].asString(),
        city = map["city"].asString(),
        location = map["location"].toSettingLocationData()
    )
}

/**
 * A null or unreadable car gives the default SettingCar. Nested parts are read only when present
 * and fall back to their defaults.
 */
private fun Any?.toSettingCar(): SettingCar {
    return when (this) {
        is SettingCar -> this
        else -> {
            val car = this?.asMap() ?: return SettingCar()
            SettingCar(
                id = car["id"].asLong(),
                sbId = car["sbId"].asLong(),
                billId = car["billId"].asLong(),
                storeId = car["storeId"].asLong(),
                bookId = car["bookId"].asLong(),
                colleagueMode = car["colleagueMode"].asString(),
                colleaguePrice = car["colleaguePrice"].asString(),
                from = car["from"]?.toSettingCarUserRef() ?: SettingCarUserRef(),
                citywideOrder = car["citywideOrder"]?.toSettingCitywideOrder() ?: SettingCitywideOrder(),
                shop = car["shop"]?.toSettingCarShop() ?: SettingCarShop(),
                oilCost = car["oilCost"]?.toSettingOilCost() ?: SettingOilCost()
            )
        }
    }
}

/**
 * These nested readers take a non-null receiver because the caller guards with ?. before calling
 * them.
 */
private fun Any.toSettingCarUserRef(): SettingCarUserRef {
    val map = asMap() ?: return SettingCarUserRef()
    return SettingCarUserRef(userId = map["userId"].asLong())
}

/**
 * A missing status reads as "未申请" and a missing applyStatus as "待处理". Other missing fields
 * elsewhere default to "".
 */
private fun Any.toSettingCitywideOrder(): SettingCitywideOrder {
    val map = asMap() ?: return SettingCitywideOrder()
    return SettingCitywideOrder(
        status = map["status"].asString("未申请"),
        applyStatus = map["applyStatus"].asString("待处理")
    )
}

private fun Any.toSettingCarShop(): SettingCarShop {
    val map = asMap() ?: return SettingCarShop()
    return SettingCarShop(storePortrait = map["storePortrait"].asString())
}

/**
 * The oil cost location falls back to an empty location when absent.
 */
private fun Any.toSettingOilCost(): SettingOilCost {
    val map = asMap() ?: return SettingOilCost()
    return SettingOilCost(location = map["location"]?.toSettingLocationData() ?: SettingLocationData())
}

/**
 * Unlike the other nested readers, this one accepts null, so it can be called directly with
 * map["location"].
 */
private fun Any?.toSettingLocationData(): SettingLocationData {
    val map = asMap() ?: return SettingLocationData()
    return SettingLocationData(
        location = map["location"]?.toSettingLocationPoint() ?: SettingLocationPoint(),
        title = map["title"].asString()
    )
}

/**
 * Coordinates stay as strings. A numeric lng such as 120.1 becomes "120.1" through asString.
 */
private fun Any.toSettingLocationPoint(): SettingLocationPoint {
    val map = asMap() ?: return SettingLocationPoint()
    return SettingLocationPoint(
        lng = map["lng"].asString(),
        lat = map["lat"].asString()
    )
}

/**
 * Rebuilds the two-level location shape that toSettingLocationData reads back.
 */
private fun SettingStoreLocation.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "address" to address,
        "province" to province,
        "city" to city,
        "location" to mapOf(
            "title" to location.title,
            "location" to mapOf(
                "lng" to location.location.lng,
                "lat" to location.location.lat
            )
        )
    )
}

/**
 * Same approach as toSettingCar. The owner is read only when present.
 */
private fun Any?.toSettingShop(): SettingShop {
    return when (this) {
        is SettingShop -> this
        else -> {
            val shop = this?.asMap() ?: return SettingShop()
            SettingShop(
                storeId = shop["storeId"].asLong(),
                market = shop["market"].asBoolean(),
                storeRole = shop["storeRole"].asString(),
                carRefresh = shop["carRefresh"].asString(),
                carDelete = shop["carDelete"].asString(),
                owner = shop["owner"]?.toSettingShopOwner() ?: SettingShopOwner()
            )
        }
    }
}

/**
 * Only the phone is read from the owner map.
 */
private fun Any.toSettingShopOwner(): SettingShopOwner {
    val map = asMap() ?: return SettingShopOwner()
    return SettingShopOwner(phone = map["phone"].asString())
}

// Reads "code", falling back to "status" when "code" is missing or not numeric.
internal fun Map<String, Any?>.responseCode(): Int {
    // Examples: {"code":"200"} gives 200. {"status":200} gives 200 because the missing code falls
    // back. {"code":"abc","status":500} gives 500. "200.0" also gives 200 through the Double path.
    return get("code").asInt(get("status").asInt())
}

internal fun Map<String, Any?>.responseMsg(default: String): String {
    // A missing msg and a blank msg both give the default.
    return get("msg").asString(default).ifBlank { default }
}

internal fun Any?.asMapValue(key: String): String {
    // A missing key, or data that asMap cannot read, gives "".
    return (asMap() ?: emptyMap())[key].asString()
}

// Accepts a Map, a JSONObject or a JSON string; anything else (or unparsable JSON) yields null.
internal fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are turned into strings, and a later key with the same string form overwrites an
    // earlier one. A string that is not a JSON object gives null.
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the order of the JSONObject's keys. Nested objects stay JSONObject values
    // and are read later through asMap.
    val target = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        // JSONObject.NULL becomes a real null, so the as* readers apply their defaults.
        target[key] = if (value == JSONObject.NULL) null else value
    }
    return target
}

internal fun Any?.asString(default: String = ""): String {
    // Numbers use their own toString, so a Double 8.0 gives "8.0" and a Long 8 gives "8". Maps,
    // lists and other types give the default.
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

internal fun Any?.asInt(default: Int = 0): Int {
    // Same order as asLong. A Long outside the Int range keeps only its low 32 bits through toInt,
    // while Doubles saturate.
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    // Numbers are truncated to Int first, so 0.5 gives false. Strings are trimmed and lowercased,
    // and text that matches neither list gives the default.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "yes", "y", "是" -> true
            "false", "0", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
