/*
 * Reads the line number and SIM serial through Android's TelephonyManager. getInstance creates one
 * shared instance on first use and stores the Context that the private lookups use, so it must be
 * called with a usable Context before any getter. The level methods always report FROM_FRAMEWORK,
 * matching the getters.
 */
package com.skplanet.pmss.secure.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * PMSSDeviceManager
 * 단말과 관련된 MDN, ICCID 등을 제공한다.
 */

public class PMSSDeviceManager {
	

	private static PMSSDeviceManager sDeviceMgr;
	private static Context sContext;
	
	
	// SecureMDN value
	static public final int FROM_FRAMEWORK = 0;
	static public final int FROM_SMARTCARD = 1;

	
	private PMSSDeviceManager() {}
	
	public static PMSSDeviceManager getInstance(Context context) {
		
		// The Context is replaced on every call, even when the instance already exists, so all
		// holders use the most recent caller's Context.
		PMSSDeviceManager.sContext = context;
		
		if(PMSSDeviceManager.sDeviceMgr == null){
			PMSSDeviceManager.sDeviceMgr = new PMSSDeviceManager();
		}
	
		return PMSSDeviceManager.sDeviceMgr;
		
	}
	
	public int getSecureMDNLevel() {
		
		return PMSSDeviceManager.FROM_FRAMEWORK;
		
	}
	
	public int getSecureICCIDLevel() {
		
		return PMSSDeviceManager.FROM_FRAMEWORK;
		
	}
	
	public String getSecureMDN() {
		
		return getFrameworkMDN();
				
	}
	
	public String getSecureICCID() {
		
		return getFrameworkICCID();
				
	}
	
	private String getFrameworkMDN() {
		
		// The system service is looked up again on each call rather than cached.
		TelephonyManager tm = (TelephonyManager)PMSSDeviceManager.sContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm.getLine1Number();

	}
	
	private String getFrameworkICCID() {
		
		TelephonyManager tm = (TelephonyManager)PMSSDeviceManager.sContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm.getSimSerialNumber();
		
	}

}
