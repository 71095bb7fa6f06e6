package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val ROUTE_ROLES_EDIT = "pages/book/manage/contacts/roles/edit/edit"
private val logger = Logger("CarAuthority")

/**
 * Names of every boolean permission flag for a car. The mixed spellings, such as lowercase
 * getcarPerson beside GetcarInfo, are kept exactly as written, because each string is the key it
 * stands for and a changed spelling names a different flag.
 */
private val AUTH_BOOLEAN_FIELDS = listOf(
    "getBasicInfo",
    "modifyBasicInfo", "modifyCarImg", "coreStaffModifyCarImg", "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "coreStaffModifyBasicInfo", "coreStaffGetConditionImg", "coreStaffModifyConditionImg",
    "coreStaffGetCertificatesImg", "coreStaffModifyCertificatesImg", "coreStaffModifyDetection",
    "modifyDetection", "coreStaffGetDetection", "getDetection", "getcarPersonGetDetection",
    "salePersonGetDetection", "getcarPersonModifyDetection", "salePersonModifyDetection",
    "getCondition", "modifyCondition", "getCertificates", "modifyCertificates",
    "onlyAllowStaffCost", "getCost", "modifyCost", "delCost", "onlyAllowCoreStaffCost",
    "onlyAllowGetcarPersonCost", "onlyAllowStaffGetOwnerCost", "onlyAllowCoreStaffGetOwnerCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowStaffGetOwnerSale", "onlyAllowCoreStaffGetOwnerSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowStaffGetGroupCost", "onlyAllowCoreStaffGetGroupCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowStaffGetGroupSale", "onlyAllowCoreStaffGetGroupSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "onlyAllowStaffOwnerCost", "onlyAllowCoreStaffOwnerCost",
    "onlyAllowGetcarPersonOwnerCost", "onlyAllowSalePersonOwnerCost",
    "onlyAllowStaffOwnerSale", "onlyAllowCoreStaffOwnerSale",
    "onlyAllowGetcarPersonOwnerSale", "onlyAllowSalePersonOwnerSale",
    "onlyAllowStaffGroupCost", "onlyAllowCoreStaffGroupCost",
    "onlyAllowGetcarPersonGroupCost", "onlyAllowSalePersonGroupCost",
    "onlyAllowStaffGroupSale", "onlyAllowCoreStaffGroupSale",
    "onlyAllowGetcarPersonGroupSale", "onlyAllowSalePersonGroupSale",
    "onlyAllowSalePersonCost", "onlyAllowCoreStaffGetCost",
    "onlyAllowCoreStaffModifyCost", "onlyAllowGetcarPersonModifyCost",
    "onlyAllowSalePersonModifyCost", "onlyAllowCoreStaffDelCost",
    "onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost",
    "getSaleMoney", "coreStaffGetSaleMoney", "getcarPersonGetSaleMoney", "salePersonGetSaleMoney",
    "onlyAllowStaffSale", "getSale", "modifySale", "delSale",
    "getcarPersonGetCost", "salePersonGetCost", "getcarPersonGetSale", "salePersonGetSale",
    "onlyAllowCoreStaffSale", "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale",
    "onlyAllowCoreStaffGetSale", "onlyAllowCoreStaffModifySale",
    "onlyAllowGetcarPersonModifySale", "onlyAllowSalePersonModifySale",
    "onlyAllowCoreStaffDelSale", "onlyAllowGetcarPersonDelSale", "onlyAllowSalePersonDelSale",
    "allowSalePersonStaffGetStockcar", "allowGetcarPersonStaffGetStockcar",
    "allowCoreStaffGetStockcar", "allowAllStaffGetStockcar",
    "allowSalePersonStaffGetcar", "allowGetcarPersonStaffGetcar",
    "allowCoreStaffGetcar", "allowAllStaffGetcar",
    "getMaintenance", "modifyMaintenance",
    "coreStaffGetMaintenance", "coreStaffModifyMaintenance",
    "getcarPersonModifyBasicInfo", "salePersonModifyBasicInfo",
    "getcarPersonGetCertificatesImg", "getcarPersonModifyCertificatesImg",
    "salePersonGetCertificatesImg", "salePersonModifyCertificatesImg",
    "getcarPersonGetConditionImg", "salePersonGetConditionImg",
    "getcarPersonModifyConditionImg", "salePersonModifyConditionImg",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "getcarPersonGetGetcarInfo", "salePersonGetGetcarInfo", "coreStaffGetGetcarInfo",
    "getGetcarInfo", "getcarPersonModifyGetcarInfo", "salePersonModifyGetcarInfo",
    "coreStaffModifyGetcarInfo", "modifyGetcarInfo", "getcarPersonGetSaleInfo",
    "salePersonGetSaleInfo", "coreStaffGetSaleInfo", "getSaleInfo",
    "getcarPersonModifySaleInfo", "salePersonModifySaleInfo",
    "coreStaffModifySaleInfo", "modifySaleInfo",
    "getcarPersonGetHeche", "salePersonGetHeche", "coreStaffGetHeche", "getHeche",
    "getcarPersonModifyHeche", "salePersonModifyHeche", "coreStaffModifyHeche", "modifyHeche",
    "delCar", "onlyAllowCoreStaffDelCar", "onlyAllowSalePersonDelCar", "onlyAllowGetcarPersonDelCar",
    "modifyPrice", "onlyAllowCoreStaffModifyPrice", "onlyAllowGetcarPersonModifyPrice",
    "onlyAllowSalePersonModifyPrice",
    "modifyPerson", "coreStaffModifyPerson", "getcarPersonModifyPerson", "salePersonModifyPerson",
    "tosold", "onlyAllowCoreStaffTosold", "onlyAllowGetcarPersonTosold", "onlyAllowSalePersonTosold",
    "transferFee"
)

/**
 * Flags named here start out granted. Deleting, tosold, modifyCost, modifySale and most price and
 * person rights are deliberately left out.
 */
private val DEFAULT_TRUE_FIELDS = setOf(
    "getBasicInfo",
    "allowAllStaffGetStockcar", "allowCoreStaffGetStockcar",
    "allowSalePersonStaffGetStockcar", "allowGetcarPersonStaffGetStockcar",
    "allowAllStaffGetcar", "allowCoreStaffGetcar", "allowSalePersonStaffGetcar",
    "allowGetcarPersonStaffGetcar",
    "modifyBasicInfo", "coreStaffModifyBasicInfo", "getcarPersonModifyBasicInfo",
    "salePersonModifyBasicInfo", "modifyCarImg", "coreStaffModifyCarImg",
    "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "getcarPersonGetCertificatesImg", "getcarPersonModifyCertificatesImg",
    "getcarPersonGetConditionImg", "getcarPersonModifyConditionImg",
    "getcarPersonGetGetcarInfo", "getcarPersonModifyGetcarInfo",
    "salePersonGetSaleInfo", "salePersonModifySaleInfo",
    "getDetection", "coreStaffGetDetection",
    "getcarPersonGetDetection", "salePersonGetDetection", "getcarPersonModifyDetection",
    "getSaleMoney", "coreStaffGetSaleMoney",
    "getcarPersonGetSaleMoney", "salePersonGetSaleMoney",
    "getMaintenance", "coreStaffGetMaintenance",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "modifyMaintenance", "coreStaffModifyMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "onlyAllowStaffCost", "onlyAllowCoreStaffCost", "onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost",
    "onlyAllowStaffGetOwnerCost", "onlyAllowCoreStaffGetOwnerCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowStaffGetGroupCost", "onlyAllowCoreStaffGetGroupCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowStaffSale", "onlyAllowCoreStaffSale", "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale",
    "onlyAllowStaffGetOwnerSale", "onlyAllowCoreStaffGetOwnerSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowStaffGetGroupSale", "onlyAllowCoreStaffGetGroupSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "getcarPersonGetHeche", "getcarPersonModifyHeche",
    "onlyAllowGetcarPersonModifyPrice",
    "getcarPersonModifyPerson"
)

// Pairs each role's view field with its modify field for one section.
private fun viewModifyDependencies(
    getField: String,
    modifyField: String,
    suffix: String,
    extra: String? = null
): List<ViewModifyDependency> {
    // The section's general pair comes first, then core staff, getcar person and sale person. For
    // suffix "Detection" the second row is coreStaffGetDetection paired with
    // coreStaffModifyDetection. The role rows take their names from the suffix and not from
    // getField. So "CertificatesImg" yields coreStaffGetCertificatesImg, while the general pair
    // stays getCertificates/modifyCertificates.
    val rows = mutableListOf(
        ViewModifyDependency(getField, modifyField),
        ViewModifyDependency("coreStaffGet$suffix", "coreStaffModify$suffix"),
        ViewModifyDependency("getcarPersonGet$suffix", "getcarPersonModify$suffix"),
        ViewModifyDependency("salePersonGet$suffix", "salePersonModify$suffix")
    )
    // When extra is given, it ties one more view field to the same general modifyField. When it is
    // null, only the four rows above are returned.
    if (extra != null) rows.add(ViewModifyDependency(extra, modifyField))
    return rows
}

/**
 * The price rows are written out by hand because their names break the Get/Modify suffix pattern.
 * Viewing is getSaleMoney, but modifying is modifyPrice or onlyAllow<Role>ModifyPrice, which the
 * helper cannot build. The flattened result holds 4 + 7 × 4 = 32 view/modify pairs.
 */
private val VIEW_MODIFY_DEPENDENCIES = listOf(
    listOf(
        ViewModifyDependency("getSaleMoney", "modifyPrice"),
        ViewModifyDependency("coreStaffGetSaleMoney", "onlyAllowCoreStaffModifyPrice"),
        ViewModifyDependency("getcarPersonGetSaleMoney", "onlyAllowGetcarPersonModifyPrice"),
        ViewModifyDependency("salePersonGetSaleMoney", "onlyAllowSalePersonModifyPrice")
    ),
    viewModifyDependencies("getCertificates", "modifyCertificates", "CertificatesImg"),
    viewModifyDependencies("getCondition", "modifyCondition", "ConditionImg"),
    viewModifyDependencies("getDetection", "modifyDetection", "Detection"),
    viewModifyDependencies("getGetcarInfo", "modifyGetcarInfo", "GetcarInfo"),
    viewModifyDependencies("getSaleInfo", "modifySaleInfo", "SaleInfo"),
    viewModifyDependencies("getMaintenance", "modifyMaintenance", "Maintenance"),
    viewModifyDependencies("getHeche", "modifyHeche", "Heche")
).flatten()

/**
 * There is one row per role per ledger: four roles times cost and sale gives eight rows. Each row
 * lists, in order, the get-owner flag, the owner flag, the get-group flag, the group flag, the get
 * flag and the modify flag. These are spelled out in full because the get and modify names are
 * irregular across roles. Core staff uses onlyAllowCoreStaffGetCost, getcar person uses
 * getcarPersonGetCost, and general staff uses plain getCost and modifyCost.
 */
private val LEDGER_DEPENDENCIES = listOf(
    LedgerDependencyFields("onlyAllowStaffGetOwnerCost", "onlyAllowStaffOwnerCost", "onlyAllowStaffGetGroupCost", "onlyAllowStaffGroupCost", "getCost", "modifyCost"),
    LedgerDependencyFields("onlyAllowCoreStaffGetOwnerCost", "onlyAllowCoreStaffOwnerCost", "onlyAllowCoreStaffGetGroupCost", "onlyAllowCoreStaffGroupCost", "onlyAllowCoreStaffGetCost", "onlyAllowCoreStaffModifyCost"),
    LedgerDependencyFields("onlyAllowGetcarPersonGetOwnerCost", "onlyAllowGetcarPersonOwnerCost", "onlyAllowGetcarPersonGetGroupCost", "onlyAllowGetcarPersonGroupCost", "getcarPersonGetCost", "onlyAllowGetcarPersonModifyCost"),
    LedgerDependencyFields("onlyAllowSalePersonGetOwnerCost", "onlyAllowSalePersonOwnerCost", "onlyAllowSalePersonGetGroupCost", "onlyAllowSalePersonGroupCost", "salePersonGetCost", "onlyAllowSalePersonModifyCost"),
    LedgerDependencyFields("onlyAllowStaffGetOwnerSale", "onlyAllowStaffOwnerSale", "onlyAllowStaffGetGroupSale", "onlyAllowStaffGroupSale", "getSale", "modifySale"),
    LedgerDependencyFields("onlyAllowCoreStaffGetOwnerSale", "onlyAllowCoreStaffOwnerSale", "onlyAllowCoreStaffGetGroupSale", "onlyAllowCoreStaffGroupSale", "onlyAllowCoreStaffGetSale", "onlyAllowCoreStaffModifySale"),
    LedgerDependencyFields("onlyAllowGetcarPersonGetOwnerSale", "onlyAllowGetcarPersonOwnerSale", "onlyAllowGetcarPersonGetGroupSale", "onlyAllowGetcarPersonGroupSale", "getcarPersonGetSale", "onlyAllowGetcarPersonModifySale"),
    LedgerDependencyFields("onlyAllowSalePersonGetOwnerSale", "onlyAllowSalePersonOwnerSale", "onlyAllowSalePersonGetGroupSale", "onlyAllowSalePersonGroupSale", "salePersonGetSale", "onlyAllowSalePersonModifySale")
)

/**
 * This is the route entry for the car authority page. Every default is empty or a no-op, so a
 * caller may pass nothing and back or navigate events are simply dropped.
 */
@Composable
fun Authority(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The arguments are passed through unchanged, so params, onBack and onNavigate keep whatever
    // the caller supplied.
    CashbookCarAuthorityPageBuilder(params = params, onBack = onBack, onNavigate = onNavigate)
}
