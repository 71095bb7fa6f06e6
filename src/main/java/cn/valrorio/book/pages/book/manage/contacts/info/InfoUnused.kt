package cn.valrorio.book.pages.book.manage.contacts.info

// Another version of the member info page, moved out of Info.kt unchanged and left out of the build: its profile card and
// setting row (trueName, TextView, DisplayServiceFont: no file holds them; the page draws the other copies), its delete
// runner (BookManageContactsInfoPageOnDeleteClick: no file holds it) and its UniCloud record/delete calls (UniCloud,
// getAppConfig, openId: no file holds them; Info.kt posts through memberDocResponse and confirmDeleteResponse).

@Composable
private fun ContactInfoProfileCard(
    data: ContactInfoData,
    inShops: Int,
    isRoleOwner: Boolean,
    primary: Color,
    secondary: Color,
    background: Color,
    onUinfo: () -> Unit,
    onCall: () -> Unit,
    onShop: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onUinfo)
            .padding(horizontal = 15.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the portrait is blank, the avatar slot is dropped entirely and the text column
        // starts at the row's left padding.
        if (data.portrait.trim().isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.icon_default_user_rec),
                contentDescription = "",
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(25.dp)),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val name = data.trueName.trim()
                val nick = data.nickname.trim()
                // A registered contact with a real name shows name and nickname joined with no
                // separator, e.g. "张三" + "小张" gives "张三小张". With no usable name, the nickname is
                // shown, or "-" when that is blank too. An unregistered contact with a name but no
                // nickname also gets "-".
                val trueNameValue =
                    when {
                        name.isNotEmpty() && data.userId > 0L -> name + nick
                        nick.isEmpty() -> "-"
                        else -> nick
                    }
                TextView(text = trueNameValue, color = secondary, fontSize = 15f)
                // userId <= 0 marks an unregistered contact. Such a contact gets the "未注册" badge
                // instead of the shop badge.
                if (data.userId <= 0L) {
                    Text(
                        text = "未注册",
                        color = primary,
                        fontSize = DisplayServiceFont(10f),
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .background(primary.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        maxLines = 1,
                    )
                }
                // The shop count badge is tappable only for registered contacts who are not the
                // book creator. It shows inShops as loaded by refreshOnShowData.
                if (data.userId > 0L && !isRoleOwner) {
                    Text(
                        text = "绑定店铺 " + inShops.toString(),
                        color = primary,
                        fontSize = DisplayServiceFont(10f),
                        modifier = Modifier
                            .clickable(onClick = onShop)
                            .padding(start = 5.dp)
                            .background(primary.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        maxLines = 1,
                    )
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The phone number is trimmed for display. Only the small icon beside it triggers
                // the call, not the number text.
                TextView(text = data.phone.trim(), color = secondary, fontSize = 15f)
                Image(
                    painter = painterResource(id = R.drawable.icon_call),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(13.dp)
                        .height(13.dp)
                        .clickable(onClick = onCall),
                )
            }
        }
    }
}

@Composable
private fun ContactInfoSettingRow(
    title: String,
    value: String,
    valueColor: Color,
    titleColor: Color,
    arrowColor: Color,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextView(text = title, color = titleColor, fontSize = 15f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextView(text = value, color = valueColor, fontSize = 15f)
            Image(
                painter = painterResource(id = R.drawable.icon_nosecret_right_arrow),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 6.dp)
                    .width(5.dp)
                    .height(10.dp),
                colorFilter = ColorFilter.tint(arrowColor),
            )
        }
    }
}


private fun BookManageContactsInfoPageRunDelete(
    isDirty: Boolean,
    isSubmitting: Boolean,
    type: MutableState<String>,
    info: MutableState<ContactInfoData>,
    coroutineScope: CoroutineScope,
    bookInfo: MutableState<ContactBookInfo>,
    mergeTick: MutableLongState,
    onExit: () -> Unit,
    logger: Logger
) {
    BookManageContactsInfoPageOnDeleteClick(isDirty, isSubmitting, type, info, coroutineScope, bookInfo, mergeTick, onExit, logger)
}


/* UniCloud calls replaced in onRecord and confirmDelete:
                // When openId is "local", the "-local" cloud object is called.
                UniCloud.callFunction(
                    principal = getUserService().openId,
                    cloudObjectName = if (getUserService().openId == "local") "record-local" else "record",
                    provider = "alipay",
                    space = getAppConfig().cloudSpace,
                    method = "find",
                    params = mapOf(
                        "book_id" to targetBookId,
                        "user_id" to userId,
                        "is_structured" to true
                    )
                )

                UniCloud.callFunction(
                    principal = runtimeUserId,
                    cloudObjectName = if (getUserService().openId == "local") "contact-local" else "contact",
                    provider = "alipay",
                    space = getAppConfig().cloudSpace,
                    method = "delete",
                    params = mapOf(
                        "book_id" to bookState.value.bookId,
                        "user_id" to targetUserId,
                        "phone" to targetPhone
                    )
                )
*/
