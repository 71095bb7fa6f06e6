package cn.valrorio.common.services

/**
 * VIN 查车来源：所在场景及各页签下标
 */
data class VinClipboardContext(
    val scene: VinHomeScene,
    val bookTabIndex: Int = 2,
    val shopTabIndex: Int = 0,
    val bookMainTabIndex: Int = 0,
)
