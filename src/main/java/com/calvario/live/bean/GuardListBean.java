/*
 * A guard package: id and gold price from the server, plus a selection flag that only the client
 * sets.
 */
package com.calvario.live.bean;

/**
 * 守护套餐
 */

public class GuardListBean {
    public int id;
    public int gold;
    public boolean isSelected;
}
