/*
 * Downloads an APK update over HTTPS and accepts it only after checking it against the installed
 * app. downloadVerifiedApk first requires a higher version code. It then reuses a cached file or
 * fetches one through fetchInto, compares its computeSha256 digest with the expected hash and
 * renames it to a hash-named file. Last, it checks package name, version and signer set against
 * the installed package, deletes other cached APKs and returns the file.
 */
package app.platform

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.liquid_glass_app.PulseApplication
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

internal class UpdateDownloader(
    @JvmField val app: PulseApplication,
    @JvmField val activitySupplier: () -> Any?
) {

    @JvmField val handler = Handler(Looper.getMainLooper())
    private val updatesDir = File(app.cacheDir, "verified-updates")

    @JvmField var downloading = false
    @JvmField var pendingFile: File? = null
    @JvmField val packageManager: PackageManager = app.packageManager

    @Suppress("DEPRECATION")
    fun downloadVerifiedApk(
        url: URL,
        sha256: String,
        versionCode: Long,
        versionName: String
    ): File {
        // GET_SIGNATURES is deprecated from API 28, hence the suppression; the same flags are
        // reused for the archive query so both sides carry comparable signer data.
        val installedFlags =
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES

        val installedInfo =
            packageManager.getPackageInfo(app.packageName, installedFlags)

        val installedVersionCode =
            if (Build.VERSION.SDK_INT >= 28) {
                installedInfo.longVersionCode
            } else {
                installedInfo.versionCode.toLong()
            }

        // This throws before the try block, so a rejected version deletes nothing; e.g. installed
        // 41 and requested 41 fails here.
        require(versionCode > installedVersionCode)

        updatesDir.mkdirs()

        // Naming the file by its hash lets a later call with the same hash reuse it, and lets the
        // cleanup tell it from older APKs.
        val finalFile = File(updatesDir, "$sha256.apk")
        val partialFile = File(app.cacheDir, "magic-bird-update.partial")

        try {
            // A cached APK is reused only while its hash still matches.
            if (!finalFile.isFile || computeSha256(finalFile) != sha256) {
                finalFile.delete()

                val connection = url.openConnection() as HttpsURLConnection
                connection.fetchInto(partialFile)

                // The computed digest is lowercase hex, so the expected sha256 must be lowercase
                // for this to pass.
                check(computeSha256(partialFile) == sha256)

                check(partialFile.renameTo(finalFile))
            }

            // This is null when the file does not parse as a package, and checkNotNull then
            // throws.
            val archiveInfo =
                checkNotNull(
                    packageManager.getPackageArchiveInfo(
                        finalFile.path,
                        installedFlags
                    )
                )

            val archiveVersionCode =
                if (Build.VERSION.SDK_INT >= 28) {
                    archiveInfo.longVersionCode
                } else {
                    archiveInfo.versionCode.toLong()
                }

            check(archiveInfo.packageName == installedInfo.packageName)
            check(archiveVersionCode == versionCode)
            check(archiveInfo.versionName == versionName)

            // The update must be signed by the same certificates as the installed app.
            val installedSigners =
                if (Build.VERSION.SDK_INT >= 28) {
                    installedInfo.signingInfo?.apkContentsSigners
                } else {
                    installedInfo.signatures
                }?.toSet()

            // Without this, two null signer sets would compare equal below and let an unsigned
            // archive through.
            check(!installedSigners.isNullOrEmpty())

            val archiveSigners =
                if (Build.VERSION.SDK_INT >= 28) {
                    archiveInfo.signingInfo?.apkContentsSigners
                } else {
                    archiveInfo.signatures
                }?.toSet()

            // Set equality ignores order but needs exactly the same certificates, not a subset.
            check(archiveSigners == installedSigners)

            updatesDir.listFiles()?.forEach { cached ->
                if (cached != finalFile && cached.name.endsWith(".apk")) {
                    cached.delete()
                }
            }

            return finalFile
        } catch (exception: Exception) {
            // Any failed check or I/O error removes the final file, even a reused cached one, so
            // it is not trusted next time.
            finalFile.delete()
            throw exception
        } finally {
            partialFile.delete()
        }
    }

    private fun HttpsURLConnection.fetchInto(destination: File) {
        try {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false

            check(responseCode == HttpsURLConnection.HTTP_OK)
            // contentLength is -1 when no length is sent, which passes here; the running total in
            // the loop still enforces the cap.
            check(contentLength <= MAX_APK_BYTES)

            inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var totalBytes = 0L

                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break

                        totalBytes += bytesRead
                        // The total is checked before the write, so the file never grows past the
                        // cap.
                        check(totalBytes <= MAX_APK_BYTES)

                        output.write(buffer, 0, bytesRead)
                    }
                }
            }
        } finally {
            disconnect()
        }
    }

    companion object {
        @JvmField val LOCK = Any()

        /**
         * This is 256 MiB, applied to the declared length and to the bytes read.
         */
        private const val MAX_APK_BYTES = 268_435_456L

        private fun computeSha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")

            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)

                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    digest.update(buffer, 0, bytesRead)
                }
            }

            // Each byte becomes two hex digits, giving 64 characters.
            return digest.digest().joinToString("") {
                "%02x".format(it)
            }
        }
    }

}
