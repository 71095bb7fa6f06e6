/*
 * Pairs a userId with a bookId, both Long and defaulting to zero.
 */
package cn.valrorio.common.models

data class GetContractCountParams (
    var userId: Long = 0,
    var bookId: Long = 0,
)
