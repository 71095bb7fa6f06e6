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

private const val COURSE_TYPE_ROUTE = "pages/book/common/muti-selector/muti-selector"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val VIDEO_ROUTE = "pages/common/video/video"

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

private val logger = Logger("AddCourse")

@Composable
fun AddCoursePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Every piece of draft state below is keyed on params, so new params discard the current edits
    // and re-read the course.
    val course = remember(params) { resolveCourse(params["course"]) }
    val courseId = remember(params) { asLongValue(course["id"]) }
    val selectedTypes = remember(params) {
        mutableStateListOf<String>().apply {
            addAll(asTextListValue(course["types"]))
        }
    }
    val titleText = remember(params) { mutableStateOf(asTextValue(course["title"])) }
    val tags = remember(params) {
        mutableStateListOf<String>().apply {
            addAll(asTextListValue(course["tags"]))
        }
    }
    // The answer list always starts with at least one entry. A course with no answers gets one
    // blank AnswerDraft so there is always an editor to type into.
    val answers = remember(params) {
        mutableStateListOf<AnswerDraft>().apply {
            val initialAnswers = asMapListValue(course["answers"])
            if (initialAnswers.isEmpty()) {
                add(AnswerDraft())
            } else {
                initialAnswers.forEach { answer ->
                    add(
                        AnswerDraft(
                            content = asTextValue(answer["content"]),
                            imgList = asTextListValue(answer["imgList"])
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
    val accentColor = Color(0xFFC40000)

    // The type selection comes back through a sticky event. Consuming it takes it out, so it is
    // applied once per params rather than on every recomposition.
    LaunchedEffect(params) {
        EventUtil.consumeSticky("course.types")?.let { rawTypes ->
            applyCourseTypes(selectedTypes, rawTypes)
        }
    }
    // Runs when params change or the page leaves composition, so the selection does not carry over
    // into the next course shown.
    DisposableEffect(params) {
        onDispose {
            selectedTypes.clear()
        }
    }

    // Rebuilt on every recomposition. The lists are copied with toList and each answer is
    // flattened to a map, so the snapshot holds the values as they are now rather than the live
    // state lists.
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

    // A courseId of 0 marks a new course ("发布"); any other id edits an existing one ("修改").
    val title = if (courseId == 0L) "发布" else "修改"

    // Given the current snapshot and the course this page was opened with, so the unsaved-changes
    // check is tied to this course.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        initialValue = draftSnapshot,
        resetOnPopBack = course
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(whiteColor)
            .pointerInput(focusManager) {
                // Any touch on the page drops the keyboard focus.
                awaitEachGesture {
                    // requireUnconsumed = false also reacts to touches that a text field or button
                    // has already consumed, so tapping any control still clears focus.
                    awaitFirstDown(requireUnconsumed = false)
                    focusManager.clearFocus()
                }
            }
    ) {
        // The nav bar save action and the bottom submit bar both call submit with the same
        // arguments.
        NavBar(
            title = title,
            background = whiteColor,
            backColor = darkTextColor,
            textColor = darkTextColor,
            hasUnsavedChanges = hasUnsavedChanges,
            back = { onBack() },
            onSave = {
                submit(
                    scope = scope,
                    onBack = onBack,
                    courseId = courseId,
                    title = titleText,
                    tags = tags,
                    types = selectedTypes,
                    answers = answers
                )
            }
        )

        // weight(1f) gives the scrolling form all the height left between the nav bar and the
        // submit bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(whiteColor)
                .verticalScroll(rememberScrollState())
        ) {
            CourseTypeRow(
                selectedTypes = selectedTypes,
                onClick = { openCourseTypeSelector(onNavigate, selectedTypes) },
                textColor = darkTextColor,
                pressedColor = pressedColor,
                borderColor = borderColor,
                whiteColor = whiteColor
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
                    bg = lightColor,
                    textColor = darkTextColor,
                    placeholderColor = greyTextColor,
                    borderColor = borderColor,
                    disabled = false,
                    modifier = Modifier.padding(bottom = 15.dp),
                    onChange = {
                        titleText.value = it
                    }
                )

                // Index-based edits and removals use the index from this composition. Removing a
                // tag shifts the later ones down, and the next recomposition re-indexes them.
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
                            bg = lightColor,
                            textColor = darkTextColor,
                            placeholderColor = greyTextColor,
                            borderColor = borderColor,
                            disabled = false,
                            modifier = Modifier.weight(1f),
                            onChange = {
                                tags[index] = it
                            }
                        )
                        Text(
                            text = "删除",
                            modifier = Modifier
                                .width(50.dp)
                                .clickable {
                                    tags.removeAt(index)
                                },
                            color = darkTextColor,
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // New tags start as empty strings and are edited in place through their index.
                CourseAddRow(
                    text = "增加标签",
                    modifier = Modifier.padding(top = 10.dp, bottom = 15.dp),
                    background = lightColor,
                    pressedColor = pressedColor,
                    textColor = darkTextColor,
                    onClick = {
                        tags.add("")
                    }
                )
                DividerLine(backgroundColor = lightColor, whiteColor = whiteColor)

                Spacer(modifier = Modifier.height(15.dp))

                // canRemove is false for index 0, so the first answer can never be removed.
                // Together with the seeding above, the list never drops below one entry.
                answers.forEachIndexed { index, answer ->
                    AnswerEditor(
                        answer = answer,
                        index = index,
                        canRemove = index > 0,
                        bg = lightColor,
                        textColor = darkTextColor,
                        borderColor = borderColor,
                        greyColor = greyTextColor,
                        pressedColor = pressedColor,
                        onRemove = { removeAnswer(answers, index) },
                        onAddFile = { pickAnswerImages(index, scope, answers) },
                        onContentChange = { value ->
                            onAnswerContent(answer, onNavigate, value)
                        },
                        onImagesChange = { imageIndex -> onAnswerImagesChange(answer, imageIndex) }
                    )
                }

                CourseAddRow(
                    text = "增加内容",
                    modifier = Modifier.padding(bottom = 120.dp),
                    background = lightColor,
                    pressedColor = pressedColor,
                    textColor = darkTextColor,
                    onClick = { addAnswer(answers) }
                )
            }
        }

        CourseSubmitBar(
            whiteColor = whiteColor,
            borderColor = borderColor,
            accentColor = accentColor,
            onSubmit = {
                submit(
                    scope = scope,
                    onBack = onBack,
                    courseId = courseId,
                    title = titleText,
                    tags = tags,
                    types = selectedTypes,
                    answers = answers
                )
            }
        )
    }
}
