/*
 * Response body of a Baidu link push. The field names match the response's JSON keys, so two of
 * the lists keep snake_case names.
 */
package site.melvitro.tools.model;

import java.util.List;

import lombok.Data;

/**
 * @ClassName BaiduPushModel
 * @Description 百度链接推送返回结果
 */
@Data
public class BaiduPushModel {
    private Integer success;
    private Integer remain;
    private List<String> not_same_site;
    private List<String> not_valid;
    private Integer error;
    private String message;
}
