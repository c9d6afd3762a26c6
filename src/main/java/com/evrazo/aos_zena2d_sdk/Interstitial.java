/*
 * Shows an interstitial image ad. createView puts the image view in the supplied layouts, adds the
 * close button and marks, loads the bitmap from the cached material file and reports the first
 * impression. A touch released inside the image reports a click with the touch position, and the
 * back key reports a close before the screen finishes.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class Interstitial extends AdView {

    @Override
    protected void createView(ViewGroup wrapLayout, ViewGroup rootLayout) {
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setId(Util.getUniqueId());
        // Returning true for other events, including ACTION_DOWN, keeps the gesture coming to this
        // listener so that ACTION_UP arrives. A null view or event reports a click with an empty
        // position.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v == null || event == null) {
                    Zena2d.getInstance().adClick(product, medID, bidInfo, "");
                    return false;
                }

                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_UP:
                        v.getHitRect(hitRect);
                        // A release inside hitRect reports the click with the position string and
                        // returns false. A release outside falls through to return true without a
                        // click.
                        if(Util.isHit(event.getX(), event.getY(), hitRect)) {
                            Zena2d.getInstance().adClick(product, medID, bidInfo, Util.posToStr(event.getX(), event.getY()));
                            return false;
                        }
                        break;
                }
                return true;
            }
        });
        wrapLayout.addView(imageView);
        // Called after addView because the image view has layout parameters only once it has a
        // parent. The cast in setImageScale expects wrapLayout to supply RelativeLayout
        // parameters.
        setImageScale(imageView);
        setCloseButton(rootLayout);
        loadImage(imageView);
        final ImageView zenaMark = setMarkZena(rootLayout);
        // setMarkEth places its mark relative to zenaMark, so it waits for the first layout pass.
        // removeOnGlobalLayoutListener exists from API 16 onward, so on older versions the
        // listener stays registered and runs on every layout.
        zenaMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setMarkEth(rootLayout, zenaMark);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    zenaMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void loadImage(ImageView imageView){
        File imageFile = FileManager.getFile(Util.getValueStr(bidInfo, "MatNames", 0));
        // A missing material file leaves the view empty and skips the impression and onCreate
        // calls.
        if(imageFile == null) return;
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));

        // isImpression makes the impression report and the onCreate callback happen only once,
        // even if loadImage runs again.
        if(!isImpression){
            isImpression = true;
            Zena2d.getInstance().adImpression(product, medID, bidInfo);
            ListenerManager.getInstance().getMainListener().onCreate(product, true, "");
        }
    }

    private void setImageScale(ImageView imageView) {
        //noinspection ConstantConditions
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Portrait fills the width and wraps the height, and landscape does the reverse.
        // adjustViewBounds lets the wrapped side follow the bitmap's aspect ratio.
        if(isPortrain){
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onBackPressed() {
        ListenerManager.getInstance().getMainListener().onClose(product, medID);
        Zena2d.getInstance().setSubIntent(null);
        super.onBackPressed();
    }
}
