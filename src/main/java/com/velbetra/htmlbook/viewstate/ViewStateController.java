package com.velbetra.htmlbook.viewstate;

/**
 * Switches the hosting activity between its view states; the activity hands it to its screens.
 */
public interface ViewStateController {
    void setState(ViewStateEnum state);
}
