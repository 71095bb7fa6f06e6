/*
 * Runs a screen for creating or editing a course entry with category types, a title, tags and
 * answers, where each answer holds text plus uploaded image or video URLs. AddCoursePage builds
 * its form state from the "course" entry in params, which passes through resolveCourse and
 * normalizeCourse, and hands that state to private composables that change it directly. Categories
 * are chosen on another page: openCourseTypeSelector navigates with the event name "course.types",
 * and the reply comes back either as a sticky event read on launch or through the subscription in
 * courseTypeEffect. Both paths end in applyCourseTypes. submit checks the state, sends it on the
 * IO dispatcher to an add or an update path chosen by the id, fires "course-modify" and goes back,
 * while chooseMedia and uploadMedia append uploaded URLs to an answer's imgList.
 */
package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asMapListValue
import cn.valrorio.user.pages.user.asTextListValue
import cn.valrorio.user.pages.user.asTextValue
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.userResponseCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.horizontalScroll
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.displayService
import cn.valrorio.user.pages.user.asMapValue
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject
import androidx.compose.runtime.State
import cn.valrorio.user.pages.user.toMapValue

private const val COURSE_TYPE_ROUTE = "pages/book/common/muti-selector/muti-selector"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val VIDEO_ROUTE = "pages/common/video/video"

/**
 * Options shown in the category selector. openCourseTypeSelector sends each string as both the
 * label and the value, so the selected types that come back are these exact strings.
 */
private val courseTypes = listOf(
    "账本",
    "店铺",
    "合作市场",
    "全国批发",
    "客户",
    "发现",
    "账户",
    "报销审批",
    "考勤打卡",
    "违章查询"
)

/**
 * Used by submit and uploadMedia to log failures; both put "[AddCourse]" before their messages.
 */
private val logger = Logger("AddCourse")

/**
 * Form page for one course. The params entry "course" may be a map or JSON text, and without it
 * every field starts empty. When the id resolves to 0 the page acts as the create form titled 发布;
 * any other id makes it the edit form titled 修改. onBack runs from the nav bar and after a
 * successful submit. onNavigate opens the category selector and the media preview pages.
 */
@Composable
fun AddCoursePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Launches submit and upload coroutines. They belong to this composition, so leaving the page
    // cancels any that are still running.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // All form state below is keyed on params, so a new params map rebuilds course and every list
    // from scratch and drops any edits in progress.
    val course = remember(params) { resolveCourse(params["course"]) }
    // A value of 0 picks create mode everywhere: the nav title here and the "app/add/tutorial"
    // path in submit.
    val courseId = remember(params) { asLongValue(course["id"]) }
    // applyCourseTypes replaces this list as a whole, and the params-keyed DisposableEffect below
    // clears it on dispose.
    val selectedTypes = remember(params) {
        mutableStateListOf<String>().apply {
            addAll(asTextListValue(course["types"]))
        }
    }
    // Holds the raw text as typed; it is trimmed only when the request body is built in submit.
    val titleText = remember(params) { mutableStateOf(asTextValue(course["title"])) }
    // May hold blank entries while editing; submit trims them and drops the blank ones.
    val tags = remember(params) {
        mutableStateListOf<String>().apply {
            addAll(asTextListValue(course["tags"]))
        }
    }
    // Starts with at least one draft, because the first answer editor has no delete action. For
    // example, a course without "answers" gives one empty AnswerDraft, and a course with two
    // answers gives two drafts prefilled with their content and imgList.
    val answers = remember(params) {
        mutableStateListOf<AnswerDraft>().apply {
            val initialAnswers = asMapListValue(course["answers"])
            if (initialAnswers.isEmpty()) {
                add(AnswerDraft())
            } else {
                initialAnswers.forEach { answer ->
                    add(
                        AnswerDraft(
                            initialContent = asTextValue(answer["content"]),
                            initialImgList = asTextListValue(answer["imgList"])
                        )
                    )
                }
            }
        }
    }
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val lightColor = colorResource(R.color.color_F0F0F0)
    val pressedColor = colorResource(R.color.color_pressed)
    val darkTextColor = colorResource(R.color.color_333333)
    val greyTextColor = colorResource(R.color.color_8B8B8B)
    val borderColor = colorResource(R.color.color_DCDCDC)
    // Passed to the submit bar as brandRed. CourseFormInput hardcodes the same value for its
    // cursor on its own.
    val accentColor = Color(0xFFC40000)

    // If a value is pending as a sticky event on "course.types", it overwrites the initial types
    // once for each params value.
    LaunchedEffect(params) {
        EventUtil.consumeSticky("course.types")?.let { rawTypes ->
            applyCourseTypes(selectedTypes, rawTypes)
        }
    }
    // Clears the selection when params change or the page leaves composition.
    DisposableEffect(params) {
        onDispose {
            selectedTypes.clear()
        }
    }
    // Live subscription, so a selection fired while the page is shown goes straight into
    // selectedTypes.
    DisposableEffect(params) {
        courseTypeEffect(selectedTypes)
    }

    // Rebuilt on every recomposition from toList copies and plain maps. The snapshot therefore
    // holds values, not the live state lists that keep changing afterwards.
    val draftSnapshot = listOf(
        selectedTypes.toList(),
        titleText.value,
        tags.toList(),
        answers.map {
            mapOf(
                "content" to it.content,
                "imgList" to it.imgList.toList()
            )
        }
    )

    // 发布 is shown for a new course (id 0) and 修改 for an existing one.
    val title = if (courseId == 0L) "发布" else "修改"

    // Fed to NavBar as confirmUnsavedChanges. resetKey is the loaded course, so the baseline is
    // tied to the params-derived data.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        snapshot = draftSnapshot,
        resetKey = course
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(whiteColor)
            .pointerInput(focusManager) {
                // Any touch on the page drops the keyboard focus.
                awaitEachGesture {
                    // requireUnconsumed = false makes the first down of every gesture clear focus,
                    // even when a child such as a text field or a clickable row has already
                    // consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    focusManager.clearFocus()
                }
            }
    ) {
        // Saving from the unsaved-changes prompt runs the same submit as the bottom button, with
        // the same validation.
        NavBar(
            title = title,
            navBackgroundColor = whiteColor,
            backIconColor = darkTextColor,
            titleColor = darkTextColor,
            confirmUnsavedChanges = hasUnsavedChanges,
            onBackClick = { onBack() },
            onSaveUnsavedChanges = {
                submit(
                    scope = scope,
                    onBack = onBack,
                    id = courseId,
                    title = titleText,
                    tags = tags,
                    types = selectedTypes,
                    answers = answers
                )
            }
        )

        // weight(1f) lets the scrolling form take the space between the nav bar and the submit
        // bar, so the submit bar stays visible below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(whiteColor)
                .verticalScroll(rememberScrollState())
        ) {
            // A tap sends the current selection to the selector, so the selector opens with those
            // items already chosen.
            CourseTypeRow(
                types = selectedTypes,
                onClick = { openCourseTypeSelector(onNavigate, selectedTypes) },
                textColor = darkTextColor,
                pressedBackground = pressedColor,
                dividerColor = borderColor,
                pageBackground = whiteColor
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .background(whiteColor)
            ) {
                CourseFormInput(
                    value = titleText.value,
                    placeholder = "请输入标题",
                    height = 42.dp,
                    singleLine = true,
                    backgroundColor = lightColor,
                    textColor = darkTextColor,
                    placeholderColor = greyTextColor,
                    borderColor = borderColor,
                    showBorder = true,
                    modifier = Modifier.padding(bottom = 15.dp),
                    onValueChange = {
                        titleText.value = it
                    }
                )

                // Tag rows are addressed by position. Each field writes tags[index], and the
                // placeholder numbers rows from 1, so the second row shows 标签2 while it is empty.
                tags.forEachIndexed { index, tag ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CourseFormInput(
                            value = tag,
                            placeholder = "标签${index + 1}",
                            height = 42.dp,
                            singleLine = true,
                            backgroundColor = lightColor,
                            textColor = darkTextColor,
                            placeholderColor = greyTextColor,
                            borderColor = borderColor,
                            showBorder = true,
                            modifier = Modifier.weight(1f),
                            onValueChange = {
                                tags[index] = it
                            }
                        )
                        Text(
                            text = "删除",
                            modifier = Modifier
                                .width(50.dp)
                                .clickable {
                                    // Removes by the index captured when this row was composed.
                                    // Later rows shift up and recompose with new indexes and
                                    // placeholders.
                                    tags.removeAt(index)
                                },
                            color = darkTextColor,
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Appends an empty tag, which shows up as a new row with its numbered placeholder.
                CourseAddRow(
                    text = "增加标签",
                    modifier = Modifier.padding(top = 10.dp, bottom = 15.dp),
                    inputBackground = lightColor,
                    pressedBackground = pressedColor,
                    textColor = darkTextColor,
                    onClick = {
                        tags.add("")
                    }
                )
                DividerLine(dividerColor = lightColor, bgColor = whiteColor)

                Spacer(modifier = Modifier.height(15.dp))

                // The answer index links each editor to its draft. canDelete = index > 0 protects
                // the first answer, media upload targets this index, and preview gets this
                // answer's own imgList so it can page through the answer's other images.
                answers.forEachIndexed { index, answer ->
                    AnswerEditor(
                        answer = answer,
                        index = index,
                        canDelete = index > 0,
                        inputBackground = lightColor,
                        textColor = darkTextColor,
                        borderColor = borderColor,
                        placeholderColor = greyTextColor,
                        pressedBackground = pressedColor,
                        onDeleteAnswer = { removeAnswer(answers, index) },
                        onChooseMedia = { chooseMedia(scope, answers, index) },
                        onPreviewMedia = { value ->
                            previewMedia(onNavigate, value, answer.imgList)
                        },
                        onDeleteMedia = { imageIndex -> onAnswerImagesChange(answer, imageIndex) }
                    )
                }

                CourseAddRow(
                    text = "增加内容",
                    modifier = Modifier.padding(bottom = 120.dp),
                    inputBackground = lightColor,
                    pressedBackground = pressedColor,
                    textColor = darkTextColor,
                    onClick = { addAnswer(answers) }
                )
            }
        }

        // Kept outside the scrolling column, so it stays below the form at all times. It calls the
        // same submit as the nav bar's save.
        CourseSubmitBar(
            backgroundColor = whiteColor,
            dividerColor = borderColor,
            brandRed = accentColor,
            onSubmit = {
                submit(
                    scope = scope,
                    onBack = onBack,
                    id = courseId,
                    title = titleText,
                    tags = tags,
                    types = selectedTypes,
                    answers = answers
                )
            }
        )
    }
}

fun noOpAction() = Unit

fun ignoreSelection(value: String, params: Map<String, Any?>) = Unit

// Answers are removed and added at the given place; the first one has no delete button.
private fun removeAnswer(answers: SnapshotStateList<AnswerDraft>, index: Int) {
    // Later answers shift down by one, so their editors recompose with new indexes and new 回答n
    // placeholders.
    answers.removeAt(index)
}

/**
 * The new draft goes to the end, so its placeholder number is the new size of the list.
 */
private fun addAnswer(answers: SnapshotStateList<AnswerDraft>) {
    answers.add(AnswerDraft())
}

private fun onAnswerImagesChange(answer: AnswerDraft, imageIndex: Int) {
    // Removes the media URL at that position in this answer's imgList; no other list is touched.
    answer.imgList.removeAt(imageIndex)
}

/**
 * submit reads the title through this twice: once to reject a blank title and once to put the
 * trimmed text into the body.
 */
private fun courseTitle(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * Accepts a List or an Array and keeps only its String elements. Any other value, including null
 * or a single string, leaves the selection empty. For example, listOf("店铺", 3, null) leaves just
 * ["店铺"].
 */
fun applyCourseTypes(
    list: SnapshotStateList<String>,
    value: Any?,
) {
    val values = when (value) {
        is List<*> -> value.filterIsInstance<String>()
        is Array<*> -> value.filterIsInstance<String>()
        else -> emptyList()
    }
    // Clearing before addAll makes the new values replace the old selection instead of merging
    // with it.
    list.clear()
    list.addAll(values)
}

private fun openCourseTypeSelector(navigate: (String, Map<String, Any?>) -> Unit, types: SnapshotStateList<String>) {
    // Sends the selector the full option list, the current selection under "item", the title 类目
    // and the event name "course.types". courseTypeEffect and the sticky check in AddCoursePage
    // both listen on that event name.
    navigate(
        "pages/book/common/muti-selector/muti-selector",
        mapOf(
            "title" to "类目",
            "event" to "course.types",
            "list" to courseTypes.map {
                // "账本" becomes {"label": "账本", "value": "账本"}.
                mapOf("label" to it, "value" to it)
            },
            "item" to types.toList(),
        ),
    )
}

// Keeps the selected course types in sync with the selector page until the effect is disposed.
fun DisposableEffectScope.courseTypeEffect(types: SnapshotStateList<String>): DisposableEffectResult {
    // The returned id is what EventUtil.off needs. Without the off call in onDispose, the handler
    // would keep writing into the list after the page has been disposed.
    val subscriptionId = EventUtil.on("course.types") { applyCourseTypes(types, it) }
    return onDispose { EventUtil.off(subscriptionId) }
}

/**
 * Checks the form in a fixed order: types, title, non-blank tags, then the first answer's content.
 * The first check that fails shows its toast and returns before any coroutine starts, so nothing
 * is sent. Answers after the first may be blank.
 */
private fun submit(
    tags: SnapshotStateList<String>,
    types: SnapshotStateList<String>,
    answers: SnapshotStateList<AnswerDraft>,
    scope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<String>,
    id: Long,
    onBack: () -> Unit,
) {
    // Computed before the checks so the tag check and the body use the same cleaned list. For
    // example, [" a ", "", "  "] gives ["a"].
    val labels = tags.map { it.trim() }.filter { it.isNotBlank() }
    if (types.isEmpty()) {
        Uni.showFailToast("请选择类目")
        return
    }
    if (courseTitle(title).isBlank()) {
        Uni.showFailToast("请输入标题")
        return
    }
    if (labels.isEmpty()) {
        Uni.showFailToast("请输入标签")
        return
    }
    // Only the first answer needs text; the others are sent as they are, content untrimmed.
    if (answers.isEmpty() || answers.first().content.isBlank()) {
        Uni.showFailToast("请输入内容")
        return
    }
    scope.launch {
        Uni.showLoading("提交中...")
        try {
            // The request body: id, types, trimmed title, cleaned tags, and for each answer its
            // content and a copy of its imgList.
            val body = mapOf(
                "id" to id,
                "types" to types.toList(),
                "title" to courseTitle(title).trim(),
                "tags" to labels,
                "answers" to answers.map {
                    mapOf(
                        "content" to it.content,
                        "imgList" to it.imgList.toList(),
                    )
                },
            )
            // id 0 creates a course; any other id updates the existing one.
            val path = if (id == 0L) "app/add/tutorial" else "app/update/tutorial"
            // orEmpty turns a null response into an empty string before the check below.
            val result = withContext(Dispatchers.IO) {
                submitPayload(path, body).orEmpty()
            }
            Uni.hideLoading()
            // An empty response is not checked and is treated as a success. Only a non-empty
            // response whose userResponseCode is not 200 stops with a failure toast.
            if (result.isNotEmpty() && userResponseCode(result) != 200) {
                Uni.showFailToast("提交失败")
                return@launch
            }
            // Passes the same body map that was sent to any "course-modify" listeners.
            EventUtil.fire("course-modify", body)
            Uni.showSuccessToast("提交成功")
            // The success toast is shown, then the code waits one second, then calls onBack.
            delay(1000L)
            onBack()
        } catch (error: Exception) {
            logger.error("[AddCourse] submit failed", error.message)
            Uni.hideLoading()
            if (error is CancellationException) throw error
            Uni.showFailToast("提交失败")
        }
    }
}

private fun uploadMedia(
    scope: CoroutineScope,
    answers: SnapshotStateList<AnswerDraft>,
    answerIndex: Int,
    type: CourseMediaType,
) {
    // Picks one file and uploads it, then appends the returned URL to the answer at answerIndex.
    scope.launch {
        val path = when (type) {
            CourseMediaType.Image -> chooseOneImage()
            CourseMediaType.Video -> chooseOneVideo()
        }
        // A blank path means no file came back, so nothing is uploaded and no loading indicator is
        // shown.
        if (path.isBlank()) return@launch
        Uni.showLoading("上传中...")
        try {
            val url = withContext(Dispatchers.IO) {
                uploadMediaUrl(type, path)
            }
            // getOrNull skips the append when answerIndex is past the end of the list, for example
            // after answers were removed during the upload.
            answers.getOrNull(answerIndex)?.imgList?.add(url)
            Uni.hideLoading()
        } catch (error: Exception) {
            logger.error("[AddCourse] upload failed", error.message)
            Uni.hideLoading()
            Uni.showFailToast("上传失败")
        }
    }
}

private fun chooseMedia(
    scope: CoroutineScope,
    answers: SnapshotStateList<AnswerDraft>,
    answerIndex: Int,
) {
    // tapIndex 0 uploads an image and 1 a video; any other index, such as cancel, does nothing.
    Uni.showActionSheet(listOf("照片", "视频"), "取消") { res ->
        when (res.tapIndex) {
            0 -> uploadMedia(scope, answers, answerIndex, CourseMediaType.Image)
            1 -> uploadMedia(scope, answers, answerIndex, CourseMediaType.Video)
        }
    }
}

private fun previewMedia(
    navigate: (String, Map<String, Any?>) -> Unit,
    url: String,
    list: List<String>,
) {
    Uni.hideKeyboard()
    // For images, the preview gets only the image entries of the list and the tapped one's
    // position among them. For [a.jpg, v.mp4, b.png], tapping b.png sends urls [a.jpg, b.png] with
    // index 1.
    if (isImageUrl(url)) {
        val images = list.filter(::isImageUrl)
        navigate(
            "pages/common/image_preview/image_preview",
            mapOf(
                "urls" to images,
                "index" to images.indexOf(url).coerceAtLeast(0),
            ),
        )
        return
    }
    // Any URL without an image extension opens in the video page.
    navigate("pages/common/video/video", mapOf("url" to url))
}

@Composable
private fun CourseTypeRow(
    types: List<String>,
    onClick: () -> Unit,
    textColor: Color,
    pressedBackground: Color,
    dividerColor: Color,
    pageBackground: Color
) {
    // The press state drives this row's background. indication = null removes the default ripple,
    // so that background change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(55.dp)
                .background(if (isPressed) pressedBackground else pageBackground)
                .clickable(interactionSource = interactionSource, indication = null) { onClick() }
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("选择类目", fontSize = getDisplayService().getFontSize(15f).sp, color = textColor)
            // The spacer and the selection text both use weight(1f), so they split the space left
            // after the label and arrow equally. Long selections are cut to one ellipsized line.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (types.isEmpty()) "未选择" else types.joinToString(" "),
                modifier = Modifier.padding(start = 12.dp, end = 5.dp).weight(1f),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = textColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // Trailing arrow glyph from the icon font
            Icon("\ueac3", 13f, colorResource(R.color.color_8B8B8B))
        }
        DividerLine(dividerColor = dividerColor, bgColor = pageBackground)
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun CourseFormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    height: Dp,
    singleLine: Boolean,
    backgroundColor: Color,
    textColor: Color,
    placeholderColor: Color,
    borderColor: Color,
    showBorder: Boolean,
    modifier: Modifier = Modifier
) {
    // The same shape is used for the clip and the border, so the background and the 0.5 dp outline
    // share the 4 dp corners.
    val shape: Shape = RoundedCornerShape(4.dp)
    val fontSize = getDisplayService().getFontSize(14f).sp
    val textStyle = TextStyle(
        color = textColor,
        fontSize = fontSize
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (showBorder) {
                    Modifier.border(
                        width = 0.5.dp,
                        color = borderColor,
                        shape = shape
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 12.dp, vertical = if (singleLine) 0.dp else 8.dp),
        textStyle = textStyle,
        singleLine = singleLine,
        cursorBrush = SolidColor(Color(0xFFC40000)),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart
            ) {
                // Placeholder shown under the field while it is blank
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
private fun CourseAddRow(
    text: String,
    inputBackground: Color,
    pressedBackground: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same pressed-background pattern as CourseTypeRow: one interaction source feeds both
    // clickable and collectIsPressedAsState.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (pressed) pressedBackground else inputBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.add),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * One answer row: its text input, a horizontally scrolling strip of media thumbnails ending in an
 * upload tile, and, when allowed, a delete action on the right.
 */
@Composable
private fun AnswerEditor(
    answer: AnswerDraft,
    index: Int,
    canDelete: Boolean,
    inputBackground: Color,
    textColor: Color,
    placeholderColor: Color,
    borderColor: Color,
    pressedBackground: Color,
    onDeleteAnswer: () -> Unit,
    onChooseMedia: () -> Unit,
    onPreviewMedia: (String) -> Unit,
    onDeleteMedia: (Int) -> Unit,
) {
    // This interaction source belongs only to the upload tile below. It drives the tile's pressed
    // background.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CourseFormInput(
                answer.content,
                {
                    // Editing the content also clears answer.error.
                    answer.content = it
                    answer.error = ""
                },
                "回答${index + 1}",
                75.dp,
                false,
                inputBackground,
                textColor,
                placeholderColor,
                borderColor,
                false,
                Modifier.padding(bottom = 10.dp),
            )
            // A fixed 70 dp row that scrolls sideways once the thumbnails and the upload tile are
            // wider than the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each thumbnail previews by its path and deletes by its position in imgList.
                answer.imgList.forEachIndexed { mediaIndex, path ->
                    MediaThumb(
                        path,
                        { onPreviewMedia(path) },
                        { onDeleteMedia(mediaIndex) },
                    )
                }
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(50.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (isPressed) pressedBackground else Color.Transparent)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onChooseMedia,
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // The delete column is 50 dp wide and as tall as the 75 dp text box, so 删除 lines up beside
        // the input.
        if (canDelete) {
            Box(
                modifier = Modifier.width(50.dp).height(75.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    "删除",
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.clickable { onDeleteAnswer() },
                )
            }
        }
    }
}

@Composable
private fun AnswerEditor(
    draft: AnswerDraft,
    imgs: List<String>,
    audios: List<String>,
    onContentChange: (String) -> Unit,
    onAudio: (Int) -> Unit,
    onImg: () -> Unit,
    onPreview: (String) -> Unit,
    onRemoveImg: (String) -> Unit,
    onRemoveAudio: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F7FA))
            .padding(horizontal = 15.dp)
    ) {
        BasicTextField(
            value = draft.content, onValueChange = { draft.content = it },
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 20.dp)
                .background(Color.White, RoundedCornerShape(4.dp)).padding(12.dp),
            textStyle = TextStyle(fontSize = 14.sp, color = HeiseColor),
            enabled = true,
            decorationBox = { inner ->
                Box {
                    if (draft.content.isEmpty()) {
                        Text("请输入答案内容", fontSize = 14.sp, color = HuiseColor)
                    }
                    inner()
                }
            },
        )
        if (imgs.isNotEmpty() || audios.isNotEmpty()) {
            Row {
                imgs.forEach { img ->
                    MediaThumb(img, onPreview = { onPreview(img) }, onDelete = { onRemoveImg(img) })
                }
                audios.forEach { audio ->
                    MediaThumb(audio, onPreview = {}, onDelete = { onRemoveAudio(audio) })
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.audio_play),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 75.dp, height = 30.dp)
                    .border(1.dp, Color(0xFFE5E5EA), RoundedCornerShape(100.dp))
                    .clip(RoundedCornerShape(100.dp))
                    .clickable { onAudio(30) },
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(20.dp))
            Image(
                painter = painterResource(R.drawable.add_img_blue),
                contentDescription = null,
                modifier = Modifier.size(22.dp).clickable { onImg() },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun MediaThumb(url: String, onPreview: () -> Unit, onDelete: () -> Unit) {
    // The outer 55 dp box is 5 dp larger than the 50 dp image, so the 15 dp delete badge at the
    // top end overlaps the image's corner.
    Box(
        modifier = Modifier.padding(end = 10.dp).size(55.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).size(50.dp)
                .clip(RoundedCornerShape(4.dp)).clickable { onPreview() },
            contentAlignment = Alignment.Center,
        ) {
            // thumbnail(url) picks the processed URL, so the same component shows a resized image
            // or a frame taken from a video.
            AsyncImage(
                model = thumbnail(url), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // Non-image media (audio) gets a play icon over its thumbnail
            if (!isImageUrl(url)) {
                Image(
                    painter = painterResource(R.drawable.audio_play), contentDescription = null,
                    modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit,
                )
            }
        }
        // Drawn after the image box, so it sits on top of it and takes taps there first.
        Image(
            painter = painterResource(R.drawable.delete_red), contentDescription = null,
            modifier = Modifier.size(15.dp).clickable { onDelete() }, contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun CourseSubmitBar(
  backgroundColor: Color,
  dividerColor: Color,
  brandRed: Color,
  onSubmit: () -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(backgroundColor)
      .navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    DividerLine(dividerColor = dividerColor, bgColor = backgroundColor)

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 20.dp),
      contentAlignment = Alignment.Center
    ) {
      // A 22 dp corner radius on a 44 dp tall box gives fully rounded ends.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(44.dp)
          .clip(RoundedCornerShape(22.dp))
          .background(brandRed)
          .clickable { onSubmit() },
        contentAlignment = Alignment.Center
      ) {
        Text(text = "完成", textAlign = TextAlign.Center, color = Color.White, fontSize = displayService.getFontSize(16.0f).sp)
      }
    }
  }
}

/**
 * Turns the callback picker into a suspend call. It resumes with the first path, or an empty
 * string when the list is empty, and the isActive check avoids resuming a continuation that has
 * already been cancelled.
 */
private suspend fun chooseOneImage(): String = suspendCancellableCoroutine { cont ->
  Uni.chooseImage(
    count = 1,
    onSuccess = { paths ->
      if (cont.isActive) cont.resume(paths.firstOrNull().orEmpty())
    }
  )
}

/**
 * Same as chooseOneImage, but for videos; uploadMedia treats an empty result as nothing chosen.
 */
private suspend fun chooseOneVideo(): String = suspendCancellableCoroutine { cont ->
  Uni.chooseVideo(
    count = 1,
    onSuccess = { paths ->
      if (cont.isActive) cont.resume(paths.firstOrNull().orEmpty())
    }
  )
}

// Accepts either a map or a JSON string; anything unparsable yields an empty map.
private fun resolveCourse(raw: Any?): Map<String, Any?> {
  val mapValue = raw.asMapValue()
  if (mapValue != null) return normalizeCourse(mapValue)

  // Input that is not a map is read as text for JSONObject, which accepts only a JSON object.
  // Array or plain-string text therefore falls into getOrElse.
  val jsonText = raw.asTextValue()
  return runCatching {
    val jsonObject = JSONObject(jsonText)
    normalizeCourse(jsonObject.toMap())
  }.getOrElse { emptyMap() }
}

// Helpers for the add-course screen: they normalise course payloads, convert JSON to maps,
// pick thumbnail URLs for media, and read or write form state.

private fun normalizeCourse(raw: Map<String, Any?>): Map<String, Any?> {
    // Falls back to splitting the single "type" text when no "types" list is given
    val types = asTextListValue(raw["types"]).ifEmpty {
        // For example, "店铺, 客户" splits on spaces and commas into "店铺", "" and "客户", and the trim
        // and filter leave ["店铺", "客户"].
        asTextValue(raw["type"]).split(" ", ",").map { it.trim() }.filter { it.isNotBlank() }
    }
    // Each answer keeps only its content and imgList; any other keys are dropped.
    val answers = asMapListValue(raw["answers"]).map {
        mapOf(
            "content" to asTextValue(it["content"]),
            "imgList" to asTextListValue(it["imgList"]),
        )
    }
    // The keys match exactly what AddCoursePage reads, so either input shape ends up with the same
    // structure.
    return mapOf(
        "id" to asLongValue(raw["id"]),
        "types" to types,
        "title" to asTextValue(raw["title"]),
        "tags" to asTextListValue(raw["tags"]),
        "answers" to answers,
    )
}

private fun JSONObject.toMap(): Map<String, Any?> = toMapValue()

private fun isImageUrl(url: String): Boolean {
    // A case-insensitive substring test anywhere in the URL, so "photo.PNG" counts as an image,
    // and so does a URL that has ".jpg" only in its query part.
    val lower = url.lowercase()
    return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png") || lower.contains(".webp")
}

// Images get the thumbnail style, anything else is treated as video and gets a snapshot frame
private fun thumbnail(url: String): String =
    if (isImageUrl(url)) "$url?x-oss-process=style/suoluetu"
    else "$url?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

// Text colours of the second answer editor: dark for the typed answer, grey for its hint.
private val HeiseColor = Color(0xFF333333)
private val HuiseColor = Color(0xFF8B8B8B)

private fun MutableState<String>.setText(value: String) {
    this.value = value
}

private fun State<Boolean>.rowFlag(): Boolean = this.value

private fun State<Boolean>.addRowFlag(): Boolean = this.value

private fun State<Boolean>.editorFlag(): Boolean = this.value
