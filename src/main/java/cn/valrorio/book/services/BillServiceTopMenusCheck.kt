package cn.valrorio.book.services

internal suspend fun BillService.topMenusCheck(expectedBillId: Long, expectedBookId: Long): Boolean {
    // Read once so the comparison below uses a single snapshot.
    val billId = bill.billId
    // Another bill is loaded now, so there is nothing left to sync for this one
    if (billId != expectedBillId) return true
    // Outcome depends on syncing top menus for both ids.
    return syncTopMenusByBookContacts(expectedBillId, expectedBookId)
}
