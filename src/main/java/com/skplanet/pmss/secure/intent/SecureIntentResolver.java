/*
 * Checks that an Intent carries the markers added by SecureIntentMaker and strips them to give
 * back the caller's original Intent. isSecureIntent needs both the true flag and a
 * SecureIntent_Data string equal to SecureIntentMaker.SECURE_DATA.
 */
package com.skplanet.pmss.secure.intent;

import android.content.Intent;

/**
 *  SecureIntentResolver
 *  
 *  Original Intent를 추출할 수 있는 클래스<br>
 *  isSecureIntent Verification을 포함하고 있으며<br>
 *  Intent의 보안 관련 데이터를 제거하고 원래 Intent만 가져오는 클래스<br>
 */
public class SecureIntentResolver {

	/** 
	 * SecureIntent -> Origin Intent
	 * @param i
	 * @return OriginalIntent
	 */
	public static Intent getOriginalIntent(Intent i) throws Exception {
		
		if( i == null) {
			
			throw new Exception("Need to parameters for extracting original intent");
				
		}else {
			
			if(!isSecureIntent(i)) {
				
				throw new Exception("This intent is not SecureIntent.");
				
			} else {
			
				// Both extras are removed from the same object passed in, so isSecureIntent on it
				// returns false afterwards.
				i.removeExtra("isSecureIntent");
				i.removeExtra("SecureIntent_Data");
				return i;
			}
		}

	}
	
	/** 
	 * Verification Secure Intent
	 * @param i
	 * @return false/true
	 */
	public static boolean isSecureIntent(Intent i) {
		
		// Any exception raised while reading the extras gives false instead of propagating.
		try {
			
			if (i == null) {
				return false;
				
			} else if(!i.getBooleanExtra("isSecureIntent",false)
					|| !SecureIntentMaker.SECURE_DATA.equals(i.getStringExtra("SecureIntent_Data"))) {
				return false;
			}
			
		} catch (Exception e) {
			
			return false;
		}
		
		return true;
		
	}
	
}
