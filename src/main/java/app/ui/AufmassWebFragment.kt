/*
 * Hosts a local web app in a WebView and links it to device storage, the camera and one record in
 * a Firebase Realtime Database. A WebViewAssetLoader serves the app's internal files directory
 * under a virtual https origin, and the page is loaded with the user's change-log version as a
 * query parameter. The page calls the JsBridge exposed as "Android". Bridge methods read JSON
 * lists and images from storage, or read and update the database node of the current debitor
 * number and document id, then post results back through runnables on the WebView's thread. File
 * picks go through onShowFileChooser, which stores a pending callback that onActivityResult later
 * completes.
 */
package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import app.download.DkItemSync
import app.navigation.CloseAppRunnable
import app.permission.PermissionRunnable
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.raltelix.hsk.R
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.DkArticleSkelList
import de.raltelix.hsk.content.DkProductSkelList
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.PayloadDkData
import de.raltelix.hsk.content.PayloadWithData
import de.raltelix.hsk.content.UserContent
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements Refreshable so that the bridge's closeApp can call back into onRefresh on this
 * fragment.
 */
class AufmassWebFragment : Fragment(), Refreshable {
    val logTag: String = AufmassWebFragment::class.java.simpleName

    /**
     * Assigned in onCreate from the "itemKey" argument. Reading it before that, or when the
     * fragment has no arguments, throws UninitializedPropertyAccessException.
     */
    lateinit var currentDocId: String
    /**
     * An empty value means no number has been loaded yet. It is filled from
     * UserContent.currentUser in onCreate and again in each bridge method that builds a database
     * path, so a user who exists only later is still picked up.
     */
    var debitorNr = ""
    private var listener: FragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // FragmentListener has no members, so this check only enforces the host's type.
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only fills the number when it is empty and a user exists. Otherwise the empty value
        // stays and is used in later database paths.
        if (debitorNr == "") {
            if (UserContent.userExists(requireActivity())) {
                debitorNr = UserContent.currentUser!!.debitornr
            }

        }
        arguments?.let {
            // The !! throws if the bundle has no "itemKey" string.
            currentDocId = it.getString("itemKey")!!
        }
    }

    /**
     * Matched in onRequestPermissionsResult against the code passed to requestPermissions below.
     */
    val permissionRequestCode = 123
    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until onActivityResult
     * answers it. It is null while no pick is pending.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Links startActivityForResult in onShowFileChooser to the branch below.
     */
    val fileChooserRequestCode = 1
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            fileChooserRequestCode -> {
                // With no pending callback there is nobody to answer, so the result goes to the
                // default handling.
                if (filePathCallback == null) return super.onActivityResult(requestCode, resultCode, data)
                var results: Array<Uri>? = null
                val clipData = data?.clipData
                // Any result other than RESULT_OK leaves results null, which the WebView treats as
                // a cancelled pick.
                if (resultCode == Activity.RESULT_OK) {
                    // A camera that writes to EXTRA_OUTPUT may return no Intent at all, so the uri
                    // saved in cameraImageUri stands in for the captured photo.
                    if (data == null) {
                        val cameraImageUri1 = cameraImageUri
                        if (cameraImageUri1 != null) {
                            results = arrayOf(Uri.parse(cameraImageUri1))
                        }
                    } else if (clipData != null) {
                        Log.d(logTag, "onActivityResult: clipData = $clipData")
                        val len = clipData.itemCount
                        results = Array(len) {
                            clipData.getItemAt(it).uri
                        }
                    } else {
                        // A single pick comes as the Intent's data uri.
                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    }
                }
                // Clearing the field after answering keeps a later onShowFileChooser from
                // answering this callback a second time.
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * String form of the FileProvider uri handed to the camera, kept here until the activity
     * result arrives.
     */
    private var cameraImageUri: String? = null
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // The timestamp is accurate to the second. createTempFile appends its own unique part to
        // the prefix, so two shots in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // If getExternalFilesDir returns null, createTempFile falls back to the default temporary
        // directory.
        val storageDir =
            requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.aufmass_app, container, false)
        // Runtime permissions exist from API 23, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested together when either one is missing.
            if (requireActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || requireActivity().checkSelfPermission(
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val permRequestList = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )

                // When storage was denied before, a dialog explains the need first. OK then
                // requests both permissions, and Cancel closes the dialog without asking.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val alert = AlertDialog.Builder(requireActivity())
                    alert.setMessage("Write external storage permission is required.")
                    alert.setTitle("Please grant permission")
                    alert.setPositiveButton("OK"
                    ) { dialog: DialogInterface?, which: Int ->
                        requireActivity().requestPermissions(
                            permRequestList,
                            permissionRequestCode
                        )
                    }
                    alert.setNeutralButton("Cancel", null)
                    alert.create().show()
                } else {
                    requireActivity().requestPermissions(
                        permRequestList,
                        permissionRequestCode
                    )
                }
            }
        }


        // This is WebViewAssetLoader's default domain. The page runs under an https origin on it
        // and fetches its files by ordinary URLs.
        val appUrl = "appassets.androidplatform.net"


        val appPath = "/files/"
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(appUrl)
            .addPathHandler(
                appPath,
                WebViewAssetLoader.InternalStoragePathHandler(requireContext(), requireContext().filesDir)
            )
            .build()
        val webView = view.findViewById<WebView>(R.id.aufmass_app_container)

        webView.webViewClient = object : WebViewClientCompat() {

            @SuppressLint("RequiresFeature")
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // A null request yields null. The loader also returns null for URLs outside its
                // domain and path, and the WebView then loads those normally.
                return request?.let { req ->
                    Log.d(logTag, "shouldInterceptRequest: ${req.url}")
                    // One answer per request; the log names the answer that is returned.
                    val response = assetLoader.shouldInterceptRequest(req.url)
                    Log.d(logTag, "shouldInterceptRequest: assetLoader says: $response")
                    response
                }
            }

            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }
        webView.webChromeClient = object: WebChromeClient() {
            // The request is answered by PermissionRunnable on the host activity's UI thread.
            // Nothing runs while the fragment has no activity.
            override fun onPermissionRequest(request: PermissionRequest) {
                Log.d(logTag, "onPermissionRequest")
                activity?.runOnUiThread(
                    PermissionRunnable(this@AufmassWebFragment, request)
                )
            }

            override fun onShowFileChooser(
                mWebView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (this@AufmassWebFragment.filePathCallback != null) {
                    // Answering an older pending callback with null cancels it before it is
                    // replaced, since the WebView expects each callback to be answered.
                    this@AufmassWebFragment.filePathCallback!!.onReceiveValue(null)
                }
                this@AufmassWebFragment.filePathCallback = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera option is built only if some app can handle ACTION_IMAGE_CAPTURE.
                // activity!! throws if the fragment is detached.
                if (takePictureIntent!!.resolveActivity(activity!!.packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                    } catch (ex: Throwable) {
                        // Error occurred while creating the File
                        Log.e(logTag, "Unable to create Image File $ex")
                    }

                    // Continue only if the File was successfully created. The camera app gets a
                    // content uri of the app's file provider, with the right to write it.
                    if (photoFile != null) {
                        // getUriForFile throws IllegalArgumentException if no FileProvider with
                        // this authority covers the pictures directory.
                        val photoUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", photoFile)
                        cameraImageUri = photoUri.toString()
                        takePictureIntent.putExtra("PhotoPath", cameraImageUri)
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            photoUri
                        )
                        // The camera app needs write access to the content uri to store the photo
                        // there.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    } else {
                        // Without a target file the camera entry is dropped, but the image picker
                        // below still opens.
                        takePictureIntent = null
                    }
                }
                // Picks openable images from any content source. The extra key matches
                // Intent.EXTRA_ALLOW_MULTIPLE, so a multi-selection comes back as clipData.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
                contentSelectionIntent.type = "image/*"
                // The camera intent, if any, is offered next to the content picker as an initial
                // intent of the chooser.
                val intentArray: Array<Intent> = if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else {
                    arrayOf()
                }
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                // Returning true tells the WebView that this fragment now owns filePathCallback
                // and will answer it in onActivityResult.
                startActivityForResult(chooserIntent, fileChooserRequestCode)
                return true
            }
        }
        // Only a debuggable build opens its web contents to a debugger.
        WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // JavaScript must be on for the page to reach the "Android" bridge.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.allowContentAccess = true
        webView.settings.domStorageEnabled = true
        // Lets the page start media playback without a user tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.loadsImagesAutomatically = true

        // Downloads started by the page are handed to DownloadStartListener with this fragment.
        webView.setDownloadListener(DownloadStartListener(this))
        // The page reaches this bridge as window.Android. Its @JavascriptInterface methods run on
        // a WebView background thread, which is why every reply is posted back with webView.post.
        webView.addJavascriptInterface(
            JsBridge(
                webView,
                this,
                this
            ),
            "Android"
        )
        val changeLogVersion: String
        val activeUser = UserContent.currentUser
        // A missing user or a missing stored version both give "0".
        changeLogVersion = if (activeUser != null) {
            activeUser.aufmassAppChangeLogVersion ?: "0"
        } else {
            "0"
        }

        webView.loadUrl(
            arrayOf(
                "https://$appUrl",
                "files/aufmassapp/index.html?changeLogVersion=$changeLogVersion"
            ).joinToString("/")
        )
        return view
    }


    /**
     * Resolves both paths canonically, which removes ".." and follows links, then walks up the
     * file's parent chain looking for the base. For example, base /d and file /d/../x.json give
     * /x.json, whose parents / and null never equal /d, so the result is false. A file equal to
     * the base is also false because the walk starts at its parent. An IOException counts as
     * outside.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        return try {
            val base = baseDir.canonicalFile
            var current: File? = file.canonicalFile.parentFile
            while (current != null) {
                if (current == base) return true
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A granted first entry leads to no action, and a denial changes nothing either.
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // granted
            }
        }
    }
    /**
     * Reached through the bridge's closeApp on a background thread, so CloseAppRunnable is sent to
     * the UI thread.
     */
    override fun onRefresh() {
        requireActivity().runOnUiThread(CloseAppRunnable(this))
    }

    /**
     * Has no members. It only marks the hosts that onAttach accepts.
     */
    interface FragmentListener {
    }

    /**
     * An inner class, so it reads the fragment's debitorNr, currentDocId and isInsideDirectory
     * directly. listener is the fragment itself as a Refreshable.
     */
    inner class JsBridge internal constructor(
        @JvmField val webView: WebView,
        fragment: AufmassWebFragment,
        val listener: Refreshable
    ) {
        @JvmField val tag: String = JsBridge::class.java.simpleName

        @JavascriptInterface
        fun getProductData(payload: String): String {
            Log.d(tag, "getProductData called with $payload")
            val gson: Gson = Gson()
            val requestData = gson.fromJson(payload, PayloadWithData::class.java)
            val payloadDkData = requestData.data.let { gson.fromJson(it, PayloadDkData::class.java) }
            val itemKey: String? = payloadDkData.itemKey
            var dkType = payloadDkData.dk_type
            val setupType = payloadDkData.setupType

            if (dkType == "dk_artikel") {
                Log.d(tag, "getProductData: dkType is dk_artikel")
                if (setupType != null) {
                    // For example, dk_type "dk_artikel" with setupType "x" reads
                    // dk_artikel_x.json.
                    dkType += "_$setupType"
                }
                val dkArtikelListFile =
                    File(MainConfig.dkItemsStorageDirectory, "$dkType.json")
                // File(dir, ".") canonicalizes to dir itself. A dkType with path parts such as
                // "../" that escapes the storage directory is rejected with no reply.
                if (!isInsideDirectory(File(MainConfig.dkItemsStorageDirectory, "."), dkArtikelListFile)) {
                    Log.e(tag, "getProductData: invalid dkType: $dkType")
                    return "dk_artikel result"
                }
                var dkArtikelListFound = false
                // A missing or zero-length file counts as not found.
                if (dkArtikelListFile.isFile && dkArtikelListFile.length() > 0) {
                    Log.d(tag, "getProductData: dkArtikelListFile exists")
                    val dkArtikelList = gson.fromJson(
                        dkArtikelListFile.readText(),
                        DkArticleSkelList::class.java
                    )
                    Log.d(tag, "getProductData: dkArtikelList = $dkArtikelList")
                    if (dkArtikelList != null) {
                        dkArtikelListFound = true
                        // With an itemKey the list is narrowed to entries with that key; for
                        // example, three entries with one match send a one-element list. Without
                        // an itemKey the whole list is sent.
                        itemKey?.let { itKey ->

                            val tmpSkelList = dkArtikelList.skellist.filter { it.key == itKey }
                            dkArtikelList.skellist = tmpSkelList
                        }
                        Log.d(tag,
                            "getProductData: dkArtikelList.skellist = ${dkArtikelList.skellist}"
                        )
                        val responsePayload = gson.toJson(dkArtikelList.skellist)
                        Log.d(tag, "getProductData: responsePayload = $responsePayload")
                        // The last argument differs per reply kind in this bridge: 0 for articles,
                        // 1 for products, 2 for images, 3 for onInit.
                        webView.post(
                            JsMessageRunnable(
                                requestData,
                                responsePayload,
                                this,
                                0
                            )
                        )
                    }
                }
                // When no usable list is found, the page is answered through JsSaveRunnable with
                // 0, the file is removed and DkItemSync's sync stamp is deleted. Errors from the
                // delete are ignored.
                if (!dkArtikelListFound) {
                    Log.e(tag, "getProductData: missing or corrupt dkArtikelListFile: $dkType")
                    webView.post(JsSaveRunnable(requestData, this, 0))
                    try {
                        dkArtikelListFile.delete()
                    } catch (e: Exception) {
                    }
                    DkItemSync.deleteSyncStamp()
                }
                return "dk_artikel result"
            } else {
                // Unlike the article branch, products are not filtered by itemKey, and a missing
                // file sends no reply to the page.
                val dkProduktListFile =
                    File(MainConfig.dkItemsStorageDirectory, "$dkType.json")
                Log.d(tag, "dk products file: $dkProduktListFile")
                if (!isInsideDirectory(File(MainConfig.dkItemsStorageDirectory, "."), dkProduktListFile)) {
                    Log.e(tag, "getProductData: invalid dkType: $dkType")
                    return "dk_product result"
                }
                var dkProduktListFound = false
                if (dkProduktListFile.isFile && dkProduktListFile.length() > 0) {
                    val dkProduktList = gson.fromJson(
                        dkProduktListFile.readText(),
                        DkProductSkelList::class.java
                    )
                    if (dkProduktList != null) {
                        dkProduktListFound = true
                        val responsePayload = gson.toJson(dkProduktList.skellist)
                        webView.post(
                            JsMessageRunnable(
                                requestData,
                                responsePayload,
                                this,
                                1
                            )
                        )
                    }
                }
                if (!dkProduktListFound) {
                    Log.e(tag, "getProductData: missing or corrupt dkProduktListFile: $dkType")
                    try {
                        dkProduktListFile.delete()
                    } catch (e: Exception) {
                    }
                    DkItemSync.deleteSyncStamp()
                }
                return "dk_product result"
            }
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun getImageData(payload: String?) {
            Log.d(tag, "getImageData called: $payload")
            if (payload != null) {
                val gson = Gson()
                val requestData = gson.fromJson(payload, PayloadWithData::class.java)
                // Gson returns null for an empty string, so without this check key would be null
                // at the next test.
                if (requestData.data.isEmpty()) {
                    Log.e(tag, "no image key provided - stopping")
                    return
                }
                val key = gson.fromJson(requestData.data, String::class.java)
                if (key.isNotEmpty()) {
                    val dkImageStorageDirectory = MainConfig.dkImageStorageDirectory
                    Log.d(tag, "getImageData: imagesDir: $dkImageStorageDirectory")
                    val imageFile = File(dkImageStorageDirectory, key)
                    // Rejects keys whose canonical path leaves the image directory, with no reply
                    // to the page.
                    if (!isInsideDirectory(File(dkImageStorageDirectory, "."), imageFile)) {
                        Log.e(tag, "getImageData: invalid image key: $key")
                        return
                    }
                    Log.d(tag, "getImageData - do we have this file?: $imageFile")
                    var imgFileFound = true
                    if (imageFile.isFile && imageFile.length() > 0) {
                        val bytes = imageFile.readBytes()
                        val base64String = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        webView.post(
                            JsMessageRunnable(
                                requestData,
                                base64String,
                                this,
                                2
                            )
                        )

                    } else {
                        imgFileFound = false
                    }
                    // A missing or empty image sends no reply; its entry is removed and the sync
                    // stamp deleted.
                    if (!imgFileFound) {
                        Log.e(tag, "getImageData: key missing: $key")
                        try {
                            imageFile.delete()
                        } catch (_: Exception) {
                        }
                        DkItemSync.deleteSyncStamp()
                    }
                }
            }
        }

        @JavascriptInterface
        fun onInit(payload: String): String {
            Log.d(tag, "onInit: $payload")
            val gson = Gson()
            val requestData = gson.fromJson(payload, PayloadWithData::class.java)
            Log.d(tag, "onInit payloadData. $requestData")

            if (debitorNr == "") {
                if (UserContent.userExists(requireActivity())) {
                    debitorNr = UserContent.currentUser!!.debitornr
                }
            }
            // The path combines the debitor number and the document id from the arguments, for
            // example aufmass/<debitorNr>/aufmasse/<currentDocId>.
            val docRef = FirebaseDatabase.getInstance().getReference("aufmass/$debitorNr/aufmasse/$currentDocId")
            val postListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d(tag, "onDataChange: snapshot = $snapshot")
                    // A missing node is only logged, and the page gets no reply.
                    if (!snapshot.exists()) {
                        Log.e(tag, "onDataChange: snapshot value is null!")
                        return
                    }
                    // exists() was true, so the value is not null here and the !! holds.
                    var item = snapshot.getValue(AufmassItem::class.java)!!
                    // mutate fields
                    item = item.copy(currentDocId = currentDocId)

                    val responsePayload = gson.toJson(item)
                    Log.d(tag, "data from firebase: $responsePayload, responsePayload: $responsePayload")
                    webView.post(
                        JsMessageRunnable(
                            requestData,
                            responsePayload,
                            this@JsBridge,
                            3
                        )
                    )
                }

                // A cancelled read, such as one refused by database rules, is only logged.
                override fun onCancelled(error: DatabaseError) {
                    Log.e(tag, "aufmass not found?!!")
                }
            }
            docRef.addListenerForSingleValueEvent(postListener)

            return "resultFoo of calling onInit"
        }

        @JavascriptInterface
        fun closeApp() {
            Log.d(tag, "closeApp called")
            listener.onRefresh()
        }

        @JavascriptInterface
        fun saveButtonClicked(payload: String) {
            Log.d(tag, "saveButtonClicked called: $payload")
            val gson = Gson()

            val requestData = gson.fromJson(payload, PayloadWithData::class.java)

            // The TypeToken keeps the generic map type at runtime so that Gson can build a
            // HashMap. Gson turns JSON numbers in it into Double, so 3 becomes 3.0.
            val changeDataType = object : TypeToken<HashMap<String?, Any?>>() {}.type

            if (debitorNr == "") {
                if (UserContent.userExists(requireActivity())) {
                    debitorNr = UserContent.currentUser!!.debitornr
                }
            }

            // The page is answered with 1 before the write is sent, so this reply does not wait
            // for Firebase. A later failure is only logged.
            webView.post(
                JsSaveRunnable(
                    requestData,
                    this,
                    1
                )
            )
            val changes = gson.fromJson<HashMap<String?, Any?>>(
                requestData.data,
                changeDataType
            )


            // Adds the current time in milliseconds as a string, stored under the edited
            // document's auftragsdaten node.
            changes["aufmasse/$currentDocId/auftragsdaten/lastChangeDate"] = System.currentTimeMillis().toString()
            FirebaseDatabase.getInstance().getReference("aufmass/$debitorNr") // need to start even further up
                .updateChildren(changes)
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(tag, "onSuccess: ${result.toString()}")
                    }
                })
                .addOnFailureListener { e ->
                    Log.e(tag, "onFailure", e)
                }
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun sendMessage(cmd: String, payload: String): String {
            Log.d(tag, "sendMessage: $cmd, $payload")
            val resultFoo = "fooBar"
            when (cmd) {
                "getProductData" -> getProductData(payload)
                "onInit" -> onInit(payload)
                "getImageData" -> getImageData(payload)
                "updateChangeLogVersion" -> updateChangeLogVersion(payload)
                "saveButtonClicked" -> saveButtonClicked(payload)
                "changeDataFir" -> changeDataFir(payload)
                "closeApp" -> closeApp()
                else -> {
                    // An unknown command is only logged.
                    Log.d(tag, "got unknown cmd $cmd")
                }
            }
            return resultFoo
        }

        @JavascriptInterface
        fun updateChangeLogVersion(payload: String) {
            Log.d(tag, "updateChangeLogVersion called: $payload")
            val requestData = Gson().fromJson(payload, PayloadWithData::class.java)
            Log.d(tag, "updateChangeLogVersion payloadData: ${requestData.data}")
            // Versions compare as numbers; a user without one has version 0.
            if ((requestData.data.toLongOrNull() ?: 0) > (UserContent.currentUser!!.aufmassAppChangeLogVersion?.toLongOrNull() ?: 0)) {
                // Mutating a copy leaves the object held in currentUser unchanged. The copy is
                // passed to cacheUserData, and then NetUtils.ensureLogin runs with
                // IgnoreBooleanCallback.
                val updatedUser = UserContent.currentUser!!.copy()
                updatedUser.aufmassAppChangeLogVersion = requestData.data
                UserContent.cacheUserData(requireActivity(), updatedUser)
                NetUtils.ensureLogin(requireActivity(), IgnoreBooleanCallback)
            }
        }

        @JavascriptInterface
        fun changeDataFir(payload: String) {
            Log.d(tag, "changeDataFir: $payload")

            val gson = Gson()
            val requestData = gson.fromJson(payload, PayloadWithData::class.java)

            val changeDataType = object : TypeToken<HashMap<String?, Any?>>() {}.type

            val changes = gson.fromJson<HashMap<String?, Any?>>(
                requestData.data,
                changeDataType
            )

            if (debitorNr == "") {
                if (UserContent.userExists(requireActivity())) {
                    debitorNr = UserContent.currentUser!!.debitornr
                }
            }
            val docRef =
                FirebaseDatabase.getInstance().getReference("aufmass/$debitorNr/aufmasse/$currentDocId/aufmassdaten")
            docRef.updateChildren(changes)
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(tag, "onSuccess: ${result.toString()}")
                        webView.post(
                            JsSaveRunnable(
                                requestData,
                                this@JsBridge,
                                JsSaveRunnable.AUFMASS_DATA_SAVED
                            )
                        )
                    }
                })
                .addOnFailureListener { e ->
                    Log.e(tag, "onFailure", e)
                }
        }
    }


}
