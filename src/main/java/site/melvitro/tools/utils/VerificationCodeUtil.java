/*
 * Generates and checks one-time verification codes held in an in-memory timed cache.
 * createUniqueVerificationCode reads length, character type and expiry from the plugin config,
 * draws random characters, and stores the code as its own key until it expires.
 * checkVerificationCode accepts a matching code once and then removes it. The constructor starts a
 * once-a-minute prune of expired codes.
 */
package site.melvitro.tools.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.ObjectUtil;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.melvitro.tools.config.VerificationCodeConfig;
import site.melvitro.tools.enums.CommonEnums;

@Component
public class VerificationCodeUtil {
    private static final Logger log = LoggerFactory.getLogger(VerificationCodeUtil.class);

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final PluginCacheManager pluginCacheManager;

    /**
     * The default lifetime is one minute, but each put overrides it with the configured expiry.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(DateUnit.MINUTE.getMillis());

    public String createUniqueVerificationCode() {
        VerificationCodeConfig verificationCodeConfig = pluginCacheManager.getConfig(VerificationCodeConfig.class);

        Integer length = verificationCodeConfig.getLength();
        CommonEnums.VerificationCodeEnums.Type type = verificationCodeConfig.getType();
        String newVerificationCode;
        switch (type) {
            case NUMBERS:
                newVerificationCode = randomString("0123456789", length);
                break;
            case ALPHABET:
                newVerificationCode = randomString("abcdefghijklmnopqrstuvwxyz", length).toUpperCase();
                break;
            case NUMBERS_AND_ALPHABET:
                newVerificationCode = randomString("abcdefghijklmnopqrstuvwxyz0123456789", length).toUpperCase();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
        // 判断缓存中是否已经存在
        String hasCode = this.timedCache.get(newVerificationCode);
        // A code that is still live in the cache is redrawn by recursion, so no two live codes are
        // equal. For example, NUMBERS with length 6 allows 1,000,000 codes.
        if (ObjectUtil.isNotEmpty(hasCode)) {
            return createUniqueVerificationCode();
        }
        // The lifetime is expireTime minutes in milliseconds; for example, 5 gives 300,000 ms.
        this.timedCache.put(newVerificationCode, newVerificationCode, verificationCodeConfig.getExpireTime() * DateUnit.MINUTE.getMillis());
        return newVerificationCode;
    }

    /**
     * synchronized so two concurrent checks of the same code cannot both pass. A match is removed,
     * making each code single-use.
     */
    public synchronized boolean checkVerificationCode(String verificationCode) {
        String code = this.timedCache.get(verificationCode);
        if (ObjectUtil.isNotEmpty(code) && code.equals(verificationCode)) {
            this.timedCache.remove(verificationCode);
            return true;
        }
        return false;
    }

    public VerificationCodeUtil(PluginCacheManager pluginCacheManager) {
        this.pluginCacheManager = pluginCacheManager;
        // 定时清理过期验证码
        timedCache.schedulePrune(DateUnit.MINUTE.getMillis());
    }

    private static String randomString(String baseString, int length) {
        // Math.max keeps the capacity from going negative. A length of zero or less yields an
        // empty string.
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from baseString using SecureRandom.
            sb.append(baseString.charAt(SECURE_RANDOM.nextInt(baseString.length())));
        }
        return sb.toString();
    }
}
