package io.obnotro.player

import androidx.webkit.WebViewAssetLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WebBundleTest {

    @get:Rule val tmp = TemporaryFolder()
    private val routes = mutableMapOf<String, Pair<Int, ByteArray>>()
    private val server = serve(routes)

    @After fun stop() = server.stop(0)

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
    }.toByteArray()

    private fun manifest(version: Long, bundle: ByteArray, sha: String = sha256(bundle), minApp: Int = 0) =
        """{"version":$version,"tarball_url":"${server.url("/bundle.zip")}","sha256":"$sha","min_app_version_code":$minApp}"""

    /** One update check of a fresh store (baked version 1) against the served manifest and zip. */
    private fun checkOnce(manifest: String, bundle: ByteArray): WebBundleStore {
        routes["/latest.json"] = 200 to manifest.toByteArray()
        routes["/bundle.zip"] = 200 to bundle
        val store = WebBundleStore(tmp.newFolder()) { 1L }
        WebBundleUpdater(store, 20516, 1L, server.url("/latest.json")).checkOnce()
        return store
    }

    @Test fun newerBundleIsVerifiedExtractedPromotedAndServed() {
        val bundle = zip("index.html" to "<p>downloaded</p>", "web-version" to "5")
        routes["/bundle.zip"] = 200 to bundle
        val store = WebBundleStore(tmp.newFolder()) { 1L }
        val handler = WebBundlePathHandler(store, WebViewAssetLoader.AssetsPathHandler(RuntimeEnvironment.getApplication()))
        assertTrue(handler.handle("web/index.html")!!.data.reader().readText().contains("obnotroNative.markBundleHealthy()"))

        routes["/latest.json"] = 200 to manifest(5, bundle).toByteArray()
        WebBundleUpdater(store, 20516, 1L, server.url("/latest.json")).checkOnce()
        assertEquals(5L, store.currentActiveVersion())
        assertTrue(File(store.versionsRoot, "5/web-version").isFile)
        assertEquals("<p>downloaded</p>", handler.handle("web/index.html")!!.data.reader().readText())
    }

    @Test fun badOrIneligibleBundlesAreNotPromoted() {
        val good = zip("index.html" to "ok", "web-version" to "5")
        val noIndex = zip("web-version" to "5")
        val slip = zip("index.html" to "ok", "../x" to "escaped")
        mapOf(
            "wrong sha256" to (manifest(5, good, sha = "0".repeat(64)) to good),
            "no index.html" to (manifest(5, noIndex) to noIndex),
            "zip slip" to (manifest(5, slip) to slip),
            "not newer than baked" to (manifest(1, good) to good),
            "needs a newer app" to (manifest(5, good, minApp = 20517) to good),
        ).forEach { (case, served) ->
            val store = checkOnce(served.first, served.second)
            assertNull(case, store.currentActiveVersion())
            assertFalse(case, File(store.versionsRoot, "x").exists())
        }
    }

    private fun promoteInApp(version: Long): WebBundleStore {
        val store = WebBundleStore(File(RuntimeEnvironment.getApplication().filesDir, "web-bundle")) { 1L }
        File(store.versionsRoot, "$version").apply {
            mkdirs()
            File(this, "index.html").writeText("v$version")
            File(this, "web-version").writeText("$version")
        }
        store.promote(version)
        return store
    }

    @Test fun thirdStartWithoutHealthyMarkRevertsToLastGood() {
        promoteInApp(4).confirmHealthy(4)
        val store = promoteInApp(5)
        repeat(2) { startMain() }
        assertEquals(5L, store.currentActiveVersion())
        val third = startMain().get()
        assertEquals(4L, store.currentActiveVersion())
        assertEquals("unconfirmed_probation", third.bridge.events("web_bundle_revert").single().getString("message"))
    }

    @Test fun healthyMarkConfirmsTheStartedVersion() {
        val store = promoteInApp(5)
        startMain().get().bridge.markBundleHealthy()
        assertEquals(5L, store.lastGoodVersion())
        repeat(3) { startMain() }
        assertEquals(5L, store.currentActiveVersion())
    }

    @Test fun bundleStillUnconfirmedAfterFourMinutesRecreatesTheActivity() {
        promoteInApp(5)
        val controller = startMain()
        val first = controller.get()
        idleMain(Duration.ofMinutes(4))
        assertNotSame(first, controller.get())
        assertEquals("5", controller.get().bridge.events("web_bundle_unconfirmed").single().getString("message"))
    }
}
