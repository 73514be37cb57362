/*
 * Serializes the request parameters into a single JSON object string with Gson.
 */
package app.chat.core.util;

import com.google.gson.Gson;

import java.util.Map;

/**
 * 请求参数: 整个 map 作为一个 JSON 对象, 放在表单字段 param 里发送
 */

public class ParamUtil {

    public static String getParam(Map<String, String> params) {
        // A null map gives the text null.
        return new Gson().toJson(params);
    }
}
