/*
 * Immutable contacts page state; by default it has book 0, no ids and scene CarMaintain.
 */
package cn.valrorio.discover.pages.discover.books.contacts

internal data class ContactsPageState(
    val bookId: Long = 0L,
    val excludeIds: Set<Long> = emptySet(),
    val selectedIds: Set<Long> = emptySet(),
    val scene: ShareScene = ShareScene.CarMaintain,
)
