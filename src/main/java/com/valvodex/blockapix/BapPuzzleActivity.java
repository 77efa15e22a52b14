/*
 * Extends the generic puzzle screen with a block-delete menu button and an errors dialog. Whenever
 * the native puzzle reports a change, the activity asks native code whether a block can be
 * deleted, stores the answer in canBlockDelete on the UI thread and invalidates the menu, so
 * onPrepareOptionsMenu re-enables or dims the button. Pressing the button, or Show Errors in the
 * dialog, hands the native call to the GL thread.
 */
package com.valvodex.blockapix;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.valvodex.generic.GenPuzzleActivity;

public class BapPuzzleActivity extends GenPuzzleActivity  {
	
	/**
	 * Written only inside the UI-thread runnable below and read when the menu is prepared.
	 */
	protected boolean canBlockDelete = false;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.barbutton_delete);
		menuItem.setEnabled(canBlockDelete);
		
		Drawable drawable = menuItem.getIcon();
		drawable.setAlpha(canBlockDelete ? 255 : 130);
		
		menuItem.setVisible(BapSettingsActivity.getShowPrecisionCursor());
		
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	protected void onNativePuzzleChangedExt(int changeStatus) {
		final boolean canDelete = nativeCanBlockDelete();
		runOnUiThread(new Runnable()
		{
		    public void run() {	
		    	// Invalidating only when the value flips avoids rebuilding the menu on every
		    	// puzzle change.
		    	if ( canBlockDelete != canDelete )
		    	{
		    		canBlockDelete = canDelete;
		    		invalidateOptionsMenu();
		    	}
		    }
		});
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.barbutton_delete: {
				runOnGLThread(new Runnable() 
				{					
					@Override
					public void run() {
						nativeBlockDelete();
					}
				});								
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}	
	
	@Override
	protected void showErrorsAlert(int errorsCount) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.AllCheckPuzzleAlertTitle)
			   .setMessage(String.format(getString(R.string.BapCheckPuzzleAlertMessage), errorsCount))
			   .setCancelable(false)
		       .setNegativeButton(R.string.GenButtonTitleClose, null);		
		if ( errorsCount > 0 )
		{
			builder.setPositiveButton(R.string.AllButtonTitleShowErrors, (dialog, which) -> {
				runOnGLThread(new Runnable() 
				{					
					@Override
					public void run() {
						nativeShowErrors();
					}
				});							
			});
		}
		AlertDialog alert = builder.create();
		alert.show();		
	}		
	
    private static native boolean 	nativeCanBlockDelete();	        
    private static native void 		nativeBlockDelete();	    	

}
