/*
 * Provides AES encryption and decryption of UTF-8 strings carried as Base64 text, plus an MD5 hex
 * digest. Both cipher methods build a SecretKeySpec through getSecretKey, which caches only the
 * default key's spec. Encryption swaps '/' for '#' in its Base64 output, and decryption reverses
 * that swap before decoding.
 */
package cn.valrorio.core.services

import android.util.Base64
import cn.valrorio.core.utils.Logger
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object SecurityService {

    private const val AES_KEY_DEFAULT = "AES_KEY_PLACEHOLDER_32_BYTES_XXX"
    private const val AES_ALGORITHM = "AES/ECB/PKCS5Padding"

    private val logger = Logger("SecurityService")

    @Volatile
    private var cachedSecretKey: SecretKeySpec? = null

    /**
     * 字符串转 UTF-8 字节数组
     */
    private fun stringToByteArray(str: String): ByteArray =
        str.toByteArray(Charsets.UTF_8)

    /**
     * 获取缓存的 SecretKeySpec 对象
     * SecretKeySpec 内部已经处理了密钥长度例如 16->AES-128
     * @param key 密钥字符串，仅默认密钥会被缓存
     * @return SecretKeySpec 对象
     */
    private fun getSecretKey(key: String = AES_KEY_DEFAULT): SecretKeySpec {
        // A custom key gets a fresh spec on each call and is never cached.
        if (key != AES_KEY_DEFAULT) return SecretKeySpec(stringToByteArray(key), "AES")
        // 如果已有缓存，直接返回
        cachedSecretKey?.let { return it }

        return synchronized(this) {
            // 双重检查
            cachedSecretKey ?: run {
                val keyBytes = stringToByteArray(key)
                SecretKeySpec(keyBytes, "AES").also {
                    cachedSecretKey = it
                }
            }
        }
    }

    fun aesEncrypt(plaintext: String, key: String = AES_KEY_DEFAULT): String {
        try {
            val secretKey = getSecretKey(key)
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            val encrypted = cipher.doFinal(stringToByteArray(plaintext))
            // For example, the Base64 text "ab/c==" is returned as "ab#c==".
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)
                .replace('/', '#')
        } catch (e: Exception) {
            logger.error("AES Encrypt Failed: ${e.message}")
            throw RuntimeException("Encryption failed", e)
        }
    }

    /**
     * Returns the decrypted text, or the unchanged input when decoding or decryption throws; only
     * the default key is used here, whatever key encrypted the input.
     */
    fun aesDecrypt(ciphertext: String): Any {
        try {
            // 1. 统一还原分隔符
            val encodedStr = ciphertext.replace('#', '/')

            // 2. 清洗空白字符
            val cleaned = encodedStr.replace("[\\s\r\n\"]".toRegex(), "")

            val secretKey = getSecretKey() // 使用默认 Key
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)

            val decrypted = cipher.doFinal(Base64.decode(cleaned, Base64.NO_WRAP))
            val decoded = String(decrypted, Charsets.UTF_8)
            val trimmed = decoded.trim()

            // 3. JSON 内容返回去除首尾空白后的文本，其余原样返回
            return if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                trimmed
            } else {
                decoded
            }
        } catch (e: Exception) {
            logger.error("AES Decrypt Failed: ${e.message}")
            return ciphertext // 解密失败返回原值
        }
    }

    fun md5(text: String): String {
        return try {
            val md = java.security.MessageDigest.getInstance("MD5")
            // Each byte becomes two lowercase hex digits, so the result is 32 characters long, and
            // any exception yields an empty string instead.
            val result = md.digest(text.toByteArray(Charsets.UTF_8))
            bytesToHex(result)
        } catch (e: Exception) {
            ""
        }
    }

    @Throws(IOException::class)
    private fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
