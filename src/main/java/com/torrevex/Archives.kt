package com.torrevex

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/** Unpacks .tar.bz2, .tar.gz and .zip model archives (Apache Commons Compress). */
internal object Archives {
  /** "tar.bz2", "tar.gz" or "zip" from [format] when given, else from [name]. */
  fun formatOf(name: String, format: String?): String {
    val f = (format?.takeIf { it.isNotBlank() } ?: name).lowercase()
    return when {
      f.endsWith("tar.bz2") || f.endsWith("tbz2") || f == "bz2" -> "tar.bz2"
      f.endsWith("tar.gz") || f.endsWith("tgz") || f == "gz" -> "tar.gz"
      f.endsWith("zip") -> "zip"
      else -> throw IllegalArgumentException("不认识的压缩格式：$f")
    }
  }

  /**
   * Unpacks [source] ([total] bytes, or 0 when unknown) into [target]: [strip] leading path parts
   * dropped, entries that would leave the target refused, the archive's SHA-256 checked against
   * [sha256] when given. It unpacks beside the target and moves into place only when all is well.
   * [progress] gets (bytes read, total); [cancelled] is asked between entries and chunks.
   * Returns the number of files written.
   */
  fun extract(source: InputStream, total: Long, format: String, target: File, strip: Int, sha256: String?,
              cancelled: () -> Boolean, progress: (Long, Long) -> Unit): Int {
    val md = MessageDigest.getInstance("SHA-256")
    var read = 0L
    // Digest and count sit under the buffer, which the readers mark and reset: each byte is seen once.
    val counted = BufferedInputStream(object : java.io.FilterInputStream(DigestInputStream(source, md)) {
      override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { if (it > 0) read += it }
    })
    val tmp = File(target.path + ".extracting").apply { deleteRecursively(); mkdirs() }
    val root = tmp.canonicalPath + File.separator
    var files = 0
    try {
      open(counted, format).use { arc ->
        while (true) {
          val e = arc.nextEntry ?: break
          if (cancelled()) throw CancellationException()
          val parts = e.name.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
          if (parts.size <= strip) continue
          val out = File(tmp, parts.drop(strip).joinToString("/"))
          if (!out.canonicalPath.startsWith(root)) throw SecurityException("压缩包里有越界路径：${e.name}")
          if (e.isDirectory) { out.mkdirs(); continue }
          out.parentFile?.mkdirs()
          out.outputStream().use { o ->
            val buf = ByteArray(1 shl 16)
            while (true) {
              val n = arc.read(buf)
              if (n < 0) break
              o.write(buf, 0, n)
              if (cancelled()) throw CancellationException()
            }
          }
          files++
          progress(read, total)
        }
        // The digest covers the whole archive, so what follows the last entry is read too.
        while (counted.read(ByteArray(1 shl 16)) >= 0) {}
      }
      val hex = md.digest().joinToString("") { "%02x".format(it) }
      if (!sha256.isNullOrBlank() && !sha256.equals(hex, ignoreCase = true)) throw SecurityException("压缩包校验失败（SHA-256 不符）")
      target.deleteRecursively()
      target.parentFile?.mkdirs()
      if (!tmp.renameTo(target)) throw IllegalStateException("放不进目标目录 $target")
      progress(read, total)
      return files
    } finally {
      tmp.deleteRecursively()
    }
  }

  private fun open(input: InputStream, format: String): ArchiveInputStream<*> = when (format) {
    "tar.bz2" -> TarArchiveInputStream(BZip2CompressorInputStream(input))
    "tar.gz" -> TarArchiveInputStream(GzipCompressorInputStream(input))
    else -> ZipArchiveInputStream(input)
  }
}
