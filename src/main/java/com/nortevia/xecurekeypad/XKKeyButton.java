/*
 * Keeps up to three key indexes for one button: normal, shift and symbol. Mode flags pick which
 * index getIndex returns, and the button can show or dismiss an optional PopupWindow at a stored
 * offset.
 */
package com.nortevia.xecurekeypad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.PopupWindow;

public class XKKeyButton extends Button {
	private int mClickedImageID											= 0;
	private int mIndex 																	= 0;
	private int mIndexShiftOff										 			= 0;
	private int mIndexSymbol															= 0;	
	private int mPopupPositionX															= 0;
	private int mPopupPositionY															= 0;
	private boolean mShiftMode															= false;
	private boolean mSymbolMode															= false;
	private PopupWindow mPopupWindow													= null;
		
	public XKKeyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XKKeyButton(Context context) {
		super(context);
	}	
	
	public void dismissPopupWindow()
	{
		if ( mPopupWindow != null )
		{
			mPopupWindow.dismiss();
		}
	}
	
	public int getClickedImageID()
	{
		return mClickedImageID;
	}	
	
	public int getIndex()
	{
		// Symbol mode takes priority over shift mode, so with both flags set the symbol index is
		// returned; with neither set the normal index is returned.
		if ( mSymbolMode ) {
			return mIndexSymbol;
		} else if ( mShiftMode ) {
			return mIndexShiftOff;
		} else {
			return mIndex;
		}
	}
	
	public void initKeyButton()
	{
		// A value of -1 marks each of the three indexes as unset.
		mIndex 				= -1;
		mIndexShiftOff 	= -1;
		mIndexSymbol		= -1;
	}
	
	public void setClickedImageID(int clickedImageID)
	{
		mClickedImageID	= clickedImageID;
	}
	
	public void setIndex(int index)
	{
		mIndex = index;
	}
	
	public void setPopupWindow(PopupWindow popupWindow, int x, int y)
	{
		mPopupWindow		= popupWindow;
		mPopupPositionX	= x;
		mPopupPositionY	= y;
	}
	
	public void setShiftMode(boolean shiftMode)
	{
		mShiftMode = shiftMode;
	}
	
	public void setSymbolMode(boolean symbolMode)
	{
		mSymbolMode = symbolMode;
	}
	
	public void showPopupWindow()
	{
		if ( mPopupWindow != null )
		{
			// Drops the popup below the button at the offsets given to setPopupWindow, and does
			// nothing when no popup has been set.
			mPopupWindow.showAsDropDown(this, mPopupPositionX, mPopupPositionY);
		}
	}
	
	public void setIndex(int index, int indexShiftOff, int indexSymbol)
	{
		mIndex 					= index;
		mIndexShiftOff 		= indexShiftOff;
		mIndexSymbol			= indexSymbol;
	}	
}
