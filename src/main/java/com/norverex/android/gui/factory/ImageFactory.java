/*
 * Maps contact and presence data to drawable resource ids, and decodes image files or byte arrays
 * into Bitmaps scaled down toward a requested size. getContactableDrawableId picks an icon by
 * checking, in order, group, awaiting state, bridged contact, blocked and offline. If none of
 * these apply, it falls through to the device type via getDeviceTypeResId. Both getBitmapImage
 * overloads share a two-pass scheme. They first decode only the bounds, then getBitmapSampling
 * turns those bounds into an integer sample divisor used for the full pixel decode.
 */
package com.norverex.android.gui.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norverex.android.R;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFactory {
  
  private static final String TAG = ImageFactory.class.getName();
  
  public static int  getDeviceTypeResId(final int aDeviceType) {
    int pResourceId;

    // Device codes not listed here, including 0 and 2, fall back to the contact_pc drawable.
    switch (aDeviceType) {
    case 3:
      pResourceId = R.drawable.contact_mobile;
      break;
    case 4:
      pResourceId = R.drawable.contact_mac;
      break;
    case 5:
      pResourceId = R.drawable.contact_iphone;
      break;
    case 6:
      pResourceId = R.drawable.contact_ipad;
      break;
    case 7:
      pResourceId = R.drawable.contact_android;
      break;
    case 1:
      pResourceId = R.drawable.contact_bot;
      break;
    default:
      pResourceId = R.drawable.contact_pc;
      break;
    }

    return pResourceId;
  }
  
  public static int getContactableDrawableId(final Contactable aContactable) {
    // Also the result for a null contactable.
    int pResId = R.drawable.contact_pc; 
    
    if (aContactable != null) {
      if (aContactable.isGroup()) {
        pResId = R.drawable.group;
      }
      else {
        // Any non-group Contactable is treated as a ContactData; another type would throw
        // ClassCastException here.
        final ContactData pContactData = (ContactData)aContactable;
        final int  pState = pContactData.getState();
        // lowest state bit marks a contact that is still awaiting
        if ((pState & 1) !=0) {
          pResId = R.drawable.contact_awaiting;
        }
        else {
          // A bridged contact gets a service icon whatever its blocked state, so this check has to
          // stay ahead of the blocked and offline ones.
          if (pContactData.isBridgedContact()) {
            
            final Bridge pBridge;

            if (pContactData.isBridgedContact()) {
              pBridge = pContactData.getBridge();
            }
            else {
              pBridge = null;
            }

            // Shown online only when the contact is online and its bridge, if any, is not offline.
            if (pContactData.isOnline() && ((pBridge == null) || !pBridge.isOffline())) {
              pResId = R.drawable.service_contact_online;
            }
            else {
              pResId = R.drawable.service_contact_offline;
            }
          }
          else if (pContactData.isBlocked()) {
            pResId = R.drawable.contact_blocked;
          }
          else if (!pContactData.isOnline()) {
            pResId = R.drawable.contact_offline;
          }
          else {
            pResId = getDeviceTypeResId(pContactData.getDeviceType());
          }
        }
      }
    }
    
    return pResId;
  }

  public static int getOnlineStatusDrawableId(final OnlineConstants.OnlineStatus aStatus) {
    
    // -1 is returned for null and for every status other than away and busy, so callers have to
    // check it before using it as a resource id.
    int pResId = -1;

    if (aStatus != null) {
      if ((OnlineConstants.STATUS_AWAY.equals(aStatus))){
        pResId = R.drawable.presence_away;
      }
      else if (OnlineConstants.STATUS_BUSY.equals(aStatus)) {
        pResId = R.drawable.presence_busy;
      }
    }
    
    return pResId;
  }
  
  public static int getBitmapSampling(final BitmapFactory.Options aOptions, final int aMaxWidth, final int aMaxHeight) {
    
    int pWidthSampleDiv  = 1;
    int pHeightSampleDiv = 1;
    
    // A non-positive limit leaves that axis unconstrained. The quotient is integer division, so
    // the 0.5f is added to a whole number: outWidth 1000 and aMaxWidth 300 give 3 + 0.5 = 3.5,
    // cast to 3.
    if ((aMaxWidth > 0) && (aOptions.outWidth > aMaxWidth)) {
      pWidthSampleDiv = (int)((aOptions.outWidth / aMaxWidth) + 0.5f);
    }
    
    if ((aMaxHeight > 0) && (aOptions.outHeight > aMaxHeight)) {
      pHeightSampleDiv = (int)((aOptions.outHeight / aMaxHeight) + 0.5f);
    }
    // choose the larger div
    return ((pWidthSampleDiv > pHeightSampleDiv) ? pWidthSampleDiv : pHeightSampleDiv);
  }
  
  public static Bitmap getBitmapImage(final File aImageFile, final int aMaxWidth, final int aMaxHeight) {

    if (aImageFile != null) {
      
      Bitmap          pResult = null;
      InputStream     pStream = null;
      BitmapFactory.Options pOptions = new BitmapFactory.Options();
      
      // -1 marks that no bounds pass ran or that it failed; the check after this block turns any
      // value below 1 into 1, meaning full size.
      int pSampleSize = -1;
      if ((aMaxWidth > 0) || (aMaxHeight >0) ) {
        pOptions.inJustDecodeBounds = true;
        try {
          // The bounds pass consumes its stream, so it is closed in the finally block and a fresh
          // stream is opened for the real decode.
          pStream = new FileInputStream(aImageFile);
          BitmapFactory.decodeStream(pStream, null, pOptions);          
          pSampleSize = getBitmapSampling(pOptions, aMaxWidth, aMaxHeight);
        }
        catch (IOException e) {
          Log.e(TAG, "getBitmapImage: 1st Stream.", e);
        }
        finally {
          if (pStream != null) {
            try { pStream.close(); } catch (IOException ignored) {}
            pStream = null;
          }
        }
      }
    
      pSampleSize = (pSampleSize > 0) ? pSampleSize : 1;
      try {
        pStream = new FileInputStream(aImageFile);
        pOptions.inJustDecodeBounds = false;
        pOptions.inSampleSize       = pSampleSize;
        // Stays null when the file opens but BitmapFactory cannot decode it; an IOException also
        // leaves it null.
        pResult = BitmapFactory.decodeStream(pStream, null, pOptions);
      }
      catch (IOException e) {
        Log.e(TAG, "getBitmapImage: 2nd Stream.", e);
      }
      finally {
        if (pStream != null) {
          try { pStream.close(); } catch (IOException ignored) {};
        }
      }

      return pResult;
    }
    else {
      // A null file only logs a warning; the caller gets null.
      Log.w(TAG, "File parameter is null.");
    }
    

    return null;
  }
  

  public static Bitmap getBitmapImage(final byte[] aImageBytes, final int aMaxWidth, final int aMaxHeight) {
    Bitmap pResult = null;
    
    // Null or empty input returns null without decoding. The same array serves both passes, so no
    // stream handling is needed here.
    if ((aImageBytes != null) && (aImageBytes.length != 0)) {
      BitmapFactory.Options pOptions = new BitmapFactory.Options();

      int pSampleSize = -1;
      if ((aMaxWidth > 0) || (aMaxHeight > 0)) {
        pOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(aImageBytes, 0, aImageBytes.length, pOptions);          
        pSampleSize = getBitmapSampling(pOptions, aMaxWidth, aMaxHeight);
      }

      pSampleSize = (pSampleSize > 0) ? pSampleSize : 1;
      pOptions.inJustDecodeBounds = false;
      pOptions.inSampleSize       = pSampleSize;

      pResult = BitmapFactory.decodeByteArray(aImageBytes, 0, aImageBytes.length, pOptions);
    }

    return pResult;
  }  
  
}
