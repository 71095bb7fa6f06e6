/*
 * Two flags that default to true in the primary constructor and also pass true to asBool when read
 * from a map.
 */
package cn.valrorio.payment.models

data class DyAuthConfig(
    val dyAdd: Boolean = true,
    val dyBuy: Boolean = true
) {
    constructor(data: Map<String, Any?>) : this(
        dyAdd = data["dyAdd"].asBool(true),
        dyBuy = data["dyBuy"].asBool(true)
    )
}
