package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

/**
 * 客户已售 - 出售页
 *
 * 本文件作为壳存在，页面实现位于 CashbookCustomerSoldRecordsSaleSalePage。
 */
private const val ROUTE_CUSTOM_ITEM = "pages/book/common/custom/items"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val MAX_IMAGE_COUNT = 5

/**
 * Internal, not private, so other files in this module can share the "CustomerSoldSale" tag.
 */
internal val logger = Logger("CustomerSoldSale")

private const val API_GET_FLOWS = "apprflow/getFlows"
private const val API_ADD_SALE = "customer/sold/addSale"
private const val API_HANDLE_APPROVAL = "customer/sold/handleAppr"
private const val API_MODIFY_SALE = "customer/sold/modifySale"
private const val API_DELETE_SALE = "customer/sold/deleteSale"
private const val API_REPEAL_APPROVAL = "customer/sold/repealAppr"
private const val API_GET_APPROVAL_RECORDS = "customer/sold/get/apprRecords"
private const val API_GET_TIMELINE_RECORDS = "customer/sold/get/apprRecords/v2"

@Composable

fun Sale(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Params pass through unchanged; with the defaults the page can render without arguments, and
    // back or navigation then does nothing.
    CashbookCustomerSoldRecordsSaleSalePage(params, onBack = onBack, onNavigate = onNavigate)
}

// 与 Sale() 相同的另一个入口名
@Composable

fun SalePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keep in step with Sale(): both names must render the same page with the same arguments.
    CashbookCustomerSoldRecordsSaleSalePage(params, onBack = onBack, onNavigate = onNavigate)
}
