/*
 * Suspending entry point that hands the given Context straight to preloadCustomerItemResources and
 * returns once that call finishes.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import android.content.Context

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.preloadCustomerItemResources

suspend fun preloadCustomerItems(context: Context) {
    preloadCustomerItemResources(context)
}
