/*
 * Lets the user search inventory by typed text or by scanning a barcode with an external scanner
 * app. The Enter key and the search button run a description search. The scan button starts the
 * scanner for a result, and onActivityResult turns the scanned code into a barcode search. Before
 * each search, search checks network and input. SearchInventory then shows a progress dialog,
 * hides the keyboard and calls the service off the UI thread. It then either alerts the user or
 * hands type, term and response to the hosting activity's ProductSearchListener.
 */
package com.syvavex.productsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.BMFApplication;
import com.syvavex.R;
import com.syvavex.model.BMFService;
import com.syvavex.model.BMFService.QueryType;
import com.syvavex.model.ProductResponse;
import com.syvavex.util.DeviceUtils;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;

public class ProductSearchFragment extends Fragment {
    
    /**
     * Request code that marks scanner results in onActivityResult.
     */
    private static final int REQUEST_BARCODE = 1;
    
    public interface ProductSearchListener {
        void onSearchResult(QueryType type, String term, ProductResponse response);
    }
    
    /**
     * Null when the activity does not implement ProductSearchListener; successful results are then
     * dropped.
     */
    private ProductSearchListener _listener;    
    private View _rootView;
    /**
     * Taken from the application in onCreate, so searches need the fragment attached.
     */
    private BMFService _service;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _service = ((BMFApplication)getActivity().getApplication()).getService();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProductSearchListener) {
            _listener = (ProductSearchListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.search, container, false);
        
        // hook up the clear button in the search box
        EditText term = (EditText)_rootView.findViewById(R.id.search_productid);
        term.setOnTouchListener(new View.OnTouchListener() {
            // Width of the tappable clear area at the right edge, measured once on the first touch
            // and cached.
            private int dw = 0;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // clear button
                if (dw == 0) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, the clear icon.
                    // Example: a 32px icon plus 10px right and 10px left padding gives dw 52, so
                    // on a 400px-wide field a press at x of 348 or more clears the text.
                    int i = ((EditText)v).getCompoundDrawables()[2].getIntrinsicWidth();
                    i += ((TextView)v).getCompoundPaddingRight();
                    dw = i + ((TextView)v).getCompoundPaddingLeft();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getX() >= v.getWidth() - dw) {
                        ((EditText)v).setText(null);
                        handled = true;
                    }
                }
                // Returning false for other touches leaves normal cursor placement and focus
                // handling to the EditText.
                return handled;
            }
        });
        // return pressed
        term.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter triggers a search, so one press does not search
                // twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    search(QueryType.QUERYTYPE_PRODUCTDESCRIPTION, ((EditText)v).getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        // search button
        Button search = (Button)_rootView.findViewById(R.id.search_searchproduct);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is looked up at click time so the current text is used.
                EditText term = (EditText)_rootView.findViewById(R.id.search_productid);
                search(QueryType.QUERYTYPE_PRODUCTDESCRIPTION, term.getText().toString());
            }
        });
                
        // barcode button
        Button scan = (Button)_rootView.findViewById(R.id.search_scanbarcode);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanBarcode();
            }
        });
        
        return _rootView;
    }

    private void search(QueryType type, String term) {
        // Network is checked first, so with no connection the no-network alert shows even for an
        // empty term.
        if (!DeviceUtils.isNetworkConnected(getActivity())) {
            UIUtil.alert(getActivity(), R.string.nonetwork_title, getString(R.string.nonetwork_text), R.string.standard_ok);
        } else if (Lang.isEmpty(term)) {
            UIUtil.alert(getActivity(), R.string.search_noterm_title, getString(R.string.search_noterm_text), R.string.standard_ok);
        } else {
            new SearchInventory(type).execute(term);
        }
    }

    /**
     * Launch the barcode scanner
     */
    private void scanBarcode() {
        // The installed-app check runs first; the catch below covers a scanner that disappears or
        // cannot take the intent.
        if (!DeviceUtils.hasBarcodeScanner(getActivity())) {
            showNoScannerAlert();
        } else {
            try {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");             
                intent.setPackage("com.google.zxing.client.android");
                // Asks the scanner for product-barcode mode.
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");  
                startActivityForResult(intent, REQUEST_BARCODE);
            } catch (ActivityNotFoundException e) {
                showNoScannerAlert();
            } catch (Throwable e) {
                // Any other launch failure gets a generic scanner error instead of the install
                // prompt.
                scannerAlert();
            }
        }
    }

    private void scannerAlert() {
        Dialog alert = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.seach_barcode_error_title)
            .setMessage(R.string.seach_barcode_error_text)
            .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create();
        alert.show();        
    }
    
    private void showNoScannerAlert() {
        // Offers to install the scanner; Cancel just closes the dialog.
        Dialog alert = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.seach_barcode_notinstalled_title)
            .setMessage(R.string.seach_barcode_notinstalled_text)
            .setPositiveButton(R.string.seach_barcode_notinstalled_install, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // download barcode scanner
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store page of the scanner; with no store app installed nothing opens.
                    intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) { }
                }
            }).setNegativeButton(R.string.seach_barcode_notinstalled_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BARCODE) {
            // Only a non-null result intent starts a search; a cancelled scan usually returns
            // none, and resultCode is not checked.
            if (data != null) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                // Non-QR codes drop their first character and last six characters. Example: a
                // 13-character code "0123456789012" gives substring(1, 7), that is "123456".
                if (!format.equalsIgnoreCase("QR_CODE")) {
                    contents = contents.substring(1,contents.length()-6);
                }
                search(QueryType.QUERYTYPE_BARCODE, contents);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class SearchInventory extends AsyncTask<String, Void, ProductResponse> {
        /**
         * Each search creates a fresh task, so these fields belong to one query.
         */
        private ProgressDialog _progressDialog;
        private String _term;
        private QueryType _type;
        
        public SearchInventory(QueryType type) {
            _type = type;
        }
        
        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.search_searching), true);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard so the progress dialog and any result alert are not covered.
            imm.hideSoftInputFromWindow(_rootView.getApplicationWindowToken(), 0);
            
            super.onPreExecute();
        }
        
        @Override
        protected ProductResponse doInBackground(String... terms) {
            ProductResponse response = null;
            try {
                _term = terms[0];
                response = _service.searchInventoryWithProductIDString(_term, _type);
            } catch (Throwable e) {}
            return response;
        }
            
        @Override
        protected void onPostExecute(ProductResponse response) {
            // After a rotation the fragment is detached and its dialog's window is gone.
            if (getActivity() == null) return;
            // Dismissed before any alert is shown, so the two do not stack.
            _progressDialog.dismiss();

            // Checks run in this order: null response, then error code or error text (falling back
            // to the unknown-error string when the text is empty), then an empty product list, and
            // only then the listener.
            if (response == null) {
                UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_unknownerror), R.string.standard_ok);
            } else if (response.getErrorCode() != 0 || !Lang.isEmpty(response.getErrorDescription())) {
                String message = response.getErrorDescription();
                if (Lang.isEmpty(message))
                    message = getString(R.string.search_unknownerror);
                UIUtil.alert(getActivity(), R.string.search_title, message, R.string.standard_ok);
            } else if (response.getProducts().size() == 0) {
                UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_noitems), R.string.standard_ok);
            } else if (_listener != null) {
                // The listener gets the query type as well, so it can tell barcode results from
                // description results.
                _listener.onSearchResult(_type, _term, response);
            }    
        }
    }
}
