/*
 * STAND-IN for the host's android.graphics.pdf.PdfDocument, which Robolectric does not implement.
 * Used only in the Robolectric runs (robolectric.properties registers it), never built into the
 * app. startPage hands out a real PdfDocument.Page around a Canvas that records each drawText with
 * the paint's size and bold style at that call; writeTo lays the recorded texts out with Apache
 * PDFBox, one page of the given size each, in DejaVu Sans, which has Cyrillic.
 */
package store.tastyplay.clientday.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Drawn(val text: String, val x: Float, val y: Float, val size: Float, val bold: Boolean)

    private class RecordingCanvas : Canvas() {
        val drawn = mutableListOf<Drawn>()

        /**
         * Only this drawText overload is recorded. Shapes, bitmaps and other text calls are
         * dropped, while a real PdfDocument page keeps everything drawn.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn += Drawn(text, x, y, paint.textSize, (paint.typeface?.style ?: 0) and Typeface.BOLD != 0)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, RecordingCanvas>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecordingCanvas()
        pages += info to canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            val regular = PDType0Font.load(pdf, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
            val bold = PDType0Font.load(pdf, File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"))
            pages.forEach { (info, canvas) ->
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { stream ->
                    canvas.drawn.forEach {
                        stream.beginText()
                        stream.setFont(if (it.bold) bold else regular, it.size)
                        // Android measures y down from the top, PDF up from the bottom.
                        stream.newLineAtOffset(it.x, info.pageHeight - it.y)
                        stream.showText(it.text)
                        stream.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }
}
