/*
 * Sets up the process-wide singletons when the app starts and supplies Coil's shared image loader.
 * onCreate runs the init calls in a fixed order: Http first, then the repositories, and
 * SyncEngine.start last, after every repository init has returned. The image loader reuses
 * Http.client, ignores HTTP cache headers and keeps its own memory and disk caches.
 */
package co.v23.ambientframe

import android.app.Application
import android.os.Build
import co.v23.ambientframe.board.BoardRepository
import co.v23.ambientframe.clock.FaceRepository
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.Http
import co.v23.ambientframe.sync.LibrarySync
import co.v23.ambientframe.sync.SyncEngine
import co.v23.ambientframe.theme.ThemeRepository
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Lives as long as the process. Sets up the repositories, sync and the image loader. */
class App : Application(), ImageLoaderFactory {

    lateinit var configRepository: ConfigRepository
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children; nothing here ever cancels the scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Assigned before any init call below, so App.instance is already set while they run.
        instance = this
        Http.init(this)
        configRepository = ConfigRepository(this)
        FaceRepository.init(this)
        ThemeRepository.init(this)
        LibrarySync.init(this)
        BoardRepository.init(this)
        SyncEngine.start(appScope)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            // reuse the shared HTTP client
            .okHttpClient { Http.client }
            .memoryCache {
                // Caps the memory cache at 20 percent of the memory Coil counts as available to
                // the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.2) // 20%
                    .build()
            }
            .diskCache {
                // The disk cache sits under cacheDir/images and is capped at 250 MiB (262,144,000
                // bytes).
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizeBytes(250L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false)
            .components {
                // API 28 and up decodes animated images with the platform ImageDecoder; older
                // releases fall back to Coil's GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()

    companion object {
        // Reading this before onCreate has run throws UninitializedPropertyAccessException.
        lateinit var instance: App
            private set
    }
}
