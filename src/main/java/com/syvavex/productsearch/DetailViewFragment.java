/*
 * Shows one product's details (SKU, model, description, price, thumbnail and per-location stock
 * list) and hands user actions to the hosting activity through DetailViewListener. The product and
 * collection flag travel in the arguments bundle, which is read when arguments are set and again
 * in onCreate after a restore. The collection button runs SearchCollection off the UI thread. Its
 * result goes through collectionResult, which either shows an alert or passes the products to the
 * listener. The thumbnail loads asynchronously, and onLoaded makes it tappable only when a real
 * bitmap arrived.
 */
package com.syvavex.productsearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.BMFApplication;
import com.syvavex.R;
import com.syvavex.model.BMFService;
import com.syvavex.model.Product;
import com.syvavex.model.ProductLocation;
import com.syvavex.model.ProductLocations;
import com.syvavex.model.ProductResponse;
import com.syvavex.model.Products;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class DetailViewFragment extends Fragment implements UrlImageViewCallback {

	// listener
	public interface DetailViewListener {
		/**
		 * Each callback receives this fragment so the host can tell which detail view raised it.
		 */
		void onViewPhoto(DetailViewFragment view, Product product);
		void onCollection(DetailViewFragment view, Products collection);
		void onEmailCustomer(DetailViewFragment view, Product product);
	}
	
	// keys for extras bundle
	public static final String ARG_COLLECTIONITEM	= "detailview.collectionItem";
	public static final String ARG_PRODUCT			= "detailview.product";
	
	// member vars
	private boolean _collectionItem = false;
	/**
	 * Stays null when the hosting activity does not implement DetailViewListener; every click
	 * handler checks it, so taps then do nothing.
	 */
	private DetailViewListener _listener;
	
	private RelativeLayout _view;
	private BMFService _service;
	/**
	 * Set from the arguments bundle; the view methods read it directly and assume it is non-null
	 * by onCreateView.
	 */
	private Product _product;
	
	// make this fragment
	public static DetailViewFragment makeFragment(Product item, boolean collectionItem) {
		// Arguments go in a bundle rather than fields so the framework can rebuild the fragment
		// with the same product after a restore.
		DetailViewFragment detailView = new DetailViewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_COLLECTIONITEM, collectionItem);
		args.putSerializable(ARG_PRODUCT, item);	
		detailView.setArguments(args);
		return detailView;		
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Reading here fills the fields at construction time, before any lifecycle call.
		readArguments(args);
	}

	private void readArguments(Bundle args) {
		// A missing flag reads as false, so the collection button is shown by default.
		_collectionItem = args.getBoolean(ARG_COLLECTIONITEM);
		_product = (Product)args.getSerializable(ARG_PRODUCT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the framework restores, e.g. after a rotation, gets its arguments
		// without setArguments.
		if (_product == null) {
			readArguments(getArguments());
		}
		// The search service comes from the application object, so it needs the fragment attached
		// to an activity.
		_service = ((BMFApplication)getActivity().getApplication()).getService();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof DetailViewListener)
			_listener = (DetailViewListener)activity;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (RelativeLayout)inflater.inflate(R.layout.productdetails, null);
        
        // do the collection button
        if (_collectionItem) {
            // A product already shown from a collection cannot start another collection search;
            // the button is hidden but keeps its layout space.
            Button collectionBtn = (Button)_view.findViewById(R.id.btn_collection);
            collectionBtn.setVisibility(View.INVISIBLE);
            collectionBtn.setEnabled(false);
        } else {
            	Button b = (Button)_view.findViewById(R.id.btn_collection);
            	b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The collection search is keyed by the product's SKU.
						new SearchCollection().execute(_product.getSkuNumber());
					}
            	});
        }
        
	    // email button
	    Button b = (Button)_view.findViewById(R.id.btn_email);
	    b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onEmailCustomer(DetailViewFragment.this, _product);
			}
	    });
	    	
	    // show the products details
	    setProduct(_product);
        return _view;
    }
    
    /**
     * Field text comes from _product while the locations come from the parameter; the only caller
     * passes _product, so both read the same object.
     */
    private void setProduct(Product product) {
        TextView v = (TextView)_view.findViewById(R.id.inventory_sku);
        v.setText(_product.getSkuNumber());

        v = (TextView)_view.findViewById(R.id.inventory_model);
        v.setText(_product.getModelNumber());
        
        v = (TextView)_view.findViewById(R.id.inventory_desc);
        v.setText(_product.getDescription());
        
        v = (TextView)_view.findViewById(R.id.inventory_price);
        v.setText(_product.getPrice());
        
        ImageView image =(ImageView)_view.findViewById(R.id.inventory_image);
        String url = _product.getThumbnailURL();
        if (url != null) {
            Log.i("t",url);
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            // The nophoto drawable shows while loading, and this fragment receives onLoaded when
            // the load finishes.
            UrlImageViewHelper.setUrlDrawable(image,url,R.drawable.nophoto,this); 
        }
        
        ListView locList = (ListView)_view.findViewById(R.id.locations);
        locList.setAdapter(new LocationAdapter(_view.getContext(),product.getLocations()));
    }
    
    public Product getProduct() { return _product; }
    
	// product image is loaded
	@Override
	public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
		BitmapDrawable bd = (BitmapDrawable)loadedDrawable;
		// A null drawable, a missing bitmap or a zero-width bitmap all count as a failed load and
		// fall back to the placeholder.
		if (loadedDrawable == null || bd.getBitmap() == null || bd.getBitmap().getWidth() == 0) {	
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
		} else {
			// The photo viewer is only reachable after a real image has loaded.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_listener != null)
						_listener.onViewPhoto(DetailViewFragment.this, _product);
				}
			});
	    }
	}
	
	// show results of collection search
	private void collectionResult(String term, ProductResponse response) {
		// A null response means doInBackground caught an exception or the service returned
		// nothing.
		if (response == null) {
			UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_unknownerror), R.string.standard_ok);
		} else {
			// Order of checks: an error code or error text wins over the product list, then an
			// empty list gets its own message, and only a non-empty result reaches the listener.
			if (response.getErrorCode() != 0 || !Lang.isEmpty(response.getErrorDescription())) {
				String message = response.getErrorDescription();
				if (Lang.isEmpty(message)) {
					message = getString(R.string.search_unknownerror);
				}
				UIUtil.alert(getActivity(), R.string.search_title, message, R.string.standard_ok);
			} else if (response.getProducts().size() == 0) {
				UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_nocollection), R.string.standard_ok);
			} else if (_listener != null) {
				_listener.onCollection(DetailViewFragment.this, response.getProducts());
			}
		}
	}

	// search for collection async task
	private class SearchCollection extends AsyncTask<String, Void, ProductResponse> {
		private ProgressDialog _progressDialog;
		private String _term;
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and is created on the UI thread before the background
			// work starts.
			_progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.search_searchingcollection), true);
			super.onPreExecute();
		}
		
		@Override
		protected ProductResponse doInBackground(String... terms) {
			ProductResponse response = null;
			try {
				_term = terms[0];
				response = _service.searchCollectionWithProductIDString(_term);
			} catch (Throwable e) {}
			return response;
		}
			
		@Override
		protected void onPostExecute(ProductResponse response) {
			// After a rotation the fragment is detached and its dialog's window is gone.
			if (getActivity() == null) return;
			// The dialog is dismissed before any alert so the two do not stack.
			_progressDialog.dismiss();
			collectionResult(_term, response);
		}		
	}

	/**
	 * Adapts the product's locations to rows of the locations list.
	 */
	private class LocationAdapter extends BaseAdapter {
	    private ProductLocations _locations;
	    private LayoutInflater _inflater;

	    public LocationAdapter(Context c, ProductLocations locations) {
	        _locations = locations;
	        _inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() {
	        // A null location list is shown as an empty list rather than failing.
	        return _locations == null ? 0 : _locations.size();
	    }
	    public Object getItem(int position) {
	        return _locations == null ? null : _locations.get(position);
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    
        public View getView(int position, View convertView, ViewGroup parent) {
        		View v = convertView;
            // Recycled rows are reused and every field is overwritten below, so no stale text
            // remains.
            if (v == null) {
                v = _inflater.inflate(R.layout.invlocation, null);
            }
            
            ProductLocation loc = _locations.get(position);
            
            TextView name = (TextView)v.findViewById(R.id.location_name);
            // An empty or null description falls back to the location code, so each row has a
            // name.
            if (loc.getDescription() == null || loc.getDescription().length() == 0) {
            		name.setText(loc.getCode());
            } else {
            		name.setText(loc.getDescription());
            }
            
            TextView qty = (TextView)v.findViewById(R.id.location_qty);
            qty.setText(loc.getQuantity());
            
            TextView nextpo = (TextView)v.findViewById(R.id.location_nextpo);
            nextpo.setText(loc.getNextPO());
        
            return v;
        }
    } 
}
