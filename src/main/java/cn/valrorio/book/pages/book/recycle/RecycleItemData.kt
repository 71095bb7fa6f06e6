package cn.valrorio.book.pages.book.recycle

/**
 * Every field has a default (zero ids, empty strings, false, null money), so an instance can be
 * built with no arguments and absent values read as empty rather than null. Only money is
 * nullable; check it before reading.
 */
data class RecycleItemData(
    val recycleId: Long = 0L,
    val billType: String = "",
    val createTime: String = "",
    val canDelete: Boolean = false,
    val deleteOr: String = "",
    val deleteTime: String = "",
    val firstLicenceDate: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val vehicleMileage: String = "",
    val carColor: String = "",
    val bookName: String = "",
    val money: RecycleMoneyInfo? = null,
    val moneyText: String = "",
    val imgUrl: String = "",
    val billName: String = "",
    val itemName: String = "",
    val bookkeeper: String = "",
    val date: String = "",
    val saleStatus: String = "",
    val deleteBookName: String = "",
    val bookId: Long = 0L,
    val bsId: Long = 0L,
    val price: String = "",
    val storeId: Long = 0L,
    val storePortrait: String = "",
    val storeName: String = "",
    val storeNumber: String = "",
    val nickname: String = "",
    val phone: String = "",
    val customerSource: String = "",
    val followPerson: String = "",
    val account: String = ""
)
