/*
 * Holds the editable state of one invoice form as an immutable value, checks it for required
 * fields and flattens it into a key map for saving or routing. validationMessage returns the first
 * problem it finds or an empty string, and callers treat the empty result as valid. The type value
 * decides, through isVehicleInvoice, whether car fields or goods rows are checked and whether
 * goods rows are sent. normalizeGoods keeps at least one goods row available for editing.
 */
package cn.valrorio.book.pages.book.fapiao.edit

/**
 * Defaults describe a blank form: ids are zero, strings are empty, isTax is true, makeType is "01"
 * and goods holds one default row.
 */
internal data class EditFapiaoData(
    val id: Long = 0,
    val type: Int = 0,
    val iType: String = "",
    val iNo: String = "",
    val iCode: String = "",
    val machineNo: String = "",
    val controlCode: String = "",
    val checkCode: String = "",
    val isTax: Boolean = true,
    val comment: String = "",
    val bName: String = "",
    val bTaxno: String = "",
    val bIdcard: String = "",
    val bAddress: String = "",
    val bPhone: String = "",
    val bEmail: String = "",
    val bBank: String = "",
    val bUrl: String = "",
    val sid: Long = 0,
    val sName: String = "",
    val sCode: String = "",
    val sTaxno: String = "",
    val sAddress: String = "",
    val sAccount: String = "",
    val sPhone: String = "",
    val carId: String = "",
    val carPrice: String = "",
    val carNum: String = "",
    val vin: String = "",
    val regNum: String = "",
    val brandModel: String = "",
    val carType: String = "",
    val carOffice: String = "",
    val carUrl: String = "",
    val makeId: Long = 0,
    val makeName: String = "",
    val makeTime: String = "",
    val makeType: String = "01",
    val originalId: Long = 0,
    val originalCode: String = "",
    val originalNo: String = "",
    val goods: List<FapiaoGoods> = listOf(FapiaoGoods()),
    val price: String = "",
    val taxPrice: String = "",
    val upperPrice: String = "",
    val lowerPrice: String = "",
    val brandId: String = "",
    val seriesId: String = "",
) {
    /**
     * True only for type 0 or 1. Every other value, including negatives, takes the goods path in
     * both validation and saving.
     */
    val isVehicleInvoice: Boolean
        get() = type == 0 || type == 1

    /**
     * The two labels swap for type 0: buyerPrefix gives 卖 and sellerPrefix gives 买, while every
     * other type gets the reverse.
     */
    val buyerPrefix: String
        get() = if (type == 0) "卖" else "买"

    val sellerPrefix: String
        get() = if (type == 0) "买" else "卖"

    /**
     * Returns the same instance when goods already has rows. Otherwise it returns a copy with one
     * default row, so an empty list never reaches the goods editor.
     */
    fun normalizeGoods(): EditFapiaoData = if (goods.isEmpty()) copy(goods = listOf(FapiaoGoods())) else this

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message comes back at
     * a time.
     */
    fun validationMessage(): String {
        if (bName.trim().isBlank()) return "请填写单位名称或个人姓名"
        if (bIdcard.trim().isBlank()) return "请填写代码/身份证号码"
        // Only these two iType codes also require the address, phone and bank fields.
        if (iType == "004" || iType == "028") {
            if (bAddress.trim().isBlank()) return "请填写住址"
            if (bPhone.trim().isBlank()) return "请填写电话"
            if (bBank.trim().isBlank()) return "请填写开户行及账号"
        }
        // Vehicle invoices check only car fields and skip goods entirely. Other types check each
        // goods row, so an empty goods list passes with no row checks.
        if (isVehicleInvoice) {
            if (makeType.trim().isBlank()) return "请选择开票方类型"
            if (carPrice.trim().isBlank()) return "请填写开票金额"
            if (carNum.trim().isBlank()) return "请填写车牌号"
            if (vin.trim().isBlank()) return "请填写车架号"
            if (regNum.trim().isBlank()) return "请填写登记证号"
            if (brandModel.trim().isBlank()) return "请填写厂牌型号"
            if (carType.trim().isBlank()) return "请填写车辆类型"
            if (carOffice.trim().isBlank()) return "请填写车管所名称"
        } else {
            // The return inside forEachIndexed leaves validationMessage itself, not just the
            // lambda. The row number is 1-based, so the third item reports row 3.
            goods.forEachIndexed { index, item ->
                val row = index + 1
                if (item.goodsCode.trim().isBlank()) return "请选择第${row}行货物或应税劳务服务名称"
                if (item.goodsPrice.trim().isBlank()) return "请填写第${row}行开票金额"
                if (item.raxRate.trim().isBlank()) return "请填写第${row}行税率"
            }
        }
        return ""
    }

    /**
     * linkedMapOf keeps the keys in insertion order. Vehicle invoices always send an empty goods
     * list, even when rows exist.
     */
    fun toSaveMap(userId: Long, bookId: Long, billId: Long): Map<String, Any?> = linkedMapOf(
        "userId" to userId,
        "bookId" to bookId,
        "billId" to billId,
        "id" to id,
        "type" to type,
        "iType" to iType,
        "iNo" to iNo,
        "iCode" to iCode,
        "machineNo" to machineNo,
        "controlCode" to controlCode,
        "checkCode" to checkCode,
        "isTax" to isTax,
        "comment" to comment,
        "bName" to bName,
        "bTaxno" to bTaxno,
        "bIdcard" to bIdcard,
        "bAddress" to bAddress,
        "bPhone" to bPhone,
        "bEmail" to bEmail,
        "bBank" to bBank,
        "bUrl" to bUrl,
        "sid" to sid,
        "sName" to sName,
        "sCode" to sCode,
        "sTaxno" to sTaxno,
        "sAddress" to sAddress,
        "sAccount" to sAccount,
        "sPhone" to sPhone,
        "carId" to carId,
        "carPrice" to carPrice,
        "carNum" to carNum,
        "vin" to vin,
        "regNum" to regNum,
        "brandModel" to brandModel,
        "carType" to carType,
        "carOffice" to carOffice,
        "carUrl" to carUrl,
        "makeId" to makeId,
        "makeName" to makeName,
        "makeTime" to makeTime,
        "makeType" to makeType,
        "originalId" to originalId,
        "originalCode" to originalCode,
        "originalNo" to originalNo,
        "goods" to if (isVehicleInvoice) emptyList<Map<String, Any?>>() else goods.map { it.toPayloadMap() },
        "price" to price,
        "taxPrice" to taxPrice,
        "upperPrice" to upperPrice,
        "lowerPrice" to lowerPrice,
        "brandId" to brandId,
        "seriesId" to seriesId,
    )

    /**
     * Reuses the save layout with userId, bookId and billId all set to 0, so route consumers
     * receive the same keys as the save payload.
     */
    fun toRouteMap(): Map<String, Any?> = toSaveMap(0, 0, 0)
}
