/*
 * Turns a Bill and the viewer's book role into the ready-to-show pieces of a list card: role
 * checks, shortened names and codes, image sources, tip icons, the two vehicle-info lines, the
 * title, and colored money labels. All methods are stateless and read only their arguments, so
 * callers can call them in any order through the one shared instance. Role-dependent methods first
 * pass the member role through resolveBookRole. "管理员" and "合伙人" then see profit and cost figures,
 * and every other role sees the base price, performance or commission figures instead. Money
 * values are normalized by getMoneyOrDefault, which puts "--" in place of a missing or blank name.
 */
package cn.valrorio.common.services

import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.MoneyInfo

/**
 * BookBill 列表卡片格式化服务（单例）。
 */
class BookBillItemService private constructor() {

    /**
     * Lazily creates the single instance with double-checked locking: the first null check skips
     * the lock once the instance exists, and the second one, made inside the lock, stops two
     * racing threads from each building one.
     */
    companion object {
        /**
         * Volatile makes a write from one thread visible to the others, so a thread never sees a
         * stale null after another thread has published the instance.
         */
        @Volatile
        private var instance: BookBillItemService? = null

        fun getInstance(): BookBillItemService {
            return instance ?: synchronized(this) {
                instance ?: BookBillItemService().also { instance = it }
            }
        }
    }

    /** 1. 解析账本角色：成员角色为空或为“成员”时回退到单据角色。 */
    fun resolveBookRole(item: Bill, memberRole: String): String {
        // Example: memberRole " 成员 " trims to "成员", so the bill's bookRole is used, say "管理员". If
        // both are empty, the result is the empty string.
        val role = memberRole.trim()
        if (role.isNotEmpty() && role != "成员") return role
        val itemRole = item.bookRole.trim()
        return if (itemRole.isNotEmpty()) itemRole else role
    }

    /**
     * Returns true for any role other than "管理员" and "合伙人", including an empty role. When a bill
     * is given, the role is first resolved against that bill.
     */
    fun isStaff(bookRole: String, item: Bill? = null): Boolean {
        val role = item?.let { resolveBookRole(it, bookRole) } ?: bookRole
        return role != "管理员" && role != "合伙人"
    }

    /**
     * Exact match only. canShowHeche is looser and accepts any role containing "核心".
     */
    fun isCoreStaff(bookRole: String): Boolean = bookRole == "核心员工"

    /** 2. 获取价格类型图片地址（类型为空或为 "0" 时回退 biaojia 本地资源）。 */
    fun getPriceImg(priceType: Any?): PriceImgInfo {
        // asText() turns the untyped value into text. Surrounding spaces are trimmed, so " 0 "
        // also falls back to the local image.
        val type = priceType.asText().trim()
        if (type.isNotEmpty() && type != "0") {
            return PriceImgInfo(
                "https://download.example/app/price/${type}.png",
                "priceimg"
            )
        }
        // The first PriceImgInfo argument is a URL String in one branch and a drawable resource id
        // here, so consumers must handle both.
        return PriceImgInfo(R.drawable.biaojia, "biaojia")
    }

    /** 3. 取车渠道/客源缩写的首字（null 视为 ""）。 */
    fun getCarChannelLetter(channel: String?): String = (channel ?: "").take(1)

    /**
     * Same rule as the channel letter: the first character, or "" for a null or empty source.
     */
    fun getCustomerSourceLetter(source: String?): String = (source ?: "").take(1)

    /** 单据的取车渠道/客源缩写。 */
    fun getCarChannel(item: Bill): String = getCarChannelLetter(item.getCarChannel)

    /**
     * Only the first character of the bill's customer source is shown.
     */
    fun getCustomerSource(item: Bill): String = getCustomerSourceLetter(item.customerSource)

    /** 4. 车位缩写（截断长度默认 6，null 视为 ""）。 */
    fun getCarportShort(v: String?, maxLen: Int = 6): String {
        val carport = v ?: ""
        // "-" and "" are returned unchanged, so a placeholder dash is never given a trailing
        // ellipsis.
        if (carport == "-" || carport.isEmpty()) return carport
        // Example: "ABCDEFGH" with maxLen 6 gives "ABCDEF...". The text is cut to maxLen before
        // the ellipsis is added, so the result can be up to maxLen + 3 characters long.
        if (carport.length > maxLen) return carport.take(maxLen) + "..."
        return carport
    }

    /** 4'. 车位缩写（截断长度默认 5）*/
    fun getCarportShort2(v: String?, maxLen: Int = 5): String = getCarportShort(v, maxLen)

    /** 单据的车位缩写。 */
    fun getCarport(item: Bill): String = getCarportShort(item.carport, 6)
    /**
     * The two card variants differ only in cut length: 6 for getCarport, 5 here.
     */
    fun getCarport2(item: Bill): String = getCarportShort2(item.carport, 5)

    /** 4''. 标签数组（含销售保底时取前 2 条，否则取前 3 条）。 */
    fun getLabels(carLabel: String?, hasSoldGuarantee: Boolean = false): List<String> {
        // The cap leaves room on the card for the guarantee badge, which takes one label slot.
        val maxLabel = if (hasSoldGuarantee) 2 else 3
        val label = carLabel ?: ""
        if (label.isEmpty()) return emptyList()
        // Example: "a,b,c,d" gives [a, b, c], or [a, b] with a guarantee. Empty pieces from ",,"
        // are kept as empty strings.
        return label.split(",").take(maxLabel)
    }

    /** 5. 人员姓名截断（默认 4）。 */
    fun getPersonShort(name: String?, maxLen: Int = 4): String {
        val value = name ?: ""
        // The ellipsis takes the place of the last allowed character. For example, "ABCDE" with
        // maxLen 4 gives "ABC...". maxLen must be at least 1 for non-empty names, because take()
        // throws on a negative count.
        if (value.length > maxLen) return value.take(maxLen - 1) + "..."
        return value
    }

    /** 5'. 评估/退出/取车人员，按状态依次选取。 */
    fun getGetcarPerson(item: Bill, maxLen: Int = 4): String {
        // Priority is assessor, then exit person, then pickup person. Any non-zero status picks
        // that role's name, even if the name is empty.
        val raw = if (item.assessStatus != 0) item.assessPerson
                  else if (item.exitStatus != 0) item.exitPerson
                  else item.getcarPerson
        return getPersonShort(raw, maxLen)
    }

    /** 5''. 销售员。 */
    fun getSalePerson(item: Bill, maxLen: Int = 4): String = getPersonShort(item.salePerson, maxLen)

    /** 6. 是否展示出入库（未指定时默认展示）。 */
    fun shouldShowChuru(showChuru: Boolean? = null): Boolean = showChuru ?: true

    /** 7. 重复 VIN 判定。 */
    fun isRepeatVin(item: Bill): Boolean = item.carVIN.isNotEmpty() && item.repeatVin.isNotEmpty()

    /** 8. 仅在开关开启且为管理员/合伙人时展示批发。 */
    fun showWholesale(showWholesaleFlag: Boolean, bookRole: String): Boolean {
        if (!showWholesaleFlag) return false
        if (bookRole != "管理员" && bookRole != "合伙人") return false
        return true
    }

    /** 9. 出入库状态。 */
    fun getChuruStatus(status: Int? = null): ChuruStatusInfo? {
        // A null status is treated as 0 and produces no badge. Statuses 1 and 2 share one pair of
        // sizes and statuses 3 and 4 share another. Unknown codes also return null.
        return when (status ?: 0) {
            0 -> null
            1 -> ChuruStatusInfo(61.5, 17.5, R.drawable.churu_status3)
            2 -> ChuruStatusInfo(61.5, 17.5, R.drawable.churu_status4)
            3 -> ChuruStatusInfo(42.0, 17.5, R.drawable.churu_status1)
            4 -> ChuruStatusInfo(42.0, 17.5, R.drawable.churu_status2)
            else -> null
        }
    }

    /** 10. 提示图标。 */
    fun getTip(item: Bill): TipResult {
        // The flags are checked in this order and the first match wins. The salePeriod tip appears
        // only while saleStatus is "库存". With no match, the result has resource id 0 and the flag
        // false.
        return when {
            item.showTipBtn.procedureMat -> TipResult(true, R.drawable.procedure_tip)
            item.showTipBtn.annualInspection -> TipResult(true, R.drawable.annualinspection_tip)
            item.showTipBtn.compulsoryInsurance -> TipResult(true, R.drawable.compulsoryinsurance_tip)
            item.showTipBtn.salePeriod && item.saleStatus == "库存" -> TipResult(true, R.drawable.saleperiod_tip)
            else -> TipResult(false, 0)
        }
    }

    /** 11. 是否可展示 heche 入口。 */
    fun canShowHeche(item: Bill, memberRole: String): Boolean {
        val bookRole = resolveBookRole(item, memberRole)
        // The current user's id is compared with the bill's person ids below. A non-positive id
        // never matches, because of the userId > 0L guards.
        val userId = getUserService().user.userId
        val isStaffRole = (bookRole != "管理员" && bookRole != "合伙人")
        // Substring match, so any role containing "核心" counts as core here.
        val isCoreEmployee = bookRole.contains("核心") || bookRole.contains("核心员工")
        // "管理员" and "合伙人" always get the entry. Every other role needs one of the bill's authority
        // grants, checked in order below.
        if (!isStaffRole) {
            return true
        }
        val auth = item.billAuthority
        if (auth.getHeche) {
            return true
        }
        if (auth.coreStaffGetHeche && isCoreEmployee) {
            return true
        }
        if (auth.getcarPersonGetHeche && userId > 0L && userId == item.getcarPersonId) {
            return true
        }
        if (auth.salePersonGetHeche && userId > 0L && userId == item.salePersonId) {
            return true
        }
        return false
    }

    /** 10. 是否有提示。 */
    fun hasTips(item: Bill): Boolean {
        // True when any single condition holds. The money checks need strictly positive amounts,
        // so zero or negative unpaid and uncollected amounts raise no tip.
        return (
            item.carStatus == "待整备" ||
                item.carStatus == "整备中" ||
                item.depositLabel == "标记已定" ||
                item.depositLabel == "约看" ||
                item.depositLabel == "已售" ||
                item.alarm ||
                item.approval == "待审批" ||
                item.approval == "待复核" ||
                item.unpaidMoney > 0.0 ||
                item.uncollectedMoney > 0.0
            )
    }

    /** 12. 首图/视频截帧。 */
    fun getCarFirstImg(item: Bill, bigPic: Boolean = false): Any {
        // The result is an Any: a drawable id when there is no image and no video, or a String
        // source in every other case.
        val firstImg = item.carImage.first
        if (firstImg.isBlank()) {
            if (item.carVideo.isBlank()) {
                return R.drawable.empty
            }
            // With no image, a frame is taken from the video by appending an image-processing
            // query to the video URL.
            return "${item.carVideo}?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
        }
        val style = if (bigPic) "?x-oss-process=style/img-big" else "?x-oss-process=style/img-sm"
        // Only http(s) addresses get the size style appended. Other values, such as local paths,
        // are returned untouched.
        return if (firstImg.startsWith("http")) firstImg + style else firstImg
    }

    /** 13. VIN/车架号/车牌展示。 */
    fun getVinOrLicense(item: Bill, bigPic: Boolean): VinOrLicenseResult {
        val carVIN = item.carVIN
        val carNum = item.carNum
        val licenseNumber = item.licenseNumber
        val list = mutableListOf<String>()

        if (carVIN.isNotEmpty()) {
            var vin = carVIN
            if (bigPic) {
                if (vin.length > 9) {
                    // Example: a 17-character VIN "ABCDEFGHJK1234567" becomes "ABC***234567" on
                    // big cards and "A***234567" on small ones.
                    vin = vin.take(3) + "***" + vin.takeLast(6)
                }
            } else {
                if (vin.length > 7) {
                    vin = vin.take(1) + "***" + vin.takeLast(6)
                }
            }
            if (item.repeatVin.isNotEmpty()) {
                // drop(3) removes the first three masked characters before the "重复" prefix is
                // added. Big: "重复***234567". Small: "A***234567" becomes "*234567", then
                // "重复*234567", and removing stars gives "重复234567".
                vin = "重复" + vin.drop(3)
                if (!bigPic) {
                    vin = vin.replace("*", "")
                }
            }
            list.add(vin)
        }
        if (carNum.isNotEmpty()) {
            var num = carNum
            // The frame number is masked the same way as the small-card VIN, and only on small
            // cards.
            if (!bigPic && num.length > 7) {
                num = num.take(1) + "***" + num.takeLast(6)
            }
            list.add(num)
        }
        if (licenseNumber.isNotEmpty()) {
            list.add(licenseNumber)
        }
        // Only the first two non-empty values among VIN, frame number and licence number are
        // shown, in that order. A third value is dropped.
        return when (list.size) {
            0 -> VinOrLicenseResult(false, false, "", "")
            1 -> VinOrLicenseResult(true, false, list[0], "")
            else -> VinOrLicenseResult(true, true, list[0], list[1])
        }
    }

    /** 14. 车辆信息第一行。 */
    fun getInfos1List(item: Bill): List<String> {
        val billType = item.billType
        val list = mutableListOf<String>()
        // Only "二手车", "抵押车" and "新车" produce entries. Any other bill type yields an empty line.
        if (billType == "二手车" || billType == "抵押车") {
            if (item.firstLicenceDate.isNotEmpty()) list.add(item.firstLicenceDate)
            if (item.vehicleMileage.isNotEmpty()) {
                // Motorcycle mileage is shown in "公里", and every other vehicle type in "万公里".
                list.add(item.vehicleMileage + (if (item.carType == "摩托车") "公里" else "万公里"))
            }
            if (item.environmentalStandard.isNotEmpty()) list.add(item.environmentalStandard)
        }
        if (billType == "新车") {
            if (item.environmentalStandard.isNotEmpty()) list.add(item.environmentalStandard)
            if (item.departureDate.isNotEmpty()) list.add(item.departureDate + "出厂")
        }
        return list.filter { it.isNotEmpty() }
    }

    /**
     * Joins the parts with "丨". An empty list gives "".
     */
    fun getInfos1(item: Bill): String = getInfos1List(item).joinToString("丨")

    /** 15. 车辆信息第二行。 */
    fun getInfos2List(item: Bill): List<String> {
        // Every field is trimmed first, so whitespace-only values compare as empty and are dropped
        // by the final filter.
        val billType = item.billType.trim()
        val carType = item.carType.trim()
        val energyType = item.energyType.trim()
        val vehicleMileage = item.vehicleMileage.trim()
        val truckType = item.truckType.trim()
        val batteryLife = item.batteryLife.trim()
        val driveMode = item.driveMode.trim()
        val carMotor = item.carMotor.trim()
        val carGearbox = item.carGearbox.trim()
        val truckMeasure = item.truckMeasure.trim()
        val horsepower = item.horsepower.trim()
        val truckActuator = item.truckActuator.trim()
        val trailerType = item.trailerType.trim()
        val suspendType = item.suspendType.trim()
        val axlesNumber = item.axlesNumber.trim()
        val truckSeating = item.truckSeating.trim()
        val environmentalStandard = item.environmentalStandard.trim()
        val list = mutableListOf<String>()

        if (billType == "二手车" || billType == "抵押车") {
            // Example: a used "私家车" with energy "纯电动", battery life "500km" and mileage "3" gives
            // ["纯电动", "续航500km", "3万公里"]. Without a battery life, the drive mode takes the second
            // slot.
            if (carType == "私家车" && (energyType == "纯电动" || energyType == "氢燃料")) {
                list.add(energyType)
                list.add(if (batteryLife.isNotEmpty()) "续航" + batteryLife else driveMode)
                if (vehicleMileage.isNotEmpty()) list.add(vehicleMileage + "万公里")
            } else if (carType == "私家车" && (energyType == "插电式" || energyType == "插电式混动" || energyType == "增程式")) {
                // Used cars show "插电式混动" shortened to "插电式". The new-car branch below keeps it
                // unchanged, and there a bare "插电式" falls through to motor and gearbox.
                list.add(energyType.replace("插电式混动", "插电式"))
                list.add(if (batteryLife.isNotEmpty()) "续航" + batteryLife else carMotor)
                if (vehicleMileage.isNotEmpty()) list.add(vehicleMileage + "万公里")
            } else if (carType == "私家车") {
                list.add(carMotor)
                list.add(carGearbox)
                if (vehicleMileage.isNotEmpty()) list.add(vehicleMileage + "万公里")
            }

            // Each truck group below is keyed by a different truckType, so at most one of them
            // adds entries for a given bill.
            if (carType == "卡车货车" && isMainTruckType(truckType)) {
                if (truckType == "搅拌车") {
                    // An empty measure adds "", which the final filter removes. Only "搅拌车" shows a
                    // volume.
                    list.add(if (truckMeasure.isNotEmpty()) "${truckMeasure}方" else "")
                }
                if (horsepower.isNotEmpty()) {
                    list.add(if (horsepower != "纯电动") "${horsepower}马力" else "纯电动")
                }
                list.add(truckActuator)
                if (vehicleMileage.isNotEmpty()) list.add(vehicleMileage + "万公里")
            }

            if (carType == "卡车货车" && truckType == "挂车") {
                list.add(trailerType)
                list.add(suspendType)
                list.add(axlesNumber)
            }

            if (carType == "卡车货车" && (truckType == "面包车/轻客" || truckType == "皮卡")) {
                list.add(carMotor)
                list.add(carGearbox)
                if (truckType == "面包车/轻客") list.add(truckSeating)
            }

            if (carType == "摩托车") {
                list.add(carMotor)
                if (vehicleMileage.isNotEmpty()) list.add(vehicleMileage + "公里")
            }
        } else if (billType == "新车") {
            // New cars start the line with the emission standard and never show mileage.
            if (environmentalStandard.isNotEmpty()) list.add(environmentalStandard)
            if (carType == "私家车" && (energyType == "纯电动" || energyType == "氢燃料")) {
                list.add(energyType)
                list.add(if (batteryLife.isNotEmpty()) "续航" + batteryLife else driveMode)
            } else if (carType == "私家车" && (energyType == "插电式混动" || energyType == "增程式")) {
                list.add(energyType)
                list.add(if (batteryLife.isNotEmpty()) "续航" + batteryLife else carMotor)
            } else if (carType == "私家车") {
                list.add(carMotor)
                list.add(carGearbox)
            }

            if (carType == "卡车货车" && isMainTruckType(truckType)) {
                if (truckType == "搅拌车") list.add(if (truckMeasure.isNotEmpty()) "${truckMeasure}方" else "")
                if (horsepower.isNotEmpty()) {
                    list.add(if (horsepower != "纯电动") "${horsepower}马力" else "纯电动")
                }
                list.add(truckActuator)
            }

            if (carType == "卡车货车" && truckType == "挂车") {
                list.add(trailerType)
                list.add(suspendType)
                list.add(axlesNumber)
            }

            if (carType == "卡车货车" && (truckType == "面包车/轻客" || truckType == "皮卡")) {
                list.add(carMotor)
                list.add(carGearbox)
                if (truckType == "面包车/轻客") list.add(truckSeating)
            }

            if (carType == "摩托车") list.add(carMotor)
        }

        // Trims before testing, so entries that are only spaces are removed here as well.
        return list.filter { it.trim().isNotEmpty() }
    }

    fun getInfos2(item: Bill): String = getInfos2List(item).joinToString("丨")

    /** 15'. 车辆信息（含座位数）。 */
    fun getInfosList(item: Bill): List<String> {
        // The seat count is hidden when unknown (0 or less), for the common value 5, and for "手动"
        // entries with 2 seats. Example: 7 seats gives a leading "7座".
        val showPerson = item.zuowei > 0 && item.zuowei != 5 && !(item.carInfoType == "手动" && item.zuowei == 2)
        val list = mutableListOf<String>()

        // Unlike getInfos2List, this ignores billType and does not trim the fields.
        if (item.carType == "私家车") {
            when {
                item.energyType == "纯电动" || item.energyType == "氢燃料" -> {
                    if (showPerson) list.add("${item.zuowei}座")
                    list.add(item.energyType)
                    list.add(if (item.batteryLife.isNotEmpty()) "续航${item.batteryLife}" else item.driveMode)
                }
                item.energyType == "插电式" || item.energyType == "插电式混动" || item.energyType == "增程式" -> {
                    if (showPerson) list.add("${item.zuowei}座")
                    list.add(item.energyType.replace("插电式混动", "插电式"))
                    list.add(if (item.batteryLife.isNotEmpty()) "续航${item.batteryLife}" else item.carMotor)
                }
                else -> {
                    if (showPerson) list.add("${item.zuowei}座")
                    list.add(item.carMotor)
                    list.add(item.carGearbox)
                }
            }
        }

        if (item.carType == "卡车货车" && isMainTruckType(item.truckType)) {
            if (item.truckType == "搅拌车" && item.truckMeasure.isNotEmpty()) list.add(item.truckMeasure + "方")
            if (item.horsepower.isNotEmpty()) list.add(if (item.horsepower != "纯电动") item.horsepower + "马力" else "纯电动")
            list.add(item.truckActuator)
        }

        if (item.carType == "卡车货车" && item.truckType == "挂车") {
            list.add(item.trailerType)
            list.add(item.suspendType)
            list.add(item.axlesNumber)
        }

        if (item.carType == "卡车货车" && (item.truckType == "面包车/轻客" || item.truckType == "皮卡")) {
            list.add(item.carMotor)
            list.add(item.carGearbox)
            if (item.truckType == "面包车/轻客") list.add(item.truckSeating)
        }

        if (item.carType == "摩托车") list.add(item.carMotor)
        // Keeps whitespace-only entries, since it tests isNotEmpty without trimming.
        return list.filter { it.isNotEmpty() }
    }

    /**
     * Joins the same way as getInfos1 and getInfos2.
     */
    fun getInfos(item: Bill): String = getInfosList(item).joinToString("丨")

    /** 17. 车辆系统行标题。 */
    fun getCarSystemTitle(item: Bill): String {
        // "二手车" and empty types get no prefix. A "抵押车" truck is relabelled "不能过户车". Example: "新车",
        // "卡车货车", "牵引车" and system X give "新车丨牵引车 X".
        val part1 = if (item.billType.isNotEmpty() && item.billType != "二手车") {
            val billType = if (item.carType == "卡车货车" && item.billType == "抵押车") "不能过户车" else item.billType
            "${billType}丨"
        } else {
            ""
        }

        // Every type other than "私家车" and "摩托车" puts the truck type in front of the series,
        // separated by a space.
        val part2 = if (item.carType != "私家车" && item.carType != "摩托车") {
            val truckTypePart = if (item.truckType.isNotEmpty()) "${item.truckType} " else ""
            truckTypePart + item.carSystem
        } else {
            item.carSystem
        }

        return part1 + part2
    }

    /** 18. 成本展示。 */
    fun getChengben(item: Bill, bookRole: String): MoneyDisplay {
        // The role is resolved against the bill first, so an empty or "成员" role can still reach
        // the manager branch through item.bookRole.
        val role = resolveBookRole(item, bookRole)
        val isManager = role == "管理员"
        val isPartner = role == "合伙人"
        if (isManager || isPartner) {
            // A cost of zero or less shows green "本", and a positive one shows red "盈".
            val isLoss = (item.chengben.value <= 0.0)
            return MoneyDisplay(
                color = if (isLoss) "#279f45" else "#c40000",
                text = if (isLoss) "本" else "盈",
                symbol = "",
                money = getMoneyOrDefault(item.chengben)
            )
        }

        // Other roles see the base price, labelled "底" unless showChengben is set. A blank name
        // shows "--", and the color is always green.
        val isBase = !item.dijia.showChengben
        val name = item.dijia.name.ifBlank { "--" }
        return MoneyDisplay(
            color = "#279f45",
            text = if (isBase) "底" else "本",
            symbol = "",
            money = MoneyInfo(name = name, value = item.dijia.value)
        )
    }

    /**
     * The Double value is appended through its string form. Example: name "a" with value 3.0 gives
     * "a3.0元". A null input gives "".
     */
    fun formatMoney(moneyInfo: MoneyInfo?): String {
        if (moneyInfo == null) return ""
        return moneyInfo.name + moneyInfo.value + "元"
    }

    /** 20. 业绩或利润文案。 */
    fun getYingliDisplay(item: Bill, bookRole: String): CommonProfitDisplay {
        val role = resolveBookRole(item, bookRole)
        val isManager = role == "管理员"
        val isPartner = role == "合伙人"
        if (isManager || isPartner) {
            val yingli = getMoneyOrDefault(item.yingli)
            return CommonProfitDisplay(
                show = true,
                color = if (yingli.value < 0.0) "#279f45" else "#c40000",
                symbol = "",
                text = if (yingli.value < 0.0) "亏" else "盈",
                money = yingli
            )
        }
        val profit = getMoneyOrDefault(item.yeji)
        return CommonProfitDisplay(
            show = profit.name != "--",
            color = if (profit.value < 0.0) "#279f45" else "#A90000",
            symbol = "",
            text = "业绩",
            money = profit
        )
    }

    /** 21. 提成或利润文案。 */
    fun getLirunDisplay(item: Bill, bookRole: String): CommonProfitDisplay {
        val showProfit = item.profitSetting.showProfit
        val role = resolveBookRole(item, bookRole)
        val isManager = role == "管理员"
        val isPartner = role == "合伙人"
        if (isManager || isPartner) {
            val lirun = getMoneyOrDefault(item.lirun)
            return CommonProfitDisplay(
                show = showProfit,
                color = if (lirun.value < 0.0) "#279f45" else "#a98b27",
                symbol = "",
                text = if (lirun.value < 0.0) "我亏" else "我的",
                money = lirun
            )
        }
        val raw = getMoneyOrDefault(item.ticheng)
        var name = raw.name
        // Adds a minus sign to a negative commission whose name lacks one. Example: name "200"
        // with value -200.0 shows "-200".
        if (raw.value < 0.0 && !name.contains("-")) name = "-$name"
        val display = MoneyInfo(name = name, value = raw.value)
        return CommonProfitDisplay(
            show = showProfit && display.value != 0.0,
            color = if (display.value < 0.0) "#279f45" else "#a98b27",
            symbol = "",
            text = "提成",
            money = display
        )
    }

    /** 22. 销售价格 Text。 */
    fun getSoldMoneyText(item: Bill): String {
        val soldMoneyName = item.soldMoney.name
        // The sold price wins, and the total sale price is the fallback. Only empty names are
        // skipped, so a name of spaces still counts.
        if (soldMoneyName.isNotEmpty()) return formatMoney(item.soldMoney)
        val allSaleName = item.allSale.name
        if (allSaleName.isNotEmpty()) return formatMoney(item.allSale)
        return ""
    }

    /** 23. 提成或利润 Text。 */
    fun getPerfOrProfitText(item: Bill, memberRole: String): String {
        val role = resolveBookRole(item, memberRole)
        val isManager = role == "管理员"
        val isPartner = role == "合伙人"
        // Roles other than "管理员" and "合伙人" prefer commission. Every role then falls back to profit
        // and then to performance.
        if (!isManager && !isPartner) {
            if (item.ticheng.name.isNotEmpty()) return formatMoney(item.ticheng)
        }
        if (item.lirun.name.isNotEmpty()) return formatMoney(item.lirun)
        if (item.yeji.name.isNotEmpty()) return formatMoney(item.yeji)
        return ""
    }

    /**
     * A null input or a blank name gives the name "--". A null input gives the value 0.0. A new
     * MoneyInfo is always returned.
     */
    private fun getMoneyOrDefault(moneyInfo: MoneyInfo?): MoneyInfo {
        val name = moneyInfo?.name
        return MoneyInfo(
            name = if (name.isNullOrBlank()) "--" else name,
            value = moneyInfo?.value ?: 0.0
        )
    }

    /** 主车型集合。 */
    private fun isMainTruckType(truckType: String): Boolean {
        // Exact matches only. These five truck types share the measure, horsepower and actuator
        // layout in the info lines.
        return truckType == "牵引车" ||
            truckType == "载货车" ||
            truckType == "自卸车" ||
            truckType == "搅拌车" ||
            truckType == "专用车"
    }
}
