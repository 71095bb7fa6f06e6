/*
 * Suspends while passing the shops state and logger unchanged to refreshShopContacts.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

internal suspend fun refreshEventId(
    shops: MutableState<List<Shop>>,
    logger: Logger,
) {
    refreshShopContacts(shops, logger)
}
