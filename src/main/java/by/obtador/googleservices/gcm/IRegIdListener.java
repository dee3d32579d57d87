/*
 * Callback that receives the GCM registration ID after a successful background registration.
 */
package by.obtador.googleservices.gcm;

public interface IRegIdListener {

	public void onRegIdRecieved(String regId);
	
}
