/*
 * Shows a screen that lists the other members of the current bookset and hands management of that
 * bookset to the member the user picks. ManageTransferPage holds the page state: the bookset id,
 * the member list and a busy flag. On entry it first fills the list from the locally stored
 * bookset JSON, then replaces it with the server's member list. Tapping a row opens two
 * confirmation dialogs, and only the second confirmation launches the transfer request. On
 * success, the request fires a bookset reload event and leaves the page after one second. The
 * private helpers at the end convert loosely typed maps, JSON objects and strings into maps,
 * lists, strings and numbers, so that both data sources yield TransferMember values.
 */
package cn.valrorio.finance.pages.bookset.manage.transfer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ManageTransferPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
  val logger = remember { Logger("BooksetTransfer") }
  val scope = rememberCoroutineScope()
  // The user id is read once and kept for the life of this composition, because remember is called
  // with no keys.
  val userId = remember { userService.getRuntimeUserId() }
  // The id is held as state, so fetchMembers and transfer reuse the id that loadCurrentBookset
  // stored, and fall back to the service only when it is not positive.
  val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
  val members = remember { mutableStateOf<List<TransferMember>>(emptyList()) }
  val loading = remember { mutableStateOf(false) }

  // Searches every stored bookset entity for the one that matches both the user and the bookset,
  // then parses its jsonData. Any failure is logged and not rethrown.
  suspend fun loadCurrentBookset() {
    bsId.longValue = booksetManagerService.getCurrentBsId()
    if (userId <= 0L || bsId.longValue <= 0L) {
      members.value = emptyList()
      return
    }
    runCatching {
      val entity =
        withContext(Dispatchers.IO) { dbManager.listBooksetEntities() }
          .firstOrNull {
            it.userId == userId && it.bsId == bsId.longValue
          }
      val localMembers =
        parseTransferMembersFromJson(entity?.jsonData).filter {
          // The list drops the current user, and also any entry whose uid could not be read,
          // because such an entry gets uid 0.
          it.uid > 0L && it.uid != userId
        }
      // An empty local result leaves the current list as it is, so only an invalid user or bookset
      // id clears it.
      if (localMembers.isNotEmpty()) members.value = localMembers
    }
      .onFailure {
        logger.warn("[BooksetTransfer] load local members failed", it.message)
      }
  }

  suspend fun fetchMembers(showLoading: Boolean) {
    val targetBsId =
      bsId.longValue.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    bsId.longValue = targetBsId
    if (userId <= 0L || targetBsId <= 0L) return
    try {
      if (showLoading) Uni.showLoading("请稍后")
      val response =
        withContext(Dispatchers.IO) {
          httpManager.post<Map<String, Any?>>(
            "finance/member/get",
            mapOf("uid" to userId, "bsId" to targetBsId),
          )
        }
      // Loading is hidden before the code check, so the indicator closes on the error path as well
      // as the success path.
      if (showLoading) Uni.hideLoading()
      // A 200 response replaces the list even when it has no members. For example, if data lacks
      // "members", asList returns an empty list and the page shows the empty placeholder.
      if (response.responseCode() != 200) return
      val data = asMap(response["data"])
      members.value =
        asList(data?.get("members"))
          .mapNotNull { asMap(it)?.toTransferMember() }
          .filter { it.uid > 0L && it.uid != userId }
    } catch (e: Exception) {
      if (showLoading) Uni.hideLoading()
      logger.warn("[BooksetTransfer] fetch members failed", e.message)
    }
  }

  suspend fun transfer(member: TransferMember) {
    // The flag stays true until the finally block, so further taps while a request is in flight
    // are ignored.
    if (loading.value) return
    val targetBsId =
      bsId.longValue.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    if (userId <= 0L || targetBsId <= 0L || member.uid <= 0L) return
    loading.value = true
    try {
      Uni.showLoading("正在转让")
      val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
          "finance/bookset/transfer",
          mapOf("uid" to userId, "tid" to member.uid, "bsId" to targetBsId),
        )
      }
      Uni.hideLoading()
      if (response.responseCode() != 200) {
        // The server's msg is shown as it is. A missing or blank msg becomes an empty string
        // through asString.
        Uni.showModal(
          "⚠️ 警告",
          response["msg"].asString(),
          false,
          false,
          null,
          "确定",
        )
        return
      }
      Uni.showToast("转让成功")
      EventUtil.fire(
        "bookset.reload",
        mapOf("token" to System.currentTimeMillis()),
      )
      delay(1000)
      onBack()
    } catch (e: CancellationException) {
      Uni.hideLoading()
      throw e
    } catch (e: Exception) {
      Uni.hideLoading()
      logger.error("[BooksetTransfer] transfer failed", e.message.orEmpty())
      Uni.showToast("网络异常，请稍后再试")
    } finally {
      loading.value = false
    }
  }

  // Transfer needs two confirmations: step 1 warns, step 2 asks again before launching.
  fun showTransferConfirm(
    member: TransferMember,
    step: Int,
  ) {
    // Step 1 shows the longer warning about losing management rights. Any other step shows the
    // short repeat question.
    val content =
      if (step == 1) "请您慎重操作，一经转让身份之后，您将失去账套管理权限，降为成员身份。\n您确定转让给“${member.name}”吗？"
      else "请您再此确认：确定转让给“${member.name}”吗？"
    Uni.showModal(
      "⚠️ 警告",
      content,
      false,
      true,
      "取消",
      "确定",
    ) {
      // Cancelling or dismissing either dialog does nothing. The transfer runs in the page's
      // remembered scope, so it is cancelled if the page leaves composition.
      if (it.confirm) {
        if (step == 1) showTransferConfirm(member, 2)
        else scope.launch { transfer(member) }
      }
    }
  }

  // Keyed on params, so both loads run again only when a different params map arrives. Local data
  // comes first and can show a list before the network reply.
  LaunchedEffect(params) {
    loadCurrentBookset()
    fetchMembers(true)
  }

  TransferScreen(
    members = members.value,
    onBack = onBack,
    onMemberClick = { showTransferConfirm(it, 1) },
  )
}

/**
 * An empty list shows the placeholder instead of the LazyColumn. The list's weight(1f) fills the
 * height left below the nav bar.
 */
@Composable
private fun TransferScreen(
  members: List<TransferMember>,
  onBack: () -> Unit,
  onMemberClick: (TransferMember) -> Unit,
) {
  Column(
    modifier =
      Modifier.fillMaxSize()
        .background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
  ) {
    NavBar(title = "选择账套新管理人", onBackClick = onBack)
    if (members.isEmpty()) EmptyMembers()
    else
      LazyColumn(
        modifier =
          Modifier.fillMaxWidth()
            .weight(1f)
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_F0F0F0)),
      ) {
        // Rows are keyed by uid. The divider is skipped for the last row: with three members, only
        // rows 0 and 1 get one.
        itemsIndexed(members, key = { _, item -> "m_${item.uid}" }) {
          index,
          item ->
          MemberRow(
            member = item,
            showDivider = index < members.lastIndex,
            onClick = { onMemberClick(item) },
          )
        }
      }
  }
}

@Composable
private fun EmptyMembers() {
  Text(
    modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
    text = "此账套暂无成员",
    color = colorResource(R.color.color_A9A9A9),
    fontSize = displayService.getFontSize(15f).sp,
    textAlign = TextAlign.Center,
  )
}

/**
 * The press state, collected from the interaction source, drives the background colour. With
 * indication set to null, that colour change is the only press feedback.
 */
@Composable
internal fun MemberRow(
  member: TransferMember,
  showDivider: Boolean,
  onClick: () -> Unit,
) {
  val interaction = remember { MutableInteractionSource() }
  val pressed = interaction.collectIsPressedAsState().value
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .height(57.5.dp)
        .background(
          if (pressed) colorResource(R.color.color_pressed)
          else colorResource(R.color.color_FFFFFF)
        )
        .clickable(
          interactionSource = interaction,
          indication = null,
          onClick = onClick,
        ),
    contentAlignment = Alignment.CenterEnd,
  ) {
    // At 96% width and aligned to the end of the Box, the row leaves a left inset. Its divider
    // therefore starts after the inset rather than at the screen edge.
    Row(
      modifier = Modifier.fillMaxWidth(0.96f).height(57.5.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      MemberAvatar(member.avatar)
      Column(
        modifier =
          Modifier.weight(1f)
            .height(57.5.dp)
            .padding(start = 10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Spacer(Modifier.height(8.dp))
        Text(
          modifier = Modifier.fillMaxWidth(0.8f),
          text = member.name,
          color = colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(16f).sp,
          fontWeight = FontWeight.Bold,
          lineHeight = displayService.getFontSize(17f).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        Text(
          modifier = Modifier.padding(top = 1.dp),
          text = member.phone,
          color = colorResource(R.color.color_A9A9A9),
          fontSize = displayService.getFontSize(14f).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // The weighted spacer pushes the divider to the bottom of the fixed-height column.
        Spacer(Modifier.weight(1f))
        if (showDivider)
          HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
          )
      }
    }
  }
}

/**
 * The placeholder portrait is always drawn. The thumbnail is layered on top only when the path is
 * not blank.
 */
@Composable
private fun MemberAvatar(avatarPath: String) {
  Box(
    modifier =
      Modifier.size(40.dp)
        .clip(CircleShape)
        .background(colorResource(R.color.color_F0F0F0))
        .border(
          width = 0.5.dp,
          color = colorResource(R.color.color_DCDCDC),
          shape = CircleShape,
        ),
    contentAlignment = Alignment.Center,
  ) {
    Image(
      painter = painterResource(R.drawable.portrait_bg),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )
    if (avatarPath.isNotBlank()) {
      ImageThumb(
        src = avatarPath,
        modifier = Modifier.fillMaxSize(),
        imageHeight = 40.dp,
        objectFit = ContentScale.Crop,
      )
    }
  }
}

/**
 * A null or blank input, invalid JSON, or a missing or non-array memberList all yield an empty
 * list.
 */
private fun parseTransferMembersFromJson(
  json: String?
): List<TransferMember> {
  val text = json.orEmpty().trim()
  if (text.isEmpty()) return emptyList()
  return runCatching {
    asList(JSONObject(text).opt("memberList")).mapNotNull {
      asMap(it)?.toTransferMember()
    }
  }
    .getOrDefault(emptyList())
}

/**
 * The uid prefers "uid" and falls back to "userId". For example, {"userId":"42"} gives 42, and a
 * map with neither key gives 0. A blank avatar falls back to "portrait".
 */
private fun Map<String, Any?>.toTransferMember(): TransferMember {
  val avatar = this["avatar"].asString()
  return TransferMember(
    uid = this["uid"].asLong(this["userId"].asLong()),
    avatar = if (avatar.isBlank()) this["portrait"].asString() else avatar,
    name = this["name"].asString(),
    phone = this["phone"].asString(),
  )
}

/**
 * Reads "code" and falls back to "status", so {"status":200} counts as success.
 */
private fun Map<String, Any?>.responseCode(): Int =
  this["code"].asInt(this["status"].asInt())

/**
 * Nested objects and arrays are converted recursively. The linked map keeps the JSON key order.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  keys().forEach { key -> map[key] = opt(key).toJsonValue() }
  return map
}

private fun JSONArray.toListValue(): List<Any?> =
  List(length()) { index -> opt(index).toJsonValue() }

/**
 * JSONObject.NULL becomes a Kotlin null, so the as* helpers treat it the same as a missing key.
 */
private fun Any?.toJsonValue(): Any? =
  when (this) {
    null,
    JSONObject.NULL -> null
    is JSONObject -> this.toMap()
    is JSONArray -> this.toListValue()
    else -> this
  }

/**
 * Map keys are turned into strings, and their values are converted the same way as JSON. A string
 * is parsed as a JSON object, and unparsable text gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? =
  when (value) {
    is Map<*, *> -> value.entries.associate { (key, it) -> "$key" to it.toJsonValue() }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
  }

/**
 * A string is parsed as a JSON array, and unparsable text gives an empty list. Any other type also
 * gives an empty list.
 */
private fun asList(value: Any?): List<Any?> =
  when (value) {
    is Collection<*> -> value.map { it.toJsonValue() }
    is Array<*> -> value.map { it.toJsonValue() }
    is JSONArray -> value.toListValue()
    is String ->
      runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
  }

/**
 * Blank strings, maps, lists and other types all return the default. Numbers and booleans are
 * printed with toString.
 */
private fun Any?.asString(default: String = ""): String =
  when (this) {
    null,
    JSONObject.NULL -> default
    is String -> this.ifBlank { default }
    is Number,
    is Boolean -> this.toString()
    else -> default
  }

/**
 * A decimal string falls back to parsing as a double and truncating: "12.9" gives 12. A Boolean
 * maps true to 1 and false to 0.
 */
private fun Any?.asLong(default: Long = 0L): Long =
  when (this) {
    is Number -> this.toLong()
    is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
  }

/**
 * Follows the same rules as asLong but yields an Int, so a code sent as "200.0" still reads as
 * 200.
 */
private fun Any?.asInt(default: Int = 0): Int =
  when (this) {
    is Number -> this.toInt()
    is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
  }
