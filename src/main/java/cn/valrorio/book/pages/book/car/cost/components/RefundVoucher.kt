/*
 * Mutable voucher record pairing debit and credit codes with their names, plus amount,
 * attachments, date and ids; every field has a default.
 */
package cn.valrorio.book.pages.book.car.cost.components

/**
 * The amount is kept as a String, the ids bsId and vid start at 0, and send and first start false.
 */
data class RefundVoucher(
    var send: Boolean = false,
    // 借方科目
    var jie: String = "",
    // 借方科目名称
    var jieName: String = "",
    // 贷方科目
    var dai: String = "",
    // 贷方科目名称
    var daiName: String = "",
    var setting: String = "",
    var name: String = "",
    // 金额
    var money: String = "",
    // 附件
    var files: List<FileItem> = listOf(),
    // 制单日期
    var date: String = "",
    var bsId: Long = 0,
    // 单据编号
    var vid: Long = 0,
    var first: Boolean = false,
    // 账套名称
    var bookset: String = "",
)
