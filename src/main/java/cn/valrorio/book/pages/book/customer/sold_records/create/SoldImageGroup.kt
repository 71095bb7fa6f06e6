package cn.valrorio.book.pages.book.customer.sold_records.create

data class SoldImageGroup(
    val first: String = "",
    val list: List<Map<String, Any>> = emptyList()
) {
    fun firstUrl(): String {
        // An explicit first URL wins; otherwise the first list entry's "url" is used as text.
        return first.ifBlank { list.firstOrNull()?.get("url")?.toString().orEmpty() }
    }

    fun toPayload(): Map<String, Any> {
        return mapOf(
            "first" to firstUrl(),
            "list" to list
        )
    }
}
