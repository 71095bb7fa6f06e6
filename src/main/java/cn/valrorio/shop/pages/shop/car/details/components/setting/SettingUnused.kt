/*
 * Draws a bill setting page as a lazy column over a local copy of the passed-in bill. Each section
 * edits the page by handing back a whole new SettingBill. Two price-type result channels, keyed by
 * the bill's sbId, are both observed live and checked for a result already waiting; all listeners
 * and events are dropped when the keys change or the page leaves. The scroll position is restored
 * and saved per store and bill id through SettingScrollMemory. The shop's role and market flags
 * decide which tips, sections, statistics switch and clear-bale button appear, while a
 * single-select sheet and a custom keyboard sit over the list.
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

// Setting page body of another version (balance tips, basic info, payment, source and project sections, the
// statistics switch and the clear-bale button of a bill setting page) that nothing calls: the car setting tab draws
// its own list in Setting.kt.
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
  // This scope runs the price-type handlers and the clear-bale coroutine, and Compose cancels it
  // when Setting leaves composition.
  val scope = rememberCoroutineScope()
  // The local copy is keyed on bill. When the caller passes a bill that is not equal to the
  // previous one, the copy is replaced and local edits are lost.
  val billState = remember(bill) {
    mutableStateOf(bill)
  }
  // Writes through settingBill land in billState. handlePriceTypeResult and confirmTransferTimes
  // receive that same holder, so section callbacks, event results and the select sheet all edit
  // one state.
  var settingBill by billState
  // 打印类型
  val printTypes = remember {
    // This list is handed to BasicInfoSectionComp and is emptied whenever the price-type effect
    // below is disposed.
    mutableStateListOf<Any>()
  }

  // Both event keys are built from sbId, so each bill gets its own result channels. When sbId
  // changes, both effects below run again under the new keys.
  val onlinePriceTypeEventKey = remember(settingBill.sbId) {
    priceTypeResultEventKey("stores-details.priceType", settingBill.sbId)
  }
  val hallPriceTypeEventKey = remember(settingBill.sbId) {
    priceTypeResultEventKey("stores-details.hallPriceType", settingBill.sbId)
  }

  // The controllers are remembered without keys, so keyboard and select-sheet state survive
  // recomposition and bill changes. Each controller is passed into a section and also drawn at the
  // bottom of the Box.
  val keyboardCustomController = remember {
    KeyboardCustomController()
  }
  val modalSelectSingleController = remember {
    SelectSingleController()
  }
  // The key uses the passed-in bill and car, not the local copy. Local edits to ids therefore
  // never move the scroll slot.
  val settingScrollStorageKey = remember(
    shop.storeId,
    bill.sbId,
    bill.billId,
    car.sbId,
    car.billId
  ) {
    // The id is the first positive value in the order bill.sbId, car.sbId, bill.billId,
    // car.billId. For example, bill.sbId 0 and car.sbId 42 give "storeId|42". If all four are 0 or
    // negative the key is empty, which turns off saving further down.
    val billId = listOf(bill.sbId, car.sbId, bill.billId, car.billId)
      .firstOrNull { it > 0 } ?: 0L
    if (billId > 0) "${shop.storeId}|$billId" else ""
  }
  // The saved position is read once per key, and the LazyListState is built from its item index
  // and offset, so reopening the same bill starts where it was left.
  val savedScrollPosition = remember(settingScrollStorageKey) {
    SettingScrollMemory.get(settingScrollStorageKey)
  }
  val lazyListState = remember(settingScrollStorageKey) {
    LazyListState(savedScrollPosition.itemIndex, savedScrollPosition.itemOffset)
  }
  // The market flag gates the balance tip and the clear-bale button. When it is false, enableEdit
  // is always true.
  val selfSerivceMod = shop.market
  val isAdmin = shop.storeRole == "管理员" || shop.storeRole == "管理者"
  val isTip = isAdmin && settingBill.from.showTip
  val isDirect = settingBill.from.type == "账本" && settingBill.from.showTip
  // && binds tighter than ||, so the member clause is tested as one unit. Example: a market shop,
  // role "成员", carRefresh "否" and carDelete "是", for a user who is not the bill's fromPerson,
  // still gives true. A member with both flags off gives false.
  val enableEdit = remember(
    selfSerivceMod,
    isAdmin,
    settingBill.fromPerson.userId,
    shop.storeRole,
    shop.carRefresh,
    shop.carDelete
  ) {
    !selfSerivceMod
        || isAdmin
        || settingBill.fromPerson.userId == userService.getUser().userId
        || shop.storeRole == "成员" && (shop.carRefresh == "是" || shop.carDelete == "是")
  }
  // These are live observers on StoreDetailsBus for the two keys. The online result is passed on
  // with false and the hall result with true, which handlePriceTypeResult uses to tell them apart.
  DisposableEffect(onlinePriceTypeEventKey, hallPriceTypeEventKey) {
    StoreDetailsBus.resultType.observeSticky(scope, onlinePriceTypeEventKey, false) {
      handlePriceTypeResult(scope, shop, billState, it, false)
    }
    StoreDetailsBus.resultHallPriceType.observeSticky(scope, hallPriceTypeEventKey, false) {
      handlePriceTypeResult(scope, shop, billState, it, true)
    }
    // Disposal runs on every key change as well as on leaving. It clears sticky and plain events
    // and both observer kinds for each key, and also empties printTypes.
    onDispose {
      EventUtil.removeAllStickyEvents(onlinePriceTypeEventKey)
      EventUtil.removeAllStickyEvents(hallPriceTypeEventKey)
      EventUtil.removeAllEvents(onlinePriceTypeEventKey)
      EventUtil.removeAllEvents(hallPriceTypeEventKey)
      StoreDetailsBus.resultType.removeStickyObserver(onlinePriceTypeEventKey)
      StoreDetailsBus.resultType.removeObserver(onlinePriceTypeEventKey)
      StoreDetailsBus.resultHallPriceType.removeStickyObserver(hallPriceTypeEventKey)
      StoreDetailsBus.resultHallPriceType.removeObserver(hallPriceTypeEventKey)
      printTypes.clear()
    }
  }
  // A result left as a sticky event under either key before this composition is consumed and
  // applied. A null from consumeSticky means nothing was waiting.
  LaunchedEffect(onlinePriceTypeEventKey, hallPriceTypeEventKey) {
    EventUtil.consumeSticky(onlinePriceTypeEventKey)?.let {
      handlePriceTypeResult(scope, shop, billState, it, false)
    }
    EventUtil.consumeSticky(hallPriceTypeEventKey)?.let {
      handlePriceTypeResult(scope, shop, billState, it, true)
    }
  }
  // snapshotFlow emits each new pair of first visible index and offset, and every pair is saved.
  // With an empty key the effect returns at once and nothing is saved.
  LaunchedEffect(settingScrollStorageKey, lazyListState) {
    if (settingScrollStorageKey.isBlank()) return@LaunchedEffect
    snapshotFlow {
      lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
    }.collectLatest { (index, offset) ->
      SettingScrollMemory.save(settingScrollStorageKey, index, offset)
    }
  }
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
      // 余额提示
      if (selfSerivceMod) item() {
        // For market shops this first item is an error-style tip for admins when from.showTip is
        // set, and an info tip for everyone else.
        if (isTip) {
          SFTip(
            modifier = Modifier.padding(vertical = 10.dp),
            icon = R.mipmap.icon_settings_indittent,
            text = "充值后，请将充值金额入账到本店账本",
            type = "error"
          )
        } else {
          SFTip(
            modifier = Modifier.padding(vertical = 10.dp),
            icon = R.mipmap.icon_settings_tip,
            text = "余额=充值-实收，如果余额异常，是没有记录入账。",
            type = "info"
          )
        }
      }

      // This tip needs from.type to equal "账本" exactly and from.showTip to be set. The payment
      // channel is taken from from.channel.
      if (isDirect) item {
        SFTip(
          modifier = Modifier.padding(vertical = 10.dp),
          icon = R.mipmap.icon_meesage_circle,
          text = "本单使用【${settingBill.from.channel}】支付，需联系微信/支付宝商家获取交易单",
          type = "warning"
        )
      }

      // Each section gets the current settingBill and replaces it whole through its callback,
      // which recomposes the entire list.
      item {
        BasicInfoSectionComp(
          shop,
          settingBill,
          car,
          onNavigate,
          onSettingChange = {
            settingBill = it
          },
          controller = keyboardCustomController,
          customFromTransBaleController = modalSelectSingleController,
          printTypes = printTypes,
          modifier = Modifier
        )
      }

      item {
        PaymentMethodComp(
          shop,
          settingBill,
          { settingBill = it },
          enableEdit,
          modifier = Modifier
        )
      }
      // FromSetting is given only the shop and the setter, not the current bill.
      item {
        FromSetting(shop, { settingBill = it }, modifier = Modifier)
      }
      // 项目明细，私家车、代驾不显示
      if (settingBill.from.type !in listOf("代驾", "私家车") && enableEdit) {
        // Besides the from types excluded above, this section is also hidden when enableEdit is
        // false.
        item {
          ProjectSetting(
            shop,
            settingBill,
            StoreDetailsBus,
            { settingBill = it },
            onNavigate,
            modifier = Modifier
          )
        }
      }
      // Only admins, meaning one of the two role strings above, see the statistics switch.
      if (isAdmin) {
        item {
          SettingSwitchComp(
            "不统计", "",
            settingBill.isNotStatisics,
            { settingBill = it },
            { SettingSwitchStatisticsParms(it) },
            modifier = Modifier
          )
        }
      }

      // The button row appears only when isRoot is true, and its clear-bale button only when the
      // shop is in market mode.
      if (isRoot) item {
        Row(
          modifier = Modifier
            .padding(top = 20.dp, bottom = 10.dp)
            .fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(
            15.dp,
            alignment = Alignment.CenterHorizontally
          )
        ) {
          // 清除底版按钮
          if (selfSerivceMod) Button(
            shape = RoundedCornerShape(16),
            onClick = {
              scope.launch {
                // The status object is built before the local copy is changed, so it carries both
                // "STATUS_START" and the bill's previous status.
                val clearStatus = ClearBaleStatus(
                  settingBill.sbId,
                  "STATUS_START",
                  settingBill.status
                )
                // The local copy is marked as processing at once, so the page reflects the new
                // status before onNavigate handles the update.
                settingBill = settingBill.copy(processingStatus = "STATUS_START")
                // 更新状态
                onNavigate(ACTION_TYPES.updateClearBaleStatus, clearStatus)
                // onBack runs 1500 ms after the update is handed to onNavigate. Because the
                // coroutine runs in the remembered scope, leaving composition earlier cancels both
                // the delay and onBack.
                delay(1500L)
                onBack()
              }
            },
            modifier = Modifier
              .padding(vertical = 10.dp)
              .height(45.dp)
              .width(90.dp),
            colors = ButtonDefaults.buttonColors(
              contentColor = colorResource(id = R.color.white),
              containerColor = colorResource(id = R.color.light_blue),
              disabledContainerColor = colorResource(id = R.color.light_blue_hover),
              disabledContentColor = colorResource(id = R.color.white)
            )
          ) {
            Text(text = "清除底版", fontSize = 18.sp)
          }
        }
      }

    }

    // The sheet is drawn after the LazyColumn inside the Box, so it sits over the list. A
    // confirmed choice goes to confirmTransferTimes with the shared billState.
    SelectSingle(controller = modalSelectSingleController,
      onConfirm = { confirmSelectResult ->
        confirmTransferTimes(scope, billState, confirmSelectResult)
      }
    )
    // 输入键盘
    KeyboardCustom(controller = keyboardCustomController)

  }
}
