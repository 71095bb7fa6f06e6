package cn.valrorio.book.pages.book.common.daily_filter

import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val dailyApprovalValues = listOf("1", "2", "3")

private suspend fun loadDailyPayAccounts(
    bookId: Long,
    selected: List<String>,
    logger: Logger
): List<DailyFilterOption> {
    // A non-positive book id returns an empty list without calling the service.
    if (bookId <= 0L) return emptyList()
    return try {
        bookItemsService.getPayTypeItems(bookId)
            .mapNotNull { item ->
                val name = item.displayName.trim()
                // Blank names and the "不标记" entry are never offered as pay accounts.
                if (name.isBlank() || name == "不标记") null else DailyFilterOption(name, selected.contains(name))
            }
    } catch (e: Exception) {
        // Failures are logged and become an empty list instead of being thrown.
        logger.error("[DailyFilter] getPayTypeItems failed", e.message.orEmpty())
        emptyList()
    }
}

private suspend fun loadDailyItems(
    bookId: Long,
    costOrSale: String,
    selected: List<String>,
    logger: Logger
): List<DailyFilterOption> {
    if (bookId <= 0L) return emptyList()
    return try {
        bookItemsService.getItems(bookId, "daily", costOrSale)
            .mapNotNull { item ->
                val name = item.displayName.trim()
                if (name.isBlank()) null else DailyFilterOption(name, selected.contains(name))
            }
    } catch (e: Exception) {
        logger.error("[DailyFilter] getItems $costOrSale failed", e.message.orEmpty())
        emptyList()
    }
}

private suspend fun loadDailyLinkBooks(
    bookId: Long,
    selected: DailyFilterLinkSelections,
    logger: Logger
): List<DailyFilterBookOption> {
    if (bookId <= 0L) return emptyList()
    return try {
        // Runs the book-link lookup on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) { bookService.getBookLinks(bookId) }
            .mapNotNull { item ->
                val name = item.bookName.trim()
                // Entries with a non-positive id or a blank name are dropped. An entry counts as
                // selected if either its name or its id was chosen.
                if (item.bookId <= 0L || name.isBlank()) {
                    null
                } else {
                    DailyFilterBookOption(
                        item.bookId,
                        name,
                        selected.names.contains(name) || selected.bookIds.contains(item.bookId)
                    )
                }
            }
            .distinctBy { it.bookId }
    } catch (e: Exception) {
        logger.error("[DailyFilter] getBookLinks failed", e.message.orEmpty())
        emptyList()
    }
}

private fun buildDailyFilterSections(
    books: List<DailyFilterBookOption>,
    hidePayAccounts: Boolean
): List<DailyFilterSection> {
    return buildList {
        // The Books section appears only when linked books exist. The order of sections here sets
        // the display order.
        if (books.isNotEmpty()) add(DailyFilterSection(DailyFilterSectionKey.Books, "总览账本已同步的账本", "同步账本"))
        add(DailyFilterSection(DailyFilterSectionKey.Appr, "申请报销状态", "报销状态"))
        add(DailyFilterSection(DailyFilterSectionKey.Cost, "支出项目"))
        add(DailyFilterSection(DailyFilterSectionKey.Sale, "收入项目"))
        if (!hidePayAccounts) add(DailyFilterSection(DailyFilterSectionKey.PayAccounts, "收支账户"))
    }
}

private fun buildDailyFilterEntries(
    sections: List<DailyFilterSection>,
    books: List<DailyFilterBookOption>,
    appr: List<DailyFilterOption>,
    cost: List<DailyFilterOption>,
    sale: List<DailyFilterOption>,
    payAccounts: List<DailyFilterOption>
): List<DailyFilterEntry> {
    return buildList {
        sections.forEach { section ->
            add(DailyFilterEntry(DailyFilterEntryType.Header, section))
            val size = when (section.key) {
                DailyFilterSectionKey.Books -> books.size
                DailyFilterSectionKey.Appr -> appr.size
                DailyFilterSectionKey.Cost -> cost.size
                DailyFilterSectionKey.Sale -> sale.size
                DailyFilterSectionKey.PayAccounts -> payAccounts.size
            }
            // Each option entry stores its position in the list passed for its section.
            repeat(size) { index ->
                add(DailyFilterEntry(DailyFilterEntryType.Option, section, index))
            }
        }
    }
}

private fun List<DailyFilterOption>.toggleAll(): List<DailyFilterOption> {
    // If any option is unselected, all become selected; otherwise all are cleared. For example,
    // [on, off] becomes [on, on] and [on, on] becomes [off, off]. An empty list stays empty.
    val selectAll = any { !it.selected }
    return map { it.copy(selected = selectAll) }
}

private fun List<DailyFilterOption>.selectedNames(): List<String> {
    return filter { it.selected }.map { it.name }.filter { it.isNotBlank() }
}

// Approval options are matched by position to the values in dailyApprovalValues.
private fun List<DailyFilterOption>.applyDailyApproval(selected: List<String>): List<DailyFilterOption> {
    return mapIndexed { index, option ->
        val value = dailyApprovalValues.getOrNull(index)
        // Index 0 maps to "1". Options past the third have no matching value and always end up
        // unselected.
        option.copy(selected = value != null && selected.contains(value))
    }
}

private fun Any?.asLinkSelections(): DailyFilterLinkSelections {
    // Linked sets drop duplicates and keep values in the order they were first seen.
    val names = linkedSetOf<String>()
    val bookIds = linkedSetOf<Long>()
    when (this) {
        is JSONArray -> toListValue().forEach { it.collectDailyFilterLink(names, bookIds) }
        is Collection<*> -> forEach { it.collectDailyFilterLink(names, bookIds) }
        is Array<*> -> forEach { it.collectDailyFilterLink(names, bookIds) }
        is String -> {
            val trimmed = trim()
            // A string that looks like an array but fails to parse is kept whole as a single name.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                runCatching {
                    val json = JSONArray(trimmed)
                    json.toListValue().forEach { it.collectDailyFilterLink(names, bookIds) }
                }.onFailure {
                    if (trimmed.isNotBlank()) names.add(trimmed)
                }
            } else if (trimmed.isNotBlank()) {
                names.add(trimmed)
            }
        }
        else -> Unit
    }
    return DailyFilterLinkSelections(names, bookIds)
}

private fun Any?.collectDailyFilterLink(names: MutableSet<String>, bookIds: MutableSet<Long>) {
    // JSONObject.NULL is skipped the same way as a Kotlin null.
    if (this == null || this == JSONObject.NULL) return
    if (this is String) {
        trim().takeIf { it.isNotBlank() }?.let { names.add(it) }
        return
    }
    val map = asMap() ?: return
    map["name"].asString().trim().takeIf { it.isNotBlank() }?.let { names.add(it) }
    // A bookId is kept only when it is positive.
    map["bookId"].asLong().takeIf { it > 0L }?.let { bookIds.add(it) }
}

private fun Map<String, Any?>.unwrapDailyFilterRouteParams(): Map<String, Any?> {
    val nestedParam = this["param"].asMap()
    val nestedData = this["data"].asMap()
    // Keys at the top level take precedence over a nested "param", which takes precedence over
    // "data". If none of them have the keys, the map is returned unchanged.
    return when {
        hasDailyFilterRouteKeys() -> this
        nestedParam != null && nestedParam.hasDailyFilterRouteKeys() -> nestedParam
        nestedData != null && nestedData.hasDailyFilterRouteKeys() -> nestedData
        else -> this
    }
}
