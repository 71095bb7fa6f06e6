/*
 * Holds one invoice's details as immutable values that default to zero, empty or false, except
 * isTax, which defaults to true.
 */
package cn.valrorio.book.pages.book.fapiao.details

/**
 * As a data class, equals, hashCode and copy() cover every constructor field, raw included, so two
 * items that differ only in their raw maps compare unequal.
 */
data class DetailsFapiaoItem(
    val id: Long = 0L,
    val type: Int = 0,           // 类型
    val iType: String = "",           // 票种
    val iNo: String = "",           // 发票号码
    val iCode: String = "",         // 发票代码
    val controlCode: String = "",     // 校验码
    val invoice: String = "",
    val pdf: String = "",             // pdf 查看路径
    val amount: Double = 0.0,      // 发票金额
    val isTax: Boolean = true,      // 是否含税
    val isInvalid: Boolean = false,   // 是否作废
    val redId: Long = 0L,        // 冲红后红字发票
    val originalId: Long = 0L,        // 作废后原票
    val originalNo: String = "",      // 作废原票号码
    val sName: String = "",           // 卖方信息
    val sCode: String = "",
    val sAddress: String = "",
    val sPhone: String = "",
    val makeName: String = "",        // 开票人
    val makeTime: String = "",        // 开票时间
    val name: String = "",            // 单据名称
    val raw: Map<String, Any> = emptyMap()
)
