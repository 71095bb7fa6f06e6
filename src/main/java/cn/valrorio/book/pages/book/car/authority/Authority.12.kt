package cn.valrorio.book.pages.book.car.authority

/** Editable staff: id, name, secret, visible */
data class AuthorityEmployeeState(
    val id: String,
    val name: String,
    val secret: String,
    val visible: Boolean,
)

/** Role bucket with its display name */
data class AuthorityRoleState(
    val numericId: Long = 0,
    val name: String,
    val auth: Map<String, Any> = emptyMap(),
)

/** Preset role names offered in the roles dialog */
val PRESET_AUTHORITY_ROLE_NAMES: List<String> = listOf(
    "登记人",
    "销售人",
    "收车人",
    "能干活的",
    "老员工",
    "新员工",
    "实习生",
)

/** Label for a row visible only to the person in the given role */
fun authLabelPersonOnly(roleLabel: String): String = "当前仅能看到自己（$roleLabel 为个人）"

/** Label for a row mostly governed by this entry; optional suffix wrapped in {{ }} */
fun authLabelMostByThis(roleLabel: String, suffix: String = ""): String {
    // The role label is interpolated into the fixed text.
    val core = "当前能看到多数根据本条（$roleLabel 为个人，总务为全部）"
    // A blank suffix, including one of only whitespace, gives the core text alone. Otherwise the
    // suffix is appended as "{{ suffix }}", with one space inside each brace pair. For example,
    // suffix "x" gives core + "{{ x }}".
    return if (suffix.isBlank()) core else "$core{{ $suffix }}"
}

/** Label for a row visible to the person or the general staff */
fun authLabelPersonOrStaff(roleLabel: String): String = "当前能看到自己或总务（$roleLabel 和总务）"

/**
 * Same pattern as authLabelPersonOrStaff, with the role label interpolated into the parenthetical.
 */
fun authLabelPersonOrAll(roleLabel: String): String = "当前能看到自己或全部（$roleLabel 和总务）"

/**
 * Takes no role label, so the text is the same for every row.
 */
fun authLabelOnlyAllowAll(): String = "当前仅总务可用"

/**
 * In every row of authorityRows, fallback equals the last fieldIds entry. fieldIds holds one entry
 * per role column, and its element type also admits null.
 */
data class AuthorityRowConfig(
    val label: String,
    val fieldIds: List<String?>,
    val fallback: String,
    val note: String? = null,
)

data class AuthorityProfileUi(
    val relateUserName: String?,
)

/** Row registry: per-role fields plus the fallback field of each row; null marks a section break */
private fun authorityRows(firstTitle: String): List<AuthorityRowConfig?> = listOf(
    AuthorityRowConfig(
        firstTitle,
        listOf(
            "allowGetcarPersonStaffGetStockcar",
            "allowSalePersonStaffGetStockcar",
            "allowCoreStaffGetStockcar",
            "allowAllStaffGetStockcar",
        ),
        "allowAllStaffGetStockcar",
    ),
    AuthorityRowConfig(
        "允许在已售里查看此车",
        listOf(
            "allowGetcarPersonStaffGetcar",
            "allowSalePersonStaffGetcar",
            "allowCoreStaffGetcar",
            "allowAllStaffGetcar",
        ),
        "allowAllStaffGetcar",
    ),
    null,
    AuthorityRowConfig(
        "允许把车辆改成已售/改成库存",
        listOf(
            "onlyAllowGetcarPersonTosold",
            "onlyAllowSalePersonTosold",
            "onlyAllowCoreStaffTosold",
            "tosold",
        ),
        "tosold",
    ),
    AuthorityRowConfig(
        "设置\"车辆标价\"",
        listOf(
            "onlyAllowGetcarPersonModifyPrice",
            "onlyAllowSalePersonModifyPrice",
            "onlyAllowCoreStaffModifyPrice",
            "modifyPrice",
        ),
        "modifyPrice",
    ),
    null,
    AuthorityRowConfig(
        "修改\"基础信息\"",
        listOf(
            "getcarPersonModifyBasicInfo",
            "salePersonModifyBasicInfo",
            "coreStaffModifyBasicInfo",
            "modifyBasicInfo",
        ),
        "modifyBasicInfo",
    ),
    AuthorityRowConfig(
        "修改基础信息里的“收车人”和“销售人”",
        listOf(
            "getcarPersonModifyPerson",
            "salePersonModifyPerson",
            "coreStaffModifyPerson",
            "modifyPerson",
        ),
        "modifyPerson",
    ),
    AuthorityRowConfig(
        "修改\"车辆照片\"",
        listOf("getcarPersonModifyCarImg", "salePersonModifyCarImg", "coreStaffModifyCarImg", "modifyCarImg"),
        "modifyCarImg",
    ),
    AuthorityRowConfig(
        "查看\"证件照片\"",
        listOf(
            "getcarPersonGetCertificatesImg",
            "salePersonGetCertificatesImg",
            "coreStaffGetCertificatesImg",
            "getCertificates",
        ),
        "getCertificates",
    ),
    AuthorityRowConfig(
        "修改\"证件照片\"",
        listOf(
            "getcarPersonModifyCertificatesImg",
            "salePersonModifyCertificatesImg",
            "coreStaffModifyCertificatesImg",
            "modifyCertificates",
        ),
        "modifyCertificates",
    ),
    AuthorityRowConfig(
        "查看\"其他照片\"",
        listOf(
            "getcarPersonGetConditionImg",
            "salePersonGetConditionImg",
            "coreStaffGetConditionImg",
            "getCondition",
        ),
        "getCondition",
    ),
    AuthorityRowConfig(
        "修改\"其他照片\"",
        listOf(
            "getcarPersonModifyConditionImg",
            "salePersonModifyConditionImg",
            "coreStaffModifyConditionImg",
            "modifyCondition",
        ),
        "modifyCondition",
    ),
    AuthorityRowConfig(
        "查看\"检测报告\"",
        listOf(
            "getcarPersonGetDetection",
            "salePersonGetDetection",
            "coreStaffGetDetection",
            "getDetection",
        ),
        "getDetection",
    ),
    AuthorityRowConfig(
        "修改\"检测报告\"",
        listOf(
            "getcarPersonModifyDetection",
            "salePersonModifyDetection",
            "coreStaffModifyDetection",
            "modifyDetection",
        ),
        "modifyDetection",
    ),
    null,
    AuthorityRowConfig(
        "查看\"收车客户\"",
        listOf(
            "getcarPersonGetGetcarInfo",
            "salePersonGetGetcarInfo",
            "coreStaffGetGetcarInfo",
            "getGetcarInfo",
        ),
        "getGetcarInfo",
    ),
    AuthorityRowConfig(
        "修改\"收车客户\"",
        listOf(
            "getcarPersonModifyGetcarInfo",
            "salePersonModifyGetcarInfo",
            "coreStaffModifyGetcarInfo",
            "modifyGetcarInfo",
        ),
        "modifyGetcarInfo",
    ),
    AuthorityRowConfig(
        "查看\"销售客户\"",
        listOf(
            "getcarPersonGetSaleInfo",
            "salePersonGetSaleInfo",
            "coreStaffGetSaleInfo",
            "getSaleInfo",
        ),
        "getSaleInfo",
    ),
    AuthorityRowConfig(
        "修改\"销售客户\"",
        listOf(
            "getcarPersonModifySaleInfo",
            "salePersonModifySaleInfo",
            "coreStaffModifySaleInfo",
            "modifySaleInfo",
        ),
        "modifySaleInfo",
    ),
    AuthorityRowConfig(
        "查看出险记录、维保记录、里程记录、电池报告",
        listOf(
            "getcarPersonGetMaintenance",
            "salePersonGetMaintenance",
            "coreStaffGetMaintenance",
            "getMaintenance",
        ),
        "getMaintenance",
    ),
    AuthorityRowConfig(
        "修改出险记录、维保记录、里程记录、电池报告",
        listOf(
            "getcarPersonModifyMaintenance",
            "salePersonModifyMaintenance",
            "coreStaffModifyMaintenance",
            "modifyMaintenance",
        ),
        "modifyMaintenance",
    ),
    null,
    AuthorityRowConfig(
        "允许记成本",
        listOf("onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost", "onlyAllowCoreStaffCost", "onlyAllowStaffCost"),
        "onlyAllowStaffCost",
    ),
    AuthorityRowConfig(
        "允许查看自己记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGetOwnerCost",
            "onlyAllowSalePersonGetOwnerCost",
            "onlyAllowCoreStaffGetOwnerCost",
            "onlyAllowStaffGetOwnerCost",
        ),
        "onlyAllowStaffGetOwnerCost",
    ),
    AuthorityRowConfig(
        "允许修改自己记的成本账单",
        listOf(
            "onlyAllowGetcarPersonOwnerCost",
            "onlyAllowSalePersonOwnerCost",
            "onlyAllowCoreStaffOwnerCost",
            "onlyAllowStaffOwnerCost",
        ),
        "onlyAllowStaffOwnerCost",
    ),
    AuthorityRowConfig(
        "允许查看同组身份其他员工记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGetGroupCost",
            "onlyAllowSalePersonGetGroupCost",
            "onlyAllowCoreStaffGetGroupCost",
            "onlyAllowStaffGetGroupCost",
        ),
        "onlyAllowStaffGetGroupCost",
    ),
    AuthorityRowConfig(
        "允许修改同组身份其他员工记的成本账单",
        listOf(
            "onlyAllowGetcarPersonGroupCost",
            "onlyAllowSalePersonGroupCost",
            "onlyAllowCoreStaffGroupCost",
            "onlyAllowStaffGroupCost",
        ),
        "onlyAllowStaffGroupCost",
    ),
    AuthorityRowConfig(
        "允许查看此车所有成本账单",
        listOf(
            "getcarPersonGetCost",
            "salePersonGetCost",
            "onlyAllowCoreStaffGetCost",
            "getCost",
        ),
        "getCost",
    ),
    AuthorityRowConfig(
        "允许修改此车所有成本账单",
        listOf(
            "onlyAllowGetcarPersonModifyCost",
            "onlyAllowSalePersonModifyCost",
            "onlyAllowCoreStaffModifyCost",
            "modifyCost",
        ),
        "modifyCost",
    ),
    AuthorityRowConfig(
        "允许删除此车成本账单",
        listOf("onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost", "onlyAllowCoreStaffDelCost", "delCost"),
        "delCost",
    ),
    null,
    AuthorityRowConfig(
        "允许记收入",
        listOf("onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale", "onlyAllowCoreStaffSale", "onlyAllowStaffSale"),
        "onlyAllowStaffSale",
    ),
    AuthorityRowConfig(
        "允许查看自己记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGetOwnerSale",
            "onlyAllowSalePersonGetOwnerSale",
            "onlyAllowCoreStaffGetOwnerSale",
            "onlyAllowStaffGetOwnerSale",
        ),
        "onlyAllowStaffGetOwnerSale",
    ),
    AuthorityRowConfig(
        "允许修改自己记的收入账单",
        listOf(
            "onlyAllowGetcarPersonOwnerSale",
            "onlyAllowSalePersonOwnerSale",
            "onlyAllowCoreStaffOwnerSale",
            "onlyAllowStaffOwnerSale",
        ),
        "onlyAllowStaffOwnerSale",
    ),
    AuthorityRowConfig(
        "允许查看同组身份其他员工记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGetGroupSale",
            "onlyAllowSalePersonGetGroupSale",
            "onlyAllowCoreStaffGetGroupSale",
            "onlyAllowStaffGetGroupSale",
        ),
        "onlyAllowStaffGetGroupSale",
    ),
    AuthorityRowConfig(
        "允许修改同组身份其他员工记的收入账单",
        listOf(
            "onlyAllowGetcarPersonGroupSale",
            "onlyAllowSalePersonGroupSale",
            "onlyAllowCoreStaffGroupSale",
            "onlyAllowStaffGroupSale",
        ),
        "onlyAllowStaffGroupSale",
    ),
    AuthorityRowConfig(
        "允许查看此车所有收入账单",
        listOf("getcarPersonGetSale", "salePersonGetSale", "onlyAllowCoreStaffGetSale", "getSale"),
        "getSale",
    ),
    AuthorityRowConfig(
        "允许修改此车所有收入账单",
        listOf(
            "onlyAllowGetcarPersonModifySale",
            "onlyAllowSalePersonModifySale",
            "onlyAllowCoreStaffModifySale",
            "modifySale",
        ),
        "modifySale",
    ),
    AuthorityRowConfig(
        "允许删除此车收入账单",
        listOf(
            "onlyAllowGetcarPersonDelSale",
            "onlyAllowSalePersonDelSale",
            "onlyAllowCoreStaffDelSale",
            "delSale",
        ),
        "delSale",
    ),
    null,
    AuthorityRowConfig(
        "查看\"临时合车\"",
        listOf(
            "getcarPersonGetHeche",
            "salePersonGetHeche",
            "coreStaffGetHeche",
            "getHeche",
        ),
        "getHeche",
    ),
    AuthorityRowConfig(
        "修改\"临时合车\"",
        listOf(
            "getcarPersonModifyHeche",
            "salePersonModifyHeche",
            "coreStaffModifyHeche",
            "modifyHeche",
        ),
        "modifyHeche",
    ),
    null,
    AuthorityRowConfig(
        "允许删除车辆",
        listOf("onlyAllowGetcarPersonDelCar", "onlyAllowSalePersonDelCar", "onlyAllowCoreStaffDelCar", "delCar"),
        "delCar",
    ),
)

/**
 * A flat list of every boolean permission key, holding the same names as the fieldIds in
 * authorityRows. A key used in a row but left out here gets no entry from defaultAuthorityValues
 * or defaultRoleAuth. The key order of both default maps follows this list.
 */
private val AUTH_BOOLEAN_FIELDS = listOf(
    "allowGetcarPersonStaffGetcar", "allowGetcarPersonStaffGetStockcar",
    "allowSalePersonStaffGetcar", "allowSalePersonStaffGetStockcar",
    "allowCoreStaffGetcar", "allowCoreStaffGetStockcar",
    "allowAllStaffGetcar", "allowAllStaffGetStockcar",
    "onlyAllowGetcarPersonTosold", "onlyAllowSalePersonTosold",
    "onlyAllowCoreStaffTosold", "tosold",
    "onlyAllowGetcarPersonModifyPrice", "onlyAllowSalePersonModifyPrice",
    "onlyAllowCoreStaffModifyPrice", "modifyPrice",
    "getcarPersonModifyBasicInfo", "salePersonModifyBasicInfo",
    "coreStaffModifyBasicInfo", "modifyBasicInfo",
    "getcarPersonModifyPerson", "salePersonModifyPerson",
    "coreStaffModifyPerson", "modifyPerson",
    "getcarPersonModifyCarImg", "salePersonModifyCarImg",
    "coreStaffModifyCarImg", "modifyCarImg",
    "getcarPersonGetCertificatesImg", "salePersonGetCertificatesImg",
    "coreStaffGetCertificatesImg", "getCertificates",
    "getcarPersonModifyCertificatesImg", "salePersonModifyCertificatesImg",
    "coreStaffModifyCertificatesImg", "modifyCertificates",
    "getcarPersonGetConditionImg", "salePersonGetConditionImg",
    "coreStaffGetConditionImg", "getCondition",
    "getcarPersonModifyConditionImg", "salePersonModifyConditionImg",
    "coreStaffModifyConditionImg", "modifyCondition",
    "getcarPersonGetDetection", "salePersonGetDetection", "coreStaffGetDetection", "getDetection",
    "getcarPersonModifyDetection", "salePersonModifyDetection",
    "coreStaffModifyDetection", "modifyDetection",
    "getcarPersonGetGetcarInfo", "salePersonGetGetcarInfo",
    "coreStaffGetGetcarInfo", "getGetcarInfo",
    "getcarPersonModifyGetcarInfo", "salePersonModifyGetcarInfo",
    "coreStaffModifyGetcarInfo", "modifyGetcarInfo",
    "getcarPersonGetSaleInfo", "salePersonGetSaleInfo", "coreStaffGetSaleInfo", "getSaleInfo",
    "getcarPersonModifySaleInfo", "salePersonModifySaleInfo", "coreStaffModifySaleInfo", "modifySaleInfo",
    "getcarPersonGetMaintenance", "salePersonGetMaintenance",
    "coreStaffGetMaintenance", "getMaintenance",
    "getcarPersonModifyMaintenance", "salePersonModifyMaintenance",
    "coreStaffModifyMaintenance", "modifyMaintenance",
    "onlyAllowGetcarPersonCost", "onlyAllowSalePersonCost",
    "onlyAllowCoreStaffCost", "onlyAllowStaffCost",
    "onlyAllowGetcarPersonGetOwnerCost", "onlyAllowSalePersonGetOwnerCost",
    "onlyAllowCoreStaffGetOwnerCost", "onlyAllowStaffGetOwnerCost",
    "onlyAllowGetcarPersonOwnerCost", "onlyAllowSalePersonOwnerCost",
    "onlyAllowCoreStaffOwnerCost", "onlyAllowStaffOwnerCost",
    "onlyAllowGetcarPersonGetGroupCost", "onlyAllowSalePersonGetGroupCost",
    "onlyAllowCoreStaffGetGroupCost", "onlyAllowStaffGetGroupCost",
    "onlyAllowGetcarPersonGroupCost", "onlyAllowSalePersonGroupCost",
    "onlyAllowCoreStaffGroupCost", "onlyAllowStaffGroupCost",
    "getcarPersonGetCost", "salePersonGetCost", "onlyAllowCoreStaffGetCost", "getCost",
    "onlyAllowGetcarPersonModifyCost", "onlyAllowSalePersonModifyCost",
    "onlyAllowCoreStaffModifyCost", "modifyCost",
    "onlyAllowGetcarPersonDelCost", "onlyAllowSalePersonDelCost",
    "onlyAllowCoreStaffDelCost", "delCost",
    "onlyAllowGetcarPersonSale", "onlyAllowSalePersonSale", "onlyAllowCoreStaffSale", "onlyAllowStaffSale",
    "onlyAllowGetcarPersonGetOwnerSale", "onlyAllowSalePersonGetOwnerSale",
    "onlyAllowCoreStaffGetOwnerSale", "onlyAllowStaffGetOwnerSale",
    "onlyAllowGetcarPersonOwnerSale", "onlyAllowSalePersonOwnerSale",
    "onlyAllowCoreStaffOwnerSale", "onlyAllowStaffOwnerSale",
    "onlyAllowGetcarPersonGetGroupSale", "onlyAllowSalePersonGetGroupSale",
    "onlyAllowCoreStaffGetGroupSale", "onlyAllowStaffGetGroupSale",
    "onlyAllowGetcarPersonGroupSale", "onlyAllowSalePersonGroupSale",
    "onlyAllowCoreStaffGroupSale", "onlyAllowStaffGroupSale",
    "getcarPersonGetSale", "salePersonGetSale", "onlyAllowCoreStaffGetSale", "getSale",
    "onlyAllowGetcarPersonModifySale", "onlyAllowSalePersonModifySale",
    "onlyAllowCoreStaffModifySale", "modifySale",
    "onlyAllowGetcarPersonDelSale", "onlyAllowSalePersonDelSale",
    "onlyAllowCoreStaffDelSale", "delSale",
    "getcarPersonGetHeche", "salePersonGetHeche", "coreStaffGetHeche", "getHeche",
    "getcarPersonModifyHeche", "salePersonModifyHeche", "coreStaffModifyHeche", "modifyHeche",
    "onlyAllowGetcarPersonDelCar", "onlyAllowSalePersonDelCar",
    "onlyAllowCoreStaffDelCar", "delCar",
)

/**
 * The view-in-stock flag for each of the four role columns of the first row. Only
 * defaultAuthorityValues reads this set.
 */
private val DEFAULT_TRUE_FIELDS = setOf(
    "allowGetcarPersonStaffGetStockcar",
    "allowSalePersonStaffGetStockcar",
    "allowCoreStaffGetStockcar",
    "allowAllStaffGetStockcar",
)

/**
 * Every key in AUTH_BOOLEAN_FIELDS starts false, except the four in DEFAULT_TRUE_FIELDS, which
 * start true. The explicit <String, Any> type arguments make the value type Any, so the Int and
 * String entries below can be added to the same map.
 */
private fun defaultAuthorityValues(): Map<String, Any> =
    AUTH_BOOLEAN_FIELDS.associateWith<String, Any> { it in DEFAULT_TRUE_FIELDS }.toMutableMap().apply {
        // This key and staffRemarks are not in AUTH_BOOLEAN_FIELDS. They are the only entries in
        // this map that are not booleans.
        put("staffSaleMoney", 0)
        put("staffRemarks", "")
    }

/**
 * Every boolean key is false here, including the four that defaultAuthorityValues sets true. There
 * is no staffSaleMoney or staffRemarks entry either.
 */
private fun defaultRoleAuth(): Map<String, Any> = AUTH_BOOLEAN_FIELDS.associateWith { false }

/**
 * The four roles follow the column order of each row's fieldIds: getcarPerson, salePerson,
 * coreStaff, then the all-staff field. Each has numericId 0 and an empty auth map.
 */
private fun defaultRoles(): List<AuthorityRoleState> = listOf(
    AuthorityRoleState(name = "收车人"),
    AuthorityRoleState(name = "销售人"),
    AuthorityRoleState(name = "核心员工"),
    AuthorityRoleState(name = "普通员工"),
)

/**
 * Returns a new map: a copy of base with every patch entry laid over it. On a shared key, the
 * patch value wins. Patch keys not in base are added. Neither input is changed, and an empty patch
 * yields a plain copy of base.
 */
private fun mergeAuthority(base: Map<String, Any>, patch: Map<String, Any>): Map<String, Any> {
    // Copying first keeps base unchanged for the caller.
    val out = base.toMutableMap()
    for ((k, v) in patch) {
        // The "roles" key in a patch never reaches the result. Whatever base already holds under
        // "roles" is kept as is.
        if (k == "roles") {
            continue
        }
        // An existing key keeps its place in the copy's iteration order. A new key is appended at
        // the end.
        out[k] = v
    }
    // The static type is Map, but the object returned is the mutable copy.
    return out
}
