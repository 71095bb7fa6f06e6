/*
 * Lambda that takes any single argument and always returns null.
 */
package cn.valrorio.common.components

private val SmoothPagedListNoOp = { _: Any -> null }
