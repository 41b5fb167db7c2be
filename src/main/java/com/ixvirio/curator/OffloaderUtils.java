/*
 * Maps page names to class-name strings taken from string resources and stores the resulting list
 * in a private SharedPreferences file, with one entry per index plus a size entry.
 * updateViewPagesPreferences resolves and saves the list, loadPagesArray reads it back, and a
 * static changed flag lets other code notice that a new list was written. Apart from that flag and
 * injectedCount, all state lives in the preferences file.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.common.Log;

public class OffloaderUtils
{
    private static final String TAG = "OffloaderUtils";
    static private int injectedCount = 0;
    static final private String PREFERENCES = "offloader-utils-prefs";
    
    static final private String pagesPreferences = "pages-Preferences";
    /**
     * Static and not stored, so it starts as false again whenever the process restarts.
     */
    static private boolean pagesPrefsChanged = false;

    static public boolean getPagesPrefsChanged()
    {
        return pagesPrefsChanged;
    }
    static public void clearPagesPrefsChanged()
    {
        pagesPrefsChanged = false;
    }
    static public void updateViewPagesPreferences( Context context, String[] pages ){
        if( !reloadPagesClassNames( context, pages ) ) {
            Log.d( TAG, "updateViewPagesPreferences" );
        }
        // The flag is set even when resolution failed and nothing was saved.
        pagesPrefsChanged = true;
    }

    static public String getClassNameStringFromResource( Context context, String name )
    {

        // Resource names cannot contain hyphens, so a page name such as main-page is looked up as
        // main_page.
        String resourceKey = name.replace( "-", "_" );
        int id = context.getResources().getIdentifier( resourceKey, "string", context.getPackageName() );
        // An id of 0 means not found; the lookup is then retried in the package named by the
        // client_package string before giving up with null.
        if( id == 0 ){
            id = context.getResources().getIdentifier( resourceKey, "string", context.getResources().getString( R.string.client_package ) );
        }
        if( id != 0 ) {
            Log.d( TAG, "getClassNameStringFromResource - resourceKey = " + resourceKey + ", found in resources" );
            return context.getResources().getString( id );
        }
        Log.w(TAG, "getClassNameStringFromResource - resourceKey = " + resourceKey + ", NOT found in resources" );
        return null;
    }

    /**
     * All or nothing: the first page without a matching resource returns false before anything is
     * written, leaving the stored list unchanged.
     */
    static public boolean reloadPagesClassNames( Context context, String[] pages ){

        String []classNames = new String[ pages.length ];
        for( int i = 0; i < pages.length; i++ ) {
            Log.d( TAG, "reloadPagesClassNames - i = " + i + " page = " + pages[ i ] );
            classNames[ i ] = getClassNameStringFromResource( context, pages[ i ] );
            if( classNames[ i ] == null ) {
                return false;
            }
        }
        
        savePagesArray( context, classNames );
        
        return true;
    }
    static public void savePagesArray( Context context, String[] array )
    {       
        SharedPreferences setting = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        // Old entries are removed first so a shorter list leaves no stale indexes: replacing 5
        // pages with 3 deletes keys _3 and _4 along with the rest. That removal commits on its
        // own, so a reader between the two commits sees an empty list.
        clearPagesArray( context );

        SharedPreferences.Editor editor = setting.edit();

        editor.putInt( pagesPreferences + "_size", array.length );
        for( int i = 0; i < array.length; i++ ) {
            editor.putString( pagesPreferences + "_" + i, array[ i ] );
            Log.d( TAG, "savePagesArray - saving : " + array[ i ] );
        }
        editor.commit();
    }

    static public final int getNumPages( Context context )
    {
        SharedPreferences setting;
        int size = 0;
        try{
            setting = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
            // A missing size reads as 0, and any exception also yields 0.
            size = setting.getInt( pagesPreferences + "_size", 0 );
            Log.i( TAG, "getNumPages - size = " + size );
            return size;
        }
        catch( Exception exc ) {
            Log.e( TAG, "getNumPages - error", exc );
        }
        return 0;
    } 
    static public String[] loadPagesArray( Context context )
    {
        int size = getNumPages( context );
        String array[] = new String[ size ];
        SharedPreferences setting;
        
        try{
            setting = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
            for( int i = 0; i < size; i++ ) {
                // An index missing from the file comes back as null; on an exception the remaining
                // slots stay null and the array is still returned.
                array[ i ]=setting.getString( pagesPreferences + "_" + i, null );
                Log.i( TAG, "loadPagesArray - found :" + array[ i ] );
            }
        } 
        catch( Exception exc ) {
            Log.e( TAG, "loadPagesArray - error", exc );
        }
        return array;
    } 
    static public void clearPagesArray( Context context )
    {
        SharedPreferences setting = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = setting.edit();

        int size = setting.getInt( pagesPreferences + "_size", 0 );
        Log.d( TAG, "clearPagesArray - size = " + size );

        String[] array = new String[ size ];
        for( int i = 0; i < array.length; i++ ) {
            editor.remove( pagesPreferences + "_" + i );
        }
        editor.remove( pagesPreferences + "_size" );
        editor.commit();

    } 
    static public int getPagesPrefSize( Context context ){
        SharedPreferences setting = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        int size = setting.getInt( pagesPreferences + "_size", 0 );
        Log.d( TAG, "getPagesPrefSize - size = " + size );
        // Adds injectedCount to the stored size, so the result can be larger than the array
        // loadPagesArray returns.
        return size + injectedCount;
    }
}
