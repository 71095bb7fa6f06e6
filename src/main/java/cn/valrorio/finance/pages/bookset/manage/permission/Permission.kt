/*
 * Shows the members of one book with a switch for each permission the server reports, and lets the
 * user change a member's alias. ManagePermissionPage keeps the book, its id, the member list and a
 * loading flag in remembered state holders and passes them to initContacts, which resolves the id,
 * fetches the members and maps each raw record into a BookPermissionContact. Event subscriptions
 * made once for the page reload the list through contactsInit or bookContactsInit. A tap on a
 * switch goes through togglePermission, which takes its request from toggleConfig and updates that
 * member in the list only after the server answers 200.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.finance.pages.bookset.manage.manage.responseCode
import cn.valrorio.finance.pages.bookset.manage.manage.responseMsg
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 成员权限: the members of the linked book (params "bookId", else the current book) and what each may do. */
@Composable
fun ManagePermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetPermission") }
    val scope = rememberCoroutineScope()
    val book = remember { mutableStateOf(Book()) }
    // Keyed on params, so a new params map rebuilds this holder; takeIf turns a zero or negative
    // id into null, which makes initContacts fall back to the current book.
    val bookId = remember(params) { mutableStateOf<Long?>(params["bookId"].asLong().takeIf { it > 0L }) }
    val contacts = remember { mutableStateOf<List<BookPermissionContact>>(emptyList()) }
    // Set while initContacts runs, so an unforced call that arrives meanwhile returns at once.
    val isLoading = remember { mutableStateOf(false) }
    // Runs on first composition and again whenever params changes; force = true shows the overlay
    // and gets past the isLoading guard.
    LaunchedEffect(params) { initContacts(book, bookId, contacts, isLoading, logger, true) }
    // Keyed on Unit, so the three listeners are registered once for the page's lifetime; their
    // handlers launch on the page scope, which is cancelled when the page leaves composition. The
    // value built by PermissionDispose is the effect's disposal result.
    DisposableEffect(Unit) {
        PermissionDispose(
            EventUtil.on("contact-info.role") { scope.launch { contactsInit(book, bookId, contacts, isLoading, logger) } },
            EventUtil.on("contacts.init") { scope.launch { contactsInit(book, bookId, contacts, isLoading, logger) } },
            EventUtil.on("bcontacts.init") { scope.launch { bookContactsInit(book, bookId, contacts, isLoading, logger) } },
        )
    }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "成员权限", onBackClick = onBack)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(contacts.value) { contact ->
                Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                    // A tap on the name edits the member's alias in the book.
                    Text("${contact.nickname.ifEmpty { contact.name }}  ${contact.roleName.ifEmpty { contact.role }}",
                        color = colorResource(R.color.color_333333),
                        modifier = Modifier.clickable {
                            // The modal opens prefilled with the nickname rather than the
                            // displayed name and limits input to 10 characters; a cancel leaves
                            // everything as it is.
                            Uni.showModal(title = "修改备注名", content = contact.nickname, editable = true, placeholderText = "请输入备注名", maxLength = 10) { result ->
                                if (!result.confirm) return@showModal
                                Uni.showLoading("正在修改...")
                                // The trimmed text is sent, and a book id that was never resolved
                                // is passed as 0.
                                scope.launch { updateAlias(userService.user.userId, bookId.value ?: 0L, contact, result.content.trim(), contacts, logger) }
                            }
                        })
                    // Rows follow the declaration order of PermissionKey, not the server's order,
                    // and a key missing from the member's map gets no row.
                    PermissionKey.entries.filter { contact.permissions.containsKey(it) }.forEach { key ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(key.rawName)
                            Image(
                                painter = painterResource(if (contact.permissionValue(key)) R.drawable.toggle2 else R.drawable.toggle1),
                                contentDescription = key.rawName,
                                modifier = Modifier.size(37.5.dp, 22.5.dp).clickable {
                                    // The switch is not flipped locally; the image changes only
                                    // when togglePermission replaces the contact in contacts and
                                    // the list recomposes.
                                    scope.launch { togglePermission(contact, key, bookId.value ?: 0L, contacts, logger) }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads the book's members; force shows the loading overlay. Without a book id the current
 * book's is used.
 */
internal suspend fun initContacts(
    book: MutableState<Book>,
    bookId: MutableState<Long?>,
    contacts: MutableState<List<BookPermissionContact>>,
    isLoading: MutableState<Boolean>,
    logger: Logger,
    force: Boolean,
) {
    // A looked-up id is stored in bookId, so later calls reuse it without asking bookService
    // again, even when it was not positive.
    val id = bookId.value ?: bookService.getCurrentBookId().also { bookId.value = it }
    // Example: a call with force = false while a forced load is running returns here; force = true
    // always proceeds past the flag.
    if (id <= 0L || (isLoading.value && !force)) return
    isLoading.value = true
    if (force) Uni.showLoading()
    try {
        book.value = book.value.copy(bookId = id)
        // Only keys whose rawName appears in the record enter permissions, and that map decides
        // which switch rows the page draws for the member.
        contacts.value = bookService.getBookContacts(id).map { raw ->
            BookPermissionContact(
                userId = raw["userId"].asLong(), name = raw["name"].asString(), nickname = raw["nickname"].asString(),
                portrait = raw["portraitUrl"].asString(raw["portrait"].asString()), role = raw["role"].asString(),
                roleName = raw["roleName"].asString(), startDate = raw["startDate"].asString(), endDate = raw["endDate"].asString(),
                permissions = PermissionKey.entries.filter { raw.containsKey(it.rawName) }.associateWith { raw[it.rawName].asBoolean() },
            )
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this clause must come first; otherwise a
        // cancelled load would show the network toast.
        throw e
    } catch (e: Exception) {
        logger.error("[BooksetPermission] contacts error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, failure and cancellation alike; the overlay is hidden only when force
        // showed it.
        isLoading.value = false
        if (force) Uni.hideLoading()
    }
}

/**
 * The request that switches one permission of a member, as the book's permission page sends it: most keys have their
 * own path, the assess and contract keys share one and name the permission by type.
 */
private fun toggleConfig(key: PermissionKey): ToggleConfig = when (key) {
    // The four assess keys post to one path and differ only in type, 1 to 4; ManageContract uses
    // its own path with type 6.
    PermissionKey.CreateAssess -> ToggleConfig("accountBook/set/assess/permission", "1", true)
    PermissionKey.GetAssess -> ToggleConfig("accountBook/set/assess/permission", "2", true)
    PermissionKey.GetOwnerAssess -> ToggleConfig("accountBook/set/assess/permission", "3", true)
    PermissionKey.SendAssess -> ToggleConfig("accountBook/set/assess/permission", "4", true)
    PermissionKey.ManageContract -> ToggleConfig("accountBook/set/contract/permission", "6", true)
    PermissionKey.BookBoard -> ToggleConfig("accountBook/set/board/permission", requiresStatusCheck = true)
    PermissionKey.BookDetails -> ToggleConfig("accountBook/set/detail/permission", requiresStatusCheck = true)
    // Keys not listed fall to else and build their path from rawName: a leading is is dropped and
    // the next letter lowercased, so a rawName such as isFoo gives accountBook/set/foo/permission.
    PermissionKey.CarAlarm -> ToggleConfig("accountBook/set/alarm/permission", requiresStatusCheck = true)
    else -> ToggleConfig("accountBook/set/${key.rawName.removePrefix("is").replaceFirstChar { it.lowercase() }}/permission", requiresStatusCheck = true)
}

/**
 * Switches one permission of a member; the page shows the new value once the server answers 200. The book's creator
 * keeps every permission (requiresStatusCheck).
 */
internal suspend fun togglePermission(
    contact: BookPermissionContact,
    key: PermissionKey,
    bookId: Long,
    contacts: MutableState<List<BookPermissionContact>>,
    logger: Logger,
) {
    val config = toggleConfig(key)
    // next is the value to send, the opposite of what the member shows now.
    val next = !contact.permissionValue(key)
    // Only switching off is refused, and only for the role 管理员 when the config asks for the check;
    // switching on always goes to the server.
    if (config.requiresStatusCheck && !next && contact.role == "管理员") {
        Uni.showToast(config.adminToast)
        return
    }
    Uni.showLoading("正在修改...")
    runCatching {
        // type is added only when the config has a non-blank one, so CreateAssess sends userId,
        // bookId, status and type 1.
        val payload = mapOf("userId" to contact.userId, "bookId" to bookId, "status" to next)
        getHttpManager().post<Map<String, Any?>>(config.url, if (config.type.isBlank()) payload else payload + ("type" to config.type))
    }.onSuccess { response ->
        if (response.responseCode() == 200) {
            // Every other member keeps its object; only the one with the same userId is replaced,
            // carrying the new value.
            contacts.value = contacts.value.map { if (it.userId == contact.userId) it.withPermission(key, next) else it }
            Uni.showToast(if (next) config.openToast else config.closeToast)
        } else {
            Uni.showToast(response.responseMsg("修改失败"))
        }
    }.onFailure { error ->
        if (error is CancellationException) {
            Uni.hideLoading()
            throw error
        }
        logger.error("[BooksetPermission] toggle error", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
    // Reached after a 200, a non-200 answer or a network error, so the overlay opened above is
    // closed on all of those paths.
    Uni.hideLoading()
}
