/*
 * Details of the host sending a PK request, with fields named after their JSON keys.
 */
package com.calvario.live.bean;

/**
 * 发起 PK 的主播信息
 */

public class PKResponseBean {
    public String t_nickName;
    public String t_handImg;
    public int viewerCount;
    public String t_city;
}
