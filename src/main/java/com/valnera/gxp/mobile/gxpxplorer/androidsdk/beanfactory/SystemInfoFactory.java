/*
 * Picks one system description out of the server's system list and reduces it to the few settings
 * the client needs: the Xplorer catalog resource, the internal security provider resource, and
 * whether the opsview and marker services are offered. The array overload chooses the first entry
 * flagged local, else the last entry, and hands it to the object overload.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Parses JSONObject to SystemInfo bean
 */
public class SystemInfoFactory {

	/**
	 * Returns null for a null or empty array, and skips any entry whose local flag is false or
	 * absent. With three systems and none of them local, the third one is used.
	 */
	public static SystemInfo build(JSONArray systemInfoJsonObjects) throws JSONException{
		JSONObject jsonObject;
		
		if(systemInfoJsonObjects != null && systemInfoJsonObjects.length()>0){
			int systemsSize=systemInfoJsonObjects.length();
			for(int loop=0;loop < systemsSize; loop++){
				Object systemObject=systemInfoJsonObjects.get(loop);
				if(systemObject instanceof JSONObject){
					jsonObject=(JSONObject)systemObject;
					if(jsonObject.has("local")){
						if(jsonObject.getBoolean("local")){
							return build(jsonObject);
						}
					}
				}
			}
			// If there is no local system
			return build((JSONObject)systemInfoJsonObjects.get(systemsSize-1));
		}else{
			return null;
		}
	}

    public static SystemInfo build(JSONObject systeminfoObject) throws JSONException{
        SystemInfo systemInfo = new SystemInfo();
        if(systeminfoObject != null){
            JSONArray catalogs = systeminfoObject.getJSONArray("catalogs");
            // Falls back to the first catalog if no Xplorer catalog exists
            int catalogIndex = 0;
            for(int index = 0; index<catalogs.length(); index++ ){
                JSONObject catalogObject = (JSONObject)catalogs.get(index);
                if(catalogObject.getString("type").equals("Xplorer")){
                    catalogIndex = index;
                    break;
                }
            }
            // An empty catalogs array makes this get(0) throw JSONException.
            systemInfo.setXplorerCatalogId(((JSONObject)catalogs.get(catalogIndex)).getString("resource"));

            JSONObject securityObject = systeminfoObject.getJSONObject("security");
            JSONArray providersArray = securityObject.getJSONArray("providers");
            // Same fallback as the catalog search: index 0 is used unless a provider named
            // Internal is found.
            int providerIndex = 0;
            for(int index=0; index<providersArray.length();index++){
                JSONObject providerObject = (JSONObject)providersArray.get(index);
                if(providerObject.getString("name").equals("Internal")){
                    providerIndex = index;
                    break;
                }
            }
            systemInfo.setXplorerSecurityProvider(((JSONObject)providersArray.get(providerIndex)).getString("resource"));

            // supported services
            JSONArray servicesArray = systeminfoObject.getJSONArray("supportedServices");
            // Matches on the array's JSON text, so any service string that contains "opsview" or
            // "marker" as a substring sets the flag.
            systemInfo.setOpsviewSupported(servicesArray.toString().contains("opsview"));
            systemInfo.setMarkerServiceSupported(servicesArray.toString().contains("marker"));
        }
        return systemInfo;
    }
}
