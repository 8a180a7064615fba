/*
 * Shows a zip-code search screen that tells on which weekdays delivery is available and what the
 * minimum charge is. Attaching shows a blocking progress dialog and starts an AsyncTask. The task
 * downloads a CSV, sending If-Modified-Since with the date saved from the last download, and
 * writes its rows into DeliveryChargeDB inside one transaction. When the task ends on the main
 * thread, it dismisses the dialog and either focuses the search field or shows an error alert.
 * Typing five or more characters looks up the zip; fewer characters, or a tap on the clear icon,
 * resets the display.
 */
package com.syvavex.delivery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.BMFConnectPreferences;
import com.syvavex.R;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeliveryFragment extends Fragment
{
  public static DeliveryFragment makeFragment()
  {
    return new DeliveryFragment();
  }
  
  private ProgressDialog _progressDialog;
  /**
   * True while results are shown; clear resets the views only when this is set.
   */
  private boolean _displayed = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  /**
   * Assigned on the loader's background thread, not at attach time; doSearch and onDetach use it
   * afterwards.
   */
  private DeliveryChargeDB _db;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    
    // The dialog cannot be cancelled, so it stays until onPostExecute calls back with a result.
    _progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.delivery_loadingcharges), true);
    _progressDialog.setCancelable(false);
    _progressDialog.setCanceledOnTouchOutside(false);
    
    load();
  }
  
  @Override
  public void onDetach()
  {
    // make sure we close any database; a load still running closes it when it ends
    if (_loader.getStatus() == AsyncTask.Status.FINISHED)
    {
      _db.close();
    }
    super.onDetach();
  }
  
  private View _rootView;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    _rootView = inflater.inflate(R.layout.delivery, container, false);
  
    EditText search = (EditText) _rootView.findViewById(R.id.delivery_search);
    search.addTextChangedListener(new TextWatcher() 
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      @Override
      public void afterTextChanged(Editable s)
      {
        // search only once at least five characters are entered
        if (s.length() < 5)
        {
          DeliveryFragment.this.clear();
        }
        else
        {
          // Example: "9021" clears, "90210" searches, and a sixth character searches again with
          // all six characters.
          doSearch(s.toString());
        }
      }
    });
    // a tap on the right-hand drawable clears the field
    search.setOnTouchListener(
        new View.OnTouchListener()
        {
          private int dw = 0;
          @Override
          public boolean onTouch(View v, MotionEvent event)
          {
            // The touch zone width is measured on the first touch and cached: both compound
            // paddings plus the width of drawable index 2, the right-hand one.
            if (dw == 0)
            {
              dw = ((TextView)v).getCompoundPaddingLeft() + ((TextView)v).getCompoundPaddingRight() 
                  + ((EditText)v).getCompoundDrawables()[2].getIntrinsicWidth();
            }
            boolean rc = false;
            // Example: in a 400-pixel field with dw of 60, a press at x of 340 or more clears the
            // field; other touches return false, so normal editing still handles them.
            if (event.getAction() == MotionEvent.ACTION_DOWN 
                && event.getX() >= v.getWidth() - dw)
            {
              ((EditText)v).setText(null);
              DeliveryFragment.this.clear();
              rc = true;
            }
            
            return rc;
          }
        }
      );

    return _rootView;
  }
  
  /**
   * A miss resets the display and shows an alert; a hit shows each day's icon and the charge with
   * a dollar prefix.
   */
  private void doSearch(String zip)
  {
    DeliveryCharge charge = _db.findDeliveryCharge(zip);
    if (charge == null)
    {
      clear();
      UIUtil.alert(this.getActivity(),
          R.string.delivery_zipnotfound_title,
          R.string.delivery_zipnotfound,
          R.string.standard_ok);
    }
    else
    {
      // sunday
      ImageView sunday = (ImageView) _rootView.findViewById(R.id.delivery_available_sunday);
      sunday.setVisibility(charge.onSunday()? View.VISIBLE : View.INVISIBLE);
      
      // monday
      ImageView monday = (ImageView) _rootView.findViewById(R.id.delivery_available_monday);
      monday.setVisibility(charge.onMonday()? View.VISIBLE : View.INVISIBLE);
      
      // tuesday
      ImageView tuesday = (ImageView) _rootView.findViewById(R.id.delivery_available_tuesday);
      tuesday.setVisibility(charge.onTuesday()? View.VISIBLE : View.INVISIBLE);

      // wednesday
      ImageView wednesday = (ImageView) _rootView.findViewById(R.id.delivery_available_wednesday);
      wednesday.setVisibility(charge.onWednesday()? View.VISIBLE : View.INVISIBLE);

      // thursday
      ImageView thursday = (ImageView) _rootView.findViewById(R.id.delivery_available_thursday);
      thursday.setVisibility(charge.onThursday()? View.VISIBLE : View.INVISIBLE);

      // friday
      ImageView friday = (ImageView) _rootView.findViewById(R.id.delivery_available_friday);
      friday.setVisibility(charge.onFriday()? View.VISIBLE : View.INVISIBLE);

      // saturday
      ImageView saturday = (ImageView) _rootView.findViewById(R.id.delivery_available_saturday);
      saturday.setVisibility(charge.onSaturday()? View.VISIBLE : View.INVISIBLE);
      
      TextView minCharge = (TextView) _rootView.findViewById(R.id.delivery_minimum_charge);
      minCharge.setText("$" + charge.getMinCharge());
      
      _displayed = true;
    }
  }
  
  private void clear()
  {
    if (_displayed)
    {
     // sunday
      ImageView sunday = (ImageView) _rootView.findViewById(R.id.delivery_available_sunday);
      sunday.setVisibility(View.INVISIBLE);
      
      // monday
      ImageView monday = (ImageView) _rootView.findViewById(R.id.delivery_available_monday);
      monday.setVisibility(View.INVISIBLE);
      
      // tuesday
      ImageView tuesday = (ImageView) _rootView.findViewById(R.id.delivery_available_tuesday);
      tuesday.setVisibility(View.INVISIBLE);

      // wednesday
      ImageView wednesday = (ImageView) _rootView.findViewById(R.id.delivery_available_wednesday);
      wednesday.setVisibility(View.INVISIBLE);

      // thursday
      ImageView thursday = (ImageView) _rootView.findViewById(R.id.delivery_available_thursday);
      thursday.setVisibility(View.INVISIBLE);

      // friday
      ImageView friday = (ImageView) _rootView.findViewById(R.id.delivery_available_friday);
      friday.setVisibility(View.INVISIBLE);

      // saturday
      ImageView saturday = (ImageView) _rootView.findViewById(R.id.delivery_available_saturday);
      saturday.setVisibility(View.INVISIBLE);

      TextView minCharge = (TextView) _rootView.findViewById(R.id.delivery_minimum_charge);
      minCharge.setText("--");
      
      _displayed = false;
    }
  }
  
  public void onDeliveryChargeCollectionReady()
  {
    _progressDialog.dismiss();
    
    Handler h = new Handler();
    // Focus and the keyboard request run 100 ms later on the main thread; by then the fragment may
    // be detached, which the null-activity check covers.
    h.postDelayed(
      new Runnable()
      {
        public void run()
        {
          if (getActivity() == null)
          {
            return;
          }
          EditText et = (EditText) _rootView.findViewById(R.id.delivery_search);
          et.requestFocus();
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
      }
      , 100);
  }
  
  /**
   * Called from onPostExecute when doInBackground returned false.
   */
  public void onDeliveryChargeCollectionError()
  {
    _progressDialog.dismiss();
    UIUtil.alert(this.getActivity(),
        R.string.delivery_loaderror_title,
        R.string.delivery_loaderror,
        R.string.standard_ok);
  }
  
  /**
   * Header value from the last full download; it is also saved to preferences so the next load can
   * send it as If-Modified-Since.
   */
  private transient String _lastModified;
  private LoadDeliverCharges _loader;
  
  /**
   * Called from onAttach; the task is kept in _loader so that onDetach can tell whether it has
   * finished.
   */
  private void load()
  {
    _loader = new LoadDeliverCharges();
    _loader.execute();
  }
  
  private class LoadDeliverCharges extends AsyncTask<Void, Void, Boolean>
  {
    @Override
    protected Boolean doInBackground(Void... params)
    {
      // Only a thrown exception sets this to false; a status other than 200 or 304 leaves the
      // stored rows as they are and still reports success.
      boolean rc = true;
      _db = new DeliveryChargeDB(getActivity());
      
      HttpURLConnection c = null;
      
      try
      {
        // Opening the database first lets a new, empty table forget the date of the last download.
        _db.getReadableDatabase();
        String lastModified = BMFConnectPreferences.getInstance().getLastDeliveryChargeDate();
        
        URL u = new URL("https://mobile.retailer.example/delivery_charge.csv");
        c = (HttpURLConnection) u.openConnection();
        c.setDoInput(true);
        c.setDoOutput(false);
        c.setRequestMethod("GET");
        // Reading may stall for up to 120 seconds and connecting for up to 20 seconds before a
        // timeout exception ends the load as a failure.
        c.setReadTimeout(120000);
        c.setConnectTimeout(20000);
        
        // With no saved date the request is unconditional, so the server has no date to compare
        // against and can send the file.
        if (!Lang.isEmpty(lastModified))
        {
          c.setRequestProperty("If-Modified-Since", lastModified);
        }
        
        int responseCode = c.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          Log.i("DELIVERY", "download new version");
          
          // Clearing first means the table ends up holding only the rows of the new file.
          _db.clear();
          _db.beginTransaction();
          
          InputStream is = c.getInputStream();
          LineNumberReader lr = new LineNumberReader(new InputStreamReader(is), 16384);
          for(;;)
          {
            String line = lr.readLine();
            if (line == null)
            {
              break; // end of the file
            }
            try
            {
              // A bad line is logged and skipped without aborting the transaction, so one
              // malformed row does not discard the rest.
              _db.addDeliveryCharge(line);
            }
            catch(Throwable t)
            {
              Log.i("DELIVERY", "Skipped: " + line);
            }
          }

          // The date is saved only after every line has been read; if reading throws, the old date
          // stays and the next load asks for the file again.
          _lastModified = c.getHeaderField("Last-Modified");
          BMFConnectPreferences.getInstance().setLastDeliveryChargeDate(_lastModified);
        }
        else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
          Log.i("DELIVERY", "already have latest");
        }
      }
      catch(Throwable t)
      {
        Log.e("DELIVERY", "download", t);
        rc = false;
      }
      finally
      {
        // Commits the inserts only while rc is still true; on the 304 path no transaction was
        // begun, so this does nothing.
        _db.endTransaction(rc);
        
        if (c != null)
        {
          try
          {
            c.disconnect();
          }
          catch(Throwable t1)
          {
          }
        }
      }
      
      return rc;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
      // Runs on the main thread, so the dialog and view calls in the callbacks are allowed here.
      // Once the fragment is detached, its window is gone and only the database is closed.
      if (getActivity() == null)
      {
        _db.close();
      }
      else if (result)
      {
        onDeliveryChargeCollectionReady();
      }
      else
      {
        onDeliveryChargeCollectionError();
      }
    }
  }
}
