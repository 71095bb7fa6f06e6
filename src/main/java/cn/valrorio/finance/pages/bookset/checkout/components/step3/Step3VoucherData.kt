package cn.valrorio.finance.pages.bookset.checkout.components.step3

/**
 * 凭证数据
 */
data class Step3VoucherData(
    /**
     * 凭证id
     */
    val id: Long = 0,
    /**
     * 日期
     */
    val date: String = "",

    /**
     * 凭证类型
     */
    val type: String = "",

    /**
     * 凭证编号
     */
    val num: String = "",

    /**
     * 关联id
     */
    val linkId: Long = 0,

    /**
     * 是否已审核
     */
    val isAppr: Boolean = false,

    /**
     * 是否需要审核
     */
    val waitAppr: Boolean = false,

    /**
     *  每条凭证的检测结果
     */
    val checkout: Boolean = false,

    /**
     * 分录数据
     */
    val jours: List<Step3VoucherJourData> = emptyList(),
)
