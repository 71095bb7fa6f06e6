package cn.valrorio.common.pages.common.webpage

/**
 * uri wins over url when both are given; a non-blank pdf turns the page into a voucher viewer with
 * a share button.
 */
internal data class CommonWebPageParams(
    val uri: String = "",
    val url: String = "",
    val title: String = "",
    val pdf: String = "",
    val pdfTitle: String = "",
    val pdfContent: String = ""
)
