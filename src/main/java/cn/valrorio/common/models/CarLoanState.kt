/*
 * Holds mutable car-loan inputs as text; only the down-payment percentage and term default to
 * non-empty values, and insurance is a nested object.
 */
package cn.valrorio.common.models

data class CarLoanState(
    var loanPrice: String = "",
    var downPaymentAmount: String = "",
    var downPaymentAmountPer: String = "30%",
    var deadline: String = "3年",
    var annualInterestRate: String = "",
    var isContain: Boolean = false,
    var insuranceAmount: CarLoanInsuranceAmount = CarLoanInsuranceAmount()
)
