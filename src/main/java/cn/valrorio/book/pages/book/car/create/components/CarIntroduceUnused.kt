/*
 * Builds an editable car introduction text for one BillDetail and lets the user copy it. The text
 * comes from buildCarIntroduceText over four inputs held in Compose state: the bill, the selected
 * tab (introduceTab), the chosen new-car price and the merchant remarks text from
 * buildMerchantInfo. The tab chips, the price dropdown and the remark chips each store their new
 * input first and then rebuild carIntroduceText, so the text matches the inputs at the moment of
 * the change. Hand edits in either text field last only until the next rebuild overwrites them.
 */
package cn.valrorio.book.pages.book.car.create.components

// The feature label of another version (id / name); the page reads the one of FeatureLabel.kt (index / label).
// Moved here unchanged from CarIntroduce.kt, left out of the build.

/**
 * 车辆配置
 */
data class FeatureLabel(
    val id: Int,
    val name: String
)

// The introduce dialog of another version (bill / onClose, over CarBillCreateListViewModel, TextCheck and
// EdgeSnapDropdown that no file holds); nothing calls it. Moved here unchanged from CarIntroduce.kt.

@Composable
fun CarIntroduce(
    bill: BillDetail,
    onClose: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val vm: CarBillCreateListViewModel = viewModel()
    var introduceTab by remember { mutableIntStateOf(0) } // 0特价车 1精品车 2描述 3新到通知
    /**
     * The starting price is read from bill.otherDescription by the view model. Because of remember
     * it is computed only on first composition, so a later change to bill does not reset it.
     */
    var newPrice by remember { mutableStateOf(vm.extractNewCarPriceFromOtherDescription(bill.otherDescription)) }
    var remarksText by remember {
        // Starts with all three remark flags off, the same state updateRemarks produces when
        // called with no arguments.
        mutableStateOf(buildMerchantInfo(bill, false, false, false))
    }
    var carIntroduceText by remember {
        // Built once with tab 0, so the first text shown matches the chip that starts out checked.
        mutableStateOf(buildCarIntroduceText(bill, 0, newPrice, remarksText))
    }

    /**
     * Switching tab rebuilds from the current price and remarks, which discards any hand edits
     * made in the introduction field.
     */
    fun regenerate(tab: Int) {
        introduceTab = tab
        carIntroduceText = buildCarIntroduceText(bill, tab, newPrice, remarksText)
    }

    /**
     * The flags default to false, so each call replaces all three rather than toggling one. For
     * example, tapping 临牌 and then 是否降价 gives depreciation true and temp false, not both on.
     */
    fun updateRemarks(temp: Boolean = false, depreciation: Boolean = false, maintenance: Boolean = false) {
        remarksText = buildMerchantInfo(bill, temp, depreciation, maintenance)
        carIntroduceText = buildCarIntroduceText(bill, introduceTab, newPrice, remarksText)
    }

    /**
     * Runs on first composition and again whenever newPrice changes, rebuilding with the current
     * tab and remarks.
     */
    LaunchedEffect(newPrice) {
        carIntroduceText = buildCarIntroduceText(bill, introduceTab, newPrice, remarksText)
    }

    /**
     * Holds at most one entry. A referPrice of "12.5" yields "12.5万元", while a blank value or
     * exactly "0" leaves the list empty.
     */
    val newPriceItems = remember(bill.carSystem, bill.referPrice) {
        val list = mutableListOf<String>()
        if (bill.referPrice.isNotBlank() && bill.referPrice != "0") list.add("${bill.referPrice}万元")
        list
    }

    /**
     * Each label is matched by its exact string in the click handler below. Renaming one here
     * without changing the matching when branch makes its click do nothing.
     */
    val remarksItems = remember {
        listOf("临牌", "是否降价", "是否保养过", "临牌+降价", "临牌+保养", "降价+保养")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 标题栏
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(Color.White)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClick { onClose() },
                contentAlignment = Alignment.CenterStart
            ) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = Color(0xFF333333)
                )
            }
            Text("车辆介绍", Modifier.weight(1f).textAlignCenter(), fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
            // 右侧占位，保持标题真正居中
            Box(Modifier.size(44.dp))
        }

        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each chip calls regenerate with its own index, and checked is derived from
                // introduceTab. Tapping the chip that is already checked still rebuilds the text
                // and drops hand edits.
                TextCheck(
                    text = "特价车",
                    checked = introduceTab == 0,
                    onCheckedChange = { regenerate(0) }
                )
                TextCheck(
                    text = "精品车",
                    checked = introduceTab == 1,
                    onCheckedChange = { regenerate(1) }
                )
                TextCheck(
                    text = "描述",
                    checked = introduceTab == 2,
                    onCheckedChange = { regenerate(2) }
                )
                TextCheck(
                    text = "新到通知",
                    checked = introduceTab == 3,
                    onCheckedChange = { regenerate(3) }
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "复制",
                    Modifier
                        .background(colorResource(R.color.theme), RoundedCornerShape(3.dp))
                        .padding(horizontal = 15.dp, vertical = 5.dp)
                        .noRippleClick {
                            // Copies whatever the field holds right now, hand edits included, not
                            // a freshly rebuilt text.
                            clipboard.setText(AnnotatedString(carIntroduceText))
                            Uni.showToast("复制成功")
                        },
                    color = Color(0xFFFFFFFF)
                )
            }

            nut()

            // Kept as a MutableState object rather than a plain Boolean and passed to
            // EdgeSnapDropdown as expanded.
            val newPriceExpanded = remember { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.Start)
            ) {
                Text(
                    "新车指导价:",
                    Modifier.weight(2f),
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF898989)
                )
                // onSelected sets newPrice and rebuilds at once with sel. The LaunchedEffect keyed
                // on newPrice then runs and rebuilds again from the same tab and remarks.
                EdgeSnapDropdown(
                    value = newPrice,
                    placeholder = "请选择",
                    items = newPriceItems,
                    onSelected = { sel ->
                        newPrice = sel
                        carIntroduceText = buildCarIntroduceText(bill, introduceTab, sel, remarksText)
                    },
                    enabled = true,
                    expanded = newPriceExpanded,
                    trailing = {
                        Text(
                            "▼",
                            color = Color(0xFFA19FA1),
                            fontSize = 12.sp
                        )
                    },
                    popupEdgeAlign = "match_trigger",
                    triggerColor = Color(0xFFF6F8FB),
                    triggerCornerRadius = 5.dp,
                    triggerHorizontalPadding = 6.dp,
                    triggerVerticalPadding = 3.dp,
                    modifier = Modifier.weight(3f)
                )

            }
            nut()

            // Edits write straight into carIntroduceText and stay until a tab chip, a price choice
            // or a remark chip triggers a rebuild.
            TextField(carIntroduceText, { carIntroduceText = it }, vPSH = 5.dp, shape = RoundedCornerShape(3.dp))
            nut()

            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.Start)
            ) {
                Text("商家备注:", fontWeight = FontWeight.Medium, color = Color(0xFF898989))
                remarksItems.forEach { item ->
                    Text(
                        text = item,
                        Modifier
                            .background(
                                colorResource(id = R.color.theme1),
                                RoundedCornerShape(3.dp)
                            )
                            .padding(horizontal = 5.dp, vertical = 3.dp)
                            .noRippleClick {
                                // Only these six labels are handled. Each branch builds a new
                                // remarks text from the bill and the chosen flags, and
                                // updateRemarks then feeds that text into a rebuilt introduction.
                                when (item) {
                                    "临牌" -> updateRemarks(temp = true)
                                    "是否降价" -> updateRemarks(depreciation = true)
                                    "是否保养过" -> updateRemarks(maintenance = true)
                                    "临牌+降价" -> updateRemarks(temp = true, depreciation = true)
                                    "临牌+保养" -> updateRemarks(temp = true, maintenance = true)
                                    "降价+保养" -> updateRemarks(depreciation = true, maintenance = true)
                                }
                            },
                    )
                    TextField(remarksText, { remarksText = it }, vPSH = 5.dp, shape = RoundedCornerShape(3.dp))
                    nut()
                }
                nut()
            }
        }
    }
}
