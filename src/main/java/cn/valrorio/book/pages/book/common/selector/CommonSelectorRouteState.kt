/*
 * Carries the member selector page's route options, such as title, event, book id, multi-select,
 * id lists, current id and a realname flag.
 */
package cn.valrorio.book.pages.book.common.selector

data class CommonSelectorRouteState(
    val title: String = "\u9009\u62e9\u6210\u5458",
    val event: String = "",
    val bookId: Long = 0L,
    val multi: Boolean = false,
    val isCustom: Boolean = true,
    val noStaff: Boolean = false,
    val inList: List<Long> = emptyList(),
    val itemList: List<Long> = emptyList(),
    val currentId: Long = 0L,
    val customName: String = "",
    val realname: Boolean = false,
    val history: List<String> = emptyList(),
)
