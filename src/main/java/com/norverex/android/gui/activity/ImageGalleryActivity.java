/*
 * Shows one image file full-size in a pannable, pinch-zoomable view, above a thumbnail strip of
 * the image paths passed in the launching intent. onCreate reads the paths from the extras and
 * wires up the views, zoom buttons and gallery clicks. The first size change of the image view,
 * registered in onResume, does the initial load, because centering and fitting need measured view
 * sizes. Touch handling keeps a mode plus a matrix snapshot and anchor points, and rebuilds the
 * shown matrix from that snapshot on each move. The options menu opens a confirmation dialog that
 * saves the current image to the device gallery.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.norverex.android.R;
import com.norverex.android.android.widget.GalleryImageView;
import com.norverex.android.gui.TitleBar;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.android.gui.motion.MotionEventWrapper;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.util.Generic;
import com.norverex.core.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Allows a user to manipulate an image, such as zooming in and out.
 * 
 */
public class ImageGalleryActivity extends ActivityBase implements View.OnTouchListener, MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = ImageGalleryActivity.class.getSimpleName();

    /**
     * Thumbnail cell size in dp; onCreate converts it to pixels for the gallery cell layout and
     * for the bounds used when decoding thumbnails.
     */
    private static final int GALLERY_ITEM_HEIGHT_DP = 60;
    private static final int GALLERY_ITEM_WIDTH_DP = 80;
    
    /**
     * Key under which onSaveInstanceState stores the current path and onRestoreInstanceState reads
     * it back.
     */
    private static final String BUNDLE_CURRENT_IMAGE = "current_image";
    
    /**
     * Dialog id shared by the options menu, onCreateDialog and the dialog's own click listener,
     * which removes it.
     */
    private static final int DLG_ID_IMAGE_SAVED = 1;
    
    /**
     * onResume registers an implementation with the image view, and the first call does the
     * initial image load.
     */
    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
    
    private int mGalleryItemHeightPixels;
    private int mGalleryItemWidthPixels;
    
    private String mCurrentImagePath = null;
    /**
     * Cleared after the first size-change load, so later size changes neither reload the image nor
     * reset the zoom.
     */
    private boolean mFirstLoad = true;

    private MediaScannerConnection mMediaConnection = null;
    private String mSavedImagePath = null;
    
	private ArrayList<String> mOtherImagePaths = null;
	
	private Bitmap mMainImage = null;
	private Gallery mGallery = null;
    private GalleryImageView mImageView = null;
	private ZoomControls mZoomControl = null;
	/**
	 * matrix is the transform currently applied to the image; savedMatrix is a snapshot taken when
	 * a gesture starts, so each move rebuilds from it instead of adding to earlier moves.
	 */
	Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Becomes DRAG on first finger down, ZOOM on a second finger at more than 10 px spacing, and
     * NONE when any finger lifts.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * start is the touch-down point and is also reused by loadImage for the centering offset; mid
     * is the pinch centre; oldDist is the finger spacing when the pinch began.
     */
    PointF mid = new PointF();
    float oldDist = 1f;
	
	/**
	 * Adapter over mOtherImagePaths; both the item and its id are just the position.
	 */
	public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            ctx = c;
        }

        public int getCount() {
            return mOtherImagePaths.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
        	return position;
        }

        /**
         * Layout, border and scale type are set only when a new view is created, but the thumbnail
         * is decoded from its file on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = (ImageView) convertView;
            
            if(iv == null) {
                iv = new ImageView(ctx);
                iv.setLayoutParams(new Gallery.LayoutParams(mGalleryItemWidthPixels, mGalleryItemHeightPixels));
                iv.setBackgroundResource(R.drawable.gallery_image_border);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            iv.setImageBitmap(getThumbnail(new File(mOtherImagePaths.get(position))));
            return iv;
        }
        
        private Context ctx;
    }
	
    /**
     * Decodes the file within the thumbnail pixel bounds.
     */
    private Bitmap getThumbnail(File imageFile) {
    	return ImageFactory.getBitmapImage(imageFile, mGalleryItemWidthPixels, mGalleryItemHeightPixels);
    }
	
	 /**
     * Loads the Image
     * @param path
     */
    private void loadImage(String path) {
        
        // The old bitmap is released only after the new file has opened, so an open failure
        // returns early and leaves the previous image, path and matrix as they were.
        try {          
            InputStream imageStream = new FileInputStream(path);
            try {
            if (mMainImage != null) {
            	// Detaches the bitmap from the view before recycling it, so the view is not left
            	// holding a recycled bitmap.
            	mImageView.setImageBitmap(null);
            	mMainImage.recycle();
            }
            
            mMainImage = BitmapFactory.decodeStream(imageStream);
            mImageView.setImageBitmap(mMainImage);
            } finally {
                try {
                    imageStream.close();
                } catch (IOException ce) {
                    Log.e(TAG, "loadImage(...): Couldn't close image stream..", ce);
                }
            }
        } catch (IOException ie) {
            Log.e(TAG, "loadImage(...): Couldn't load image..", ie);
            return;
        }
        
        // The path is stored only after a successful load, so saving the image and instance state
        // both refer to what is shown.
        mCurrentImagePath = path;
        
        matrix = new Matrix();
        savedMatrix = new Matrix();
        Drawable d = mImageView.getDrawable(); 
        if (d != null) {
        	// Integer offset that centres the image; for a 480 px wide view and an 800 px wide
        	// image, start.x = 240 - 400 = -160.
        	start.x = (mImageView.getMeasuredWidth()/2)-(d.getIntrinsicWidth()/2);
        	start.y = (mImageView.getMeasuredHeight()/2)-(d.getIntrinsicHeight()/2);
        	matrix.postTranslate(start.x, start.y);
        	
        	// Fit scale is the smaller of the width and height ratios, used only when the image is
        	// larger than the view, so images are never enlarged; for a 480x800 view and a
        	// 960x1200 image the ratios are 0.5 and 0.667, so the scale is 0.5, applied about the
        	// view centre.
        	float scale = 1.0f;
        	if (mImageView.getMeasuredWidth() < d.getIntrinsicWidth())
        		scale = (float)mImageView.getMeasuredWidth()/(float)d.getIntrinsicWidth();
        	
        	if (mImageView.getMeasuredHeight() < d.getIntrinsicHeight()) {
        		float scaleh = (float)mImageView.getMeasuredHeight()/(float)d.getIntrinsicHeight();
        		if (scaleh < scale)
        			scale = scaleh;
        	}
        	
        	if (scale != 1.0f)
        		matrix.postScale(scale, scale, mImageView.getMeasuredWidth()/2, mImageView.getMeasuredHeight()/2);
        	
            mImageView.setImageMatrix(matrix);
        }
    }
    
    /** Determine the space between the first two fingers */
    private float spacing(MotionEventWrapper event) {
       // Straight-line distance between pointers 0 and 1.
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEventWrapper event) {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);
    }
	
	@Override
	public int getNorverexActivityAccessFlags() {
		return 4;
	}
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        mGalleryItemWidthPixels = GuiUtility.getPixelFromDip(getResources(), GALLERY_ITEM_WIDTH_DP);
        mGalleryItemHeightPixels = GuiUtility.getPixelFromDip(getResources(), GALLERY_ITEM_HEIGHT_DP);
        
        // IMAGE_FILEPATH names the image to show; IMAGE_FILEPATHS is an optional list for the
        // thumbnail strip.
        Bundle extra = getIntent().getExtras();
        mCurrentImagePath = extra.getString("IMAGE_FILEPATH");
        mOtherImagePaths = (ArrayList<String>)extra.getSerializable("IMAGE_FILEPATHS");
        
        boolean includesMime = extra.getBoolean("IMAGE_FILEPATH_INCLUDES_MIME");
        
        if(includesMime) {
            int startIndex = mCurrentImagePath.indexOf(':');
            mCurrentImagePath = mCurrentImagePath.substring(startIndex + 3, mCurrentImagePath.length());
        }
        
		// Without a list, the strip shows only the current image.
		if (mOtherImagePaths == null) {
			mOtherImagePaths = new ArrayList<String>();
            mOtherImagePaths.add(mCurrentImagePath);
		}

        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.image_gallery, null);

        mImageView = (GalleryImageView) v.findViewById(R.id.imageCurrent);
        mImageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mImageView.setOnTouchListener(this);
        
        mZoomControl = (ZoomControls)v.findViewById(R.id.zoomControls);
        mZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap scales by 15% about the view centre; 1.15 and 0.85 are not inverses, so
				// zooming in and then out leaves a factor of 0.9775.
				matrix.postScale(1.15f, 1.15f, mImageView.getWidth()/2, mImageView.getHeight()/2);
				mImageView.setImageMatrix(matrix);
			}
		});
        mZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				matrix.postScale(0.85f, 0.85f, mImageView.getWidth()/2, mImageView.getHeight()/2);
				mImageView.setImageMatrix(matrix);
			}
		});
        
        // Buttons are hidden when pinch zoom is available.
        if (Generic.supportsMultitouch(getApplicationContext()))
          	mZoomControl.setVisibility(View.GONE);
        
        mGallery = (Gallery)v.findViewById(R.id.gallery);
        mGallery.setAdapter(new ImageAdapter(this));
        
        mGallery.setUnselectedAlpha(0.3f);
        mGallery.setAnimationDuration(0);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                loadImage(mOtherImagePaths.get(position));
            }
        });

        // The custom title must be requested before setContentView, and its layout can only be set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(v);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        TitleBar tb = (TitleBar) findViewById(R.id.title_bar);
        if (tb != null) {
        	tb.setText(R.string.photo_gallery);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog retval;
    	switch(id) {
    		case DLG_ID_IMAGE_SAVED:
    		    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the dialog and then saves the current path to the gallery; the
                        // alert gets no negative listener.
                        mUiHandler.removeActivityDialog(DLG_ID_IMAGE_SAVED);
                        Generic.saveImageToGallery(ImageGalleryActivity.this, mCurrentImagePath, false);
                    }
                };
                retval = DialogFactory.createAlert(ImageGalleryActivity.this, R.string.save_image, R.string.save_image_in_gallery, l, null);
                break;
    		default:
    			retval = super.onCreateDialog(id);
    			break;
    	}
    	
    	return retval;
    }
    
    public boolean onTouch(View v, MotionEvent event) {
        MotionEventWrapper eventWrapper = MotionEventWrapper.wrap(event);

       // Handle touch events here...
       switch (eventWrapper.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
             savedMatrix.set(matrix);
             start.set(eventWrapper.getX(), eventWrapper.getY());
             Log.d(TAG, "mode=DRAG" );
             mode = DRAG;
             break;
          case MotionEvent.ACTION_POINTER_DOWN:
             oldDist = spacing(eventWrapper);
             Log.d(TAG, "oldDist=" + oldDist);
             // Spacing of 10 px or less is ignored, which avoids huge scales from a near-zero
             // divisor later.
             if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, eventWrapper);
                mode = ZOOM;
                Log.d(TAG, "mode=ZOOM" );
             }
             break;
          // Lifting any finger ends the gesture; the remaining finger cannot drag until a new
          // ACTION_DOWN.
          case MotionEvent.ACTION_UP: // Single finger up
          case MotionEvent.ACTION_POINTER_UP:
             mode = NONE;
             Log.d(TAG, "mode=NONE" );
             break;
          case MotionEvent.ACTION_MOVE:
             if (mode == DRAG) {
                // Rebuilding from the snapshot makes the translation equal the total movement
                // since touch-down.
                matrix.set(savedMatrix);
                matrix.postTranslate(eventWrapper.getX() - start.x, eventWrapper.getY() - start.y); // create the transformation in the matrix of points
             }
             else if (mode == ZOOM) {
                // pinch zooming
                float newDist = spacing(eventWrapper);
                Log.d(TAG, "newDist=" + newDist);
                if (newDist > 10f) {
                   matrix.set(savedMatrix);
                   // Scale is relative to the spacing at pinch start; fingers moving from 100 px
                   // to 150 px apart give 1.5.
                   float scale = newDist / oldDist;
                   matrix.postScale(scale, scale, mid.x, mid.y); // create the transformation in the matrix of points
                }
             }
             break;
       }

       // Applied after every event, including events that changed nothing.
       mImageView.setImageMatrix(matrix); // display the transformation on screen

         // Returning true keeps the move and up events of this gesture coming to this listener.
         return true; // indicate event was handled
      }

    /**
     * Requests a scan of the saved path as a JPEG.
     */
    public void onMediaScannerConnected() {
    	Log.d(TAG, "Telling MediaScanner to scan '" + mSavedImagePath + "'");
        mMediaConnection.scanFile(mSavedImagePath, "image/jpeg");
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    
        // Any menu item opens the save confirmation.
        showDialog(DLG_ID_IMAGE_SAVED);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown and gets the save item only while external
        // storage is writable.
        menu.clear();

        // We need external storage to be able to write a downloaded image
        File sd = Environment.getExternalStorageDirectory();
        if (sd.canWrite()) {
            MenuInflater inflater = getMenuInflater();
            if(inflater==null) return false;
            inflater.inflate(R.menu.menu_image_view, menu);
        }
        
        return true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        // The restored path is what the first-load callback uses, since onResume runs after this.
        mCurrentImagePath = savedInstanceState.getString(BUNDLE_CURRENT_IMAGE);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // A new listener is added on each resume; mFirstLoad makes only the first call do any
        // work.
        mImageView.addSizeChangedListener(new SizeChangedListener() {
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (mFirstLoad)
                {
                    int selectedIndex = 0;

                    for (int i = 0; i < mOtherImagePaths.size(); i++)
                    {
                        // Case-insensitive match; if nothing matches, the first thumbnail is
                        // selected.
                        if (mCurrentImagePath.equalsIgnoreCase(mOtherImagePaths.get(i)))
                        {
                            selectedIndex = i;
                            break;
                        }
                    }

                    loadImage(mCurrentImagePath);
                    
                    mGallery.setSelection(selectedIndex);

                    mFirstLoad = false;
                }
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_CURRENT_IMAGE, mCurrentImagePath);
    }

    public void onScanCompleted(String arg0, Uri arg1) {
    	// Ends the scanner connection once the scan has finished.
    	Log.d(TAG, "Disconnecting from MediaScanner.");
        mMediaConnection.disconnect();
    }
}
