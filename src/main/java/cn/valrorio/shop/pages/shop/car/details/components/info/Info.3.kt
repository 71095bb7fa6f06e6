package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

// Lazy list items of the Info screen: the banner, the price and report cards,
// and the image sections.

private fun LazyListScope.bannerItem(
    list: List<InfoBannerItem>,
    pager: PagerState,
    isNew: Boolean,
    loggedIn: Boolean,
    bill: InfoBill,
    onToggle: () -> Unit,
    openPage: (String, Map<String, Any>) -> Unit,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
) {
    item {
        val saleStatus = bill.saleStatus
        // Keyed on bill and openPage so the lambda is rebuilt only when either changes. With an
        // empty carImg list the tap does nothing and no page opens.
        val onDownload = remember(bill, openPage) {
            {
                if (bill.carImg.list.isNotEmpty()) {
                    openPage("pages/shop/car/download/download", mapOf("imgList" to toRouteList(bill.carImg.list)))
                }
            }
        }
        // Only the type "video" opens the player. Every other type, including unknown ones, opens
        // the image preview over all four lists.
        val onItemClick = remember(bill, openPage, carList, bodyList, tireList, policyList) {
            { item: InfoBannerItem ->
                if (item.type == "video") {
                    openVideo(bill, openPage, item.videoUrl)
                } else {
                    openImagePreview(carList, bodyList, tireList, policyList, openPage, item.url, 1)
                }
            }
        }

        InfoBanner(list, pager, isNew, loggedIn, saleStatus, onToggle, onDownload, onItemClick)
    }
}

private fun LazyListScope.infoCardsItem(
    bill: InfoBill,
    isNew: Boolean,
    priceState: InfoPriceState,
    uinfo: InfoUinfo,
    openPage: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(top = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            InfoPriceHeader(bill, isNew, priceState)

            // Any billType other than "新车" counts as a general car, so blank or unexpected values
            // still show the basic info card.
            val isGeneralCar = bill.billType != "新车"
            if (isGeneralCar) {
                val onBasic = remember(bill, uinfo, openPage) { basicCardClick(bill, openPage, uinfo) }
                BasicInfoCard(bill, onBasic)
            }

            // Each report handler is keyed on bill, so it reads the current bill's data rather
            // than a stale capture.
            val onClaim = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/claim_settlement/claim_settlement", "claimSettlement", bill.claimSettlement, "暂无车辆出险记录") }
            }
            val onMaintenance = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/maintenance/maintenance", "maintenance", bill.maintenance, "暂无车况维保记录") }
            }
            val onMileage = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/mileagerecord/mileagerecord", "mileagerecord", bill.mileagerecord, "暂无里程记录") }
            }
            val onBattery = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/battery_report/battery_report", "batteryReport", bill.batteryReport, "暂无电池报告") }
            }
            ReportEntryCard(bill, onClaim, onMaintenance, onMileage, onBattery)

            IntroduceCard(bill.introduce)

            // A detectionReportId of 0 means there is no report, so the tip is skipped for it and
            // for every new car.
            val hasDetectionReport = !isNew && bill.detectionReportId != 0L
            if (hasDetectionReport) {
                // The tip has content when the car id is blank or the car is flagged as an
                // accident.
                val hasTipContent = bill.carId.isBlank() || bill.isAccident
                val onTip = remember(bill, scope, openPage) { detectionTipClick(bill, scope, openPage) }
                DetectionReportTip(hasTipContent, onTip)
            }
        }
    }
}

private fun LazyListScope.saleImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        // The total is the size of carList, not of list, so it can differ from the number of
        // images shown in this section.
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        // The three image sections share one click handler built from the same four lists. Only
        // the title and the two trailing arguments differ.
        ImageSection("车况报告", list, 2, false, total, onClick)
    }
}

private fun LazyListScope.finishImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        ImageSection("整备报告", list, 3, false, total, onClick)
    }
}

private fun LazyListScope.sceneImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        ImageSection("实况照片", list, 1, true, total, onClick)
    }
}
