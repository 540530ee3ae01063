/*
 * Wraps a Boolean callback and forwards each value to it unchanged.
 */
package app.ui

internal class BooleanCallbackAdapter(private val callback : (Boolean) -> Unit) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    callback(value)
  }
}
