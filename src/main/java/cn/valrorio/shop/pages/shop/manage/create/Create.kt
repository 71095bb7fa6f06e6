/*
 * Builds a Compose screen for opening a new shop or market: the user enters a name of at most 12
 * characters and then submits it from the bottom button or the nav bar's unsaved-changes prompt.
 * `save` checks the name, shows a loading indicator, and runs `createStoreRequest` with a timeout
 * inside a coroutine. It reads the loosely shaped JSON-like response into a code, a message and a
 * payload. On success it refreshes and selects the shop, picks the main tab bar index of the shop
 * tab from stored or user tab order, fires reload events and leaves the page. A VIP-limit reply
 * instead opens an upgrade prompt. The `isSaving` state disables input and blocks a second submit
 * until the request ends.
 */
package cn.valrorio.shop.pages.shop.manage.create

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * The cap is applied twice: `NameInputRow` truncates every edit and the page callback truncates
 * again, so the stored name never exceeds 12 characters.
 */
private const val NAME_MAX_LENGTH = 12

private val CreateRed = Color(0xFFC40000)

private const val MINISHOP_TAB_NAME = "店铺"

/**
 * Fallback index used when no tab order can be found; it matches the position of the shop tab in
 * `DefaultTabOrder`.
 */
private const val DEFAULT_MINISHOP_TAB_INDEX = 1

/**
 * Canonical tab set and order; `normalizeTabOrder` keeps only these names and appends any that are
 * absent.
 */
private val DefaultTabOrder = listOf(
  "账本",
  MINISHOP_TAB_NAME,
  "发现",
  "消息",
  "我的"
)

/**
 * Bounds only the create request itself; the shop sync that follows a success is not under this
 * timeout.
 */
private const val CREATE_TIMEOUT_MS = 15_000L

private const val VIP_ROUTE = "pages/payment/vip/vip"

@Composable
fun ShopManageCreatePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val logger = remember { Logger("ShopManageCreatePage") }
  val scope = rememberCoroutineScope()
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  val focusRequester = remember { FocusRequester() }

  // Kept in state so that `save` reads the current flags through the `MutableState`. It also
  // serves as the reset key for unsaved-change tracking, so a new route clears the dirty flag.
  val routeParams = remember { mutableStateOf(parseCreateRouteParams(params)) }
  val storeName = remember { mutableStateOf("") }
  val isSaving = remember { mutableStateOf(false) }

  val title = if (routeParams.value.market) "新建市场" else "新建店铺"
  val nameLabel = if (routeParams.value.market) "市场名称" else "店铺名称"
  val placeholder = if (routeParams.value.market) "请输入市场名称" else "请输入店铺名称"
  val emptyToast = if (routeParams.value.market) "请输入市场名称" else "请输入店铺名称"
  val maxToast = if (routeParams.value.market) "市场名称不超过12个字" else "店铺名称不超过12个字"

  // Re-runs whenever `params` changes. The 380 ms pause gives the field time to attach its focus
  // requester; `requestFocus` can throw before that, so the keyboard is shown only if focusing
  // succeeded.
  LaunchedEffect(params) {
    routeParams.value = parseCreateRouteParams(params)
    delay(380)
    if (runCatching { focusRequester.requestFocus() }.isSuccess) {
      keyboardController?.show()
    }
  }

  // System back clears focus and hides the keyboard before leaving, the same as the nav bar's back
  // button.
  BackHandler {
    hideInput(focusManager)
    onBack()
  }

  val pageBg = colorResource(id = R.color.color_F0F0F0)
  val cardBg = colorResource(id = R.color.color_FFFFFF)
  val lineColor = colorResource(id = R.color.color_DCDCDC)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .customKeyboardPan()
      .background(pageBg)
  ) {
    // The nav bar asks about unsaved changes based on `storeName`, and its save option runs the
    // same `save` path as the bottom button.
    NavBar(
      title = title,
      confirmUnsavedChanges = rememberHasUnsavedChanges(
        storeName.value,
        resetKey = routeParams.value
      ),
      onBackClick = {
        hideInput(focusManager)
        onBack()
      },
      onSaveUnsavedChanges = {
        save(
          emptyToast = emptyToast,
          scope = scope,
          focusManager = focusManager,
          isSaving = isSaving,
          storeName = storeName,
          routeParams = routeParams,
          onBack = onBack,
          onNavigate = onNavigate,
          logger = logger
        )
      }
    )

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .background(pageBg)
    ) {
      NameInputRow(
        label = nameLabel,
        value = storeName.value,
        placeholder = placeholder,
        enabled = !isSaving.value,
        focusRequester = focusRequester,
        cardBg = cardBg,
        lineColor = lineColor,
        onValueChange = { next ->
          if (next.length >= NAME_MAX_LENGTH) {
            // `next` arrives already truncated to 12 by `NameInputRow`, so this `>=` test fires as
            // soon as the name reaches exactly 12 characters, not only when the user tries to
            // exceed it.
            Uni.showToast(maxToast)
          }
          storeName.value = next.take(NAME_MAX_LENGTH)
        }
      )
    }

    BottomSaveBar(
      enabled = !isSaving.value,
      cardBg = cardBg,
      lineColor = lineColor,
      onClick = {
        save(
          emptyToast = emptyToast,
          scope = scope,
          focusManager = focusManager,
          isSaving = isSaving,
          storeName = storeName,
          routeParams = routeParams,
          onBack = onBack,
          onNavigate = onNavigate,
          logger = logger
        )
      }
    )
  }
}

@Composable
private fun NameInputRow(
  label: String,
  value: String,
  placeholder: String,
  enabled: Boolean,
  focusRequester: FocusRequester,
  cardBg: Color,
  lineColor: Color,
  onValueChange: (String) -> Unit
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 5.dp, top = 10.dp, end = 5.dp)
      .height(55.dp)
      .clip(RoundedCornerShape(4.dp))
      .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
      .background(cardBg)
      .padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = label,
      color = colorResource(id = R.color.color_333333),
      fontSize = displayService.getFontSize(15f).sp
    )

    // Truncating here means the page callback never sees more than `NAME_MAX_LENGTH` characters,
    // even from a paste.
    BasicTextField(
      value = value,
      onValueChange = { onValueChange(it.take(NAME_MAX_LENGTH)) },
      modifier = Modifier
        .padding(start = 12.dp, end = 2.dp)
        .weight(1f)
        .focusRequester(focusRequester),
      enabled = enabled,
      singleLine = true,
      textStyle = TextStyle(
        color = colorResource(id = R.color.color_000000),
        fontSize = displayService.getFontSize(15f).sp,
        textAlign = TextAlign.End
      ),
      cursorBrush = SolidColor(CreateRed),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      decorationBox = { innerTextField ->
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
          // The placeholder also shows for whitespace-only text; it is drawn in the same box
          // beneath the real text field.
          if (value.isBlank()) {
            Text(
              text = placeholder,
              color = colorResource(id = R.color.color_A9A9A9),
              fontSize = displayService.getFontSize(15f).sp,
              textAlign = TextAlign.End,
              modifier = Modifier.fillMaxWidth()
            )
          }
          innerTextField()
        }
      }
    )
  }
}

@Composable
private fun BottomSaveBar(
  enabled: Boolean,
  cardBg: Color,
  lineColor: Color,
  onClick: () -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(cardBg)
      .border(0.5.dp, lineColor)
      .navigationBarsPadding()
      .padding(top = 6.dp, bottom = 10.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // While saving, the button turns grey and its click is disabled, so it cannot trigger a second
    // `save`.
    Row(
      modifier = Modifier
        .fillMaxWidth(0.92f)
        .height(42.dp)
        .clip(RoundedCornerShape(42.dp))
        .background(if (enabled) CreateRed else colorResource(id = R.color.color_A9A9A9))
        .clickable(enabled = enabled, onClick = onClick),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = "立即开通",
        color = Color.White,
        fontSize = displayService.getFontSize(18f).sp,
        fontWeight = FontWeight.Bold
      )
    }
  }
}

/**
 * Runs its checks in order: saving in progress, blank name, reserved default names, then user id.
 * Each failed check shows a toast and returns before any loading indicator or request starts.
 */
private fun save(
  emptyToast: String,
  scope: CoroutineScope,
  focusManager: androidx.compose.ui.focus.FocusManager,
  isSaving: MutableState<Boolean>,
  storeName: MutableState<String>,
  routeParams: MutableState<CreateRouteParams>,
  onBack: () -> Unit,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  logger: Logger
) {
  hideInput(focusManager)
  // Input is hidden before this check, so a repeated tap during a save still dismisses the
  // keyboard but starts no new request.
  if (isSaving.value) return

  // Only the trimmed copy is checked and sent; the text field keeps whatever spacing the user
  // typed.
  val nextName = storeName.value.trim()
  if (nextName.isBlank()) {
    Uni.showToast(emptyToast)
    return
  }
  // These names are rejected whether the page is creating a shop or a market.
  if (nextName == "默认店铺" || nextName == "默认微店") {
    Uni.showToast("无法创建默认店铺")
    return
  }
  if (nextName == "默认市场") {
    Uni.showToast("无法创建默认市场")
    return
  }

  val userId = userService.getRuntimeUserId()
  if (userId <= 0) {
    Uni.showFailToast("数据异常，请稍后再试")
    return
  }

  // Set before launching so a quick second tap is blocked at once; it is cleared at the end of the
  // coroutine on both the success and failure paths.
  isSaving.value = true
  Uni.showLoading("开通中...")

  scope.launch {
    // `runCatching` also catches the timeout exception from `withTimeout`, so a slow server lands
    // in `onFailure` instead of cancelling the scope.
    val result = runCatching {
      val response = withTimeout(CREATE_TIMEOUT_MS) {
        createStoreRequest(
          userId = userId,
          cleanName = nextName,
          routeParams = routeParams
        )
      }
      parseCreateStoreResult(response)
    }

    // Any code other than 200 counts as a failure. The VIP case hides the loading indicator first
    // so the modal is not covered.
    result.onSuccess { payload ->
      if (payload.code != 200) {
        if (isVipLimitResult(payload)) {
          Uni.hideLoading()
          openVipAlert(
            onNavigate = onNavigate,
            message = payload.message.ifBlank { "您创建的店铺数量已超限，请升级VIP" }
          )
        } else {
          Uni.showFailToast(payload.message.ifBlank { "开通失败" })
        }
      } else {
        // Success path: sync and select the shop, show the toast, wait 1.1 s so it can be read,
        // then hand off to a separate coroutine that switches tabs and leaves the page.
        syncCreatedShopData()
        Uni.showSuccessToast("开通成功")
        delay(1100)
        navigateToShopHome(scope, onBack)
      }
    }

    result.onFailure { error ->
      logger.error("[MinishopCreate] create store error", error.message.orEmpty())
      // Timeouts are told apart from other errors by message text; `withTimeout` in
      // kotlinx.coroutines produces a message beginning "Timed out".
      if (error.message?.contains("Timed out", ignoreCase = true) == true) {
        Uni.showFailToast("开通超时，请稍后再试")
      } else {
        Uni.showFailToast("网络异常，请稍后再试")
      }
    }

    // Reached after both branches, so the loading indicator is hidden and saving re-enabled
    // whatever the result.
    Uni.hideLoading()
    isSaving.value = false
  }
}

private fun hideInput(focusManager: androidx.compose.ui.focus.FocusManager) {
  focusManager.clearFocus()
  Uni.hideKeyboard()
}

/**
 * A missing `number` becomes an empty string and a missing `market` becomes false, through the
 * default values of the converters.
 */
private fun parseCreateRouteParams(params: Map<String, Any?>): CreateRouteParams {
  return CreateRouteParams(
    number = params["number"].asString(),
    market = params["market"].asBoolean()
  )
}

// Code and message may sit at the top level or inside "data"; top-level values win.
private fun parseCreateStoreResult(response: Map<String, Any?>): CreateStoreResult {
  // Each lookup falls back to the next as a default value. For example,
  // `{"data":{"code":200,"msg":"ok"}}` has no top-level code or status, so the chain reaches
  // `data.code` and returns 200, and the message becomes "ok". A non-numeric top-level code such
  // as "x" also falls through to the next source.
  val responseData = response["data"].asMap()
  val code = response["code"].asInt(
    response["status"].asInt(responseData?.get("code").asInt(responseData?.get("status").asInt()))
  )
  val message = response["msg"].asString(
    response["message"].asString(responseData?.get("msg").asString(responseData?.get("message").asString()))
  )

  // If the inner `data` carries its own positive code or status, it is an envelope and the real
  // payload is nested one level deeper. Otherwise the top-level `data` is the payload.
  val payload = if (
    responseData != null &&
    (responseData["code"].asInt() > 0 ||
      responseData["status"].asInt() > 0)
  ) {
    responseData["data"]
  } else {
    response["data"]
  }

  return CreateStoreResult(
    code = code,
    message = message,
    data = payload
  )
}

/**
 * Only consulted when the code is not 200: code 600, or a message containing either VIP-limit
 * phrase, counts as hitting the shop-count limit.
 */
private fun isVipLimitResult(result: CreateStoreResult): Boolean {
  return result.code == 600 ||
    result.message.contains("升级VIP") ||
    result.message.contains("超限")
}

private fun openVipAlert(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  message: String
) {
  // Confirming opens the VIP page with `up` set to 1; cancelling does nothing more.
  Uni.showModal(
    title = "提示",
    content = message,
    showCancel = true,
    cancelText = "取消",
    confirmText = "立即升级VIP"
  ) { result ->
    if (result.confirm) {
      onNavigate(VIP_ROUTE, mapOf("up" to 1))
    }
  }
}

private fun navigateToShopHome(
  scope: CoroutineScope,
  onBack: () -> Unit
) {
  // Events fire in this order: shop reload, tab switch, home refresh, and only then does `onBack`
  // pop the page.
  scope.launch {
    val tabIndex = resolveMainShopTabIndex()
    EventUtil.fire("shop.reload", mapOf("source" to "create"))
    EventUtil.fire("main.tabbar.index", mapOf("index" to tabIndex))
    EventUtil.fire("mainGoHomeRefresh", emptyMap<String, Any?>())
    onBack()
  }
}

/**
 * Tab order comes from the stored `Tabbar-<userId>` value first, then from the user's tab list,
 * and finally from the default index. For example, a stored `["账套","发现","店铺"]` becomes
 * `["账本","发现","店铺","消息","我的"]` after normalizing, so the result is 2.
 */
private suspend fun resolveMainShopTabIndex(): Int {
  val userId = userService.getRuntimeUserId()
  val rawTabOrder = mutableListOf<String>()

  if (userId > 0) {
    rawTabOrder.addAll(
      parseTabOrderRawValue(
        StorageUtil.getInstance().getSync("Tabbar-$userId", "")
      )
    )
  }

  if (rawTabOrder.isEmpty()) {
    rawTabOrder.addAll(
      userService.getUser().tabbars
        .map { normalizeTabName(it) }
    )
  }

  // An empty order from both sources falls back to index 1 without normalizing.
  if (rawTabOrder.isEmpty()) return DEFAULT_MINISHOP_TAB_INDEX

  val tabOrder = normalizeTabOrder(rawTabOrder)
  return tabOrder.indexOfFirst { normalizeTabName(it) == MINISHOP_TAB_NAME }
    .takeIf { it >= 0 }
    ?: DEFAULT_MINISHOP_TAB_INDEX
}

/**
 * Accepts a Kotlin list, a `JSONArray` or a JSON array string; items are converted to strings,
 * aliases are mapped, and blank entries are dropped.
 */
private fun parseTabOrderRawValue(rawValue: Any?): List<String> {
  return when (rawValue) {
    is List<*> -> rawValue
      .map { normalizeTabName(it.asString()) }
      .filter { it.isNotBlank() }

    is JSONArray -> buildList {
      for (index in 0 until rawValue.length()) {
        add(normalizeTabName(rawValue.opt(index).asString()))
      }
    }.filter { it.isNotBlank() }

    is String -> parseTabOrderString(rawValue)

    else -> emptyList()
  }
}

private fun parseTabOrderString(rawValue: String): List<String> {
  if (rawValue.isBlank()) return emptyList()
  // Malformed JSON or a non-array string yields an empty list instead of throwing.
  return runCatching {
    val jsonArray = JSONArray(rawValue)
    buildList {
      for (index in 0 until jsonArray.length()) {
        add(normalizeTabName(jsonArray.opt(index).asString()))
      }
    }.filter { it.isNotBlank() }
  }.getOrDefault(emptyList())
}

/**
 * Keeps known tab names in their first-seen order, drops unknown and duplicate names, then appends
 * missing defaults in default order. For example, `["发现","发现","x"]` becomes
 * `["发现","账本","店铺","消息","我的"]`.
 */
private fun normalizeTabOrder(tabs: List<String>): List<String> {
  val next = mutableListOf<String>()
  tabs.map { normalizeTabName(it) }.forEach { tab ->
    if (tab in DefaultTabOrder && tab !in next) next.add(tab)
  }
  DefaultTabOrder.forEach { tab ->
    if (tab !in next) next.add(tab)
  }
  return next
}

private fun normalizeTabName(tabName: String): String {
  // Maps the alias "账套" to "账本"; any other name passes through unchanged.
  return if (tabName == "账套") "账本" else tabName
}

private fun pickTargetStoreId(shops: List<Shop>): Long {
  // Chooses the last shop in list order whose role is "管理员". If none matches it takes the last
  // shop, and an empty list gives 0.
  val target = shops.lastOrNull { it.storeRole == "管理员" } ?: shops.lastOrNull() ?: return 0
  return target.storeId.toLong()
}

private suspend fun syncCreatedShopData() {
  val userId = userService.getRuntimeUserId()
  // With no valid user id, nothing is refreshed and no reload event is fired.
  if (userId <= 0) return
  shopService.refreshShopsFromRemote(userId)
  val shops = shopService.getShopList()
  val storeId = pickTargetStoreId(shops)
  // Selection is skipped when the pick is 0, but the reload event below still fires.
  if (storeId > 0) shopService.selectShop(storeId)
  EventUtil.fire(
    key = "shop.data.reload",
    data = mapOf(
      "refresh" to true,
      "source" to "create"
    )
  )
}

/**
 * A `Map` is cast without checking its key types. A string is parsed as a JSON object, and
 * unparsable text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * Converts only the top level: `JSONObject.NULL` becomes null, while nested objects and arrays
 * stay as `JSONObject` and `JSONArray`.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val next = linkedMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    val value = opt(key)
    next[key] = if (value == JSONObject.NULL) null else value
  }
  return next
}

/**
 * Numbers are truncated, so 200.9 becomes 200. Strings are trimmed, so " 200 " becomes 200, and
 * "abc" gives the default. Booleans give 1 or 0 regardless of the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}

/**
 * Only "1" or "true", in any case, count as true, so "yes" is false rather than the default.
 * Numbers are truncated first, so 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase().let { it == "1" || it == "true" }
    else -> defaultValue
  }
}

/**
 * Numbers and booleans become their text, so 12 becomes "12". Maps, lists and other types give the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}
