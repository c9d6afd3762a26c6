/*
 * Base activity for full-screen ads, showing them on a black, title-less screen. onCreate
 * registers the activity with the Zena2d singleton and builds a full-size layout with a centered
 * inner layout. setInfo reads the ad's extras from the intent that Zena2d holds, not from
 * getIntent(). Subclasses fill the screen through the setListener and createView hooks. onDestroy
 * unregisters the activity and writes isImpression back into that same intent so the value
 * outlives the activity.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONObject;

class AdView extends Activity {

    /**
     * Parsed from the "bidInfo" extra; BillingType and Product are read from it.
     */
    protected JSONObject bidInfo;
    protected String medID;
    protected String billingType;
    /**
     * Read from the "isEth" extra; when false, setMarkEth adds no mark.
     */
    protected boolean isEth = false;
    /**
     * Index of the PRODUCT name that matches the bid's Product value.
     */
    protected int product;
    protected boolean isPortrain = true;
    /**
     * Starts from the "isImpression" extra and is copied back into the Zena2d intent in onDestroy.
     */
    protected boolean isImpression = false;
    protected Point displaySize;
    /**
     * A single Rect, refilled on each close-button touch and released in onDestroy.
     */
    protected Rect hitRect;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must run before setCreate calls setContentView, because window features can't be
        // requested once content exists.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // The reference is cleared again in onDestroy.
        Zena2d.getInstance().setSubActivity( this );
        setCreate();
    }

    protected void setCreate() {
        getWindow().getDecorView().setBackgroundColor( Color.BLACK );
        final RelativeLayout layout = new RelativeLayout( this );
        setContentView( layout, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
        final RelativeLayout centerLayout = new RelativeLayout( this );
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT );
        centerLayout.setLayoutParams( layoutParams );
        layout.addView( centerLayout );
        // setInfo and setListener finish before createView, so subclasses can use the parsed
        // fields there.
        setInfo();
        setListener();
        // onCreate runs on the UI thread, so runOnUiThread runs createView at once rather than
        // later.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                createView( centerLayout, layout );
            }
        } );
    }

    protected void setInfo() {
        // Each key falls back to the field's current value when the extra is missing.
        Bundle bundle = Zena2d.getInstance().getSubIntent().getExtras();
        medID = bundle.getString( "medID", medID );
        isEth = bundle.getBoolean( "isEth", isEth );
        isImpression = bundle.getBoolean( "isImpression", isImpression );
        bidInfo = Util.strToJson( bundle.getString( "bidInfo", null ) );
        billingType = Util.getValueStr( bidInfo, "BillingType" );
        String productStr = Util.getValueStr( bidInfo, "Product" );
        // Only the ad products below POINT are checked. If several match, the last one wins. If
        // none matches, product keeps its default of 0.
        for ( int i = 0 ; i < Zena2d.POINT ; i++ ) {
            if ( PRODUCT.name( i ).equals( productStr ) ) {
                product = i;
            }
        }

        displaySize = Util.getDisplaySize( this );
        // Landscape and undefined both give false.
        isPortrain = Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation;
        hitRect = new Rect();
    }

    /**
     * The unique id lets setMarkEth place its mark LEFT_OF this one; the
     * RelativeLayout.LayoutParams cast holds because addView on a RelativeLayout gives the child
     * that type.
     */
    protected ImageView setMarkZena( final ViewGroup layout ) {
        ImageView zenaMark = Util.getMark( this, R.drawable.zena_48x48 );
        zenaMark.setId( Util.getUniqueId() );
        layout.addView( zenaMark );

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zenaMark.getLayoutParams();
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        layoutParams.setMargins( 0, 40, 0, 0 );
        layoutParams.width = 48;
        return zenaMark;
    }

    /**
     * Returns null when isEth is false. zenaMark must already have an id, as setMarkZena gives it.
     */
    protected ImageView setMarkEth( final ViewGroup layout, final View zenaMark ) {
        if ( isEth == false ) {
            return null;
        }
        ImageView ethMark = Util.getMark( this, R.drawable.eth_48x48 );
        layout.addView( ethMark );

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ethMark.getLayoutParams();
        layoutParams.addRule( RelativeLayout.LEFT_OF, zenaMark.getId() );
        layoutParams.setMargins( 0, 40, 0, 0 );
        layoutParams.width = 48;
        return ethMark;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected Button setCloseButton( final ViewGroup layout ) {
        Button closeButton = new Button( this );
        closeButton.setId( Util.getUniqueId() );
        closeButton.setBackgroundResource( R.drawable.close );


        // Consumes every event except an ACTION_UP inside the button's hit rectangle; only that
        // case closes the ad.
        closeButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                if(event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                v.getHitRect( hitRect );

                if( !Util.isHit( event.getX(), event.getY(), hitRect ) ) {
                    return true;
                }
                onCloseButton( event );
                return false;
            }
        } );

        layout.addView( closeButton );

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        layoutParams.setMargins( 0, 100, 15, 0 );
        layoutParams.height = 70;
        layoutParams.width = 70;
        return closeButton;
    }

    /**
     * Defaults to a back press; subclasses may override it to do more before closing.
     */
    void onCloseButton( MotionEvent event ) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, not just once at creation, so returning to the ad restores the
        // screen mode.
        getWindow().getDecorView().setSystemUiVisibility( Util.getScreenMode() );
    }

    @Override
    protected void onDestroy() {
        Zena2d.getInstance().setSubActivity( null );
        Zena2d.getInstance().stopDialog();
        Intent intent = Zena2d.getInstance().getSubIntent();
        // The intent may already be gone, in which case the impression flag is not written back.
        if( intent != null ) {
            intent.putExtra( "isImpression", isImpression );
        }
        hitRect = null;
        super.onDestroy();
    }

    /**
     * Empty hooks here; subclasses override them to add listeners, build the ad views and react to
     * closing.
     */
    protected void setListener() {}
    protected void createView( final ViewGroup centerLayout, final ViewGroup downLayout ) {}
    void onClose() {}
}
