/*
 * Hosts SignInFragment and turns its outcome into this activity's result. Success sets RESULT_OK
 * and finishes. An abort, the back key and the action bar home arrow all go through
 * onSigninAborted, which sets RESULT_CANCELED and finishes. The caller therefore always gets one
 * of these two results.
 */
package com.syvavex;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class SignInActivity extends SherlockFragmentActivity 
							implements SignInFragment.SignInListener {

	//---------------------------------------------------------------
	// Callbacks
	//---------------------------------------------------------------
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.signin_activity);
		
		setTitle(R.string.signin_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace swaps out any fragment already in content_frame instead of stacking a second one
		// on top.
		fragmentTransaction.replace(R.id.content_frame, new SignInFragment());
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		// super is not called; back is routed through onSigninAborted so the activity finishes
		// with RESULT_CANCELED.
		onSigninAborted();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		// This is the up arrow enabled in onCreate, handled the same way as the back key.
		if (item.getItemId() == android.R.id.home) {
			onSigninAborted();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	//---------------------------------------------------------------
	// SignInListener interface
	//---------------------------------------------------------------
	
	@Override
	public void onSigninSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onSigninAborted() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
