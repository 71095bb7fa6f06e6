/*
 * Suspending action that warms up customer-list item resources for the held context by delegating
 * to preloadCustomerItemResources, so it must be called from a coroutine.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import android.content.Context

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.preloadCustomerItemResources

// 预加载客户条目所需资源。
internal class SuccessPreloadAction(
    private val context: Context,
) {
    suspend operator fun invoke() {
        preloadCustomerItemResources(context)
    }
}
