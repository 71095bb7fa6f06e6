package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Process-wide store shared by every page instance and kept across navigation, so a reopened page
 * with the same key gets back its account, payer and date. Concurrent map because writes can come
 * from any thread.
 */
private val unclearedSettingPageCaches = ConcurrentHashMap<String, UnclearedSettingPageCache>()

private fun noOpAction() = Unit

private fun ignoreResult(route: String, data: Map<String, Any?>) = Unit

private fun MutableState<Boolean>.readSwitch(): Boolean = value

private fun MutableState<Boolean>.writeSwitch(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

private fun MutableIntState.readDirection(): Int = intValue

private fun MutableIntState.readMode(): Int = intValue

private fun MutableState<String>.readNote(): String = value

private fun MutableState<String>.readCategory(): String = value

private fun MutableState<String>.readAmount(): String = value

private fun MutableLongState.readBookId(): Long = longValue

private fun MutableState<String>.readRemark(): String = value

private fun MutableState<String>.readTime(): String = value

private fun MutableState<String>.readBookName(): String = value

private fun MutableState<String>.readAccountName(): String = value

private fun MutableState<String>.readPayDate(): String = value

private fun MutableState<String>.readCacheKey(): String = value

private fun MutableState<SettingContactChoice>.readContact(): SettingContactChoice = value

private fun MutableLongState.readAccountId(): Long = longValue

private fun MutableState<SettingContactChoice>.readPayerChoice(): SettingContactChoice = value

private fun MutableState<List<SettingCustomItem>>.readAccountItems(): List<SettingCustomItem> = value

private fun MutableState<List<SettingContactChoice>>.readContactChoices(): List<SettingContactChoice> = value

private fun MutableState<Boolean>.readDetailsOpen(): Boolean = value

private fun MutableState<Boolean>.writeDetailsOpen(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

private fun MutableState<Boolean>.readAccountFromRoute(): Boolean = value

private fun MutableState<Boolean>.writeAccountFromRoute(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

private fun todayDate(): String = LocalDate.now().format(DateTimeFormatter.ISO_DATE)

private fun currentTime(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Keeps only the text before the first space, dropping any time part. A blank value shows today's
 * ISO date instead.
 */
private fun MutableState<String>.displayDate(): String =
    readPayDate().trim().split(" ").firstOrNull()?.takeIf(String::isNotBlank) ?: todayDate()

private fun defaultPayer(): SettingContactChoice {
    val user = userService.getUser()
    return SettingContactChoice(user.userId, user.nickname, user.portraitUrl)
}

private fun savePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
) {
    val key = cacheKey.readCacheKey()
    // A blank key means the page cannot be identified, so nothing is stored.
    if (key.isBlank()) return
    unclearedSettingPageCaches[key] = UnclearedSettingPageCache(
        account = accountName.readAccountName(),
        accountId = accountId.readAccountId(),
        payer = payer.readPayerChoice(),
        payDate = payDate.readPayDate(),
        accountSelectedFromRoute = accountSelectedFromRoute.readAccountFromRoute(),
    )
}

private fun restorePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    accountSelectedFromRoute: MutableState<Boolean>,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
) {
    val key = cacheKey.readCacheKey()
    // Restoring mirrors saving. No key or no entry leaves the current state as it is.
    if (key.isBlank()) return
    val cache = unclearedSettingPageCaches[key] ?: return
    // The account is restored only when it first came from the route. Otherwise the live account
    // list decides it.
    if (cache.accountSelectedFromRoute) {
        accountName.writeAccountName(cache.account.ifBlank { accountName.readAccountName() })
        accountId.writeAccountId(cache.accountId)
        accountSelectedFromRoute.writeAccountFromRoute(true)
    }
    // A cached payer with no positive id and a blank name counts as empty, and the current payer
    // is kept.
    val cachedPayer = cache.payer.takeIf { it.userId > 0L || it.name.isNotBlank() }
    payer.writePayer(cachedPayer ?: payer.readPayerChoice())
    // A blank cached date keeps the current one.
    payDate.writePayDate(cache.payDate.ifBlank { payDate.readPayDate() })
}

/**
 * Match order is positive id, then trimmed name, then the first item as fallback, so the id wins
 * when both are set.
 */
private fun MutableState<List<SettingCustomItem>>.syncAccountById(
    accountId: MutableLongState,
    accountName: MutableState<String>,
    accounts: List<SettingCustomItem> = readAccountItems(),
) {
    // An empty list changes neither the name nor the id.
    if (accounts.isEmpty()) return
    if (accountId.readAccountId() > 0L) {
        accounts.firstOrNull { it.id == accountId.readAccountId() }?.let {
            accountName.writeAccountName(it.itemName)
            return
        }
    }
    val name = accountName.readAccountName().trim()
    if (name.isNotBlank()) {
        accounts.firstOrNull { it.itemName == name }?.let {
            accountName.writeAccountName(it.itemName)
            accountId.writeAccountId(it.id)
            return
        }
    }
    accounts.first().let {
        // A blank item name is shown as "其他", while the item's id is still taken.
        accountName.writeAccountName(it.itemName.ifBlank { "其他" })
        accountId.writeAccountId(it.id)
    }
}

private fun MutableState<List<SettingCustomItem>>.accountBalance(
    accountId: MutableLongState,
    accountName: MutableState<String>,
): Double =
    readAccountItems().firstOrNull {
        // A positive id takes precedence over the name. No match gives a balance of 0.0.
        if (accountId.readAccountId() > 0L) it.id == accountId.readAccountId() else it.itemName == accountName.readAccountName()
    }?.balance ?: 0.0

/**
 * Direction 0 is expense and any other value is income.
 */
private fun MutableIntState.accountTitle(): String =
    if (readDirection() == 0) "支出账户" else "收入账户"

private fun MutableIntState.payerTitle(): String =
    if (readDirection() == 0) "付款人" else "收款人"

private fun MutableIntState.payDateTitle(): String =
    if (readDirection() == 0) "付款日期" else "收款日期"

private fun tipColor(
    colorExpense: Long,
    colorIncome: Long,
    direction: MutableIntState,
): Long =
    if (direction.readDirection() == 0) colorExpense else colorIncome

private suspend fun loadPayTypes(bookId: Long): List<SettingCustomItem> {
    if (bookId <= 0L) return emptyList()
    // Falls back to runtimeUserId when the stored user has no positive id.
    val userId = userService.getUser().userId.takeIf { it > 0L } ?: userService.runtimeUserId
    if (userId <= 0L) return emptyList()
    // Any exception, including network errors, yields an empty list instead of propagating.
    return runCatching {
        withContext(Dispatchers.IO) {
            val result = httpManager.post(
                api = "customItem/get/items",
                params = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "itemType" to "payType",
                    "parent" to "",
                ),
            )
            // Non-200 responses are treated as having no items.
            if (result.responseCode() != 200) return@withContext emptyList()
            // Duplicates are dropped by id, or by name when the item has no id.
            result["data"].extractPayTypeItems()
                .distinctBy { if (it.id > 0L) "id:${it.id}" else "name:${it.itemName}" }
        }
    }.getOrElse { emptyList() }
}
