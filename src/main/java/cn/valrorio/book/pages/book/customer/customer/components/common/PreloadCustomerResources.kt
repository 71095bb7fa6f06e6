/*
 * Delegates customer item resource preloading to preloadCustomerItemResources, passing the context
 * through.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import android.content.Context
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.preloadCustomerItemResources

/** 预加载客户条目所需资源。 */
internal suspend fun preloadCustomerResources(context: Context) {
    preloadCustomerItemResources(context)
}
