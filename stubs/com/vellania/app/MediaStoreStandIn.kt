// Stand-in (stubs/): Android's media store, which Robolectric, the phone the tests and the start
// run on, does not have. LinkManager saves every received file through it.
package com.vellania.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.util.Collections
import org.robolectric.Robolectric

/**
 * Stands in for Android's media store, which Robolectric lacks: keeps each inserted row's values
 * and the bytes written to it in a file.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = Collections.synchronizedMap(LinkedHashMap<Long, ContentValues>())
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

    override fun onCreate() = true
    fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id).also { file(it).createNewFile() }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any?>(rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), file(uri).length()))
        }
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(v); return 1
    }
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    companion object {
        fun install(): MediaStoreStandIn =
            Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY).get()
    }
}
