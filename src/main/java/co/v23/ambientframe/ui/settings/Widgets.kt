/*
 * Builds the settings screen's focusable controls in Compose: switch rows, −/+ steppers for
 * integers, minutes and time of day, text tabs, checkbox chips and a slider. Each control is
 * stateless. It renders the value it is given and reports changes through a callback, so the
 * caller must pass the new value back before the display changes. Colors and fonts come from the
 * LocalAmbient palette. Interactive pieces pair a remembered MutableInteractionSource with
 * toggleable, selectable or clickable and turn off the default indication. They then read focus
 * from that same source to draw their own outline, inversion or underline.
 */
package co.v23.ambientframe.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.v23.ambientframe.schedule.ScheduleEngine
import co.v23.ambientframe.theme.LocalAmbient

/**
 * Settings primitives: switches, -/+ steppers, time rows, sliders,
 * single/multi-select chips and tabs — all focusable.
 */

/** 2dp fg outline while focused. */
@Composable
fun Modifier.focusOutline(source: MutableInteractionSource): Modifier {
    // Subscribes to the source's focus interactions, so the modifier recomposes whenever focus
    // arrives or leaves. The source must be the same one handed to the clickable or toggleable
    // modifier, or this never sees focus.
    val focused by source.collectIsFocusedAsState()
    val a = LocalAmbient.current
    // When unfocused the receiver chain is returned unchanged, so calling this adds nothing to an
    // unfocused element.
    return if (focused) border(2.dp, a.fg, RoundedCornerShape(4.dp)) else this
}

/** Uppercase grey section label with an optional sub-label. */
@Composable
fun SectionHeader(text: String, sub: String? = null) {
    val a = LocalAmbient.current
    Column(Modifier.padding(top = 28.dp, bottom = 8.dp)) {
        Text(
            text = text.uppercase(),
            style = TextStyle(
                color = a.grey,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = a.body,
                letterSpacing = 0.14.em,
            ),
        )
        // With a null sub-label nothing is emitted, and the header is just the uppercase title
        // plus its padding.
        sub?.let {
            Text(
                text = it,
                color = a.grey,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Shared row chrome: a hairline rule above the row, label + sub-label on
 * the left, the control on the right.
 * `modifier` carries the interactive (focusable) modifier — no state duplicated.
 */
@Composable
private fun RowShell(
    label: String,
    sub: String?,
    modifier: Modifier,
    trailing: @Composable () -> Unit,
) {
    val a = LocalAmbient.current
    // The caller's interactive modifier sits on the outermost Column. The whole row, including the
    // rule, is therefore the click and focus target, and any outline frames the full row.
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(a.rule))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all remaining width, which pins the trailing control to the right
            // edge however long the label is.
            Column(Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
                )
                sub?.let {
                    Text(
                        text = it,
                        color = a.grey,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            trailing()
        }
    }
}

/**
 * Pill switch with an fg outline. "Off" is the stroked outline with a small
 * fg knob at the start; "on" inverts fg/bg (fg fill, larger bg knob at the end).
 */
@Composable
fun InkToggle(checked: Boolean) {
    val a = LocalAmbient.current
    // On a 52x28 track, the 20dp "on" knob leaves 4dp above and below, and the 16dp "off" knob
    // leaves 6dp. The content alignment slides the knob between the two ends.
    Box(
        modifier = Modifier
            .size(width = 52.dp, height = 28.dp)
            .background(if (checked) a.fg else Color.Transparent, CircleShape)
            .border(1.5f.dp, a.fg, CircleShape),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .padding(horizontal = 4.dp)
                .size(if (checked) 20.dp else 16.dp)
                .background(if (checked) a.bg else a.fg, CircleShape),
        )
    }
}

/** Whole-row toggle: OK toggles; focus draws the outline. */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    sub: String? = null,
    onChange: (Boolean) -> Unit,
) {
    // Remembered so one source lives across recompositions. toggleable emits focus into it, and
    // focusOutline reads it back.
    val src = remember { MutableInteractionSource() }
    RowShell(
        label = label,
        sub = sub,
        modifier = Modifier
            .toggleable(
                value = checked,
                interactionSource = src,
                indication = null,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .focusOutline(src),
    ) {
        InkToggle(checked)
    }
}

/**
 * A 44dp circular button used by both steppers. When disabled, clicks are ignored and the outline
 * and glyph fall back to the rule color.
 */
@Composable
private fun RoundButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val a = LocalAmbient.current
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // Inverts on focus: fg fills the circle, the glyph drops to bg.
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(if (focused) a.fg else Color.Transparent, CircleShape)
            .border(1.5f.dp, if (enabled) a.fg else a.rule, CircleShape)
            .clickable(
                interactionSource = src,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                // Focus is checked first, so a focused button shows the bg glyph on the fg fill
                // even if it is disabled.
                focused -> a.bg
                enabled -> a.fg
                else -> a.rule
            },
            fontSize = 20.sp,
        )
    }
}

/** −/+ stepper row showing the formatted value between the two round buttons. */
@Composable
fun StepperRow(
    label: String,
    value: Int,
    range: IntRange,
    step: Int = 1,
    format: (Int) -> String = { it.toString() },
    onChange: (Int) -> Unit,
) {
    val a = LocalAmbient.current
    // A bare Modifier is passed here, so the row itself takes no focus. Focus lands only on the
    // two round buttons.
    RowShell(label = label, sub = null, modifier = Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled at the lower bound. The coerceIn still clamps an overshoot,
            // e.g. value 10 with step 15 in 0..1425 gives −5, which is clamped to 0.
            RoundButton("−", enabled = value > range.first) {
                onChange((value - step).coerceIn(range))
            }
            Text(
                text = format(value),
                modifier = Modifier.widthIn(min = 92.dp).padding(horizontal = 8.dp),
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = a.fg,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = a.display,
                    fontFeatureSettings = "tnum",
                ),
            )
            // The same applies at the top. With value 1420, step 15 and range 0..1425, the sum
            // 1435 is clamped to 1425, after which "+" disables.
            RoundButton("+", enabled = value < range.last) {
                onChange((value + step).coerceIn(range))
            }
        }
    }
}

/**
 * Duration ladder: 1-min steps below 10, then 5-min below 60,
 * then 15-min beyond — up is the ladder, down retraces it on the rungs.
 */
fun nextMinutes(v: Int, up: Boolean): Int = if (up) {
    // Climbing, with the boundary value taking the coarser step: 9→10, 10→15, 55→60, 60→75.
    when {
        v < 10 -> v + 1
        v < 60 -> v + 5
        else -> v + 15
    }
} else {
    // Descending with inclusive bounds so each step lands back on the rung it came from: 10→9,
    // 15→10, 60→55, 75→60. No lower bound is applied here, so callers clamp the result.
    when {
        v <= 10 -> v - 1
        v <= 60 -> v - 5
        else -> v - 15
    }
}

/** Minutes stepper rendering whole multiples of 60 as hours ("2 h"). */
@Composable
fun MinutesStepper(
    value: Int,
    range: IntRange = 1..240,
    onChange: (Int) -> Unit,
) {
    // This is a bare control without RowShell, meant to sit inside another row.
    val a = LocalAmbient.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With the default 1..240, "−" disables at 1 and "+" at 240. A ladder step past either end
        // is clamped by coerceIn.
        RoundButton("−", enabled = value > range.first) {
            onChange(nextMinutes(value, false).coerceIn(range))
        }
        // Only whole hours of 60 or more switch units: 120 shows "2 h", 90 shows "90 min", 45
        // shows "45 min".
        val text = if (value >= 60 && value % 60 == 0) "${value / 60} h" else "$value min"
        Text(
            text = text,
            modifier = Modifier.widthIn(min = 84.dp).padding(horizontal = 6.dp),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = a.fg,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = a.display,
                fontFeatureSettings = "tnum",
            ),
        )
        RoundButton("+", enabled = value < range.last) {
            onChange(nextMinutes(value, true).coerceIn(range))
        }
    }
}

/** Time of day as a stepper (15-min steps). */
@Composable
fun TimeRow(label: String, minute: Int, onChange: (Int) -> Unit) {
    // The minute range 0..1425 runs from midnight to 23:45. With the 15-minute step, values that
    // start on a quarter hour stay on quarter hours.
    StepperRow(
        label = label,
        value = minute,
        range = 0..(23 * 60 + 45),
        step = 15,
        format = { ScheduleEngine.formatMinute(it) },
        onChange = onChange,
    )
}

/**
 * This is one tab of ChoiceChips. Its selected state comes from the caller, and it tracks its own
 * focus.
 */
@Composable
private fun TextTab(text: String, selected: Boolean, onClick: () -> Unit) {
    val a = LocalAmbient.current
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // Max intrinsic width keeps the column as wide as its label, so the underline below matches it.
    Column(
        Modifier
            .width(IntrinsicSize.Max)
            .selectable(
                selected = selected,
                interactionSource = src,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
    ) {
        // Selected or focused text goes full ink; the underline is ink for
        // the selected tab and rule-colored for a focused one.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected || focused) a.fg else a.grey,
        )
        Spacer(Modifier.height(4.dp))
        // The 3dp bar stays in the layout even when transparent, so tab heights do not shift as
        // selection or focus moves.
        Box(
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(
                    when {
                        selected -> a.fg
                        focused -> a.rule
                        else -> Color.Transparent
                    },
                ),
        )
    }
}

/** Single-select as a text-tab row. */
@Composable
fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Selection is decided by equality with selected. If selected matches no option, no tab is
        // highlighted. Duplicate equal options would all show as selected.
        options.forEach {
            TextTab(label(it), selected = it == selected, onClick = { onSelect(it) })
        }
    }
}

/** Multi-select chips. */
@Composable
fun <T> MultiChips(
    options: List<T>,
    selected: Set<T>,
    label: (T) -> String,
    onChange: (Set<T>) -> Unit,
) {
    val a = LocalAmbient.current
    // Each option is a checkbox row: an ink square showing its state plus
    // the label; the shared focusOutline frames the focused option.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Membership in the set drives each box. Because the Set holds no duplicates, adding an
        // already-present option leaves it unchanged.
        options.forEach { opt ->
            val on = opt in selected
            // remember inside the loop is keyed by call position, so each option slot keeps its
            // own focus source across recompositions.
            val src = remember { MutableInteractionSource() }
            Row(
                Modifier
                    .toggleable(
                        value = on,
                        interactionSource = src,
                        indication = null,
                        role = Role.Checkbox,
                        onValueChange = { checked ->
                            onChange(if (checked) selected + opt else selected - opt)
                        },
                    )
                    .focusOutline(src)
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(if (on) a.fg else Color.Transparent)
                        .border(1.5f.dp, a.fg),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner 8dp bg square is drawn only when checked, which makes the filled
                    // box read as a checkbox mark.
                    if (on) Box(Modifier.size(8.dp).background(a.bg))
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    text = label(opt),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
                )
            }
        }
    }
}

/** Slider with a live value readout above the track. */
@Composable
fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String,
    onChange: (Float) -> Unit,
) {
    val a = LocalAmbient.current
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Same hairline rule as RowShell.
        Box(Modifier.fillMaxWidth().height(1.dp).background(a.rule))
        Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.Top) {
            // The weighted label takes the free width, which pushes the formatted value to the
            // right end of the line.
            Text(label,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
            )
            Text(
                text = format(value),
                style = TextStyle(
                    color = a.fg,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = a.display,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        // No steps are set, so the slider reports continuous values within range while dragging.
        // The readout above only follows once the caller feeds each value back.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = a.fg,
                activeTrackColor = a.fg,
                inactiveTrackColor = a.rule,
            ),
        )
    }
}
