package cn.valrorio.book.pages.book.contract.preview.preview

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Steps 11, 14 and 15 return fixed lists. Every other step selects one node of a 3-node list, or a
 * 4-node list when multiple.
 */
private fun PreviewContractInfo.stepNodes(isExpiredNow: Boolean): List<PreviewStepNode> {
    if (step == 11 && !multiple) {
        return listOf(
            PreviewStepNode("我方签字", false),
            PreviewStepNode("对方签字", false),
            PreviewStepNode("合同生效", true),
        )
    }
    if (step == 11 && multiple) {
        return listOf(
            PreviewStepNode("我方签字", false),
            PreviewStepNode("甲方签字", false),
            PreviewStepNode("乙方签字", false),
            PreviewStepNode("合同生效", true),
        )
    }
    if (step == 15 && !multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("解约中", false),
            PreviewStepNode("合同已解约", true),
        )
    }
    if (step == 15 && multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("我方签字", false),
            PreviewStepNode("解约中", false),
            PreviewStepNode("合同已解约", true),
        )
    }
    if (step == 14 && !multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("解约中", true),
            PreviewStepNode("合同已解约", false),
        )
    }
    if (step == 14 && multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("我方签字", false),
            PreviewStepNode("解约中", true),
            PreviewStepNode("合同已解约", false),
        )
    }

    val nodes = mutableListOf(
        PreviewStepNode("编辑合同", false),
        PreviewStepNode("我方签字", false),
        PreviewStepNode(if (multiple) "甲方签字" else "对方签字", false),
    )
    if (multiple) nodes += PreviewStepNode("乙方签字", false)

    return when (step) {
        0, 1 -> nodes.activate(0)
        2 -> nodes.renameAndActivate(1, "审批合同")
        3, 4 -> nodes.activate(1)
        7, 8, 9 -> nodes.activate(2)
        // Only a multiple contract has a fourth node, so these steps select it there and the third
        // node otherwise.
        16, 17, 18 -> nodes.activate(if (multiple && nodes.size > 3) 3 else 2)
        6 -> nodes.renameAndActivate(1, "撤销合同")
        5 -> nodes.renameAndActivate(1, "删除合同")
        10 -> nodes.renameAndActivate(1, "合同过期")
        else -> if (isExpiredNow) nodes.renameAndActivate(1, "合同过期") else nodes.activate(0)
    }
}

private fun List<PreviewStepNode>.activate(index: Int): List<PreviewStepNode> = mapIndexed { itemIndex, node ->
    node.copy(selected = itemIndex == index)
}

/**
 * Replaces the node at index with a new selected node under the new label and clears selection on
 * all others.
 */
private fun List<PreviewStepNode>.renameAndActivate(index: Int, label: String): List<PreviewStepNode> = mapIndexed { itemIndex, node ->
    if (itemIndex == index) PreviewStepNode(label, true) else node.copy(selected = false)
}

private fun PreviewContractInfo.breakStatusText(): String = if (!multiple) {
    when (breakOrder) {
        0 -> "解约中：等待双方签字中..."
        1 -> "解约中：等待对方签字中..."
        else -> "解约中：等待我方签字中..."
    }
} else {
    when (breakOrder) {
        0 -> "解约中：等待三方签字中..."
        1 -> "解约中：等待签字中..."
        else -> "解约中：等待签字中..."
    }
}

/**
 * A blank breakUrl yields "" rather than a viewer link with an empty url parameter.
 */
private fun breakPreviewUrl(contract: PreviewContractInfo): String {
    val url = contract.breakUrl.trim()
    if (url.isEmpty()) return ""
    return "https://www.docs-viewer.example/pdf/pdf.html?url=${encodeUrl(url)}"
}

/**
 * A positive refreshToken adds "&t=<token>" so each refresh gives a distinct URL. Zero or a
 * negative token adds nothing.
 */
private fun buildPreviewUrl(rawUrl: String, refreshToken: Long = 0L): String {
    val src = rawUrl.trim()
    if (src.isEmpty()) return ""
    val refreshQuery = if (refreshToken > 0L) "&t=$refreshToken" else ""
    return "https://www.docs-viewer.example/pdf/pdf.html?url=${encodeUrl(src)}$refreshQuery"
}

/**
 * The "&t=" check matches the marker that buildPreviewUrl adds only for a positive refresh token,
 * so a refreshed URL yields 2 and any other URL yields -1.
 */
private fun previewCacheMode(previewUrl: String): Int = if (previewUrl.contains("&t=")) 2 else -1

/**
 * Order of preference: the trimmed contractUrl first, then the trimmed webUrl, which may be empty.
 */
private fun buildContractShareHref(contract: PreviewContractInfo, webUrl: String): String {
    val direct = contract.contractUrl.trim()
    if (direct.isNotEmpty()) return direct
    val preview = buildPreviewUrl(direct)
    if (preview.isNotEmpty()) return preview
    return webUrl.trim()
}

/**
 * Form-style encoding: "a b/c" becomes "a+b%2Fc". If encoding throws, the raw value is used
 * unchanged.
 */
private fun encodeUrl(value: String): String = runCatching {
    URLEncoder.encode(value, "UTF-8")
}.getOrElse { value }

/**
 * Reuses an id already stored in the payload. Otherwise it builds one from book and contract ids,
 * with missing ids as "0", plus the type and payload hash codes. Example:
 * "contract.preview.update.12.0.34.0.<typeHash>.<payloadHash>". The payload hash separates
 * payloads that share the same ids.
 */
private fun Map<String, Any?>.previewContractUpdateCallbackId(): String {
    val payload = unwrapPreviewRouteParams()
    val existing = payload["__contractPreviewUpdateCallbackId"].asPreviewString().trim()
    if (existing.isNotEmpty()) return existing
    // Without a nested "contract" map, the payload itself is read as the contract.
    val contract = payload["contract"].asPreviewMap() ?: payload
    val book = payload["book"].asPreviewMap() ?: emptyMap()
    return listOf(
        "contract.preview.update",
        book["bookId"].asPreviewLong().toString(),
        contract["contractId"].asPreviewLong().toString(),
        contract["id"].asPreviewLong().toString(),
        contract["billId"].asPreviewLong().toString(),
        contract["type"].asPreviewString().hashCode().toString(),
        payload.hashCode().toString(),
    ).joinToString(".")
}

/**
 * Prefers a non-empty "data" map, then a non-empty "params" map. Empty wrappers fall through, so
 * the map is never replaced by an empty one.
 */
private fun Map<String, Any?>.unwrapPreviewRouteParams(): Map<String, Any?> {
    this["data"].asPreviewMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    this["params"].asPreviewMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    return this
}

private fun Any?.toPreviewBookInfo(): PreviewBookInfo {
    val book = this.asPreviewMap() ?: emptyMap()
    val owner = book["owner"].asPreviewMap() ?: emptyMap()
    return PreviewBookInfo(
        bookId = book["bookId"].asPreviewLong(),
        bookRole = book["bookRole"].asPreviewString(),
        manageContract = book["manageContract"].asPreviewBoolean(false) || book["isManageContract"].asPreviewBoolean(false) || book["mC"].asPreviewBoolean(false),
        owner = PreviewBookOwner(
            userId = owner["userId"].asPreviewLong(),
            phone = owner["phone"].asPreviewString(),
        ),
    )
}

private fun Map<String, Any?>.toPreviewContractInfo(): PreviewContractInfo {
    val jiafang = this["jiafang"].asPreviewMap() ?: emptyMap()
    val yifang = this["yifang"].asPreviewMap() ?: emptyMap()
    val bingfang = this["bingfang"].asPreviewMap() ?: emptyMap()
    val usePerson = this["usePerson"].asPreviewMap() ?: emptyMap()
    val carInfo = this["carInfo"].asPreviewMap() ?: emptyMap()
    return PreviewContractInfo(
        id = this["id"].asPreviewLong(),
        contractId = this["contractId"].asPreviewLong(),
        type = this["type"].asPreviewString("销售合同").ifBlank { "销售合同" },
        version = this["version"].asPreviewString("个人版").ifBlank { "个人版" },
        multiple = this["multiple"].asPreviewBoolean(false),
        print = this["print"].asPreviewBoolean(false),
        contractNum = this["contractNum"].asPreviewString(),
        contractUrl = this["contractUrl"].asPreviewString(),
        breakUrl = this["breakUrl"].asPreviewString(),
        billId = this["billId"].asPreviewLong(),
        step = this["step"].asPreviewInt(0),
        applyId = this["applyId"].asPreviewLong(),
        isExpired = this["isExpired"].asPreviewBoolean(false),
        refuseReason = this["refuseReason"].asPreviewString(),
        revokeReason = this["revokeReason"].asPreviewString(),
        approvalReason = this["approvalReason"].asPreviewString(),
        breakOrder = this["breakOrder"].asPreviewInt(0),
        readStatus = this["readStatus"].asPreviewString(),
        signerUrl = this["signerUrl"].asPreviewString(),
        initiatorUrl = this["initiatorUrl"].asPreviewString(),
        jiafang = jiafang.toPreviewPerson(),
        yifang = yifang.toPreviewPerson(),
        bingfang = bingfang.toPreviewPerson(),
        usePerson = PreviewContractUsePerson(
            userId = usePerson["userId"].asPreviewLong(),
            realName = usePerson["name"].asPreviewString(),
            signerPhone = usePerson["phone"].asPreviewString(),
        ),
        carInfo = PreviewContractCarInfo(
            carSystem = carInfo["carSystem"].asPreviewString(),
        ),
    )
}

private fun Map<String, Any?>.toPreviewPerson(): PreviewContractPerson = PreviewContractPerson(
    name = this["name"].asPreviewString(),
    org = this["org"].asPreviewString(),
    idcard = this["idcard"].asPreviewString(),
    phone = this["phone"].asPreviewString(),
    date = this["date"].asPreviewString(),
)

private fun Map<String, Any?>.toPreviewBillInfo(): PreviewBillInfo = PreviewBillInfo(
    billType = this["billType"].asPreviewString(),
    firstLicenceDate = this["firstLicenceDate"].asPreviewString(),
    departureDate = this["departureDate"].asPreviewString(),
    carSystem = this["carSystem"].asPreviewString(),
    carType = this["carType"].asPreviewString(),
    truckType = this["truckType"].asPreviewString(),
)

private fun PreviewBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "manageContract" to manageContract,
    "owner" to mapOf(
        "userId" to owner.userId,
        "phone" to owner.phone,
    ),
)

/**
 * "code" wins over "status". If "code" is missing or not numeric, "status" is used, and 0 when
 * both are absent.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asPreviewInt(this["status"].asPreviewInt(0))

/**
 * "msg" wins over "message", and a blank result becomes fallback.
 */
internal fun Map<String, Any?>.responseMessage(fallback: String): String = this["msg"].asPreviewString(this["message"].asPreviewString(fallback)).ifBlank { fallback }

private fun Any?.asPreviewString(defaultValue: String = ""): String = when (this) {
    is String -> this
    // JSONObject.NULL counts as missing. Maps, lists and other types also give defaultValue.
    null, JSONObject.NULL -> defaultValue
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Fractional numbers truncate (3.9 gives 3). Strings are trimmed first (" 42 " gives 42), and
 * "4.5" as a string gives defaultValue.
 */
private fun Any?.asPreviewLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * toInt() on a Long outside the Int range wraps instead of failing.
 */
private fun Any?.asPreviewInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}
