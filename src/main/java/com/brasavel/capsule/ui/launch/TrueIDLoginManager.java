/*
 * Lazily builds one shared instance under a class lock in getInstance; the private constructor
 * blocks outside creation.
 */
package com.brasavel.capsule.ui.launch;

public class TrueIDLoginManager {

	private static TrueIDLoginManager sTruIDLoginManager;
	
	private TrueIDLoginManager () {
		
	}
	
	public static TrueIDLoginManager getInstance () {
		synchronized (TrueIDLoginManager.class) {
			if (sTruIDLoginManager == null) {
				sTruIDLoginManager = new TrueIDLoginManager();
			}	
		}
		return sTruIDLoginManager;
	}


}
