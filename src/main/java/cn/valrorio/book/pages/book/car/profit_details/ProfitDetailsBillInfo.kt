package cn.valrorio.book.pages.book.car.profit_details

/**
 * 账目信息（详情）
 */
data class ProfitDetailsBillInfo(
    val billId: Long = 0,
    /**
     * 首图
     */
    val carImageFirst: String = "",
    /**
     * 车系信息
     */
    val carSystem: String = "",
    /**
     * 账目交易类型
     */
    val billType: String = "",
    /**
     * 上牌日期
     */
    val firstLicenceDate: String = "",
    /**
     * 出厂日期
     */
    val departureDate: String = "",
    /**
     * 公里数
     */
    val vehicleMileage: String = "",
    /**
     * 车辆类型
     */
    val carType: String = "",
    /**
     * 发动机
     */
    val carMotor: String = "",
    /**
     * 变速箱
     */
    val carGearbox: String = "",
    /**
     * 收车人信息
     */
    val getcarPersonInfo: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(),
    /**
     * 销售人信息
     */
    val salePersonInfo: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(),
    /**
     * 收车日期
     */
    val getCarDate: String = "",
    /**
     * 营销状态
     */
    val saleStatus: String = "",
    /**
     * 销售完成的时间
     */
    val saleDate: String = "",
    /**
     * 销售员名字
     */
    val salePerson: String = "",
    /**
     * 销售方式
     */
    val saleType: SaleTypeInfo = SaleTypeInfo(),
    /**
     * 销售设置
     */
    val profitSetting: ProfitSettingInfo = ProfitSettingInfo(),
    /**
     * 销售
     */
    val allSale: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 成本
     */
    val allCost: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 个人业绩
     */
    val allYeji: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 盈利
     */
    val yingli: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 利润
     */
    val lirun: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 底价
     */
    val dijia: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    /**
     * 员工价格
     */
    val staffPrice: Double = 0.0,
    /**
     * 合车利润
     */
    val hecheProfit: Double = 0.0,
    /**
     * 其它费用里是否承担全部销售费
     */
    val staffAllSale: Boolean = false,
    /**
     * 收车人ID
     */
    val getcarPersonId: Long = 0L,
    /**
     * 销售人ID
     */
    val salePersonId: Long = 0L,
    /**
     * 账目权限
     */
    val billAuthority: BillAuthorityInfo = BillAuthorityInfo(),
    /**
     * 车辆成本
     */
    val costList: List<BillCostGroup> = listOf(),
    /**
     * 车辆销售
     */
    val saleList: List<BillSaleGroup> = listOf()
)
