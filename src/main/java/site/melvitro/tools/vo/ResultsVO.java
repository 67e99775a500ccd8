/*
 * Uniform JSON body for the plugin's endpoints. It carries code 200 from success and 500 from
 * failure, a message, and data that is null when not given. ContentHandlerTest reads msg and data
 * from these bodies.
 */
package site.melvitro.tools.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @ClassName ResultsVO
 * @Description 接口统一返回对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultsVO {
    private int code;
    private String msg;
    private Object data;

    public static ResultsVO success(String msg) {
        return success(msg, null);
    }

    public static ResultsVO success(String msg, Object data) {
        return new ResultsVO(200, msg, data);
    }

    public static ResultsVO failure(String msg) {
        return failure(msg, null);
    }

    public static ResultsVO failure(String msg, Object data) {
        return new ResultsVO(500, msg, data);
    }
}
