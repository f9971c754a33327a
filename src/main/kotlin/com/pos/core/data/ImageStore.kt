package com.pos.core.data

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max

/**
 * Pictures for your menu, stored on this computer.
 *
 * Every picture is shrunk once, on import, into a small JPEG file in [dir]. The original is not kept.
 *
 * A picture's name IS a hash of its bytes — importing the same picture twice uses one file.
 */
class ImageStore(private val dir: File) {
    fun getDir(): File = dir
    fun file(name: String): File = File(dir, name)
    /**
     * Names that fail NAME are refused before any file lookup.
     */
    fun has(name: String): Boolean = NAME.matches(name) && file(name).isFile

    /** Shrink `source` and save it. Returns the picture's name. Throws if `source` is not a picture. */
    fun import_(source: File): String {
        // ImageIO.read gives null when no reader knows the format.
        val img = ImageIO.read(source) ?: throw IllegalArgumentException("not a picture: ${source.name}")
        val bytes = toJpeg(shrink(img))
        val name = nameOf(bytes)
        dir.mkdirs()
        val target = file(name)
        if (!target.isFile) target.writeBytes(bytes)   // same picture → same name → already here
        return name
    }

    /**
     * Save a picture under the given name. The name has to be the hash of the bytes; refusing
     * anything else keeps the name from pointing outside this folder. Returns whether the picture
     * was kept.
     */
    fun save(name: String, bytes: ByteArray): Boolean {
        // A name that matches the hash can only hold hex characters and ".jpg", so it cannot name
        // a path outside dir.
        if (!NAME.matches(name) || nameOf(bytes) != name) return false
        dir.mkdirs()
        file(name).writeBytes(bytes)
        return true
    }

    companion object {
        const val MAX_SIDE = 600
        private const val QUALITY = 0.82f
        val NAME = Regex("^[a-f0-9]{20}\\.jpg$")

        fun nameOf(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-1").digest(bytes)
            // Keeps the first 10 bytes of the SHA-1 as 20 lowercase hex characters, the exact
            // shape NAME accepts.
            return digest.joinToString("") { "%02x".format(it) }.take(20) + ".jpg"
        }

        /** Scaled down so the longer side fits MAX_SIDE. Never enlarged. */
        private fun shrink(src: BufferedImage): BufferedImage {
            // For example, 1200×800 gives scale 0.5 and becomes 600×400, while 300×200 gives 1.0
            // and keeps its size.
            val scale = (MAX_SIDE.toDouble() / maxOf(src.width, src.height)).coerceAtMost(1.0)
            // Keeps a very thin picture from getting a zero side: 6000×5 scales 5 to 0.5, which
            // truncates to 0 and is raised to 1.
            val w = max(1, (src.width * scale).toInt())
            val h = max(1, (src.height * scale).toInt())
            // TYPE_INT_RGB: JPEG has no alpha channel, and this flattens a transparent PNG onto the
            // colour it is filled with first.
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.color = Color.WHITE
            g.fillRect(0, 0, w, h)
            g.drawImage(src, 0, 0, w, h, null)
            g.dispose()
            return out
        }

        private fun toJpeg(img: BufferedImage): ByteArray {
            // next() throws if no JPEG writer is installed.
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val out = ByteArrayOutputStream()
            ImageIO.createImageOutputStream(out).use { ios ->
                writer.output = ios
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = QUALITY
                writer.write(null, IIOImage(img, null, null), param)
                writer.dispose()
            }
            return out.toByteArray()
        }
    }
}
