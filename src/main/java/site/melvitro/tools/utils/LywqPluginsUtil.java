/*
 * Checks and records whether this plugin is licensed for the running site's domain. It does this
 * by calling a remote licensing server and keeping a license file under the user's home directory.
 * checkAuth is the core path: it returns early on local state before it queries the server, and
 * the public *Response methods wrap these boolean helpers into ResultsVO bodies for reactive
 * handlers. Every remote call goes through sendGet, which also records an offline flag. One timed
 * cache holds that flag, a short-lived copy of the last auth result, and a submission marker. A
 * site whose domain matches the licensing server's host counts as licensed in every check.
 */
package site.melvitro.tools.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;

import site.melvitro.tools.vo.ResultsVO;

@Component
public class LywqPluginsUtil {
    private static final Logger log = LoggerFactory.getLogger(LywqPluginsUtil.class);

    /**
     * Joined with the user's home directory and then with the plugin key and LICENSE_PATH to
     * locate the license file.
     */
    private static final String ROOT_PATH = "/.halo2/plugins/examplePlugins/";
    private static final String LICENSE_PATH = "/license.key";
    public static final String CENTER_URL = "https://plugins.example";

    private static final String Authorization = "YOUR_AUTHORIZATION";
    private static final String referer = "https://www.baidu.com";

    /**
     * Each endpoint is called with GET through sendGet, with its parameters passed as a query
     * string.
     */
    private static final String AUTH_URL = CENTER_URL + "/apis/pluginAuth.plugins.example/v1alpha1/public/auth";
    private static final String AUTH_USER_URL = CENTER_URL + "/apis/pluginAuth.plugins.example/v1alpha1/public/authUser";
    private static final String CHECK_USER_URL = CENTER_URL + "/apis/pluginAuth.plugins.example/v1alpha1/public/checkUser";
    private static final String CHECK_AUTH_URL = CENTER_URL + "/apis/pluginAuth.plugins.example/v1alpha1/public/checkAuth";
    private static final String PLUGIN_INFO_URL = CENTER_URL + "/apis/pluginAuth.plugins.example/v1alpha1/public/pluginInfo";

    private static final String PLUGIN_KEY = "tools";
    /**
     * The plugin key comes first, then the site's host and port. Callers concatenate extra
     * &name=value pairs onto this format before filling it.
     */
    private static final String PARAM_FORMAT = "pluginKey=%s&authDomain=%s";

    /**
     * Used only by getImageBytes, so the fixed Referer header goes out with every badge fetch.
     */
    private static final WebClient WEB_CLIENT = WebClient.builder().defaultHeader(HttpHeaders.REFERER,referer).build();
    /**
     * The file sits under the home directory, then ROOT_PATH, then tools/license.key. hasAuth
     * treats the file's existence alone as being licensed.
     */
    private static Path path = Paths.get(System.getProperty("user.home"), ROOT_PATH).resolve(PLUGIN_KEY+LICENSE_PATH);

    private final ExternalUrlSupplier externalUrl;
    private final PluginWrapper pluginWrapper;

    /**
     * Shared by all instance methods. Entries default to one hour, but each put here sets its own
     * lifetime: offline lasts 30 minutes, checkAuthFlag 30 seconds and hasSubmitted 30 minutes.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(1 * DateUnit.HOUR.getMillis());

    public LywqPluginsUtil(ExternalUrlSupplier externalUrl, PluginWrapper pluginWrapper) {
        this.externalUrl = externalUrl;
        this.pluginWrapper = pluginWrapper;
    }

    /**
     * 校验授权信息
     * 1. 离线且已授权、缓存的授权标志为真或当前为主服务器时直接返回true
     * 2. 否则发送请求校验，成功且没有证书文件时创建一个
     *
     * @return 是否授权成功
     */
    public boolean checkAuth() {
        // When a license file exists and the last request failed, the file is trusted without
        // contacting the server. isOffline is only true after a failed sendGet, so the first check
        // after startup cannot return here.
        if (hasAuth() && isOffline()) {
            return true;
        }
        // Passing null reads the cached result instead of writing one. A true result from the last
        // 30 seconds skips the network call, but a cached false does not.
        if (checkAuthFlag(null)) {
            return true;
        }
        if (checkCenter()) {
            return true;
        }
        boolean fileExists = Files.exists(path);
        try {
            // Without a file, the server checks by plugin key and domain only. With a file, its
            // contents are also sent as the license parameter.
            if (!fileExists) {
                String params = String.format(PARAM_FORMAT, PLUGIN_KEY, getCurrentDomain());
                ResultsVO resultsVO = sendGet(CHECK_AUTH_URL, params);
                return handleAuthResponse(resultsVO);
            } else {
                // The file bytes are decoded with the platform default charset and inserted into
                // the query as they are.
                String licenseContent = new String(Files.readAllBytes(path));
                String params = String.format(PARAM_FORMAT + "&license=%s", PLUGIN_KEY, getCurrentDomain(), licenseContent);
                ResultsVO resultsVO = sendGet(CHECK_AUTH_URL, params);
                return handleAuthResponse(resultsVO);
            }
        } catch (Exception e) {
            // 请求异常时以本地授权情况为准
            log.error("Error during authorization check: " + e.getMessage());
            // sendGet has already marked the site offline, so calls within the next 30 minutes may
            // take the offline shortcut at the top.
            return hasAuth();
        }
    }

    /**
     * Turns a check response into a boolean and updates the cached auth flag, the hasSubmitted
     * marker and, on first success, the license file.
     */
    private boolean handleAuthResponse(ResultsVO resultsVO) throws IOException {
        // An empty response returns false without touching checkAuthFlag or hasSubmitted.
        if (ObjectUtils.isEmpty(resultsVO)) {
            log.error("请求失败！");
            return false;
        }

        if (resultsVO.getCode() == 200) {
            // On the first success, the response data is written as the license file. The cached
            // flag mirrors whether the write worked, so a failed write is reported as unlicensed.
            if (!Files.exists(path)) {
                boolean createLicenseFlag = createLicense(resultsVO.getData().toString());
                checkAuthFlag(createLicenseFlag);
                return createLicenseFlag;
            } else {
                checkAuthFlag(true);
                return true;
            }
        } else {
            log.error("请求失败，状态码：{}，错误信息：{}", resultsVO.getCode(), resultsVO.getMsg());
            checkAuthFlag(false);
            // A "no license found" message sets hasSubmitted to false, which hasSubmittedResponse
            // reports as not submitted. Any other error removes the marker, which that handler
            // then reports as submitted.
            if (resultsVO.getMsg().contains("未查询到授权")) {
                timedCache.put("hasSubmitted", "false", 30 * DateUnit.MINUTE.getMillis());
            } else {
                timedCache.remove("hasSubmitted");
            }
            return false;
        }
    }

    /**
     * 创建授权文件
     *
     * @param license 授权码
     * @return 授权结果
     */
    private boolean createLicense(String license) {
        // Missing parent directories are created first. An existing file is never overwritten and
        // yields false.
        try {
            Path parentDir = path.getParent();
            Files.createDirectories(parentDir);

            if (Files.exists(path)) {
                return false;
            }

            Files.writeString(path, license, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 删除授权文件
     *
     * @return 删除结果
     */
    public boolean deleteLicense() {
        // A missing file counts as success; only an IOException from the delete returns false.
        try {
            if (Files.exists(path)) {
                Files.delete(path);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取当前域名
     *
     * @return 当前域名
     */
    private String getCurrentDomain() {
        // getAuthority gives the host plus the port when the external URL has an explicit port. So
        // the same host on another port is a different domain to the server and to checkCenter.
        URL externalUrlRaw = externalUrl.getRaw();
        return externalUrlRaw.getAuthority();
    }

    /**
     * 检查授权
     *
     * @return 授权结果
     */
    public boolean hasAuth() {
        // The licensing server's own domain is licensed without any file. Everywhere else, only
        // the file's presence is checked, never its contents.
        if (checkCenter()) {
            return true;
        }
        return Files.exists(path);
    }

    /**
     * 提交授权申请
     *
     * @param authUser 用户名
     * @return 提交结果
     */
    public boolean doAuth(String authUser) {
        // On the licensing server itself no submission is sent. When a license file already
        // exists, nothing is sent either and false is returned.
        if (checkCenter()) {
            return true;
        }
        boolean fileExists = Files.exists(path);
        if (!fileExists) {
            //不存在进行授权，发请求给主服务器
            try {
                String params = String.format(PARAM_FORMAT + "&authUser=%s", PLUGIN_KEY, getCurrentDomain(), authUser);
                ResultsVO resultsVO = sendGet(AUTH_URL, params);
                // Only a non-empty response with code 200 counts as submitted. Empty responses,
                // other codes and exceptions all yield false.
                if (!ObjectUtils.isNotEmpty(resultsVO)) {//请求错误
                    return false;
                }
                if (resultsVO.getCode() != 200) {//请求错误
                    return false;
                }
                return true;
            } catch (Exception e) {
                //请求错误
                return false;
            }
        }
        return false;
    }

    /**
     * 检查用户名是否存在
     *
     * @param authUser 用户名
     * @return 是否存在
     */
    public boolean hasUser(String authUser) {
        try {
            // authUser goes into the query with no URL encoding.
            String params = String.format("authUser=%s", authUser);
            ResultsVO resultsVO = sendGet(CHECK_USER_URL, params);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {//请求错误
                return false;
            }
            if (resultsVO.getCode() != 200) {//请求错误
                return false;
            }
            return true;
        } catch (Exception e) {
            //请求错误
            return false;
        }
    }

    /**
     * 发送GET请求
     *
     * @param url   地址
     * @param param 参数
     * @return 返回信息
     */
    private ResultsVO sendGet(String url, String param) throws Exception {
        try {
            // param must already be a formatted query string; it is appended after '?' without
            // encoding.
            String reqUrl = url + "?" + param;
            HttpRequest request = HttpUtil.createGet(reqUrl);
            // The 3-second connect and read timeouts bound how long a handler waits on an
            // unreachable server.
            request.setConnectionTimeout(3000);
            request.setReadTimeout(3000);
            request.header(HttpHeaders.AUTHORIZATION, Authorization);
            HttpResponse response = request.execute();
            // A non-2xx status marks the site offline and throws. The catch below marks it again
            // and rethrows, so callers see every failure as an exception.
            if (!response.isOk()) {
                offlineProcessing(true);
                throw new Exception("请求失败！");
            }
            // Only a successful HTTP exchange clears the offline flag, even if the body's own code
            // reports an error.
            offlineProcessing(false);
            return JSONUtil.toBean(response.body(), ResultsVO.class);
        } catch (Exception e) {
            offlineProcessing(true);
            throw e;
        }
    }

    /**
     * 获取当前插件信息
     *
     * @return 插件信息
     */
    private LywqPluginVO getPluginInfo() {
        // Returns null on any failure. version then uses an empty link, and checkVersionResponse
        // uses the local version.
        try {
            ResultsVO resultsVO = sendGet(PLUGIN_INFO_URL, "pluginKey=" + PLUGIN_KEY);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {//请求错误
                return null;
            }
            if (resultsVO.getCode() != 200) {//请求错误
                return null;
            }
            LywqPluginVO lywqPluginVO = JSONUtil.toBean(resultsVO.getData().toString(), LywqPluginVO.class);
            return lywqPluginVO;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取当前插件版本
     *
     * @param serverRequest 请求信息
     * @return 版本信息
     */
    public Mono<ServerResponse> version(ServerRequest serverRequest) {
        // The badge is filled from the label, local version, color and remote download URL. For
        // example, an unlicensed 1.2.0 gives label 未授权, V1.2.0 and red; with no plugin info the
        // link is empty.
        LywqPluginVO lywqPluginVO = getPluginInfo();
        String localVersion = pluginWrapper.getDescriptor().getVersion();
        String url = ObjectUtil.isNotEmpty(lywqPluginVO) ? lywqPluginVO.getUrl() : "";
        String label = "当前版本";
        String color = "green";
        String shieldsIcon = "https://img.shields.io/badge/%s-V%s-%s?link=%s";
        boolean checked = checkAuth();
        if (!checked) {
            label = "未授权";
            color = "red";
        }
        String shieldsIconUrl = String.format(shieldsIcon, label, localVersion, color, url);
        return getImageBytes(shieldsIconUrl);
    }

    /**
     * 获取图片并按原内容类型返回
     *
     * @param url 图片地址
     * @return 图片内容
     */
    private Mono<ServerResponse> getImageBytes(String url) {
        // Relays the remote image bytes with the upstream Content-Type. retry() resubscribes on
        // every error with no limit, and the timeout placed after it caps the whole attempt,
        // retries included, at 5 seconds.
        return WEB_CLIENT.get()
                .uri(url)
                .exchange()
                .flatMap(response -> {
                    HttpHeaders headers = response.headers().asHttpHeaders();
                    String contentType = headers.getContentType().toString();
                    return response.bodyToMono(byte[].class)
                            .flatMap(imageBytes -> ServerResponse.ok()
                                    .header("content-type", contentType)
                                    .bodyValue(imageBytes));
                }).retry().timeout(Duration.ofSeconds(5));
    }

    /**
     * 检查是否主服务器
     *
     * @return 是否主服务器
     */
    private boolean checkCenter() {
        // Strips the scheme so the configured host can be compared with getCurrentDomain's
        // host-and-port string. A port on only one side makes them differ.
        String domain = StrUtil.removeAny(CENTER_URL, "http://", "https://");
        if (StringUtils.equals(domain, getCurrentDomain())) {
            return true;
        }
        return false;
    }

    /**
     * 记录离线状态
     *
     * @param offlineFlag 离线标志
     */
    private void offlineProcessing(boolean offlineFlag) {
        // Each call overwrites the flag and restarts its 30-minute lifetime, so the outcome of the
        // newest request wins.
        timedCache.put("offline", String.valueOf(offlineFlag), 30 * DateUnit.MINUTE.getMillis());
    }

    /**
     * 是否离线
     *
     * @return 是否离线
     */
    private boolean isOffline() {
        // The false argument keeps this read from updating the entry's last-access time. A missing
        // or expired entry counts as online.
        String offline = timedCache.get("offline", false);
        if (StringUtils.isEmpty(offline)) {
            return false;
        }
        return Boolean.parseBoolean(offline);
    }

    /**
     * 检查授权标志
     *
     * @param checkAuthFlag 授权标志
     * @return 授权标志
     */
    private boolean checkAuthFlag(Boolean checkAuthFlag) {
        // With null, this reads the cached flag, and a missing entry means false. With a non-null
        // value, it stores the value for 30 seconds and returns it unchanged.
        if (ObjectUtil.isNull(checkAuthFlag)) {
            String checkAuthFlagStr = timedCache.get("checkAuthFlag", false);
            if (StringUtils.isEmpty(checkAuthFlagStr)) {
                return false;
            }
            return Boolean.parseBoolean(checkAuthFlagStr);
        }
        timedCache.put("checkAuthFlag", String.valueOf(checkAuthFlag), 30 * DateUnit.SECOND.getMillis());
        return checkAuthFlag;
    }

    /**
     * 获取注册用户
     *
     * @return 注册用户
     */
    public String getAuthUser() {
        try {
            // Asks the server which user registered this domain. It returns null on an empty
            // response, a non-200 code or an exception, and getAuthUserResponse treats null like a
            // blank name.
            String params = String.format("authDomain=%s", getCurrentDomain());
            ResultsVO resultsVO = sendGet(AUTH_USER_URL, params);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {//请求错误
                return null;
            }
            if (resultsVO.getCode() != 200) {//请求错误
                return null;
            }
            return resultsVO.getData().toString();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 检查是否最新版本
     *
     * @param serverRequest 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> checkVersionResponse(ServerRequest serverRequest) {
        LywqPluginVO lywqPluginVO = getPluginInfo();
        String localVersion = pluginWrapper.getDescriptor().getVersion();
        // Versions are compared by exact string equality. When plugin info cannot be fetched, the
        // local version is used, so the result reads as up to date.
        String lastVersion = ObjectUtil.isNotEmpty(lywqPluginVO) ? lywqPluginVO.getVersion() : localVersion;
        boolean flag = localVersion.equals(lastVersion);
        if (flag) {
            return ServerResponse
                .ok()
                .bodyValue(ResultsVO.success("当前版本已是最新版本"));
        } else {
            // This is only reached when plugin info was fetched, so its URL is returned as the
            // data.
            return ServerResponse
                .ok()
                .bodyValue(ResultsVO.failure("当前版本不是最新版本", lywqPluginVO.getUrl()));
        }
    }


    /**
     * 授权
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> doAuthResponse(ServerRequest request) {
        // Checks run in order: blank name, then whether the user exists on the server, then
        // submission. Each failure has its own message, and a missing parameter counts as blank.
        String authUser = request.queryParam("authUser").orElse("");
        if (StringUtils.isBlank(authUser)) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("用户名不能为空！"));
        }

        boolean hasUser = hasUser(authUser);
        if (!hasUser) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("用户名不存在！"));
        }

        boolean checked = doAuth(authUser);
        if (checked) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("提交成功！"));
        } else {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("提交失败！"));
        }
    }

    /**
     * 再次授权
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> reAuthResponse(ServerRequest request) {
        // Removing the cached flag stops checkAuth from answering from the 30-second cache, though
        // the offline and licensing-server shortcuts still apply. A failed check deletes the
        // license file, so hasAuth turns false afterwards unless the site is the licensing server.
        timedCache.remove("checkAuthFlag");
        boolean checked = checkAuth();
        if (checked) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("授权成功！"));
        } else {
            deleteLicense();
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("授权失败！"));
        }
    }

    /**
     * 判断是否授权
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> hasAuthResponse(ServerRequest request) {
        boolean hasAuth = hasAuth();
        if (!hasAuth) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("未授权！"));
        } else {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("已授权！"));
        }
    }

    /**
     * 获取注册用户
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> getAuthUserResponse(ServerRequest request) {
        String userName = getAuthUser();
        if (StrUtil.isBlank(userName)) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("未查询到注册用户！"));
        } else {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("查询到注册用户！", userName));
        }
    }

    /**
     * 获取当前授权状态
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> authStatusResponse(ServerRequest request) {
        boolean checked = checkAuth();
        if (checked) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("授权成功！"));
        } else {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("授权失败！"));
        }
    }

    /**
     * 获取当前域名
     *
     * @param request 请求信息
     * @return 返回信息
     */
    public Mono<ServerResponse> getCurrentDomainResponse(ServerRequest request) {
        String domain = getCurrentDomain();
        return ServerResponse
                .ok()
                .bodyValue(ResultsVO.success("当前域名", domain));
    }

    /**
     * 判断是否提交
     *
     * @param request 请求
     * @return 返回信息
     */
    public Mono<ServerResponse> hasSubmittedResponse(ServerRequest request) {
        // A licensed site always reports submitted. Otherwise only an explicit false marker, set
        // when the server found no license, reports not submitted; a missing or expired marker
        // reports submitted.
        boolean checked = checkAuth();
        if (checked) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("已提交！"));
        }
        String hasSubmitted = timedCache.get("hasSubmitted");
        if (hasSubmitted != null && hasSubmitted.equals("false")) {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.failure("未提交！"));
        } else {
            return ServerResponse
                    .ok()
                    .bodyValue(ResultsVO.success("已提交！"));
        }
    }

    /**
     * Holds the plugin info data. getPluginInfo maps the server's data JSON onto these fields by
     * name, and this class reads only version and url.
     */
    @Data
    @EqualsAndHashCode
    public class LywqPluginVO {
        private String key;
        private String name;
        private String logo;
        private String description;
        private String version;
        private String author;
        private String docs;
        private String url;
        private String price;
    }

}
