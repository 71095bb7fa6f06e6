/*
 * Shows one contact's details: a header card laid over a background image, with avatar, id or
 * name, role, location and alias, then a scrolling card with phone and email, a user-info row, an
 * optional star row and a contact action modal. The data comes from `pageData`, parsed once into
 * `infoPageContainerInfoValue` and copied into the `info` state by an effect. The
 * "contact-info.role" and "contacts.init" listeners then change `info` through helper functions.
 * Rows read from `info` (name, role, location, id) follow those updates, while alias, phone and
 * email read the parsed page data and keep their first values. Action visibility comes from the
 * shop's admin, employee or creator checks and from `isSelf` and `onlyInfo`, and each click passes
 * its permission flag to a helper.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject
import coil.ImageLoader

/**
 * Wrapper for a contact info payload. A missing info defaults to an empty ContactInfoModel.
 */
@Serializable
data class ContactInfoContainer(
    val info: ContactInfoModel = ContactInfoModel(),
)

/**
 * Only a confirmed modal dials the owner. Cancel does nothing.
 */
private fun shopManageContactsInfoPageOnChangeIdentityOwnerResult(
    state: MutableState<Shop?>,
    logger: Logger,
    it: UniShowModalResult,
) {
    if (it.confirm) {
        shopManageContactsInfoPageCallOwnerPhone(state, logger)
    }
}

/**
 * Same behaviour as the handler above: only confirm dials the owner.
 */
private fun shopManageContactsInfoPageOnChangeIdentityOwnerResult2(
    state: MutableState<Shop?>,
    logger: Logger,
    it: UniShowModalResult,
) {
    if (it.confirm) {
        shopManageContactsInfoPageCallOwnerPhone(state, logger)
    }
}

/**
 * `pageData` may carry `onlyInfo` and an `info` entry. `navigate` is the route used by the editor,
 * book, user-info and change-identity actions, and `onBack` is also given to the delete helper.
 */
@Composable
fun ShopManageContactsInfoPage(
    navigate: (String, Map<String, Any?>) -> Unit,
    navigateReLaunch: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit,
    pageData: Map<String, Any?> = emptyMap(),
    snackbarHostState: SnackbarHostState,
) {
    // The logger is remembered, so one instance is kept across recompositions.
    val logger = remember { Logger("Pages", name = "成员信息") }
    val scope = rememberCoroutineScope()
    // Read on every composition and used only to turn the pixel constants below into dp.
    val density = LocalDensity.current.density

    // Starts null. It is passed to the refresh, change-identity, alias, delete and star code, and
    // all shop-based permissions read it.
    val shop = remember { mutableStateOf<Shop?>(null) }
    // Until the `pageData` effect runs, this holds an empty model, so the name is blank and the
    // role shows "无".
    val info = remember {
        mutableStateOf(ContactInfoModel())
    }
    // This matches only the Boolean true. Any other value, such as the string "true", leaves
    // onlyInfo false.
    val onlyInfo = pageData["onlyInfo"] == true
    // When this cast gives null, the fallback below parses the raw "info" entry instead.
    val infoPageData = pageData as? ContactInfoContainer
    // When pageData carries no info, this falls back to an empty ContactInfoModel.
    // Fields read from it are then defaults, not null.
    val infoPageContainerInfoValue = infoPageData?.info
        ?: pageData["info"]?.let { ContactInfoModel.fromRaw(it) }
        ?: ContactInfoModel()
    // Info-only mode counts as virtual, and virtual always counts as self. So onlyInfo alone
    // enables the self-only actions below.
    val isVirtual = onlyInfo || infoPageContainerInfoValue.role == "virtual"
    // `isSelf` controls the user-info row, the star row and the location tag. A real contact
    // counts only when its `yours` flag is set.
    val isSelf = isVirtual || infoPageContainerInfoValue.yours
    // Shared with the change-identity, alias, delete and refresh helpers.
    val isDeleting = remember { mutableStateOf(false) }

    // Pixel amounts are divided by density to get dp. At density 2 this gives an offset of -13dp
    // and a height cap of 265dp.
    val cardOffset = -26f / density
    // At density 3 the same pixels give about -8.67dp and 176.67dp.
    val maxHeight = 530f / density

    // Every shop-based permission is false until the shop loads, so admin buttons stay hidden
    // until then.
    val canAlias = shop.value?.isAdmin() ?: false
    // The same admin check as `canAlias`, so the identity and alias buttons appear together.
    val canChangeIdentity = shop.value?.isAdmin() ?: false
    // Unlike the other shop checks, this one also admits employees.
    val canAddContact = shop.value?.isAdminOrEmployee() ?: false
    // Starring is limited to self, and never in info-only mode.
    val canAddStar = !onlyInfo && isSelf
    // Deleting needs an admin, while the separate creator flag is passed with it to the delete
    // helper.
    val canDelete = shop.value?.isAdmin() ?: false
    val canDeleteMembers = shop.value?.isCreator() ?: false
    // Makes the user-info row clickable only for the contact themself, or for a virtual contact.
    val canUinfo = isSelf

    // Runs again only when a different pageData arrives. A new pageData replaces info, including
    // any role applied by a "contact-info.role" event.
    LaunchedEffect(pageData) {
        // `fromRaw` receives the container when the cast succeeded, and otherwise the already
        // parsed model. `info` therefore starts from the same data the header's alias, phone and
        // email read.
        info.value = ContactInfoModel.fromRaw(infoPageData ?: infoPageContainerInfoValue)
    }

    // Listen for role updates and contact list refreshes while the page is shown
    DisposableEffect(info.value.userId, isSelf) {
        // Keyed on the user id and `isSelf`, so a change of id disposes the old listeners before
        // new ones are registered.
        val roleId = EventUtil.on("contact-info.role") { payload ->
            shopManageContactsInfoPageApplyRolePayload(info, payload)
        }
        // The payload is ignored. Each event launches one refresh through the helper.
        val contactsInitId = EventUtil.on("contacts.init") {
            // This is launched in the composition scope, so a refresh still running is cancelled
            // when the page leaves composition.
            scope.launch {
                shopManageContactsInfoPageContactsInitId(isVirtual, info, shop, logger, isDeleting)
            }
        }
        // Both listener ids are removed, so events after disposal no longer reach this page's
        // state.
        onDispose {
            EventUtil.off(roleId)
            EventUtil.off(contactsInitId)
        }
    }

    // The status-bar padding keeps the navigation bar below the system status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F7F9))
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // The title prefers the alias and falls back to the name when the alias is empty.
        NavigationBar(
            title = infoPageContainerInfoValue.alias.ifEmpty { infoPageContainerInfoValue.name },
            navigate = navigate,
            onBack = onBack,
            snackbarHostState = _current_snackbar_state.current,
            _end = {
                if (!onlyInfo) {
                    // The role edit icon is hidden in info-only mode.
                    uni.UniImage2(
                        src = ximg_icon_navigation_edit,
                        mode = "",
                        width = 12.dp,
                        height = 12.dp,
                        modifier = Modifier.clickable {
                            // The editor is given the current role as its content, with a
                            // 15-character limit.
                            _navigateToEditor.invoke(
                                "pages/message/editor",
                                mapOf("title" to "头衔", "content" to info.value.role, "limit" to 15),
                                navigate,
                            )
                        },
                    )
                }
            },
        )

        // Children of a `Box` are stacked, so the card declared after the image is drawn over it.
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The header image is fixed at 375 by 160 dp.
            ImageLoader(
                ximg_bg_customers_info,
                width = 375.dp,
                height = 160.dp,
                mode = "",
            )
            // The negative offset pulls the card up over the background image. The height cap
            // keeps it within the header area.
            uni.UniCard(
                modifier = Modifier
                    .offset(y = cardOffset.dp)
                    .heightIn(max = maxHeight.dp),
            ) {
                // The avatar from pageData is used first. info's avatar appears only when that one
                // is empty.
                uni.UniInfo(
                    poster = infoPageContainerInfoValue.avatar.ifEmpty { info.value.avatar },
                    name = info.value.name,
                    size = "medium",
                    position = "left",
                )
                // Virtual contacts show their name here because they have no meaningful user id.
                uni.UniInfo(
                    name = if (isVirtual) info.value.name else "Id:${info.value.userId}",
                    position = "left",
                )
                // An empty role is shown as "无", with the "empty" tag style.
                uni.UniInfo(
                    name = info.value.role.ifEmpty { "无" },
                    position = "left",
                    _prepend = {
                        uni.UniContactTags(role = if (info.value.role.isEmpty()) "empty" else "tag")
                    },
                )
                // The tag is chosen in order virtual, self, other. A virtual contact therefore
                // gets "virtual" even though it also counts as self.
                uni.UniInfo(
                    name = info.value.location.ifEmpty { "未设置" },
                    position = "left",
                    _prepend = {
                        uni.UniContactTags(location = if (isVirtual) "virtual" else if (isSelf) "location" else "copy")
                    },
                    _append = {
                        if (canChangeIdentity) {
                            // Passes the role from the parsed page data, not from `info`, so a
                            // role set by an event is not what the helper receives.
                            uni.UniButton(
                                type = "primary",
                                plain = true,
                                isDeep = true,
                                size = "mini",
                                style = mapOf("height" to "25px", "fontSize" to "11px"),
                                _default = { Text("修改") },
                                onClick = {
                                    shopManageContactsInfoPageOnChangeIdentityClick(
                                        canChangeIdentity,
                                        canAlias,
                                        infoPageContainerInfoValue.role,
                                        info,
                                        shop,
                                        navigate,
                                        isDeleting,
                                        logger,
                                    )
                                },
                            )
                        }
                    },
                )
                // Read from the parsed page data, so this row keeps the alias the page opened
                // with.
                uni.UniInfo(
                    name = if (infoPageContainerInfoValue.alias.isEmpty()) "未设置" else infoPageContainerInfoValue.alias,
                    position = "left",
                    _prepend = {
                        uni.UniContactTags(role = "alias")
                    },
                    _append = {
                        if (canAlias) {
                            // Shown only to admins. The current alias from the page data goes to
                            // the helper along with the scope and shop.
                            uni.UniButton(
                                type = "primary",
                                plain = true,
                                isDeep = true,
                                size = "mini",
                                style = mapOf("height" to "25px", "fontSize" to "11px"),
                                _default = { Text("设置备注") },
                                onClick = {
                                    shopManageContactsInfoPageOnAliasClick(
                                        canAlias,
                                        infoPageContainerInfoValue.alias,
                                        info,
                                        scope,
                                        shop,
                                        isDeleting,
                                        isDeleting,
                                        logger,
                                    )
                                },
                            )
                        }
                    },
                )
            }
        }

        // This card scrolls vertically on its own.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            uni.UniCard {
                // Skipped for virtual contacts, which includes info-only mode.
                if (!isVirtual) {
                    uni._UniCardItem(
                        align = "start",
                        setBorder = true,
                        _default = {
                            Column(
                                modifier = Modifier.padding(8.dp),
                            ) {
                                // Each line is one styled span holding two text nodes: a label and
                                // its value.
                                uni.UniRichText(
                                    nodes = listOf(
                                        mapOf(
                                            "name" to "span",
                                            "attrs" to mapOf(
                                                "style" to "color: #333; font-size: 14px;",
                                            ),
                                            "children" to listOf(
                                                mapOf("type" to "text", "text" to "手机："),
                                                mapOf("type" to "text", "text" to infoPageContainerInfoValue.phone),
                                            ),
                                        ),
                                    ),
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // An empty email shows "未设置". The phone line above has no such
                                // fallback, so an empty phone shows only its label.
                                uni.UniRichText(
                                    nodes = listOf(
                                        mapOf(
                                            "name" to "span",
                                            "attrs" to mapOf(
                                                "style" to "color: #333; font-size: 14px;",
                                            ),
                                            "children" to listOf(
                                                mapOf("type" to "text", "text" to "邮箱："),
                                                mapOf("type" to "text", "text" to infoPageContainerInfoValue.email.ifEmpty { "未设置" }),
                                            ),
                                        ),
                                    ),
                                )
                            }
                        },
                        _end = {
                            if (infoPageContainerInfoValue.phone.isNotEmpty() && infoPageContainerInfoValue.phone != "未设置") {
                                // The QR and call icons appear only for a real phone value. An
                                // empty phone or the placeholder "未设置" hides them.
                                Row {
                                    // The QR image has no click handler. Only the phone image
                                    // below reacts to taps.
                                    uni.UniImage(
                                        src = ximg_signal_button_qrcode,
                                        mode = "",
                                        width = 32.dp,
                                        height = 32.dp,
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    uni.UniImage(
                                        src = ximg_phone_mobile_tanchu,
                                        mode = "",
                                        width = 32.dp,
                                        height = 32.dp,
                                        modifier = Modifier.clickable {
                                            // Dials the phone from the parsed page data, while the
                                            // modal's share action dials `info`'s phone.
                                            shopManageContactsInfoPageCallPhoneNumber(
                                                logger,
                                                infoPageContainerInfoValue.phone,
                                            )
                                        },
                                    )
                                }
                            }
                        },
                    )
                }

                // The arrow is always drawn. Clicks are enabled only by `canUinfo`, and the helper
                // gets that flag as well.
                uni.UniListItem2(
                    showArrow = true,
                    clickable = canUinfo,
                    direction = "row",
                    title = "用户信息",
                    _body = {
                        ImageLoader(
                            ximg_signal_button_more,
                            mode = "",
                            style = mapOf("float" to "right"),
                        )
                    },
                    onClick = {
                        shopManageContactsInfoPageOnUinfoClick(canUinfo, navigate)
                    },
                )

                // Star needs a non-null shop, so the row waits for the shop to load.
                if (canAddStar && shop.value != null) {
                    // The 8dp and 48dp spacers belong to the star row and disappear with it.
                    Spacer(modifier = Modifier.height(8.dp))
                    // `shop.value` was checked non-null in the condition just above. The label
                    // falls back to "该成员" when the name is empty.
                    uni.Star(
                        shop = shop.value!!,
                        user = info.value.toRaw(),
                        text = infoPageContainerInfoValue.name.ifEmpty { "该成员" },
                        offset = 72,
                    )
                    Spacer(modifier = Modifier.height(48.dp))
                }

                // The share action dials the contact's phone. The book and black actions both open
                // the contacts book.
                uni.UniContactModal(
                    canDelete = canDelete,
                    canAddContact = canAddContact,
                    onBook = {
                        shopManageContactsInfoPageToBook(navigate, info)
                    },
                    onShare = {
                        shopManageContactsInfoPageCallPhoneNumber(logger, info.value.phone)
                    },
                    onDelete = {
                        shopManageContactsInfoPageOnDeleteClick(
                            canDelete,
                            canDeleteMembers,
                            (shop.value as? Store)?.let { "小店" } ?: "公司",
                            shop,
                            logger,
                            info,
                            scope,
                            isDeleting,
                            onBack,
                        )
                    },
                    onBlack = {
                        shopManageContactsInfoPageToBook(navigate, info)
                    },
                    onAddContact = {
                        shopManageContactsInfoPageOnChangeIdentityClick(
                            canAddContact,
                            isSelf,
                            infoPageContainerInfoValue.phone,
                            info,
                            shop,
                            navigate,
                            isDeleting,
                            logger,
                        )
                    },
                )

                // Leaves 40dp of space at the end of the scrolling card.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }

}

