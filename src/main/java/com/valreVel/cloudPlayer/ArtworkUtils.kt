/*
 * Fetches, decodes, sizes, stores and looks up artwork, and queries remote services for album and
 * artist data, all through one companion object. Image bytes come from http(s), file or content
 * URIs. They are decoded with a thread-local BitmapFactory.Options, cropped to a square and
 * written as JPEG files beside a base path with "-<size>" suffixes. The result is then recorded in
 * MediaDatabase's artwork DAO, keyed by path and by the BytesCipher.encode of the bytes. After a
 * successful save, and after each delete, the matching ArtworkCache entry is evicted. Searches
 * build URLs with OkHttp's HttpUrl builder, run them synchronously on App.getHttpClient() and
 * parse the JSON into AlbumSearchResult or ArtistInfo, which filterAlbumResults and
 * findBestAlbumMatch then rank. Pixel sizes are computed once from the display and cached in
 * SettingsStore.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.view.WindowManager
import androidx.palette.graphics.Palette
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.media.DTMediaMetadataRetriever
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import kotlin.math.min
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.ArtworkRecord
import unnamed.BytesCipher
import unnamed.FileUtils
import unnamed.FormatUtils
import unnamed.Logger
import unnamed.SettingsStore

/**
 * The class is abstract and holds only a companion object, so its helpers are reached through the
 * class name.
 */
abstract class ArtworkUtils {

    companion object {
        private const val TAG = "ArtworkUtils"
        /**
         * SettingsStore key where getMediumArtworkSize caches its computed pixel size; reading
         * back -1 means it has not been computed yet.
         */
        private const val ARTWORK_SIZE_MEDIUM_KEY = "ArtworkSizeMedium"
        /**
         * SettingsStore key for the cached large size, handled the same way as the medium key by
         * getLargeArtworkSize.
         */
        private const val ARTWORK_SIZE_LARGE_KEY = "ArtworkSizeLarge"
        /** Setting: base URL of the album search service (default: the code's own). */
        const val ALBUM_SEARCH_URL_KEY = "AlbumSearchUrl"

        /**
         * Each thread gets its own Options, so concurrent decodes never share the scratch buffer;
         * every decode on one thread (decodeAndSaveArtwork, createCollage) reuses the same object.
         */
        private val bitmapOptions = object : ThreadLocal<BitmapFactory.Options>() {
            override fun initialValue(): BitmapFactory.Options {
                val options = BitmapFactory.Options()
                try {
                    // 128 * 1024 = 131072 bytes of scratch space for decoding; if allocating it
                    // runs out of memory, the options are still returned, with inTempStorage left
                    // unset.
                    options.inTempStorage = ByteArray(128 * 1024)
                } catch (ignored: OutOfMemoryError) {
                    Logger.error(TAG, "BitmapOptions OOM")
                }
                options.inInputShareable = true
                options.inPurgeable = true
                // With inScaled off, the decoded bitmap keeps its stored pixel dimensions instead
                // of being scaled for screen density.
                options.inScaled = false
                return options
            }
        }

        /**
         * Parses an artist JSON response into an image URL and a plain-text biography. A missing
         * "artist" object gives an empty ArtistInfo, but a missing "image" array or "bio" object
         * throws JSONException from the get calls. Callers such as searchArtistInfo catch that and
         * return null.
         */
        @Throws(JSONException::class)
        fun parseArtistInfo(response: String): ArtistInfo {
            val root = JSONObject(response)
            val artist = root.optJSONObject("artist") ?: return ArtistInfo()
            var imageUrl: String? = null
            val images = artist.getJSONArray("image")
            val imageSize = images.length()
            // Only the first entry whose size is "mega" (any case) is examined; the loop breaks
            // whether or not its URL was accepted, so an empty URL or one rejected by
            // isBadArtworkPath leaves imageUrl null.
            for (j in 0 until imageSize) {
                val imageJson = images.getJSONObject(j)
                if ("mega".equals(imageJson.getString("size"), ignoreCase = true)) {
                    val imageUrlStr = imageJson.getString("#text")
                    if (!TextUtils.isEmpty(imageUrlStr) && !isBadArtworkPath(imageUrlStr)) {
                        imageUrl = imageUrlStr
                    }
                    break
                }
            }

            val bio = artist.getJSONObject("bio")
            var summary = bio.getString("summary")
            var biography: String? = null
            if (!TextUtils.isEmpty(summary)) {
                // Html.fromHtml drops tags and decodes entities; the trim predicate removes spaces
                // and control characters at both ends.
                summary = Html.fromHtml(summary).toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(summary)) {
                    var idx: Int
                    // Each marker below is Base64-decoded at call time, and the summary is cut at
                    // its first occurrence and trimmed again. The cuts add up, so each later
                    // search only sees the text the earlier ones left.
                    idx = summary.indexOf(
                        String(Base64.decode("UmVhZCBtb3JlIGFib3V0", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) summary = summary.substring(0, idx).trim { it <= ' ' }
                    idx = summary.indexOf(
                        String(Base64.decode("IG9uIExhc3QuZm0", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) summary = summary.substring(0, idx).trim { it <= ' ' }
                    idx = summary.indexOf(
                        String(Base64.decode("aHR0cDovL3d3dy5teXNwYWNlLg", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) summary = summary.substring(0, idx).trim { it <= ' ' }
                    idx = summary.indexOf(
                        String(Base64.decode("d3d3Lm15c3BhY2Uu", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) summary = summary.substring(0, idx).trim { it <= ' ' }
                    idx = summary.indexOf(
                        String(Base64.decode("UmVhZCBtb3Jl", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) summary = summary.substring(0, idx).trim { it <= ' ' }
                    idx = summary.indexOf(
                        String(Base64.decode("IG9uIExhc3QuZm0", Base64.DEFAULT), Charsets.UTF_8)
                    )
                    if (idx != -1) {
                        summary = summary.substring(0, idx).trim { it <= ' ' }
                        // also drop the last word before this marker
                        val lastSpace = summary.lastIndexOf(" ")
                        // For example, if the cut leaves "Some bio text foo", lastIndexOf(" ")
                        // removes "foo" to give "Some bio text"; a single remaining word with no
                        // space is kept.
                        if (lastSpace != -1) summary = summary.substring(0, lastSpace).trim { it <= ' ' }
                    }
                    // biography stays null when the summary is empty before or after HTML
                    // stripping; it can be an empty string when a marker sits at index 0.
                    biography = summary
                }
            }

            return ArtistInfo(imageUrl, biography)
        }

        fun saveArtworkFile(context: Context, data: ByteArray, file: File): SaveResult {
            return decodeAndSaveArtwork(data, file, getArtworkSizes(context))
                .apply { if (success) ArtworkCache.initialize(context).evict(Uri.fromFile(file).toString()) }
        }

        /**
         * Takes ownership of bmp. It writes the uncropped bitmap to filePath, computes a Palette
         * colour, crops to a square, then writes one scaled JPEG per entry of sizes. bmp is
         * recycled on the write-failure, crop and out-of-memory paths, so callers must not use it
         * afterwards.
         */
        fun saveBitmapSizes(bmp: Bitmap, filePath: File, sizes: IntArray): SaveResult {
            // success starts false, so an early return, a failed first write or an empty sizes
            // array all report failure; the full-size file may still exist on disk in those cases.
            val retVal = SaveResult()
            retVal.success = false

            // try to write jpeg first
            if (!writeBitmapJpeg(bmp, filePath)) {
                Logger.error(TAG, "error saving bitmap ${filePath.path}")
                bmp.recycle()
                return retVal
            }

            // now attempt to generate palette
            try {
                // The colour is taken from the whole uncropped image. If Palette throws,
                // dominantColor stays 0, and with no swatch getDominantColor returns the
                // Color.BLACK fallback.
                val pal = Palette.Builder(bmp).generate()
                retVal.dominantColor = pal.getDominantColor(Color.BLACK)
            } catch (e: Exception) {
                Logger.error(TAG, "palette error", e)
            }

            // make a 1:1 aspect ratio bitmap, cropping the edges as necessary
            val width = bmp.width
            val height = bmp.height
            var squareBmp = bmp
            try {
                // Landscape images are cropped around the centre: for 400x300, extra = 200 - 150 =
                // 50, keeping x 50..350 at full height. Portrait images keep the top square: for
                // 300x400, rows 0..300.
                if (width > height) {
                    val extra = width / 2 - height / 2
                    squareBmp = Bitmap.createBitmap(bmp, extra, 0, height, height)
                    // The original is recycled once the crop exists; for a square image squareBmp
                    // is still bmp and is recycled at the end instead.
                    bmp.recycle()
                } else if (width < height) {
                    squareBmp = Bitmap.createBitmap(bmp, 0, 0, width, width)
                    bmp.recycle()
                }
            } catch (e: OutOfMemoryError) {
                // An out-of-memory error while cropping returns failure, but the full-size JPEG
                // written above stays on disk.
                Logger.error(
                    TAG,
                    "error cropping bitmap",
                    e
                )
                bmp.recycle()
                return retVal
            }

            // With sizes [240, 1080] this writes "<path>-240" and "<path>-1080".
            // createScaledBitmap can hand back the source itself when the size already matches, so
            // the identity check keeps squareBmp from being recycled before the next iteration.
            for (mInt in sizes) {
                val filePath2 = File(filePath.path + "-" + mInt)
                val scaledBmp = Bitmap.createScaledBitmap(squareBmp, mInt, mInt, true)
                retVal.success = writeBitmapJpeg(scaledBmp, filePath2)
                if (scaledBmp != squareBmp) scaledBmp.recycle()
                // The loop stops at the first failed write, so success reflects the last write
                // attempted.
                if (!retVal.success) {
                    Logger.error(TAG, "error saving bitmap ${filePath.path}")
                    break
                }
            }

            squareBmp.recycle()

            return retVal
        }

        /**
         * BitmapFactory returns null for bytes it cannot decode; that case, an out-of-memory error
         * and any other exception all give an unsuccessful result without writing anything.
         */
        private fun decodeAndSaveArtwork(
            artworkData: ByteArray,
            file: File,
            sizes: IntArray,
        ): SaveResult {
            val retVal = SaveResult()
            retVal.success = false

            var bitmap: Bitmap? = null
            try {
                bitmap = BitmapFactory.decodeByteArray(artworkData, 0, artworkData.size, bitmapOptions.get())
            } catch (ignored: OutOfMemoryError) {
                Logger.error(TAG, "out of memory decoding artwork")
                return retVal
            } catch (e: Exception) {
                Logger.error(TAG, "error decoding artwork", e)
                return retVal
            }
            // On decode failure the unsuccessful retVal is returned; otherwise the result comes
            // entirely from saveBitmapSizes.
            return bitmap?.let { saveBitmapSizes(it, file, sizes) } ?: run {
                Logger.error(TAG, "failed to decode artwork")
                retVal
            }
        }

        /**
         * Writes the bitmap as a quality-75 JPEG. It returns false when compress reports failure
         * or anything throws; the stream is closed in finally on every path, and close errors are
         * only logged.
         */
        private fun writeBitmapJpeg(bitmap: Bitmap, f: File): Boolean {
            var out: FileOutputStream? = null
            try {
                // Creating parent directories here is what creates the artwork directory and its
                // one-letter subdirectories on first save.
                f.parentFile?.mkdirs()
                out = try {
                    FileOutputStream(f)
                } catch (fnf: FileNotFoundException) {
                    FileOutputStream(f)
                }
                // Returning false here still runs the finally block, so the stream is closed.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)) return false
            } catch (e: Exception) {
                Logger.error(TAG, "failed to write bitmap file", e)
                return false
            } finally {
                try {
                    out?.close()
                } catch (e: Exception) {
                    Logger.error(TAG, "error closing stream", e)
                }
            }
            return true
        }

        /**
         * Stores raw picture bytes under "<signature>_ep" in the artwork tree, deleting any
         * earlier file first. loadEmbeddedPicture reads the same name, so the two form a handoff;
         * a failed write is only logged.
         */
        fun saveEmbeddedPicture(context: Context, signature: String, ep: ByteArray) {
            // mkdirs is needed because FileUtils.writeBytes is given a path whose one-letter
            // subdirectory may not exist yet.
            val file = artworkFileFor(context, "${signature}_ep").apply { parentFile?.mkdirs() }
            FileUtils.delete(file)
            if (!FileUtils.writeBytes(ep, file))
                Logger.error(TAG, "error saving embeddedPicture for signature=$signature")
        }

        /**
         * Writes the full-size original plus a single medium-size copy, then evicts the base
         * file's cache entry on success, like saveArtworkFile.
         */
        fun saveArtworkSingleSize(context: Context, data: ByteArray, file: File): SaveResult {
            return decodeAndSaveArtwork(data, file, intArrayOf(getMediumArtworkSize(context)))
                .apply { if (success) ArtworkCache.initialize(context).evict(Uri.fromFile(file).toString()) }
        }

        /**
         * Sends GET <base>/search?media=music&entity=album&attribute=albumTerm&term=<albumName>
         * and parses the reply with parseTermAlbumResults. It returns null when the base does not
         * parse as an http(s) URL, the status is not 2xx, there is no body, or anything throws.
         */
        fun searchAlbumsByTerm(context: Context, albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                // The setting points the search at another server (a stand-in); unset, the code's
                // own address is used.
                (SettingsStore.getString(context, ALBUM_SEARCH_URL_KEY, null) ?: String(baseUrl, Charsets.UTF_8))
                    .toHttpUrlOrNull()?.newBuilder()?.also {
                    // addPathSegment appends to whatever path the base already has, so a base
                    // ending in "/" yields ".../search".
                    it.addPathSegment("search")
                    it.addQueryParameter("media", "music")
                    it.addQueryParameter("entity", "album")
                    it.addQueryParameter("attribute", "albumTerm")
                    it.addQueryParameter("term", albumName)

                    val httpRequest = Request.Builder()
                        .url(it.build())
                        .build()
                    // use closes the response on every exit, including the early null return and
                    // the return from inside the body lambda.
                    App.getHttpClient().newCall(httpRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            Logger.error(TAG, "album search error " + response.code)
                            return null
                        }
                        response.body?.charStream()?.let { reader ->
                            reader.readText()?.let { jsonStr -> return parseTermAlbumResults(jsonStr) }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "album search error", e)
            }
            return null
        }

        /**
         * The base URL and the key value come from BytesCipher.decrypt, using the UTF-8 bytes of
         * httpPackageName and a Base64-decoded constant; the query parameter names are
         * Base64-decoded at each call. The reply goes to parseAlbumMatches, and any failure yields
         * null.
         */
        fun searchAlbumMatches(albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                val realBaseUrl = String(BytesCipher.decrypt(
                    httpPackageName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedSearchBaseUrl, Base64.DEFAULT)
                ))
                val realSearchKey = String(BytesCipher.decrypt(
                    httpPackageName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedSearchKey, Base64.DEFAULT)
                ))
                realBaseUrl.toHttpUrlOrNull()?.newBuilder()?.also {
                    // The four parameters are appended in this order, so the query string lists
                    // them in this order.
                    it.addQueryParameter(
                        String(Base64.decode(searchKeyParam, Base64.DEFAULT), Charsets.UTF_8), realSearchKey
                    )
                    it.addQueryParameter(
                        String(Base64.decode(responseFormatParam, Base64.DEFAULT), Charsets.UTF_8), "json"
                    )
                    it.addQueryParameter(
                        String(Base64.decode(searchTypeParam, Base64.DEFAULT), Charsets.UTF_8), albumSearchMethod
                    )
                    it.addQueryParameter(
                        String(Base64.decode(albumNameParam, Base64.DEFAULT), Charsets.UTF_8), albumName
                    )

                    val httpRequest = Request.Builder()
                        .url(it.build())
                        .build()
                    App.getHttpClient().newCall(httpRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            Logger.error(TAG, "album search error " + response.code)
                            return null
                        }
                        response.body?.charStream()?.let { reader ->
                            reader.readText()?.let { jsonStr -> return parseAlbumMatches(jsonStr) }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "album search error", e)
            }
            return null
        }

        fun stripTitleSuffix(title: String): String {
            var strippedTitle = title
            // Each separator is searched in the already-cut string: "Album One: Live (Deluxe)"
            // becomes "Album One: Live" at " (", has no " - ", and becomes "Album One" at ": ". An
            // empty title gives "".
            val titleSuffixes = arrayOf(" (", " - ", ": ")
            for (titleSuffix in titleSuffixes) {
                val index = strippedTitle.indexOf(titleSuffix)
                if (index != -1) strippedTitle = strippedTitle.substring(0, index)
            }
            return strippedTitle.trim { it <= ' ' }
        }

        /**
         * Looks up an artwork row by its local path, inserting a new record or updating the
         * existing one with the time, key and colour. Either way it returns the row id. time
         * defaults to now and key may be null.
         */
        fun upsertArtworkRecord(
            context: Context,
            localPath: String,
            color: Int,
            time: Long = System.currentTimeMillis(),
            key: String? = null,
        ): Long {
            val dao = MediaDatabase.getInstance(context).getArtworkDao()
            val artId = dao.findIdByPath(localPath)
            // Color.BLACK, which is also Palette's fallback in saveBitmapSizes, is stored as null.
            val actualColor = if (color == Color.BLACK) null else color
            return if (artId == null) {
                dao.insertRecord(ArtworkRecord(path = localPath, dominantColor = actualColor,
                    timeStamp = Date(time), key = key))!!
            } else {
                dao.updateRecord(artId, time, key, actualColor)
                artId
            }
        }

        /**
         * Matches only in the part after the last "/", so directory names cannot trigger it; a
         * path with no "/" returns false. For example, ".../Cover+Clean.jpg" is lowercased with
         * the default locale and matches "+clean".
         */
        fun isBadArtworkPath(path: String): Boolean {
            val host = path.lastIndexOf("/")
            if (host == -1) return false
            val lowercasePath = path.lowercase(Locale.getDefault())
            if (lowercasePath.indexOf("+clean", host) != -1) return true
            if (lowercasePath.indexOf("statsclean", host) != -1) return true
            return lowercasePath.indexOf("_bad_tag", host) != -1
        }

        /**
         * Draws up to four images into a dim x dim ARGB_8888 bitmap, one per quarter. It returns
         * null when nothing could be drawn; otherwise the caller owns the returned bitmap.
         */
        fun createCollage(artworkPaths: List<String>, dim: Int): Bitmap? {
            val outBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outBitmap)
            var totalImages = 0

            var srcBitmap: Bitmap? = null
            // Indices 0..3 map to top-left, top-right, bottom-left, bottom-right. With only two
            // paths A and B, or a failed decode, the last decoded bitmap is reused, giving A, B,
            // B, B; if the first decode fails, that quarter stays transparent.
            for (i in 0..3) {
                if (i < artworkPaths.size) {
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = BitmapFactory.decodeFile(artworkPaths[i], bitmapOptions.get())
                    } catch (ignored: OutOfMemoryError) {
                        Logger.error(TAG, "out of memory decoding artwork")
                    } catch (e: Exception) {
                        Logger.error(TAG, "error decoding artwork", e)
                    }
                    if (bitmap != null) {
                        // The previous source is recycled only when a new one replaces it, so at
                        // most one decoded bitmap is held at a time.
                        srcBitmap?.recycle()
                        srcBitmap = bitmap
                    }
                }

                srcBitmap?.let {
                    // With an odd dim such as 101, dim / 2 is 50, so the left and top quarters are
                    // 50 pixels and the right and bottom quarters 51.
                    val xIndex = if (i % 2 == 0) 0 else 1
                    val yIndex = if (i < 2) 0 else 1
                    val leftPos = if (xIndex == 0) 0 else dim / 2
                    val topPos = if (yIndex == 0) 0 else dim / 2
                    val rightPos = if (xIndex == 0) dim / 2 else dim
                    val bottomPos = if (yIndex == 0) dim / 2 else dim

                    val src = it
                    val dst = Rect(leftPos, topPos, rightPos, bottomPos)
                    // A null source rect draws the whole bitmap, stretched to fill dst without
                    // keeping its aspect ratio.
                    canvas.drawBitmap(src, null, dst, null)
                    ++totalImages
                }
            }

            srcBitmap?.recycle()
            if (totalImages == 0) {
                outBitmap.recycle()
                return null
            }

            return outBitmap
        }

        /**
         * Deletes the base file and one "-<size>" file for each size getArtworkSizes returns now.
         */
        fun deleteArtworkFiles(context: Context, filePath: String) {
            val sizes = getArtworkSizes(context)
            val baseFile = File(filePath)
            try {
                if (baseFile.exists()) baseFile.delete()
                for (i in sizes) {
                    val sizedFile = File(baseFile.path + "-" + i)
                    if (sizedFile.exists()) sizedFile.delete()
                }
            } catch (e: Exception) {
                Logger.error(TAG, "error deleting artwork files", e)
            }
            // The eviction runs even when deletion threw, since the catch only logs.
            ArtworkCache.initialize(context).evict(Uri.fromFile(baseFile).toString())
        }

        /**
         * Builds "<artworkDir>/<first char of key>/<key>"; for example, key "abc_ep" maps to
         * artwork/a/abc_ep. An empty key throws, because key[0] does not exist.
         */
        fun artworkFileFor(context: Context, key: String): File {
            return File(StringBuilder(getArtworkDirectory(context))
                .append(File.separator).append(key[0]).append(File.separator).append(key).toString())
        }

        /**
         * Keeps results whose title is an exact, suffix-stripped or FormatUtils.distance-within-3
         * match to albumTitle. The artist must also be exact, within distance 2, or "Various
         * Artists". Case is ignored in the equality tests.
         */
        fun filterAlbumResults(
            albumResults: ArrayList<AlbumSearchResult>,
            albumTitle: String,
            albumArtist: String,
        ): ArrayList<AlbumSearchResult> {
            val filteredResults = ArrayList<AlbumSearchResult>()
            val strippedTitle = stripTitleSuffix(albumTitle)
            for (result in albumResults) {
                val isExactTitle = albumTitle.equals(result.title, ignoreCase = true)
                val isStrippedTitle = !isExactTitle &&
                        strippedTitle.equals(stripTitleSuffix(result.title), ignoreCase = true)
                if ((isExactTitle || isStrippedTitle ||
                            FormatUtils.distance(albumTitle, result.title) <= 3) &&
                    (albumArtist.equals(result.artist, ignoreCase = true) ||
                            FormatUtils.distance(albumArtist, result.artist) <= 2 ||
                            "Various Artists".equals(result.artist, ignoreCase = true))
                ) {
                    if (isExactTitle) {
                        // Inserting at index 0 puts exact-title hits before the others but
                        // reverses their order: exact A then exact B gives [B, A, ...].
                        filteredResults.add(0, result)
                    } else {
                        filteredResults.add(result)
                    }
                }
            }
            // If the loose matching found nothing, this fallback keeps results whose lowercased
            // title and artist contain the given ones, in response order; an empty albumTitle is
            // contained in every title.
            if (filteredResults.size == 0) {
                for (result in albumResults) {
                    if (result.title.lowercase(Locale.getDefault())
                            .indexOf(albumTitle.lowercase(Locale.getDefault())) != -1 &&
                        result.artist.lowercase(Locale.getDefault())
                            .indexOf(albumArtist.lowercase(Locale.getDefault())) != -1
                    ) {
                        filteredResults.add(result)
                    }
                }
            }
            return filteredResults
        }

        /**
         * Searches database/search?q=<artistName>&type=artist with a key and secret header, all
         * decrypted from constants using arraysClassName's bytes. It returns the "id" of the first
         * result, in response order, that passes any of three name tests. It returns null on a
         * non-2xx status, parse errors or no match.
         */
        fun findDiscogsArtistId(context: Context, artistName: String): String? {
            try {
                val realBaseUrl = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageBaseUrl, Base64.DEFAULT)
                ))
                val appKey = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageKey, Base64.DEFAULT)
                ))
                val appSecret = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageSecret, Base64.DEFAULT)
                ))

                realBaseUrl.toHttpUrlOrNull()?.newBuilder()?.also {
                    it.addQueryParameter("q", artistName)
                    it.addQueryParameter("type", "artist")
                    // Path segments and query parameters are separate parts of the builder, so
                    // adding the path after the query still yields "<base>/database/search?q=...".
                    it.addPathSegments("database/search")

                    val httpRequest = Request.Builder()
                        .url(it.build())
                        .addHeader("Authorization", "Discogs key=$appKey, secret=$appSecret")
                        .build()
                    var responseStr: String? = null
                    // The body is read to a string inside use and parsed after it, so the
                    // connection is closed before the JSON work.
                    App.getHttpClient().newCall(httpRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            Logger.error(TAG, "artist id error " + response.code)
                            return null
                        }
                        response.body?.charStream()?.let { reader -> responseStr = reader.readText() }
                    }
                    responseStr?.let { str ->
                        val root = JSONObject(str)
                        // getJSONArray throws when "results" is missing; the catch below then
                        // returns null.
                        val searchResults = root.getJSONArray("results")
                        for (i in 0 until searchResults.length()) {
                            val searchResult = searchResults.getJSONObject(i)
                            val name = searchResult.getString("title")
                            // First test: the whole name is within FormatUtils.distance 3 of the
                            // result title.
                            if (FormatUtils.distance(artistName, name) <= 3) {
                                return searchResult.getString("id")
                            }
                            // Second test: a leading "the " is dropped by taking substring(4), so
                            // "The Example" is compared case-insensitively with a title of
                            // "Example".
                            if (artistName.lowercase(Locale.getDefault()).startsWith("the ")) {
                                val artistName2 = artistName.substring(4)
                                if (name.equals(artistName2, ignoreCase = true)) {
                                    return searchResult.getString("id")
                                }
                            }
                            // Third test: "A & B" splits on "&" into "A " and " B", which are
                            // trimmed to "A" and "B", and both must appear case-sensitively in the
                            // title. "A & B & C" gives three parts and cannot pass.
                            if (artistName.indexOf(" & ") != -1) {
                                // split on '&' and drop trailing empty tokens
                                val parts = Regex("&").split(artistName, 0).let { tokens ->
                                    if (tokens.isNotEmpty()) {
                                        // After previous() returns the last non-empty token,
                                        // nextIndex() is that token's index, so take(index + 1)
                                        // drops only the empty tokens after it; if every token is
                                        // empty the list is empty.
                                        val iterator = tokens.listIterator(tokens.size)
                                        while (iterator.hasPrevious()) {
                                            if (iterator.previous().isNotEmpty()) {
                                                return@let tokens.take(iterator.nextIndex() + 1)
                                            }
                                        }
                                    }
                                    emptyList()
                                }.toTypedArray()
                                if (parts.size == 2 && parts[0].trim { it <= ' ' }.let { name.indexOf(it) != -1 } &&
                                    parts[1].trim { it <= ' ' }.let { name.indexOf(it) != -1 }
                                ) {
                                    return searchResult.getString("id")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "artist id error", e)
            }
            return null
        }

        /**
         * Resolves the artist id with one request, then fetches artists/<id> with the same
         * decrypted base and header. It returns every "uri" in the "images" array in order. It
         * returns null when there is no id, the status is not 2xx, the array is missing or empty,
         * or anything throws.
         */
        fun fetchArtistImages(context: Context, artistName: String): ArrayList<String>? {
            val artistId = findDiscogsArtistId(context, artistName) ?: return null
            try {
                val realBaseUrl = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageBaseUrl, Base64.DEFAULT)
                ))
                val appKey = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageKey, Base64.DEFAULT)
                ))
                val appSecret = String(BytesCipher.decrypt(
                    arraysClassName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedImageSecret, Base64.DEFAULT)
                ))

                realBaseUrl.toHttpUrlOrNull()?.newBuilder()?.also {
                    // Slashes in addPathSegments split the text into segments, so the id becomes
                    // its own segment after "artists".
                    it.addPathSegments("artists/$artistId")

                    val httpRequest = Request.Builder()
                        .url(it.build())
                        .addHeader("Authorization", "Discogs key=$appKey, secret=$appSecret")
                        .build()
                    var responseStr: String? = null
                    App.getHttpClient().newCall(httpRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            Logger.error(TAG, "artist images error " + response.code)
                            return null
                        }
                        response.body?.charStream()?.let { reader -> responseStr = reader.readText() }
                    }
                    // An "images" array with no entries returns null rather than an empty list,
                    // and a missing array falls through to null as well, so callers check for null
                    // only.
                    responseStr?.let { str ->
                        val root = JSONObject(str)
                        root.optJSONArray("images")?.let { jsonImages ->
                            if (jsonImages.length() <= 0) return null
                            val imageList = ArrayList<String>()
                            for (i in 0 until jsonImages.length()) {
                                val jsonImage = jsonImages.getJSONObject(i)
                                imageList.add(jsonImage.getString("uri"))
                            }
                            return imageList
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "artist images error", e)
            }
            return null
        }

        /**
         * Works like searchAlbumMatches, except the method value is decrypted from
         * encryptedArtistSearchType and the name is sent under artistNameParam; the reply is
         * parsed by parseArtistInfo.
         */
        fun searchArtistInfo(artistName: String): ArtistInfo? {
            try {
                val realBaseUrl = String(BytesCipher.decrypt(
                    httpPackageName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedSearchBaseUrl, Base64.DEFAULT)
                ))
                val realSearchKey = String(BytesCipher.decrypt(
                    httpPackageName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedSearchKey, Base64.DEFAULT)
                ))
                val realArtistSearchType = String(BytesCipher.decrypt(
                    httpPackageName.toByteArray(Charsets.UTF_8),
                    Base64.decode(encryptedArtistSearchType, Base64.DEFAULT)
                ))
                // A decrypted base that does not parse as an http(s) URL skips the request and
                // returns null.
                realBaseUrl.toHttpUrlOrNull()?.newBuilder()?.also {
                    it.addQueryParameter(
                        String(Base64.decode(searchKeyParam, Base64.DEFAULT), Charsets.UTF_8), realSearchKey
                    )
                    it.addQueryParameter(
                        String(Base64.decode(responseFormatParam, Base64.DEFAULT), Charsets.UTF_8), "json"
                    )
                    it.addQueryParameter(
                        String(Base64.decode(searchTypeParam, Base64.DEFAULT), Charsets.UTF_8), realArtistSearchType
                    )
                    it.addQueryParameter(
                        String(Base64.decode(artistNameParam, Base64.DEFAULT), Charsets.UTF_8), artistName
                    )

                    val httpRequest = Request.Builder()
                        .url(it.build())
                        .build()
                    App.getHttpClient().newCall(httpRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            Logger.error(TAG, "artist search error " + response.code)
                            return null
                        }
                        response.body?.charStream()?.let { reader ->
                            reader.readText()?.let { jsonStr -> return parseArtistInfo(jsonStr) }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "artist search error", e)
            }
            return null
        }

        /**
         * Only builds the path; the directory is created by the mkdirs calls made when files are
         * written.
         */
        fun getArtworkDirectory(context: Context): String =
            File(FileUtils.appFilesDir(context), "artwork").path

        /**
         * Returns the artwork row id for the image at imageUrl, reusing an existing row when the
         * DAO already knows the BytesCipher.encode key of the bytes. Otherwise it saves both sizes
         * under artworkFileFor(filename) and upserts a record with that key. It returns null when
         * no bytes arrive or saving fails; I/O errors from reading propagate.
         */
        @Throws(IOException::class)
        fun cacheArtworkFromUrl(context: Context, imageUrl: String, filename: String): Long? {
            val artworkData = readArtworkBytes(context, imageUrl) ?: return null
            val artworkKey = BytesCipher.encode(artworkData)

            // check if we have this hash key; if so return artId
            artworkKey?.let {
                // When the key is null, the duplicate check is skipped and the new record is
                // stored with a null key.
                MediaDatabase.getInstance(context)
                    .getArtworkDao()
                    .findIdByHash(it)
                    ?.let { artId -> return artId }
            }

            // The file name is the caller's filename, so two different images given the same name
            // overwrite each other's files here.
            val cacheFile = artworkFileFor(context, filename)
            val result = saveArtworkFile(context, artworkData, cacheFile)

            // insert item and return artId
            return if (result.success) upsertArtworkRecord(
                context,
                cacheFile.path,
                result.dominantColor,
                key = artworkKey
            )
            else null
        }

        fun getLargeArtworkSize(context: Context): Int {
            var size = SettingsStore.getInt(context, ARTWORK_SIZE_LARGE_KEY, -1)
            // Computed once and then read from SettingsStore, so later display changes do not
            // alter it.
            if (size == -1) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val point = Point()
                display.getSize(point)
                // The shorter display side in pixels: 1080x2340 gives 1080.
                size = min(point.x, point.y)
                SettingsStore.putInt(context, ARTWORK_SIZE_LARGE_KEY, size)
            }
            return size
        }

        fun getMediumArtworkSize(context: Context): Int {
            var size = SettingsStore.getInt(context, ARTWORK_SIZE_MEDIUM_KEY, -1)
            if (size == -1) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val point = Point()
                display.getSize(point)
                size = min(point.x, point.y)
                val numColumns = getGridColumns(context)
                // The shorter side is divided by the grid column count and rounded up to a
                // multiple of 20: 1080 / 3 = 360 stays 360, while 1080 / 4 = 270 has remainder 10
                // and becomes 280.
                size /= numColumns
                val realSize = size % 20
                if (realSize != 0) size += 20 - realSize
                SettingsStore.putInt(context, ARTWORK_SIZE_MEDIUM_KEY, size)
            }
            return size
        }

        /**
         * Index 0 is the medium size and index 1 the large size; saveBitmapSizes writes the sized
         * files in this order.
         */
        fun getArtworkSizes(context: Context) = IntArray(2).apply {
            this[0] = getMediumArtworkSize(context)
            this[1] = getLargeArtworkSize(context)
        }

        /**
         * Applies the same title test as filterAlbumResults, with a caller-supplied
         * strippedAlbumTitle, but only exact or distance-within-2 artists, with no "Various
         * Artists" rule. It returns the first exact-title result with a matching artist, otherwise
         * the first acceptable one, or null.
         */
        fun findBestAlbumMatch(
            albumResults: ArrayList<AlbumSearchResult>,
            albumTitle: String,
            strippedAlbumTitle: String,
            albumArtist: String,
        ): AlbumSearchResult? {
            var bestResult: AlbumSearchResult? = null
            for (result in albumResults) {
                val isExactTitle = albumTitle.equals(result.title, ignoreCase = true)
                val isStrippedTitle = !isExactTitle && strippedAlbumTitle.equals(
                    stripTitleSuffix(
                        result.title
                    ), ignoreCase = true
                )
                if (!isExactTitle && !isStrippedTitle &&
                    FormatUtils.distance(albumTitle, result.title) > 3
                ) continue
                if (albumArtist.equals(result.artist, ignoreCase = true) ||
                    FormatUtils.distance(albumArtist, result.artist) <= 2
                ) {
                    // A stored non-exact result is replaced only by an exact-title result, and the
                    // loop ends there.
                    if (bestResult == null || isExactTitle) {
                        bestResult = result
                        // if you found an exact match, use that first
                        if (isExactTitle) break
                    }
                }
            }
            return bestResult
        }

        /**
         * Asks for R.integer.grid_columns as if the screen width were the smallest width, so the
         * count does not depend on the current rotation, then puts the saved configuration back.
         */
        fun getGridColumns(context: Context): Int {
            val r = context.resources
            val configuration = r.configuration
            val savedConfiguration = Configuration(configuration)
            val tempConfiguration = Configuration(configuration)
            // Only the width is changed in the copy; the original Configuration object is not
            // mutated, and savedConfiguration restores it afterwards.
            tempConfiguration.screenWidthDp = tempConfiguration.smallestScreenWidthDp
            r.updateConfiguration(tempConfiguration, r.displayMetrics)
            val numColumns = r.getInteger(R.integer.grid_columns)
            r.updateConfiguration(savedConfiguration, r.displayMetrics)
            return numColumns
        }

        @Throws(IOException::class)
        fun readArtworkBytes(context: Context, url: String): ByteArray? {
            val uri = Uri.parse(url)
            var artworkData: ByteArray? = null
            // http and https go through OkHttp, "file" reads uri.path directly, and any other
            // scheme is opened through the ContentResolver; file and content failures throw
            // instead of returning null.
            when (uri.scheme) {
                "http", "https" -> {
                    val httpRequest = Request.Builder().url(url).build()
                    val response = App.getHttpClient().newCall(httpRequest).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        return null
                    }
                    // ResponseBody.bytes() reads the whole body and closes it; the result stays
                    // null when there is no body.
                    response.body?.let { artworkData = it.bytes() }
                }
                "file" -> return File(uri.path!!).readBytes()
                else -> context.contentResolver.openInputStream(Uri.parse(url))?.use {
                    artworkData = it.readBytes()
                }
            }
            return artworkData
        }

        /**
         * Reads the "<signature>_ep" file written by saveEmbeddedPicture and then deletes it with
         * FileUtils.delete; it returns null when the file is absent.
         */
        fun loadEmbeddedPicture(context: Context, signature: String) =
            artworkFileFor(context, "${signature}_ep").let {
                if (!it.exists()) null else FileUtils.readBytes(it).also { _ -> FileUtils.delete(it) }
            }

        fun buildAlbumKey(artist: String, album: String) =
            buildHashKey("ALBUM", artist, album)

        fun buildArtistKey(artist: String) = buildHashKey("ARTIST", artist)

        fun buildCollectionKey(collectionId: Long) = buildHashKey("COLLECTION", collectionId.toString())

        /**
         * Lowercases each part with the default locale, joins them with "|" and encodes the UTF-8
         * bytes with BytesCipher.encode. ("ALBUM", "Artist", "Title") becomes "album|artist|title"
         * before encoding, so names differing only in case share a key. It returns null if
         * encoding throws.
         */
        private fun buildHashKey(vararg objects: String): String? {
            val sb = StringBuilder()
            for (i in objects.indices) {
                // The separator goes before every part except the first, so no leading or trailing
                // "|" is added.
                if (i > 0) sb.append("|")
                sb.append(objects[i].lowercase(Locale.getDefault()))
            }
            var keyStr: String? = null
            try {
                keyStr = BytesCipher.encode(sb.toString().toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                Logger.error(TAG, "encoding error", e)
            }
            return keyStr
        }

        /**
         * Opens the URI with the given headers and returns the embedded picture, or, if there is
         * none and frameTime is given, a frame at that time. The retriever is released in finally
         * even when setDataSource throws.
         */
        @Throws(FileNotFoundException::class)
        fun extractEmbeddedPicture(
            context: Context,
            uri: Uri,
            headers: Map<String, String>?,
            frameTime: Long? = null,
        ): ByteArray? = DTMediaMetadataRetriever().run {
            try {
                setDataSource(context, uri, headers)
                embeddedPicture ?: frameTime?.let { getFrameAtTime(it) }
            } finally {
                release()
            }
        }

        /**
         * True when some index i has checkValues[i] equal to the byte count and
         * knownArtworkHashes[i] equal to the BytesCipher.encode of the bytes; the two arrays are
         * read as pairs by index.
         */
        fun isKnownArtwork(data: ByteArray): Boolean {
            val keyStr = BytesCipher.encode(data)
            val numRecords = checkValues.size
            for (i in 0 until numRecords) {
                // The cheap length comparison comes first, but the encoded key is computed once
                // before the loop either way.
                if (checkValues[i] == data.size && knownArtworkHashes[i] == keyStr) return true
            }
            return false
        }

        /**
         * Reads the "results" array, taking collectionName, artistName and artworkUrl100 from each
         * entry. A missing field throws JSONException, which aborts the whole parse.
         */
        @Throws(org.json.JSONException::class)
        private fun parseTermAlbumResults(jsonStr: String): ArrayList<AlbumSearchResult> {
            val root = JSONObject(jsonStr)
            val retVal = ArrayList<AlbumSearchResult>()
            root.optJSONArray("results")?.let {
                for (i in 0 until it.length()) {
                    val album = it.getJSONObject(i)
                    val artistTitle = album.getString("collectionName")
                    val artistName = album.getString("artistName")
                    val thumbUrl = album.getString("artworkUrl100")
                    // Only thumbnails whose URL contains "100x100" are kept: ".../100x100bb.jpg"
                    // yields ".../1200x1200bb.jpg" as the main URL and ".../500x500bb.jpg" as the
                    // thumbnail.
                    if (thumbUrl.indexOf("100x100") != -1) {
                        val mainUrl = thumbUrl.replace("100x100", "1200x1200")
                        val thumbUrl2 = thumbUrl.replace("100x100", "500x500")
                        retVal.add(AlbumSearchResult(artistTitle, artistName, mainUrl, thumbUrl2))
                    }
                }
            }
            return retVal
        }

        @Throws(org.json.JSONException::class)
        private fun parseAlbumMatches(jsonStr: String): ArrayList<AlbumSearchResult>? {
            val obj = JSONObject(jsonStr)
            val results = obj.getJSONObject("results") ?: return null
            val allAlbums = ArrayList<AlbumSearchResult>()
            // "albummatches" that is not a JSON object gives an empty list.
            val albumMatches = results.get("albummatches") as? JSONObject ?: return allAlbums
            var albumArray = albumMatches.optJSONArray("album")
            // A single match may come as a lone object instead of an array; it is wrapped so one
            // loop handles both shapes.
            if (albumArray == null) {
                val albumObject = albumMatches.optJSONObject("album")
                if (albumObject != null) {
                    albumArray = JSONArray().put(albumObject)
                }
            }
            if (albumArray == null) return allAlbums
            val numAlbums = albumArray.length()
            for (i in 0 until numAlbums) {
                val album = albumArray.getJSONObject(i)
                val artistTitle = album.getString("name")
                val artistName = album.getString("artist")

                val artworkImg: String
                var thumbImg: String? = null
                val images = album.getJSONArray("image")
                val imgSize = images.length()
                // thumbImg ends as the "large" entry if there is one, otherwise the last entry:
                // small, medium, large, extralarge stops at large.
                for (j in 0 until imgSize) {
                    val img = images.getJSONObject(j)
                    thumbImg = img.getString("#text")
                    if ("large" == img.getString("size")) break
                }
                // Albums with no image entries or an empty URL are skipped rather than added
                // without artwork.
                if (thumbImg == null || thumbImg.isEmpty()) continue

                artworkImg = toArtworkUrl(thumbImg)
                allAlbums.add(AlbumSearchResult(artistTitle, artistName, artworkImg, thumbImg))
            }
            return allAlbums
        }

        private fun toArtworkUrl(thumbImg: String): String {
            val userIndex = thumbImg.indexOf("/u/")
            if (userIndex != -1) {
                val nextSlash = thumbImg.indexOf("/", userIndex + 3)
                val artHost = thumbImg.substring(0, userIndex + 3)
                val artPath = thumbImg.substring(nextSlash)
                return "${artHost}_$artPath"
            }
            return thumbImg
        }

        /**
         * Value sent for the method parameter by searchAlbumMatches.
         */
        private const val albumSearchMethod = "album.search"

        /**
         * UTF-8 bytes of the default base used by searchAlbumsByTerm when the AlbumSearchUrl
         * setting is unset.
         */
        private val baseUrl = byteArrayOf(
            104, 116, 116, 112, 115, 58, 47, 47, 105, 116, 117, 110, 101, 115, 46, 97, 112, 112,
            108, 101, 46, 99, 111, 109, 47
        )

        /**
         * Its UTF-8 bytes are the first argument to BytesCipher.decrypt for the search constants
         * below.
         */
        private const val httpPackageName = "android.net.http"
        private const val encryptedSearchBaseUrl = "XA/tE2aAf4URXU0AObJdh+3jgffFaVzlKZUpY16w7vyXgXKHnd+wu60+5HLPRlao"
        private const val encryptedSearchKey = "raVBcScS7uR+KFofgAAauEYFubO+kiXmxYFIiONbEXGeDfimHCK5/YO8e4KQ+Wm6"
        private const val encryptedArtistSearchType = "5CIC8DSEomPlVzNgCkSd2A"
        private const val spareEncryptedValue = "Jh4VQKrBx5iI/HaOoe7+lQ"

        /**
         * Query parameter names, Base64-decoded at each use.
         */
        private const val searchKeyParam = "YXBpX2tleQ"
        private const val responseFormatParam = "Zm9ybWF0"
        private const val searchTypeParam = "bWV0aG9k"
        private const val spareQueryParam = "dHJhY2s"
        private const val artistNameParam = "YXJ0aXN0"
        private const val extraQueryParam = "bWJpZA"
        private const val albumNameParam = "YWxidW0"

        /**
         * Byte counts paired by index with knownArtworkHashes; both arrays hold ten entries.
         */
        private val checkValues = intArrayOf(29630, 26593, 13502, 13068, 53058, 88145, 89495, 34292, 28578, 29271)
        private val knownArtworkHashes = arrayOf(
            "8e26ecec71228ee1ceb40a5c430a0b1e",
            "73083c9b3b4868dc3902926c7fe002ef",
            "f9d0268de2505d4b5e3becb5225853f9",
            "1c117ac7c5303f4a273546e0965c5573",
            "688720ac7373d5940c2600fa74021237",
            "573e957e111f4ff846fbd6cf241c2bbd",
            "25117295004fc0f61704da1e43c711da",
            "5eaf791093bdb8eb07d5d8ec006841d9",
            "ad954f81de9e9ece5a3934c5a19673f2",
            "1b0824367ccdc61b135ae5e8eadb5cee"
        )

        /**
         * Its UTF-8 bytes are the first argument to BytesCipher.decrypt for the image-service
         * constants below, which are decrypted again on every call.
         */
        private const val arraysClassName = "java.util.Arrays"

        private const val encryptedImageBaseUrl = "E7ndRV+/NgXUeMrdhAacH9dUVCeo+Vr7xGTsZ4oAuK8="
        private const val encryptedImageKey = "cJfUhVbkj7v2drpp84+EKVUYsR6iU2ZqY1L0Ypt3+ho="
        private const val encryptedImageSecret = "xiPH9qsSQxKhwmCWP13M7GsfyO+oClUg89IxwqRKdqeJx4Xvts8G5cHNwnsR8M51"

        // The names ArtworkService and the artwork picker call these helpers by.

        fun albumArtworkKey(artist: String, album: String) = buildAlbumKey(artist, album)

        /**
         * Delegates to buildArtistKey, so the key is built from "artist|<name>" lowercased.
         */
        fun artistArtworkKey(artist: String) = buildArtistKey(artist)

        fun playlistArtworkKey(collectionId: Long) = buildCollectionKey(collectionId)

        @Throws(IOException::class)
        fun downloadArtwork(context: Context, imageUrl: String, filename: String) =
            cacheArtworkFromUrl(context, imageUrl, filename)

        @Throws(IOException::class)
        fun downloadImage(context: Context, url: String) = readArtworkBytes(context, url)

        fun deleteArtwork(context: Context, filePath: String) = deleteArtworkFiles(context, filePath)

        fun artworkFile(context: Context, key: String) = artworkFileFor(context, key)

        fun saveBitmap(bmp: Bitmap, filePath: File, sizes: IntArray) = saveBitmapSizes(bmp, filePath, sizes)

        /** Audio pictures: the medium and the large size. */
        fun writeScaledArtwork(context: Context, data: ByteArray, file: File) = saveArtworkFile(context, data, file)

        /** Video pictures and artist images: the medium size only. */
        fun writeArtwork(context: Context, data: ByteArray, file: File) = saveArtworkSingleSize(context, data, file)

        /** The size playlist collages are saved at (the medium size, as in the lists). */
        fun compressQuality(context: Context) = getMediumArtworkSize(context)

        /** The size playlist collages are drawn at. */
        fun collageSize(context: Context) = getLargeArtworkSize(context)

        /**
         * type is passed as the colour argument, so the value read from SaveResult.type
         * round-trips into the record, with Color.BLACK still stored as null.
         */
        fun insertArtwork(context: Context, localPath: String, type: Int, hash: String? = null) =
            upsertArtworkRecord(context, localPath, type, key = hash)

        fun buildQuery(albumName: String) = stripTitleSuffix(albumName)

        fun searchAlbumObjects(albumName: String) = searchAlbumMatches(albumName)

        fun searchLastFmAlbums(albumName: String) = searchAlbumMatches(albumName)

        fun matchAlbum(
            albumResults: ArrayList<AlbumSearchResult>,
            albumTitle: String,
            strippedAlbumTitle: String,
            albumArtist: String,
        ) = findBestAlbumMatch(albumResults, albumTitle, strippedAlbumTitle, albumArtist)

        fun getArtistInfo(artistName: String) = searchArtistInfo(artistName)

        fun isPlaceholder(data: ByteArray) = isKnownArtwork(data)

        fun readCachedArtwork(context: Context, signature: String) = loadEmbeddedPicture(context, signature)

        /**
         * No frameTime is passed, so this returns only an embedded picture or null.
         */
        @Throws(FileNotFoundException::class)
        fun getEmbeddedPicture(context: Context, uri: Uri, headers: Map<String, String>?) =
            extractEmbeddedPicture(context, uri, headers)

        /**
         * artworkUrl is the larger image and artworkThumbnailUrl the smaller; both parsers fill
         * them in that order.
         */
        data class AlbumSearchResult(
            val title: String,
            val artist: String,
            val artworkUrl: String,
            val artworkThumbnailUrl: String,
        )

        /**
         * Both fields are null when the response had no "artist" object.
         */
        data class ArtistInfo(
            val imageUrl: String? = null,
            val biography: String? = null,
        )

        /**
         * Mutable result that starts unsuccessful with colour 0; saveBitmapSizes sets success from
         * its last write and dominantColor from Palette.
         */
        class SaveResult {
            var success = false
            var dominantColor = 0

            /** The dominant colour, under the name ArtworkService reads. */
            val type get() = dominantColor
        }
    }
}
