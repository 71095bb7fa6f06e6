/*
 * Carries one untyped mode value as page parameters, null by default.
 */
package cn.valrorio.common.models

data class UcenterUinfoPhonePageParams(
    var mode: Any? = null
)
