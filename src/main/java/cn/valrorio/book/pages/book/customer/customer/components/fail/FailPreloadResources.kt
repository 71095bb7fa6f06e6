/*
 * Suspends while the customer item resources are preloaded; this list loads nothing of its own.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import android.content.Context

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.preloadCustomerItemResources

suspend fun failPreloadResources(context: Context) {
    preloadCustomerItemResources(context)
}
