/*
 * An image in a banner's flipper, tied to one BidInfoObj. impression reports the bid's impression
 * to Zena2d at most once; the flag lives on the BidInfoObj, so several images of one bid share it.
 * A touch reports a click with the touch position only on ACTION_UP inside the view's hit
 * rectangle and only after the impression, and it consumes every other event. If the view or the
 * event is null, the click is reported at once with an empty position.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint({"AppCompatCustomView", "ViewConstructor"})
public class BannerImageView extends ImageView implements View.OnTouchListener {
    private BidInfoObj obj;
    private Rect hitRect;

    /**
     * 배너 뷰에서 사용될 이미지뷰 생성자
     * @param context
     * @param obj 주어진 BidInfoObj
     */
    @SuppressLint("ClickableViewAccessibility")
    BannerImageView( final Context context, final BidInfoObj obj ) {
        super( context );
        this.obj = obj;
        hitRect = new Rect();
        this.setOnTouchListener( this );
    }

    /**
     * 노출 등록
     */
    void impression() {
        if ( obj.getImpression() ) {
            return;
        }
        obj.setImpression( true );
        Zena2d.getInstance().adImpression( obj.getProduct(), obj.getMedID(), obj.getBidInfo() );
    }

    BidInfoObj getBidInfoObj() {
        return obj;
    }

    @Override
    public boolean onTouch( final View v, final MotionEvent event ) {
        if( v == null || event == null ) {
            Zena2d.getInstance().adClick( obj.getProduct(), obj.getMedID(), obj.getBidInfo(), "" );
            return false;
        }

        if( event.getActionMasked() != MotionEvent.ACTION_UP ) {
            return true;
        }
        v.getHitRect( hitRect );

        if ( !obj.getImpression() || !Util.isHit( event.getX(), event.getY(), hitRect ) ) {
            return true;
        }
        Zena2d.getInstance().adClick( obj.getProduct(), obj.getMedID(), obj.getBidInfo(), Util.posToStr( event.getX(), event.getY() ) );

        return false;
    }

    void onDestroyed() {
        Log.d( Config.LOG_TAG, "onDestroyed BV" );
    }
}
