package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private const val SELECTOR_ROUTE = "pages/book/common/selector/selector"

/**
 * Each customer setting has a get and a set endpoint that differ only in that segment; the
 * approver has only a set endpoint.
 */
private const val API_SAME_PHONE_GET = "accountBook/get/customer/samephone/status"
private const val API_SAME_PHONE_SET = "accountBook/set/customer/samephone/status"
private const val API_AUTO_BACK_GET = "accountBook/get/customer/autoBackToCom/status"
private const val API_AUTO_BACK_SET = "accountBook/set/customer/autoBackToCom/status"
private const val API_SET_APPROVER = "accountBook/set/customer/approver"

private const val STORAGE_APPROVER_TARGET_ID = "customer_permission_approver_target_id"

private val LeftColumnWidth = 90.dp
private val MemberColumnWidth = 72.5.dp
private val HeaderHeight = 70.dp
private val NormalRowHeight = 55.dp
private val LargeRowHeight = 70.dp
/**
 * Row heights are fixed rather than measured from the text, so a label with more hard line breaks,
 * or one with a note under it, needs a taller height, as rows 5 and 7 use.
 */
private val ExtraLargeRowHeight = 90.dp

// Rows of the permission table, top to bottom.
private val CustomerPermissionRows = listOf(
    CustomerPermissionRow("1", "成员身份", NormalRowHeight, CustomerPermissionRowType.Role),
    CustomerPermissionRow("2", "成员的主管", LargeRowHeight, CustomerPermissionRowType.Approver),
    CustomerPermissionRow("3", "管理自己团\n队成员跟进\n的客户", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.MyCustomer),
    CustomerPermissionRow("4", "管理账本内\n所有客户", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Customer),
    CustomerPermissionRow("5", "允许搜索到\n其他成员跟\n进的客户", ExtraLargeRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Search, "(无法点进客\n户里查看客户\n详情)"),
    CustomerPermissionRow("6", "删除客户时\n需要通过主\n管审批", NormalRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Delete),
    CustomerPermissionRow("7", "改成战败流\n失客户时需\n要填写流失\n原因并且需\n要通过主管\n审批", ExtraLargeRowHeight, CustomerPermissionRowType.Toggle, CustomerPermissionKey.Fail)
)

private const val ROLE_ADMIN = "管理员"

@Composable
fun Permission(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Both entry composables forward their arguments unchanged to the same page, so either one
    // shows the same screen.
    CashbookCustomerPermissionPermissionPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CustomerPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerPermissionPermissionPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
