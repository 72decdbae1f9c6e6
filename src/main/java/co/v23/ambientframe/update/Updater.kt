package co.v23.ambientframe.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import co.v23.ambientframe.App
import co.v23.ambientframe.BuildConfig
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.downloadApk
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Self-updater: asks the backend for the latest APK, downloads it, verifies its
 * checksum, and installs it through a [PackageInstaller] session. It does nothing
 * unless the photo service is configured.
 */
object Updater {
    private const val TAG = "Updater"

    sealed interface State {
        data object Idle : State
        data class Checking(val note: String = "Checking…") : State
        data class UpToDate(val version: String) : State
        data class Downloading(val version: String) : State
        data class Installing(val version: String) : State

        /** The user has to approve the install (or allow unknown sources) — offer [intent]. */
        data class NeedsUser(val message: String, val intent: Intent) : State

        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Serializes checkAndInstall runs. It is released once the session is committed, before the
     * install result reaches onInstallStatus.
     */
    private val lock = Mutex()

    /** Human-readable version of the build currently running. */
    val currentVersion: String
        get() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /** The SHA-256 of this app's signing certificate, colon-separated hex — or null. */
    private fun ownSigner(ctx: Context): String? {
        return runCatching {
            // This return leaves ownSigner itself, not only the runCatching block, because
            // runCatching is inline.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
            val pm = ctx.packageManager
            val info = pm.getPackageInfo(
                ctx.packageName,
                android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES,
            )
            val sigs = info.signingInfo?.apkContentsSigners ?: return null
            val cert = sigs.firstOrNull() ?: return null
            // Uppercase hex, e.g. "AB:01:…" (32 pairs), so the comparison with the backend value
            // ignores case.
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
            digest.joinToString(":") { "%02X".format(it) }
        }.getOrNull()
    }

    /** Checks for a newer build and, if one is available, downloads and installs it. */
    suspend fun checkAndInstall(): Unit = lock.withLock {
        val ctx = App.instance
        // When the service is not configured, state is left as it was.
        if (!PhotoService.isConfigured()) return@withLock

        _state.value = State.Checking()
        val latest = runCatching { PhotoService.appUpdate() }
            .getOrElse { e ->
                _state.value = State.Failed(e.message ?: "Couldn't check for updates")
                return@withLock
            }
        // An equal versionCode counts as up to date, so only a strictly higher build installs.
        if (latest.versionCode <= BuildConfig.VERSION_CODE) {
            _state.value = State.UpToDate(currentVersion)
            return@withLock
        }
        val name = "${latest.versionName} (${latest.versionCode})"

        // Updates install in place against this exact build, so they must carry the
        // same signing key; refuse early with a clear message otherwise.
        val mine = ownSigner(ctx)
        // The check is skipped when the backend sends a blank signer or ownSigner returns null
        // (before Android P, or on any lookup error). A key mismatch then only shows up later, in
        // onInstallStatus.
        if (latest.signer.isNotBlank() && mine != null && !latest.signer.equals(mine, ignoreCase = true)) {
            _state.value = State.Failed(
                "Version $name is signed with a different key than this copy, so it can't " +
                    "update in place. Uninstall once and install the latest build from GitHub; " +
                    "updates work from then on.",
            )
            return@withLock
        }

        // Without permission to install packages, tell the user where to grant it and
        // offer the per-package settings screen.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            val isAmazon = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
            val how = if (isAmazon) {
                "On Fire TV: Settings → My Fire TV → Developer options → Install unknown apps → Ambient: on."
            } else {
                "Allow Ambient to install apps when asked."
            }
            _state.value = State.NeedsUser(
                message = "Version $name is ready. $how Then choose Check now.",
                intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return@withLock
        }

        _state.value = State.Downloading(name)
        // The fixed name means each run overwrites the previous download. The lock keeps two runs
        // from writing it at once.
        val apk = File(ctx.cacheDir, "update.apk")
        // An exception while downloading is treated the same as a false result.
        val got = runCatching { PhotoService.downloadApk(apk) }.getOrDefault(false)
        if (!got || !apk.exists()) {
            _state.value = State.Failed("Download failed; will try again later")
            return@withLock
        }
        // sha256() yields lowercase hex, so the expected value is lowercased first. A blank
        // checksum from the backend skips verification.
        if (latest.sha256.isNotBlank() && sha256(apk) != latest.sha256.lowercase()) {
            apk.delete()
            _state.value = State.Failed("The download didn't match its checksum; will try again later")
            return@withLock
        }

        _state.value = State.Installing(name)
        runCatching { install(ctx, apk) }.onFailure { e ->
            Log.w(TAG, "install", e)
            _state.value = State.Failed("Couldn't start the install: ${e.message}")
        }
    }

    private suspend fun sha256(f: File): String = withContext(Dispatchers.IO) {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Commit a [PackageInstaller] session. On Android 12+ we request an install without
     * user action; the result arrives at [UpdateReceiver].
     */
    private suspend fun install(ctx: Context, apk: File) = withContext(Dispatchers.IO) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // USER_ACTION_NOT_REQUIRED asks the platform to skip the install-confirm step;
            // where it can't, the system falls back to its normal dialog.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            // A failed copy abandons the session, so failed attempts leave no staged sessions.
            try {
                session.openWrite("ambientframe.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flush the written bytes to disk before commit so the installer reads the
                    // whole APK.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
            // From Android 12 the mutability must be declared, and it has to be mutable so the
            // installer can add EXTRA_STATUS and related extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0)
            // The session id as request code gives each session its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes one with the same id.
            val callback = PendingIntent.getBroadcast(
                ctx,
                id,
                Intent(ctx, UpdateReceiver::class.java),
                flags,
            )
            session.commit(callback.intentSender)
        }
    }

    internal fun onInstallStatus(ctx: Context, intent: Intent) {
        // A missing status extra is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> _state.value = State.Idle
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent::class.java,
                    )
                } else {
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                } ?: return
                // Needed because this starts an activity from a non-activity context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                _state.value = State.NeedsUser(
                    "An update is ready. Confirm it to install.",
                    confirm,
                )
                // Launching can fail, for example when started from the background. State already
                // holds the intent so the UI can offer it instead.
                runCatching { ctx.startActivity(confirm) }
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // The key-mismatch case is recognized only by matching text in the installer's
                // message.
                val keyMismatch = msg.contains("INCOMPATIBLE", ignoreCase = true) ||
                    msg.contains("signature", ignoreCase = true)
                _state.value = State.Failed(
                    if (keyMismatch) {
                        "This copy was signed with a different key than the CI build. " +
                            "Uninstall once and install the CI APK (or add DEBUG_KEYSTORE_B64 to CI)."
                    } else {
                        "Install failed${if (msg.isNotBlank()) ": $msg" else ""}"
                    },
                )
            }
        }
    }
}
