/*
 * Shows a product's full-size image with its SKU, model, description and price, using the product
 * passed in the arguments bundle. The image loads asynchronously, with a placeholder while
 * loading. The placeholder stays when the URL is blank or the load yields no usable bitmap.
 */
package com.syvavex.productsearch;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.R;
import com.syvavex.model.Product;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class PhotoViewFragment extends Fragment implements UrlImageViewCallback {
    
    public static final String ARG_PRODUCT = "photoView.product";
    
    /**
     * Read in setArguments and, after a restore, in onCreate; onCreateView assumes it is set.
     */
    private Product _product;

    public static PhotoViewFragment makeFragment(Product product) {
        PhotoViewFragment f = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRODUCT,product);
        f.setArguments(args);
        return f;     
    }
    
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        _product = (Product)args.getSerializable(ARG_PRODUCT);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the framework restores, e.g. after a rotation, gets its arguments
        // without setArguments.
        if (_product == null) {
            _product = (Product)getArguments().getSerializable(ARG_PRODUCT);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popupphoto, container, false);
        ImageView image =(ImageView)rootView.findViewById(R.id.image);
        String url = _product.getImageURL();
        // A null or whitespace-only URL skips loading entirely and shows the placeholder.
        if (url != null && url.trim().length() != 0) {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            Log.i("LargePhoto","url=" + url);
            UrlImageViewHelper.setUrlDrawable(image,url,R.drawable.nophoto,this);
        } else {
            // Only the no-image path fades in; the loaded path relies on the image helper to set
            // the drawable.
            image.setAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));            
        }
        
        TextView v = (TextView)rootView.findViewById(R.id.inventory_sku);
        v.setText(_product.getSkuNumber());

        v = (TextView)rootView.findViewById(R.id.inventory_model);
        v.setText(_product.getModelNumber());
        
        v = (TextView)rootView.findViewById(R.id.inventory_desc);
        v.setText(_product.getDescription());
        
        v = (TextView)rootView.findViewById(R.id.inventory_price);
        v.setText(_product.getPrice());
        
        return rootView;
    }
    
    @Override
    public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
        // Casting a null drawable is allowed, so the null test on the next line is reached before
        // any bitmap access.
        BitmapDrawable bd = (BitmapDrawable)loadedDrawable;
        // A null drawable, a missing bitmap or a zero-width bitmap count as a failed load and
        // restore the placeholder; a good image needs no further work here.
        if (loadedDrawable == null || bd.getBitmap() == null || bd.getBitmap().getWidth() == 0) { 
            Log.i("LargePhoto","not loaded");
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));            
        } else {
            Log.i("LargePhoto","loaded");
        }            
    }
}
