/*
 * Callback for removing the item at a list position or cancelling the removal.
 */
package com.syrotro.smartinvoice.ui.interfaces;

public interface IRemoveItem {
	
	public void removeItem(int position);	
	
	public void removeCancel();	
}
