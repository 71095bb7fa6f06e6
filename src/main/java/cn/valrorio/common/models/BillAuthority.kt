package cn.valrorio.common.models

/**
 * A bill's authority settings for staff (billAuthority of the bill detail). Every grant defaults
 * to false, so staff see nothing until granted.
 */
data class BillAuthority(
    var roles: List<Any?> = emptyList(),
    var authorityTip: String = "",
    var modifyBasicInfo: Boolean = false,
    var staffSaleMoney: Double = 0.0,
    var getHeche: Boolean = false,
    var coreStaffGetHeche: Boolean = false,
    var getcarPersonGetHeche: Boolean = false,
    var salePersonGetHeche: Boolean = false,
    var getSale: Boolean = false,
    var onlyAllowCoreStaffGetSale: Boolean = false,
    var getcarPersonGetSale: Boolean = false,
    var salePersonGetSale: Boolean = false,
    var getSaleMoney: Boolean = false,
    var coreStaffGetSaleMoney: Boolean = false,
    var getcarPersonGetSaleMoney: Boolean = false,
    var salePersonGetSaleMoney: Boolean = false,
    var onlyAllowStaffSale: Boolean = false,
    var onlyAllowCoreStaffSale: Boolean = false,
    var onlyAllowGetcarPersonSale: Boolean = false,
    var onlyAllowSalePersonSale: Boolean = false,
    var getMaintenance: Boolean = false,
    var coreStaffGetMaintenance: Boolean = false,
    var getcarPersonGetMaintenance: Boolean = false,
    var salePersonGetMaintenance: Boolean = false,
)
