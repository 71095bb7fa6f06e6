/*
 * A function that ignores its argument and always returns null.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

/**
 * 默认的content type函数：对任意item都返回null。
 */
internal object PermissionItemKeyDefault: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
