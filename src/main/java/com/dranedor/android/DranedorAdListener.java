package com.dranedor.android;

/**
 * Listener of events in the DranedorAdView
 * 
 */
public interface DranedorAdListener {
	
	/**
	 * Called when an ad is returned.
	 * */
	public void DranedorAdReturned();
	
	/**
	 * Called when an ad fails to be returned.
	 * */
	public void DranedorAdFailed();
}
