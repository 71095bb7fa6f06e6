/*
 * Shows one shop contact's info page from the host page's data. The shop and contact parsed from
 * that data seed two state holders, and a subscription on the shop state rebuilds the contact
 * whenever the shop changes. Effects load the shop by id, handle loading and login outside the
 * app, refresh on show, and look up the contact's status when the page is not the owner's view.
 * Host events for a saved alias or a role update patch the same states, which the top and form
 * sections both read.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.models.minishopContactAliasSyncState
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ShopManageContactsInfoPage() {
    val logger = rememberLogger("MinishopContactInfoPage")
    val scope = rememberCoroutineScope()
    val rawPageData = useHostPageData()
    val parsedPageData = useMemData {
        // Sets up the title bar as a side effect of parsing, and only when the host data yields
        // title bar data.
        TitleBarPageData.fromHostData(rawPageData)?.let(::initTitleBar)
        parseShopWithContact(rawPageData)
    }

    val title = rawPageData.asMap()?.get("title").asString()
    val initialShop = useMemData { parsedPageData.shop }
    val shopState = useMemState { initialShop }
    val initialContactInfo = useMemData { parsedPageData.contact }
    val contactState = useMemState { initialContactInfo }

    // Status starts at 未注册 and is only replaced by updateContactStatus, which runs only outside
    // the owner's view.
    val status = useMemState { "未注册" }

    // The owner view applies when the contact is the shop's owner, or when the page came with the
    // title 创建商铺.
    val isOwnerView = useMemData { contactInfo(contactState).isOwner || title == "创建商铺" }

    val currentShopData = useMemData { currentShop(shopState) }
    val selfContact = useMemData {
        val current = currentShop(shopState)
        // Only a creator gets a self contact. It is the shop's entry for this user id, or, when
        // the shop has none, a new ContactModel built from the contact state's id, nickname and
        // phone.
        if (current != null && current.isCreator == true) {
            current.getContact(contactInfo(contactState).userId) ?: ContactModel(
                userId = contactInfo(contactState).userId,
                name = contactInfo(contactState).nickname,
                phone = contactInfo(contactState).phone,
            ).toMutableMap()
        } else null
    }
    val shopContact = useMemData {
        currentShop(shopState)?.getContact(contactInfo(contactState).userId)
    }

    // Each shop update rebuilds the contact. A creator gets the same fallback as selfContact, and
    // it is also written to shopContact. Others get the shop's entry, and no shop gives no
    // contact. The role is kept only when the signed-in user is the contact read before this
    // update.
    shopState.subscribe { shopData ->
        val own = userService.runtimeUserId
        val newContact = if (shopData != null && shopData.isCreator) {
            val css = shopData.getContact(contactInfo(contactState).userId) ?: ContactModel(
                contactInfo(contactState).userId,
                contactInfo(contactState).nickname,
                contactInfo(contactState).phone,
            ).toMutableMap()
            shopContact.set(css)
            css
        } else if (shopData != null) {
            shopData.getContact(contactInfo(contactState).userId)
        } else {
            null
        }
        // isOwner compares the new contact's user id with the shop's ownerId.
        contactState.set(
            contactInfo(contactState).copy(
                userId = newContact?.get("userId").asLong(),
                isOwner = newContact?.get("userId").asLong() == shopData?.ownerId,
                nickname = newContact?.get("name").asString(),
                phone = newContact?.get("phone").asString(),
                role = if (own == contactInfo(contactState).userId) shopData?.role.orEmpty() else "",
            )
        )
    }

    val contactsSnapshots = useMemState { emptyList<BookContactsSnapshot>() }
    val bookList = useMemState { emptyList<BookSummary>() }
    // The snapshot whose bookUserId equals the shop owner's id, or null when none match.
    val currentUser = useMemData { contactsSnapshots.value.find { it.bookUserId == shopState.value?.ownerId } }
    val isAdmin = useMemData { false }

    val nickname = useMemData { contactInfo(contactState).nickname }

    LaunchedEffect(Unit) {
        // A missing or non-numeric id skips the load, as does a shop the service does not return.
        // Otherwise the loaded shop goes to shopState and from there through the subscription
        // above.
        rawPageData.getRaw<String>("id")?.toLongOrNull()?.let { id ->
            shopService.getShop(id)?.let { setShop(shopState, it) }
        }
    }
    LaunchedEffect(Unit) {
        if (!api.inApp) {
            delay(Duration(0.1.toDouble()))
            Uni.hideLoading()
        }
    }
    LaunchedEffect(Unit) {
        if (!api.inApp) {
            onError {
                userService.rememberOpenid(api.options?.query)
            }.onFail {
                logger.error("[MinishopContactInfo] login", it)
            }
        }
    }
    // Waits briefly, then refreshes. In the app onShow is also a key, so the effect restarts
    // whenever that value changes.
    LaunchedEffect(Unit, if (api.inApp) onShow else null) {
        delay(Duration(0.05.toDouble()))
        refreshOnShowData(isOwnerView, contactState, bookList, logger, contactsSnapshots)
    }
    // Restarts whenever the shop, the matching snapshot or the view changes.
    LaunchedEffect(shopState.value, currentUser.value, isOwnerView) {
        if (!isOwnerView) {
            updateContactStatus(shopState, currentUser, status, logger)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).bindHostActions(receiver = {
        onReceive("contacts.saved") {
            // A payload that is not a map is read as empty.
            val data = (it as? Map<*, *>) ?: emptyMap<String, Any>()
            scope.launch {
                onError {
                    val targetUserId = data["targetUserId"].asLong()
                    val alias = data["alias"].asString()
                    // Without a positive target id nothing is synced. A blank alias skips only the
                    // local update, and the three syncs still run in this order.
                    if (targetUserId > 0) {
                        if (alias.isNotBlank()) {
                            applyLocalAlias(contactState, alias)
                        }
                        syncAliasPatchState(shopState, targetUserId, alias)
                        syncContactInfoBindingFromServer(targetUserId, alias, shopState)
                        syncAliasToShopCache(shopState, targetUserId, alias)
                    }
                }.onFail {
                    logger.error("[MinishopContactInfo] contacts.saved refresh failed", it)
                }
            }
        }
        onReceive("contacts.role.init") {
            applyRolePayload(contactState,it)
        }
    }
    )) {
        // Both sections get the same state holders, so a change made in one shows in the other.
        ContactInfoTopSection(logger, contactState, isOwnerView, nickname, shopState, initialShop, currentShopData, selfContact, shopContact, status, isAdmin)

        ContactInfoFormSection(nickname, shopState, contactState, isOwnerView, currentShopData, selfContact, status, isAdmin)

        // 底部保存按钮
        ContactInfoBottomSection()
    }
}
