/*
 * Bundles replaceable callbacks for a total-money change; each defaults to a no-op, except the
 * sanitizer and hasItems, which reports false.
 */
package cn.valrorio.book.pages.book.car.sale.components

class SaleAllMoneyChangeContext {
    var sanitizeMoneyInput: (String) -> String = { sanitizeSaleAllMoneyText(it) }
    var setAllMoneyValue: (String) -> Unit = {}
    var setInputFlag: (Boolean) -> Unit = {}
    var setItemIndex: (Int) -> Unit = {}
    var hasItems: () -> Boolean = { false }
    var setFirstItemMoney: (String) -> Unit = {}
    var syncVoucherMoney: (Int) -> Unit = {}
    var syncSaleMoney: () -> Unit = {}
}
