/*
 * Resolves WebViewAssetLoader requests under web/ to files in the store's active extracted bundle
 * directory, with the MIME type chosen from the file extension. A request is served from disk only
 * when an active directory exists, the path has the web/ prefix, and the target is a regular file
 * inside that directory. Every other request goes to the baked asset handler.
 */
package io.obnotro.player

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream

/** Serves a fully-promoted bundle for path `web/<...>` from disk, falling back to baked assets. */
class WebBundlePathHandler(
    private val store: WebBundleStore,
    private val baked: WebViewAssetLoader.AssetsPathHandler,
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        val activeDir = store.activeDir()
        if (activeDir != null && path.startsWith("web/")) {
            val rel = path.removePrefix("web/")
            val root = activeDir.canonicalPath + File.separator
            val file = File(activeDir, rel)
            // The canonical check rejects relative paths such as ../x that resolve outside the
            // directory. The trailing separator keeps a sibling such as versions/12 from matching
            // the root versions/1.
            if (file.isFile && file.canonicalPath.startsWith(root)) {
                runCatching {
                    // If opening the stream throws, runCatching swallows the error and the request
                    // falls through to the baked handler.
                    return WebResourceResponse(mimeOf(rel), null, FileInputStream(file))
                }
            }
        }
        return baked.handle(path)   // baked fallthrough
    }

    /**
     * Matching ignores case, so INDEX.HTML maps to text/html, and names with no dot map to the
     * octet-stream default.
     */
    private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "js", "mjs" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "wasm" -> "application/wasm"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "ico" -> "image/x-icon"
        "woff2" -> "font/woff2"
        else -> "application/octet-stream"
    }
}
