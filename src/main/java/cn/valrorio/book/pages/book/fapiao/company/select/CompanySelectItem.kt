/*
 * One selectable company entry, whose payload gives back the kept raw map or else rebuilds a map
 * from the typed fields.
 */
package cn.valrorio.book.pages.book.fapiao.company.select

data class CompanySelectItem(
    val id: Long = 0,
    val sName: String = "",
    val sCode: String = "",
    val sTaxno: String = "",
    val sAddress: String = "",
    val sAccount: String = "",
    val sPhone: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun payload(): Map<String, Any?> =
        if (raw.isEmpty()) {
            // With no raw map, the rebuilt map has none of the swAccount, swPassword, userId or
            // bookId keys.
            mapOf(
                "id" to id,
                "sName" to sName,
                "sCode" to sCode,
                "sTaxno" to sTaxno,
                "sAddress" to sAddress,
                "sAccount" to sAccount,
                "sPhone" to sPhone,
            )
        } else {
            // A non-empty raw map wins, so field changes made through copy do not show in the
            // payload.
            raw
        }
}
