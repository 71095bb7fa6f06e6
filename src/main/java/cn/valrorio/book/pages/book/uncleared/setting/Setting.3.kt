package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun loadMembers(bookId: Long): List<SettingContactChoice> {
    if (bookId <= 0L) {
        return listOf(defaultPayer()).filter { it.userId > 0L || it.name.isNotBlank() }
    }

    val loaded = runCatching {
        withContext(Dispatchers.IO) {
            bookContactService.getContactsV2(bookId).mapNotNull { member ->
                val name = member.name.ifBlank { member.nickname }
                    .ifBlank { member.realname }
                    .trim()
                if (member.userId <= 0L && name.isBlank()) return@mapNotNull null
                SettingContactChoice(
                    member.userId,
                    name,
                    member.portrait
                )
            }
        }
    }.getOrElse { emptyList() }

    // Default payer first, then contacts whose user id is not listed yet.
    val result = mutableListOf<SettingContactChoice>()
    defaultPayer().let { payer ->
        if (payer.userId > 0L || payer.name.isNotBlank()) result.add(payer)
    }
    // Contacts with userId 0 never match an existing entry, so each one is added, even when two
    // share a name.
    loaded.forEach { item ->
        if (result.none { it.userId > 0L && it.userId == item.userId }) {
            result.add(item)
        }
    }
    return result
}

private fun initBaseData(
    scope: CoroutineScope,
    logger: Logger,
    payer: MutableState<SettingContactChoice>,
    bookId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    accountSelectedFromRoute: MutableState<Boolean>,
    accountId: MutableLongState,
    account: MutableState<String>,
    members: MutableState<List<SettingContactChoice>>,
    showLoading: Boolean = false
) {
    scope.launch {
        // Unlike the member filters, a payer here needs both a positive id and a non-blank name,
        // or it is reset to the default.
        if (readPayer(payer).userId <= 0L || readPayer(payer).name.isBlank()) {
            writePayer(payer, defaultPayer())
        }
        // The default payer is still applied when there is no book; only the loading is skipped.
        if (readBookId(bookId) <= 0L) return@launch
        if (showLoading) {
            Uni.showLoading("加载中...")
        }
        try {
            val dbData = loadPayTypes(readBookId(bookId))
            writeCustomItems(customItems, dbData)
            // An account chosen on the route is kept instead of being overwritten by the stored
            // one.
            if (!readAccountSelectedFromRoute(accountSelectedFromRoute)) {
                syncAccountById(customItems, accountId, account, dbData)
            }
            // loadMembers turns service failures into an empty list, but a throw from loadPayTypes
            // skips member loading entirely.
            val memberList = loadMembers(readBookId(bookId))
            writeMembers(members, memberList)
            if (showLoading) {
                Uni.hideLoading()
            }
        } catch (t: Throwable) {
            if (showLoading) {
                Uni.hideLoading()
            }
            logger.error("[UnclearedSetting] initBaseData error", t.message.orEmpty())
        }
    }
}

private fun applyAccountSelection(
    accountSelectedFromRoute: MutableState<Boolean>,
    account: MutableState<String>,
    accountId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    cacheKey: MutableState<String>,
    payer: MutableState<SettingContactChoice>,
    cachePayloadJson: MutableState<String>,
    raw: Any
) {
    val map = asMap(raw) ?: return
    val typed = toCustomItemOrNull(map) ?: return
    // The same fallback name is written to both the account and the upserted item, so the shown
    // account matches its list entry.
    val nextAccount = typed.itemName.ifBlank { "其他" }
    // This flag stops a later initBaseData from replacing the choice via syncAccountById.
    writeAccountSelectedFromRoute(accountSelectedFromRoute, true)
    writeAccount(account, nextAccount)
    writeAccountId(accountId, typed.id)
    writeCustomItems(customItems, upsertPayType(readCustomItems(customItems), typed.copy(itemName = nextAccount)))
    savePageCache(cacheKey, account, accountId, payer, cachePayloadJson, accountSelectedFromRoute)
}

private fun applyPayerSelection(
    payer: MutableState<SettingContactChoice>,
    cacheKey: MutableState<String>,
    account: MutableState<String>,
    accountId: MutableLongState,
    cachePayloadJson: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
    raw: Any
) {
    val choice = asContactChoice(raw)
    // A choice with neither id nor name is ignored, so the current payer and cache stay as they
    // are.
    if (choice.userId > 0L || choice.name.isNotBlank()) {
        writePayer(payer, choice)
        savePageCache(cacheKey, account, accountId, payer, cachePayloadJson, accountSelectedFromRoute)
    }
}

private fun consumeSelectionResults(
    cacheKey: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
    account: MutableState<String>,
    accountId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    payer: MutableState<SettingContactChoice>,
    cachePayloadJson: MutableState<String>
) {
    // Without a cache key, neither event is consumed, so both wait for a later call.
    if (readCacheKey(cacheKey).isBlank()) return

    EventUtil.consumeSticky("autobook_uncleared_setting_account")?.let { raw ->
        applyAccountSelection(
            accountSelectedFromRoute, account, accountId, customItems,
            cacheKey, payer, cachePayloadJson, raw
        )
    }
    EventUtil.consumeSticky("autobook_uncleared_setting_payer")?.let { raw ->
        applyPayerSelection(
            payer, cacheKey, account, accountId,
            cachePayloadJson, accountSelectedFromRoute, raw
        )
    }
}
