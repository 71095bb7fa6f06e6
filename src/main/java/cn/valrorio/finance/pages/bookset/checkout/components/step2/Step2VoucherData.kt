package cn.valrorio.finance.pages.bookset.checkout.components.step2

// 凭证列表项数据
data class Step2VoucherData(
    val id: Long = 0,
    val date: String = "",
    val type: String = "",
    val num: String = "",
    val linkId: Long = 0,
    val isAppr: Boolean = false,
    val waitAppr: Boolean = false,
    val checkout: Boolean = false,
    val jours: List<Step2VoucherJourData> = emptyList()
)
