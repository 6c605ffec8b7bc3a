package expo.modules.timemindsystem

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * Installer plumbing for the in-app APK updater. It never installs anything itself: it inspects a
 * downloaded file inside this app's private cache and builds the OS install intent for it.
 */
internal object ApkUpdateInstaller {
    const val DIRECTORY = "apk-updates"

    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * FileProvider.getUriForFile throws unless a provider with this authority is declared and its
     * paths cover the file.
     */
    private const val AUTHORITY_SUFFIX = ".apkupdates"

    /** Whether the app's manifest declares the unknown-sources permission. */
    fun declaresInstallPermission(ctx: Context): Boolean =
        try {
            @Suppress("DEPRECATION")
            ctx.packageManager
                .getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
                ?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
        } catch (_: Exception) {
            // Any lookup failure counts as not declared; a null requestedPermissions also yields
            // false.
            false
        }

    /** Whether this app may currently launch an install (always true below API 26). */
    fun canRequestInstalls(ctx: Context): Boolean {
        // Below API 26 there is no per-app install permission to query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            @Suppress("DEPRECATION")
            ctx.packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Intents that open "Unknown app sources" for this app, most specific first: on API 26+ the app's
     * own unknown-sources page, then the global list, below API 26 the security settings; always
     * followed by the app details page.
     */
    fun permissionIntents(pkg: String): List<Intent> {
        val intents = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intents +=
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$pkg"),
                )
            intents += Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        } else {
            intents += Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
        return intents
    }

    /**
     * Resolves a `file://` URI to an existing `.apk` file, accepting only files directly inside the
     * app's private `apk-updates` cache directory. Returns null for anything else.
     */
    fun resolveApk(
        ctx: Context,
        fileUri: String,
    ): File? =
        try {
            val uri = Uri.parse(fileUri)
            val path = uri.path
            if (uri.scheme != "file" || path.isNullOrEmpty()) {
                null
            } else {
                // Canonicalizing resolves ".." and symlinks before the parent check, e.g.
                // cache/apk-updates/../other/a.apk becomes cache/other/a.apk and is rejected.
                val file = File(path).canonicalFile
                val dir = File(ctx.cacheDir, DIRECTORY).canonicalFile
                // Direct child only: a file in a subdirectory of apk-updates fails the parent
                // comparison; isFile also requires that it exists.
                if (file.parentFile == dir && file.name.endsWith(".apk") && file.isFile) file else null
            }
        } catch (_: Exception) {
            // canonicalFile can throw IOException; parse and IO errors map to null instead of
            // propagating.
            null
        }

    /**
     * Static archive identity for [file], or null when the archive can't be parsed.
     * `signatureMatch` is true when the archive's accepted signers include all current signers of the
     * installed app, false when they don't, and null when either side has no readable signers.
     */
    fun inspect(
        ctx: Context,
        file: File,
    ): Map<String, Any?>? {
        val pm = ctx.packageManager
        val archive = archiveInfo(pm, file.path) ?: return null
        val installed = installedInfo(pm, ctx.packageName)
        // The Long version code is sent as a Double, which is exact up to 2^53.
        return mapOf(
            "packageName" to archive.packageName,
            "versionCode" to versionCode(archive).toDouble(),
            "signatureMatch" to signatureMatch(archive, installed),
        )
    }

    /** The FileProvider content URI + install-intent for a downloaded [file]. */
    fun installIntent(
        ctx: Context,
        file: File,
    ): Intent {
        // The read grant lets the installer that handles the intent open this content URI.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}$AUTHORITY_SUFFIX", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Reads the archive's package info. On API 28+ it first tries GET_SIGNING_CERTIFICATES and uses
     * that result when it carries signingInfo; otherwise it falls back to GET_SIGNATURES, and to the
     * first result when that fallback can't be read either.
     */
    private fun archiveInfo(
        pm: PackageManager,
        path: String,
    ): PackageInfo? {
        var full: PackageInfo? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            full =
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
            // A result without signingInfo is kept only as a fallback when the GET_SIGNATURES read
            // returns null.
            if (full?.signingInfo != null) return full
        }
        @Suppress("DEPRECATION")
        return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES) ?: full
    }

    @Suppress("DEPRECATION")
    private fun installedInfo(
        pm: PackageManager,
        pkg: String,
    ): PackageInfo? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Same flags as the archive side, so signingInfo is available on API 28+.
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            }
        } catch (_: Exception) {
            // A missing package or any other failure gives null, which makes signatureMatch null.
            null
        }

    private fun versionCode(archive: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode carries versionCodeMajor in its high 32 bits, e.g. major 1 with code
            // 5 gives 4294967301.
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }

    /**
     * Compares the installed app's current signers with the signers the archive accepts. Returns null
     * when the app isn't installed or either signer set is empty.
     */
    private fun signatureMatch(
        archive: PackageInfo,
        installed: PackageInfo?,
    ): Boolean? {
        if (installed == null) return null
        val installedSigners = currentSigners(installed)
        val archiveSigners = acceptedSigners(archive)
        // Empty means unreadable, so the result is null rather than false, keeping "unknown" apart
        // from "mismatch".
        if (installedSigners.isEmpty() || archiveSigners.isEmpty()) return null
        // Subset, not equality: an archive whose history includes the installed signer still
        // matches, e.g. installed {A}, archive {B, A} gives true.
        return archiveSigners.containsAll(installedSigners)
    }

    /**
     * Multi-signer packages use all apk-contents signers; single-signed ones only the newest entry of
     * the signing-certificate history. Below API 28 the legacy signatures are used.
     */
    private fun currentSigners(info: PackageInfo): Set<String> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let { signingInfo ->
                return if (signingInfo.hasMultipleSigners()) {
                    digests(signingInfo.apkContentsSigners)
                } else {
                    // The last history entry is the current signer; a missing history gives an
                    // empty set and thus a null match.
                    digests(signingInfo.signingCertificateHistory?.lastOrNull()?.let { arrayOf(it) })
                }
            }
        }
        @Suppress("DEPRECATION")
        return digests(info.signatures)
    }

    private fun acceptedSigners(info: PackageInfo): Set<String> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let { signingInfo ->
                // Current signers plus the full signing-certificate history.
                return digests(signingInfo.apkContentsSigners) + digests(signingInfo.signingCertificateHistory)
            }
        }
        @Suppress("DEPRECATION")
        return digests(info.signatures)
    }

    /**
     * A null array gives an empty set; repeated signatures collapse into one digest.
     */
    private fun digests(signatures: Array<Signature>?): Set<String> =
        signatures?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()

    /**
     * Lowercase hex, two characters per byte: a 32-byte SHA-256 digest becomes a 64-character
     * string.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }
}
