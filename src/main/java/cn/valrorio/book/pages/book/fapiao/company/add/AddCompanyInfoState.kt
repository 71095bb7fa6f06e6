/*
 * Holds immutable form state for adding or editing a company record. String keys let callers read
 * and replace fields by name. Each update through withField returns a new copy. validationMessage
 * checks the required fields, and toEventMap packages the state as a map.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

data class AddCompanyInfoState(
    val id: Long = 0,
    val sName: String = "",
    val sCode: String = "",
    val sTaxno: String = "",
    val sAddress: String = "",
    val sAccount: String = "",
    val sPhone: String = "",
    val swAccount: String = "",
    val swPassword: String = "",
) {
    /**
     * A zero id, the default, marks a new record, and any positive id marks an edit.
     */
    val isEditing: Boolean
        get() = id > 0

    /**
     * An unknown key yields an empty string instead of failing.
     */
    fun textOf(key: String): String = when (key) {
        "sName" -> sName
        "sCode" -> sCode
        "sTaxno" -> sTaxno
        "sAddress" -> sAddress
        "sAccount" -> sAccount
        "sPhone" -> sPhone
        "swAccount" -> swAccount
        "swPassword" -> swPassword
        else -> ""
    }

    /**
     * An unknown key returns this unchanged, so a mistyped key silently drops the edit.
     */
    fun withField(key: String, value: String): AddCompanyInfoState = when (key) {
        "sName" -> copy(sName = value)
        "sCode" -> copy(sCode = value)
        "sTaxno" -> copy(sTaxno = value)
        "sAddress" -> copy(sAddress = value)
        "sAccount" -> copy(sAccount = value)
        "sPhone" -> copy(sPhone = value)
        "swAccount" -> copy(swAccount = value)
        "swPassword" -> copy(swPassword = value)
        else -> this
    }

    /**
     * Checks the fields in fixed order and returns the message for the first blank one; swAccount
     * and swPassword are never checked.
     */
    fun validationMessage(): String = when {
        sName.trim().isBlank() -> "请填写单位"
        sCode.trim().isBlank() -> "请填写统一信用代码"
        sTaxno.trim().isBlank() -> "填写纳税号"
        sAddress.trim().isBlank() -> "请填写住址"
        sAccount.trim().isBlank() -> "请填写银行、账号"
        sPhone.trim().isBlank() -> "请填写电话"
        else -> ""
    }

    /**
     * Uses the same keys as textOf and adds id.
     */
    fun toEventMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "sName" to sName,
        "sCode" to sCode,
        "sTaxno" to sTaxno,
        "sAddress" to sAddress,
        "sAccount" to sAccount,
        "sPhone" to sPhone,
        "swAccount" to swAccount,
        "swPassword" to swPassword,
    )
}
