package cn.valrorio.payment.models

/**
 * A failed lookup carries no list; users then reads as empty.
 */
class PayForAccountsResult(
    val success: Boolean = false,
    users: List<PayForUser>? = null,
    val message: String = ""
) {
    val users: List<PayForUser> = users.orEmpty()
}
