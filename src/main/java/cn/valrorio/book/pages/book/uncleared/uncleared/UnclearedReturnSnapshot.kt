/*
 * Holds, as one immutable value, the selected tab, book, owner, permission flags and member
 * choices.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

/**
 * Each of the two tab states has its own list index and offset pair.
 */
internal data class UnclearedReturnSnapshot(
    val currentTabIndex: Int,
    val bookId: Long,
    val ownerInfo: UnclearedOwnerInfo,
    val canManagePermission: Boolean,
    val hasUnclearedPermission: Boolean,
    val unpaidState: UnclearedTabState,
    val unreceivedState: UnclearedTabState,
    val memberOptions: List<UnclearedContactChoice>,
    val unpaidListIndex: Int,
    val unpaidListOffset: Int,
    val unreceivedListIndex: Int,
    val unreceivedListOffset: Int
)
