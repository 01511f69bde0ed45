/*
 * Lays out plain text as a paged PDF of 595 by 842 points. Each line call wraps its text to 527
 * points and draws it at the y cursor, starting a new page once y passes 790. gap only moves the
 * cursor down. newPage, line and gap share the current page, the page counter and y. Callers write
 * lines, call bytes to finish the last page and get the serialized document, then close.
 */
package store.tastyplay.clientday

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

internal class SchedulingPdfWriter(
    private val title: String,
    private val subtitle: String
) : AutoCloseable {
    private val document = PdfDocument()
    /**
     * newPage changes textSize for the header and footer and restores it to 11.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(23, 50, 61)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        textSize = 11f
    }
    private var page: PdfDocument.Page? = null
    private var pageNumber = 0
    private var y = 0f

    /**
     * Finishes any open page before starting the next one. It draws the title, subtitle and a
     * numbered footer, then resets y to the first body baseline at 86.
     */
    private fun newPage() {
        page?.let(document::finishPage)
        pageNumber += 1
        page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        val canvas = page!!.canvas
        paint.textSize = 16f
        canvas.drawText(title, 34f, 38f, paint)
        paint.textSize = 10f
        canvas.drawText(subtitle, 34f, 58f, paint)
        canvas.drawText("Клиентский день PRO · $pageNumber", 34f, 820f, paint)
        paint.textSize = 11f
        y = 86f
    }

    /**
     * CR, LF and tab runs become one space. Empty input yields one empty line, so a blank line
     * still advances y.
     */
    private fun wrapped(text: String): List<String> {
        var rest = text.replace(Regex("[\\r\\n\\t]+"), " ")
        if (rest.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        while (rest.isNotEmpty()) {
            // 527 is the page width of 595 minus a 34-point margin on each side.
            if (paint.measureText(rest) <= 527f) {
                lines += rest
                break
            }
            // Prefer breaking at the last space that still fits the line width
            val fit = paint.breakText(rest, true, 527f, null).coerceAtLeast(1)
            // Example: if 60 chars fit and the last space at or before index 60 is at 52, the
            // piece ends at 52 and trimStart drops that space. coerceAtLeast(1) forces progress
            // when not even one char fits.
            val space = rest.lastIndexOf(' ', fit.coerceAtMost(rest.lastIndex))
            val cut = if (space > 0) space else fit
            lines += rest.substring(0, cut)
            rest = rest.substring(cut).trimStart()
        }
        return lines
    }

    fun line(text: String, bold: Boolean = false) {
        paint.typeface = Typeface.create(
            Typeface.SANS_SERIF,
            if (bold) Typeface.BOLD else Typeface.NORMAL
        )
        // The overflow check runs for each wrapped piece, so a page break can split a paragraph.
        wrapped(text).forEach { part ->
            if (page == null || y > 790f) newPage()
            page!!.canvas.drawText(part, 34f, y, paint)
            y += 16f
        }
    }

    /**
     * No page check here; the next line call starts a new page if the gap pushed y past 790.
     */
    fun gap() {
        y += 8f
    }

    fun bytes(): ByteArray {
        // With nothing written, this still emits one page that carries only the header and footer.
        if (page == null) newPage()
        document.finishPage(page!!)
        page = null
        return ByteArrayOutputStream().use { out ->
            document.writeTo(out)
            out.toByteArray()
        }
    }

    /**
     * Frees the PdfDocument, so bytes must be called before this.
     */
    override fun close() {
        document.close()
    }
}
