/*
 * Backs a shop contact-info page whose state lives in Compose MutableState holders that the caller
 * owns and passes in. loadContext fills the type, contact and shop from navigation params, then
 * refreshOnShowData syncs the signed-in user's profile, loads that user's books and collects the
 * contact user ids of each book. Alias editing starts in onAliasClick, which opens an editable
 * modal, sets the busy flag and launches saveAlias. saveAlias posts the alias and, only on
 * success, fires a contacts event, patches the shop cache and updates the local nickname.
 * Identity-change clicks either open the role page or offer to call the shop owner.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.models.minishopContactAliasSyncState
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val EMPTY_ON_BACK: () -> Unit = { Unit }

private val EMPTY_ON_CHANGE_TYPE: (String, Map<String, Any?>) -> Unit = { _, _ -> Unit }

/**
 * Thin accessors over MutableState; every write goes through value, so Compose readers of that
 * state recompose.
 */
private fun readTypeState(state: MutableState<String>): String =
    state.value

private fun writeTypeState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeShopState(state: MutableState<Shop?>, value: Shop?) {
    state.value = value
}

private fun writeContactInfoState(state: MutableState<ContactInfoModel>, value: ContactInfoModel) {
    state.value = value
}

private fun writeBookListState(state: MutableState<List<BookSummary>>, value: List<BookSummary>) {
    state.value = value
}

private fun writeBookContactsState(state: MutableState<List<BookContactsSnapshot>>, value: List<BookContactsSnapshot>) {
    state.value = value
}

private fun readShopState(state: MutableState<Shop?>): Shop? =
    state.value

private fun readContactInfoState(state: MutableState<ContactInfoModel>): ContactInfoModel =
    state.value

private fun readBookListState(state: MutableState<List<BookSummary>>): List<BookSummary> =
    state.value

private fun readBookContactsState(state: MutableState<List<BookContactsSnapshot>>): List<BookContactsSnapshot> =
    state.value

private fun readFlagState(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

private fun readFlagState2(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlagState2(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

// Fills the contact with the signed-in user's profile when the contact has no owner yet
// or already belongs to that user; a custom name is kept.
private fun syncOwnerInfoOnShow(visible: Boolean, contactInfoState: MutableState<ContactInfoModel>): Unit {
    if (visible) {
        val user = userService.getUser()
        // A missing or non-positive user id means no signed-in user, so the contact is left
        // untouched.
        val currentUserId = user.userId.takeIf { it > 0L } ?: return
        // A contact owned by a different user is skipped, so another user's profile is never
        // copied into it.
        if (readContactInfoState(contactInfoState).userId > 0L
            && readContactInfoState(contactInfoState).userId != currentUserId
        ) return

        // A name that is non-blank and differs from the nickname counts as custom and is kept. For
        // example, name "Lee" with nickname "L" keeps "Lee", while a blank name becomes the new
        // nickname.
        val isHidden = readContactInfoState(contactInfoState).name.isNotBlank()
            && readContactInfoState(contactInfoState).name != readContactInfoState(contactInfoState).nickname
        val nextNickname = user.nickname
        writeContactInfoState(
            contactInfoState,
            readContactInfoState(contactInfoState).copy(
                nickname = nextNickname,
                name = if (isHidden) readContactInfoState(contactInfoState).name else nextNickname,
                phone = user.phone,
                portrait = user.portraitUrl
            )
        )
    }
}

internal suspend fun loadContext(
    params: Map<String, Any?>,
    typeState: MutableState<String>,
    contactInfoState: MutableState<ContactInfoModel>,
    shopState: MutableState<Shop?>
): Unit {
    // asString trims strings and uses toString for other types, and a missing "type" keeps the
    // current value.
    writeTypeState(typeState, params["type"].asString(readTypeState(typeState)))
    // The contact is replaced only when the "info" key is present.
    params["info"]?.let { raw ->
        writeContactInfoState(contactInfoState, parseContactInfo(raw))
    }
    // The shop is taken first from the params, then from existing state, then from shopService,
    // and may still end up null.
    val resolvedShop = (params["shop"] as? Shop) ?: readShopState(shopState) ?: shopService.getCurrentShop()
    writeShopState(shopState, resolvedShop)
}

private suspend fun loadBookList(
    booksState: MutableState<List<BookSummary>>,
    logger: Logger
): Unit {
    try {
        // A non-positive runtime id disables the owner filter, so every book is kept.
        val currentUserId = userService.getRuntimeUserId()
        val books = bookService.getBookList()
            .filter { currentUserId <= 0L || it.userId == currentUserId }
            .map { book -> BookSummary(bookId = book.bookId) }
            .filter { it.bookId > 0L }
        writeBookListState(booksState, books)
    } catch (t: Throwable) {
        logger.error("[MinishopContactInfo] loadBookList error", t.message.orEmpty())
        writeBookListState(booksState, emptyList())
    }
}

private suspend fun refreshBookContacts(
    contactInfoState: MutableState<ContactInfoModel>,
    bookContactsState: MutableState<List<BookContactsSnapshot>>,
    booksState: MutableState<List<BookSummary>>,
    logger: Logger
): Unit {
    // Without a contact user id the snapshots are cleared and no network calls are made.
    if (readContactInfoState(contactInfoState).userId <= 0L) {
        writeBookContactsState(bookContactsState, emptyList())
        return
    }

    val snapshots = mutableListOf<BookContactsSnapshot>()
    // Books are fetched one at a time, and a failing book is logged and skipped, so there can be
    // fewer snapshots than books.
    readBookListState(booksState).forEach { book ->
        try {
            snapshots.add(
                BookContactsSnapshot(
                    bookId = book.bookId,
                    userIds = bookService.getBookContacts(book.bookId)
                        .mapNotNull { contact -> contact["userId"].asLong().takeIf { it > 0L } }
                )
            )
        } catch (t: Throwable) {
            logger.error("[MinishopContactInfo] refresh book contacts error", t.message.orEmpty())
        }
    }
    writeBookContactsState(bookContactsState, snapshots)
}

internal suspend fun refreshOnShowData(
    isOwnerView: Boolean,
    contactState: MutableState<ContactInfoModel>,
    bookList: MutableState<List<BookSummary>>,
    logger: Logger,
    contactsSnapshots: MutableState<List<BookContactsSnapshot>>,
) {
    // refreshBookContacts reads booksState, so loadBookList must finish before it runs.
    syncOwnerInfoOnShow(isOwnerView, contactState)
    loadBookList(bookList, logger)
    refreshBookContacts(contactState, contactsSnapshots, bookList, logger)
}

internal fun applyRolePayload(state: MutableState<ContactInfoModel>, data: Any?) {
    // A payload that is not a map is ignored.
    val raw = data.asMap() ?: return
    val role = raw["role"].asString()
    val roleName = raw["roleName"].asString()
    // Blank fields keep their existing values. For example, role "admin" with a blank roleName
    // updates only role.
    if (role.isNotBlank() || roleName.isNotBlank()) {
        setContactInfo(
            state,
            contactInfo(state).copy(
                role = role.ifBlank { contactInfo(state).role },
                roleName = roleName.ifBlank { contactInfo(state).roleName },
            ),
        )
    }
}

/**
 * Every event carries refresh=true, targetId is added only when positive, and alias is added
 * whenever it is non-null, including an empty string.
 */
internal fun triggerContactsInit(targetUserId: Long = 0, alias: String? = null) {
    EventUtil.fire(
        "contacts.init",
        buildMap<String, Any> {
            this["refresh"] = true
            if (targetUserId > 0) this["targetId"] = targetUserId
            if (alias != null) this["alias"] = alias
        },
    )
}

private fun buildAliasFromInput(
    state: MutableState<ContactInfoModel>,
    input: String,
): String {
    // Blank input falls back to the current nickname, so a cleared alias leaves the nickname
    // unchanged.
    return input.ifBlank { contactInfo(state).nickname }
}

private fun applyLocalAlias(state: MutableState<ContactInfoModel>, alias: String) {
    setContactInfo(state, contactInfo(state).copy(nickname = buildAliasFromInput(state, alias)))
}

private suspend fun syncAliasToShopCache(
    state: MutableState<Shop?>,
    targetUserId: Long,
    alias: String,
) {
    val currentShop = currentShop(state) ?: return
    // Both the store id and the target id must be positive.
    if (currentShop.storeId <= 0 || targetUserId <= 0) return

    // Contacts missing locally: reload the shop once, keep the current one if that fails
    val shopForMerge = if (currentShop.contacts.isEmpty()) {
        val next = shopService.getShop(currentShop.storeId.toLong())
        if (next != null) {
            setShop(state, next)
            next
        } else {
            currentShop
        }
    } else {
        currentShop
    }

    // changed records whether the target was found, and entries that are not maps drop out of the
    // patched list.
    var changed = false
    val patched = shopForMerge.contacts.mapNotNull { it.asMap() }.map { contact ->
        val mutable = contact.toMutableMap()
        if (mutable["userId"].asLong() == targetUserId) {
            // A blank alias resets the contact's name to its own nickname.
            mutable["name"] = alias.ifBlank { mutable["nickname"].asString() }
            changed = true
        }
        mutable.toMap()
    }
    // Nothing is written when there are no contacts or the target is absent.
    if (patched.isEmpty()) return
    if (!changed) return
    // The in-memory shop is updated first, then the local cache receives the same contacts.
    setShop(state, shopForMerge.copy(contacts = patched))
    shopService.updateShopLocalCache(
        storeId = shopForMerge.storeId.toLong(),
        patch = ShopLocalPatch(contacts = patched),
    )
}

/**
 * Called from saveAlias before the request is sent, and returns when no shop is loaded.
 */
private fun syncAliasPatchState(
    state: MutableState<Shop?>,
    targetUserId: Long,
    alias: String,
) {
    val currentShop = currentShop(state) ?: return
    minishopContactAliasSyncState.mark(
        storeId = currentShop.storeId.toLong(),
        targetId = targetUserId,
        alias = alias,
    )
}

internal fun callPhoneNumber(logger: Logger, phoneNumber: String) {
    // A blank number shows a toast and never attempts a call.
    if (phoneNumber.isBlank()) {
        Uni.showToast("暂无手机号")
        return
    }
    // A failure from makePhoneCall is logged and reported with a failure toast instead of
    // propagating.
    runCatching {
        Uni.makePhoneCall(phoneNumber)
    }.onFailure {
        logger.error("[MinishopContactInfo] makeCall error", it.message ?: "")
        Uni.showFailToast("拨打失败")
    }
}

internal fun callOwnerPhone(state: MutableState<Shop?>, logger: Logger) {
    // A missing shop, owner or phone all collapse to an empty string.
    val ownerPhone = currentShop(state)?.owner?.phone.orEmpty()
    if (ownerPhone.isBlank()) {
        Uni.showToast("未获取到创建人手机号")
        return
    }
    callPhoneNumber(logger, ownerPhone)
}

internal fun onAliasClick(
    clearAlias: Boolean,
    currentNickname: String,
    status: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    shopState: MutableState<Shop?>,
    contactState: MutableState<ContactInfoModel>,
    logger: Logger,
) {
    // Members with the unregistered status text cannot be given an alias.
    if (memberStatus(status) == "未注册") {
        Uni.showToast("此成员暂未注册登录")
        return
    }
    Uni.showModal(
        title = "修改备注名",
        content = if (clearAlias) "" else currentNickname,
        editable = true,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        placeholderText = "请输入",
        maxLength = 9,
        success = complete@{
            // A cancelled modal does nothing, and while a save is running further confirms are
            // ignored, which prevents duplicate requests.
            if (!it.confirm || isSaving(busy)) return@complete
            val shop = currentShop(shopState)
            val currentUserId = userService.runtimeUserId
            // A missing shop or a non-positive store, user or target id aborts before any request.
            if (shop == null || shop.storeId <= 0 || currentUserId <= 0 || contactInfo(contactState).userId <= 0) {
                Uni.showFailToast("数据异常，请稍后再试")
                return@complete
            }

            // Only surrounding whitespace is trimmed, so a blank alias is sent and clears the
            // alias.
            val alias = it.content.trim()
            // busy is set before launching, and saveAlias resets it on both success and failure.
            setSaving(busy, true)
            Uni.showLoading("请稍后")
            scope.launch {
                saveAlias(
                    currentUserId = currentUserId,
                    currentShop = shop,
                    alias = alias,
                    contactState = contactState,
                    shopState = shopState,
                    logger = logger,
                    busy = busy,
                )
            }
        },
    )
}

/**
 * Passes the shop and the raw contact to the role page, and does nothing when no shop is loaded.
 */
private fun toRolePage(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    shopState: MutableState<Shop?>,
    contactState: MutableState<ContactInfoModel>,
) {
    val shop = currentShop(shopState) ?: return
    navigateTo("pages/shop/manage/contacts/role/role", mapOf("shop" to shop, "info" to contactInfo(contactState).toRaw()))
}

internal fun onChangeIdentityClick(
    isOwnerView: Boolean,
    isAdmin: Boolean,
    fallbackName: String,
    status: MutableState<String>,
    shopState: MutableState<Shop?>,
    navigateTo: (String, Map<String, Any?>) -> Unit,
    contactState: MutableState<ContactInfoModel>,
    logger: Logger,
) {
    if (memberStatus(status) == "未注册") {
        Uni.showToast("此成员暂未注册登录")
        return
    }
    val shop = currentShop(shopState) ?: return
    // When storeRole is the admin role text, the role page opens only outside the owner view. When
    // isAdmin is false it always opens, and otherwise a modal explains that the identity cannot be
    // changed here.
    when {
        shop.storeRole == "管理员" -> if (!isOwnerView) toRolePage(navigateTo, shopState, contactState)
        !isAdmin -> toRolePage(navigateTo, shopState, contactState)
        else -> {
            // The self and other-member modals differ only in text, and both call the owner's
            // phone on confirm.
            if (contactInfo(contactState).userId == userService.runtimeUserId) {
                Uni.showModal(
                    title = "提示",
                    content = "您不能修改自己身份，如有需要请联系${fallbackName}创建人修改",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系${fallbackName}创建人",
                    success = { onSelfIdentityResult(shopState, logger, it) },
                )
            } else {
                Uni.showModal(
                    title = "提示",
                    content = "您不能修改管理员身份，如有需要请联系${fallbackName}创建人修改",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系创建人",
                    success = { onAdminIdentityResult(shopState, logger, it) },
                )
            }
        }
    }
}

private fun onSelfIdentityResult(shopState: MutableState<Shop?>, logger: Logger, res: UniShowModalResult) {
    if (!res.confirm) return
    logger.info("[EditContactInfoPage] contact self", "")
    callOwnerPhone(shopState, logger)
}

private fun onAdminIdentityResult(shopState: MutableState<Shop?>, logger: Logger, res: UniShowModalResult) {
    if (!res.confirm) return
    logger.info("[EditContactInfoPage] contact admin", "")
    callOwnerPhone(shopState, logger)
}

private fun memberStatus(state: MutableState<String>): String = state.value

private fun currentShop(state: MutableState<Shop?>): Shop? = state.value

private fun setShop(state: MutableState<Shop?>, shop: Shop) {
    state.value = shop
}

private fun contactInfo(state: MutableState<ContactInfoModel>): ContactInfoModel = state.value

private fun setContactInfo(state: MutableState<ContactInfoModel>, model: ContactInfoModel) {
    state.value = model
}

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

/**
 * This is an unchecked cast, so any Map passes whatever its key types are.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return this as? Map<String, Any?>
}

/**
 * Doubles are truncated and strings are trimmed before parsing. For example, 3.9 becomes 3, " 12 "
 * becomes 12, and anything else returns default.
 */
private fun Any?.asLong(default: Long = 0): Long {
    return when (this) {
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * null returns default, strings are trimmed and other types use toString, so 5 becomes "5".
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> trim()
        else -> toString()
    }
}

private suspend fun saveAlias(
    currentUserId: Long,
    currentShop: Shop,
    alias: String,
    contactState: MutableState<ContactInfoModel>,
    shopState: MutableState<Shop?>,
    logger: Logger,
    busy: MutableState<Boolean>,
) {
    // The request and all follow-ups share one runCatching, so any throw skips the remaining steps
    // and goes to onFailure.
    runCatching {
        syncAliasPatchState(shopState, contactInfo(contactState).userId, alias)
        val response = httpManager.post<Map<String, Any?>>(
            "stores/modify/contact/alias",
            mapOf(
                "userId" to currentUserId,
                "storeId" to currentShop.storeId,
                "targetId" to contactInfo(contactState).userId,
                "alias" to alias,
            ),
        )
        // A code other than 200 throws with the server message or the fallback text, so no local
        // state changes.
        if (response.responseCode() != 200) throw IllegalStateException(response.responseMsg("备注名保存失败"))
        // These follow-ups run only after the alias is saved. Listeners, the shop cache and
        // the page then all show the new alias.
        triggerContactsInit(targetUserId = contactInfo(contactState).userId, alias = alias)
        syncAliasToShopCache(shopState, contactInfo(contactState).userId, alias)
        // Runs after the cache patch; a blank alias keeps the current nickname.
        applyLocalAlias(contactState, alias)
        Uni.hideLoading()
        Uni.showSuccessToast("备注名修改成功")
    }.onFailure {
        Uni.hideLoading()
        logger.error("[MinishopContactInfo] updateContactName failed", it.message.orEmpty())
        Uni.showToast(it.message ?: "备注名保存失败")
    }
    // Runs on both paths, so the next alias edit can start.
    setSaving(busy, false)
}

