package cn.valrorio.book.pages.book.car.churu

/**
 * Every property has a default, so the class can be built with no arguments and any subset of
 * fields given by name. Being private, it is visible only inside this file. Dates, seat count,
 * price and mileage are kept as strings, so nothing here checks their format. Each default person
 * and authority object is created separately per instance.
 */
data class ChuruBillLite(
  val billId: Long = 0L,
  val bookId: Long = 0L,
  val billType: String = "",
  val carVIN: String = "",// 车架号
  val carSystem: String = "",// 汽车制造国
  val carMotor: String = "",// 发动机号
  val carGearbox: String = "",// 变速箱号
  val carBrandId: Long = 0L,// 品牌ID
  val carSeriesId: Long = 0L,// 车系ID
  val carId: Long = 0L,// 车型ID
  val carInfoType: String = "",// 日系车/欧系车
  val carType: String = "",// 车辆类型  轿车/SUV/麻包
  val truckType: String = "",// 箱车类型
  val firstLicenceDate: String = "",// 初次上牌日期
  val departureDate: String = "",// 离厂日期
  val seatCount: String = "",// 座位数
  val headerPrice: String = "",
  val licenseNumber: String = "",// 车牌号
  val vehicleMileage: String = "",// 车辆里程
  val carColor: String = "",// 汽车颜色
  val getCarDate: String = "",// 入库日期
  val saleDate: String = "",// 进货日期
  val exitDate: String = "",// 出库日期
  val carport: String = "",// 车位号
  val closed: Boolean = false,
  // 车辆员工信息
  // 入库人员
  val getcarPersonId: Long = 0L,// 入库收车人id
  val salePersonId: Long = 0L,// 业务员id
  val getcarPersonInfo: ChuruPerson = ChuruPerson(),// 入库收车人
  val salePersonInfo: ChuruPerson = ChuruPerson(),// 业务员
  val exitPersonInfo: ChuruPerson = ChuruPerson(),// 出库人员
  // 合同涉及
  val saleList: List<ChuruMoneyItem> = emptyList(),// 金额信息
  // 花费情况
  val costList: List<ChuruMoneyItem> = emptyList(),// 车辆花销清单
  val billAuthority: ChuruBillAuthority = ChuruBillAuthority()
)
