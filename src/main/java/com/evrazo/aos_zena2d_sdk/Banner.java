/*
 * Shows a rolling banner at the bottom of the given activity, inside a PopupWindow as wide as the
 * screen's short side. addBidInfoObj and addBidInfoObjs rebuild a ViewFlipper with one
 * BannerImageView per loaded file. A one-second timer flips to the next image on the client
 * activity's UI thread once the rolling interval has passed. The in-animation listener reports the
 * entering image's impression, releases the image before it and asks Zena2d for a new bid when the
 * last image is on screen. onPaused freezes the timer count and onDestroyed tears everything down.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Banner {
    private Activity activity;
    /**
     * Screen short side in pixels; it sets the popup width and each image's size.
     */
    private int bannerWidth = 0;

    private PopupWindow popupWindow;
    private ViewFlipper flipper;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds since the last flip; the constructor seeds it so rolling can resume partway through
     * an interval.
     */
    private int timeCount = 0;
    /**
     * product and medID come from the latest bids and are reused for the next adBid request.
     */
    private int product = 0;

    /**
     * Stays true until the first onCreate, so creation is reported once.
     */
    private boolean isCreateMode = true;
    private boolean isPause = false;
    private boolean isEth = false;
    private ImageView ethMark;
    private String medID = "";
    /**
     * Index 0 decides whether the ETH mark is shown.
     */
    private ArrayList<BidInfoObj> bidInfoObjs = new ArrayList<>();

    /**
     * 배너 생성자
     * @param activity 부모
     * @param timeCount 배너 롤링부터 시작할 타이머카운트
     * @param isCreateMode 배너 누적 모드
     */
    Banner( final Activity activity, final int timeCount, final boolean isCreateMode ) {
        this.activity = activity;
        this.timeCount = timeCount;
        this.isCreateMode = isCreateMode;

        // The width has to be known before createView sizes the popup.
        checkOrientation();
        createView();
    }

    /**
     * 배너 표시 방향 체크
     */
    private void checkOrientation() {
        bannerWidth = Util.getDisplaySizeShort( activity );
    }

    /**
     * 배너 View
     */
    private void createView() {
        final RelativeLayout layout = new RelativeLayout( activity );
        layout.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );

        setPopupWindow( layout );
        setBannerFlipper( layout );
        setTimer();

        // The marks are added after the flipper, so they draw on top of it.
        final ImageView zenaMark = setMarkZena( layout );
        // ethMark is created only on the first layout pass, so it stays null until then; that is
        // why later code checks it for null.
        zenaMark.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setMarkEth( layout, zenaMark );
                ethMark.setVisibility( isEth ? View.VISIBLE : View.GONE );
                // removeOnGlobalLayoutListener exists only from API 16.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    zenaMark.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
            }
        } );
    }

    /**
     * 배너 GUI용 PopupWindow
     * @param popupLayout
     */
    private void setPopupWindow( final ViewGroup popupLayout ) {
        popupWindow = new PopupWindow( popupLayout, bannerWidth, RelativeLayout.LayoutParams.WRAP_CONTENT );
        popupWindow.showAtLocation( popupLayout, Gravity.BOTTOM, 0, 0 );
        int flags = activity.getWindow().getAttributes().flags;
        popupWindow.getContentView().setSystemUiVisibility( flags );

        // Uses reflection to set the popup's window type to a sub-panel; any failure is only
        // logged and the popup keeps its default type.
        try {
            Method method = PopupWindow.class.getDeclaredMethod( "setWindowLayoutType", Integer.TYPE );
            method.setAccessible( true );
            method.invoke( popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL );
        } catch ( NoSuchMethodException e ) {
            Log.d( Config.LOG_TAG, e.getLocalizedMessage() );
        } catch ( IllegalAccessException e ) {
            Log.d( Config.LOG_TAG, e.getLocalizedMessage() );
        } catch ( InvocationTargetException e ) {
            Log.d( Config.LOG_TAG, e.getLocalizedMessage() );
        }
    }

    /**
     * Zena 마크 생성
     * @param mainLayout
     * @return
     */
    private ImageView setMarkZena( final ViewGroup mainLayout ) {
        ImageView zenaMark = Util.getMark( activity, R.drawable.zena_48x48 );
        zenaMark.setId( Util.getUniqueId() );
        mainLayout.addView( zenaMark );

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zenaMark.getLayoutParams();
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        layoutParams.width = 48;
        return zenaMark;
    }

    /**
     * ETH 마크 생성
     * @param mainLayout
     * @param zenaMark
     */
    private void setMarkEth( final ViewGroup mainLayout, final View zenaMark ) {
        ethMark = Util.getMark( activity, R.drawable.eth_48x48 );
        mainLayout.addView( ethMark );

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ethMark.getLayoutParams();
        layoutParams.addRule( RelativeLayout.LEFT_OF, zenaMark.getId() );
        layoutParams.width = 48;
    }

    /**
     * 배너 롤링용 ViewFlipper 생성
     * @param layout
     */
    @SuppressLint("ResourceType")
    private void setBannerFlipper( final ViewGroup layout ) {
        // Slides the entering image from one parent width to the right (x 1.0) to its place (x
        // 0.0).
        Animation in = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f );
        in.setDuration( Config.getBannerRollingDuration() );

        // Slides the leaving image from its place to one parent width to the left.
        Animation out = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f );
        out.setDuration( Config.getBannerRollingDuration() );

        flipper = new ViewFlipper( activity );
        flipper.setInAnimation( in );
        flipper.setOutAnimation( out );

        // The listener sits only on the in-animation, so it fires once per flip.
        flipper.getInAnimation().setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                impressionImageView( flipper.getDisplayedChild() );
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Releases the image before the one now shown. After a wrap to child 0 the index
                // is -1, so unCountImageView does nothing.
                unCountImageView( flipper.getDisplayedChild() - 1 );
                nextReady();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        layout.addView( flipper );
    }

    /**
     * 타이머 설정
     */
    private void setTimer() {
        // Interval in whole seconds, matching the one-second tick. For example, 5000 ms gives 5,
        // so every fifth counted tick resets timeCount and flips.
        final int time = Config.getBannerRollingInterval() / 1000;
        // A daemon timer, so it does not keep the process alive.
        timer = new Timer( true );
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Paused ticks return early and do not advance the count.
                if( isPause ) {
                    return;
                }
                timeCount++;
                if( time <= timeCount ) {
                    timeCount = 0;
                    // With fewer than two images there is nothing to roll, but the count still
                    // resets.
                    if( flipper != null && 1 < flipper.getChildCount() ) {
                        // TimerTask runs on the timer's thread, so showNext is posted to the UI
                        // thread.
                        Zena2d.getInstance().getClientActivity().runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because onDestroyed may null flipper between
                                // posting and running.
                                if( flipper != null ) flipper.showNext();
                            }
                        } );
                    }
                }
            }
        };
        // The first tick comes after one second, then one every second.
        timer.schedule( timerTask, 1000, 1000 );
    }

    /**
     * 해당 뷰의 노출을 서버로 알린다. ( 롤링 중 )
     * @param inChild
     */
    private void impressionImageView( int inChild ) {
        BannerImageView bannerImageView = ( BannerImageView ) flipper.getChildAt( inChild );
        bannerImageView.impression();
    }

    /**
     * 해당 뷰의 이미지를 해제한다. ( 롤링 후 )
     * @param outChild
     */
    private void unCountImageView( int outChild ) {
        if( outChild < 0 ) {
            return;
        }

        BannerImageView bannerImageView = ( BannerImageView ) flipper.getChildAt( outChild );
        BidInfoObj obj = bannerImageView.getBidInfoObj();
        // Each image shown lowers its bid's load count; the bid leaves the list when the count
        // reaches zero.
        if ( obj.minusLoadCount() ) {
            bidInfoObjs.remove( obj );
        }
        bannerImageView.onDestroyed();

        // The ETH mark follows whichever bid is now first.
        isEth = bidInfoObjs.get(0).getEth();
        if ( ethMark != null ) {
            ethMark.setVisibility( isEth ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * 배너 롤링 준비
     */
    private void nextReady() {
        // 마지막 장일 경우
        if( flipper.getDisplayedChild() != flipper.getChildCount() - 1 ) {
            return;
        }
        Zena2d.getInstance().adBid( product, medID, true );
    }

    /**
     * 주어진 BidInfoObj 추가 및 배너 리프레쉬
     * @param obj
     */
    void addBidInfoObj( BidInfoObj obj ) {
        medID = obj.getMedID();
        product = obj.getProduct();
        // Appends to the current list, then rebuilds every image.
        bidInfoObjs.add( obj );
        initFlipper();
    }

    /**
     * 주어진 BidInfoObj 리스트로 플립퍼 생성 및 배너 리프레쉬
     * @param objList 주어진 리스트
     */
    void addBidInfoObjs( ArrayList<BidInfoObj> objList ) {
        medID = objList.get( 0 ).getMedID();
        product = objList.get( 0 ).getProduct();
        // Adopts the caller's list itself, so removals in unCountImageView also change that list.
        bidInfoObjs = objList;
        initFlipper();
    }

    /**
     * 플립퍼 초기화
     */
    private void initFlipper() {
        // Views are rebuilt from scratch, so the flipper starts again at child 0.
        flipper.removeAllViews();
        for ( BidInfoObj obj: bidInfoObjs ) {
            createImageView( obj );
        }
        // With a single image, child 0 is already the last, so a new bid is requested at once.
        nextReady();
        onCreate();
    }

    /**
     * 주어진 BidInfoObj 리스트로 ImageView 생성
     * @param obj 주어진 리스트
     */
    private void createImageView( final BidInfoObj obj ) {
        ArrayList<String> fileNames = obj.getFileNames();
        if( fileNames == null ) {
            return;
        }

        final int loadCount = obj.getLoadCount();
        final int size = fileNames.size();
        // Takes the last loadCount files. With 3 files and loadCount 2, i runs 1 and 2. With
        // loadCount 5, i starts at -2, the 0 <= i test fails and no views are made.
        for ( int i = size - loadCount ; i < size && 0 <= i && fileNames.size() > i ; i++ ) {
            File file = FileManager.getFile( fileNames.get( i ) );
            // A file that FileManager does not return gets no view.
            if ( null != file ) {
                setResource( addImageView( obj ), file );
            }
        }
    }

    /**
     * ImageView 추가
     * @param obj 주어진 리스트
     * @return 해상된 ImageView
     */
    private ImageView addImageView( final BidInfoObj obj ) {
        BannerImageView bannerImageView = new BannerImageView( activity, obj );
        bannerImageView.setScaleType( ImageView.ScaleType.FIT_XY );
        bannerImageView.setAdjustViewBounds( true );
        flipper.addView( bannerImageView );
        return bannerImageView;
    }

    /**
     * 서버에서 받은 이미지를 세팅
     * @param bannerImageView 세팅될 ImageView
     * @param file 세팅될 파일
     */
    private void setResource( final ImageView bannerImageView, final File file ) {
        bannerImageView.setImageBitmap( BitmapFactory.decodeFile( file.getPath() ) );
        bannerImageView.setScaleType( ImageView.ScaleType.FIT_XY );
        bannerImageView.getLayoutParams().width = bannerWidth;
        // A 6:1 strip; for example, a 1080-pixel width gives a height of 180.
        bannerImageView.getLayoutParams().height = ( bannerWidth/6 );
    }

    /**
     * 배너 생성시
     */
    private void onCreate() {
        // Skipped when the banner was built with isCreateMode false.
        if ( isCreateMode == false ) {
            return;
        }
        isCreateMode = false;
        isEth = bidInfoObjs.get(0).getEth();
        if ( ethMark != null ) {
            ethMark.setVisibility( isEth ? View.VISIBLE : View.GONE );
        }
        impressionImageView( flipper.getDisplayedChild() );
        // Reports creation with an empty string as the last argument.
        ListenerManager.getInstance().getMainListener().onCreate( product, true, "" );
    }


    ArrayList<BidInfoObj> getBidInfoObjs() {
        return bidInfoObjs;
    }

    String getMedID() {
        return medID;
    }

    int getTimeCount() {
        return timeCount;
    }

    void onResumed() {
        Log.d( Config.LOG_TAG, "bannerResumed" );
        isPause = false;
    }

    void onPaused() {
        Log.d( Config.LOG_TAG, "bannerPaused" );
        isPause = true;
    }

    /**
     * Nulling the fields makes any showNext runnable still waiting in the queue skip its work.
     */
    void onDestroyed() {
        if ( timer != null ) {
            timer.cancel();
        }
        if( timerTask != null ) {
            timerTask.cancel();
        }
        if( flipper != null ) {
            flipper.setAutoStart( false );
            flipper.clearAnimation();
            flipper.removeAllViews();
        }
        if ( popupWindow != null ) {
            popupWindow.dismiss();
        }
        timer = null;
        timerTask = null;
        flipper = null;
        popupWindow = null;
    }
}
