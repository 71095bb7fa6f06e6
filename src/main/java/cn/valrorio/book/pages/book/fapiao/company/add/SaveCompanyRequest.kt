/*
 * Bundles a user id, a book id and the company info for saving, and toMap flattens them into one
 * string-keyed map.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

data class SaveCompanyRequest(
    val userId: Long,
    val bookId: Long,
    val info: AddCompanyInfoState,
) {
    /**
     * Keys copy the info field names, and "id" is info.id, separate from userId and bookId.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "id" to info.id,
        "sName" to info.sName,
        "sCode" to info.sCode,
        "sTaxno" to info.sTaxno,
        "sAddress" to info.sAddress,
        "sAccount" to info.sAccount,
        "sPhone" to info.sPhone,
        "swAccount" to info.swAccount,
        "swPassword" to info.swPassword,
    )
}
