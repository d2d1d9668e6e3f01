/*
 * Defines the single callback through which results are reported, along with the result state
 * codes. Scan codes sit at 0 and 3 to 8, and track codes run from 104 to 109, so the two groups
 * never overlap.
 */
package com.valdadex.swsi.SWSIInterface;

import android.graphics.Bitmap;

public interface SWSI_callBack {
	
	//result states
	public static final int 
		SWSI_UNDEFINED = 0,
		SWSI_scanSaveImageOut = 3,
		SWSI_scanErrorMovementTooShortOut = 4,
		SWSI_scanErrorMovementTooLongOut = 5,
		SWSI_scanErrorLostOut = 6,
		SWSI_scanErrorPlainImageOut = 7,
		SWSI_scanSaveLastViewImageOut = 8,
		
		SWSI_trackViewOKOut = 104,
	    SWSI_trackViewCapturedOut = 105,
		SWSI_trackErrorMovementTooLongOut = 106,
		SWSI_trackErrorLostOut = 107,
		SWSI_trackErrorPlainImageOut = 108,
		SWSI_trackLastViewOKOut = 109;
	
	public void callBack(boolean resultPositive,
			int[] intResults, float[] floatResults, 
			byte[] imgBytes, 
			Bitmap bitmapWrapper);
	
}
