/*
 * Runs the real ffmpeg binary found on PATH. One test makes a one-second AVI and checks that
 * convertVideoToMp4 turns it into an MP4 file. The other checks that a path with no file behind it
 * is refused with a message.
 */
package cn.valrorio.common.services

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FFmpegServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aRecordedClipIsConvertedToMp4() = runBlocking {
        val clip = File(app.cacheDir, "clip.avi")
        // ffmpeg's lavfi test pattern at 160x120 and 10 fps, encoded as MPEG-4 in an AVI. Reading
        // the merged output drains the pipe, so the process cannot stall on a full buffer before
        // waitFor.
        val made = ProcessBuilder(
            "ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
            "-c:v", "mpeg4", clip.absolutePath
        ).redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor()
        assertEquals(0, made)

        val result = FFmpegService.getInstance().convertVideoToMp4(app, clip.absolutePath)

        assertTrue(result.message, result.success)
        val head = File(result.filePath).inputStream().use { it.readNBytes(12) }
        // MP4 files open with a box whose type, in bytes 4 to 7, is ftyp.
        assertEquals("ftyp", String(head, 4, 4))
    }

    @Test
    fun aMissingClipIsRefusedWithoutRunningFfmpeg() = runBlocking {
        val result = FFmpegService.getInstance().convertVideoToMp4(app, File(app.cacheDir, "none.mov").absolutePath)

        assertFalse(result.success)
        assertEquals("视频文件不存在或无法读取", result.message)
    }
}
