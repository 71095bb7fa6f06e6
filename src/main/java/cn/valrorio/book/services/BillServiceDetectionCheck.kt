package cn.valrorio.book.services

internal suspend fun BillService.detectionCheck(expectedBillId: Long): Boolean {
    // Another bill is loaded now; report done so no retry happens
    if (bill.billId != expectedBillId) {
        return true
    }
    val report = getDetectionReport(expectedBillId)
    // A missing report returns false, which makes the retry loop try again.
    return report != null
}
