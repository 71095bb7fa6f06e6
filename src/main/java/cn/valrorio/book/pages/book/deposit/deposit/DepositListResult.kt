package cn.valrorio.book.pages.book.deposit.deposit

private data class DepositListResult(
    val status: Int = -1,
    val msg: String = "",
    val list: List<DepositOrderItem> = emptyList(),
    val isLastPage: Boolean = true,
)
