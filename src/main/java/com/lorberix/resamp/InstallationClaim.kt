/*
 * Gathers identity facts about the installed package into a string-keyed map. of() combines the
 * version code, mod flag and certificate digest. certificateSha256 reads signatures through the
 * API that matches the SDK level. Only a digest from a single distinct signer is cached, so null
 * results are computed again on the next call. Exceptions from the helpers produce a fallback map
 * with zero or false fields instead of propagating.
 */
package com.lorberix.resamp

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/**
 * Reports the signing-certificate digest, package name, version code and
 * mod state (`al_loader`) of this installation.
 *
 * The digest is computed once and cached; on a read failure `certSha256`
 * is reported as an empty string.
 */
object InstallationClaim {

    /**
     * Stays null after any failure or multi-signer result, so those cases are retried on each
     * call.
     */
    private var cachedCert: String? = null

    /**
     * certificateSha256 catches its own errors; this catch covers failures in versionCode or the
     * preference read, and still reports the real package name.
     */
    fun of(context: Context): Map<String, Any> = try {
        mapOf(
            "certSha256" to (certificateSha256(context) ?: ""),
            "packageName" to context.packageName,
            "versionCode" to versionCode(context),
            "modsEnabled" to modsEnabled(context),
        )
    } catch (t: Throwable) {
        Log.w("ReSAClaim", "claim unavailable", t)
        mapOf(
            "certSha256" to "",
            "packageName" to context.packageName,
            "versionCode" to 0L,
            "modsEnabled" to false,
        )
    }

    private fun modsEnabled(context: Context): Boolean =
        context.getSharedPreferences("client_settings", Context.MODE_PRIVATE)
            .getBoolean("al_loader", true)

    private fun versionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and later, longVersionCode also includes the major version in its upper 32
        // bits; before that, only the int code is available.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    fun certificateSha256(context: Context): String? {
        cachedCert?.let { return it }
        try {
            val signatures = signatures(context) ?: return null
            if (signatures.isEmpty()) return null
            // Each signature becomes uppercase hex, two characters per byte, 64 in all. distinct()
            // merges identical certificates, so two entries with the same certificate still count
            // as one signer.
            val digests = signatures.map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { "%02X".format(it) }
            }.distinct()
            // Several distinct certificates give no single identity, so null is returned and
            // nothing is cached.
            if (digests.size != 1) {
                Log.w("ReSAClaim", "multiple distinct signers")
                return null
            }
            return digests.first().also { cachedCert = it }
        } catch (t: Throwable) {
            Log.w("ReSAClaim", "certificate unreadable", t)
            return null
        }
    }

    private fun signatures(context: Context): Array<Signature>? {
        val packageManager = context.packageManager
        // A missing signingInfo returns null, which certificateSha256 treats as unreadable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo ?: return null
            // With multiple signers there is no rotation history; otherwise the history's first
            // entry is the original key, the one the older signatures field reports.
            return if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory.take(1).toTypedArray()
            }
        }
        // The older API's signatures array may be null; the caller checks for that.
        @Suppress("DEPRECATION")
        return packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES,
        ).signatures
    }
}
