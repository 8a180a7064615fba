/*
 * Shows a sign-in form and checks the entered credentials against the application's service.
 * onCreateView fills the username and password from BMFConnectPreferences, and
 * onPrepareOptionsMenu adds a "Done" action with id 1. Tapping Done runs requestSignin, which
 * checks in turn for a network, a username and a non-blank password. It then starts a SignIn
 * AsyncTask. That task shows a progress dialog, authenticates in the background and hands the
 * response to signinResult on the UI thread. On error code 0 the credentials are saved and the
 * host SignInListener is told; any other outcome shows an alert dialog. _rootView, set in
 * onCreateView, is where requestSignin reads the fields.
 */
package com.syvavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvavex.model.AuthResponse;
import com.syvavex.util.DeviceUtils;
import com.syvavex.util.Lang;

public class SignInFragment extends SherlockFragment {

	//--------------------------------------------------------------------------------
	// Types
	//--------------------------------------------------------------------------------
	
	public interface SignInListener {
		/**
		 * Called only after authentication returns error code 0 and the credentials have been
		 * saved.
		 */
		void onSigninSuccess();
		void onSigninAborted();
	}
	
	//--------------------------------------------------------------------------------
	// Callbacks
	//--------------------------------------------------------------------------------
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Stored only when the host implements the interface; SignInActivity does.
		if (activity instanceof SignInListener) {
			_listener = (SignInListener)activity;
		}
	}

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_* attributes in the XML are not applied.
        _rootView = inflater.inflate(R.layout.signin, null);
        
        BMFConnectPreferences prefs = BMFConnectPreferences.getInstance();

        EditText field = (EditText)_rootView.findViewById(R.id.signin_username);
        // Prefilled from stored values, so a returning user can tap Done right away.
        field.setText(prefs.getUsername());
        
        field = (EditText)_rootView.findViewById(R.id.signin_password);
        field.setText(prefs.getPassword());
        
        return _rootView;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
		// onPrepareOptionsMenu runs each time the menu is prepared; the lookup by id 1 stops a
		// second "Done" item from being added.
		if (menu.findItem(1) == null) {
			MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Done");
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	
		// Id 1 is the "Done" item added in onPrepareOptionsMenu.
		if(item.getItemId() == 1) {
			requestSignin();
			result = true;
    	} else {
    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
	}
    
    //--------------------------------------------------------------------------------
    // Private stuff
    //--------------------------------------------------------------------------------
    
    private void requestSignin() {
    	// The do/while(false) lets each failed check break to the end, so only the first failing
    	// check shows an alert and no task is started.
    	do {
    		if (!DeviceUtils.isNetworkConnected(getActivity())) {
	    		alert(R.string.nonetwork_title,
	    			  getString(R.string.nonetwork_text),
	    			  R.string.standard_ok);
	    		break;
	    	}
    		
    		EditText field = (EditText)_rootView.findViewById(R.id.signin_username);
    		// The username is trimmed both for the check and for sending; " bob " is sent as
    		// "bob".
    		String un = field.getText().toString().trim();
    		
    		if (Lang.isEmpty(un)) {
    			alert(R.string.signin_nousername_title,
   	    			  getString(R.string.signin_nousername_text),
   	    			  R.string.standard_ok);
    			break;
    		}
    		
    		field = (EditText)_rootView.findViewById(R.id.signin_password);
    		// The password is sent exactly as typed; only the blank check trims it, so "   " is
    		// rejected but " pw " keeps its spaces.
    		String pw = field.getText().toString();

    		if (Lang.isEmpty(pw.trim())) {
    			alert(R.string.signin_nopassword_title,
   	    			  getString(R.string.signin_nopassword_text),
   	    			  R.string.standard_ok);
    			break;
    		}
    		
    		// A new task is created for every attempt because an AsyncTask instance can be
    		// executed only once.
    		SignIn signin = new SignIn(un, pw);
    		signin.execute();
    		
    	} while (false);
    }

    private void alert(int titleId, String message, int ackId) {
    	// Resolves the title resource, then delegates to the String overload.
    	alert(getString(titleId), message, ackId);
    }
    
    private void alert(String title, String message, int ackId) {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(ackId, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The only button just closes the dialog; the form stays as it was.
					dialog.dismiss();
				}
				
			})
			.create();
		
		alert.show();
    }

    private void signinResult(AuthResponse resp, String un, String pw) {
    	// resp is null when the service call threw (the exception was logged in doInBackground) or
    	// returned null.
    	if (resp == null) {
			alert(R.string.signin_error_title,
		    	  getString(R.string.signing_error_text),
		    	  R.string.standard_ok);
    	} else {
    		try {
	    		// Code 0 means success; 101 and every other code share one failure alert that
	    		// shows the server's error description.
	    		switch (resp.getErrorCode()) {
	    		case 0:
	    			{
		    			BMFConnectPreferences prefs = BMFConnectPreferences.getInstance();
		    			
		    			// Credentials are saved only on success, so a failed attempt leaves the
		    			// stored values unchanged.
		    			prefs.setUsername(un);
		    			prefs.setPassword(pw);
		        		
		    			_listener.onSigninSuccess();
	    			}
	        		break;
	    		case 101:
	    		default:
	    			alert(R.string.signin_failed_title,
	    				  resp.getErrorDescription(),
	    				  R.string.standard_ok);
	    			break;
	    		}
    		} catch (Throwable t) {
    			// Catches anything thrown while handling the response, including from the listener
    			// callback, and falls back to the generic error alert.
    			Log.e("BMFConnect", "signin", t);
    			
    			// If something goes unexpectedly wrong, we give a generic message.
    			alert(R.string.signin_error_title,
    				  getString(R.string.signing_error_text),
    				  R.string.standard_ok);
    		}
    	}
    }
    
    /**
     * The AsyncTask String parameters are unused; the credentials come in through the constructor
     * and execute() is called with no arguments.
     */
    private class SignIn extends AsyncTask<String, Void, AuthResponse> {
    	
    	public SignIn(String un, String pw) {
    		_un = un;
    		_pw = pw;
    	}
    	
    	@Override
    	protected void onPreExecute() {
            // An indeterminate dialog with no title, shown on the UI thread before the background
            // call starts.
            _progressDialog = ProgressDialog.show(SignInFragment.this.getActivity(),
            					   			   	 null,
            					   			   	 SignInFragment.this.getText(R.string.signin_verify), 
            					   			   	 true);
            super.onPreExecute();
    	}

		@Override
		protected AuthResponse doInBackground(String... params) {
			// Stays null if the call throws, which signinResult reports as the generic error.
			AuthResponse resp = null;
			
			try {
				resp = ((BMFApplication)SignInFragment.this.getActivity()
														   .getApplication()).getService()
														   .authenticateWithResponse(_un, _pw);
			} catch (Throwable t) {
				Log.e("BMFConnect", "SignInVerify", t);
			}
			
			return resp;
		}

		@Override
		protected void onPostExecute(AuthResponse result) {
			// Dismissed first, so any alert from signinResult is not left under the progress
			// dialog.
			_progressDialog.dismiss();
			// Runs on the UI thread and passes the same credentials that were sent, so exactly
			// those are saved on success.
			SignInFragment.this.signinResult(result, _un, _pw);
		}
    	
		private String _un;
		private String _pw;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog _progressDialog;
    }
    
	/**
	 * Null until the fragment is attached to a host that implements SignInListener.
	 */
	private SignInListener _listener;
    /**
     * Set in onCreateView; requestSignin reads the current field values from it.
     */
    private View _rootView;
}
