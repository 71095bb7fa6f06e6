/*
 * Draws one row of a lazy shop list. Each call takes the entry at the given index as a Shop and
 * works out whether it is selected against the shared info state. It then passes a remembered
 * click handler, the stored colours and the icon modifier to ShopRow. The handler hands the scope,
 * the info state, the navigation callback and the shop to onStoreClick.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal class ShopItemContent {
    private val items: List<Any?>
    private val textColor: Long
    private val subTextColor: Long
    private val dividerColor: Long
    private val avatarBg: Long
    private val roleIconSize: Modifier
    private val coroutineScope: CoroutineScope
    private val onNavigate: (String, Map<String, Any?>) -> Unit
    private val info: MutableState<ShopsContactInfo>

    constructor(
        items: List<Any?>,
        textColor: Long,
        subTextColor: Long,
        dividerColor: Long,
        avatarBg: Long,
        roleIconSize: Modifier,
        coroutineScope: CoroutineScope,
        onNavigate: (String, Map<String, Any?>) -> Unit,
        info: MutableState<ShopsContactInfo>,
    ) {
        this.items = items
        this.textColor = textColor
        this.subTextColor = subTextColor
        this.dividerColor = dividerColor
        this.avatarBg = avatarBg
        this.roleIconSize = roleIconSize
        this.coroutineScope = coroutineScope
        this.onNavigate = onNavigate
        this.info = info
    }

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every index passed in must hold a Shop. Any other entry throws ClassCastException, and
        // an index out of range throws IndexOutOfBoundsException.
        val shop = items.get(index) as Shop
        val selected = isIn(info, shop)
        // Keyed on scope, callback and shop, so the handler is rebuilt only when one of them
        // changes. Info is the same state object each time, so it is not a key.
        val onClick = remember(coroutineScope, onNavigate, shop) {
            fun() {
                onStoreClick(coroutineScope, info, onNavigate, shop)
            }
        }
        ShopRow(
            shop = shop,
            selected = selected,
            textColor = textColor,
            subTextColor = subTextColor,
            dividerColor = dividerColor,
            avatarBg = avatarBg,
            roleIconSize = roleIconSize,
            onClick = onClick,
        )
    }
}
