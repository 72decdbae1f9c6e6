/*
 * Robolectric tests for Updater's self-update path, run against a FakeService. Each test publishes
 * an update manifest and a small fake APK whose SHA-256 is computed here, sets whether the package
 * manager lets the app request installs, then runs Updater.checkAndInstall once and reads
 * Updater.state. Tear-down resets the install permission and closes the service. The last test
 * plays the system's role by firing the committed session's callback.
 */
package co.v23.ambientframe.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.net.FakeService
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Self-update: check, install permission, checksum, PackageInstaller session and its result. */
@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()
    private val apk = "not really an apk".toByteArray()
    /**
     * Lowercase hex, two digits per byte, so 64 characters for SHA-256.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After fun tearDown() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        service.close()
    }

    /** Publishes build [code] with checksum [sum], lets installs be allowed or not, and runs a check. */
    private fun check(code: Int, sum: String = sha, canInstall: Boolean = true): Updater.State {
        service.on("GET /v1/app/update") {
            200 to """{"versionCode":$code,"versionName":"0.2.$code","sha256":"$sum","signer":""}"""
        }
        service.on("GET /v1/app/apk") { 200 to apk }
        // Points the app at the fake service before the check.
        service.attach(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        runBlocking { Updater.checkAndInstall() }
        return Updater.state.value
    }

    @Test fun theRunningBuildIsUpToDate() {
        // Publishing build 53 is expected to count as not newer than the running build, while 54
        // is newer in the other tests.
        assertEquals(Updater.State.UpToDate(Updater.currentVersion), check(53))
    }

    @Test fun withoutInstallPermissionTheUserIsSentToGrantIt() {
        val state = check(54, canInstall = false) as Updater.State.NeedsUser
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, state.intent.action)
        assertEquals("package:${app.packageName}", state.intent.dataString)
        // The permission is checked before any download, so the APK is never fetched.
        assertEquals(0, service.count("GET /v1/app/apk"))
    }

    @Test fun aDownloadNotMatchingItsChecksumIsDropped() {
        // 64 zeros has the shape of a valid digest but does not match the APK.
        val state = check(54, sum = "0".repeat(64)) as Updater.State.Failed
        assertTrue(state.message, "checksum" in state.message)
        // The mismatched download must not be left in the cache.
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test fun aVerifiedDownloadIsCommittedAndTheResultReachesUpdateReceiver() {
        // The state names the build as "versionName (versionCode)".
        assertEquals(Updater.State.Installing("0.2.54 (54)"), check(54))
        val session = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The system's part: the committed session's callback carries the installer's answer.
        val callback = PendingIntent.getBroadcast(app, session.sessionId, Intent(app, UpdateReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        callback.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Runs the main looper so the broadcast reaches UpdateReceiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, (Updater.state.value as Updater.State.NeedsUser).intent.action)
        // The receiver both records NeedsUser and starts the confirmation activity itself.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }
}
