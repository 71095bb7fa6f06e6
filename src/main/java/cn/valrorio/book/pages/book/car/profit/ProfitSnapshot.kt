/*
 * Groups a profit and cost split into one immutable value, with paired Per and Earnings strings
 * for each role and ProfitMember lists for the detail rows.
 */
package cn.valrorio.book.pages.book.car.profit

/**
 * Being private, it can only be built inside this file; equals and copy cover all twenty-three
 * fields, and amounts stay strings, unparsed.
 */
private data class ProfitSnapshot(
    val showMyProfit: Boolean,
    val profitType: Int,
    val profitName: String,
    val getcarPersonProfitPer: String,
    val getcarPersonProfitEarnings: String,
    val salePersonProfitPer: String,
    val salePersonProfitEarnings: String,
    val profitDetails: List<ProfitMember>,
    val profitStaffPer: String,
    val profitStaffEarnings: String,
    val profitStaffPer2: String,
    val profitStaffEarnings2: String,
    val getcarPersonCostPer: String,
    val getcarPersonCostEarnings: String,
    val salePersonCostPer: String,
    val salePersonCostEarnings: String,
    val costDetails: List<ProfitMember>,
    val costStaffPer: String,
    val costStaffEarnings: String,
    val costStaffPer2: String,
    val costStaffEarnings2: String,
    val moneyDetails: List<ProfitMember>,
    val perMoneyDetails: List<ProfitMember>,
)
