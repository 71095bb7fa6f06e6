/*
 * A stateless singleton, so one instance serves every caller.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 默认值：对任何列表项都返回 null
object Step3ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
