/*
 * Declares file-private constants for the install service: a log tag, an archives provider URI
 * with its call names, and an extra key.
 */
package io.talmelio.arc.ArcGateway

private const val Tag = "ArcGatewayInstallService"
private const val ACHIVES_PROVIDER_URI = "content://com.android.documentsui.archives/call"
private const val ACQUIRE_ARCHIVE = "acquireArchive"
private const val RELEASE_ARCHIVE = "releaseArchive"
private const val EXTRA_VERIFY_URL = "io.talmelio.arc.ArcGateway.extra.VERIFY_URL"
