/*
 * Holds user ids as strings and exposes them under a single map key.
 */
package cn.valrorio.common.models

/**
 * Boss 用户信息查询请求参数模型
 */
data class BossUserQueryParams(
    var userIds: List<String> = emptyList()
) {
    fun toMap(): Map<String, Any> {
        return mapOf("userIds" to userIds)
    }
}
