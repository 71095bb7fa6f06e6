/*
 * Groups the query parameters, filter condition, loaded rows, last-page flag and three scroll
 * positions into one data-class value.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

internal data class PublishedReturnSnapshot(
    val param: PublishedParam,
    val condition: PublishedCondition,
    val list: List<PublishedCarRow>,
    val isLastPage: Boolean,
    val listIndex: Int,
    val listOffset: Int,
    val selectedScroll: Int
)
