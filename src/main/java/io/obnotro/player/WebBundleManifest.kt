package io.obnotro.player

internal const val WEB_BUNDLE_MIN_FREE_BYTES = 100_000_000L

/**
 * Only a strictly newer bundle this build supports, with 100 MB free.
 */
internal fun shouldDownloadBundle(
    m: WebBundleManifest,
    activeOrBaked: Long,
    installedVersionCode: Int,
    freeBytes: Long,
): Boolean = m.version > activeOrBaked &&
    installedVersionCode >= m.minAppVersionCode &&
    freeBytes >= WEB_BUNDLE_MIN_FREE_BYTES
