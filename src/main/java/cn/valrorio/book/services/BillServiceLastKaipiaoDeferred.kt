package cn.valrorio.book.services

internal suspend fun BillService.lastKaipiaoDeferred(
    userId: Long,
    bookId: Long,
    maxAttempts: Int
): AuxiliaryDataResult {
    // Only a used private car needs the last invoice data
    if (bill.carType != "私家车" || bill.billType != "二手车") {
        // Other bill kinds count as success and send no request.
        return AuxiliaryDataResult(success = true)
    }
    val data = mapOf("userId" to userId, "bookId" to bookId)
    return requestAuxiliaryDataWithRetry("accountBook/get/lastKaipiao", data, maxAttempts)
}
