/*
 * Holds one cost record with its payer, line items, receipts, approval and refund markers, as a
 * mutable data class whose equality, copy and toString come from these properties.
 */
package cn.valrorio.book.pages.book.car.cost.components

/**
 * Every property has a default, so Kotlin also emits a no-argument constructor. Only updated may
 * be null, and each default nested object is built fresh for every instance.
 */
data class RefundCost(
    var costId: Long = 0,
    var ownerId: String = "",
    var owner: String = "",
    var name: String = "",
    // 分项
    var itemId: Long = 0,
    // 总费用
    var allMoney: RefundNameValue = RefundNameValue(),
    // 支付状态
    var payStatus: String = "",
    // 付款信息
    var payer: RefundPayer = RefundPayer(),
    // 付款时间
    var payDate: String = "",
    // 账目清单
    var items: List<RefundCostItem> = emptyList(),
    // 备注
    var remarks: String = "",
    // 相关票据
    var imgList: List<String> = emptyList(),
    // 是否退单
    var refund: Long = 0,
    // 退单标记
    var refundId: Long = 0,
    // 审批信息
    var approval: RefundApproval = RefundApproval(),
    // 上一次审批结果
    var lastApproval: String = "",
    var isOffChildItem: Boolean = false,
    // 添加时间
    var createTime: String = "",
    // 修改记录
    var updated: RefundUpdatedInfo? = null,
)
