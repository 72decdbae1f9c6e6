package co.v23.ambientframe.sources

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import co.v23.ambientframe.data.LocalSource
import co.v23.ambientframe.data.PhotoSettings
import co.v23.ambientframe.sync.LibrarySync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photos on the device (or a synced copy of them). Every mode ends up feeding [ImageItem]s:
 *   • LIBRARY       → the synced library photos (photo.file, with its caption)
 *   • ALL_DEVICE    → enumerated MediaStore photo URIs (newest first)
 *   • CHOSEN_FOLDERS→ recursively walked SAF tree URIs (see [walkTree])
 * At most [MAX_FILES] photos are collected per query or folder walk.
 */
class LocalPhotoSource(
    private val context: Context,
    private val settings: PhotoSettings,
) : BatchedSource() {

    /**
     * Runs on the IO dispatcher because MediaStore queries and folder walks block.
     */
    override suspend fun fetchBatch(width: Int, height: Int): List<ImageItem> = withContext(Dispatchers.IO) {
        val items = when (settings.source) {
            // Reads the current value of LibrarySync.photos, so later sync changes appear only in
            // the next batch.
            LocalSource.LIBRARY -> LibrarySync.photos.value.map { ImageItem(model = it.file, caption = it.caption) }
            LocalSource.ALL_DEVICE_PHOTOS -> queryMediaStore().map { ImageItem(model = it) }
            // Each folder walk has its own MAX_FILES cap, so several folders together can exceed
            // it.
            LocalSource.CHOSEN_FOLDERS -> settings.folderUris.flatMap { walkTree(Uri.parse(it)) }.map { ImageItem(model = it) }
        }
        // Shuffling happens after capping, so the cap keeps the newest photos rather than a random
        // sample.
        if (settings.shuffle) items.shuffled() else items
    }

    private fun queryMediaStore(): List<Uri> {
        // Without permission this yields an empty batch instead of throwing.
        if (!hasMediaPermission(context)) return emptyList()
        val out = ArrayList<Uri>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(
            collection, arrayOf(MediaStore.Images.Media._ID), null, null, "${MediaStore.Images.Media.DATE_TAKEN} DESC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            // Sorted by DATE_TAKEN descending, so stopping at MAX_FILES keeps the newest 5000.
            while (c.moveToNext() && out.size < MAX_FILES) out.add(ContentUris.withAppendedId(collection, c.getLong(idCol)))
        }
        return out
    }

    /** Collects image files under [tree], descending at most four folder levels below it. */
    private fun walkTree(tree: Uri): List<Uri> {
        val root = DocumentFile.fromTreeUri(context, tree) ?: return emptyList()
        val out = ArrayList<Uri>()
        fun walk(dir: DocumentFile, depth: Int) {
            // The cap is checked only on entering a folder, so one large listing can push out past
            // MAX_FILES.
            if (depth > 4 || out.size >= MAX_FILES) return
            dir.listFiles().forEach { f ->
                if (f.isDirectory) walk(f, depth + 1) else if (f.type?.startsWith("image/") == true) out.add(f.uri)
            }
        }
        walk(root, 0)
        return out
    }

    companion object {
        private const val MAX_FILES = 5000

        val mediaPermission: String
            get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

        /**
         * On API 34+, partial access to user-selected photos also counts as granted.
         */
        fun hasMediaPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, mediaPermission) == PackageManager.PERMISSION_GRANTED ||
                (Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)
    }
}
