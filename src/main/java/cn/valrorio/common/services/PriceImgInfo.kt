/*
 * Pairs an untyped image URL value with a class name string.
 */
package cn.valrorio.common.services

data class PriceImgInfo(
	val url: Any,
	val className: String
)
