/*
 * Mutable route parameter holding one string index, empty by default.
 */
package cn.valrorio.common.models

data class AuthProtocolRouteParams(
	var index: String = ""
)
