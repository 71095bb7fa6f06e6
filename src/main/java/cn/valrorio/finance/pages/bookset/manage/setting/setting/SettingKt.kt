/*
 * Backs a bookset settings page whose state lives in Compose mutable states: it loads the bookset,
 * saves and clears a return snapshot keyed by a string, merges results from password and subject
 * pages, and writes edits to the local database and the bookset service. Every edit goes through
 * update, so each stored value is normalized.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.database.dbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun settingPageEmptyAction() = Unit

private fun settingPageIgnoreResult(key: String, result: Map<*, *>) = Unit

private fun MutableState<Bookset>.current(): Bookset = value

private fun MutableState<Boolean>.read(): Boolean = value

private fun MutableState<Boolean>.write(value: Boolean) {
    this.value = value
}

private fun MutableState<Map<String, Any?>?>.current(): Map<String, Any?>? = value

private fun MutableState<Map<String, Any?>?>.set(value: Map<String, Any?>?) {
    this.value = value
}

private fun MutableState<Bookset>.set(bookset: Bookset) {
    value = bookset
}

internal inline fun MutableState<Bookset>.update(block: Bookset.() -> Unit) {
    // The block edits next, and only the normalized result is assigned back to the state.
    val next = current().snapshot()
    next.block()
    set(next.normalized())
}

internal suspend fun loadBookset(
    bookset: MutableState<Bookset>,
    params: MutableState<Map<String, Any?>?>,
    initialized: MutableState<Boolean>,
    input: Map<String, Any?>,
) {
    val fromParams = parseBooksetFromParams(input)
    // A positive bsId from params wins; otherwise the local database is read on the IO dispatcher,
    // and a null result falls back to the service's bookset snapshot.
    val resolved =
        if (fromParams.bsId > 0L) {
            fromParams
        } else {
            withContext(Dispatchers.IO) {
                loadCurrentBooksetFromLocalDb()
            } ?: booksetManagerService.bookset.snapshot()
        }
    val normalized = resolved.normalized()
    bookset.set(normalized)
    // The normalized map kept in params later becomes initialBooksetSnapshot in saveReturnState.
    params.set(normalized.toMapValue())
    initialized.write(true)
}

internal fun saveReturnState(
    key: String,
    scrollState: ScrollState,
    bookset: MutableState<Bookset>,
    params: MutableState<Map<String, Any?>?>,
    initialized: MutableState<Boolean>,
) {
    // Stores bookset, initial map, initialized flag and scroll position under key; exitPage
    // removes the entry.
    PageReturnStateStore.put(
        key,
        SettingReturnSnapshot(
            bookset = bookset.current().snapshot(),
            initialBooksetSnapshot = params.current()?.toMap(),
            isInitialized = initialized.read(),
            scrollPosition = scrollState.value,
        ),
    )
}

internal fun exitPage(
    key: String,
    onBack: () -> Unit,
) {
    // Removed before onBack, so a later lookup under this key finds nothing.
    PageReturnStateStore.remove(key)
    onBack()
}

internal fun applyPasswordResult(
    bookset: MutableState<Bookset>,
    result: Any?,
) {
    val map = result.asMap() ?: return
    val current = bookset.current()
    val targetBsId = map["bsId"].asLong()
    // Dropped only when both ids are positive and differ: target 5 against current 7 is ignored,
    // while a target of 0 is applied.
    if (targetBsId > 0L && current.bsId > 0L && targetBsId != current.bsId) return
    bookset.update {
        pwd = map["pwd"].asString()
    }
}

internal fun applySubjectResult(
    bookset: MutableState<Bookset>,
    result: Any?,
) {
    val map = result.asMap() ?: return
    val current = bookset.current()
    val targetBsId = map["bsId"].asLong()
    if (targetBsId > 0L && current.bsId > 0L && targetBsId != current.bsId) return
    // A level of 0 or less, or an empty encoder list, keeps the existing value.
    val nextLevel = map["encLevel"].asInt()
    val nextEncoder = map["encoder"].asLongList()
    bookset.update {
        if (nextLevel > 0) {
            encLevel = nextLevel
        }
        if (nextEncoder.isNotEmpty()) {
            encoder = nextEncoder
        }
    }
}

internal suspend fun syncLocalBookset(bookset: Bookset) {
    // Uses the runtime user id if positive, else the bookset's uid; stops if either that id or
    // bsId is not positive.
    val currentUserId = userService.getRuntimeUserId().takeIf { it > 0L } ?: bookset.uid
    if (currentUserId <= 0L || bookset.bsId <= 0L) return
    val snapshot = bookset.snapshot().normalized()
    if (snapshot.uid <= 0L) {
        snapshot.uid = currentUserId
    }
    withContext(Dispatchers.IO) {
        dbManager.saveBooksetEntities(listOf(toBooksetEntity(snapshot, currentUserId)))
        StorageUtil.getInstance().put("lastBooksetId", snapshot.bsId)
    }
    val booksets = booksetManagerService.booksets
    // Replaces the entry with the same bsId or appends it: ids [1,2] plus snapshot 3 give [1,2,3].
    val updated =
        if (booksets.any { it.bsId == snapshot.bsId }) {
            booksets.map { if (it.bsId == snapshot.bsId) snapshot else it }
        } else {
            booksets + snapshot
        }
    booksetManagerService.initializeBooksetsFromModels(updated, snapshot.bsId)
}
