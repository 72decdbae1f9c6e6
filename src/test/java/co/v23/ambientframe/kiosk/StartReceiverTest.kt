/*
 * Sends the boot and package-replaced broadcasts through the app, as the system would. It then
 * checks which activity the receiver started by taking the shadow application's next started
 * activity. The update test depends on its order: no kiosk yet, then a set-up kiosk, then that
 * same kiosk paused and stopped.
 */
package co.v23.ambientframe.kiosk

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.KioskSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The manifest's receiver opens the kiosk after boot and after an update only when asked to. */
@RunWith(AndroidJUnit4::class)
class StartReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    /** Sends [action] as the system would and returns the class of the activity it started, if any. */
    private fun broadcast(action: String): String? {
        app.sendBroadcast(Intent(action))
        // Idling the main looper delivers the broadcast to the receiver before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity also removes the intent it returns, so each call sees only the
        // activities started since the previous call.
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test fun bootStartsTheKioskOnlyWhenLaunchOnBootIsOn() {
        runBlocking { app.configRepository.replace(AppConfig(kiosk = KioskSettings(launchOnBoot = false))) }
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        runBlocking { app.configRepository.replace(AppConfig(kiosk = KioskSettings(launchOnBoot = true))) }
        assertEquals(KioskActivity::class.java.name, broadcast(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test fun anUpdateReopensTheKioskOnlyWhenItWasShowing() {
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
        // setup brings the kiosk to the resumed state, which counts as showing; once it is paused
        // and stopped, the same broadcast starts nothing.
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
        assertEquals(KioskActivity::class.java.name, broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
        kiosk.pause().stop()
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
