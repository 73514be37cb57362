/*
 * Envelope for every server answer: a status code, a message and a payload of type T, with field
 * names matching the JSON keys.
 */
package com.calvario.live.base;

/**
 * 服务器返回: 状态, 消息与数据
 */

public class BaseResponse<T> {
    public int m_istatus;
    public String m_strMessage;
    public T m_object;
}
