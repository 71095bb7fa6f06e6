package cn.valrorio.finance.pages.bookset.checkout.components.step2

// 凭证分录数据
data class Step2VoucherJourData(
    val summary: String = "",
    val jie: String = ""
)
