/*
 * Payment type plus loan details for a sale, defaulting to full payment with empty fields.
 */
package cn.valrorio.book.pages.book.car.customer.customer

data class SaleTypeState(
    val type: String = "全款销售",
    val money: String = "",
    val downPayment: String = "",
    val monthlyMoney: String = "",
    val loanCompany: String = ""
) {
    // A full-payment sale carries no loan details, so those fields are cleared.
    fun normalized(): SaleTypeState {
        // Any other type value keeps its loan fields unchanged.
        return if (type == "全款销售") copy(money = "", downPayment = "", monthlyMoney = "", loanCompany = "") else this
    }

    /**
     * Does not normalize first; keys mirror the property names.
     */
    fun toRecord(): Map<String, Any> = mapOf(
        "type" to type,
        "money" to money,
        "downPayment" to downPayment,
        "monthlyMoney" to monthlyMoney,
        "loanCompany" to loanCompany
    )
}
