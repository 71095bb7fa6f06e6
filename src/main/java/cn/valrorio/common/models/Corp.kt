/*
 * Wraps a single integer status, which defaults to zero.
 */
package cn.valrorio.common.models

data class Corp(
    var status: Int = 0
)
