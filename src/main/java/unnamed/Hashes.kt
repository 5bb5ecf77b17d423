package unnamed

/** Digests of data: the same hex MD5 key as BytesCipher.encode (artwork keys). */
object Hashes {

    @JvmStatic
    fun digest(data: ByteArray?): String? = data?.let { BytesCipher.encode(it) }
}
