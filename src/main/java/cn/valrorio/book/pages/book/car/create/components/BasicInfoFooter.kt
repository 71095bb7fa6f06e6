/*
 * Renders the footer of a bill's basic-info view as a white column that always ends with a 3dp
 * divider. Its default parameters read the current bill from the BillService instance, so callers
 * can override any flag without touching the service. Two blocks can appear above the divider: a
 * staff-hidden block with a red banner, or an assessment block. They never show together, because
 * one needs isAssess false and the other needs it true. Each block only arranges the sections
 * supplied by BasicInfoFooterContent in a fixed order.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.services.getDisplayService

/**
 *  基本信息底部
 */
@Composable
fun BasicInfoFooter(
    service: BillService = BillService.getInstance()
    ,isShowMoreContentInitialized: Boolean = true
    ,isShowMore: Boolean = true
    ,isStaff: Boolean = false
    ,isCreateBill: Boolean = service.bill.billId <= 0
    ,isAssess: Boolean = service.bill.isAssess
    ,saleStatus: String = service.bill.saleStatus
    ,isXny: Boolean = resolveBasicInfoFooterIsXny(
        energyType = service.bill.energyType,
        carMotor = service.bill.carMotor,
    )
    ,showDetection: Boolean = service.bill.showCustomerDetection // 是否展示询价报告
    ,getDetection: Boolean = service.canViewDetection() // 是否可以查看检测报告
    ,content: BasicInfoFooterContent = BasicInfoFooterContent()
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // Both initialization flags must be true, the bill must not be under assessment, and
        // saleStatus must equal the stock literal exactly. Staff are blocked only when viewing an
        // existing bill. For example, isStaff true with billId 0 gives isCreateBill true, so the
        // block still shows.
        if (
            isShowMoreContentInitialized
            && isShowMore
            && !(isStaff && !isCreateBill)
            && !isAssess
            && saleStatus == "库存"
        ) {
            // 员工查看已有车辆时不展示这块
            HiddenFromStaffContent(
                isXny = isXny,
                showDetection = showDetection,
                getDetection = getDetection,
                content = content,
            )
        }
        // The stock status and staff role are ignored here; assessment mode and the two show-more
        // flags alone decide this block.
        if (isShowMoreContentInitialized && isShowMore && isAssess) {
            // 处于估车状态，并且显示更多按钮 且 初始化更多状态成功，则展示其他
            AssessFooterContent(
                content = content,
            )
        }
        // 整体底部分割线
        DividerLine(dividerHeight = 3.dp)
    }
}

/**
 * Lays out vehicle, sale, claim, maintenance and mileage sections, then adds battery and detection
 * sections only when their conditions hold.
 */
@Composable
private fun HiddenFromStaffContent(
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    content: BasicInfoFooterContent,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The banner comes first so every section below it is marked as hidden from staff.
        HiddenFromStaffBanner()
        // 车辆信息
        content.getcarInfo()

        // 销售信息 买家信息
        content.saleInfo()

        // 分割线
        DividerLine(dividerHeight = 3.dp)

        // 保险理赔
        content.claim()
        // Inset dividers separate consecutive sections, unlike the full-width 3dp divider after
        // sale info.
        FooterDividerLineLeftLarge()

        // 保养记录
        content.maintain()
        FooterDividerLineLeftLarge()

        // 里程记录
        content.mileageRecord()

        // 电池信息
        if (isXny) {
            // 只有新能源才会有电池信息
            FooterDividerLineLeftLarge()
            // The divider sits inside the condition so no trailing divider appears when the
            // battery section is skipped.
            content.battery()
        }

        // 询价报告
        if (showDetection && getDetection) {
            // 需要展示询价报告，并且有查看询价报告的权限
            FooterDividerLineLeftLarge()
            // The report shows only when both the bill flag and the service permission check are
            // true.
            content.detectReport()
        }
    }
}

@Composable
private fun HiddenFromStaffBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(colorResource(R.color.color_C40000)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The font size is passed through the display service's scaling rather than a fixed 12sp.
        Text(
            "--- ↓ 以下信息账本内员工不可见 ↓ ---",
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
    }
}

@Composable
private fun AssessFooterContent(content: BasicInfoFooterContent) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // 预估售价
        content.estPrice()

        // 服务成本
        content.servCosts()

        // 评估价格
        content.assessPrice()

        // 车主期望
        content.ownerPrice()

        // 车况等级
        content.conditionLevel()
    }
}

/**
 * Uses a 45dp left inset and a 15dp right inset, which keeps these separators distinct from the
 * full-width footer divider.
 */
@Composable
private fun FooterDividerLineLeftLarge() {
    DividerLine(paddingLeft = 45.dp, paddingRight = 15.dp)
}

// 新能源或电动车型
private fun resolveBasicInfoFooterIsXny(energyType: String, carMotor: String): Boolean {
    // Any one substring match is enough. An energyType containing the electric character matches
    // even without the new-energy phrase, and carMotor is also checked for that character.
    return energyType.contains("新能源")
        || energyType.contains("电")
        || carMotor.contains("电")
}
