/*
 * Shows an invitation to join a shared account book and lets the current user apply to join it.
 * The page composable keeps the ids and the loaded details in remembered state holders and passes
 * those holders to plain helper functions, which read and write them directly. On first
 * composition a launched effect reads the current user id, takes a token from the route
 * parameters, parses the inviter and book ids from it, and posts them to fetch the inviter's name
 * and the book name. A failure on that path either shows a toast and navigates back, or opens a
 * dialog whose confirm navigates back. Tapping the card's button checks the ids again and posts a
 * join request, with a submitting flag guarding against repeat taps.
 */
package cn.valrorio.book.pages.book.manage.contacts.invite

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * 账本邀请页：从路由参数中取出邀请令牌（格式：前缀-邀请人id-账本id），申请加入对应账本。
 */

private data class InviteInfo(
  val name: String = "",
  val bookId: Long = 0L,
  val bookName: String = "我的账本",
)

/**
 * Hosts all page state. The helpers below receive the state holders themselves rather than their
 * values, so their writes recompose this page. onBack serves the nav bar and also every exit after
 * a bad token, a failed load or a successful apply.
 */
@Composable
fun BookManageContactsInvitePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val logger = remember { Logger("BookManageContactsInvitePage") }
  val scope = rememberCoroutineScope()
  val scrollState = rememberScrollState()

  val infoStateRaw = remember { mutableStateOf(InviteInfo()) }
  val infoState = infoStateRaw
  // Ids start at 0, which every check below treats as unset. handleSureClick rejects any id that
  // is still 0 or below.
  val currentUserIdRaw = remember { mutableLongStateOf(0L) }
  val currentUserId = currentUserIdRaw
  val inviteUserIdRaw = remember { mutableLongStateOf(0L) }
  val inviteUserId = inviteUserIdRaw
  val inviteBookIdRaw = remember { mutableLongStateOf(0L) }
  val inviteBookId = inviteBookIdRaw
  // Guards the launched effect. The flag is set before the suspend work starts, so when params
  // changes and the effect restarts, it returns at once and never parses a second token.
  val initializedRaw = remember { mutableStateOf(false) }
  val initialized = initializedRaw
  // True while a join request is in flight. It greys the button and disables its click, and it
  // makes both handleSureClick and submitApply return early.
  val submittingRaw = remember { mutableStateOf(false) }
  val submitting = submittingRaw

  LaunchedEffect(params) {
    if (initialized.value) return@LaunchedEffect
    initialized.value = true

    initPageData(
      params = params,
      onBack = onBack,
      currentUserId = currentUserId,
      inviteUserId = inviteUserId,
      inviteBookId = inviteBookId,
      infoState = infoState,
      logger = logger,
    )
  }

  DisposableEffect(Unit) {
    onDispose { }
  }

  // Collected as state, so a theme switch recomposes the page. Only the gold divider colour
  // depends on it; the other colours come from resources.
  val isDarkMode = displayService.isDarkMode().collectAsState().value
  val pageBgColor = colorResource(id = R.color.color_F0F0F0)
  val cardBgColor = colorResource(id = R.color.color_FFFFFF)
  val cardBorderColor = colorResource(id = R.color.color_DCDCDC)
  val primaryTextColor = colorResource(id = R.color.color_000000)
  val renderTextColor = colorResource(id = R.color.color_272727)
  val renderPrimary = Color(0xFFC40000)
  val renderGoldColor = Color(if (isDarkMode) 0xFFE6CF33 else 0xFFC4A900)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(pageBgColor),
  ) {
    NavBar(
      title = "账本邀请",
      onBackClick = onBack,
    )

    // The weight gives this box all the height left under the nav bar. The image drawn after the
    // scrolling column sits on top at a fixed offset and does not scroll with the card.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .background(pageBgColor),
    ) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(scrollState),
      ) {
        // Reading infoState.value and submitting.value here makes this call recompose when
        // loadInviteInfo fills the info or submitApply toggles the flag.
        InviteCard(
          info = infoState.value,
          submitting = submitting.value,
          cardBgColor = cardBgColor,
          cardBorderColor = cardBorderColor,
          primaryTextColor = primaryTextColor,
          redPrimaryColor = renderPrimary,
          goldColor = renderGoldColor,
          onSureClick = {
            handleSureClick(
              submitting = submitting,
              currentUserId = currentUserId,
              inviteUserId = inviteUserId,
              inviteBookId = inviteBookId,
              scope = scope,
              onBack = onBack,
              logger = logger,
            )
          },
        )

        BrandFooter(textColor = renderTextColor)
        Spacer(modifier = Modifier.height(80.dp))
      }

      // Spans 55 to 90 dp horizontally and 55 to 147.5 dp vertically within the box, overlapping
      // the card, whose outer top padding is 60 dp.
      Image(
        painter = painterResource(id = R.drawable.invite),
        contentDescription = null,
        modifier = Modifier
          .offset(x = 55.dp, y = 55.dp)
          .width(35.dp)
          .height(92.5f.dp),
        contentScale = ContentScale.FillBounds,
      )
    }
  }
}

/**
 * Stateless card that only draws the given info and reports taps through onSureClick. Both the
 * button colour and its clickability follow submitting.
 */
@Composable
private fun InviteCard(
  info: InviteInfo,
  submitting: Boolean,
  cardBgColor: Color,
  cardBorderColor: Color,
  primaryTextColor: Color,
  redPrimaryColor: Color,
  goldColor: Color,
  onSureClick: () -> Unit,
) {
  val cardShape = RoundedCornerShape(7.5f.dp)
  val buttonBgColor = if (submitting) colorResource(id = R.color.color_A9A9A9) else redPrimaryColor

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 30.dp, end = 20.dp, top = 60.dp)
      .shadow(elevation = 2.dp, shape = cardShape)
      .clip(cardShape)
      .background(cardBgColor)
      .border(width = 0.5f.dp, color = cardBorderColor, shape = cardShape)
      .padding(start = 20.dp, end = 20.dp, bottom = 35.dp),
  ) {
    // Header text starts 30 + 20 + 85 = 135 dp from the left edge, to the right of the overlaid
    // image, which ends at 90 dp.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 85.dp, top = 35.dp, end = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The name takes the remaining row width and is cut to one line with an ellipsis, so the
      // fixed suffix text beside it stays visible.
      Text(
        text = info.name,
        modifier = Modifier.weight(1f),
        color = redPrimaryColor,
        fontSize = displayService.getFontSize(17f).sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        text = "邀请您",
        modifier = Modifier.padding(start = 3.dp),
        color = primaryTextColor,
        fontSize = displayService.getFontSize(17f).sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
      )
    }

    Text(
      text = "加入以下账本",
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 85.dp, end = 10.dp, top = 10.dp),
      color = primaryTextColor,
      fontSize = displayService.getFontSize(13f).sp,
      textAlign = TextAlign.Start,
    )

    // Until loadInviteInfo succeeds, this shows the InviteInfo default book name, and the name
    // above is empty.
    Text(
      text = info.bookName,
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 30.dp),
      color = redPrimaryColor,
      fontSize = displayService.getFontSize(20f).sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 30.dp)
        .height(1.dp)
        .background(goldColor),
    )

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 30.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(buttonBgColor)
        .clickable(enabled = !submitting) { onSureClick() }
        .padding(top = 12.dp, bottom = 12.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = "立即申请加入",
        color = Color.White,
        fontSize = displayService.getFontSize(17f).sp,
      )
    }
  }
}

@Composable
private fun BrandFooter(textColor: Color) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 50.dp, end = 50.dp),
    horizontalAlignment = Alignment.End,
  ) {
    Image(
      painter = painterResource(id = R.drawable.valrorio),
      contentDescription = null,
      modifier = Modifier
        .width(70.dp)
        .height(23.dp),
      contentScale = ContentScale.FillBounds,
    )
    Text(
      text = "车商财务办公系统",
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 5.dp),
      color = textColor,
      fontSize = displayService.getFontSize(15f).sp,
      textAlign = TextAlign.End,
    )
  }
}

/**
 * Runs the load steps in order and stops at the first failure. The current user id is stored
 * first, so it is set even when the token is bad. A blank token shows a toast and navigates back
 * at once, a malformed token opens the invalid-invite dialog, and only a well-formed token reaches
 * the network call.
 */
private suspend fun initPageData(
  params: Map<String, Any?>,
  onBack: () -> Unit,
  currentUserId: MutableLongState,
  inviteUserId: MutableLongState,
  inviteBookId: MutableLongState,
  infoState: MutableState<InviteInfo>,
  logger: Logger,
) {
  currentUserId.longValue = userService.getRuntimeUserId()

  val token = extractInviteToken(params)
  if (token.isBlank()) {
    Uni.showFailToast("页面参数错误")
    onBack()
    return
  }

  val valid = parseInviteToken(token, inviteUserId, inviteBookId)
  if (!valid) {
    openInvalidInviteDialog(onBack)
    return
  }

  loadInviteInfo(
    inviteUserId = inviteUserId,
    inviteBookId = inviteBookId,
    infoState = infoState,
    onBack = onBack,
    logger = logger,
  )
}

/**
 * Looks first for a plain value at the top level under data, token or inviteData. It then searches
 * a nested map under param, params or data, and returns the first non-blank trimmed value, or an
 * empty string if none is found. A top-level value that converts to a map is skipped in the first
 * loop. For example, with data holding the string {"token":"a-1-2"}, the first loop passes over it
 * and the nested loop returns a-1-2.
 */
private fun extractInviteToken(params: Map<String, Any?>): String {
  val direct = listOf("data", "token", "inviteData")
  for (key in direct) {
    val token = params[key].asTokenString()
    if (token.isNotBlank() && params[key].asMapOrNull() == null) return token
  }

  val nested = listOf("param", "params", "data")
  for (key in nested) {
    val obj = params[key].asMapOrNull() ?: continue
    for (tokenKey in listOf("data", "token", "inviteData")) {
      val token = obj[tokenKey].asTokenString()
      if (token.isNotBlank()) return token
    }
  }

  return ""
}

// 令牌按 "-" 分段：第 2 段为邀请人 id，第 3 段为账本 id
private fun parseInviteToken(
  dataStr: String,
  inviteUserId: MutableLongState,
  inviteBookId: MutableLongState,
): Boolean {
  if (dataStr.isBlank()) return false
  val sessionArr = dataStr.split("-")
  // Only a minimum segment count is enforced, so extra segments are ignored: x-12-34-9 yields
  // inviter 12 and book 34, while x-12 returns false.
  if (sessionArr.size < 3) return false

  // A missing or non-numeric segment falls back to 0, which the positive check rejects; for
  // example, x-12-ab fails. The holders are written only after both ids pass, so a rejected token
  // leaves them unchanged.
  val userId = sessionArr[1].toLongOrNull() ?: 0L
  val bookId = sessionArr[2].toLongOrNull() ?: 0L
  if (userId <= 0L || bookId <= 0L) return false

  inviteUserId.longValue = userId
  inviteBookId.longValue = bookId
  return true
}

/**
 * Shows a single-button modal. Navigation back happens only inside the callback when
 * result.confirm is true, not when the dialog opens.
 */
private fun openInvalidInviteDialog(onBack: () -> Unit) {
  Uni.showModal(
    title = "提示",
    content = "邀请信息已失效",
    showCancel = false,
    confirmText = "确定",
  ) { result ->
    if (result.confirm) {
      onBack()
    }
  }
}

/**
 * Posts the parsed ids to fetch the invite details. The response counts as valid only when its
 * code is 200 and data converts to a map; otherwise the invalid-invite dialog opens. The stored
 * bookId comes from the response, while the submit path uses the ids parsed from the token.
 */
private suspend fun loadInviteInfo(
  inviteUserId: MutableLongState,
  inviteBookId: MutableLongState,
  infoState: MutableState<InviteInfo>,
  onBack: () -> Unit,
  logger: Logger,
) {
  runCatching {
    httpManager.post<Map<String, Any?>>(
      "accountBook/get/inviteOwner",
      mapOf(
        "userId" to inviteUserId.longValue,
        "bookId" to inviteBookId.longValue,
      ),
    )
  }.onSuccess { response ->
    val data = response["data"].asMapOrNull()
    if (response.responseCode() == 200 && data != null) {
      infoState.value = InviteInfo(
        name = data["name"].asString(),
        bookId = data["bookId"].asLong(),
        bookName = data["bookName"].asString(defaultValue = "我的账本").ifBlank { "我的账本" },
      )
    } else {
      openInvalidInviteDialog(onBack)
    }
  }.onFailure { err ->
    if (err is CancellationException) throw err
    logger.error("[CashbookInvite] load invite info error", err.message.orEmpty())
    openInvalidInviteDialog(onBack)
  }
}

/**
 * Validates the ids before submitting. Any id at 0 or below, whether never parsed or with no
 * current user, shows the invalid-invite toast. An inviter id equal to the current user id, such
 * as 7 and 7, shows the already-in-this-book toast instead of sending a request.
 */
private fun handleSureClick(
  submitting: MutableState<Boolean>,
  currentUserId: MutableLongState,
  inviteUserId: MutableLongState,
  inviteBookId: MutableLongState,
  scope: CoroutineScope,
  onBack: () -> Unit,
  logger: Logger,
) {
  if (submitting.value) return

  if (
    currentUserId.longValue <= 0L
    || inviteUserId.longValue <= 0L
    || inviteBookId.longValue <= 0L
  ) {
    Uni.showToast("邀请信息已失效")
    return
  }

  if (inviteUserId.longValue == currentUserId.longValue) {
    Uni.showToast("您已在此账本中了")
    return
  }

  submitApply(
    scope = scope,
    submitting = submitting,
    inviteUserId = inviteUserId,
    inviteBookId = inviteBookId,
    currentUserId = currentUserId,
    onBack = onBack,
    logger = logger,
  )
}

/**
 * Sets the flag and shows the loading overlay synchronously before launching, so a second tap
 * already sees submitting as true. The request sends the inviter as userId, the book as bookId and
 * the current user as applyId.
 */
private fun submitApply(
  scope: CoroutineScope,
  submitting: MutableState<Boolean>,
  inviteUserId: MutableLongState,
  inviteBookId: MutableLongState,
  currentUserId: MutableLongState,
  onBack: () -> Unit,
  logger: Logger,
) {
  if (submitting.value) return
  submitting.value = true
  Uni.showLoading("正在申请")

  scope.launch {
    runCatching {
      httpManager.post<Map<String, Any?>>(
        "accountBook/apply/join",
        mapOf(
          "userId" to inviteUserId.longValue,
          "bookId" to inviteBookId.longValue,
          "applyId" to currentUserId.longValue,
        ),
      )
    }.onSuccess { resp ->
      if (resp.responseCode() != 200) {
        Uni.showFailToast(resp.responseMsg("申请失败"))
      } else {
        Uni.showSuccessToast("已申请 待同意")
        // Waits 1000 ms after the success toast before navigating back.
        delay(1000)
        onBack()
      }
    }.onFailure { err ->
      logger.error("[CashbookInvite] submit apply error", err.message.orEmpty())
      Uni.showFailToast("网络异常，请稍后再试")
    }

    // Runs after either branch; on success it runs after onBack has already been called.
    Uni.hideLoading()
    submitting.value = false
  }
}

/**
 * Reads code and falls back to status only when code is absent or null. asLong converts the value,
 * so "200", 200 and 200.0 all give 200, and a missing field gives 0, which never matches 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
  return (this["code"] ?: this["status"]).asLong().toInt()
}

/**
 * A missing, null or blank msg gives defaultValue; a numeric msg becomes its text.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
  return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Accepts a map with any key type by turning each key into its string form, a JSONObject, or a
 * string that parses as a JSON object. Any other type, or a string that fails to parse, gives
 * null. Keys with the same string form collapse, and the last one is kept.
 */
private fun Any?.asMapOrNull(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> entries.associate { "${it.key}" to it.value }
    is JSONObject -> this.toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * Copies only the top level, in the object's key order. Nested objects and arrays stay as they
 * are, and JSONObject.NULL becomes Kotlin null so callers' null checks see it.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    val value = opt(key)
    map[key] = if (value == JSONObject.NULL) null else value
  }
  return map
}

/**
 * Strings are trimmed before parsing, so " 42 " gives 42, while "4.5" gives defaultValue. Other
 * numbers are truncated, so 4.9 gives 4. true gives 1 and false gives 0, regardless of
 * defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Number -> this.toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

/**
 * Maps, lists and other objects give defaultValue rather than their text. A blank string is
 * returned as it is, which is why callers add ifBlank.
 */
private fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> defaultValue
  }
}

/**
 * Converts like asString with an empty default but also trims, so a padded token still splits
 * cleanly. Maps and JSON objects give an empty string.
 */
private fun Any?.asTokenString(): String {
  return when (this) {
    null, JSONObject.NULL -> ""
    is String -> this.trim()
    is Number, is Boolean -> this.toString().trim()
    else -> ""
  }
}
