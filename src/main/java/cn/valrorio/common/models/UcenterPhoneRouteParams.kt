/*
 * Mutable holder for a single mode string that can be reassigned after construction.
 */
package cn.valrorio.common.models

data class UcenterPhoneRouteParams(var mode: String = "")
