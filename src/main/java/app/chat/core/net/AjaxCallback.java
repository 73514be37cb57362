/*
 * Parses a response body into the type argument a subclass supplies, found by reflection on the
 * subclass's generic superclass and handed to Gson.
 */
package app.chat.core.net;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import app.http.client.core.HttpUtils;

/**
 * 把服务器返回的 JSON 转成子类给出的类型
 */

public abstract class AjaxCallback<T> extends HttpUtils.Callback<T> {

    @Override
    public T parseNetworkResponse(String body, int id) {
        // Works only when the direct superclass is parameterized with a concrete type, as in an
        // anonymous new AjaxCallback<BaseResponse<X>>() {}. A raw subclass fails the cast, and a
        // type variable leaves Gson nothing concrete to build.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        return new Gson().fromJson(body, type);
    }
}
