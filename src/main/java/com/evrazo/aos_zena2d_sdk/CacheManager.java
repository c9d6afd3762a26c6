/*
 * Keeps an in-memory list of every file under the FileManager directory, oldest lastModified
 * first. Whenever the total size exceeds Config.getCacheSizeByte(), files are deleted from the
 * front of the list. The singleton's constructor scans the directory and trims once. addCacheFile
 * appends each new file as the newest and trims again.
 */
package com.evrazo.aos_zena2d_sdk;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CacheManager {
    private static CacheManager instance;
    private ArrayList<File> cacheList = new ArrayList<>();

    private CacheManager() {
        refreshCacheList();
        secureSpace();
    }

    static CacheManager getInstance() {
        if ( instance == null ) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * 캐시 파일 리스트를 재구성한다.
     */
    void refreshCacheList() {
        // Empties the list first, so a rescan never adds duplicates.
        clear();
        getCacheList( new File( FileManager.getDirPath() ) );
        sortCacheList();
    }

    /**
     * 캐시 파일 리스트를 생성하는 재귀메소드
     * @param file 회차 기준의 base 파일
     */
    private void getCacheList( final File file ) {
        // Descends into subdirectories, so nested files count toward the size too.
        if ( file.isDirectory() ) {
            for ( File f: file.listFiles() ) {
                if ( f.isFile() ) {
                    cacheList.add( f );
                } else {
                    getCacheList( f );
                }
            }
        } else if ( file.isFile() ) {
            cacheList.add( file );
        }
    }

    /**
     * 캐시 파일들을 lastModified 기준으로 시간순으라 재배열한다
     */
    private void sortCacheList() {
        Collections.sort( cacheList, new Comparator<File>() {
            @Override
            public int compare( final File file, final File file2 ) {
                // Compares the long difference by its sign. For example, 5000 and 3000 give 2000,
                // so 1 is returned and the first file sorts after the second.
                long res = file.lastModified() - file2.lastModified();
                if ( res > 0 ) {
                    return 1;
                } else if (res == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } );
    }

    void addCacheFile( final File cacheFile ) {
        if ( cacheList.size() > 0 ) {
            // If the oldest listed file is gone from disk, the list is rebuilt from disk before
            // the new file is added.
            boolean isExist = cacheList.get( 0 ).exists();
            if ( isExist == false ) {
                refreshCacheList();
            }
        }
        cacheList.add( cacheFile );
        secureSpace();
    }

    /**
     * 파일 캐시에서 사용하는 용량 유지
     */
    private void secureSpace() {
        long size = checkCacheList();

        while ( Config.getCacheSizeByte() < size ) {
            File deleteFile = cacheList.get( 0 );
            cacheList.remove( 0 );
            // The size is reduced before deleting, because length() reads 0 once the file is gone.
            size -= deleteFile.length();
            // A delete that fails stops the trimming, so the cache may stay over its limit until
            // the next call.
            if ( deleteFile.delete() == false ) {
                break;
            }
        }
    }

    /**
     * 파일 캐시에서 사용하는 용량 체크
     * @return 캐시 사용 용량 ( byte )
     */
    private long checkCacheList() {
        long totalSize = 0;
        for ( File file: cacheList ) {
            totalSize += file.length();
        }

        Log.d( Config.LOG_TAG, "cacheSize - " + totalSize + " / " + Config.getCacheSizeByte() );
        return totalSize;
    }

    void clear() {
        cacheList.clear();
    }
}
