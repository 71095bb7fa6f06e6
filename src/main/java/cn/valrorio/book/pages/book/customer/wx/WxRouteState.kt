/*
 * Immutable route values; every field has a default, so callers may omit any.
 */
package cn.valrorio.book.pages.book.customer.wx

/**
 * Equality and copy() compare and replace all three values.
 */
data class WxRouteState(val wx: String = "", val callbackId: String = "", val type: String = "客户")
