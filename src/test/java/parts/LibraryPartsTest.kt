/*
 * Checks small library-level parts in isolation. SwipeDismissDelegate runs against a
 * SwipeDismissBehavior, ElevationOverlayConfig against two Material themes, and AdvertisingIdProxy
 * against an in-process Binder that answers its transactions. BundleUtils, SumUtils and
 * AppException are checked by direct calls. reset only gives each test the common clean app state.
 */
package parts

import ads.identifier.AdvertisingIdProxy
import android.content.Context
import android.os.Binder
import android.os.Parcel
import android.view.ContextThemeWrapper
import android.view.View
import bundles.BundleUtils
import com.google.android.material.behavior.SwipeDismissBehavior
import de.raltelix.hsk.TestSupport
import de.raltelix.hsk.content.PayLoad
import elevation.ElevationOverlayConfig
import errors.AppException
import math.SumUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import swipe.SwipeDismissDelegate

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /**
     * A getter, so each access reads the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Fixes the layout direction, so the RTL cases do not depend on the locale or configuration.
     */
    class DirView(context: Context, private val dir: Int) : View(context) {
        override fun getLayoutDirection() = dir
    }

    @Test
    fun swipeDismissOffsetsByDirectionAndLayoutDirection() {
        val start = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END
        val end = SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START
        // Each row gives the direction, whether RTL is set, and the expected left edge.
        // Start-to-end in LTR moves the 300-wide view right by its width. RTL or end-to-start
        // alone flips the sign, and both together flip it back to +300.
        for ((direction, rtl, offset) in listOf(Triple(start, false, 300), Triple(start, true, -300), Triple(end, false, -300), Triple(end, true, 300))) {
            val dismissed = mutableListOf<View>()
            val behavior = SwipeDismissBehavior<View>().apply {
                setSwipeDirection(direction)
                listener = object : SwipeDismissBehavior.OnDismissListener {
                    override fun onDismiss(view: View) { dismissed += view }
                    override fun onDragStateChanged(state: Int) {}
                }
            }
            val view = DirView(context, if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
            view.layout(0, 0, 300, 50)
            // A dismissal moves the view by its width, fades it to alpha 0 and calls the listener
            // exactly once.
            assertTrue(SwipeDismissDelegate(behavior).perform(view, null))
            assertEquals(offset, view.left)
            assertEquals(0f, view.alpha)
            assertEquals(listOf<View>(view), dismissed)
        }
        // When canSwipeDismissView refuses, perform returns false and leaves position and alpha
        // unchanged.
        val refusing = object : SwipeDismissBehavior<View>() {
            override fun canSwipeDismissView(view: View) = false
        }
        val view = View(context).apply { layout(0, 0, 300, 50) }
        assertFalse(SwipeDismissDelegate(refusing).perform(view, null))
        assertEquals(0, view.left)
        assertEquals(1f, view.alpha)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun elevationOverlayConfigReadsTheme() {
        val dark = ElevationOverlayConfig(ContextThemeWrapper(context, com.google.android.material.R.style.Theme_MaterialComponents))
        assertTrue(dark.elevationOverlayEnabled)
        assertEquals(0xFFFFFFFF.toInt(), dark.elevationOverlayColor)
        assertEquals(0xFF121212.toInt(), dark.surfaceColor)
        // The xhdpi qualifier gives a density of 2.
        assertEquals(2f, dark.displayDensity)
        val light = ElevationOverlayConfig(ContextThemeWrapper(context, com.google.android.material.R.style.Theme_MaterialComponents_Light))
        // The light theme turns the overlay off but still has a white surface.
        assertFalse(light.elevationOverlayEnabled)
        assertEquals(0xFFFFFFFF.toInt(), light.surfaceColor)
    }

    @Test
    fun advertisingIdProxyTalksToBinder() {
        var fail = false
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // enforceInterface throws unless the proxy wrote this descriptor, so the proxy's
                // descriptor is checked on every call.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                if (fail) {
                    reply!!.writeException(SecurityException("denied"))
                    return true
                }
                reply!!.writeNoException()
                // Code 1 answers with the id string. Any other code echoes the int it received, so
                // the limit-tracking answer mirrors the flag sent.
                if (code == 1) reply.writeString("ad-id-1") else reply.writeInt(data.readInt())
                return true
            }
        }
        val proxy = AdvertisingIdProxy(service)
        assertSame(service, proxy.asBinder())
        assertEquals("ad-id-1", proxy.advertisingId)
        assertTrue(proxy.isLimitAdTrackingEnabled(true))
        // The service gets the flag as given.
        assertFalse(proxy.isLimitAdTrackingEnabled(false))
        // The reply now carries an exception, which the proxy must rethrow as the same
        // SecurityException type.
        fail = true
        assertThrows(SecurityException::class.java) { proxy.advertisingId }
    }

    @Test
    fun bundleSumAndExceptionHelpers() {
        // Null in gives null out, and an empty array in gives an empty array out.
        assertNull(BundleUtils.toBundles(null))
        assertArrayEquals(arrayOf(), BundleUtils.toBundles(arrayOf()))
        assertThrows(NullPointerException::class.java) { BundleUtils.toBundles(arrayOf(PayLoad("OKAY", "k", "u", "f"))) }
        // The flag adds one to the sum: 2 + 3 is 5, and 6 when the flag is true.
        assertEquals(6, SumUtils.sum(true, 2, 3))
        assertEquals(5, SumUtils.sum(false, 2, 3))
        val cause = IllegalStateException("x")
        // One constructor keeps the given cause and the other keeps the given message.
        assertSame(cause, AppException(cause, 1).cause)
        assertEquals("msg", AppException("msg").message)
    }
}
