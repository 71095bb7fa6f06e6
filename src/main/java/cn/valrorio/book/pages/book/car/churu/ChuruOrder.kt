/*
 * Holds one inbound or outbound vehicle application as an immutable data class, where type 0 means
 * inbound and any other value is treated as outbound by title(). Most vehicle and date fields are
 * plain strings that default to empty, and the four people involved are nested ChuruPerson values.
 * toApiMap flattens the order into a string-keyed map for submission, with each person turned into
 * a nested map by its own toApiMap. Because the class is a data class, edits are made by copying
 * with changed fields rather than by mutating.
 */
package cn.valrorio.book.pages.book.car.churu

/**
 * 入库/出库申请单。
 */
data class ChuruOrder(
    val id: Long = 0,
    /** 0=入库 1=出库 */
    val type: Int = 0,
    val billId: Long = 0,
    val bookId: Long = 0,

    val carVIN: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val carBrandId: Long = 0,
    val carSeriesId: Long = 0,
    val carId: Long = 0,
    val carInfoType: String = "",
    val carType: String = "",
    val billType: String = "",
    val getcarPrice: String = "",
    val carPrice: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val licenseNumber: String = "",
    val vehicleMileage: String = "",
    val carColor: String = "",

    val getCarDate: String = "",
    val getcarPerson: ChuruPerson = ChuruPerson(),

    val saleDate: String = "",
    val salePerson: ChuruPerson = ChuruPerson(),

    val person: ChuruPerson = ChuruPerson(),
    val applier: ChuruPerson = ChuruPerson(),

    val date: String = "",
    val carport: String = "",
    val newCarport: String = "",
    val reason: String = "销售",
    val contractNumber: String = "",
    val remarks: String = "",

    val apprStatus: String = "",
    val flowId: Long = 0,
    val flowName: String = "",

    val recheck: Boolean = false,
    val recheckStep: Int = 0,
    val apprReason: String = "",
    val imgs: List<String> = emptyList(),

    val records: List<Map<String, Any?>> = emptyList(),
) {
    /** 标题随 type 切换 */
    fun title(): String = if (type == 0) "入库申请单" else "出库申请单"

    /**
     * Each key matches its property name, with two exceptions. The imgs entry takes the imgUrls
     * argument instead of the stored imgs list, so a caller must pass the final image references;
     * for example, with imgs = ["a"] and imgUrls = ["u1"], the map holds "imgs" to ["u1"]. The
     * records list is left out of the map entirely.
     */
    fun toApiMap(imgUrls: List<String>): Map<String, Any> = mapOf(
        "id" to id,
        "type" to type,
        "billId" to billId,
        "bookId" to bookId,
        "carVIN" to carVIN,
        "carSystem" to carSystem,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "carBrandId" to carBrandId,
        "carSeriesId" to carSeriesId,
        "carId" to carId,
        "carInfoType" to carInfoType,
        "carType" to carType,
        "billType" to billType,
        "getcarPrice" to getcarPrice,
        "carPrice" to carPrice,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "licenseNumber" to licenseNumber,
        "vehicleMileage" to vehicleMileage,
        "carColor" to carColor,
        "getCarDate" to getCarDate,
        "getcarPerson" to getcarPerson.toApiMap(),
        "saleDate" to saleDate,
        "salePerson" to salePerson.toApiMap(),
        "person" to person.toApiMap(),
        "applier" to applier.toApiMap(),
        "date" to date,
        "carport" to carport,
        "newCarport" to newCarport,
        "reason" to reason,
        "contractNumber" to contractNumber,
        "remarks" to remarks,
        "apprStatus" to apprStatus,
        "flowId" to flowId,
        "flowName" to flowName,
        "recheck" to recheck,
        "recheckStep" to recheckStep,
        "apprReason" to apprReason,
        "imgs" to imgUrls,
    )
}
