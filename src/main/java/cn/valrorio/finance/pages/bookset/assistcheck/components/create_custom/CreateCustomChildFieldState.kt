/*
 * Immutable name, prop and value triple for one custom child field.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom

internal data class CreateCustomChildFieldState(val name: String, val prop: String, val value: String)
