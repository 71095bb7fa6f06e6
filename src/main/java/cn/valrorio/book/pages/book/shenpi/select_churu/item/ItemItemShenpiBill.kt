/*
 * Carries the display strings for one bill item, and every field defaults to an empty string.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

data class ItemItemShenpiBill(
    val firstImg: String = "",           // 车辆图片
    val carSystem: String = "",          // 车辆型号
    val firstLicenceDate: String = "",   // 首次上牌日期
    val vehicleMileage: String = "",     // 行驶里程
    val carMotor: String = ""            // 发动机
)
