/*
 * Defaults give a hidden instance with empty name and text.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

data class PreviewReasonInfo(val show: Boolean = false, val name: String = "", val text: String = "")
