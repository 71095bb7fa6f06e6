/*
 * Mutable status record: two boolean flags default to false, status to empty.
 */
package cn.valrorio.common.models

data class AuthStatus(
	var esign: Boolean = false,
	var fadada: Boolean = false,
	var status: String = ""
)
