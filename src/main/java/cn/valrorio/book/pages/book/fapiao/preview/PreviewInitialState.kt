/*
 * Bundles book, bill and fapiao info with an isEcar flag, each defaulting to empty values or
 * false.
 */
package cn.valrorio.book.pages.book.fapiao.preview

internal data class PreviewInitialState(
    val book: PreviewBookInfo = PreviewBookInfo(),
    val bill: PreviewBillInfo = PreviewBillInfo(),
    val fapiao: PreviewFapiaoInfo = PreviewFapiaoInfo(),
    val isEcar: Boolean = false
)
