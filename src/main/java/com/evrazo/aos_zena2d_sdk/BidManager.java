package com.evrazo.aos_zena2d_sdk;

import android.util.Log;

import java.util.ArrayList;

/**
 * One FIFO list of bids per product: BANNER uses bannerInfoList, INTERSTITIAL uses
 * interstitialInfoList, VIDEO uses videoInfoList. There is no locking.
 */
public class BidManager {
    private static BidManager instance;

    private ArrayList<BidInfoObj> bannerInfoList = new ArrayList<>();
    private ArrayList<BidInfoObj> interstitialInfoList = new ArrayList<>();
    private ArrayList<BidInfoObj> videoInfoList = new ArrayList<>();

    private BidManager() {
    }

    static BidManager getInstance() {
        if ( instance == null ) {
            instance = new BidManager();
        }
        return instance;
    }

    /**
     * 서버에서 가져온 BidInfo 파일 저장 공간에 저장
     * @param product 상품 구분
     * @param bidInfoObj 서버에서 가져온 BidInfo 리스트
     */
    void addBidInfo( final int product, final BidInfoObj bidInfoObj ) {
        // Any other product value is silently ignored.
        switch( product ) {
            case Zena2d.BANNER: bannerInfoList.add( bidInfoObj ); break;
            case Zena2d.INTERSTITIAL: interstitialInfoList.add( bidInfoObj ); break;
            case Zena2d.VIDEO: videoInfoList.add( bidInfoObj ); break;
        }
    }

    /**
     * BidInfo 저장소에 저장된 BidInfo를 전달하고 리스트에서 삭제한다.
     * @param product 상품 구분
     * @param isRemove 전달후 List 에서 삭제 여부.
     * @return 주어진 BidInfo 리스트 한개
     */
    BidInfoObj getBidInfo( int product, boolean isRemove ) {
        switch( product ) {
            case Zena2d.BANNER: return getBidInfo( bannerInfoList, isRemove );
            case Zena2d.INTERSTITIAL: return getBidInfo( interstitialInfoList, isRemove );
            case Zena2d.VIDEO: return getBidInfo( videoInfoList, isRemove );
            default: return null;
        }
    }

    /**
     * BidInfo 저장소에 저장된 BidInfo를 전달하고 리스트에서 삭제한다.
     * @param bidInfoList BidInfo 저장소
     * @param isRemove 전달후 List 에서 삭제 여부.
     * @return 주어진 BidInfo 리스트 한개
     */
    private BidInfoObj getBidInfo( ArrayList<BidInfoObj> bidInfoList, boolean isRemove ) {
        if( bidInfoList.size() == 0 ) {
            return null;
        }

        // Always returns the oldest entry, or null when the list is empty.
        return isRemove ? bidInfoList.remove( 0 ) : bidInfoList.get( 0 );
    }

    boolean isBid( int product ) {
        switch( product ) {
            case Zena2d.BANNER: return bannerInfoList.size() > 0;
            case Zena2d.INTERSTITIAL: return interstitialInfoList.size() > 0;
            case Zena2d.VIDEO: return videoInfoList.size() > 0;
            default: return false;
        }
    }

    boolean isFile( int product ) {
        switch( product ) {
            case Zena2d.BANNER: return isFile( bannerInfoList );
            case Zena2d.INTERSTITIAL: return isFile( interstitialInfoList );
            case Zena2d.VIDEO: return isFile( videoInfoList );
            default: return false;
        }
    }

    /**
     * Checks only the head of the list. A head with no file names is removed and false is
     * returned, so the next call checks the following entry.
     */
    private boolean isFile( ArrayList<BidInfoObj> bidInfoList ) {
        if( bidInfoList.size() == 0 ) {
            return false;
        }

        ArrayList<String> fileNames = bidInfoList.get( 0 ).getFileNames();
        if ( fileNames == null || fileNames.size() == 0 ) {
            bidInfoList.remove( 0 );
            return false;
        }

        for ( String fileName : fileNames ) {
            // A missing file gives false but leaves the entry in place, so a later call can
            // succeed once the file exists.
            if ( FileManager.getFile( fileName ) == null ) {
                return false;
            }
        }

        Log.d( Config.LOG_TAG, "isFile : " + bidInfoList.size() );
        return true;
    }

    void clear() {
        bannerInfoList.clear();
        interstitialInfoList.clear();
        videoInfoList.clear();
    }
}
