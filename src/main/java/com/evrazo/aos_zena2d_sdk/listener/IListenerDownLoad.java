package com.evrazo.aos_zena2d_sdk.listener;

import android.view.View;

import java.io.File;

/**
 * Result of one material download for the product the file belongs to.
 */
public interface IListenerDownLoad {
    void onDownLoad(File file, View view, int product);
    void onDownLoadError(String message, int product);
}
