/*
 * Draws RGB 565 frames onto a Surface by way of a reusable Bitmap. vrrenderbuffer rebuilds the
 * bitmap through vrinit whenever the frame size changes. It then copies the frame bytes into the
 * bitmap, draws them at the top-left corner and posts the canvas. A surface must be set with
 * voSetSurface first; without one, each render returns -1.
 */
package com.symerex.vome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VOVideoRender {

	public Surface mSurface = null;
	private Bitmap mBitmap;
	private ByteBuffer mByteBuffer;
	private int mWidth;
	private int mHeight;
	
	public VOVideoRender(){
		mSurface = null;
		mBitmap = null;
		mByteBuffer = null;
		mWidth = 0;
		mHeight = 0;
	}
	
	public void voSetSurface(Surface sur)
	{
		mSurface = sur;
	}
	
	public boolean vrinit(int width, int height){
		
	    // do nothing if current bitmap size fits
	    if (mWidth == width && mHeight == height){
	    	return true;
	    }
	    
	    // Recycling frees the old bitmap's pixel memory before a bitmap of the new size is made.
	    if (mBitmap != null){
	    	mBitmap.recycle();
	    	mBitmap = null;
	    }
	    
	    // two bytes per pixel (RGB 565)
	    mByteBuffer = ByteBuffer.allocate(width * height<<1);
	    
	    if (mByteBuffer == null){
	    	Log.e("VOVideoRender", "Failed to allocate buffer");
	        return false;
	    }
	    
	    // The size is stored before the bitmap is created, so vrrenderbuffer relies on its own
	    // null check of mBitmap.
	    mWidth = width;
	    mHeight = height;
	    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    if (mBitmap == null){
	    	Log.e("VOVideoRender", "Failed to create the bitmap");
	        return false;
	    }
	    
	    return true;
	}
	
	public long vrrenderbuffer(byte[] frameBuffer, int width, int height){
		
		if(mSurface == null || frameBuffer == null)
			return -1;
		
	    if (mWidth != width || mHeight != height){
	    	// The boolean result is not checked here; the mBitmap null check below covers a failed
	    	// rebuild.
	    	vrinit(width, height);
	    }
	    
	    if (mBitmap == null)
	    	return -1;
	    
	    Canvas canvas = null;
	    
	    try{
	        canvas = mSurface.lockCanvas(null);
	        if(canvas == null) {
	        	mSurface.unlockCanvasAndPost(canvas);
	        	return -1;
	        }
	        
	        // The frame must hold width*height*2 bytes of RGB 565 data; a 320x240 frame needs
	        // 153600 bytes.
	        mByteBuffer = ByteBuffer.wrap(frameBuffer);
	        mBitmap.copyPixelsFromBuffer(mByteBuffer);

	        // The bitmap is drawn unscaled at the origin.
	        canvas.drawBitmap(mBitmap, 0, 0, null);
	        
	        mSurface.unlockCanvasAndPost(canvas);
	        
	    } catch (IllegalArgumentException e) {
	      e.printStackTrace();
	      // A failure while locking the canvas or copying pixels gives -1, the same result as a
	      // missing surface.
	      return -1;
	    } catch (Surface.OutOfResourcesException e) {
	        e.printStackTrace();
	        return -1;
	    }
	       
	    return 0;
	}
}
