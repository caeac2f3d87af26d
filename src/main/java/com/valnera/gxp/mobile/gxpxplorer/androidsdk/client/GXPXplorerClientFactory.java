/*
 * Builds GXPXplorerClientImpl instances, either empty or seeded from a TokenManager that holds a
 * valid token and its connection info.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.client;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;

public class GXPXplorerClientFactory {

	public static GXPXplorerClient buildClient(){
		return new GXPXplorerClientImpl();
	}
	
	public static GXPXplorerClient buildClient(TokenManager tm){
		return new GXPXplorerClientImpl(tm);
	}
	
	
}
