/*
 * Lets PdfDocument's own Java code run the page lifecycle while this shadow supplies the native
 * parts. nativeStartPage hands out a canvas handle, parking a white bitmap by that handle under
 * native graphics. finishPage copies that bitmap, or else the canvas text history, into a Page
 * before calling the real method. nativeWriteTo then turns the pages collected on this instance
 * into numbered objects, a cross-reference table and a trailer.
 */
package com.dalvodex.kimchi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Stand-in for the device's PDF engine (Skia's PDF backend, native code the JVM host does not have):
 * android.graphics.pdf.PdfDocument's Java code runs as on a phone, and this writes a plain PDF 1.4 file
 * from the pages it finished and the text drawn on each page's canvas (Robolectric canvas history).
 * Under native graphics (as `./start` runs) each page's canvas draws into a bitmap instead, and the
 * page is that picture. Use with @Config(shadows = [ShadowPdfDocument::class]).
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * One finished page: its size, an optional picture, and parallel lists where texts[i] is drawn
     * at sizes[i].
     */
    class Page(val w: Int, val h: Int, val image: Bitmap? = null) { val texts = mutableListOf<Triple<Float, Float, String>>(); val sizes = mutableListOf<Float>() }

    @RealObject private lateinit var real: PdfDocument
    val pages = mutableListOf<Page>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L
    @Implementation protected fun nativeClose(doc: Long) {}
    @Implementation protected fun nativeFinishPage(doc: Long) {}

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // remove both fetches and drops the bitmap, so the static map keeps only pages still open;
        // without native graphics nothing was stored and image is null.
        val p = Page(page.info.pageWidth, page.info.pageHeight, rasters.remove(page.canvas.nativeCanvasWrapper))
        if (!native()) Shadow.extract<ShadowCanvas>(page.canvas).let { c ->
            for (i in 0 until c.textHistoryCount) c.getDrawnTextEvent(i).let { p.texts += Triple(it.x, it.y, it.text); p.sizes += it.paint.textSize }
        }
        pages += p
        // @Direct calls the real finishPage without re-entering this shadow, so PdfDocument's own
        // checks and page bookkeeping still run.
        reflector(Real::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        // Objects are numbered from 1 by list position: 1 is the catalog, 2 the page tree, filled
        // in once the kids are known, and 3 the single font; each page appends its image, if any,
        // then its content and its page object.
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val kids = mutableListOf<Int>()
        for (p in pages) {
            var content = p.texts.indices.joinToString("\n") { i ->
                val (x, y, s) = p.texts[i]
                // Text goes in as UTF-16BE hex, and y is flipped because the canvas counts down
                // from the top and PDF up from the bottom: y 100 on a page 842 high lands at 742.
                val hex = s.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
                "BT /F1 ${p.sizes[i]} Tf $x ${p.h - y} Td <$hex> Tj ET"
            }
            var images = ""
            p.image?.let { b ->
                val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
                // Byte i takes pixel i/3 shifted right by 16, 8 or 0 as i%3 is 0, 1 or 2, giving
                // red, green and blue; toByte keeps the low 8 bits, dropping alpha.
                val rgb = ByteArray(px.size * 3) { (px[it / 3] shr (16 - 8 * (it % 3))).toByte() }
                val z = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(rgb) } }.toByteArray()
                objs += "<< /Type /XObject /Subtype /Image /Width ${b.width} /Height ${b.height} /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /FlateDecode /Length ${z.size} >>\nstream\n${String(z, Charsets.ISO_8859_1)}\nendstream"
                // Just after the append, objs.size is the image's object number; the image then
                // replaces the text, scaled by cm to fill the page.
                images = " /XObject << /Im1 ${objs.size} 0 R >>"
                content = "q ${p.w} 0 0 ${p.h} 0 0 cm /Im1 Do Q"
            }
            objs += "<< /Length ${content.toByteArray().size} >>\nstream\n$content\nendstream"
            // objs.size is the content stream's number here, and after this append it is the
            // page's own number, which goes into kids.
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.w} ${p.h}] /Resources << /Font << /F1 3 0 R >>$images >> /Contents ${objs.size} 0 R >>"
            kids += objs.size
        }
        objs[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>"
        val b = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length before the object is added; it equals the byte
        // offset because everything is written as ISO-8859-1, one byte per char.
        val at = objs.mapIndexed { i, o -> b.length.also { b.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = b.length
        // The table opens with the free entry for object 0, so Size is one more than the object
        // count.
        b.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        at.forEach { b.append("%010d 00000 n \n".format(it)) }
        b.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(b.toString().toByteArray(Charsets.ISO_8859_1))
    }

    @ForType(PdfDocument::class)
    interface Real { @Direct fun finishPage(page: PdfDocument.Page) }

    companion object {
        /** Native graphics: each open page's bitmap, by its canvas handle. */
        private val rasters = mutableMapOf<Long, Bitmap>()

        private fun native() = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE

        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long {
            // Under native graphics the handle wraps the bitmap's native instance; otherwise 0 is
            // passed and the page keeps no picture.
            val bmp = if (native()) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) } else null
            // A canvas handle the host's Canvas knows (as a raster canvas would get one).
            return (ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster",
                ReflectionHelpers.ClassParameter(Long::class.javaPrimitiveType, bmp?.nativeInstance ?: 0L)) as Long)
                .also { if (bmp != null) rasters[it] = bmp }
        }
    }
}
