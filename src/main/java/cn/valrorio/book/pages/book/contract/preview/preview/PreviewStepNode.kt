/*
 * Pairs a step's name with whether it is marked active.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

data class PreviewStepNode(val name: String, val active: Boolean)
