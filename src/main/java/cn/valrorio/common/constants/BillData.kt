/*
 * Holds fixed option tables for vehicle attributes. Each table is a list of BillDataItem, which
 * pairs a display label with an integer code. Callers read a list, show its labels in order, and
 * keep the chosen item's value. To turn a stored code back into text, search the list for an item
 * with that value. In several tables the code is not the item's index, so a list position cannot
 * stand in for its value.
 */
package cn.valrorio.common.constants

/**
 * Being a Kotlin object, every list here is created once on first access and shared by all
 * callers. listOf gives read-only List references, so options cannot be added or removed through
 * them.
 */
object BillData {

    /**
     * Codes are zero-based while the labels count from one, so a count of n keys is stored as n -
     * 1; for example "3 把" maps to 2.
     */
    val keysCount: List<BillDataItem> = listOf(
        BillDataItem("1 把", 0),
        BillDataItem("2 把", 1),
        BillDataItem("3 把", 2),
        BillDataItem("4 把", 3),
        BillDataItem("5 把", 4),
        BillDataItem("6 把", 5),
        BillDataItem("7 把", 6),
        BillDataItem("8 把", 7),
        BillDataItem("9 把", 8),
        BillDataItem("10 把", 9)
    )

    /**
     * Codes run 0 to 11 in list order, so index and value coincide here; code 11 is the catch-all
     * other category.
     */
    val motorType: List<BillDataItem> = listOf(
        BillDataItem("跑车", 0),
        BillDataItem("街车", 1),
        BillDataItem("踏板", 2),
        BillDataItem("复古", 3),
        BillDataItem("巡航太子", 4),
        BillDataItem("拉力", 5),
        BillDataItem("旅行", 6),
        BillDataItem("MINI", 7),
        BillDataItem("越野", 8),
        BillDataItem("弯梁", 9),
        BillDataItem("三轮", 10),
        BillDataItem("其他", 11)
    )

    /**
     * Sixteen options coded 0 to 15 in list order. This is a separate code space from gearbox
     * further down, whose codes start at 1, so a value from one list means nothing in the other.
     */
    val motorGearbox: List<BillDataItem> = listOf(
        BillDataItem("国际4挡", 0),
        BillDataItem("国际5挡", 1),
        BillDataItem("国际6挡", 2),
        BillDataItem("CVT自动挡", 3),
        BillDataItem("DCT 6速自动挡", 4),
        BillDataItem("DCT 7速自动挡", 5),
        BillDataItem("循环4挡", 6),
        BillDataItem("循环5挡", 7),
        BillDataItem("往复式3挡", 8),
        BillDataItem("往复式4挡", 9),
        BillDataItem("往复式5挡", 10),
        BillDataItem("往复式6挡", 11),
        BillDataItem("前进3挡+1倒挡", 12),
        BillDataItem("前进4挡+1倒挡", 13),
        BillDataItem("前进5挡+1倒挡", 14),
        BillDataItem("前进6挡+1倒挡", 15)
    )

    /**
     * Code 0 means no transfer yet, codes 1 to 10 equal the transfer count, and 11 stands for more
     * than ten. A stored 11 is therefore a bucket, not an exact count.
     */
    val transferTimes: List<BillDataItem> = listOf(
        BillDataItem("一手车未过户", 0),
        BillDataItem("1 次", 1),
        BillDataItem("2 次", 2),
        BillDataItem("3 次", 3),
        BillDataItem("4 次", 4),
        BillDataItem("5 次", 5),
        BillDataItem("6 次", 6),
        BillDataItem("7 次", 7),
        BillDataItem("8 次", 8),
        BillDataItem("9 次", 9),
        BillDataItem("10 次", 10),
        BillDataItem("10 次以上", 11)
    )

    /**
     * Uses the same 0 to 11 scheme as transferTimes but a different label for code 0, so the list
     * matching the field decides which text is shown.
     */
    val registransferTimes: List<BillDataItem> = listOf(
        BillDataItem("一手车", 0),
        BillDataItem("1 次", 1),
        BillDataItem("2 次", 2),
        BillDataItem("3 次", 3),
        BillDataItem("4 次", 4),
        BillDataItem("5 次", 5),
        BillDataItem("6 次", 6),
        BillDataItem("7 次", 7),
        BillDataItem("8 次", 8),
        BillDataItem("9 次", 9),
        BillDataItem("10 次", 10),
        BillDataItem("10 次以上", 11)
    )

    /**
     * Same 0 to 11 scheme again: code 0 carries its own descriptive label instead of a count, and
     * 11 covers anything above ten.
     */
    val pledgeTimes: List<BillDataItem> = listOf(
        BillDataItem("证外无过户历史", 0),
        BillDataItem("1 次", 1),
        BillDataItem("2 次", 2),
        BillDataItem("3 次", 3),
        BillDataItem("4 次", 4),
        BillDataItem("5 次", 5),
        BillDataItem("6 次", 6),
        BillDataItem("7 次", 7),
        BillDataItem("8 次", 8),
        BillDataItem("9 次", 9),
        BillDataItem("10 次", 10),
        BillDataItem("10 次以上", 11)
    )

    /**
     * New energy is 0, then the national standards run from newest to oldest, so a lower code
     * means a newer standard. For example, national six is 1 and national one is 6.
     */
    val environmentalStandard: List<BillDataItem> = listOf(
        BillDataItem("新能源", 0),
        BillDataItem("国六", 1),
        BillDataItem("国五", 2),
        BillDataItem("国四", 3),
        BillDataItem("国三", 4),
        BillDataItem("国二", 5),
        BillDataItem("国一", 6)
    )

    /**
     * Five usage categories coded 0 to 4 in list order, so index and value are equal.
     */
    val useProperty: List<BillDataItem> = listOf(
        BillDataItem("非营运", 0),
        BillDataItem("营运", 1),
        BillDataItem("营转非", 2),
        BillDataItem("租赁非营运", 3),
        BillDataItem("租赁营运", 4)
    )

    /**
     * Axle-and-drive layouts take codes 0 to 12, followed by front drive at 13 and rear drive at
     * 14. Items should be looked up by value rather than by position.
     */
    val truckActuator: List<BillDataItem> = listOf(
        BillDataItem("4X2", 0),
        BillDataItem("4X4", 1),
        BillDataItem("6X2", 2),
        BillDataItem("6X2R", 3),
        BillDataItem("6X4", 4),
        BillDataItem("6X6", 5),
        BillDataItem("8X2", 6),
        BillDataItem("8X4", 8),
        BillDataItem("8X6", 7),
        BillDataItem("8X8", 9),
        BillDataItem("10X4", 10),
        BillDataItem("10X6", 11),
        BillDataItem("10X8", 12),
        BillDataItem("前驱", 13),
        BillDataItem("后驱", 14)
    )

    /**
     * Truck categories whose codes begin at 0 with tractor units.
     */
    val truckType: List<BillDataItem> = listOf(
        BillDataItem("牵引车", 0),
        BillDataItem("载货车", 1),
        BillDataItem("自卸车", 2),
        BillDataItem("挂车", 3),
        BillDataItem("搅拌车", 4),
        BillDataItem("面包车/轻客", 5),
        BillDataItem("皮卡", 5),
        BillDataItem("专用车", 5)
    )

    /**
     * Engine makers stored by code; the highest code in the list is 34.
     */
    val motorBrand: List<BillDataItem> = listOf(
        BillDataItem("潍柴", 0),
        BillDataItem("玉柴", 1),
        BillDataItem("锡柴", 2),
        BillDataItem("上柴", 3),
        BillDataItem("大柴", 4),
        BillDataItem("维柴", 5),
        BillDataItem("华柴", 5),
        BillDataItem("中国重汽", 6),
        BillDataItem("康明斯", 7),
        BillDataItem("福田康明斯", 8),
        BillDataItem("西安康明斯", 9),
        BillDataItem("东风康明斯", 10),
        BillDataItem("东风", 11),
        BillDataItem("曼", 12),
        BillDataItem("庆铃", 13),
        BillDataItem("五十铃", 14),
        BillDataItem("庆铃五十铃", 15),
        BillDataItem("江铃重汽", 16),
        BillDataItem("奔驰", 17),
        BillDataItem("沃尔沃", 18),
        BillDataItem("联合动力", 19),
        BillDataItem("日野", 20),
        BillDataItem("上海日野", 21),
        BillDataItem("上菲红", 22),
        BillDataItem("菲亚特", 23),
        BillDataItem("韩国现代", 24),
        BillDataItem("四川现代", 25),
        BillDataItem("一汽四环", 26),
        BillDataItem("江淮纳威司达", 27),
        BillDataItem("迈斯福", 28),
        BillDataItem("汉马", 29),
        BillDataItem("吉利四川", 30),
        BillDataItem("佩卡", 31),
        BillDataItem("雷诺", 32),
        BillDataItem("优迪狮", 33),
        BillDataItem("斯堪尼亚", 34)
    )

    /**
     * Fuel and power sources coded 0 to 9. Dual-fuel entries such as diesel/LNG have a code of
     * their own rather than being stored as two values.
     */
    val energyType: List<BillDataItem> = listOf(
        BillDataItem("柴油", 0),
        BillDataItem("柴油/LNG", 1),
        BillDataItem("汽油", 2),
        BillDataItem("汽油/CNG", 3),
        BillDataItem("CNG", 4),
        BillDataItem("LNG", 5),
        BillDataItem("CNG/LNG", 6),
        BillDataItem("甲醇", 7),
        BillDataItem("氢燃料", 8),
        BillDataItem("纯电动", 9)
    )

    /**
     * Codes start at 1, not 0, so an item's value is its index plus one; for example "5挡手动" at
     * index 2 has value 3. Code 0 matches no entry in this list.
     */
    val gearbox: List<BillDataItem> = listOf(
        BillDataItem("4挡手动", 1),
        BillDataItem("4挡自动", 2),
        BillDataItem("5挡手动", 3),
        BillDataItem("5挡自动", 4),
        BillDataItem("6挡手动", 5),
        BillDataItem("6挡自动", 6),
        BillDataItem("7挡手动", 7),
        BillDataItem("8挡手动", 8),
        BillDataItem("8挡自动", 9),
        BillDataItem("9挡手动", 10),
        BillDataItem("9挡自动", 11),
        BillDataItem("10挡手动", 12),
        BillDataItem("10挡自动", 13),
        BillDataItem("12挡手动", 14),
        BillDataItem("12挡自动", 15),
        BillDataItem("13挡手动", 16),
        BillDataItem("14挡手动", 17),
        BillDataItem("14挡自动", 18),
        BillDataItem("16挡手动", 19),
        BillDataItem("16挡自动", 20)
    )

    /**
     * Four tonnage classes run from heavy at 0 to micro at 3, so a larger code means a lighter
     * class.
     */
    val tonnageLevel: List<BillDataItem> = listOf(
        BillDataItem("重卡", 0),
        BillDataItem("中卡", 1),
        BillDataItem("轻卡", 2),
        BillDataItem("微卡", 3)
    )
    // 乘座人数
    val truckSeating = listOf(
        BillDataItem("2人", 0),
        BillDataItem("3人", 1),
        BillDataItem("4人", 2),
        BillDataItem("5人", 3),
        BillDataItem("6人", 4),
        BillDataItem("7人", 5),
        BillDataItem("8人", 6),
        BillDataItem("9人", 7),
        BillDataItem("14人", 8),
        BillDataItem("18人", 9),
        BillDataItem("19人", 10),
        BillDataItem("28人", 11),
        BillDataItem("31人", 12),
        BillDataItem("32人", 13),
        BillDataItem("36人", 14),
        BillDataItem("41人", 15),
        BillDataItem("42人", 16)
    )

    // 货箱类型
    val containerType = listOf(
        BillDataItem("仓栅式", 0),
        BillDataItem("栏板式", 1),
        BillDataItem("厢式", 2),
        BillDataItem("蓬式", 3),
        BillDataItem("畜禽式", 4),
        BillDataItem("翼展式", 5),
        BillDataItem("自卸式", 6),
        BillDataItem("侧翻自卸式", 7),
        BillDataItem("后翻自卸式", 8),
        BillDataItem("底盘", 9),
        BillDataItem("售货车", 10)
    )
    /**
     * Ten trailer body types coded 0 to 9 in list order. Some labels repeat those in containerType
     * under different codes: "厢式" is 2 there and 4 here. A code is only meaningful within its own
     * list.
     */
    val trailerType = listOf(
        BillDataItem("仓栅式", 0),
        BillDataItem("栏板式", 1),
        BillDataItem("平板式", 2),
        BillDataItem("低平板式", 3),
        BillDataItem("厢式", 4),
        BillDataItem("集装箱式", 5),
        BillDataItem("自卸式", 6),
        BillDataItem("罐式", 7),
        BillDataItem("粉粒物料罐车", 8),
        BillDataItem("车辆运输车", 9)
    )
    /**
     * Six suspension types coded 0 to 5, so index and value are equal.
     */
    val suspendType = listOf(
        BillDataItem("钢板弹簧", 0),
        BillDataItem("刚性悬挂", 1),
        BillDataItem("机械悬挂", 2),
        BillDataItem("空气悬挂", 3),
        BillDataItem("三线六轴", 4),
        BillDataItem("复合材料板簧", 5)
    )
    // 车轴数量
    val axlesNumber = listOf(
        BillDataItem("1轴", 0),
        BillDataItem("2轴", 1),
        BillDataItem("3轴", 2),
        BillDataItem("4轴", 3),
        BillDataItem("5轴", 4),
        BillDataItem("9轴", 5)
    )

    // 特殊车辆
    val specialCar = listOf(
        BillDataItem("电动冷藏车", 0),
        BillDataItem("电动垃圾车", 1),
        BillDataItem("吸污/吸粪车", 2),
        BillDataItem("液化气体运输车", 3),
        BillDataItem("高空作业车", 4),
        BillDataItem("爆破器材运输车", 5),
        BillDataItem("粉粒物料运输车", 6),
        BillDataItem("垃圾运输车", 7),
        BillDataItem("吊车", 8),
        BillDataItem("校车", 9),
        BillDataItem("泵车", 10),
        BillDataItem("养蜂车", 11),
        BillDataItem("冷藏车", 12),
        BillDataItem("吸尘车", 13),
        BillDataItem("扫路车", 14),
        BillDataItem("救护车", 15),
        BillDataItem("教练车", 16),
        BillDataItem("油罐车", 17),
        BillDataItem("清洗车", 18),
        BillDataItem("消防车", 19),
        BillDataItem("清障车", 20),
        BillDataItem("矿山车", 21),
        BillDataItem("除尘车", 22),
        BillDataItem("除雪车", 23),
        BillDataItem("非公路矿用自卸车", 24),
        BillDataItem("车辆运输车", 25),
        BillDataItem("液体运输车", 26),
        BillDataItem("沥青洒布车", 27),
        BillDataItem("洒水车/喷洒车", 28),
        BillDataItem("铰接式卡车", 29),
        BillDataItem("平板运输车", 30),
        BillDataItem("其他车", 31),
    )

    /**
     * Shows how profit is split between the vehicle source and the seller, in tenths. Code 0 is an
     * even split, codes 1 to 4 give the source 6 to 9 tenths, and codes 5 to 8 give it 1 to 4
     * tenths. The source's share therefore drops from 9 tenths at code 4 to 1 tenth at code 5.
     */
    val colleagueProfit: List<BillDataItem> = listOf(
        BillDataItem("贷款平分 销售平分", 0),
        BillDataItem("车源6成 销售4成", 1),
        BillDataItem("车源7成 销售3成", 2),
        BillDataItem("车源8成 销售2成", 3),
        BillDataItem("车源9成 销售1成", 4),
        BillDataItem("车源1成 销售9成", 5),
        BillDataItem("车源2成 销售8成", 6),
        BillDataItem("车源3成 销售7成", 7),
        BillDataItem("车源4成 销售6成", 8),
    )

    /**
     * The default is 0, but "优惠价" with code 14 sits second, so display order differs from code
     * order. From index 2 onward the value is the index minus one; for example, "批发价" at index 3
     * has value 2.
     */
    val priceType = listOf(
        BillDataItem("默认", 0),
        BillDataItem("优惠价", 14),
        BillDataItem("一口价", 1),
        BillDataItem("批发价", 2),
        BillDataItem("白菜价", 3),
        BillDataItem("粉丝价", 4),
        BillDataItem("亏本价", 5),
        BillDataItem("甩卖价", 6),
        BillDataItem("诚心价", 7),
        BillDataItem("活动价", 8),
        BillDataItem("分期价", 9),
        BillDataItem("贷款价", 10),
        BillDataItem("净车价", 11),
        BillDataItem("首付", 12),
        BillDataItem("可小刀", 13),
    )
}
