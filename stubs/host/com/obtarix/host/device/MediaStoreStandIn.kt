// Stand-in for the phone's MediaStore images provider, which Robolectric lacks (a system part, not
// rebuilt): each inserted image is a row whose bytes land in a file. See README, "Stand-ins".
package com.obtarix.host.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
  private val rows = ConcurrentHashMap<Long, ContentValues>()
  private val nextId = AtomicLong(1)
  private val dir by lazy { context!!.getDir("media_standin", 0) }

  override fun onCreate() = true

  private fun idOf(uri: Uri) = ContentUris.parseId(uri)

  private fun fileOf(id: Long) = File(dir, id.toString())

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = nextId.getAndIncrement()
    rows[id] = ContentValues(values ?: ContentValues())
    // The returned uri is always in the external images table, whatever volume the insert uri
    // named.
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val id = idOf(uri)
    if (!rows.containsKey(id)) throw FileNotFoundException("no image $uri")
    val flags = ParcelFileDescriptor.parseMode(mode)
    return ParcelFileDescriptor.open(fileOf(id), if (mode.contains('w')) flags or ParcelFileDescriptor.MODE_CREATE else flags)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val row = rows[idOf(uri)] ?: return 0
    values?.let { row.putAll(it) }
    return 1
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val id = idOf(uri)
    fileOf(id).delete()
    return if (rows.remove(id) != null) 1 else 0
  }

  /** One image's columns, as the gallery lists them. */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    // Selection and sort order are ignored: only the row whose id ends the uri comes back, where
    // the gallery would list the matching rows.
    val row = rows[idOf(uri)]
    val cols = projection ?: row?.keySet()?.toTypedArray() ?: arrayOf()
    return MatrixCursor(cols).apply { if (row != null) addRow(cols.map { row.get(it) }) }
  }

  override fun getType(uri: Uri) = rows[idOf(uri)]?.getAsString(MediaStore.Images.Media.MIME_TYPE)
}
