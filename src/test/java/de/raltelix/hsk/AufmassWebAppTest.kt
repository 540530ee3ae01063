/*
 * Robolectric tests for the screen that runs the measurement web app in a WebView and for its
 * JavaScript bridge. setUp logs in, waits for the sync, writes a minimal order owned by the test
 * user, and opens the web app through the order screen's start button, so the app receives the
 * same intent as in use. Tests call the interface registered as "Android" directly, as the page
 * would, and read each reply from the last JavaScript the WebView evaluated, in the form
 * onMessageReceive('id', payload). Database effects are read back with value, and the sync stamp
 * file disappears whenever a requested list or image is missing or invalid. The
 * DebuggingWebViewShadow exposes a debugging value that the first test expects to be false.
 */
package de.raltelix.hsk

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import app.ui.AufmassWebFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.DkArticle
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.PayloadWithData
import de.raltelix.hsk.content.UserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingWebViewShadow::class])
class AufmassWebAppTest {
    private lateinit var activity: AufmassAppActivity
    private lateinit var web: WebView
    private lateinit var bridge: AufmassWebFragment.JsBridge
    /**
     * The key am-1 is also stored as itemKey and passed to the screen, and onInit reports it back
     * as currentDocId.
     */
    private val order = "aufmass/${TestSupport.DEBITOR}/aufmasse/am-1"
    /**
     * A getter, so each use builds a new File and reflects deletions made during the test.
     */
    private val stamp get() = File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp")

    /** Logged-in sync fills files/aufmassapp and the DK lists; the order's start button opens the web app. */
    @Before
    fun setUp() {
        TestSupport.reset()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.login(main)
        TestSupport.connectivity(true)
        TestSupport.idleUntil(60000) { main.findViewById<View>(R.id.aufmassProgressBar).visibility != View.VISIBLE && stamp.isFile }
        // Only aufmassid, the status "assigned" and the worker key are set, which is enough for
        // the start button to be shown for the logged-in user.
        FirebaseDatabase.getInstance().getReference(order).setValue(mapOf("itemKey" to "am-1",
            "auftragsdaten" to mapOf("aufmassid" to "7", "status" to "assigned", "worker" to mapOf("dest" to mapOf("key" to TestSupport.UID)))))
        TestSupport.idle()
        val details = Robolectric.buildActivity(AufmassAuftragsdatenActivity::class.java, Intent().putExtra("itemKey", "am-1")).setup().get()
        TestSupport.idle()
        details.findViewById<Button>(R.id.button_start_aufmassapp).performClick()
        activity = Robolectric.buildActivity(AufmassAppActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        web = activity.findViewById(R.id.aufmass_app_container)
        // The bridge object is the one the WebView registered under the name "Android", so calls
        // reach the same instance the page uses.
        bridge = shadowOf(web).getJavascriptInterface("Android") as AufmassWebFragment.JsBridge
    }

    /**
     * The data of the inner payload is itself a JSON string. A String argument is taken as already
     * encoded, so "\"img_art_1\"" stays a JSON string literal, and anything else is serialized by
     * Gson first.
     */
    private fun payload(id: String, data: Any) = Gson().toJson(PayloadWithData(id, data as? String ?: Gson().toJson(data)))
    /**
     * idle lets posted evaluateJavascript calls run. The result is the latest script or null if
     * none ran, so a call that answers nothing leaves the previous reply in place.
     */
    private fun js(): String? {
        TestSupport.idle()
        return shadowOf(web).lastEvaluatedJavascript
    }
    /**
     * Pumps the looper once and returns what arrived. The result is null both when the path holds
     * nothing and when the listener has not fired yet.
     */
    private fun value(path: String): Any? {
        var v: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { v = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        TestSupport.idle()
        return v
    }
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

    @Test
    fun startButtonLoadsWebAppServedFromInternalStorage() {
        // The page is loaded from the appassets host under files/aufmassapp. The client's
        // interceptor serves that request from internal storage with the same content as the
        // synced backend file.
        assertEquals("https://appassets.androidplatform.net/files/aufmassapp/index.html?changeLogVersion=2", shadowOf(web).lastLoadedUrl)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(web).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals("text/html", response.mimeType)
        assertEquals(File(TestSupport.backendData(), "aufmassapp/index.html").readText(), response.data.reader().readText())
        // Status and navigation bars are removed from the requested visible types and come back
        // only transiently on a swipe. The camera is the second permission in the last request,
        // and WebView debugging stays off.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[1])
        assertEquals(false, DebuggingWebViewShadow.debugging)
    }

    @Test
    fun getProductDataAnswersArticlesFilteredByKeyAndProducts() {
        // For articles, the reply is a JSON array that keeps only the entry whose key matches
        // itemKey, so art-1 is left out. Glass items are requested without a filter and include
        // GL-01.
        bridge.getProductData(payload("p1", mapOf("dk_type" to "dk_artikel", "setupType" to "setup_freeform", "itemKey" to "art-2")))
        val articles = js()!!
        assertTrue(articles, articles.startsWith("onMessageReceive('p1', [{") && articles.contains("\"key\":\"art-2\""))
        assertFalse(articles.contains("\"key\":\"art-1\""))
        bridge.getProductData(payload("p2", mapOf("dk_type" to "dk_glass")))
        assertTrue(js()!!.let { it.startsWith("onMessageReceive('p2', [{") && it.contains("\"artnr\":\"GL-01\"") })
    }

    @Test
    fun dkArticlesGoThroughAnObjectStream() {
        // As listed: with series icons, without the untyped fields.
        val article = Gson().fromJson("""{"key":"art-3","iconsserien":[{"dest":{"key":"ic-1","name":{"de":"Serie"}}}]}""", DkArticle::class.java)
        // A round trip through Java serialization must give an equal article. writeObject throws
        // NotSerializableException if DkArticle or any nested type is not Serializable.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(article) }.toByteArray()
        assertEquals(article, ObjectInputStream(ByteArrayInputStream(bytes)).readObject())
    }

    @Test
    fun missingOrInvalidListsAnswerEmptyAndClearTheStamp() {
        assertTrue(stamp.isFile)
        // An unknown setupType answers an empty quoted string and deletes the sync stamp.
        bridge.getProductData(payload("m1", mapOf("dk_type" to "dk_artikel", "setupType" to "nosuch")))
        assertEquals("onMessageReceive('m1', '');", js())
        assertFalse(stamp.isFile)
        // After the stamp is restored, a glass list that holds only whitespace counts as invalid,
        // and both the stamp and the list file are removed.
        stamp.writeText("1")
        val glass = File(MainConfig.dkItemsStorageDirectory, "dk_glass.json")
        glass.writeText(" ")
        bridge.getProductData(payload("m2", mapOf("dk_type" to "dk_glass")))
        assertFalse(stamp.isFile || glass.exists())
    }

    @Test
    fun pathChecksRefuseNamesOutsideTheirFolders() {
        // The file is placed where "../x" could reach from the DK folders. Names that climb out of
        // their folder or start with "/" get no reply at all, and unlike a missing list they leave
        // both this file and the stamp alone.
        val outside = File(MainConfig.dataDirectory, "x.json").apply { writeText("{}") }
        bridge.getProductData(payload("o1", mapOf("dk_type" to "../x")))
        bridge.getProductData(payload("o2", mapOf("dk_type" to "dk_artikel", "setupType" to "/../../x")))
        bridge.getImageData(payload("o3", "\"../dk_items/lastSyncedTimestamp\""))
        assertNull(js())
        assertTrue(outside.isFile && stamp.isFile)
    }

    @Test
    fun getImageDataAnswersBase64OrClearsTheStamp() {
        // A found image is answered as the standard Base64 of its file bytes inside quotes.
        val bytes = File(MainConfig.dkImageStorageDirectory, "img_art_1").readBytes()
        bridge.getImageData(payload("g1", "\"img_art_1\""))
        assertEquals("onMessageReceive('g1', '" + Base64.getEncoder().encodeToString(bytes) + "');", js())
        // A missing image produces no new reply, so the last script still belongs to g1, but the
        // stamp is deleted.
        bridge.getImageData(payload("g2", "\"img_none\""))
        assertTrue(js()!!.startsWith("onMessageReceive('g1'"))
        assertFalse(stamp.isFile)
    }

    @Test
    fun onInitAnswersTheOrderWithItsDocId() {
        // onInit answers with an unquoted JSON object. The item is recovered by cutting everything
        // up to the first ", " and removing the trailing ");".
        bridge.onInit(payload("i1", ""))
        val script = js()!!
        assertTrue(script.startsWith("onMessageReceive('i1', {"))
        val item = Gson().fromJson(script.substringAfter(", ").removeSuffix(");"), AufmassItem::class.java)
        assertEquals("am-1", item.currentDocId)
        assertEquals("7", item.auftragsdaten!!.aufmassid)
        assertEquals(TestSupport.UID, item.auftragsdaten!!.worker.dest.key)
    }

    @Test
    fun saveButtonClickedRepliesAndWritesChangesUnderTheDebitor() {
        // The keys are paths relative to the debitor's node. Only the given field changes and
        // lastChangeDate is added, while untouched fields such as aufmassid keep their values.
        bridge.saveButtonClicked(payload("s1", mapOf("aufmasse/am-1/auftragsdaten/comment" to "neu")))
        assertEquals("onMessageReceive('s1', '');", js())
        assertEquals("neu", value("$order/auftragsdaten/comment"))
        assertNotNull(value("$order/auftragsdaten/lastChangeDate"))
        assertEquals("7", value("$order/auftragsdaten/aufmassid"))
    }

    @Test
    fun changeDataFirWritesAufmassdatenAndRepliesSaved() {
        // changeDataFir writes its data under the order's aufmassdaten. The value may come back as
        // any Number type, so it is compared as a double.
        bridge.changeDataFir(payload("c1", mapOf("raum1" to mapOf("breite" to 120))))
        assertEquals("onMessageReceive('c1', '');", js())
        assertTrue(logged("JsBridge", "changeDataFir - before posting"))
        assertEquals(120.0, (value("$order/aufmassdaten/raum1/breite") as Number).toDouble(), 0.0)
    }

    @Test
    fun updateChangeLogVersionRaisesTheCachedVersionOnly() {
        // Version 3 is stored on the current user and pushed to the server. Version 1 is lower and
        // changes nothing.
        bridge.updateChangeLogVersion(payload("u1", "3"))
        assertEquals("3", UserContent.currentUser!!.aufmassAppChangeLogVersion)
        TestSupport.idleUntil { logged("NetUtils", "updating aufmassAppChangeLogVersion SUCCESS") }
        bridge.updateChangeLogVersion(payload("u2", "1"))
        assertEquals("3", UserContent.currentUser!!.aufmassAppChangeLogVersion)
        // Versions compare as numbers, here and when the login pushes the local one to the server.
        bridge.updateChangeLogVersion(payload("u3", "10"))
        assertEquals("10", UserContent.currentUser!!.aufmassAppChangeLogVersion)
        TestSupport.idleUntil { ShadowLog.getLogsForTag("NetUtils").count { it.msg.contains("updating aufmassAppChangeLogVersion SUCCESS") } == 2 }
    }

    @Test
    fun closeAppClosesTheScreen() {
        // The close takes effect only after idle, so the bridge posts it rather than finishing the
        // activity at once.
        bridge.closeApp()
        TestSupport.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendMessageDispatchesAndLogsUnknownCommands() {
        // An unknown command returns "fooBar", is logged and evaluates no script. A known name
        // dispatches with its payload like the direct method call.
        assertEquals("fooBar", bridge.sendMessage("nosuch", ""))
        assertTrue(logged("JsBridge", "got unknown cmd nosuch"))
        assertNull(js())
        bridge.sendMessage("getImageData", payload("d1", "\"img_art_2\""))
        assertTrue(js()!!.startsWith("onMessageReceive('d1', '"))
    }

    @Test
    fun fileChooserHandsBackPickedUrisAndCameraPhoto() {
        // A camera activity is registered so that the chooser can add a capture intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val picked = mutableListOf<Array<Uri>?>()
        val chooser = shadowOf(web).webChromeClient
        assertTrue(chooser.onShowFileChooser(web, { picked += it }, null))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        assertEquals("image/*", started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val clip = ClipData.newRawUri("", Uri.parse("content://a/1")).apply { addItem(ClipData.Item(Uri.parse("content://a/2"))) }
        // Several picked items arrive through clipData and are handed to the callback in their
        // order.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().apply { clipData = clip })
        TestSupport.idle()
        assertEquals(listOf("content://a/1", "content://a/2"), picked.single()!!.map { it.toString() })
        // The second chooser carries exactly one initial intent, the camera capture.
        chooser.onShowFileChooser(web, { picked += it }, null)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = again.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The camera writes to a content uri of the app's own files.
        val output = photo.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Removing the last path segment compares only the provider's pictures folder, not the
        // generated file name.
        assertEquals("content://de.raltelix.hsk.fileprovider/pictures/", output.toString().substringBeforeLast("/") + "/")
        assertTrue(photo.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        // A camera result with no data intent hands back the output uri the camera was told to
        // write to.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null)
        TestSupport.idle()
        assertEquals(output, picked[1]!!.single())
    }

    @Test
    fun permissionRequestIsGrantedAndDownloadsGoToDownloadManager() {
        var granted: Array<String>? = null
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://appassets.androidplatform.net")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // The page's video capture request is granted with the same resources it asked for.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
        // A download is passed to the DownloadManager with the same URL, and a Cookie header
        // carrying viur_session_key sends the session along.
        shadowOf(web).downloadListener.onDownloadStart("https://www.vendor.example/file/download/aufmass-1.pdf", "", "attachment; filename=\"aufmass-1.pdf\"", "application/pdf", 1)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("https://www.vendor.example/file/download/aufmass-1.pdf", request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("viur_session_key") })
    }
}
