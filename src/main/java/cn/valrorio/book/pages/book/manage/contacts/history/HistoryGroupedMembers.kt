/*
 * Groups history members into three role lists and reports whether all of them are empty.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

internal data class HistoryGroupedMembers(
    val partnerList: List<HistoryMemberState> = emptyList(),
    val coreStaffList: List<HistoryMemberState> = emptyList(),
    val staffList: List<HistoryMemberState> = emptyList(),
) {
    /**
     * True only when all three lists are empty, so one member in any list makes it false.
     */
    val noData: Boolean
        get() = partnerList.isEmpty() && coreStaffList.isEmpty() && staffList.isEmpty()
}
