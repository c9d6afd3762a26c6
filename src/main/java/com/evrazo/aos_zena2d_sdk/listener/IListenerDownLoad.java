package com.evrazo.aos_zena2d_sdk.listener;

import android.view.View;

import java.io.File;

/**
 * Result of one material download; cmd is the product the file belongs to.
 */
public interface IListenerDownLoad {
    void onDownLoad(File file, View view, int cmd);
    void onDownLoadError(String currentTime, int cmd);
}
