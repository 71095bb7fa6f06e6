/*
 * Builds the Compose screen for filing an alarm against a book, a car or a book car. Each of the
 * three entry composables reads its config with PageBindingReader.read, passes the parsed params
 * to PageBindingReader.create, and hands the resulting binding and the callbacks to AlarmPage. The
 * private composables are building blocks: an icon row, a summary of added members, a required
 * detail field, a nine-slot image strip, a save button and a dimmed tip dialog. None of them edits
 * data itself; text edits, image adds, deletes and previews and dialog dismissal all go back
 * through caller callbacks, so the caller owns the state. The data classes mirror the submitted
 * JSON with snake_case fields, and the scene helper maps a scene string to exactly one entry key.
 */
package cn.valrorio.book.pages.book.car.alarm

// The alarm page of another version (a group/benefit-rate member model and a page binding that no file holds).
// Nothing calls it; it stays out of the build (see README).

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.AppRuntime
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import cn.valrorio.book.services.getBookContactService
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.getAlarmService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Holds the same four numbered rules as one string, with the points joined by "\n".
 */
private const val DEFAULT_ALARM_TIP =
    "1. 报警车辆必须登记在账簿中。\n" + "2. 报警车辆在账簿中如有欠款且未还，系统会自动将您的反馈转发给您和被报警车辆，以便于您向对方追讨欠款；若无欠款系统也会自动转发给您，以便您与被报警车辆进行协商处理；若该车辆已还款，则您有权根据本地区二手车交易指导价撤销已经付给对方的砍价金额。\n" + "3. 凡属\"盗抢\"报警，请在此提供双方信息及车辆信息，系统会按照\"报警后由客户向该车辆提出索赔\"的方式，即有客户自主判断车辆的真伪、状态、索赔方案，车商不追究报警人的连带责任。\n" + "4. 凡属诈骗该车辆固定资产不还的报警，不同区域在操作这类纠纷上出台了政策，如若原地区已出台处理方案，则以原处理方案为准。"

/**
 * 普通报警入口。
 */
@Composable
fun Alarm(
    config: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The config is read first so its parsed params can be passed to create. All three entry
    // points build the same AlarmPage this way.
    val readPage = PageBindingReader.read(config)
    AlarmPage(
        pageBinding = PageBindingReader.create(config, readPage.params),
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * 车辆报警入口。
 */
@Composable
fun CarAlarmAlarmPage(
    config: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Follows the same read-then-create order as Alarm, so all three entries differ only in their
    // name and their parameter defaults.
    val readPage = PageBindingReader.read(config)
    AlarmPage(
        pageBinding = PageBindingReader.create(config, readPage.params),
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * 账簿车辆报警入口。
 */
@Composable
fun BookCarAlarmAlarmPage(
    config: Map<String, Any>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    ) {
    // Unlike the other two entries, config, onBack and onNavigate have no defaults here, so every
    // caller must pass all three.
    val readPage = PageBindingReader.read(config)
    AlarmPage(
        pageBinding = PageBindingReader.create(config, readPage.params),
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Draws a white row with rounded 8dp corners, a fixed slot on the left for the icon and a column
 * for the content. The icon lambda is invoked inside the slot Box each time the row composes.
 */
@Composable
private fun AlarmRow(icon: () -> Unit, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 16dp icon slot keeps the content column aligned from row to row.
        Box(modifier = Modifier.width(16.dp), contentAlignment = Alignment.CenterStart) { icon() }
        // The slot plus this gap put the content 20dp (16 + 4) from the row's inner padding edge.
        Spacer(modifier = Modifier.width(4.dp))
        // weight(1f) gives the content column all the width left after the 16dp slot and the 4dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}

/**
 * Renders nothing for an empty list. Only the first member is named. For example, three members
 * with the first nicknamed "A" at rate 40 give "已添加 3 位当事人" and "A 等 ｜ 代表获益40%".
 */
@Composable
private fun AlarmMemberSummary(members: List<AlarmMember>) {
    // Returning early emits nothing at all, so no grey card or padding is left behind when no one
    // has been added.
    if (members.isEmpty()) {
        return
    }
    // first() cannot throw here, because an empty list has already returned above.
    val firstMember = members.first()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF7F7F7))
            .padding(10.dp),
    ) {
        // Exactly one member gets the count-free label; two members give "已添加 2 位当事人".
        Text(
            text = if (members.size == 1) "已添加当事人" else "已添加 ${members.size} 位当事人",
            color = Color(0xFF3D3D3D),
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
        )
        Text(
            text = buildString {
                // A null or blank nickname falls back to a placeholder label.
                append(firstMember.nickname.orEmpty().ifBlank { "未命名当事人" })
                // The " 等" suffix marks that more members exist beyond the one named.
                if (members.size > 1) {
                    append(" 等")
                }
                // benefit_rate is printed as a raw Int followed by a percent sign; a default
                // member with rate 0 shows "代表获益0%".
                append(" ｜ 代表获益${firstMember.benefit_rate}%")
            },
            color = Color(0xFF8A8A8A),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * When showError is true the box gets a pink fill and a red border. The field height is fixed by
 * the caller, not by the text length.
 */
@Composable
private fun AlarmContentInput(
    content: String,
    showError: Boolean,
    height: Dp,
    onContentChange: (String) -> Unit,
) {
    // The fill and the border both switch on showError. then() appends either the border or the
    // empty Modifier, so the rest of the chain stays the same in both cases.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (showError) Color(0xFFFFF6F6) else Color(0xFFF7F7F7))
            .then(
                if (showError) {
                    // The border uses the same 8dp shape as the clip, so its corners line up with
                    // the clipped fill.
                    Modifier.border(1.dp, Color(0xFFFFD5D5), RoundedCornerShape(8.dp))
                } else {
                    // The empty Modifier adds nothing, so the box has no border in the normal
                    // state.
                    Modifier
                },
            )
            .padding(10.dp),
    ) {
        // The label and the marker are one annotated string, so they wrap and align as a single
        // Text.
        Text(
            text = buildAnnotatedString {
                append("报警详情")
                // Only the " *" span is coloured red; the label keeps the Text's own grey colour.
                append(AnnotatedString(" *", SpanStyle(color = Color(0xFFFF4D4D))))
            },
            color = Color(0xFF3D3D3D),
            fontSize = 13.sp,
        )
        // The field is fully hoisted. It shows whatever content the caller passes in, and each
        // edit only reaches onContentChange, so typing appears only after the caller stores the
        // new value and recomposes.
        BasicTextField(
            value = content,
            onValueChange = onContentChange,
            textStyle = TextStyle(
                color = Color(0xFF262626),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .height(height),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize()) {
                    // The hint shows only while content is exactly empty; a single space hides it.
                    // It sits under innerTextField in the same Box.
                    if (content.isEmpty()) {
                        Text(
                            text = "点重要内容可以吸引更多人的关注哦~",
                            color = Color(0xFFAAAAAA),
                            fontSize = 14.sp,
                        )
                    }
                    // innerTextField is what draws the editable text and cursor. The decoration
                    // box must call it for the field to show any input.
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Lays out the thumbnails in list order, then the add tile. Every change to the list comes from
 * the caller through the index callbacks or onAddImage.
 */
@Composable
private fun AlarmImagesRow(
    images: List<String>,
    onDeleteImage: (Int) -> Unit,
    onPreviewImage: (Int) -> Unit,
    onAddImage: () -> Unit,
) {
    // The horizontal scroll plus a wrapContentWidth row let the thumbnails extend past the screen
    // width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
    ) {
        Row(modifier = Modifier.wrapContentWidth()) {
            // With an empty list only the add tile is shown.
            if (images.isNotEmpty()) {
                // Indices refer to positions in the current list. After a delete, later images
                // shift down by one on the next recomposition.
                images.forEachIndexed { imageIndex, url ->
                    AlarmImageItem(
                        imageUrl = url,
                        imageIndex = imageIndex,
                        onDeleteImage = onDeleteImage,
                        onPreviewImage = onPreviewImage,
                    )
                }
            }
            // The add tile appears only while fewer than 9 images are present, so the row holds at
            // most 9 images.
            if (images.size < 9) {
                // The add tile has the same 80dp size and 8dp corners as a thumbnail. With 8
                // images it still shows; with 9 it is gone, and it comes back as soon as one is
                // deleted.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF2F2F2))
                        .clickable { onAddImage() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The plus sign is the tile's only content; the whole tile takes the tap.
                    Text(
                        text = "+",
                        color = Color(0xFF7E7E7E),
                        fontSize = 20.sp,
                    )
                }
            }
        }
    }
}

/**
 * Tapping the thumbnail previews the image and tapping the badge deletes it; both report this
 * item's index.
 */
@Composable
private fun AlarmImageItem(
    imageUrl: String,
    imageIndex: Int,
    onDeleteImage: (Int) -> Unit,
    onPreviewImage: (Int) -> Unit,
) {
    // The outer Box has no size of its own. It wraps the 80dp thumbnail, so TopEnd aligns the
    // badge to the thumbnail's corner.
    Box(modifier = Modifier) {
        // clip comes before clickable, so the press ripple stays inside the rounded corners.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFEFEFEF))
                .clickable { onPreviewImage(imageIndex) },
            contentAlignment = Alignment.Center,
        ) {
            // The image is scaled with Crop to fill the 80dp square, and it is given the same 8dp
            // shape as the tile behind it.
            PortalImage(
                source = imageUrl,
                contentDescription = "报警图片",
                modifier = Modifier.size(80.dp),
                contentScale = ContentScale.Crop,
                shape = RoundedCornerShape(8.dp),
                placeholder = { Text("🖼", fontSize = 20.sp) },
                loadingPlaceholder = { Text("🖼", fontSize = 20.sp) },
                errorPlaceholder = { Text("IMG", fontSize = 12.sp, color = Color(0xFF9E9E9E)) },
            )
        }
        // Declared after the thumbnail, so the badge is drawn on top and receives taps first. The
        // offset shifts it 5dp right and 5dp up so it sits over the corner.
        Box(
            modifier = Modifier
                .size(25.dp)
                .align(Alignment.TopEnd)
                .offset(x = 5.dp, y = (-5).dp)
                .clip(CircleShape)
                .background(Color(0x88000000))
                .clickable { onDeleteImage(imageIndex) },
            contentAlignment = Alignment.Center,
        ) {
            // The × glyph is white on the translucent dark circle, so it stays readable over any
            // thumbnail.
            Text(
                text = "×",
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Tapping gives no ripple because indication is null. The interaction source is remembered across
 * recompositions.
 */
@Composable
private fun AlarmSaveButton(onSaveAlarm: () -> Unit) {
    // The outer Box only adds a 24dp gap above the button and centres it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A corner radius of 22dp is half of the 44dp height, which makes the button a pill with
        // fully rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF262626))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSaveAlarm() },
            contentAlignment = Alignment.Center,
        ) {
            // The button's only content is this label.
            Text(
                text = "立即通知",
                color = Color(0xFFFFF5A6),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-screen dimmed overlay. It closes only through the × or the confirm button, which both call
 * onDismissAlarmTip.
 */
@Composable
private fun AlarmTipDialog(onDismissAlarmTip: () -> Unit) {
    // One interaction source is shared by the card's click handler and the confirm button. Both
    // pass indication = null, so neither shows a ripple.
    val dialogSource = MutableInteractionSource()
    // The dimmed backdrop has no click handler of its own, so a tap outside the card does not
    // close the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler makes taps on the card itself do nothing and produce no ripple.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0XFFF6F6F6))
                .clip(RoundedCornerShape(12.dp))
                .padding(vertical = 16.dp)
                .align(Alignment.Center)
                .clickable(
                    interactionSource = dialogSource,
                    indication = null,
                ) {},
        ) {
            // The title row has a flexible spacer on each side of the title and the × at the right
            // end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two equal-weight spacers split the width left after the title and the × are
                // measured. The title is therefore centred between the card's left edge and the ×,
                // not across the full card.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "使用提示",
                    color = Color(0xFF262626),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.weight(1f))
                // Padding comes after clickable, so the 4dp on each side is part of the tap area
                // around the ×.
                Text(
                    text = "×",
                    color = Color(0xFF262626),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onDismissAlarmTip() }
                        .padding(horizontal = 4.dp),
                )
            }

            // A 10dp gap under the title, followed by a 0.5dp divider line.
            Box(modifier = Modifier.fillMaxWidth().height(10.dp))
            // A 0.5dp Spacer with a faint background serves as the divider line.
            Spacer(modifier = Modifier.height(0.5.dp).fillMaxWidth().background(Color(0x22000000)))

            // The 16dp side padding matches the title row, so the paragraphs line up with the
            // header.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp, start = 16.dp, end = 16.dp),
            ) {
                // The paragraph texts are written inline here, so editing DEFAULT_ALARM_TIP does
                // not change what this dialog shows.
                AlarmTipParagraph(
                    "1.",
                    "报警车辆必须登记在账簿中。",
                )
                // padding(vertical = 10.dp) on an empty Spacer adds 10dp above and below, so each
                // gap between paragraphs is 20dp.
                Spacer(modifier = Modifier.padding(vertical = 10.dp))
                AlarmTipParagraph(
                    "2.",
                    "报警车辆在账簿中如有欠款且未还，系统会自动将您的反馈转发给您和被报警车辆，以便于您向对方追讨欠款；若无欠款系统也会自动转发给您，以便您与被报警车辆进行协商处理；若该车辆已还款，则您有权根据本地区二手车交易指导价，撤销已经付给对方的砍价金额。",
                )
                // Same 20dp gap as the one after the first paragraph.
                Spacer(modifier = Modifier.padding(vertical = 10.dp))
                // The quotation marks are written as Unicode escapes, while the constant uses
                // escaped ASCII quotes, so the two texts are not byte-identical.
                AlarmTipParagraph(
                    "3.",
                    "凡属\u201C盗抢\u201D，请在此提供双方信息及车辆信息，系统会按照\u201C报警后由客户向该车辆提出索赔\u201D，即有客户自主判断车辆的真伪、状态，索赔方案，车商不追究报警人的连带责任。",
                )
                Spacer(modifier = Modifier.padding(vertical = 10.dp))
                AlarmTipParagraph(
                    "4.",
                    "凡属诈骗该车辆固定资产不还的报警，不同区域在操作这类纠纷上出台了政策，如若原地区已出台处理方案，则以原处理方案为准。",
                )
            }

            // Leaves 24dp between the last paragraph and the confirm button.
            Spacer(modifier = Modifier.height(24.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The confirm button is the same 44dp pill as the save button, and it calls the
                // same dismiss callback as the ×.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0XFF262626))
                        .clickable(interactionSource = dialogSource, indication = null) { onDismissAlarmTip() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "我知道了",
                        color = Color(0xFFFFFFFF),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * The index is kept in its own Text so that wrapped lines of content stay aligned after the
 * number. weight(1f) gives the content the remaining width.
 */
@Composable
private fun AlarmTipParagraph(index: String, content: String) {
    // Top alignment keeps the number level with the first line when the content wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        Text(text = index, color = Color(0xFF262626), fontSize = 14.sp)
        // lineHeight 22sp is set only on the content, so the content's first line can sit slightly
        // lower than the index, which uses the default line height.
        Text(
            text = content,
            color = Color(0xFF262626),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * 报警当事人。
 */
data class AlarmMember(
    var group_id: Long = 0,
    var account_order: Int = 0,
    var benefit_rate: Int = 0,
    var role: String? = "",
    var nickname: String? = "",
    var wallet_account: String? = "",
)

/**
 * JSON 对应的提交数据结构。
 */
data class AlarmData(
    var id: Long = 0,
    var content: String? = "",
    var images: List<String>? = listOf(),
    var state: Int = 0,
    var book_id: Long = 0,
    var car_id: Long = 0,
    var book_car_id: Long = 0,
    var bill_id: Long = 0,
    var target_id: Long = 0,
    var alarm_book_type: Int = 0,
    var alarm_member_count: Int = 2,
    var notify_func: String? = "",
    var notify_id: Long = 0,
    var alarm_members: List<AlarmMember>? = listOf(),
)

/**
 * All fields are mutable and have defaults, so on the JVM an instance can be built with no
 * arguments and filled in field by field.
 */
data class AlarmBillInfo(
                         var book_name: String? = "",
                         var address: String? = "",
                         var day_rates: Double = 0.0,)

/**
 * The four fields are plain values with defaults; object_type, self_holding and has_manager are
 * Ints and type_text is a nullable String.
 */
data class AlarmBookInfo(
                         var object_type: Int = 0,
                         var type_text: String? = "",
                         var self_holding: Int = 0,
                         var has_manager: Int = 0,)

/**
 * Defaults build the whole nested binding chain, so list_view is never null on a default instance.
 */
data class AlarmSelectTargetDialogLayoutControlsBinding(
                                                        var list_view: AlarmTargetListViewBinding = AlarmTargetListViewBinding(),)

/**
 * The default value builds the whole binding chain, so layout_controls.list_view can be reached on
 * a default instance without null checks.
 */
data class AlarmSelectTargetDialogRuntimeBinding(
                                                 var layout_controls: AlarmSelectTargetDialogLayoutControlsBinding = AlarmSelectTargetDialogLayoutControlsBinding(),)

/**
 * 按场景返回报警入口：账簿车辆、车辆或普通报警。
 */
internal fun alarmPageVisibleEntries(scene: String): List<String> =
    if (scene.contains("book_car")) listOf("book_car_alarm") else if (scene.contains("car")) listOf("car_alarm") else listOf("alarm")
