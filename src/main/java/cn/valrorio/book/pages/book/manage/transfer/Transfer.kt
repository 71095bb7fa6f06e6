/*
 * Shows a page where a book's manager picks another member and hands the book over to them. A
 * LaunchedEffect reads bookId from params, either flat or nested under "param" as a map,
 * JSONObject or JSON string. It then loads the member list off the main thread, minus contacts
 * with role ROLE_ADMIN, and TransferContent renders the rows. Tapping a row opens two confirmation
 * modals before doTransfer posts to TRANSFER_ROOT_API. The page owns the bookId, contactList and
 * transferring states and passes them down explicitly, and the as* helpers turn loosely typed
 * values into Kotlin types with defaults.
 */
package cn.valrorio.book.pages.book.manage.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.bookContactService
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contacts whose role equals this label are dropped from the list, so they are never offered as a
 * transfer target.
 */
private const val ROLE_ADMIN = "管理员"
/**
 * Relative path for the transfer request; the body carries userId, targetId and bookId.
 */
private const val TRANSFER_ROOT_API = "accountBook/transfer/root"

/**
 * onBackDelta defaults to calling onBack once, so a caller that passes only onBack gets a single
 * step back after a successful transfer instead of two.
 */
@Composable
fun BookManageTransferPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onBackDelta: (Int) -> Unit = { onBack() }
) {
  val logger = remember { Logger("BookManageTransferPage") }
  val scope = rememberCoroutineScope()
  // 0 means unresolved; doTransfer does nothing while it is not positive.
  val bookId = remember { mutableLongStateOf(0L) }
  val contactList = remember { mutableStateOf(emptyList<BookServiceBookContact>()) }
  // True while a transfer request is in flight; doTransfer checks it to refuse overlapping
  // requests.
  val transferring = remember { mutableStateOf(false) }

  // Keyed on params, so new params cancel the running lookup and start it again.
  LaunchedEffect(params) {
    // If "param" is absent or asMap cannot read it, the top-level params map itself is used as the
    // query.
    val query = asMap(params["param"]) ?: params
    // Trips only when "param" parsed into an empty map; an unreadable "param" falls through to the
    // bookId check on the flat params.
    if (params["param"] != null && query.isEmpty()) {
      Uni.showFailToast("页面参数错误")
      onBack()
      return@LaunchedEffect
    }

    // Numbers and numeric strings are accepted ("42" gives 42); anything else gives 0, which the
    // next check rejects along with negatives.
    val resolvedBookId = asLong(query["bookId"])
    if (resolvedBookId <= 0L) {
      Uni.showFailToast("页面参数错误")
      onBack()
      return@LaunchedEffect
    }
    bookId.longValue = resolvedBookId

    // Runs only after bookId is stored, so a later tap already sees the resolved id.
    loadContacts(logger, contactList, resolvedBookId)
  }

  DisposableEffect(Unit) {
    onDispose { }
  }

  // Reading the state here makes the list recompose whenever loadContacts replaces it.
  val contacts = contactList.value
  // Every row tap starts the confirmation chain at step 1.
  TransferContent(contacts, onBack) { contact ->
    showTransferConfirm(scope, onBackDelta, logger, transferring, bookId, contact, step = 1)
  }
}

/**
 * On any failure the list is emptied, so the page shows the empty-state text rather than stale
 * rows.
 */
private suspend fun loadContacts(
  logger: Logger,
  contactList: androidx.compose.runtime.MutableState<List<BookServiceBookContact>>,
  bookId: Long
) {
  if (bookId <= 0L) {
    contactList.value = emptyList()
    return
  }

  // The loading overlay is hidden in finally, so it closes on success and on failure alike.
  Uni.showLoading()
  try {
    val contacts = withContext(Dispatchers.IO) {
      bookContactService.getContactsV2(bookId)
    }
    // For example, three contacts with one ROLE_ADMIN among them leave two rows.
    contactList.value = contacts.filter { contact -> contact.role != ROLE_ADMIN }
  } catch (throwable: Throwable) {
    logger.error("[BookTransfer] loadContacts error", throwable.message ?: "")
    contactList.value = emptyList()
  } finally {
    Uni.hideLoading()
  }
}

/**
 * Returns without any message if a transfer is already running or if the user id, book id or
 * target id is not positive.
 */
internal suspend fun doTransfer(
  onBackDelta: (Int) -> Unit,
  logger: Logger,
  transferring: androidx.compose.runtime.MutableState<Boolean>,
  bookId: androidx.compose.runtime.MutableLongState,
  contact: BookServiceBookContact
) {
  // Nothing suspends between this check and setting the flag, so on the single-threaded UI
  // dispatcher a second call sees true and returns.
  if (transferring.value) return
  val userId = userService.runtimeUserId
  val resolvedBookId = bookId.longValue
  if (userId <= 0L || resolvedBookId <= 0L || contact.userId <= 0L) {
    return
  }

  transferring.value = true
  Uni.showLoading("正在转让")
  try {
    val response = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        TRANSFER_ROOT_API,
        mapOf(
          "userId" to userId,
          "targetId" to contact.userId,
          "bookId" to resolvedBookId,
        ),
      )
    }
    // Reads "code", falling back to "status" and then to 0, so {"status":200} counts as success
    // and a body with neither field counts as failure.
    val code = responseCode(response)
    if (code != 200) {
      // Shows the server's msg; with a default of "", the modal body is empty when msg is missing
      // or blank.
      Uni.showModal("⚠️ 警告", responseMsg(response, ""), showCancel = false, confirmText = "确定")
      // Returning here still runs finally, which clears the flag and hides loading.
      return
    }
    Uni.showSuccessToast("转让成功")
    // Steps back two levels after success.
    onBackDelta(2)
  } catch (throwable: Throwable) {
    logger.error("[BookTransfer] transfer error", throwable.message ?: "")
    Uni.showFailToast("网络异常，请稍后再试")
  } finally {
    // Reset in finally so that a rejected or failed attempt can be retried.
    transferring.value = false
    Uni.hideLoading()
  }
}

// Asks twice before handing the book over; the transfer runs only after the second confirmation.
private fun showTransferConfirm(
  scope: kotlinx.coroutines.CoroutineScope,
  onBackDelta: (Int) -> Unit,
  logger: Logger,
  transferring: androidx.compose.runtime.MutableState<Boolean>,
  bookId: androidx.compose.runtime.MutableLongState,
  contact: BookServiceBookContact,
  step: Int
) {
  // Uses the same name as the tapped row, so the modal names the member the user picked.
  val name = displayName(contact)
  // Step 1 warns that the current user loses manager rights; any other step asks for the final
  // confirmation.
  Uni.showModal(
    "提示",
    if (step == 1) {
      "请您慎重操作，一经转让身份之后，您将失去账本管理权限，降为合伙人身份。\n您确定转让给“$name”吗？"
    } else {
      "请您再此确认：确定转让给“$name”吗？"
    },
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
    success = { result: UniShowModalResult ->
    if (!result.confirm) return@showModal
    if (step == 1) {
      // Recurses once with step 2; cancelling either modal ends the chain with no request sent.
      showTransferConfirm(scope, onBackDelta, logger, transferring, bookId, contact, step = 2)
    } else {
      // The modal callback is not suspending, so the transfer is launched in the page's scope and
      // is cancelled if the page leaves composition.
      scope.launch {
        doTransfer(onBackDelta, logger, transferring, bookId, contact)
      }
    }
  })
}

/**
 * Below the nav bar it shows either the empty notice or the scrollable member list, which takes
 * the remaining height.
 */
@Composable
private fun TransferContent(
  contactList: List<BookServiceBookContact>,
  onBack: () -> Unit,
  onContactClick: (BookServiceBookContact) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    NavBar(title = "选择账本新管理人", onBackClick = onBack)

    if (contactList.isEmpty()) {
      EmptyContacts()
    } else {
      LazyColumn(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .padding(top = 5.dp)
          .background(colorResource(R.color.color_F0F0F0))
      ) {
        // The key joins userId with the index, so duplicate userIds still give distinct keys;
        // every row except the last draws a divider.
        itemsIndexed(contactList, key = { index, item -> "contact_${item.userId}_$index" }) { index, item ->
          ContactRow(
            contact = item,
            showDivider = index != contactList.lastIndex
          ) {
            onContactClick(item)
          }
        }
      }
    }
  }
}

/**
 * Appears both when the book has no non-admin members and when loading failed.
 */
@Composable
private fun EmptyContacts() {
  Text(
    text = "此账本暂无成员",
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 150.dp),
    color = colorResource(R.color.color_A9A9A9),
    fontSize = displayService.getFontSize(15f).sp,
    textAlign = TextAlign.Center
  )
}

/**
 * Uses its own interaction source with indication null, so the only press feedback is the
 * background swap to color_pressed.
 */
@Composable
internal fun ContactRow(contact: BookServiceBookContact, showDivider: Boolean, onClick: () -> Unit) {
  val interactionSource = remember { MutableInteractionSource() }
  val pressed = interactionSource.collectIsPressedAsState().value
  val background = if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)

  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(57.5.dp)
      .background(background)
      .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
    contentAlignment = Alignment.Center
  ) {
    // A 0.96 width leaves a small margin on each side inside the full-width box.
    Row(
      modifier = Modifier
        .fillMaxWidth(0.96f)
        .height(57.5.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      ContactAvatar(contact.portrait)

      Column(
        modifier = Modifier
          .weight(1f)
          .height(57.5.dp)
          .padding(start = 10.dp),
        horizontalAlignment = Alignment.Start
      ) {
        Spacer(modifier = Modifier.height(8.dp))

        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // weight(fill = false) lets a long name shrink, up to 210dp, and ellipsize, so the role
          // label beside it stays visible.
          Text(
            text = displayName(contact),
            modifier = Modifier
              .weight(1f, fill = false)
              .widthIn(max = 210.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(16f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = CompactContactTextStyle
          )

          Text(
            text = "(${contact.roleName})",
            modifier = Modifier.padding(start = 5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = CompactContactTextStyle
          )
        }

        Text(
          text = contact.phone,
          color = colorResource(R.color.color_A9A9A9),
          fontSize = displayService.getFontSize(14f).sp,
          lineHeight = displayService.getFontSize(14f).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = CompactContactTextStyle
        )

        // The flexible spacer pushes the divider to the bottom edge of the 57.5dp row.
        Spacer(modifier = Modifier.weight(1f))

        if (showDivider) {
          HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
          )
        }
      }
    }
  }
}

/**
 * The default portrait is always drawn; a non-blank url stacks ImageThumb on top of it.
 */
@Composable
private fun ContactAvatar(url: String) {
  Box(
    modifier = Modifier
      .size(40.dp)
      .clip(CircleShape)
      .background(colorResource(R.color.color_F0F0F0))
      .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
    contentAlignment = Alignment.Center
  ) {
    Image(
      painter = painterResource(id = R.drawable.portrait_bg),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop
    )
    if (url.isNotBlank()) {
      ImageThumb(
        src = url,
        modifier = Modifier.fillMaxSize(),
        imageWidth = 40.dp,
        imageHeight = 40.dp,
        objectFit = ContentScale.Crop
      )
    }
  }
}

/**
 * Falls back from name to nickname to realname; a blank name with nickname "Kit" gives "Kit", and
 * if all three are blank the result is blank.
 */
private fun displayName(contact: BookServiceBookContact): String {
  return contact.name.ifBlank { contact.nickname }.ifBlank { contact.realname }
}

/**
 * Used by doTransfer, which treats only 200 as success.
 */
private fun responseCode(map: Map<String, Any?>): Int {
  return asInt(map["code"], asInt(map["status"], 0))
}

/**
 * The default covers a missing msg, a msg of an unsupported type and a blank msg.
 */
private fun responseMsg(map: Map<String, Any?>, default: String = "操作失败"): String {
  return asString(map["msg"], default).ifBlank { default }
}

/**
 * Turning off font padding removes the extra space above and below the glyphs, so text fits the
 * tight line heights set in ContactRow.
 */
private val CompactContactTextStyle = TextStyle(
  platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Returns null for null, JSON null, unparseable strings and other types; map keys are stringified
 * and nested JSON values are converted.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is Map<*, *> -> value.entries.associate { (key, item) ->
      key.toString() to toJsonValue(item)
    }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * Numbers are truncated (3.9 gives 3), and booleans map to 1 or 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
  if (value == null || value == JSONObject.NULL) return default
  return when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
  }
}

/**
 * Uses the same rules as asLong; a Long outside Int range wraps through toInt.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
  if (value == null || value == JSONObject.NULL) return default
  return when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
  }
}

/**
 * Maps, lists and other objects yield the default rather than their toString.
 */
private fun asString(value: Any?, default: String = ""): String {
  if (value == null || value == JSONObject.NULL) return default
  return when (value) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
  }
}

/**
 * Each value passes through toJsonValue, so nested objects and arrays become plain maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    result[key] = toJsonValue(opt(key))
  }
  return result
}

/**
 * Preserves order, with JSON nulls in the array becoming Kotlin nulls.
 */
private fun JSONArray.toListValue(): List<Any?> {
  val result = mutableListOf<Any?>()
  for (index in 0 until length()) {
    result += toJsonValue(opt(index))
  }
  return result
}

/**
 * Recurses through nested JSONObject and JSONArray values; every other value is returned
 * unchanged.
 */
private fun toJsonValue(value: Any?): Any? {
  return when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> value.toListValue()
    // This branch compares by equality against the JSONObject.NULL sentinel, turning it into a
    // Kotlin null.
    JSONObject.NULL -> null
    else -> value
  }
}
