/*
 * Callback fired each time an item's checked state is toggled.
 */
package com.velvovan.custom.filepicker.controller;

public interface NotifyItemChecked {
    void notifyCheckBoxIsClicked();
}
