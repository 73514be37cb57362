/*
 * The guard's end time, kept as the server's text, in a field named after its JSON key.
 */
package com.calvario.live.bean;

/**
 * 开通守护后的到期时间
 */

public class GuardEndTimeBean {
    public String sh_end_time;
}
