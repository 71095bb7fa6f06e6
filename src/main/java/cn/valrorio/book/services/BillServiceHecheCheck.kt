package cn.valrorio.book.services

internal suspend fun BillService.hecheCheck(expectedBillId: Long): Boolean {
    // Another bill is loaded now; report done so no retry happens
    if (bill.billId != expectedBillId) {
        return true
    }
    // The server result decides whether the retry stops.
    return refreshHecheFromServer(expectedBillId)
}
