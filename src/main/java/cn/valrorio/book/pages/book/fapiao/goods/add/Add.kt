package cn.valrorio.book.pages.book.fapiao.goods.add

import cn.valrorio.core.utils.Logger

// API and route constants, the logger, and the tax rate and discount type picker items
// for the fapiao goods add page.
private const val ADD_GOODS_API = "book/fapiao/addGoods"
private const val DELETE_GOODS_API = "book/fapiao/delGoods"
private const val GOODS_CODE_ROUTE = "pages/book/fapiao/goods/codes/codes"
private val GOODS_ADD_LOGGER = Logger("FapiaoGoodsAdd")

/**
 * Each second field is the rate written as a decimal string, the label divided by 100: "9%"
 * becomes "0.09". Only the "0%" entry carries 3 in the third field; all the others carry 0.
 */
private val TAX_RATE_ITEMS = listOf(
    GoodsPickerItem("0%", "0", 3, "0%"),
    GoodsPickerItem("0.5%", "0.005", 0, "0.5%"),
    GoodsPickerItem("1%", "0.01", 0, "1%"),
    GoodsPickerItem("1.5%", "0.015", 0, "1.5%"),
    GoodsPickerItem("3%", "0.03", 0, "3%"),
    GoodsPickerItem("4%", "0.04", 0, "4%"),
    GoodsPickerItem("5%", "0.05", 0, "5%"),
    GoodsPickerItem("6%", "0.06", 0, "6%"),
    GoodsPickerItem("9%", "0.09", 0, "9%"),
    GoodsPickerItem("10%", "0.1", 0, "10%"),
    GoodsPickerItem("11%", "0.11", 0, "11%"),
    GoodsPickerItem("13%", "0.13", 0, "13%"),
    GoodsPickerItem("16%", "0.16", 0, "16%"),
    GoodsPickerItem("17%", "0.17", 0, "17%"),
)

/**
 * Label and value are identical in every entry. The last field is the rate shown for the entry,
 * which for the reduced-levy item is "1.5%", not "5%".
 */
private val DISCOUNT_TYPE_ITEMS = listOf(
    GoodsPickerItem("不征税", "不征税", 2, "0%"),
    GoodsPickerItem("免税", "免税", 1, "0%"),
    GoodsPickerItem("按5%简易征收减按1.5%计征", "按5%简易征收减按1.5%计征", 0, "1.5%"),
    GoodsPickerItem("按3%简易征收", "按3%简易征收", 0, "3%"),
    GoodsPickerItem("按5%简易征收", "按5%简易征收", 0, "5%"),
    GoodsPickerItem("简易征收", "简易征收", 3, "0%"),
    GoodsPickerItem("100%先征后退", "100%先征后退", 3, "0%"),
    GoodsPickerItem("50%先征后退", "50%先征后退", 3, "0%"),
    GoodsPickerItem("先征后退", "先征后退", 3, "0%"),
    GoodsPickerItem("即征即退30%", "即征即退30%", 3, "0%"),
    GoodsPickerItem("即征即退50%", "即征即退50%", 3, "0%"),
    GoodsPickerItem("即征即退70%", "即征即退70%", 3, "0%"),
    GoodsPickerItem("即征即退100%", "即征即退100%", 3, "0%"),
    GoodsPickerItem("稀土产品", "稀土产品", 3, "0%"),
    GoodsPickerItem("超税负3%即征即退", "超税负3%即征即退", 3, "0%"),
    GoodsPickerItem("超税负6%即征即退", "超税负6%即征即退", 3, "0%"),
    GoodsPickerItem("超税负8%即征即退", "超税负8%即征即退", 3, "0%"),
    GoodsPickerItem("超税负12%即征即退", "超税负12%即征即退", 3, "0%"),
)
