package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.Composer

/**
 * Captures the FormFields arguments. invoke forwards them unchanged, along with the Composer and
 * Int.
 */
class WidgetsLambda10(
  val label: String,
  val index: Int,
  val range: IntRange,
  val count: Int,
  val onSelect: (Int) -> Unit,
  val onChange: (Int) -> Unit,
  val start: Int,
  val end: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    FormFields(label, index, range, count, onSelect, onChange, start, end, p1, p2)
  }
}
