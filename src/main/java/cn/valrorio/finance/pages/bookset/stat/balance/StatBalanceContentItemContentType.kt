package cn.valrorio.finance.pages.bookset.stat.balance

import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

class StatBalanceContentItemContentType(
    private val items: List<BalanceItemData>,
) : (Int) -> Any? {
    // All items share the same (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Read only to throw on an out-of-range index.
        items[index]
        return null
    }
}
