/*
 * Shows a settings screen for the current shop or market and keeps the loaded Shop in remembered
 * Compose state, which the top-level helpers below read and write. The shop is loaded once on
 * entry and again whenever either of two refresh events fires. Rows act in one of two ways. Some
 * open an editable modal that posts the change, patches local state and the shop cache, then
 * reloads. Others go through navigate(), which locks out further navigation, holds that row's
 * pressed background, and releases the lock only when a route-transition event echoes its request
 * id. An optional "ref" parameter names one row to play a shake animation, once, for non-market
 * shops.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Each route string is also the key compared with activeNavigationPath, so the row whose route is
 * in flight keeps its pressed background until the transition finishes.
 */
private const val ROUTE_PORTRAIT = "pages/shop/manage/portrait/portrait"
private const val ROUTE_BACKGROUND = "pages/shop/manage/background/background"
private const val ROUTE_BUSINESS_TIME = "pages/shop/manage/business_time/business_time"
private const val ROUTE_ADDRESS_LIST = "pages/shop/manage/address/address_list/address_list"
private const val ROUTE_BUSINESS_SERVICE = "pages/shop/manage/business_service/business_service"
private const val ROUTE_COMPANY_INTRO = "pages/shop/manage/company_intro/company_intro"
private const val ROUTE_SHOP_IMG = "pages/shop/manage/shop_img/shop_img"
private const val ROUTE_OUT_PHONE = "pages/shop/manage/uinfo/phone"
private const val ROUTE_OUT_WX = "pages/shop/manage/uinfo/wx"
private const val ROUTE_MARKET_PHONE = "pages/shop/manage/uinfo/market_phone"

/**
 * 商铺/市场设置页：管理员可改名称、LOGO、背景图、营业时间、地址、服务项目、公司简介、照片；
 * 店铺另可改对外显示的姓名/手机号/微信，市场可改市场监督举报电话。
 */
@Composable
fun ShopManageSettingPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }) {
  val logger = remember { Logger("ShopManageSettingPage") }
  val scope = rememberCoroutineScope()
  val scrollState = rememberScrollState()
  val shopState = remember { mutableStateOf<Shop?>(null) }
  // Read once from params; asString turns a Number or Boolean into text, and any other type into
  // "", which the page treats as no ref at all.
  val routeRef = remember { params["ref"].asString() }
  // Zero means no shake. A nanoTime stamp gives ReturnShakeBox a new trigger value, which starts
  // the animation.
  val routeRefShakeAt = remember { mutableLongStateOf(0L) }
  // Keeps the shake to a single play per page instance, even if the effect below runs again for a
  // new storeId.
  val routeRefShakePlayed = remember { mutableStateOf(false) }
  // Shared by both update helpers, so at most one name or nickname request is in flight at a time.
  val isSubmitting = remember { mutableStateOf(false) }
  // These two fields form the navigation lock: a non-zero request id means a navigation is
  // pending, and navigate() refuses new ones until the matching transition event resets both.
  val activeNavigationPath = remember { mutableStateOf("") }
  val activeNavigationRequestId = remember { mutableLongStateOf(0L) }

  val shop = shopState.value
  // A null shop counts as a store, so the title reads as a store setting before loading finishes.
  val shopLabel = if (shop?.market == true) "市场" else "店铺"
  val settingState = shop.toSettingNameState()
  // Only the roles "管理员" and "管理者" see the upper block of rows. Every other role, including "成员",
  // sees only the lower section.
  val isManager = shop.isManagerRole()

  val colorF0F0 = colorResource(R.color.color_F0F0F0)
  val colorFFFF = colorResource(R.color.color_FFFFFF)
  val colorDCDC = colorResource(R.color.color_DCDCDC)
  val color333 = colorResource(R.color.color_333333)
  val colorA9A9 = colorResource(R.color.color_A9A9A9)
  val colorC4C4 = colorResource(R.color.color_C4C4C4)

  // A non-blank ref that is not on the shouldRouteRefShake list aborts the page before any
  // loading. For example, ref="logo" proceeds, while ref="abc" shows an error toast and calls
  // onBack. A blank ref always proceeds.
  LaunchedEffect(Unit) {
    if (routeRef.isNotBlank() && !shouldRouteRefShake(routeRef)) {
      Uni.showFailToast("参数错误")
      onBack()
      return@LaunchedEffect
    }
    shopState.loadShopData()
  }
  // Keyed on storeId so it runs again once the shop has loaded, because on the first run the shop
  // is still null. Markets and blank refs never set a shake time, so their rows never shake.
  LaunchedEffect(shop?.storeId, routeRef) {
    if (shop == null || shop.market || routeRef.isBlank()) return@LaunchedEffect
    if (!routeRefShakePlayed.value && shouldRouteRefShake(routeRef)) {
      routeRefShakePlayed.value = true
      routeRefShakeAt.longValue = System.nanoTime()
    }
  }
  // The three listeners are registered once and removed on dispose. The reloads run in the
  // composition's scope, so they are cancelled when the page leaves.
  DisposableEffect(Unit) {
    val reloadToken = EventUtil.on("shop_setting_refresh") { _ ->
      scope.launch { shopState.loadShopData() }
    }
    val shopDataReloadToken = EventUtil.on("shop.data.reload") { _ ->
      scope.launch { shopState.loadShopData() }
    }
    // 跳转转场完成后解除当前跳转的占用状态
    val routeTransitionToken = EventUtil.on("main.routeTransition.finished") { payload ->
      val requestId = (payload as? Map<*, *>)?.get("__routeTransitionRequestId").asLong()
      if (requestId != 0L && requestId == activeNavigationRequestId.longValue) {
        activeNavigationPath.value = ""
        activeNavigationRequestId.longValue = 0L
      }
    }
    onDispose {
      EventUtil.off(reloadToken)
      EventUtil.off(shopDataReloadToken)
      EventUtil.off(routeTransitionToken)
    }
  }

  // Until a shop is loaded, only the NavBar and an empty filler are drawn; there is no loading
  // indicator and no rows.
  Column(modifier = Modifier.fillMaxSize().background(colorF0F0), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    NavBar(title = "${shopLabel}设置", onBackClick = onBack)
    if (shop != null) {
      // weight(1f) gives the scroll area all the height left below the NavBar. The bottom padding
      // sits inside the scroll, so it adds space after the last row.
      Column(modifier = Modifier.fillMaxWidth().weight(1f).background(colorF0F0).verticalScroll(scrollState).padding(bottom = 50.dp)) {
        if (isManager) {
          SectionGap(colorF0F0)
          // The name row opens a modal instead of navigating, so it never uses navigationPressed.
          ShopSettingItem(title = "修改${shopLabel}名称", value = settingState.storeName, refKey = "name", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, onClick = {
            shopSettingClick(shopLabel, settingState, shopState, scope, isSubmitting, logger)
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // && short-circuits: a "成员" role gets a toast and navigate() is never called. The click
          // log is sent only when navigate() actually accepted the request.
          ShopSettingItem(title = "${shopLabel}LOGO", refKey = "logo", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_PORTRAIT, onClick = {
            if (canModifyManagerField(shopLabel, shopState) && navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_PORTRAIT)) {
              scope.reportClickLog("修改${shopLabel}LOGO")
            }
          }, trailingContent = {
            if (shop.storePortrait.isNotBlank()) AsyncImage(model = shop.storePortrait, contentDescription = null, modifier = Modifier.padding(end = 10.dp).size(39.dp).clip(RoundedCornerShape(5.dp)).background(colorDCDC).border(0.5.dp, colorDCDC, RoundedCornerShape(5.dp)), contentScale = ContentScale.Crop)
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // This row has no refKey, so a ref can never make it shake.
          ShopSettingItem(title = "${shopLabel}背景图", hint = " （1080*360像素）", itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, hintColor = colorC4C4, navigationPressed = activeNavigationPath.value == ROUTE_BACKGROUND, onClick = {
            if (canModifyManagerField(shopLabel, shopState) && navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_BACKGROUND)) {
              scope.reportClickLog("修改${shopLabel}背景图")
            }
          }, trailingContent = {
            if (shop.storeBg.isNotBlank()) AsyncImage(model = shop.storeBg, contentDescription = null, modifier = Modifier.padding(end = 10.dp).size(width = 78.dp, height = 25.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // Business time, services and company intro call navigate() without
          // canModifyManagerField; here they are gated only by the isManager block.
          ShopSettingItem(title = "营业时间", value = shop.businessTime, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_BUSINESS_TIME, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_BUSINESS_TIME)) {
              scope.reportClickLog("修改${shopLabel}营业时间")
            }
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // An empty value means only the title and chevron show; the address itself is not
          // summarised here.
          ShopSettingItem(title = "${shopLabel}地址", value = "", refKey = "customer", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_ADDRESS_LIST, onClick = {
            if (canModifyManagerField(shopLabel, shopState) && navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_ADDRESS_LIST)) {
              scope.reportClickLog("修改${shopLabel}店址")
            }
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          ShopSettingItem(title = "服务项目", value = shop.businessServiceStr(), refKey = "members", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_BUSINESS_SERVICE, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_BUSINESS_SERVICE)) {
              scope.reportClickLog("修改${shopLabel}服务项目")
            }
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          ShopSettingItem(title = "公司简介", value = shop.companyIntro, refKey = "corp", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_COMPANY_INTRO, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_COMPANY_INTRO)) {
              scope.reportClickLog("修改公司简介")
            }
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // Shows the image count. For example, three entries in shopImg display as "3张".
          ShopSettingItem(title = "${shopLabel}照片", value = "${shop.shopImg.size}张", refKey = "sync", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_SHOP_IMG, onClick = {
            if (canModifyManagerField(shopLabel, shopState) && navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_SHOP_IMG)) {
              scope.reportClickLog("修改${shopLabel}照片")
            }
          })
        }
        // This gap and the section below are shown to every role, managers or not.
        SectionGap(colorF0F0)
        // Stores get the three public-contact rows; markets get only the report-phone row.
        if (!shop.market) {
          // The nickname row is a modal edit and needs no manager role; onOutName checks only that
          // a shop is loaded.
          ShopSettingItem(title = "对外显示的姓名", value = settingState.displayNickname, refKey = "nickname", routeRef = routeRef, routeRefShakeAt = routeRefShakeAt.longValue, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, onClick = {
            onOutName(settingState, shopState, scope, isSubmitting, logger)
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          ShopSettingItem(title = "对外显示的手机号", value = shop.uinfo.phone, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_OUT_PHONE, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_OUT_PHONE)) {
              scope.reportClickLog("修改对外显示的手机号")
            }
          })
          SettingDivider(color = colorDCDC, backgroundColor = colorFFFF)
          // The WeChat row never shows its value, only an icon when a WeChat id is set.
          ShopSettingItem(title = "对外显示的微信", itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_OUT_WX, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_OUT_WX)) {
              scope.reportClickLog("修改对外显示的微信")
            }
          }, trailingContent = {
            if (shop.uinfo.wx.isNotBlank()) Image(painter = painterResource(R.drawable.menu_scan_wx), contentDescription = null, modifier = Modifier.padding(end = 10.dp).size(20.dp))
          })
        } else {
          ShopSettingItem(title = "市场监督举报电话", value = shop.marketPhone, itemBg = colorFFFF, textColor = color333, textRightColor = colorA9A9, navigationPressed = activeNavigationPath.value == ROUTE_MARKET_PHONE, onClick = {
            if (navigate(scope, activeNavigationRequestId, activeNavigationPath, onNavigate, ROUTE_MARKET_PHONE)) {
              scope.reportClickLog("修改市场监督举报电话")
            }
          })
        }
      }
    } else {
      Spacer(modifier = Modifier.fillMaxWidth().weight(1f).background(colorF0F0))
    }
  }
}

/**
 * Runs the role check, then opens an editable modal prefilled with the current name and limited to
 * 12 characters. Only a confirm passes the typed text on; cancel does nothing.
 */
private fun shopSettingClick(shopLabel: String, settingState: SettingNameState, shopState: MutableState<Shop?>, scope: CoroutineScope, isSubmitting: MutableState<Boolean>, logger: Logger) {
  if (!canModifyManagerField(shopLabel, shopState)) return
  Uni.showModal(title = "修改${shopLabel}名称", content = settingState.storeName, showCancel = true, cancelText = "取消", confirmText = "确定", editable = true, placeholderText = "请输入${shopLabel}名称", maxLength = 12, success = { result ->
    if (result.confirm) updateShopName(scope, shopState, isSubmitting, logger, result.content)
  })
}

/**
 * Same modal flow as the name edit but with an 8-character limit and no role check, since any
 * member may set their displayed name.
 */
private fun onOutName(settingState: SettingNameState, shopState: MutableState<Shop?>, scope: CoroutineScope, isSubmitting: MutableState<Boolean>, logger: Logger) {
  if (shopState.value == null) return
  Uni.showModal(title = "修改对外显示的姓名", content = settingState.displayNickname, showCancel = true, cancelText = "取消", confirmText = "确定", editable = true, placeholderText = "请输入姓名", maxLength = 8, success = { result ->
    if (result.confirm) updateDisplayNickname(scope, shopState, isSubmitting, logger, result.content)
  })
}

/**
 * Returns false without a message when no shop is loaded. Only the exact role "成员" is refused with
 * a toast; any other role string, blank included, is allowed.
 */
private fun canModifyManagerField(shopLabel: String, shopState: MutableState<Shop?>): Boolean {
  val shop = shopState.value ?: return false
  if (shop.storeRole == "成员") {
    Uni.showToast("仅${shopLabel}创建人/管理员可修改")
    return false
  }
  return true
}

/**
 * Fire-and-forget: every error from the behavior log is caught and dropped, so a failed report
 * never reaches the user or stops navigation.
 */
private fun CoroutineScope.reportClickLog(content: String) {
  launch {
    try {
      getSystemService().reportBehaviorLog("点击", content)
    } catch (_: Throwable) {
    }
  }
}

/**
 * Fetches the current shop. If its owner is the signed-in runtime user and that user's profile
 * nickname is non-blank, the owner's nickname is replaced with the profile one. For example, owner
 * userId 42, runtime id 42 and profile nickname "A" give owner.nickname = "A". A null result
 * clears the state, so the page falls back to the empty filler.
 */
private suspend fun MutableState<Shop?>.loadShopData() {
  var shop = getShopService().getCurrentShop()
  val owner = shop?.owner
  if (shop != null && owner != null && owner.userId.toLong() == getUserService().getRuntimeUserId() && getUserService().getUser().nickname.isNotBlank()) {
    shop = shop.copy(owner = owner.copy(nickname = getUserService().getUser().nickname))
  }
  value = shop
}

private fun updateShopName(scope: CoroutineScope, shopState: MutableState<Shop?>, isSubmitting: MutableState<Boolean>, logger: Logger, name: String) {
  val shop = shopState.value ?: return
  val userId = getUserService().getRuntimeUserId()
  // Silently ignores the request if the store id or user id is not positive, or if another update
  // is still submitting.
  if (shop.storeId <= 0 || userId <= 0L || isSubmitting.value) return
  isSubmitting.value = true
  Uni.showLoading("修改中...")
  scope.launch {
    // Network or parsing exceptions from post land in onFailure; a server reply with an error code
    // is handled in onSuccess.
    runCatching {
      getHttpManager().post<Map<String, Any?>>("stores/modify/name", mapOf("userId" to userId, "storeId" to shop.storeId, "storeName" to name))
    }.onSuccess { response ->
      if (response.responseCode() != 200) {
        Uni.showFailToast(response.responseMsg("修改失败"))
      } else {
        // The local state is updated first so the row changes at once. The cache patch follows,
        // then a reload brings state in line with whatever the shop service now returns.
        shopState.value = shop.copy(storeName = name)
        getShopService().updateShopLocalCache(shop.storeId.toLong(), ShopLocalPatch(storeName = name))
        shopState.loadShopData()
        Uni.showSuccessToast("修改成功")
      }
    }.onFailure { e ->
      logger.error("[ShopManageSetting] modify shop name error", e.message.orEmpty())
      Uni.showFailToast("网络异常，请稍候再试")
    }
    // This runs after either branch, so the loading dialog closes and the submit lock is released
    // whether the request succeeded, was rejected, or threw.
    Uni.hideLoading()
    isSubmitting.value = false
  }
}

/**
 * Same flow as updateShopName, for the displayed nickname.
 */
private fun updateDisplayNickname(scope: CoroutineScope, shopState: MutableState<Shop?>, isSubmitting: MutableState<Boolean>, logger: Logger, nickname: String) {
  val shop = shopState.value ?: return
  val userId = getUserService().getRuntimeUserId()
  if (shop.storeId <= 0 || userId <= 0L || isSubmitting.value) return
  isSubmitting.value = true
  Uni.showLoading("请稍后")
  scope.launch {
    runCatching {
      getHttpManager().post<Map<String, Any?>>("stores/modify/uinfo/nickname", mapOf("userId" to userId, "storeId" to shop.storeId, "nickname" to nickname))
    }.onSuccess { response ->
      if (response.responseCode() != 200) {
        Uni.showFailToast(response.responseMsg("修改失败"))
      } else {
        // The whole uinfo is copied with only the nickname changed, so the other public fields
        // carry over into both local state and the cache patch.
        val uinfo = shop.uinfo.copy(nickname = nickname)
        shopState.value = shop.copy(uinfo = uinfo)
        getShopService().updateShopLocalCache(shop.storeId.toLong(), ShopLocalPatch(uinfo = uinfo))
        shopState.loadShopData()
        Uni.showSuccessToast("修改成功")
      }
    }.onFailure { e ->
      logger.error("[ShopManageSetting] modify display nickname error", e.message.orEmpty())
      Uni.showFailToast("网络异常，请稍后再试")
    }
    Uni.hideLoading()
    isSubmitting.value = false
  }
}

/**
 * Returns false while any navigation is pending. Otherwise it stores the path and a nanoTime
 * request id and returns true at once, so callers can log the click before the route actually
 * opens. The lock holds until a "main.routeTransition.finished" event carries the same id.
 */
private fun navigate(scope: CoroutineScope, activeNavigationRequestId: MutableLongState, activeNavigationPath: MutableState<String>, onNavigate: (String, Map<String, Any?>) -> Unit, path: String, params: Map<String, Any?> = emptyMap()): Boolean {
  if (activeNavigationRequestId.longValue != 0L) return false
  val requestId = System.nanoTime()
  activeNavigationPath.value = path
  activeNavigationRequestId.longValue = requestId
  scope.launch {
    // 先等两帧让按下态渲染出来，期间请求被清除则不再跳转
    withFrameNanos { }
    withFrameNanos { }
    // Skips the navigation if the id was cleared or replaced during the two frames.
    if (activeNavigationRequestId.longValue != requestId) return@launch
    // The id is appended to the route params so the transition-finished event can echo it back.
    // For example, id 123456 is sent as "__routeTransitionRequestId" = 123456, and only an event
    // carrying 123456 releases the lock.
    onNavigate(path, params + mapOf("__routeTransitionRequestId" to requestId))
  }
  return true
}

@Composable
private fun SectionGap(color: Color) {
  // A 5dp band in the page background colour that separates groups of rows.
  Box(modifier = Modifier.fillMaxWidth().height(5.dp).background(color))
}

@Composable
private fun SettingDivider(color: Color, backgroundColor: Color) {
  // The outer 1dp box uses the row colour and a 15dp start inset, so the 0.5dp line starts in line
  // with the row text, not at the screen edge.
  Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(backgroundColor).padding(start = 15.dp)) {
    Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(0.5.dp).background(color))
  }
}

@Composable
private fun ShopSettingItem(title: String, value: String = "", hint: String = "", refKey: String = "", routeRef: String = "", routeRefShakeAt: Long = 0L, itemBg: Color, textColor: Color, textRightColor: Color, hintColor: Color = textRightColor, navigationPressed: Boolean = false, onClick: () -> Unit, trailingContent: @Composable (() -> Unit)? = null) {
  // Shakes only when this row's refKey equals the route ref and a shake time has been set; a
  // change in the trigger value starts the animation.
  ReturnShakeBox(trigger = routeRefShakeAt, active = refKey.isNotBlank() && refKey == routeRef && routeRefShakeAt > 0L) {
    // The pressable modifier comes before padding, so the press background and click area cover
    // the full 53dp-high row.
    Row(modifier = Modifier.fillMaxWidth().height(53.dp).shopSettingPressable(itemBg, navigationPressed, onClick).padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.CenterVertically) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Font sizes pass through the display service's scaling rather than being used as raw sp
        // values.
        Text(text = title, color = textColor, fontSize = getDisplayService().getFontSize(15f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        if (hint.isNotBlank()) Text(text = hint, color = hintColor, fontSize = getDisplayService().getFontSize(11f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
      Spacer(Modifier.weight(1f))
      Row(verticalAlignment = Alignment.CenterVertically) {
        trailingContent?.invoke()
        // The value is capped at 210dp and cut to one ellipsized line, so long text cannot push
        // the title off the row.
        if (value.isNotBlank()) Text(text = value, modifier = Modifier.widthIn(max = 210.dp).padding(end = 10.dp), color = textRightColor, fontSize = getDisplayService().getFontSize(12f).sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The trailing icon is always drawn, whether or not a value or trailing content is
        // present.
        Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = textRightColor)
      }
    }
  }
}

@Composable
private fun Modifier.shopSettingPressable(normalBackground: Color, navigationPressed: Boolean, onClick: () -> Unit): Modifier {
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  val immediatePressed = remember { mutableStateOf(false) }
  val background = if (immediatePressed.value || isPressed || navigationPressed) {
    colorResource(R.color.color_pressed)
  } else {
    normalBackground
  }
  return this.pointerInput(Unit) {
    awaitEachGesture {
      // requireUnconsumed = false lets the row see the down even if another handler consumed it.
      // The loop consumes nothing, so clickable still receives the same events.
      awaitFirstDown(requireUnconsumed = false)
      immediatePressed.value = true
      waitForUpOrCancellation()
      immediatePressed.value = false
    }
  }.background(background).clickable(interactionSource = interactionSource, indication = null, enabled = true, onClick = onClick)
}

/**
 * A snapshot of the two editable strings, used to prefill the modals; both are empty when no shop
 * is loaded.
 */
private data class SettingNameState(val storeName: String = "", val displayNickname: String = "")

private fun Shop?.toSettingNameState(): SettingNameState {
  if (this == null) return SettingNameState()
  return SettingNameState(storeName = storeName, displayNickname = uinfo.nickname)
}

/**
 * A null shop or blank role gives "", which is not a manager.
 */
private fun Shop?.isManagerRole(): Boolean {
  val role = this?.storeRole.orEmpty()
  return role == "管理员" || role == "管理者"
}

/**
 * Joins the names of selected items with spaces. For example, A (selected), B (not selected) and C
 * (selected) give "A C". With nothing selected the result is "", so the row shows no value.
 */
private fun Shop.businessServiceStr(): String = businessService.filter { it.selected }.joinToString(" ") { it.itemName }

/**
 * The accepted ref keys; each matches a refKey passed to a row above.
 */
private fun shouldRouteRefShake(ref: String): Boolean = ref == "name" || ref == "logo" || ref == "corp" || ref == "sync" || ref == "customer" || ref == "members" || ref == "nickname"

/**
 * "code" is preferred and "status" is the fallback, with 0 when both are missing or unreadable.
 * For example, {"status":"200"} gives 200 and {"code":"200.0"} gives 200 through the double parse.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Because an empty string is still a String, {"msg":"", "message":"x"} returns "" from asString
 * and then the default through ifBlank; "x" is never used in that case.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String = this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }

/**
 * JSON null, Kotlin null, and any other type such as a map or list all give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
  null, JSONObject.NULL -> defaultValue
  is String -> this
  is Number, is Boolean -> this.toString()
  else -> defaultValue
}

/**
 * Strings are tried as an Int first, then as a truncated Double. For example, "3.9" gives 3, and
 * "abc" gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
  is Number -> toInt()
  is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
  is Boolean -> if (this) 1 else 0
  else -> defaultValue
}

/**
 * Mirrors asInt for Long; the page uses it to read the echoed navigation request id.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
  is Number -> toLong()
  is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
  is Boolean -> if (this) 1L else 0L
  else -> defaultValue
}
