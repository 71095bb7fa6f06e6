package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.getHttpManager

/**
 * 提交投资账单
 * @param userId Long 用户id
 * @param bookId Long 账本id
 * @param bill InvestmentBill 账单对象
 * @param isCreate MutableState<Boolean> 是否是创建账单
 * @param account MutableState<InvestmentAccount> 选中的账户
 */
suspend fun postInvestmentBill(
    userId: Long,
    bookId: Long,
    bill: InvestmentBill,
    isCreate: MutableState<Boolean>,
    account: MutableState<InvestmentAccount>,
): Map<String, Any?> {
    // 修改的流水和创建的流水使用不同的请求地址
    val url = if (isCreate.value) "v3/bill/account/invest/add" else "v3/bill/account/invest/upt"
    // The same body goes to both endpoints. The money has trailing dots trimmed, so an unfinished
    // input like "12." is sent as "12". The account sends only its id, and a default account sends
    // 0.
    return getHttpManager().post(
        url, mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "account" to account.value.id,
            "billId" to bill.billId,
            "saleStatus" to bill.saleStatus,
            "itemName" to bill.itemName,
            "money" to bill.money.trimEnd('.'),
            "bookkeeper" to bill.bookkeeper.toRouteMap(),
            "date" to bill.date,
            "remarks" to bill.remarks,
            "imgList" to bill.imgList,
        )
    )
}
