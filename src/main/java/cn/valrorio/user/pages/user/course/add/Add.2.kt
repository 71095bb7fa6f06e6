package cn.valrorio.user.pages.user.course.add

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.userResponseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("AddCourse")

fun noOpAction() = Unit

fun ignoreSelection(value: String, params: Map<String, Any?>) = Unit

private fun courseTitle(state: androidx.compose.runtime.MutableState<String>): String = state.value

fun applyCourseTypes(
    list: SnapshotStateList<String>,
    value: Any?,
) {
    val values = when (value) {
        is List<*> -> value.filterIsInstance<String>()
        is Array<*> -> value.filterIsInstance<String>()
        else -> emptyList()
    }
    // The whole selection is replaced; a value that is not a list or array clears it, and
    // non-string items are skipped.
    list.clear()
    list.addAll(values)
}

private fun openCourseTypeSelector(navigate: (String, Map<String, Any>) -> Unit, types: SnapshotStateList<String>) {
    navigate(
        "pages/book/common/muti-selector/muti-selector",
        mapOf(
            "title" to "类目",
            "event" to "course.types",
            "list" to courseTypes.map {
                mapOf("label" to it, "value" to it)
            },
            "item" to types.toList(),
        ),
    )
}

// Keeps the selected course types in sync with the selector page until the effect is disposed.
fun DisposableEffectScope.courseTypeEffect(types: SnapshotStateList<String>): DisposableEffectResult {
    val subscriptionId = EventUtil.on("course.types") { applyCourseTypes(types, it) }
    return onDispose { EventUtil.off(subscriptionId) }
}

private fun submit(
    tags: SnapshotStateList<String>,
    types: SnapshotStateList<String>,
    answers: SnapshotStateList<AnswerDraft>,
    scope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<String>,
    id: Long,
    onBack: () -> Unit,
) {
    // Tags are trimmed and blank ones dropped, so a list of only blank tags fails the tag check
    // below.
    val labels = tags.map { it.trim() }.filter { it.isNotBlank() }
    // Checks run in order and stop at the first failure, so only one toast shows.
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
    // Only the first answer must have text; later answers may be blank.
    if (answers.isEmpty() || answers.first().content.isBlank()) {
        Uni.showFailToast("请输入内容")
        return
    }
    scope.launch {
        Uni.showLoading("提交中...")
        try {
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
            // An id of 0 creates a new tutorial; any other id updates that one.
            val path = if (id == 0L) "app/add/tutorial" else "app/update/tutorial"
            val result = withContext(Dispatchers.IO) {
                requestTutorialSubmit(path, body)
            }
            Uni.hideLoading()
            // An empty result counts as success; only a non-empty result whose code is not 200 is
            // reported as a failure.
            if (result.isNotEmpty() && userResponseCode(result) != 200) {
                Uni.showFailToast("提交失败")
                return@launch
            }
            EventUtil.fire("course-modify", body)
            Uni.showSuccessToast("提交成功")
            // Waits one second after the success toast before calling onBack.
            delay(1000L)
            onBack()
        } catch (error: Exception) {
            logger.error("[AddCourse] submit failed", error.message)
            // Loading is hidden here too, because an exception can skip the hideLoading call
            // above.
            Uni.hideLoading()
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
    scope.launch {
        val path = when (type) {
            CourseMediaType.Image -> chooseOneImage()
            CourseMediaType.Video -> chooseOneVideo()
        }
        if (path.isBlank()) return@launch
        Uni.showLoading("上传中...")
        try {
            val url = withContext(Dispatchers.IO) {
                requestMediaUrl(type, path)
            }
            // The answer may have been removed while the upload ran; the URL is then dropped
            // instead of throwing.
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
    Uni.showActionSheet(listOf("照片", "视频"), "取消") { res ->
        when (res.tapIndex) {
            0 -> uploadMedia(scope, answers, answerIndex, CourseMediaType.Image)
            1 -> uploadMedia(scope, answers, answerIndex, CourseMediaType.Video)
        }
    }
}

private fun previewMedia(
    navigate: (String, Map<String, Any>) -> Unit,
    url: String,
    list: List<String>,
) {
    Uni.hideKeyboard()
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
    navigate("pages/common/video/video", mapOf("url" to url))
}
