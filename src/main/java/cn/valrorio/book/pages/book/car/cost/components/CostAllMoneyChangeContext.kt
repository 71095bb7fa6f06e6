/*
 * Each slot is a mutable lambda with a harmless default, so calls work before a component assigns
 * its real implementation.
 */
package cn.valrorio.book.pages.book.car.cost.components

// 用于保存所有费用组件(CostAllMoney)的外部辅助方法数据(CostAllMoneyChangeContext)，相关组件之间互相联动。
class CostAllMoneyChangeContext {
    var createMoneyByInput: (s: String) -> CostAllMoneyValue = { CostAllMoneyValue() }
    var setAllMoney: (v: CostAllMoneyValue) -> Unit = {}
    var setInputFlag: (f: Boolean) -> Unit = {}
    /**
     * Returns 0 until replaced, even while hasItems still reports false.
     */
    var getItemIndex: () -> Int = { 0 }
    var hasItems: () -> Boolean = { false }
    var setFirstItemMoney: (item: CostAllMoneyValue) -> Unit = {}
    var syncVoucherMoney: (i: Int) -> Unit = {}
    var syncCostMoney: () -> Unit = {}
    var setItemIndex: (i: Int) -> Unit = {}
}
