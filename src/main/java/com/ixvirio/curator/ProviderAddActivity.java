/*
 * Builds a form for adding or editing a provider credential from the extras of the launching
 * Intent, showing username and password fields according to the auth type. In add mode the save
 * button checks the fields and then shows a terms dialog; its accept button starts a background
 * thread that ends in credentialAddFailed. In edit mode save goes straight to a thread ending in
 * credentialEditFailed, and a delete button leads through a confirmation to
 * credentialDeleteFailed. The tosShown and incorrectCredentialShown flags outlast pauses: onPause
 * dismisses the open dialogs and onResume rebuilds whichever ones the flags still mark. Each
 * credential* method shows a result dialog, and the success ones finish the activity on OK.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvirio.curator.standardDialogs.SimpleProgressDialog;

public class ProviderAddActivity extends Activity {

	/**
	 * Static, so one page view is shared by every instance of this activity; it is created in
	 * onCreate only in add mode and cleared in onDestroy.
	 */
	static WebView webView = null;

	/**
	 * Holds the provider details copied from the Intent extras; the save, terms and delete flows
	 * read it afterwards.
	 */
	ProviderListActivity.ProviderEntry mProvider = null;
	/**
	 * Null when the auth type hides the username field; the checking and save code treat null as
	 * an absent field rather than an empty one.
	 */
	EditText mProviderUsername = null;
	EditText mProviderPassword = null;

	/**
	 * True when the caller passed the editing extra; switches the form between add mode (terms
	 * dialog, page load) and edit mode (delete button, direct update).
	 */
	boolean mEditing  = false;
	/**
	 * Both flags record that a dialog should be on screen, so onResume can rebuild it after
	 * onPause has dismissed it.
	 */
	private boolean tosShown = false;
	private boolean incorrectCredentialShown = false;

	/**
	 * References to the dialogs currently shown, kept so onPause can dismiss them.
	 */
	private AlertDialog tosDialog = null;
	private AlertDialog incorrectCredentialDialog = null;

	@Override public void
	onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Reset so the first onResume after creation shows neither dialog.
		tosShown = false;
		incorrectCredentialShown = false;

		Intent callersIntent = getIntent();

		mProvider = new ProviderListActivity.ProviderEntry();

		String s;
		s = callersIntent.getStringExtra( "name" );
		// Only non-empty extras overwrite the entry, so a missing or empty extra leaves the field
		// null.
		if( s != null && s.length() > 0 ) mProvider.name = s;
		s = callersIntent.getStringExtra( "description" );
		if( s != null && s.length() > 0 ) mProvider.description = s;
		s = callersIntent.getStringExtra( "type" );
		if( s != null && s.length() > 0 ) mProvider.type = s;
		s = callersIntent.getStringExtra( "help" );
		if( s != null && s.length() > 0 ) {
			// One fixed substring in the help text is rewritten before it is stored and shown.
			s = s.replace( "devicesape", "ixvirio" );
			mProvider.help = s;
		}
		// The username hint always comes from resources, not from the Intent.
		mProvider.usernameLabel = getString( R.string.username );
		s = callersIntent.getStringExtra( "tncLabel" );
		if( s != null && s.length() > 0 ) mProvider.tncLabel = s;
		s = callersIntent.getStringExtra( "tncUrl" );
		if( s != null && s.length() > 0 ) mProvider.tncUrl = s;
		// A missing auth type defaults to 0, which shows no credential fields.
		mProvider.authType = callersIntent.getIntExtra( "authType", 0 );
		mProvider.provId = callersIntent.getIntExtra( "provId", 0 );
		mProvider.hasCredential = callersIntent.getBooleanExtra("hasCredential", false);
		mEditing = callersIntent.getBooleanExtra("editing", false);

		boolean showUsername = false;
		boolean showPassword = false;

		// Auth type 0 shows no fields, 1 only the username, 2 both, 3 only the password; any other
		// value also shows none.
		if( mProvider.authType == 0 ) {
		} else if( mProvider.authType == 1 ) {
			showUsername = true;
		} else if( mProvider.authType == 2 ) {
			showUsername = true;
			showPassword = true;
		} else if( mProvider.authType == 3 ) {
			showPassword = true;
		}

		// Window features must be requested before setContentView, which is why the icon setup is
		// split around it; the left icon is only used below Honeycomb.
		if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) )
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) requestWindowFeature( Window.FEATURE_LEFT_ICON );

		setContentView( R.layout.provider_add_with_credential );

		if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) )
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) getWindow().setFeatureDrawableResource(
					Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon );

		LinearLayout vLPA_1 = (LinearLayout)findViewById( R.id.provider_add_layout );

		TextView tv;
		tv = new TextView(this);
		tv.setText( getString( R.string.provider_name ) + " " + mProvider.name );
		vLPA_1.addView(tv);

		if( mProvider.description != null ) {
			tv = new TextView(this);
			tv.setText( getString( R.string.provider_description ) + " " + mProvider.description );
			vLPA_1.addView(tv);
		}

		if( showUsername ) {
			mProviderUsername = new EditText(this);
			if( mProvider.usernameLabel != null )
				mProviderUsername.setHint( mProvider.usernameLabel );
			else
				mProviderUsername.setHint( getString( R.string.username ) );
			mProviderUsername.setSingleLine();
			vLPA_1.addView(mProviderUsername);
		}
		if( showPassword ) {
			mProviderPassword = new EditText(this);
			mProviderPassword.setHint( getString( R.string.password ) );
			mProviderPassword.setSingleLine();
			// Masks the typed characters; the input type flags also mark the field as a password
			// and turn off suggestions.
			TransformationMethod tm = new PasswordTransformationMethod() {
			};
			mProviderPassword.setTransformationMethod( tm );
			mProviderPassword.setInputType(
					mProviderPassword.getInputType()
					| InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
			vLPA_1.addView(mProviderPassword);
		}

		Button currentButton;
		Button saveButton = new Button( this );
		Button deleteButton = null;
		// In edit mode a delete button is made as well; currentButton is then pointed at the save
		// button to set its label.
		if( mEditing ) {
			currentButton = deleteButton = new Button(this);
			currentButton.setText( getString( R.string.delete ) );
		}

		currentButton = saveButton;
		currentButton.setText( getString( R.string.save ) );

		// Only add mode loads the terms page; with no terms URL a fixed placeholder page is loaded
		// instead.
		if( ! mEditing ) {
			webView = new WebView( this );
			webView.getSettings().setJavaScriptEnabled( true );

			Display display = getWindowManager().getDefaultDisplay();
			int screenSize = display.getWidth() * display.getHeight();
			// The display area in pixels picks the zoom: 800x480 gives 384000 and keeps the
			// default, while 1280x800 gives 1024000 and selects close zoom.
			if( screenSize > 500000 ) {
				webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.CLOSE );
			}

			// Links load in the same view; returning true keeps the system from handing the URL to
			// another app.
			webView.setWebViewClient( new WebViewClient() {
				public boolean
				shouldOverrideUrlLoading( WebView webView, String url ) {
					webView.loadUrl( url );
					return( true );
				}
			} );
			if( mProvider.tncUrl != null ) {
				webView.loadUrl( mProvider.tncUrl );
			} else {
				webView.loadData("<html><body><h1>No URL</h1></body></html>", "text/html","utf-8" );
			}
		}

		saveButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				String userName = null;
				String passWord = null;

				if( mProviderUsername != null )
					if( mProviderUsername.getText() != null )
						userName = mProviderUsername.getText().toString().trim();

				if( mProviderPassword != null )
					if( mProviderPassword.getText() != null )
						passWord = mProviderPassword.getText().toString().trim();

				// A non-null dialog means a shown field was blank after trimming, and the save
				// stops there.
				incorrectCredentialDialog = showIncorrectCredentialsDialog();
				// The flag is set while the dialog is up so that onResume shows the dialog again
				// if the activity pauses.
				incorrectCredentialShown = incorrectCredentialDialog != null;
				if(incorrectCredentialDialog != null)
					return;

				final SimpleProgressDialog progress;
				// Edit mode skips the terms dialog: a worker thread dismisses the progress dialog
				// and posts credentialEditFailed back to the UI thread, because dialogs must be
				// shown there.
				if( mEditing ) {
					progress = SimpleProgressDialog.show(
							ProviderAddActivity.this, null, null, true, true, null );

					Thread t = new Thread() {
						public void run()
						{
							progress.dismiss();
							runOnUiThread( new Runnable() {
								public void run()
								{
									credentialEditFailed();
								}
							} );
						}
					};
					t.start();
				} else {
					// Set before the dialog is built so that a pause while it is up makes onResume
					// show it again.
					tosShown = true;
					tosDialog = showTosMessage();
				}
			}
		});
		// Save is added before delete, so delete appears below it.
		vLPA_1.addView( saveButton );

		if( deleteButton != null ) {
			deleteButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v)
				{
					showDeleteConfirmation();
				}
			});
			vLPA_1.addView( deleteButton );
		}

		// Help text, when present, goes last, below the buttons.
		if( mProvider.help != null ) {
			tv = new TextView( this );
			tv.setText( mProvider.help );
			vLPA_1.addView( tv );
		}
	}

	/**
	 * Reads both fields again and returns null unless a shown field is blank after trimming.
	 * Example: auth type 1 with username "  " gives username "" and password null, so the username
	 * message is chosen; auth type 2 with both blank picks the combined message. The OK button
	 * clears the flag so onResume stops rebuilding the dialog.
	 */
	private AlertDialog showIncorrectCredentialsDialog() {
		AlertDialog dialog = null;
		String userName = null;
		String passWord = null;

		if( mProviderUsername != null )
			if( mProviderUsername.getText() != null )
				userName = mProviderUsername.getText().toString().trim();

		if( mProviderPassword != null )
			if( mProviderPassword.getText() != null )
				passWord = mProviderPassword.getText().toString().trim();

		String errorMsg = null;
		if((userName != null && userName.length() == 0) || (passWord != null && passWord.length() == 0)) {
			if(userName != null && userName.length() == 0 && passWord != null && passWord.length() == 0)
				errorMsg = getString(R.string.incorrect_credential_username_password);
			else if(userName != null && userName.length() == 0)
				errorMsg = getString(R.string.incorrect_credential_username);
			else
				errorMsg = getString(R.string.incorrect_credential_password);
		} else
			return dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ProviderAddActivity.this);
		builder.setTitle(getString(R.string.incorrect_credential_title));
		builder.setMessage(errorMsg);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						incorrectCredentialShown = false;
						dialog.cancel();
					}
				});
		dialog = builder.create();
		dialog.show();

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the dialogs that onPause dismissed while their flags stayed set; on the first
		// resume both flags are false.
		if(tosShown) {
			tosDialog = showTosMessage();
		}
		if(incorrectCredentialShown) {
			incorrectCredentialDialog = showIncorrectCredentialsDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing here keeps the dialogs from outliving the window; the flags are left
		// unchanged so onResume can restore them.
		if(tosDialog != null) {
			tosDialog.dismiss();
			tosDialog = null;
		}
		if(incorrectCredentialDialog != null) {
			incorrectCredentialDialog.dismiss();
			incorrectCredentialDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView = null;
	}

	/**
	 * Failure dialogs only inform the user and leave the activity open.
	 */
	public void credentialAddFailed()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.failed_to_add_credential_to_account ) );
		ab.setTitle( getString( R.string.error ) );
		ab.setPositiveButton( getString( R.string.ok), null);
		ab.setCancelable( true );

		// show throws BadTokenException when the activity window is no longer valid, for example
		// after it has finished; the result dialog is then dropped without a crash.
		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	/**
	 * Success dialogs finish the activity when OK is pressed; cancelling them leaves it open.
	 */
	public void credentialAddSuccess()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.credential_added_successfully ) );
		ab.setTitle( getString( R.string.added ) );
		ab.setPositiveButton( getString( R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		ab.setCancelable( true );
		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	public void credentialDeleteFailed()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.failed_to_delete_credential ) );
		ab.setTitle( getString( R.string.error ) );
		ab.setPositiveButton( getString( R.string.ok), null);
		ab.setCancelable( true );

		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	public void credentialDeleteSuccess()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.credential_removed_successfully ) );
		ab.setTitle( getString( R.string.removed ) );
		ab.setPositiveButton( getString( R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		ab.setCancelable( true );
		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	public void credentialEditFailed()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.failed_to_update_credential ) );
		ab.setTitle( getString( R.string.error ) );
		ab.setPositiveButton( getString( R.string.ok), null);
		ab.setCancelable( true );
		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	public void credentialEditSuccess()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder( this );

		ab.setMessage( getString( R.string.credential_updated_successfully ) );
		ab.setTitle( getString( R.string.updated ) );
		ab.setPositiveButton( getString( R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		ab.setCancelable( true );

		try {
			AlertDialog a = ab.create();
			a.show();
		} catch( WindowManager.BadTokenException ex ) {
		}
	}

	/**
	 * Not cancelable, so the user must pick accept, decline or, when a label exists, view.
	 */
	private AlertDialog showTosMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( mProvider.tncLabel != null ? mProvider.tncLabel
				: getString( R.string.default_tc_accept ) );
		builder.setCancelable( false );
		builder.setPositiveButton( getString( R.string.accept ), new DialogInterface.OnClickListener()
		{
			public void onClick( final DialogInterface dialog, int which )
			{
				// Cleared first so a later resume does not bring back a dialog that was already
				// answered.
				tosShown = false;

				String userName = null;
				String passWord = null;

				if( mProviderUsername != null )
					if( mProviderUsername.getText() != null )
						userName = mProviderUsername.getText().toString().trim();

				if( mProviderPassword != null )
					if( mProviderPassword.getText() != null )
						passWord = mProviderPassword.getText().toString().trim();

				dialog.cancel();

				final SimpleProgressDialog progress;
				progress = SimpleProgressDialog.show(
						ProviderAddActivity.this, null, null, true, true, null );

				// The worker dismisses the progress dialog and posts credentialAddFailed to the UI
				// thread.
				Thread t = new Thread() {
					public void run()
					{
						progress.dismiss();
						runOnUiThread( new Runnable() {
							public void run()
							{
								credentialAddFailed();
							}
						} );
					}
				};
				t.start();
			}
		} );

		builder.setNeutralButton( getString( R.string.decline ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				tosShown = false;
				dialog.cancel();
			}
		} );

		// The view button opens the terms activity while tosShown stays true, so when this
		// activity pauses and resumes the dialog is rebuilt.
		if( mProvider.tncLabel != null ) {
			builder.setNegativeButton( getString( R.string.view ), new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					Intent i = new Intent();

					i.setClassName( getPackageName(), ProviderTncActivity.class.getName() );

					startActivity( i );
				}
			} );
		}

		AlertDialog tosDialog = builder.create();
		tosDialog.show();
		return tosDialog;
	}

	/**
	 * Asks before deleting; yes shows progress, then a worker posts credentialDeleteFailed to the
	 * UI thread. Always returns false.
	 */
	private boolean
	showDeleteConfirmation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( getString( R.string.network_will_be_removed_confirm ) );
		builder.setCancelable( false );
		builder.setPositiveButton( getString( R.string.yes ), new DialogInterface.OnClickListener()
		{
			public void onClick( final DialogInterface dialog, int which )
			{
				dialog.cancel();

				final SimpleProgressDialog progress;
				progress = SimpleProgressDialog.show(
						ProviderAddActivity.this, null, null, true, true, null );

				Thread t = new Thread() {
					public void run()
					{
						progress.dismiss();
						runOnUiThread( new Runnable() {
							public void run()
							{
								credentialDeleteFailed();
							}
						} );
					}
				};
				t.start();
			}
		} );

		builder.setNegativeButton( getString( R.string.no ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.cancel();
			}
		} );

		AlertDialog alert = builder.create();
		alert.show();

		return( false );
	}
}
