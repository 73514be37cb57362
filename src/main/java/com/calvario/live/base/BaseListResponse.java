package com.calvario.live.base;

import java.util.List;

/**
 * 数据为列表的服务器返回
 */

public class BaseListResponse<T> extends BaseResponse<List<T>> {
}
