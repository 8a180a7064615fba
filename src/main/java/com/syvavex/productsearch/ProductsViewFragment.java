/*
 * Shows a list of products passed in as fragment arguments and tells the host activity which
 * product was tapped. makeFragment packs the view mode, the products and an optional term into a
 * Bundle, and both setArguments and onCreate unpack it into fields. onCreateView binds the list to
 * an inner adapter whose rows carry their Product as tag and send clicks to onClick. A product
 * with no locations first triggers a background lookup by SKU (ProductDetails), whose result
 * reaches the listener through detailResult; other products go to the listener at once. Thumbnail
 * loads report to onLoaded, which swaps in a placeholder when the image is empty.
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
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.BMFApplication;
import com.syvavex.R;
import com.syvavex.model.BMFService;
import com.syvavex.model.Product;
import com.syvavex.model.ProductResponse;
import com.syvavex.model.Products;
import com.syvavex.util.DeviceUtils;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class ProductsViewFragment extends Fragment implements View.OnClickListener, UrlImageViewCallback {
	/**
	 * Set only in onAttach, and only when the activity implements ProductsViewListener; otherwise
	 * it stays null.
	 */
	private ProductsViewListener	_listener;
	/**
	 * Falls back to MODE_INVENTORY when the arguments carry no mode.
	 */
	private ViewMode				_mode;
	private Products				_items;
	private BMFService				_service;
	private RelativeLayout			_view;
	private String					_term;
	
	/**
	 * Constants are stored by name and restored with valueOf, so renaming one breaks arguments
	 * saved under the old name.
	 */
	public static enum ViewMode { MODE_INVENTORY, MODE_COLLECTION };

	/**
	 * Bundle keys shared by makeFragment and readArguments.
	 */
	public final static String ARG_VIEWMODE	= "productsView.viewMode";
	public final static String ARG_ITEMS	= "productsView.items";
	public final static String ARG_TERM		= "productsView.term";

	/**
	 * Create a new instance of ProductsViewFragment for the given mode, items and search term.
	 */
	public static ProductsViewFragment makeFragment(ViewMode mode, Products items, String term) {
		ProductsViewFragment itemsView = new ProductsViewFragment();

		// Supply the inputs as arguments.
		Bundle args = new Bundle();
		// Stored as its name string; mode must not be null here.
		args.putString(ARG_VIEWMODE, mode.toString());
		// Stored as Serializable so the list survives the fragment being recreated from its
		// arguments.
		args.putSerializable(ARG_ITEMS, items);
		// A null or empty term is left out, so readArguments later reads null for it.
		if (!Lang.isEmpty(term)) {
			args.putString(ARG_TERM, term);
		}
		// Runs the overridden setArguments below, which also fills the fields at once.
		itemsView.setArguments(args);

		return itemsView;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Filling fields here lets getViewMode answer before onCreate runs.
		readArguments(args);
	}

	private void readArguments(Bundle args) {
		String viewMode = args.getString(ARG_VIEWMODE);
		// An unknown name makes valueOf throw IllegalArgumentException.
		_mode = viewMode == null ? ViewMode.MODE_INVENTORY : ViewMode.valueOf(viewMode);
		_items = (Products) args.getSerializable(ARG_ITEMS);
		_term = args.getString(ARG_TERM);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the framework restores, e.g. after a rotation, gets its arguments
		// without setArguments.
		if (_items == null) {
			readArguments(getArguments());
		}

		// Needs an attached activity; ProductDetails uses this service for its lookup.
		_service = ((BMFApplication) getActivity().getApplication()).getService();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ProductsViewListener) {
			_listener = (ProductsViewListener) activity;
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the framework adds the returned view to the container itself.
		_view = (RelativeLayout) inflater.inflate(R.layout.productsview, null);

		ListView list = (ListView) _view.findViewById(R.id.inventoryitems);
		// The adapter shows the fragment's product list, and _view's context is reused later for
		// placeholder drawables.
		list.setAdapter(new ProductAddaptor(_view.getContext(), _items));
		list.scrollTo(0, 0);
		return _view;
	}
	
	public ViewMode getViewMode() {
		return _mode;
	}
	
	@Override
	public void onClick(View v) {
		// Offline, only an alert is shown; no lookup runs and the listener is not called.
		if (!DeviceUtils.isNetworkConnected(getActivity())) {
			// Alert no network
			UIUtil.alert(getActivity(), R.string.nonetwork_title, getString(R.string.nonetwork_text), R.string.standard_ok);
		}
		else {
			// The mode travels with the click so the listener knows which list the product came
			// from.
			boolean collectionItem = getViewMode() == ViewMode.MODE_COLLECTION;
			// Every row gets its Product as tag in getView.
			Product item = (Product) v.getTag();
			// Null or empty locations mean details are missing; the listener will then get the
			// first product of the SKU lookup, not this row's object.
			if (item.getLocations() == null || item.getLocations().size() <= 0) {
				// Getting item details
				new ProductDetails().execute(item.getSkuNumber(), collectionItem);
			}
			else {
				_listener.onItemClicked(this, item, collectionItem);
			}
		}
	}	
	
	/**
	 * Callback from UrlImageViewHelper. A null drawable, one without a bitmap, or a bitmap of
	 * width zero is replaced by the nophoto image with a fade-in.
	 */
	@Override
	public void onLoaded(ImageView imageView, Drawable loadedDrawable,
			String url, boolean loadedFromCache) {
		// If no image use default!
		BitmapDrawable bitmap = (BitmapDrawable) loadedDrawable;
		if(bitmap == null || bitmap.getBitmap() == null) {
			imageView.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in));
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
		}
		else {
			// A zero-width bitmap counts as no image; any other bitmap is left as the helper set
			// it.
			if (bitmap.getBitmap().getWidth() == 0) {
				imageView.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in));
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
			}
		}
	}

	// Implements product line adapter
	private class ProductAddaptor extends BaseAdapter {
		private LayoutInflater	_inflater;
		private List<Product>	_items;

		/**
		 * Keeps the same list object the fragment holds.
		 */
		public ProductAddaptor(Context context, List<Product> items) {
			_items = items;
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return _items.size();
		}

		@Override
		public Object getItem(int pos) {
			return _items.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Rows are recycled, so the tag, texts, image and click listener below are all
			// rewritten each time to avoid showing the previous product's data.
			if (view == null) view = _inflater.inflate(R.layout.productcell, null);

			Product item = _items.get(position);

			view.setTag(item);

			TextView sku = (TextView) view.findViewById(R.id.inventory_sku);
			sku.setText(item.getSkuNumber());
			
			TextView model = (TextView) view.findViewById(R.id.inventory_model);
			model.setText(item.getModelNumber());

			TextView desc = (TextView) view.findViewById(R.id.inventory_desc);
			desc.setText(item.getDescription());

			TextView price = (TextView) view.findViewById(R.id.inventory_price);
			price.setText(item.getPrice());

			TextView netAvail = (TextView) view.findViewById(R.id.inventory_netavail);
			netAvail.setText(item.getQuantity());

			ImageView img = (ImageView) view.findViewById(R.id.inventory_image);
			String imageURL = item.getThumbnailURL();
			// The image view is checked because the row layout may not contain it.
			if(img != null && imageURL != null && imageURL.length() > 0) {
				if (!imageURL.startsWith("http"))
					imageURL = "https://" + imageURL;
				
				// nophoto shows while loading, and the fragment's onLoaded handles the result.
				UrlImageViewHelper.setUrlDrawable(img, imageURL, R.drawable.nophoto, ProductsViewFragment.this);
			}
			else if (img != null) {
				Log.w("ProductsView", "No Product thumbnail URL for " + item.getSkuNumber());
				// Resets the image so a recycled row does not keep another product's thumbnail.
				img.setImageDrawable(_view.getContext().getResources().getDrawable(R.drawable.nophoto));
			}
			
			view.setOnClickListener(ProductsViewFragment.this);
			
			return view;
		}
	}

	// 
	// Search for details
	// Get the product details from the server
	// 
	private class ProductDetails extends AsyncTask<Object, Void, ProductResponse>
	{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog	_progressDialog;
		/**
		 * Holds the SKU passed as the first task parameter.
		 */
		private String			_term;
		private Boolean			_collectionItem;

		@Override
		protected void onPreExecute() {
			// Indeterminate and untitled, shown on the UI thread before the background work
			// starts.
			_progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.search_gettingdetails), true);
			super.onPreExecute();
		}

		@Override
		protected ProductResponse doInBackground(Object... params) {
			ProductResponse response = null;
			try {
				// Parameter order must match the execute call in onClick: SKU string, then
				// Boolean.
				_term = (String) params[0];
				_collectionItem = (Boolean)params[1];
				// Any Throwable leaves response null, which detailResult reports as an unknown
				// error.
				response = _service.searchInventoryWithProductIDString(_term, BMFService.QueryType.QUERYTYPE_PRODUCTID);
			}
			catch (Throwable t) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(ProductResponse response) {
			// After a rotation the fragment is detached and its dialog's window is gone.
			if (getActivity() == null) return;
			_progressDialog.dismiss();
			// Fields written in doInBackground are read here on the UI thread after it finishes.
			detailResult(_term, _collectionItem, response);
		}
	}
	

	private void detailResult(String searchTerm, boolean collectionItem, ProductResponse response) {
		if (response == null) {
			// No response
			UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_unknownerror), R.string.standard_ok);
		}
		else if (response.getErrorCode() != 0 || !Lang.isEmpty(response.getErrorDescription())) {
			// Failure
			String message = response.getErrorDescription();
			// A non-zero error code with no description still gets the generic unknown-error
			// message.
			if (Lang.isEmpty(message))
				message = getString(R.string.search_unknownerror);
			UIUtil.alert(getActivity(), R.string.search_title, message, R.string.standard_ok);
		}
		else {
			if (response.getProducts().size() == 0) {
				// Empty result is shown to the user as "no products in collection"
				UIUtil.alert(getActivity(), R.string.search_title, getString(R.string.search_nocollection), R.string.standard_ok);
			}
			else {
				if (_listener != null) {
					// Only the first product is passed on; with three results the listener
					// receives index 0.
					_listener.onItemClicked(this, response.getProducts().get(0), collectionItem);
				}
			}
		}
	}

	
	/**
	 * Implemented by the host activity to receive the chosen product.
	 */
	public static interface ProductsViewListener {
		void onItemClicked(ProductsViewFragment view, Product product, boolean collectionItem);
	}
}
