/*
 * In-memory string store kept as a Spring component. The plugin settings are cached under
 * ToolsConfig.CONFIG_MAP_NAME as a JSON object that maps each group name to that group's JSON
 * string, and getConfig pulls one group out and binds it to a class. Entries put with a timeout
 * (milliseconds) expire, while all others stay until removed.
 */
package site.melvitro.tools.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import org.springframework.stereotype.Component;

import site.melvitro.tools.annotation.GroupName;
import site.melvitro.tools.config.ToolsConfig;

/**
 * 插件缓存，保存插件配置及临时数据
 */
@Component
public class PluginCacheManager {

    /**
     * 默认不过期，只有指定了超时时间的内容才会过期
     */
    private final TimedCache<String, String> timedCache = CacheUtil.newTimedCache(0);

    public void put(String key, String value) {
        timedCache.put(key, value);
    }

    public void put(String key, String value, long timeout) {
        timedCache.put(key, value, timeout);
    }

    public String get(String key) {
        // The false flag reads the entry without refreshing its last-access time, so a timed entry
        // still expires at its original deadline.
        return timedCache.get(key, false);
    }

    /**
     * 读取缓存中的 JSON 并转换为对象，不存在时返回 null
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = get(key);
        return StrUtil.isEmpty(json) ? null : JSONUtil.parse(json).toBean(clazz);
    }

    public void remove(String key) {
        timedCache.remove(key);
    }

    /**
     * 读取插件设置中 {@link GroupName} 对应的分组，未设置时返回默认配置
     */
    public <T> T getConfig(Class<T> clazz) {
        // The class must carry GroupName; without it getAnnotation returns null and this line
        // throws a NullPointerException.
        String group = clazz.getAnnotation(GroupName.class).value();
        String configJson = get(ToolsConfig.CONFIG_MAP_NAME);
        // The group is read as a string because each group is stored as its own JSON string inside
        // the outer object, as TestHost.settings also writes it.
        String groupJson = StrUtil.isEmpty(configJson) ? null : JSONUtil.parseObj(configJson).getStr(group);
        if (StrUtil.isEmpty(groupJson)) {
            // If no settings are cached or the group is missing, a new instance from the no-arg
            // constructor is returned, so callers get default field values instead of null.
            return ReflectUtil.newInstance(clazz);
        }
        return JSONUtil.toBean(groupJson, clazz);
    }
}
