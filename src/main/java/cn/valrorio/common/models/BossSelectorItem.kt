/*
 * A name and user id pair that converts itself into a two-entry route map.
 */
package cn.valrorio.common.models

/**
 * Boss 选择项模型
 */
data class BossSelectorItem(
    var name: String = "",
    var userId: Long = 0
) {
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "name" to name,
            "userId" to userId
        )
    }
}
