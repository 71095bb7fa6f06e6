package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexTopSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatDailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatVehicleSummaryData
import cn.valrorio.common.components.GifResourceImage

/**
 * Loading placeholder on a white background. Its total height is 100 + 60 + 60 = 220dp.
 */
@Composable
private fun ComplexLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(100.dp))
        // FillBounds stretches the animation to exactly 90x60dp, ignoring its own aspect ratio.
        GifResourceImage(
            drawableRes = R.drawable.loading2,
            modifier = Modifier.size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds
        )
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Empty placeholder. Its total height is 55 + 75 + 60 = 190dp, which is 30dp shorter than the
 * loading state.
 */
@Composable
private fun ComplexEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(55.dp))
        // Fit keeps the image's aspect ratio inside the 150x75dp box. With a null
        // contentDescription, accessibility services treat the image as decorative.
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier.size(150.dp, 75.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Each section is read through asMap(). When that yields null, the matching converter returns its
 * data class defaults, so a partial response still builds a complete object.
 */
private fun toComplexSummaryData(source: Map<String, Any>): StatComplexSummaryData {
    return StatComplexSummaryData(
        complex = toComplexTopSummaryData(source["complex"].asMap()),
        all = toVehicleSummaryData(source["all"].asMap()),
        sold = toVehicleSummaryData(source["sold"].asMap()),
        stock = toVehicleSummaryData(source["stock"].asMap()),
        daily = toDailySummaryData(source["daily"].asMap())
    )
}

// A missing map falls back to the data class defaults.
private fun toComplexTopSummaryData(source: Map<String, Any>?): StatComplexTopSummaryData {
    if (source == null) {
        return StatComplexTopSummaryData()
    }
    // Every field falls back to a display-ready zero string with its unit suffix, so a missing key
    // renders as zero rather than blank.
    return StatComplexTopSummaryData(
        complexProfit = source["complexProfit"].asString("0元"),
        carProfit = source["carProfit"].asString("0元"),
        dailyProfit = source["dailyProfit"].asString("0元"),
        complexCost = source["complexCost"].asString("0元"),
        carCost = source["carCost"].asString("0元"),
        dailyCost = source["dailyCost"].asString("0元"),
        complexSold = source["complexSold"].asString("0元"),
        carSold = source["carSold"].asString("0元"),
        dailySold = source["dailySold"].asString("0元"),
        soldCounts = source["soldCounts"].asString("0辆"),
        stockCounts = source["stockCounts"].asString("0辆"),
        dailyCount = source["dailyCount"].asString("0笔")
    )
}

private fun toVehicleSummaryData(source: Map<String, Any>?): StatVehicleSummaryData {
    if (source == null) {
        return StatVehicleSummaryData()
    }
    // remainEarnings and paidServiceCharge call asString() with no argument, so they take its own
    // default rather than a unit-suffixed zero. The source keys payPersonCosts and
    // payeePersonSales are plural and differ from their field names. Every list goes through
    // asMapList() and is converted element by element in the same order.
    return StatVehicleSummaryData(
        earnings = source["earnings"].asString("0元"),
        remainEarnings = source["remainEarnings"].asString(),
        myProfit = source["myProfit"].asString("0元"),
        myProfitPer = source["myProfitPer"].asString("0.00%"),
        profitPer = source["profitPer"].asString("0.00%"),
        saleCars = source["saleCars"].asString("0辆"),
        salePerPrice = source["salePerPrice"].asString("0元/辆"),
        perEarnings = source["perEarnings"].asString("0元/辆"),
        payPersonCost = source["payPersonCost"].asString("0元"),
        payPersonCostList = source["payPersonCosts"]
            .asMapList()
            .map { it.toAmountItem() },
        payeePersonSale = source["payeePersonSale"].asString("0元"),
        payeePersonSaleList = source["payeePersonSales"]
            .asMapList()
            .map { it.toAmountItem() },
        paidCost = source["paidCost"].asString("0元"),
        surplusCost = source["surplusCost"].asString("0元"),
        paidSale = source["paidSale"].asString("0元"),
        paidServiceCharge = source["paidServiceCharge"].asString(),
        surplusSale = source["surplusSale"].asString("0元"),
        allSale = source["allSale"].asString("0元"),
        allCost = source["allCost"].asString("0元"),
        allCostHeche = source["allCostHeche"].asString("0元"),
        perCost = source["perCost"].asString("0元/辆"),
        stockPerDay = source["stockPerDay"].asString("0天"),
        stockCars = source["stockCars"].asString("0辆"),
        stockPerPrice = source["stockPerPrice"].asString("0元/辆"),
        stockShortestDay = source["stockShortestDay"].asString("0天"),
        stockLongestDay = source["stockLongestDay"].asString("0天"),
        allEarnings = source["allEarnings"].asString("0元"),
        allCars = source["allCars"].asString("0辆"),
        biggerStockCars = source["biggerStockCars"].asString("0辆"),
        biggerStockCost = source["biggerStockCost"].asString("0元"),
        stockRate = source["stockRate"].asString("0%/月"),
        moneyRate = source["moneyRate"].asString("0%/月"),
        list = source["list"]
            .asMapList()
            .map { it.toLineItem() },
        list2 = source["list2"]
            .asMapList()
            .map { it.toLineItem() },
        heches = source["heches"]
            .asMapList()
            .map { it.toHecheItem() }
    )
}

private fun toDailySummaryData(source: Map<String, Any>?): StatDailySummaryData {
    if (source == null) {
        return StatDailySummaryData()
    }
    // allProfitVal is the only numeric field here, read with asDouble(); the rest are preformatted
    // strings. list and list2 share the same keys as the vehicle summary but both convert through
    // toDailyLineItem.
    return StatDailySummaryData(
        count = source["count"].asString("0笔"),
        allSale = source["allSale"].asString("0元"),
        allCost = source["allCost"].asString("0元"),
        allProfit = source["allProfit"].asString("0元"),
        allProfitVal = source["allProfitVal"].asDouble(),
        costItems = source["costItems"].asString("0项"),
        costCount = source["costCount"].asString("0笔"),
        saleItems = source["saleItems"].asString("0项"),
        saleCount = source["saleCount"].asString("0笔"),
        refundCost = source["refundCost"].asString("0元"),
        refundCostCount = source["refundCostCount"].asString("0笔"),
        refundSale = source["refundSale"].asString("0元"),
        refundSaleCount = source["refundSaleCount"].asString("0笔"),
        list = source["list"]
            .asMapList()
            .map { it.toDailyLineItem() },
        list2 = source["list2"]
            .asMapList()
            .map { it.toDailyLineItem() }
    )
}
