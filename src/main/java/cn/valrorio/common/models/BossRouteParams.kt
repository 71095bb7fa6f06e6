/*
 * Boss selector route arguments, kept in one object and flattened into a string-keyed map.
 */
package cn.valrorio.common.models

/**
 * Boss 选择器路由入参
 */
data class BossRouteParams(
    var title: String = "",
    var event: String = "",
    var item: BossSelectorItem = BossSelectorItem(),
    var bookId: Long = 0,
    var isCustom: Boolean = false
) {
    /**
     * The item becomes a nested map, so each value is a string, number, boolean or map.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "title" to title,
            "event" to event,
            "item" to item.toRouteMap(),
            "bookId" to bookId,
            "isCustom" to isCustom
        )
    }
}
