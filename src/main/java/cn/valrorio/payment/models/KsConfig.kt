package cn.valrorio.payment.models

data class KsConfig(
    val ksBuy: Boolean = true
) {
    /**
     * A missing flag falls back to true, so buying stays enabled unless the map turns it off.
     */
    constructor(data: Map<String, Any?>) : this(
        ksBuy = data["ksBuy"].asBool(true)
    )
}
