package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.common.components.ShareDrawerController

/**
 * 外部检测报告系统分享弹窗关闭处理函数。
 * 出口1：收起底部弹出抽屉。
 */
internal suspend fun closeShareDrawer(shareDrawerController: ShareDrawerController) {
    // 出口1：收起底部弹出抽屉。
    shareDrawerController.close()
}
