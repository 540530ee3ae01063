/*
 * Shows a stereo over-under panorama image from the app's assets in a VrPanoramaView. onAttach
 * requires the host to implement OnContentLoadedListener. onCreateView reads the step and the
 * scene and decor keys from the arguments, picks a layout and wires its buttons. It then builds an
 * asset path with buildFileName and starts loadImage. LoadImageTask opens and decodes that asset
 * off the main thread and hands the bitmap to panoView, while lifecycle callbacks pause, resume
 * and shut down rendering.
 */
package app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener
import com.google.vr.sdk.widgets.pano.VrPanoramaView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class PanoFragment : Fragment() {

  /**
   * The host context must implement this; onAttach casts the context to it.
   */
  interface OnContentLoadedListener {
    fun onContentLoaded(category: String, key : String)
  }

  inner class PanoEventListener : VrPanoramaEventListener() {
    override fun onLoadSuccess() {
    }

    /**
     * Uses the fragment's stored activity field, which onCreateView sets.
     */
    override fun onLoadError(errorMessage: String) {
      Toast.makeText(activity?.application,
          "Error loading pano: " + errorMessage, Toast.LENGTH_LONG).show()
    }
  }

  @JvmField val TAG: String? = PanoFragment::class.simpleName
  var contentListener: OnContentLoadedListener? = null
  var rootLayout: LinearLayout? = null
  var loadTask: LoadImageTask? = null
  var panoView: VrPanoramaView? = null
  val options: VrPanoramaView.Options = VrPanoramaView.Options()
  /**
   * Shadows Fragment.getActivity(); onCreateView sets it, and LoadImageTask and PanoEventListener
   * read it.
   */
  private var activity: AppCompatActivity? = null
  /**
   * Index into VARIANT_SUFFIXES, taken from the "step" argument; 0 also selects the old layout and
   * the next button.
   */
  var step: Int = 0
  @JvmField var isLoaded: Boolean = false

  /**
   * Takes an (asset path, options) pair. It returns false if there is no activity or the asset
   * cannot be opened, and true otherwise.
   */
  inner class LoadImageTask : AsyncTask<Pair<String, VrPanoramaView.Options>,
      Void, Boolean>() {
    override fun doInBackground(vararg fileInformation: Pair<String, VrPanoramaView.Options>): Boolean {
      (activity?.assets)?.let {
        val filename = fileInformation[0].first
        // A missing asset ends the task with false instead of throwing.
        val stream = try {
          it.open(filename)
        } catch (e: IOException) {
          return false
        }
        // Only the first pair passed to execute is used.
        val options = fileInformation[0].second
        panoView?.loadImageFromBitmap(BitmapFactory.decodeStream(stream), options)
        // A failed close is ignored because the bitmap is already decoded.
        try {
          stream.close()
        } catch (ignored: IOException) {
        }
        return true
      }
      return false
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    try {
      // A host that lacks the interface fails here, at attach time.
      contentListener = context as OnContentLoadedListener
    } catch (e: ClassCastException) {
      throw ClassCastException(context.toString() +
          " must implement OnVrContentLoadedListener")
    }

  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    activity = getActivity() as AppCompatActivity?
    val bundle: Bundle? = arguments
    // Without arguments no view is built, and the fragment shows nothing.
    if (bundle == null) {
      Log.e(TAG, "arguments Bundle is null!")
      return null
    }

    step = bundle.getInt("step", 0)
    // Step 0 uses the old layout; any other step uses the new one.
    if (step == 0) {
      rootLayout = inflater.inflate(de.raltelix.hsk.R.layout.vr_pano_view_old, container, false) as LinearLayout
    } else {
      rootLayout = inflater.inflate(de.raltelix.hsk.R.layout.vr_pano_view_new, container, false) as LinearLayout
    }

    // Both layouts must contain pano_view, or the cast and !! throw.
    panoView = rootLayout!!.findViewById<View>(de.raltelix.hsk.R.id.pano_view) as VrPanoramaView
    panoView!!.setEventListener(PanoEventListener())
    panoView!!.setTransitionViewEnabled(false)
    panoView!!.setInfoButtonEnabled(false)
    val decorKey : String? = bundle.getString("decorEntryKey")
    val decorName : String? = bundle.getString("decorEntryName")
    val decorSeriesName : String? = bundle.getString("decorSeriesName")
    val bathKey : String? = bundle.getString("sceneEntryKey")
    val bathName : String? = bundle.getString("sceneEntryName")

    // With no decor key (null or empty), only step 0 wires the next button with the scene name and
    // key. Otherwise the decor texts are filled and the toggle button is wired.
    if (decorKey == null || decorKey == "") {
      if (step == 0) {
        val b: Button = rootLayout!!.findViewById<View>(de.raltelix.hsk.R.id.next_button) as Button
        b.setOnClickListener(CallbackClickListener(this, bathName, bathKey))
      }
    } else {
      (rootLayout!!.findViewById<View>(de.raltelix.hsk.R.id.decor_series_name) as TextView).text = decorSeriesName
      (rootLayout!!.findViewById<View>(de.raltelix.hsk.R.id.decor_name) as TextView).text = decorName
      val b: Button = rootLayout!!.findViewById<View>(de.raltelix.hsk.R.id.toggle_old_new) as Button
      b.setOnClickListener(BathToggleClickListener(this, bathKey, decorKey, b))
    }
    // Example: scene key "k1", no decor and step 1 load "vr/k1_konst.webp".
    loadImage(buildFileName(bathKey, decorKey, step))
    return rootLayout
  }

  override fun onDestroy() {
    panoView?.shutdown()
    loadTask?.cancel(true)
    super.onDestroy()
  }

  override fun onPause() {
    panoView?.pauseRendering()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    panoView?.resumeRendering()
  }

  /**
   * The suffix lookup requires a step from 0 to 2, or the array access throws. Example with bath
   * "b" and decor "d": step 0 gives "vr/b_alt_d.webp", and step 2 gives "vr/b_d.webp".
   */
  fun buildFileName(bathKey : String?, decorKey : String?, step: Int) : String {
    val suffix = VARIANT_SUFFIXES[step]
    return if (decorKey != null && decorKey != "" && suffix != "") "vr/${bathKey}_${suffix}_${decorKey}.webp"
            else if (decorKey != null && decorKey != "" && suffix == "") "vr/${bathKey}_${decorKey}.webp"
            else "vr/${bathKey}_${suffix}.webp"
  }

  /**
   * Any running load is cancelled first, and a fresh task is created because an AsyncTask instance
   * executes only once.
   */
  fun loadImage(filename: String) {
    // The shared options object is reset on each call and passed to the task.
    options.inputType = VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER
    loadTask?.cancel(true)
    loadTask = LoadImageTask()
    loadTask?.execute(Pair.create(filename, options))
  }

  companion object {
    /**
     * Indexed by step, so 0, 1 and 2 are the only valid values.
     */
    @JvmField val VARIANT_SUFFIXES: Array<String> = arrayOf("alt", "konst", "")
  }
}
