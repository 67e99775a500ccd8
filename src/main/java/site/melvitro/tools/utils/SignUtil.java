/*
 * Checks a WeChat server signature: token, timestamp and nonce are sorted, joined without a
 * separator and hashed with SHA-1, and the hex digest is compared case-insensitively with the
 * signature.
 */
package site.melvitro.tools.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import java.util.Arrays;

/**
 * 微信服务器签名校验
 */
public class SignUtil {

    /**
     * token、timestamp、nonce 排序拼接后的 SHA-1 与 signature 一致时校验通过
     */
    public static boolean checkSignature(String token, String signature, String timestamp, String nonce) {
        String[] arr = {token, timestamp, nonce};
        Arrays.sort(arr);
        return StrUtil.equalsIgnoreCase(SecureUtil.sha1(String.join("", arr)), signature);
    }
}
