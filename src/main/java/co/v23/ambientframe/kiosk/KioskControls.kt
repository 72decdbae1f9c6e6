/*
 * Draws the kiosk's floating control bar: a translucent rounded row with previous and next
 * buttons, a mode readout, and buttons to clear the override, open the launcher or exit. All
 * actions go to the hosting KioskActivity. The readout and the Auto button both read
 * activity.overrideMode, and Auto writes it.
 */
package co.v23.ambientframe.kiosk

import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.v23.ambientframe.MainActivity
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.schedule.ScheduleEngine
import java.time.LocalDateTime

/**
 * Keeps the activity for reading and changing override state and for starting or finishing
 * activities, and keeps the config used to work out the scheduled mode when no override is set.
 */
internal class KioskControls(
    private val activity: KioskActivity,
    private val config: AppConfig,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val pillShape = RoundedCornerShape(24.dp)

        // Padding comes before background, so the pill sits 32dp in from the edges. The padding
        // after background sets the space inside the pill.
        Row(
            modifier = Modifier
                .padding(32.dp)
                .background(Color.Black.copy(alpha = 0.6f), pillShape)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { activity.step(-1) },
            ) {
                Text("Prev")
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A manual override wins over the schedule.
                val mode = activity.overrideMode ?: ScheduleEngine.resolve(config, LocalDateTime.now()).mode

                Text(
                    text = mode.label,
                    color = Color.White,
                    fontSize = 16.sp,
                )

                Text(
                    text = activity.overrideMode?.let { "Manual · 30 min" } ?: "Scheduled",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }

            OutlinedButton(
                onClick = { activity.step(1) },
            ) {
                Text("Next")
            }

            // Shown only while an override is set; tapping it sets the override to null.
            if (activity.overrideMode != null) {
                OutlinedButton(
                    onClick = { activity.overrideMode = null },
                ) {
                    Text("Auto")
                }
            }

            Button(
                onClick = {
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                },
            ) {
                Text("Launcher")
            }

            OutlinedButton(
                onClick = { activity.finish() },
            ) {
                Text("Exit")
            }
        }
    }
}
