package cn.valrorio.book.pages.book.statistics.investment.details

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadInvestData(
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount
): List<InvestmentUserStat> {
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "v3/stat/account/invest/data",
            mapOf(
                "bookId" to book.bookId,
                "account" to account.id
            )
        )
    }
    // Any status other than 200 yields an empty list rather than an error, so callers cannot tell
    // a failed request from a member list with no entries.
    if (response.responseCode() != 200) return emptyList()
    return response["data"].asRecordList().map { source ->
        val money = source["money"].asDouble()
        InvestmentUserStat(
            userId = source["userId"].asLong(),
            name = source["name"].asString("未命名成员").ifBlank { "未命名成员" },
            portrait = source["portrait"].asString(),
            money = money,
            moneyStr = source["moneyStr"].asString(money.formatAmount()).ifBlank { money.formatAmount() }
        )
    }
}

private suspend fun loadSyncStatus(
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount
): Boolean {
    val userId = resolveUserId()
    // A non-positive id means no known user, so the status is reported as false without a request.
    if (userId <= 0L) return false
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "v3/bill/account/invest/sync/status",
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "account" to account.id
            )
        )
    }
    if (response.responseCode() != 200) return false
    val data = response["data"].asMap()
    // An absent data map or missing joinFlow counts as not joined, so this returns true; only an
    // explicit joinFlow of true yields false.
    return !data?.get("joinFlow").asBoolean(false)
}

private fun resolveUserId(): Long {
    // A positive runtime id takes precedence over the stored user's id.
    return userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId
}

// Route arguments may sit under "param" or "data", or at the top level.
private fun Map<String, Any?>.toDetailsRouteState(): DetailsRouteState {
    // Falls back to the whole map when neither nested key holds a map, so flat route arguments
    // still resolve.
    val param = (get("param").asMap() ?: get("data").asMap() ?: this)
    val book = param["book"].asMap()?.toDetailsInvestmentBook()
        ?: DetailsInvestmentBook(param["bookId"].asLong(bookService.bookId))
    val account = param["account"].asMap()?.toDetailsInvestmentAccount()
        ?: DetailsInvestmentAccount(
            id = param["accountId"].asLong(),
            name = param["accountName"].asString("总流水").ifBlank { "总流水" },
            itemName = param["accountName"].asString("总流水").ifBlank { "总流水" }
        )
    return DetailsRouteState(book = book, account = account.normalized())
}

private fun Map<String, Any?>.toDetailsInvestmentBook(): DetailsInvestmentBook {
    return DetailsInvestmentBook(
        bookId = get("bookId").asLong(),
        bookName = get("bookName").asString(),
        bookRole = get("bookRole").asString(),
        managerRole = get("managerRole").asBoolean()
    )
}

private fun Map<String, Any?>.toDetailsInvestmentAccount(): DetailsInvestmentAccount {
    val balance = get("balance").asDouble()
    // itemName and name each fall back to the other, so one non-blank field fills both.
    val itemName = get("itemName").asString().ifBlank { get("name").asString() }
    val name = get("name").asString().ifBlank { itemName }
    return DetailsInvestmentAccount(
        id = get("id").asLong(),
        name = name,
        itemName = itemName.ifBlank { name },
        balance = balance,
        balanceStr = get("balanceStr").asString(balance.formatAmount()).ifBlank { balance.formatAmount() },
        bank = get("bank").asString(),
        cardNum = get("cardNum").asString(),
        remarks = get("remarks").asString()
    ).normalized()
}

/**
 * Id 0 is the total-flow account, so its label prefers name and falls back to "总流水"; other
 * accounts prefer itemName and fall back to "账户". Either way both name and itemName end up
 * non-blank.
 */
private fun DetailsInvestmentAccount.normalized(): DetailsInvestmentAccount {
    if (id == 0L) {
        val fallback = name.ifBlank { itemName.ifBlank { "总流水" } }
        return copy(
            name = fallback,
            itemName = itemName.ifBlank { fallback }
        )
    }
    val fallback = itemName.ifBlank { name.ifBlank { "账户" } }
    return copy(
        name = name.ifBlank { fallback },
        itemName = itemName.ifBlank { fallback }
    )
}

// The total-flow account (id 0) is handed to the editor as id -1.
private fun DetailsInvestmentAccount.toAccountEditorRouteMap(): Map<String, Any?> {
    if (id != 0L) return toRouteMap()
    return mapOf(
        "id" to -1L,
        "name" to "账本总流水",
        "itemName" to "账本总流水",
        "balance" to balance,
        "balanceStr" to balanceStr,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks
    )
}

/**
 * The "status" field wins when present; "code" is only the default passed to asInt when "status"
 * is missing.
 */
private fun Map<String, Any?>.responseCode(): Int = get("status").asInt(get("code").asInt())

private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    // JSONObject.NULL is treated like null; a string that fails to parse as JSON also gives null.
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries
        .associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}
