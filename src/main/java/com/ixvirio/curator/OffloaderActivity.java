package com.ixvirio.curator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.fragments.DataScreenFragment;
import com.ixvirio.curator.fragments.SliderScreenFragment;
import com.ixvirio.curator.fragments.StaticScreenFragment;
import com.ixvirio.curator.standardDialogs.eula.DisplayGlobalEULAActivity;

/**
 * Launcher: carrier gate, then the EULA, then the pages in a pager. Only the shown page's menu is
 * in the action bar.
 */
public class OffloaderActivity extends FragmentActivity
{
    private static final int EULA_REQUEST = 1;

    private ViewPager mPager;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.offloader_pager );
        mPager = (ViewPager) findViewById( R.id.pager );

        if( !Connect.isCarrierAllowed( this ) ) {
            startActivity( new Intent( this, InvalidCarrierDialog.class ) );
            finish();
        }
        else if( !Connect.isEulaAccepted( this ) ) {
            startActivityForResult( new Intent( this, DisplayGlobalEULAActivity.class ), EULA_REQUEST );
        }
        else {
            start();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Back from the EULA screen gives no data, which ends the app like a decline.
        if( data != null && data.getBooleanExtra( "accepted", false ) ) {
            start();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // OffloaderIntentReceiver sets the flag when the policy sends a new page list.
        if( mPager.getAdapter() != null && OffloaderUtils.getPagesPrefsChanged() ) {
            showPages();
        }
    }

    private void start()
    {
        DeviceIdentifiersService.startServices( this );
        showPages();
    }

    /**
     * The policy's pages if it named any, else the pages Connect.updateUI picks by mode.
     */
    private void showPages()
    {
        OffloaderUtils.clearPagesPrefsChanged();
        String[] pages = OffloaderUtils.loadPagesArray( this );
        if( pages.length == 0 ) {
            pages = Connect.getCvnDisabled( this ) || Connect.getPassiveMode( this )
                ? new String[] { StaticScreenFragment.class.getName() }
                : new String[] { SliderScreenFragment.class.getName(), DataScreenFragment.class.getName() };
        }
        final String[] names = pages;
        mPager.setAdapter( new FragmentPagerAdapter( getSupportFragmentManager() ) {
            @Override
            public Fragment getItem( int position )
            {
                return Fragment.instantiate( OffloaderActivity.this, names[ position ] );
            }

            @Override
            public int getCount()
            {
                return names.length;
            }

            // The fragment manager keeps pages by this id: a new class at a position gets a new page.
            @Override
            public long getItemId( int position )
            {
                return ( (long) position << 32 ) + names[ position ].hashCode();
            }
        } );
    }
}
