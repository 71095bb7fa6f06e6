/*
 * Holds car loan form inputs as strings and derives display amounts from them: months from the
 * year term, down payment plus optional insurance, price minus down payment, and a rounded annuity
 * monthly payment.
 */
package cn.valrorio.discover.pages.discover.car_loan

import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.common.models.CarLoanMoneyDisplay
import kotlin.math.pow
import kotlin.math.roundToInt

internal data class CarLoanUiState(
    val loanPrice: String = "",
    val downPaymentAmount: String = "",
    val downPaymentAmountPer: String = "30%",
    val deadline: String = "3年",
    val annualInterestRate: String = "",
    val isContain: Boolean = false,
    val insuranceAmount: CarLoanInsuranceAmount = CarLoanInsuranceAmount()
) {
    val deadlineData: Int
        get() = (deadline.replace("年", "").toIntOrNull() ?: 0) * 12

    val downPayment: CarLoanMoneyDisplay
        get() {
            if (loanPrice.isBlank()) {
                return moneyDisplay("0", 0.0)
            }
            // Insurance counts only when isContain is set, and loanAmount subtracts just the
            // entered down payment, not insurance.
            val insurance = if (isContain) insuranceAmount.value else 0.0
            if (downPaymentAmount.isBlank()) {
                return moneyDisplay(formatAmount(insurance), insurance)
            }
            val value = downPaymentAmount.toSafeDouble() + insurance
            return moneyDisplay(formatAmount(value), value)
        }

    val loanAmount: CarLoanMoneyDisplay
        get() {
            if (loanPrice.isBlank()) {
                return moneyDisplay("0", 0.0)
            }
            val total = loanPrice.toSafeDouble()
            val down = downPaymentAmount.toSafeDouble()
            // Price 100000 with down payment 30000 gives 70000; a down payment above the price
            // makes this negative.
            val loan = total - down
            return moneyDisplay(formatAmount(loan), loan)
        }

    // Equal monthly instalment (annuity); a non-positive rate splits the loan evenly.
    val monthlyPayment: CarLoanMoneyDisplay
        get() {
            if (loanPrice.isBlank() || annualInterestRate.isBlank()) {
                return moneyDisplay("0", 0.0)
            }
            val loan = loanAmount.value
            val months = deadlineData
            // A zero or negative loan, or a term that parses to 0 months, shows 0.
            if (loan <= 0.0 || months <= 0) {
                return moneyDisplay("0", 0.0)
            }
            val monthlyRate = annualInterestRate.toSafeDouble() / 100.0 / 12.0
            val result = if (monthlyRate <= 0.0) {
                loan / months
            } else {
                val growth = (1.0 + monthlyRate).pow(months.toDouble())
                // 70000 over 36 months at 6% gives monthly rate 0.005 and growth ≈1.1967, so
                // ≈2129.6, rounded to 2130.
                loan * (monthlyRate * growth / (growth - 1.0))
            }
            // A non-finite result, such as an overflow from pow, falls back to 0.
            val rounded = if (result.isFinite()) result.roundToInt().toDouble() else 0.0
            return moneyDisplay(formatAmount(rounded), rounded)
        }
}
