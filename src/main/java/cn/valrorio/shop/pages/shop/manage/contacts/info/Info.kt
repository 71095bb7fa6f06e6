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

private const val BOOKS_ROUTE = "pages/shop/manage/contacts/books/books"

private const val ROLE_ROUTE = "pages/shop/manage/contacts/role/role"

private const val USER_INFO_ROUTE = "pages/user/uinfo/uinfo/uinfo"

private val ContactInfoRed = Color(0xFFC40000)

@Composable
fun ShopManageContactsInfoPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageContactsInfoPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val type = remember { mutableStateOf(params["type"].asString()) }
    // The raw "type" param decides this; when it is "未注册" the title reads as not yet registered,
    // whatever the role is.
    val isUnregistered = type.value == "未注册"
    val shop = remember { mutableStateOf(params["shop"] as? Shop) }
    val info = remember { mutableStateOf(parseContactInfo(params["info"])) }
    val books = remember { mutableStateOf<List<BookSummary>>(emptyList()) }
    val bookSnapshots = remember { mutableStateOf<List<BookContactsSnapshot>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val isMarket = shop.value?.market == true
    val shopTypeText = if (isMarket) "市场" else "店铺"
    val currentRole = info.value.roleName
    // Either creator title counts as owner. This hides the role and delete rows and switches the
    // remark-name wording.
    val isShopOwner = currentRole == "店铺创建人" || info.value.roleName == "市场创建人"
    val isManager = info.value.roleName == "管理员"
    val isMarket2 = shop.value?.market == true
    // A userId of 0 or less never matches a book, so the count stays 0 rather than scanning the
    // snapshots.
    val bookCount = if (info.value.userId > 0L) {
        bookSnapshots.value.count { book -> info.value.userId in book.userIds }
    } else {
        0
    }
    val nameDisplay = info.value.name.trim()
    val nicknameDisplay = info.value.nickname.trim()
    var contactName = nameDisplay
    // A remark name that is blank or just repeats the nickname counts as unset. It then shows "无"
    // in grey.
    val isNameEmpty = contactName.isBlank() || contactName == nicknameDisplay
    if (isNameEmpty) {
        contactName = "无"
    }
    val roleLabel = when {
        isUnregistered -> "此成员暂未注册登录"
        // The creator title appears only when the viewer's storeRole is "管理员" and the contact is a
        // creator. Every other registered case leaves the title empty.
        shop.value?.storeRole == "管理员" && isShopOwner -> if (shop.value?.market == true) "市场创建人" else "店铺创建人"
        else -> ""
    }
    // The steps run in order each time params change: load context into type, info and shop, apply
    // any pending role payload, then refresh the books. The isShopOwner passed here is the value
    // from the composition that launched the effect.
    LaunchedEffect(params) {
        ShopManageContactsInfoPageLoadContext(params, type, info, shop)
        ShopManageContactsInfoPageApplyRolePayload(info, EventUtil.consumeSticky("contact-info.role"))
        ShopManageContactsInfoPageRefreshOnShowData(isShopOwner, info, books, logger, bookSnapshots)
    }
    // Keyed on Unit, so this is set up once per entry into composition. Passing the scope lets the
    // helper return its own dispose handler.
    DisposableEffect(Unit) {
        ShopManageContactsInfoPageLambda59Lambda58(info, scope, isShopOwner, books, logger, bookSnapshots, this)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = roleLabel,
            onBack = onBack
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
                .verticalScroll(state = scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val bg = colorResource(id = R.color.color_FFFFFF)
            ProfileCard(
                info = info.value,
                canClearReadBook = isShopOwner,
                isMarket = isMarket2,
                bookCount = bookCount,
                background = bg,
                onClearReadBook = { ShopManageContactsInfoPageLambda74Lambda73Lambda61Lambda60(isShopOwner, onNavigate) },
                onCopyProfile = { ShopManageContactsInfoPageLambda74Lambda73Lambda63Lambda62(info, logger) },
                onOpenBooks = { ShopManageContactsInfoPageLambda74Lambda73Lambda65Lambda64(onNavigate, info) }
            )
            val nameTitle = if (isShopOwner) {
                "我在此${shopTypeText}的备注名"
            } else {
                "在${shopTypeText}里的备注名"
            }
            SettingRow(
                title = nameTitle,
                value = contactName,
                textColor = colorResource(id = if (isNameEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                background = bg,
                modifier = Modifier.padding(top = 7.5.dp),
                border = true,
                arrow = true,
                onClick = { ShopManageContactsInfoPageLambda74Lambda73Lambda67Lambda66(isNameEmpty, contactName, type, scope, loading, shop, info, logger) }
            )
            // Creators cannot have their role changed or be removed, so both rows appear only for
            // other members.
            if (!isShopOwner) {
                SettingRow(
                    title = "修改身份",
                    value = info.value.roleName,
                    textColor = ContactInfoRed,
                    background = bg,
                    modifier = Modifier.padding(top = 7.5.dp),
                    arrow = true,
                    onClick = { ShopManageContactsInfoPageLambda74Lambda73Lambda69Lambda68(isShopOwner, isManager, shopTypeText, type, shop, onNavigate, info, logger) }
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(55.dp)
                        .background(bg)
                        .clickable(enabled = !confirm.value) { ShopManageContactsInfoPageLambda74Lambda73Lambda71Lambda70(isShopOwner, isManager, shopTypeText, shop, logger, info, scope, confirm, onBack) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "删除成员",
                        color = ContactInfoRed,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The empty space at the bottom lets the last row scroll clear of the screen edge.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}
