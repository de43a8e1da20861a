/*
 * Names the view states a ViewStateController can switch its activity to.
 */
package com.velbetra.htmlbook.viewstate;

public enum ViewStateEnum {
    CONTENT
}
