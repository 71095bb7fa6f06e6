package cn.valrorio.book.pages.book.common.custom

/**
 * For the income/expense types, any title other than "编辑支出项目" falls to the income wording.
 */
private fun getBtnName(type: String, title: String = "") = when (type) {
    "payType" -> "新增支付方式"
    "kaipiao" -> "新建名称"
    "newCar" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "car" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "daily" -> if (title == "编辑支出项目") "新增支出项" else "新增收入项"
    "depart" -> "新增部门"
    "departJob" -> "新增岗位"
    "label" -> "新增车辆标签"
    "vehicletype" -> "新增车辆类型"
    "carport" -> "添加停放门店/场地"
    "loanCompany" -> "添加车贷公司"
    "soldCost" -> "新增支出项目"
    "soldSale" -> "新增收入项目"
    "soldGuarantee" -> "新增售后质保类型"
    "soldName" -> "新增售后主题"
    "soldShop" -> "新增售后门店"
    "bookDetail" -> if (title == "编辑投入事项") "新增投入事项名称" else "新增转出事项名称"
    "customerSource" -> "新增客户来源"
    "carChannel" -> "新增收车渠道"
    else -> "新增项目"
}

private fun getNoItemText(type: String, title: String = "") = when (type) {
    "payType" -> "暂无支付方式"
    "kaipiao" -> "暂无项目"
    "newCar" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "car" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "daily" -> if (title == "编辑支出项目") "暂无支出项目" else "暂无收入项目"
    "depart" -> "暂无部门"
    "departJob" -> "暂无岗位"
    "label" -> "暂无车辆标签"
    "vehicletype" -> "暂无车辆类型"
    "carport" -> "暂无停放门店/场地"
    "loanCompany" -> "暂无车贷公司"
    "soldCost" -> "暂无支出项目"
    "soldSale" -> "暂无收入项目"
    "soldGuarantee" -> "暂无售后质保类型"
    "soldName" -> "暂无售后主题"
    "soldShop" -> "暂无售后门店"
    "bookDetail" -> if (title == "编辑投入事项") "暂无投入事项" else "暂无转出事项"
    "customerSource" -> "暂无客户来源"
    "carChannel" -> "暂无收车渠道"
    else -> "暂无项目"
}

private fun getPromptTitle(type: String, title: String, isModify: Boolean) = when (type) {
    "payType" -> if (isModify) "修改支付方式" else "新增支付方式"
    "kaipiao" -> if (isModify) "修改名称" else "新建名称"
    "newCar" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "car" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "daily" -> if (title == "编辑支出项目") {
        if (isModify) "修改支出项" else "新增支出项"
    } else {
        if (isModify) "修改收入项" else "新增收入项"
    }
    "depart" -> if (isModify) "修改部门" else "新增部门"
    "departJob" -> if (isModify) "修改岗位" else "新增岗位"
    "label" -> if (isModify) "修改车辆标签" else "新增车辆标签"
    "vehicletype" -> if (isModify) "修改车辆类型" else "新增车辆类型"
    "carport" -> if (isModify) "修改停放门店/场地" else "添加停放门店/场地"
    "loanCompany" -> if (isModify) "修改车贷公司" else "添加车贷公司"
    "soldCost" -> if (isModify) "修改支出项目" else "新增支出项目"
    "soldName" -> if (isModify) "修改售后主题" else "新增售后主题"
    "soldSale" -> if (isModify) "修改收入项目" else "新增收入项目"
    "soldGuarantee" -> if (isModify) "修改售后质保类型" else "新增售后质保类型"
    "soldShop" -> if (isModify) "修改售后门店" else "新增售后门店"
    "bookDetail" -> if (title == "编辑投入事项") {
        if (isModify) "修改投入事项" else "新增投入事项"
    } else {
        if (isModify) "修改转出事项" else "新增转出事项"
    }
    "customerSource" -> if (isModify) "修改客户来源" else "新增客户来源"
    "carChannel" -> if (isModify) "修改收车渠道" else "新增收车渠道"
    else -> if (isModify) "修改项目" else "新增项目"
}

/**
 * Only the fixed names listed per type count as default; unlisted types have none.
 */
private fun isDefaultItem(type: String, itemName: String): Boolean = when (type) {
    "payType" -> itemName == "其他"
    "newCar" -> setOf("销售价", "收车价", "其他成本", "其他收入").contains(itemName)
    "car" -> setOf("销售价", "收车价", "其他成本", "其他收入").contains(itemName)
    "daily" -> setOf("其他支出", "其他收入").contains(itemName)
    "depart" -> itemName == "部门"
    "departJob" -> itemName == "岗位"
    "soldCost" -> itemName == "发动机机油"
    "soldSale" -> itemName == "其他收入"
    "bookDetail" -> setOf("投入金额", "转出金额").contains(itemName)
    "customerSource" -> itemName == "其他来源"
    "carChannel" -> setOf("寄售", "同行操作", "置换").contains(itemName)
    else -> false
}

private fun createDeleteMessage(type: String, itemName: String): String {
    val typeName = when(type) {
        "kaipiao" -> "开票过户"
        "label" -> "车辆标签"
        "carport" -> "停放门店/场地"
        "customerSource" -> "客户来源"
        "carChannel" -> "收车渠道"
        else -> ""
    }
    // Unlisted types get a blank name and the generic message naming the item; listed types warn
    // that records using it are deleted too.
    return if (typeName.isBlank()){
        "确定删除“${itemName}”项目吗？"
    }else{
        "确定删除吗？删除该${typeName}之后，之前已经使用了该${typeName}的将被一起删除掉！"
    }
}

private fun shouldConfirmModify(promptType: String, type: String): Boolean {
    return promptType == "modify" && type in setOf(
        "customerSource",
        "carChannel",
        "carport",
        "kaipiao",
        "label",
        "daily",
        "car",
        "newCar"
    )
}

private fun requiresNoNumber(type: String): Boolean {
    return type == "car" || type == "newCar" || type == "bookDetail"
}

/**
 * Char.isDigit also counts non-ASCII Unicode digits.
 */
private fun String.hasNumber(): Boolean = any { it.isDigit() }

private fun String.sanitizeCustomName(): String {
    // Characters are stripped before trimming, so spaces exposed at the ends by stripping are also
    // removed.
    return filterNot(::shouldStripFromCustomName).trim()
}

// A plain list payload is used directly; otherwise the items are read from the
// costItems/saleItems (income/expense types) or items field of the payload map.
private fun Any?.extractCustomEditItems(
    type: String,
    itemStatus: String
): List<CustomEditItem> {
    val payload = unwrapData()
    val directRecords = payload.asRecordList()
    // A payload that is already a list wins over the map fields, and each record's fallback index
    // is its position.
    if (directRecords.isNotEmpty()) {
        return directRecords.mapIndexed { index, item -> item.toCustomEditItem(index) }
    }
    // A payload that is neither a list nor a map gives an empty map, so the result is an empty
    // list.
    val map = payload.asMap() ?: emptyMap<String, Any?>()
    // An itemStatus of "投入" is passed on as the "编辑投入事项" title; any other status passes an empty
    // title.
    val fetchStatus = getFetchStatus(type, if (itemStatus == "投入") "编辑投入事项" else "")
    val targetList = when (type) {
        "newCar", "car", "daily", "bookDetail" -> {
            // costItems is chosen when the status is "支出" or "投入", or the fetch status is "支出";
            // every other case reads saleItems.
            if (itemStatus == "支出" || itemStatus == "投入" || fetchStatus == "支出") {
                map["costItems"]
            } else {
                map["saleItems"]
            }
        }

        else -> map["items"]
    }
    return targetList.asRecordList().mapIndexed { index, item -> item.toCustomEditItem(index) }
}

private fun List<CustomEditItem>.rebuildIndexes(): List<CustomEditItem> {
    // Positions replace stored indexes, so after removing the middle of three items the rest are 0
    // and 1.
    return mapIndexed { index, item -> item.copy(index = index) }
}

// Car item lists leave out their first two entries when sorting.
private fun List<CustomEditItem>.toSortList(type: String): List<CustomEditItem> {
    return when (type) {
        "car", "newCar" -> if (size > 2) drop(2) else this
        else -> this
    }
}

private fun Map<String, Any?>.toCustomEditItem(index: Int): CustomEditItem {
    // itemName is read first, with name as the fallback; id likewise falls back to itemId, and
    // index to the list position.
    val itemName = this["itemName"].asString(this["name"].asString())
    return CustomEditItem(
        id = this["id"].asLong(this["itemId"].asLong()),
        itemName = itemName,
        remarks = this["remarks"].asString(),
        sort = this["sort"].asInt(),
        index = this["index"].asInt(index)
    )
}
