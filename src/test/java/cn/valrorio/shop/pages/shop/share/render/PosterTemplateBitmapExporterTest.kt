/*
 * Exports a 20px square poster whose CSS background is the three-digit hex #f00, then decodes the
 * file and checks that the centre pixel is red. The channel thresholds allow for small encoding
 * error.
 */
package cn.valrorio.shop.pages.shop.share.render

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The poster export's CSS colours: no page test reaches a template (the stand-in serves none), so the export is called. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosterTemplateBitmapExporterTest {
    @Test
    fun aShortHexBackgroundIsDrawnInItsColour() {
        val css = PosterTemplateCss(width = "20px", height = "20px", backgroundColor = "#f00")
        val path = exportPosterCssDataToFile(RuntimeEnvironment.getApplication(), PosterCssData(css = css))
        // (10, 10) is the centre of the 20 by 20 image.
        val pixel = BitmapFactory.decodeFile(path).getPixel(10, 10)
        // The pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50)
    }
}
