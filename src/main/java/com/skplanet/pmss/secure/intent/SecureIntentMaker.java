/*
 * Validates an Intent and marks it with two extras, the flag isSecureIntent and SECURE_DATA, a
 * random UUID string fixed once the class is loaded. SecureIntentResolver accepts only Intents
 * carrying that same value.
 */
package com.skplanet.pmss.secure.intent;

import android.content.Intent;

/**
 * SecureIntentMaker
 * Original Intent를 검증한 뒤 isSecureIntent 표시를 추가해 주는 클래스
 */
public class SecureIntentMaker {

	/** 이 프로세스에서 만든 SecureIntent 만 가진 값 (SecureIntent_Data) */
	static final String SECURE_DATA = java.util.UUID.randomUUID().toString();

	/**
	 * The given Intent is modified in place and returned, not copied.
	 */
	public static Intent getSecureIntent(Intent i) throws Exception {
		//checkValid.
	
		checkValidation(i);
		//add secure intent data.
	
		i.putExtra("SecureIntent_Data",SECURE_DATA);
		i.putExtra("isSecureIntent",true);
		return i;
		
	}
	
	private static void checkValidation(Intent i) throws Exception {
		
		
		// The check rejects null, an Intent with no extras, and an Intent already using either
		// reserved key, so existing values under those keys are never overwritten.
		if(i==null) {
			throw new Exception("Intent is null.");
			
		}else if(i.getExtras()==null) {
			throw new Exception("Intent's extra data is empty.");
		
		}else if(i.getExtras().get("SecureIntent_Data")!=null) {
			throw new Exception("Do not allow this key value.(SecureIntent_Data). Please, use other key value.");
		
		}else if(i.getExtras().get("isSecureIntent")!=null) {
			throw new Exception("Do not allow this key value.(isSecureIntent). Please, use other key value.");
			
		}
	
	}
}
