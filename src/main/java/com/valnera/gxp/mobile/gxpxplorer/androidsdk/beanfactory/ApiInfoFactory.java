package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory that creates ApiInfo beans out of JSONObjects
 */
public class ApiInfoFactory {

  /**
   * Builds out the api information
   * @param obj
   *          JSONObject to base the information on
   * @return ApiInfo object
   */
  public static ApiInfo build(JSONObject obj) throws JSONException {
    // A null object gives an ApiInfo with nothing set. A missing key is skipped, but a key present
    // with the wrong type throws JSONException.
    ApiInfo apiInfo = new ApiInfo();
    if (obj != null) {
      // populate the API version of the current instance
      if (obj.has("version")) {
        apiInfo.setCurrentVersion(obj.getString("version"));
      }

      // populate the API build of the current instance
      if (obj.has("build")) {
        apiInfo.setCurrentBuild(obj.getString("build"));
      }

      // populate supported API versions
      if (obj.has("supportedVersions")) {
        // Versions are added in array order; an empty array adds none.
        JSONArray array = obj.getJSONArray("supportedVersions");
        for (int x = 0; x < array.length(); x++) {
          String ver = array.getString(x);
          apiInfo.addSupportedVersion(ver);
        }
      }
    }

    return apiInfo;
  }

}
