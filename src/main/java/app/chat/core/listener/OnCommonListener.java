/*
 * Untyped callback: each caller decides how many arguments it passes and what they mean.
 */
package app.chat.core.listener;

/**
 * 通用回调
 */

public interface OnCommonListener {
    void execute(Object... objs);
}
