/*
 * Mutable holder for five untyped, nullable page flags, each null by default.
 */
package cn.valrorio.common.models

data class AuthPageParams(
	var modify: Any? = null,
	var corp: Any? = null,
	var renew: Any? = null,
	var renewPaid: Any? = null,
	var renewFree: Any? = null
)
