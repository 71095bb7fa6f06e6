/*
 * Holds paging state as the single flag isLastPage, which is false by default.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal data class FapiaoPageInfo(
    val isLastPage: Boolean = false,
)
