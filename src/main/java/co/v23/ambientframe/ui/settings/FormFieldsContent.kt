/*
 * Holds the eight FormFields arguments as one value that can be called like a function;
 * SchedulePage builds one and invokes it in a single expression.
 */
package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.Composable

/**
 * Captures the FormFields arguments. invoke forwards them unchanged.
 */
class FormFieldsContent(
  val label: String,
  val index: Int,
  val range: IntRange,
  val count: Int,
  val onSelect: (Int) -> Unit,
  val onChange: (Int) -> Unit,
  val start: Int,
  val end: Int,
) {
  @Composable
  operator fun invoke() {
    FormFields(label, index, range, count, onSelect, onChange, start, end)
  }
}
