/*
 * Carries a user id, a type and two paging numbers, all defaulting to zero.
 */
package cn.valrorio.common.models

data class ZhiboAuthParams(
    var userId: Long = 0,
    var type: Int = 0,
    var pageNum: Int = 0,
    var pageSize: Int = 0
)
