/*
 * Hosts Unity, sends activity results first to the Billing object registered through SetBilling,
 * and disposes that object on destroy; GetInstance returns null until onCreate has run.
 */
package by.obtador.iab;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class ProxyActivity extends UnityPlayerNativeActivity
{
	private static ProxyActivity _instance;
	
	private Billing billing;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		_instance = this;
	}	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// When Billing reports the result as handled, returning here keeps the Unity superclass
		// from also receiving it.
		if (billing != null && billing.HandleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy ()
	{
		if (billing != null)
			billing.Dispose ();
		
		super.onDestroy ();
	}
	
	/* Access */
	
	public void SetBilling (Billing bill)
	{
		billing = bill;
	}
	
	public static ProxyActivity GetInstance ()
	{
		return _instance;
	}
}
