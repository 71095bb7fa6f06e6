/*
 * Route parameters wrapping one CorpsCorp, made by its no-argument constructor by default.
 */
package cn.valrorio.common.models

data class AuthRouteParams(
	var corp: CorpsCorp = CorpsCorp()
)
