/*
 * Draws one contract row and turns a server row map into the item data it draws. The row shows the
 * name or type, a step label or 已过期, a line joining party B's name, the car system and use date,
 * and a line with the contract number and user. toContractSelectItemData reads each field through
 * the as* helpers and keeps the map's non-null entries as raw for screens that need the full
 * record. contractStepText maps step codes to labels.
 */
package cn.valrorio.book.pages.book.contract.contract.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.common.services.displayService

/**
 * One contract row of the contract list and the contract picker: name, step, party B and car, and the
 * person who uses it (a contract of another user is marked).
 */
@Composable
fun ContractSelectItem(data: ContractSelectItemData, curUserId: Long, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the type when the name is blank, kept to one ellipsized line.
            Text(
                text = data.name.ifBlank { data.type },
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Expired takes precedence over the step label. The colour depends on the step alone:
            // green at 11, red for every other step, whatever the text shows.
            Text(
                text = if (data.isExpired) "已过期" else contractStepText(data.step),
                color = colorResource(if (data.step == 11) R.color.color_279F45 else R.color.color_C40000),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        // Blank parts are dropped before joining with two spaces, e.g. only party B's name and the
        // use date gives those two. When all three are blank, the line is hidden.
        val detail = listOf(data.yifang.name, data.carInfo.carSystem, data.useDate).filter { it.isNotBlank() }.joinToString("  ")
        if (detail.isNotBlank()) {
            Text(text = detail, modifier = Modifier.padding(top = 4.dp), color = colorResource(R.color.color_606060), fontSize = displayService.getFontSize(13f).sp)
        }
        // The mark is added only for a known user (id above 0) who is not the current one. Id 0,
        // or the current user, shows the name alone.
        val person = data.usePerson.name + if (data.usePerson.userId > 0 && data.usePerson.userId != curUserId) "（他人）" else ""
        Text(
            text = "合同编号 ${data.contractNum}  $person",
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

/** The labels of the steps ContractStep names. */
internal fun contractStepText(step: Int): String = when (step) {
    // Codes not listed, such as 5, give an empty label, so the row shows no step text.
    0 -> "编辑"
    1 -> "草稿箱"
    2 -> "待平台审核"
    3 -> "待甲方签署"
    4 -> "甲方已签署"
    7 -> "待乙方签署"
    8 -> "乙方已签署"
    9 -> "乙方拒签"
    10 -> "已失效"
    11 -> "生效中"
    15 -> "作废"
    16 -> "待丙方签署"
    17 -> "丙方已签署"
    18 -> "丙方拒签"
    else -> ""
}

internal fun Map<String, Any?>.toContractSelectItemData(): ContractSelectItemData {
    // Shared by yifang and bingfang. A missing or non-map value becomes an empty map, so every
    // party field is read from an absent key.
    fun party(value: Any?): ItemContractParty {
        val map = value.asMap().orEmpty()
        return ItemContractParty(map["name"].asString(), map["org"].asString(), map["date"].asString(), map["phone"].asString(), map["idcard"].asString())
    }
    val usePerson = this["usePerson"].asMap().orEmpty()
    val carInfo = this["carInfo"].asMap().orEmpty()
    // raw keeps only non-null entries, which makes the cast to Map<String, Any> hold. This is the
    // map the list passes to the preview page.
    @Suppress("UNCHECKED_CAST")
    return ContractSelectItemData(
        id = this["id"].asLong(),
        contractId = this["contractId"].asLong(this["id"].asLong()),
        contractNum = this["contractNum"].asString(),
        name = this["name"].asString(),
        type = this["type"].asString(),
        version = this["version"].asString(),
        step = this["step"].asInt(),
        multiple = this["multiple"].asBoolean(),
        print = this["print"].asBoolean(),
        isExpired = this["isExpired"].asBoolean(),
        useDate = this["useDate"].asString(),
        readStatus = this["readStatus"].asString(),
        breakOrder = this["breakOrder"].asInt(),
        billId = this["billId"].asLong(),
        applyId = this["applyId"].asLong(),
        contractUrl = this["contractUrl"].asString(),
        signerUrl = this["signerUrl"].asString(),
        initiatorUrl = this["initiatorUrl"].asString(),
        breakUrl = this["breakUrl"].asString(),
        revokeReason = this["revokeReason"].asString(),
        refuseReason = this["refuseReason"].asString(),
        approvalReason = this["approvalReason"].asString(),
        tips = this["tips"].asString(),
        usePerson = ContractSelectUsePerson(usePerson["userId"].asLong(), usePerson["name"].asString(), usePerson["portraitUrl"].asString(), usePerson["phone"].asString()),
        yifang = party(this["yifang"]),
        bingfang = party(this["bingfang"]),
        carInfo = ContractSelectCarInfo(carInfo["carSystem"].asString(), carInfo["firstLicenceDate"].asString(), carInfo["firstImg"].asString()),
        raw = filterValues { it != null } as Map<String, Any>
    )
}
