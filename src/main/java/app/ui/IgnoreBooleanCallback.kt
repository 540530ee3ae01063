/*
 * A Boolean callback that discards its value, for callers needing no result.
 */
package app.ui

internal object IgnoreBooleanCallback : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    // NOP
  }
}
