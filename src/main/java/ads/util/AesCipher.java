/*
 * Encrypts a non-empty string with a cipher set up entirely from the algorithm, transformation and
 * charset fields, which must be set before encrypt is called. The plaintext is padded with spaces
 * to a multiple of 16 bytes before doFinal.
 */
package ads.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.CommonUtils;

/**
 * 加密工具类
 * 算法、变换与 IV 字符集由字段指定，明文以空格补齐到 16 字节的倍数
 */
public final class AesCipher {
    public static volatile AesCipher sInstance;

    public String algorithm;
    public String transformation;
    public String charset;

    public byte[] encrypt(String content, String key, String initVector) throws Exception {
        if (content == null || content.length() == 0) {
            throw new Exception("Empty string");
        } else {
            // Only NoSuchAlgorithmException is caught, logged and turned into null; other
            // failures, such as a bad key or unavailable padding, propagate to the caller.
            try {
                IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(this.charset));
                // The key uses the platform default charset, while the IV uses the charset field.
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), this.algorithm);
                Cipher cipher = Cipher.getInstance(this.transformation);
                cipher.init(1, skeySpec, iv);
                int blockSize = 16;
                // 总会补 1 到 16 个空格
                int paddingLength = blockSize - content.getBytes().length % blockSize;

                for (int i = 0; i < paddingLength; ++i) {
                    content = content + " ";
                }

                return cipher.doFinal(content.getBytes());
            } catch (NoSuchAlgorithmException ex) {
                CommonUtils.log("oauth_", ex.toString());
                return null;
            }
        }
    }
}
