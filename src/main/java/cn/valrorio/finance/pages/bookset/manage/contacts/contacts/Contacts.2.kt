package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.booksetContactAliasSyncState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun contactsPageNoOp() {}

fun contactsPageIgnoreArgs(
    ignoredText: String,
    ignoredMap: Map<*, *>,
) {
}

private fun readBsId(state: MutableState<Long>) = state.value
private fun writeBsId(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun readBookset(state: MutableState<ContactsBooksetInfo>) = state.value

private fun readMembers(state: MutableState<List<MemberItem>>) = state.value

private fun readApplies(state: MutableState<List<ApplyItem>>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readOtherFlag(state: MutableState<Boolean>) = state.value
private fun writeOtherFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readTimestamp(state: MutableState<Long>) = state.value

private fun writeTimestamp(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun patchMemberAlias(
    state: MutableState<List<MemberItem>>,
    targetId: Long,
    targetUid: Long,
    alias: String?,
): Boolean {
    if (targetId <= 0L && targetUid <= 0L) return false

    var changed = false
    val next =
        readMembers(state).map { member ->
            if ((targetId > 0L && member.id == targetId) || (targetUid > 0L && member.uid == targetUid)) {
                changed = true
                member.withAlias(alias)
            } else {
                member
            }
        }

    // When nothing matched, the state keeps its existing list.
    if (changed) writeMembers(state, next)
    return changed
}

private fun applyAliasPayload(
    bsId: MutableState<Long>,
    updatedAt: MutableState<Long>,
    members: MutableState<List<MemberItem>>,
    payload: Any?,
) {
    val data = payload.asMap() ?: return
    val targetBsId = data["bsId"].asLong()
    // Payloads for another bookset are ignored once both ids are known
    if (targetBsId > 0L && readBsId(bsId) > 0L && targetBsId != readBsId(bsId)) return

    val targetId = data["targetId"].asLong()
    val targetUid = data["targetUid"].asLong()
    val alias = data["alias"].asString()
    val changedAt = data["updatedAt"].asLong()

    // Drops payloads with no target or no time, and any not newer than the last one applied, so a
    // repeated payload changes the alias once.
    if ((targetId <= 0L && targetUid <= 0L) || changedAt <= 0L || changedAt <= readTimestamp(updatedAt)) {
        return
    }

    // The timestamp moves forward even when no listed member matches the target.
    writeTimestamp(updatedAt, changedAt)
    patchMemberAlias(members, targetId, targetUid, alias)
}

private fun consumeAliasSyncState(
    bsId: MutableState<Long>,
    updatedAt: MutableState<Long>,
    members: MutableState<List<MemberItem>>,
    forceSnapshot: Boolean = false,
) {
    val state = booksetContactAliasSyncState
    if (state.bsId <= 0L || state.targetId <= 0L || state.updatedAt <= 0L) return
    // While this page has no bookset id yet, state from any bookset is accepted.
    if (readBsId(bsId) > 0L && state.bsId != readBsId(bsId)) return
    // forceSnapshot skips the newer-than check, so the same shared state can be applied again.
    if (!forceSnapshot && state.updatedAt <= readTimestamp(updatedAt)) return
    writeTimestamp(updatedAt, state.updatedAt)
    // The shared state carries no uid, so members are matched by id only.
    patchMemberAlias(members, state.targetId, targetUid = 0L, state.alias)
}

private suspend fun loadBookset(
    bsId: MutableState<Long>,
    bookset: MutableState<ContactsBooksetInfo>,
) {
    // Falls back to the service's current bookset while the page has no id of its own.
    val targetId = readBsId(bsId).takeIf { it > 0L } ?: booksetManagerService.currentBsId
    if (targetId <= 0L) return

    val entity =
        withContext(Dispatchers.IO) {
            findBookset(targetId)
        } ?: return

    val info = entity.toContactsBooksetInfo()
    writeBookset(bookset, info)
    writeBsId(bsId, info.bsId)
}

private suspend fun loadApplyList(
    bookset: MutableState<ContactsBooksetInfo>,
    applies: MutableState<List<ApplyItem>>,
    logger: Logger,
    forceRefresh: Boolean = false,
) {
    val booksetInfo = readBookset(bookset)
    if (booksetInfo.bsId <= 0L) return

    // With 45 applies loaded, the request asks for page 45 / 20 + 1 = 3 of size 20. forceRefresh
    // starts again from page 1 and drops the current list.
    val currentApplies = if (forceRefresh) emptyList() else readApplies(applies)
    runCatching {
        httpManager.post(
            path = "finance/member/apply/get",
            data =
                mapOf(
                    "bsId" to booksetInfo.bsId,
                    "pageNum" to currentApplies.size / 20 + 1,
                    "pageSize" to 20,
                ),
        ) as Map<String, Any?>
    }.onSuccess { result ->
        if (result.responseCode() == 200) {
            val parsedApplies = pickApplyList(result["data"]).map { map -> map.toApplyItem() }
            // Replace applies already listed with the same id, append the new ones
            val mergedApplies = currentApplies.toMutableList()
            for (item in parsedApplies) {
                // An apply already in the list is replaced where it stands, so the order of the
                // list is kept.
                val index = mergedApplies.indexOfFirst { it.id == item.id }
                if (index >= 0) {
                    mergedApplies[index] = item
                } else {
                    mergedApplies.add(item)
                }
            }
            // A failed call or a non-200 response leaves the list as it was.
            writeApplies(applies, mergedApplies)
        }
    }.onFailure { throwable ->
        logger.error("[BooksetContacts] get apply list error", throwable.message ?: "")
    }
}
