/*
 * Holds fixed option lists for customer and vehicle preferences, each a list of CustomerDataItem
 * label and Int value pairs. Every list here numbers its entries from 0 upward in list order, so
 * an entry's value equals its index in that list. Values are unique only within one list, not
 * across lists, so a value means nothing without knowing which list it came from.
 */
package cn.valrorio.common.constants

object CustomerData {

    /**
     * Values run from 0 to 8. Value 0 is the unrestricted choice. Values 7 and 8 select a custom
     * age range or a custom registration date instead of a fixed age band.
     */
    val carAges = listOf(
        CustomerDataItem("不限", 0),
        CustomerDataItem("1年以内", 1),
        CustomerDataItem("1-3年", 2),
        CustomerDataItem("3-5年", 3),
        CustomerDataItem("5-8年", 4),
        CustomerDataItem("8-10年", 5),
        CustomerDataItem("10年以上", 6),
        CustomerDataItem("自定义车龄范围", 7),
        CustomerDataItem("自定义上牌日期", 8)
    )

    /**
     * Body and vehicle kinds are valued 0 to 15, and the last entry, 15, is new car rather than a
     * body style.
     */
    val carTypes = listOf(
        CustomerDataItem("两厢车", 0),
        CustomerDataItem("三厢车", 1),
        CustomerDataItem("SUV", 2),
        CustomerDataItem("七座SUV", 3),
        CustomerDataItem("MPV", 4),
        CustomerDataItem("跑车", 5),
        CustomerDataItem("敞篷车", 6),
        CustomerDataItem("面包车/客车", 7),
        CustomerDataItem("皮卡", 8),
        CustomerDataItem("牵引车", 9),
        CustomerDataItem("载货车", 10),
        CustomerDataItem("自卸车", 11),
        CustomerDataItem("挂车", 12),
        CustomerDataItem("搅拌车", 13),
        CustomerDataItem("专用车", 14),
        CustomerDataItem("新车", 15)
    )

    /**
     * Exterior colours are valued 0 to 20, with other last at 20. The same colour name has a
     * different value in innerColor: white is 0 here.
     */
    val outColor = listOf(
        CustomerDataItem("白", 0),
        CustomerDataItem("银", 1),
        CustomerDataItem("黑", 2),
        CustomerDataItem("灰", 3),
        CustomerDataItem("铁灰", 4),
        CustomerDataItem("红", 5),
        CustomerDataItem("粉红", 6),
        CustomerDataItem("深红", 7),
        CustomerDataItem("蓝", 8),
        CustomerDataItem("淡蓝", 9),
        CustomerDataItem("橙", 10),
        CustomerDataItem("黄", 11),
        CustomerDataItem("绿", 12),
        CustomerDataItem("金", 13),
        CustomerDataItem("紫", 14),
        CustomerDataItem("棕", 15),
        CustomerDataItem("咖啡", 16),
        CustomerDataItem("香槟", 17),
        CustomerDataItem("军绿", 18),
        CustomerDataItem("灰绿", 19),
        CustomerDataItem("其他", 20),
    )

    /**
     * Interior colours are valued 0 to 15. Unlike outColor, other comes first at 0 and white is 7
     * here, so values from the two colour lists must not be mixed.
     */
    val innerColor = listOf(
        CustomerDataItem("其他", 0),
        CustomerDataItem("棕", 1),
        CustomerDataItem("灰", 2),
        CustomerDataItem("黑", 3),
        CustomerDataItem("红", 4),
        CustomerDataItem("橙", 5),
        CustomerDataItem("黄", 6),
        CustomerDataItem("白", 7),
        CustomerDataItem("绿", 8),
        CustomerDataItem("蓝", 9),
        CustomerDataItem("紫", 10),
        CustomerDataItem("红黑", 11),
        CustomerDataItem("红白", 12),
        CustomerDataItem("棕黑", 13),
        CustomerDataItem("棕灰", 14),
        CustomerDataItem("蓝白", 15),
    )

    /**
     * Vehicle attributes are valued 0 to 14, running from brand through off-road ability, with
     * other last at 14.
     */
    val points = listOf(
        CustomerDataItem("品牌", 0),
        CustomerDataItem("外观", 1),
        CustomerDataItem("内饰", 2),
        CustomerDataItem("空间", 3),
        CustomerDataItem("舒适性", 4),
        CustomerDataItem("隔音", 5),
        CustomerDataItem("经济省油", 6),
        CustomerDataItem("性价比", 7),
        CustomerDataItem("保值率", 8),
        CustomerDataItem("动力", 9),
        CustomerDataItem("操控性", 10),
        CustomerDataItem("配置", 11),
        CustomerDataItem("质量可靠性", 12),
        CustomerDataItem("越野性能", 13),
        CustomerDataItem("其他", 14),
    )



}
