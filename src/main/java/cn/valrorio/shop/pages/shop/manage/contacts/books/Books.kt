/*
 * Shows a scrollable list of the runtime user's books so the contact passed in params["info"] can
 * be added to one of them. A LaunchedEffect keyed on params parses the contact and runs loadBooks,
 * which fetches the books, filters them, then fills in the contacts of each permitted book; a
 * "contacts.init" event reloads only the contacts through refreshBookContacts. The shared flags
 * loading and contactsReady block re-entry, choose the loading view, and decide whether membership
 * can be trusted yet. Tapping a row checks permission, readiness, existing membership and VIP
 * status before navigating to the add-member route.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.books

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val BOOK_ADD_MEMBER_ROUTE = "pages/book/manage/contacts/add_member/add_member"

/**
 * 选择账本：为 params["info"] 中的联系人选择要加入的账本
 */
@Composable
fun ShopManageContactsBooksPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val logger = remember { Logger("ShopManageContactsBooksPage") }
  val scope = rememberCoroutineScope()
  val scrollState = rememberScrollState()
  // Seeded from params so the first composition already has the contact; it is state so the
  // LaunchedEffect can replace it when params change.
  var info by remember { mutableStateOf(parseContactTargetInfo(params["info"])) }
  var books by remember { mutableStateOf<List<BookListItem>>(emptyList()) }
  var loading by remember { mutableStateOf(false) }
  var contactsReady by remember { mutableStateOf(false) }

  // Skips the request for a non-positive id, and drops contacts whose userId converts to 0 or
  // less, e.g. a missing or "abc" id. Any other failure is logged and yields an empty list, so
  // that book then looks as if it lacks the contact.
  suspend fun loadBookContacts(logger: Logger, bookId: Long): List<BookContact> {
    if (bookId <= 0L) return emptyList()
    return runCatching {
      getBookService().getBookContacts(bookId).mapNotNull { BookContact(userId = it["userId"].asLong()).takeIf { c -> c.userId > 0L } }
    }.onFailure {
      // runCatching also catches cancellation, so it is rethrown here to let the cancelled
      // coroutine stop instead of continuing with an empty result.
      if (it is CancellationException) throw it
      logger.error("[MinishopContactsBooks] load contacts error", it.message ?: "")
    }.getOrDefault(emptyList())
  }

  suspend fun loadBooks() {
    // Re-entry guard: a second call while a load runs returns at once.
    if (loading) return
    loading = true
    contactsReady = false

    runCatching {
      val loginUserId = getUserService().getRuntimeUserId()
      val remoteBooks = getBookService().getBooks()
      // A loginUserId of 0 or less keeps every book; 7 keeps only books whose userId is 7.
      // Assigning here shows the rows at once while contactsReady is still false.
      books = remoteBooks
        .filter { loginUserId <= 0 || it.userId == loginUserId }
        .map { it.toBookListItem() }

      // Contacts are fetched one book at a time; books without permission keep their existing
      // contacts.
      val enriched = books.map { book ->
        if (!book.hasPermission) book else book.copy(contacts = loadBookContacts(logger, book.bookId))
      }
      books = enriched
      contactsReady = true
    }.onFailure {
      if (it is CancellationException) throw it
      logger.error("[MinishopContactsBooks] load books error", it.message ?: "")
      // Clearing the list with contactsReady true lets the page fall back to the empty view once
      // loading is reset.
      books = emptyList()
      contactsReady = true
    }
    // Reached after success and ordinary failure; a cancellation is rethrown and the next load
    // clears the flag.
    loading = false
  }

  // Returns early while a full load runs so it cannot overwrite that load's result. Unlike
  // loadBooks, it clears contacts on books without permission.
  suspend fun refreshBookContacts() {
    if (books.isEmpty() || loading) return
    contactsReady = false
    val enriched = books.map { book ->
      if (!book.hasPermission) book.copy(contacts = emptyList()) else book.copy(contacts = loadBookContacts(logger, book.bookId))
    }
    books = enriched
    contactsReady = true
  }

  // Resets loading because a previous run of this effect may have been cancelled mid-load with the
  // flag still true, which would make loadBooks return at once.
  LaunchedEffect(params) {
    info = parseContactTargetInfo(params["info"])
    loading = false
    loadBooks()
  }

  DisposableEffect(Unit) {
    // Registered once for the page's lifetime; the returned id is what onDispose uses to
    // unregister the handler.
    val contactsInitId = EventUtil.on("contacts.init") {
      scope.launch { refreshBookContacts() }
    }
    onDispose { EventUtil.off(contactsInitId) }
  }

  val pageBg = colorResource(R.color.color_F0F0F0)
  val cardBg = colorResource(R.color.color_FFFFFF)
  val dividerColor = colorResource(R.color.color_DCDCDC)

  Column(modifier = Modifier
    .fillMaxSize()
    .background(cardBg)) {
    NavBar(title = "选择账本", onBackClick = onBack)

    when {
      // The loading view appears only while there are no rows yet; a reload that already has books
      // keeps the list on screen.
      loading && books.isEmpty() -> LoadingState()
      books.isEmpty() -> EmptyState()
      else -> {
        Column(modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .background(pageBg)
          .verticalScroll(scrollState)) {
          books.forEach { item ->
            fun isIn(): Boolean {
              // Treats a permitted book as containing the contact until contacts are ready, and
              // every book without permission as containing it. Example: permitted, ready,
              // contacts [3, 5], info.userId 4 gives false, so the row shows "添加".
              if (!contactsReady && item.hasPermission) return true
              if (item.contacts.any { it.userId == info.userId }) return true
              return !item.hasPermission
            }

            fun openNoPermissionAlert() {
              Uni.showModal(
                title = "提示",
                content = "您暂无权限添加成员到此账本，请联系【${item.bookName}】账本管理员",
                showCancel = false,
                confirmText = "确定"
              )
            }

            // Checks run in a fixed order: the no-permission modal, the not-ready toast, the
            // already-member toast, then the VIP check; only a true VIP result navigates.
            fun onItemClick() {
              if (!item.hasPermission) {
                openNoPermissionAlert()
                return
              }
              if (!contactsReady) {
                Uni.showToast("账本数据加载中，请稍后")
                return
              }
              if (item.contacts.any { it.userId == info.userId }) {
                Uni.showToast("该成员已在此账本内")
                return
              }
              scope.launch {
                // The VIP check uses the runtime user's id, not the contact's.
                val canAdd = getBookService().verifyVIP(getUserService().getRuntimeUserId())
                if (!canAdd) {
                  Uni.showToast("请先开通VIP后再操作")
                  return@launch
                }
                onNavigate(
                  BOOK_ADD_MEMBER_ROUTE,
                  mapOf(
                    "bookId" to item.bookId,
                    "bookRole" to item.bookRole,
                    "name" to info.name,
                    "phone" to info.phone
                  )
                )
              }
            }

            // canAdd only decides whether the "添加" label shows; every tap still goes through
            // onItemClick.
            BookRow(item = item, canAdd = !isIn(), dividerColor = dividerColor, cardBg = cardBg, onClick = ::onItemClick)
          }
          Spacer(modifier = Modifier.height(100.dp))
        }
      }
    }
  }
}

/**
 * Draws one book as a 60dp row holding the name, a role badge or role text, an optional "添加" label
 * and a trailing icon, followed by a 0.5dp divider.
 */
@Composable
private fun BookRow(item: BookListItem, canAdd: Boolean, dividerColor: Color, cardBg: Color, onClick: () -> Unit) {
  Column(modifier = Modifier
    .fillMaxWidth()
    .background(cardBg)
    .clickable(onClick = onClick)) {
    Row(modifier = Modifier
      .fillMaxWidth()
      .height(60.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier
        .padding(start = 15.dp)
        .weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text(text = item.bookName, color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        val roleImage = roleImageRes(item)
        if (roleImage != null) {
          Image(painter = painterResource(roleImage), contentDescription = null, modifier = Modifier
            .padding(start = 1.dp, top = 2.dp)
            .size(54.dp, 12.dp))
        } else {
          Text(text = item.roleName, modifier = Modifier.padding(top = 2.dp), color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp)
        }
      }
      Row(modifier = Modifier.padding(end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (canAdd) {
          Text(text = "添加", modifier = Modifier.padding(end = 7.5.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(12f).sp)
        }
        Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = colorResource(R.color.color_606060))
      }
    }
    Box(modifier = Modifier
      .fillMaxWidth()
      .height(0.5.dp)
      .background(dividerColor))
  }
}

/**
 * "合伙人" picks its badge by managerRole; any unlisted role returns null so BookRow shows roleName
 * as text instead.
 */
private fun roleImageRes(item: BookListItem): Int? = when {
  item.bookRole == "管理员" -> R.drawable.book_root
  item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
  item.bookRole == "合伙人" && !item.managerRole -> R.drawable.book_partner
  item.bookRole == "核心员工" -> R.drawable.book_core
  item.bookRole == "员工" -> R.drawable.book_member
  else -> null
}

@Composable
private fun LoadingState() {
  Column(modifier = Modifier
    .fillMaxWidth()
    .fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    CircularProgressIndicator(modifier = Modifier.size(26.dp), color = colorResource(R.color.color_A9A9A9), strokeWidth = 2.dp)
    Text(text = "账本加载中...", modifier = Modifier.padding(top = 12.dp), color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(14f).sp)
  }
}

/**
 * Also shown after a failed load, since that path empties the list.
 */
@Composable
private fun EmptyState() {
  Column(modifier = Modifier
    .fillMaxWidth()
    .fillMaxSize()
    .padding(bottom = 100.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Text(text = "暂无账本", modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(17f).sp, textAlign = TextAlign.Center)
  }
}

/**
 * Only these five fields are copied; every other BookListItem property, including hasPermission
 * and contacts, takes its constructor default.
 */
private fun Book.toBookListItem(): BookListItem = BookListItem(
  bookId = bookId,
  bookName = bookName,
  bookRole = bookRole,
  managerRole = managerRole,
  roleName = roleName
)

/**
 * Accepts a Map, a JSONObject or a JSON string; anything else or unparsable input yields a default
 * ContactTargetInfo, and missing fields become 0 or "".
 */
private fun parseContactTargetInfo(value: Any?): ContactTargetInfo {
  val map = value.asMap() ?: return ContactTargetInfo()
  return ContactTargetInfo(
    userId = map["userId"].asLong(),
    phone = map["phone"].asString(),
    name = map["name"].asString(),
    nickname = map["nickname"].asString(),
    portrait = map["portrait"].asString(),
    role = map["role"].asString(),
    roleName = map["roleName"].asString()
  )
}

/**
 * A malformed JSON string gives null rather than throwing, and the Map branch assumes string keys
 * without checking them.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
  is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
  is JSONObject -> this.toMap()
  is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
  else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    // JSONObject.NULL becomes a Kotlin null so asLong and asString treat it as missing.
    put(key, opt(key).let { if (it == JSONObject.NULL) null else it })
  }
}

/**
 * Fractions are truncated, e.g. 12.9 becomes 12; " 42 " trims to 42, while "4.2" fails
 * toLongOrNull and gives the default; true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
  null, JSONObject.NULL -> defaultValue
  is Long -> this
  is Int -> toLong()
  is Double -> toLong()
  is Float -> toLong()
  is Number -> toLong()
  is String -> trim().toLongOrNull() ?: defaultValue
  is Boolean -> if (this) 1L else 0L
  else -> defaultValue
}

/**
 * Numbers and booleans are stringified, e.g. 42 becomes "42"; lists, maps and other objects give
 * the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
  null, JSONObject.NULL -> defaultValue
  is String -> this
  is Number, is Boolean -> toString()
  else -> defaultValue
}
