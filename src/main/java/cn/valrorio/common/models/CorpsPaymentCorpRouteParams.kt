/*
 * Wraps a single integer, level, which defaults to 0 when not given.
 */
package cn.valrorio.common.models

data class CorpsPaymentCorpRouteParams(
    var level: Int = 0
)
