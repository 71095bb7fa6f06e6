/*
 * Mutable contract status with two boolean flags, which can be filled from a map-like value.
 */
package cn.valrorio.common.models

data class IdentityContract(
    var status: String = "",
    var esign: Boolean = false,
    var fadada: Boolean = false
) {
    /**
     * If asMap gives null, every default is kept; otherwise each field is read with its current
     * value as the fallback.
     */
    constructor(data: Any?) : this() {
        asMap(data)?.let {
            status = asString(it["status"], status)
            esign = asBoolean(it["esign"], esign)
            fadada = asBoolean(it["fadada"], fadada)
        }
    }
}
