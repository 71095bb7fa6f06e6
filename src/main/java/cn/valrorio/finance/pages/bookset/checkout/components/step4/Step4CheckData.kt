package cn.valrorio.finance.pages.bookset.checkout.components.step4

/**
 * 检测项
 */
data class Step4CheckData(
    /**
     * 检测审核
     */
    val appr: Boolean = false,

    /**
     * 编号检测
     */
    val num: Boolean = false
)
