/*
 * Callback that CustomEditText calls when the back key is pressed in it.
 */
package com.velvaro.app;

public interface UpdateListener {
    void update();
}
