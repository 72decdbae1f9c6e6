package co.v23.ambientframe.clock

import android.content.Context
import co.v23.ambientframe.App
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.PhotoService
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * Clock-face registry. The built-in faces ship in assets/clock_faces.json.
 * Custom faces come from the server ([PhotoService.faces]) and are cached to
 * files/custom_faces.json, so the last-known ones stay available through
 * network loss.
 */
object FaceRepository {
    private val json = ConfigRepository.json
    private val listSer = ListSerializer(FaceSpec.serializer())

    /**
     * Set by init; refresh before init fails with the uninitialized-property error as its Result.
     */
    private lateinit var cacheFile: File

    private var builtIn: List<FaceSpec> = emptyList()

    private val _faces = MutableStateFlow<List<FaceSpec>>(emptyList())
    val faces: StateFlow<List<FaceSpec>> = _faces.asStateFlow()

    /** Loads the built-in faces from assets and the custom faces from the
     *  local cache; a source that can't be read counts as empty. */
    fun init(context: Context) {
        builtIn = runCatching {
            context.assets.open("clock_faces.json").bufferedReader().use {
                json.decodeFromString(listSer, it.readText())
            }
        }.getOrDefault(emptyList())
        cacheFile = File(context.filesDir, "custom_faces.json")
        // A missing cache file, as on first run, reads as no custom faces.
        val custom = runCatching { json.decodeFromString(listSer, cacheFile.readText()) }
            .getOrDefault(emptyList())
        _faces.value = builtIn + custom
    }

    /**
     * Never throws. Duplicate ids resolve to the first, built-ins before custom; FALLBACK only
     * when no faces are loaded.
     */
    fun find(id: String): FaceSpec =
        _faces.value.firstOrNull { it.id == id }
            ?: _faces.value.firstOrNull() // else the first known face
            ?: FALLBACK

    /** Fetches the custom faces from the server and caches them. When the
     *  server's active face differs from the last one seen, it becomes the
     *  active face and is remembered as the last server face. Returns the
     *  number of custom faces. */
    suspend fun refresh(): Result<Int> = runCatching {
        val resp = PhotoService.faces()
        withContext(Dispatchers.IO) {
            // The cache is written before faces changes, so a failed write returns failure and
            // leaves faces as they were.
            cacheFile.writeText(json.encodeToString(listSer, resp.custom))
        }
        // Replaces all custom faces; built-ins keep their leading place.
        _faces.value = builtIn + resp.custom
        val serverFace = resp.activeFaceId
        val repo = App.instance.configRepository
        // Compared with the last server face rather than the active one, so a local pick survives
        // until the server changes its face.
        if (serverFace != null &&
            serverFace != repo.config.first().clocks.lastServerFaceId
        ) {
            repo.update {
                it.copy(clocks = it.clocks.copy(
                    faceId = serverFace, lastServerFaceId = serverFace))
            }
        }
        resp.custom.size
    }.onFailure { if (it is CancellationException) throw it }

    private val FALLBACK = FaceSpec(
        id = "classic", name = "Classic",
        dial = FaceSpec.Dial(fill = "#F4F1EA", stroke = "#B9B2A3", strokeWidth = 0.04f, radius = 0.98f),
        hands = FaceSpec.Hands(
            hour = FaceSpec.Hand(color = "#1A1A1A", length = 0.52f, width = 0.07f),
            minute = FaceSpec.Hand(color = "#1A1A1A", length = 0.76f, width = 0.045f),
            second = FaceSpec.Hand(color = "#D64545", length = 0.84f, width = 0.018f),
        ),
    )
}
