/*
 * Lists providers that match a search box and opens the add form for the one tapped. Enter or the
 * search button calls doListUpdate, whose worker thread hands off to the UI thread to show
 * progress and read the query, waits for that, builds the result list and posts it into the
 * adapter. Cancelling the progress dialog sets mQueryInterrupted, which makes the worker drop its
 * results; onResume and the end of each run clear it. ProviderEntry carries one provider's fields,
 * which are passed to ProviderAddActivity as Intent extras.
 */
package com.ixvirio.curator;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvirio.curator.standardDialogs.SimpleProgressDialog;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

public class ProviderListActivity extends ListActivity {

	private static final String TAG = "ProviderListActivity";

	private ProviderEntry selectedProvider = null;

	private EditText mSearchBox = null;
	private String mSearchQuery = null;

	private ArrayAdapter<ProviderEntry> mArrayAdapter = null;

	private SimpleProgressDialog mProgress = null;

	/**
	 * Lock and signal between the UI runnable that reads the query and the worker thread waiting
	 * for it.
	 */
	private final Object mWaitObj = new Object();
	/**
	 * Set when the user cancels the progress dialog; the worker checks it before and after
	 * parsing.
	 */
	private boolean mQueryInterrupted = false;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) )
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) requestWindowFeature( Window.FEATURE_LEFT_ICON );

		setContentView( R.layout.provider_list );

		if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) )
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) getWindow().setFeatureDrawableResource(
					Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon );

		onCreateContinued();
	}

	/**
	 * Plain holder for one provider; its fields are package-private so ProviderAddActivity can
	 * fill them directly.
	 */
	public static class
	ProviderEntry
	{
		String name;
		String description;
		String type;
		String help;
		String usernameLabel;
		String tncLabel;
		String tncUrl;
		int authType;
		int provId;
		boolean hasCredential;

		/**
		 * ArrayAdapter renders items with toString, so the list shows the name.
		 */
		public String toString( ) { return( name ); };
	}

	public void
	onCreateContinued()
	{
		mSearchBox = (EditText)findViewById( R.id.provider_list_search_box );

		mSearchBox.setHint( getString( R.string.enter_search_query ) );
		mSearchBox.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey( View v, int keyCode, KeyEvent event) {
				// Acting only on key up runs one search per press rather than one for down and one
				// for up; returning true consumes the key.
				if( keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP ) {
					InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

					imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

					doListUpdate();
					return( true );
				}
				return( false );
			}
		} );


		Button b = (Button)findViewById( R.id.provider_list_search_button );
		b.setOnClickListener( new View.OnClickListener() {
			public void
			onClick( View v )
			{
				doListUpdate();
			}
		} );

		// Runs a first search with the empty box when the activity is created.
		doListUpdate();
	}

	@Override
	public void
	onResume()
	{
		super.onResume();

		mQueryInterrupted = false;
	}

	@Override
	public void
	onPause()
	{
		super.onPause();

		// Dismisses the progress dialog so it does not outlive the window.
		hideProgress();
	}

	private void
	doListUpdate()
	{
		Thread t = new Thread() {
			public void
			run()
			{
				_doListUpdate();
			}
		};

		t.start();
	}


	private void
	_doListUpdate()
	{
		try {
			runOnUiThread( new Runnable(){
				public void
				run()
				{
					showProgress();

					// The search text is read here because views may only be touched on the UI
					// thread.
					mSearchQuery = mSearchBox.getText().toString();

					Hotspot.hotspotLog( TAG, "mSearch = " + mSearchQuery );

					synchronized( mWaitObj ) {
						mWaitObj.notify();
					}
				}
			});

			try {
				synchronized( mWaitObj ) {
					// Waits up to 1000 ms for the notify above; if the runnable notifies before
					// this wait starts, the wait runs the full second before the query is used.
					mWaitObj.wait( 1000 );
				}
			} catch( Exception ex ) {
				Hotspot.hotspotLog( TAG, "Exception " + ex );
			}

			if( ! mQueryInterrupted ) {
				// Interruption is checked again after parsing so that a cancel during parsing
				// discards the results.
				final ArrayList<ProviderEntry> providers = parseProviderList( mSearchQuery );

				if( ! mQueryInterrupted ) {
					if( providers != null ) {
						runOnUiThread( new Runnable(){
							public void
							run()
							{
								// Later runs refill the existing adapter; the first run creates
								// the adapter around the result list.
								if( mArrayAdapter != null ) {
									mArrayAdapter.clear();
									for( ProviderEntry pe : providers ) {
										mArrayAdapter.add( pe );
									}
									mArrayAdapter.notifyDataSetChanged();
								} else {
									mArrayAdapter = new ArrayAdapter<ProviderEntry>(
											ProviderListActivity.this,
											android.R.layout.simple_list_item_1,
											providers );

									setListAdapter( mArrayAdapter );
								}
							}
						} );
					}

					// hideProgress posts its own work to the UI thread, so calling it from the
					// worker is allowed.
					hideProgress();
				}
			}
			mQueryInterrupted = false;
		} catch( Exception ex ) {
		}
	}

	@Override
	public void
	onListItemClick( ListView l, View v, int position, long id)
	{
		ProviderEntry pe = (ProviderEntry)l.getItemAtPosition( position );

		// Stored before the placeholder check, so getSelectedProvider can also return the
		// placeholder entry.
		selectedProvider = pe;

		// one of the entries is "no results found"
		if( pe.provId == -1 ) {
			return;
		}

		Intent i = new Intent();

		i.setClassName( getPackageName(), ProviderAddActivity.class.getName());

		if( pe.name != null ) i.putExtra( "name", pe.name );
		if( pe.description != null ) i.putExtra( "description", pe.description );
		if( pe.type != null ) i.putExtra( "type", pe.type );
		if( pe.help != null ) i.putExtra( "help", pe.help );
		if( pe.usernameLabel != null ) i.putExtra( "usernameLabel", pe.usernameLabel );
		if( pe.tncLabel != null ) i.putExtra( "tncLabel", pe.tncLabel );
		if( pe.tncUrl != null ) i.putExtra( "tncUrl", pe.tncUrl );
		i.putExtra( "authType", pe.authType );
		i.putExtra( "provId", pe.provId );
		i.putExtra( "hasCredential", pe.hasCredential );
		// editing false opens the form in add mode.
		i.putExtra( "editing", false );

		startActivity( i );
	}


	/**
	 * Ignores the query and returns one placeholder entry with provId -1, which onListItemClick
	 * skips.
	 */
	private ArrayList<ProviderEntry>
	parseProviderList( String query )
	{
		ArrayList<ProviderEntry> pel = new ArrayList<ProviderEntry>();
		ProviderEntry pe = new ProviderEntry();

		pe.name = getString(R.string.no_results_found);
		pe.provId = -1;
		pel.add( pe );

		return( pel );
	}

	public ProviderEntry getSelectedProvider() {
		return selectedProvider;
	}

	private void
	showProgress()
	{
		// Only one progress dialog exists at a time; its cancel listener clears the field and
		// marks the running query as interrupted.
		if( mProgress == null ) {
			mProgress = SimpleProgressDialog.show(
					ProviderListActivity.this,
					null,
					null,
					true,
					true,
					new DialogInterface.OnCancelListener() {
						public void onCancel( DialogInterface dialog )
						{
							mProgress = null;
							mQueryInterrupted = true;
						}
					} );
		}
	}

	private void
	hideProgress()
	{
		runOnUiThread( new Runnable(){
			public void
			run()
			{
				if( mProgress != null ) {
					// dismiss can throw IllegalArgumentException when the dialog's window is
					// already detached; the field is cleared either way.
					try {
						mProgress.dismiss();
					} catch( IllegalArgumentException ex ) {
					} finally {
						mProgress = null;
					}
				}
			}
		});
	}
}
