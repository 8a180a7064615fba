/*
 * Builds the sidebar menu and reports which of its seven rows was tapped to the host activity.
 * onCreateView inflates the menu layout and gives each row a click handler that passes one
 * SidebarItem constant to the stored SidebarMenuListener. That listener is captured in onAttach,
 * and only when the activity implements the interface. The handlers read the listener when a click
 * happens, not when they are created, so they use whatever onAttach last stored.
 */
package com.syvavex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SidebarMenuFragment extends Fragment {

	//------------------------------------------------------
	// Types
	//------------------------------------------------------
	
	public interface SidebarMenuListener {
		/**
		 * Called once per click, with the constant that belongs to the tapped row.
		 */
		void onSidebarMenuItemSelected(SidebarItem item);
	}
	
	/**
	 * Each constant is sent by exactly one row's click handler in onCreateView; for example,
	 * tapping menuitem_nps sends ITEM_NPS.
	 */
	public static enum SidebarItem {
		ITEM_PRODUCTSEARCH,
		ITEM_CALCULATOR,
		ITEM_CALENDAR,
		ITEM_DELIVERY,
		ITEM_DISPATCH,
		ITEM_NPS,
		ITEM_LOGIN
	}

	//------------------------------------------------------
	// Callbacks
	//------------------------------------------------------
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.menu, container, false);
        
        // Reused for each row lookup; the anonymous handlers ignore it because their own parameter
        // of the same name shadows it.
        View v;
        
        v = rootView.findViewById(R.id.menuitem_productsearch);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads _listener at click time, so the handler sees the host that onAttach
				// stored.
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_PRODUCTSEARCH);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_calculator);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_CALCULATOR);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_calendar);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_CALENDAR);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_delivery);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_DELIVERY);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_dispatch);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_DISPATCH);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_nps);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_NPS);
			}
		});
        
        v = rootView.findViewById(R.id.menuitem_login);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.onSidebarMenuItemSelected(SidebarItem.ITEM_LOGIN);
			}
		});
        
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	// The listener is stored only when the host implements the interface; otherwise _listener
    	// keeps whatever value it already had.
    	if (activity instanceof SidebarMenuListener) {
    		_listener = (SidebarMenuListener)activity;
    	}
    }
    
    //------------------------------------------------------
    // Data members
    //------------------------------------------------------
    
    private SidebarMenuListener _listener;
}
