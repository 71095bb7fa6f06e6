/*
 * Reads name and value from the raw map under keys chosen by a SearchSelectorKeyConfig.
 */
package cn.valrorio.book.pages.book.common.search_selector

/**
 * 搜索选择器对象列表项。
 *
 * 保留原始字段 `raw`，名称和值按 [SearchSelectorKeyConfig] 指定的字段读取。
 */
data class SearchSelectorObjectItem(
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * A missing key passes null to asString.
     */
    fun name(keyConfig: SearchSelectorKeyConfig): String = asString(raw[keyConfig.name])

    fun value(keyConfig: SearchSelectorKeyConfig): String = asString(raw[keyConfig.value])

}
