/*
 * Bundles a save flag, a bookset ID, book IDs and an event name.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

internal data class LinkBookRouteData(
    val isSave: Boolean = false,
    val bsId: Long = 0L,
    val bookIds: List<Long> = emptyList(),
    val eventName: String = ""
)
