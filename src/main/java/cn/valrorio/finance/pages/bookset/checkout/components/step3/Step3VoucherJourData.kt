package cn.valrorio.finance.pages.bookset.checkout.components.step3

/**
 * 凭证下分录数据
 */
data class Step3VoucherJourData(
    /**
     * 摘要
     */
    val summary: String = "",

    /**
     * 借方
     */
    val jie: String = ""
)
