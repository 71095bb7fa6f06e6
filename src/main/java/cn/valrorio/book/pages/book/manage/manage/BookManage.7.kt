package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.models.Book

private fun MutableState<Float>.readFloat(): Float = value
private fun MutableState<Float>.writeFloat(f: Float) { value = f }

@Composable
internal fun ColumnScope.bookNameAndContactSection(
    book: Book,
    onEditName: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
    dividerColor: Color,
    contactColor: Color,
    route: String,
    onContacts: () -> Unit,
) {
    // Only "管理员", "合伙人" or a book with managerRole set can rename the book. The divider sits
    // inside this branch, so no stray divider is drawn above the contact row when the name row is
    // hidden.
    if (book.bookRole == "管理员" || book.bookRole == "合伙人" || book.managerRole) {
        SettingRow("修改账本名称", book.bookName, onClick = onEditName, primaryColor = primaryColor, secondaryColor = secondaryColor)
        DividerLine(dividerColor)
    }
    ContactRow(
        book,
        contactColor,
        primaryColor,
        secondaryColor,
        route == "pages/book/manage/contacts/contacts/contacts",
        onContacts,
    )
}

@Composable
internal fun ColumnScope.linksSection(
    route: String,
    onLinks: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    SettingRow("总账关联账本", selected = route == "pages/book/manage/links/links", onClick = onLinks, primaryColor = primaryColor, secondaryColor = secondaryColor)
}

@Composable
internal fun ColumnScope.closeAccountSection(
    route: String,
    onCloseAccount: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    SettingRow("封账", selected = route == "pages/book/manage/close_acct/record/record", onClick = onCloseAccount, primaryColor = primaryColor, secondaryColor = secondaryColor)
}

@Composable
internal fun ColumnScope.permissionMenuSection(
    book: Book,
    onPermissions: () -> Unit,
    onCarAuthority: () -> Unit,
    onCustomerPermissions: () -> Unit,
    onTipPermissions: () -> Unit,
    dividerColor: Color,
    route: String,
    primaryColor: Color,
    secondaryColor: Color,
) {
    // Only the permission entries allowed for the current book role are shown
    val rows = mutableListOf<ManageMenuRow>()
    if (book.bookRole == "管理员" || book.managerRole) {
        rows += ManageMenuRow("账本成员权限", "pages/book/manage/permission/permission/permission", onPermissions)
    }
    // A "合伙人" sees this entry only when carAuthority also reads as true. "管理员" and managerRole
    // always see it.
    if (book.bookRole == "管理员" || book.managerRole || (book.bookRole == "合伙人" && book.carAuthority.asBoolean())) {
        rows += ManageMenuRow("新上架车辆的默认员工权限", "pages/book/car/authority/authority", onCarAuthority)
    }
    if (book.bookRole == "管理员" || book.managerRole) {
        rows += ManageMenuRow("管理客户权限", "pages/book/customer/permission/permission", onCustomerPermissions)
    }
    // This is the only entry every "合伙人" gets without a further flag.
    if (book.bookRole == "管理员" || book.managerRole || book.bookRole == "合伙人") {
        rows += ManageMenuRow("车辆年检保险到期等提醒权限", "pages/book/manage/permission/tip/tip", onTipPermissions)
    }
    // Dividers go between visible rows only. There is none before the first row, and an empty list
    // draws nothing.
    rows.forEachIndexed { index, item ->
        if (index > 0) DividerLine(dividerColor)
        SettingRow(item.title, selected = route == item.route, onClick = item.onClick, primaryColor = primaryColor, secondaryColor = secondaryColor)
    }
}

@Composable
internal fun ColumnScope.autoBookSection(
    enabled: Boolean,
    enabledColor: Color,
    disabledColor: Color,
    route: String,
    onAutoBook: () -> Unit,
    textColor: Color,
) {
    // When disabled, the subtitle is empty and the row uses disabledColor with normal weight. When
    // enabled, it shows "已开启" in bold with enabledColor.
    SettingRow(
        title = "新上架车辆自动记账",
        subtitle = if (enabled) "已开启" else "",
        tint = if (enabled) enabledColor else disabledColor,
        size = 15f,
        weight = if (enabled) FontWeight.Bold else FontWeight.Normal,
        selected = route == "pages/book/manage/autobook/autobook/autobook",
        onClick = onAutoBook,
        primaryColor = textColor,
        secondaryColor = disabledColor,
    )
}

@Composable
internal fun ColumnScope.boardSection(
    route: String,
    onBoard: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    SettingRow("发布账本公告", selected = route == "pages/book/manage/board/board", onClick = onBoard, primaryColor = primaryColor, secondaryColor = secondaryColor)
}

@Composable
internal fun ColumnScope.bookSetSyncSection(
    book: Book,
    primaryColor: Color,
    secondaryColor: Color,
    route: String,
    onLinkBookset: () -> Unit,
    dividerColor: Color,
    onSyncShop: () -> Unit,
) {
    LinkBooksetRow(
        book.bookset,
        primaryColor,
        secondaryColor,
        route == "pages/book/manage/linkbookset/linkbookset",
        onLinkBookset,
    )
    // This divider is unconditional because both rows are always shown.
    DividerLine(dividerColor)
    SettingRow("账本同步店铺", selected = route == "pages/book/manage/sync_shop/sync_shop", onClick = onSyncShop, primaryColor = primaryColor, secondaryColor = secondaryColor)
}

@Composable
internal fun ColumnScope.exportSection(
    route: String,
    onExport: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    SettingRow("导出账单", selected = route == "pages/book/manage/export/export/export", onClick = onExport, primaryColor = primaryColor, secondaryColor = secondaryColor)
}

@Composable
internal fun ColumnScope.transferSection(
    route: String,
    onTransfer: () -> Unit,
    primaryColor: Color,
    secondaryColor: Color,
) {
    SettingRow("转让账本创建人身份", selected = route == "pages/book/manage/transfer/transfer", onClick = onTransfer, primaryColor = primaryColor, secondaryColor = secondaryColor)
}
