/*
 * Runs the calculator screen as a fragment. onCreateView loads saved state through Persist and
 * builds a Logic from its History and the CalculatorDisplay. It then points the shared
 * EventListener at that Logic, so button clicks and display key events become Logic calls. Logic
 * calls back onDeleteModeChange, which shows either the clear or the backspace button. History and
 * delete mode are loaded each time the view is created and saved in onPause.
 */
package com.syvavex.calculator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class CalculatorFragment extends SherlockFragment
						  		implements Logic.Listener {

	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------
	
    private static final String LOG_TAG = "Calculator";

    // Width in pixels:
    private static final int HVGA_WIDTH_PIXELS = 320;

    //---------------------------------------------------------------------------
    // Identifiers
    //---------------------------------------------------------------------------
    
    private static final int CMD_CLEAR_HISTORY = 1;
    
	//---------------------------------------------------------------------------
    // Callbacks
    //---------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle state) {
    	super.onCreate(state);
    	// Needed so onCreateOptionsMenu adds the clear-history item.
    	setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// With a null parent, the root element's layout_* attributes are not applied.
    	_rootView = inflater.inflate(R.layout.main, null);

        // onDestroyView resets these fields, so a recreated view looks up its own new buttons.
        if (mClearButton == null) {
            mClearButton = _rootView.findViewById(R.id.clear);
            mClearButton.setOnClickListener(mListener);
            // Long clicks are registered on clear too, but EventListener acts on them only for
            // del; for clear it returns false and does not consume the long press.
            mClearButton.setOnLongClickListener(mListener);
        }

        if (mBackspaceButton == null) {
            mBackspaceButton = _rootView.findViewById(R.id.del);
            mBackspaceButton.setOnClickListener(mListener);
            mBackspaceButton.setOnLongClickListener(mListener);
        }

        // A new Persist is made for each view; load restores the saved history and delete mode,
        // and mHistory is the loaded history object.
        mPersist = new Persist(getActivity());
        mPersist.load();    // Restore previous state
        mHistory = mPersist.history;

        mDisplay = (CalculatorDisplay) _rootView.findViewById(R.id.display);

        // Listener, delete mode and line length are all set before resumeWithHistory runs at the
        // end of this method.
        mLogic = new Logic(getActivity(), mHistory, mDisplay);
        mLogic.setListener(this);
        mLogic.setDeleteMode(mPersist.getDeleteMode());
        // The line length comes from how many digits the display can show.
        mLogic.setLineLength(mDisplay.getMaxDigits());
        
        HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), mHistory, mLogic);
        // The adapter observes the history, so changes to it reach the adapter.
        mHistory.setObserver(historyAdapter);

        // The same EventListener outlives each view, so its handler is repointed at the Logic just
        // built.
        mListener.setHandler(mLogic);
        mDisplay.setOnKeyListener(mListener);

        // Attach the calculator to the buttons:
        ((ColorButton) _rootView.findViewById(R.id.del)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.clear)).attachCalculator(this);

        ((ColorButton) _rootView.findViewById(R.id.mul)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.dot)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.div)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.minus)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.plus)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.equal)).attachCalculator(this);

        ((ColorButton) _rootView.findViewById(R.id.digit1)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit2)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit3)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit4)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit5)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit6)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit7)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit8)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit9)).attachCalculator(this);
        ((ColorButton) _rootView.findViewById(R.id.digit0)).attachCalculator(this);
        
        // Called only after everything is wired, so the restored state reaches the display;
        // updateDeleteMode then matches the buttons to the restored mode.
        mLogic.resumeWithHistory();
        updateDeleteMode();
        
        return _rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the next onCreateView looks up the new view's buttons instead of keeping this
        // view's.
        mClearButton = null;
        mBackspaceButton = null;
    }

    @Override
    public void onDeleteModeChange() {
        updateDeleteMode();
    }
    
    private void updateDeleteMode() {
        // Exactly one of clear and backspace is visible, chosen by Logic's delete mode.
        if (mLogic.getDeleteMode() == Logic.DELETE_MODE_BACKSPACE) {
            // On Backspace
            mClearButton.setVisibility(View.GONE);
            mBackspaceButton.setVisibility(View.VISIBLE);
        } else {
            // On AC
            mClearButton.setVisibility(View.VISIBLE);
            mBackspaceButton.setVisibility(View.GONE);
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The item id CMD_CLEAR_HISTORY is matched in onOptionsItemSelected.
		MenuItem item = menu.add(Menu.NONE, CMD_CLEAR_HISTORY, Menu.NONE, R.string.clear_history);
		item.setIcon(R.drawable.clear_history);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CMD_CLEAR_HISTORY:
            // Empties the history; the return value still comes from super.
            mHistory.clear();
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public void onPause() {
        // updateHistory runs first, so the current state is in the history before it is saved.
        super.onPause();

        // persist the logic state so that it can be restored later
        mLogic.updateHistory();
        
        // The delete mode is copied into Persist before save writes it out.
        mPersist.setDeleteMode(mLogic.getDeleteMode());
        mPersist.save();
    }

    public Context getContext() {
    	// Returns the hosting activity, which is null while the fragment is not attached.
    	return getActivity();
    }
    
    //---------------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------------

    private View _rootView;
    
    /**
     * Rebuilt in each onCreateView and shared with the adapter and mListener.
     */
    private Logic mLogic;
    private CalculatorDisplay mDisplay;
    private Persist mPersist;
    private History mHistory;
    /**
     * Found once per view; updateDeleteMode toggles it against mBackspaceButton.
     */
    private View mClearButton;
    private View mBackspaceButton;

    /**
     * Created once with the fragment and shared by the clear and del buttons and the display's key
     * events.
     */
    EventListener mListener = new EventListener();
    
}
