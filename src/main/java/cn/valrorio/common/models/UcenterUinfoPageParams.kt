/*
 * Carries one untyped onlyInfo value as page parameters.
 */
package cn.valrorio.common.models

data class UcenterUinfoPageParams(
    var onlyInfo: Any? = null
)
