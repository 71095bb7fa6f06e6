/*
 * Wraps one mutable Int, level, defaulting to zero, in a data class.
 */
package cn.valrorio.common.models

data class BindPaymentCorpRouteParams(
    var level: Int = 0
)
