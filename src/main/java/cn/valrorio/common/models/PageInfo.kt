/*
 * Flags whether a page is the last; defaults to false.
 */
package cn.valrorio.common.models

data class PageInfo(
        var isLastPage: Boolean = false
)
