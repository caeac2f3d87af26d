/*
 * Maps a JSON body with "primaries" and "additionals" arrays onto two lists through plain
 * accessors; each list stays null until Gson or a setter fills it.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HLSManifestResponseBody {

    @SerializedName("primaries")
    @Expose
    private List<Primary> primaries = null;
    /**
     * Typed as Object, so Gson decodes each element into generic values such as maps, lists,
     * strings or numbers.
     */
    @SerializedName("additionals")
    @Expose
    private List<Object> additionals = null;

    public List<Primary> getPrimaries() {
        return primaries;
    }

    public void setPrimaries(List<Primary> primaries) {
        this.primaries = primaries;
    }

    public List<Object> getAdditionals() {
        return additionals;
    }

    public void setAdditionals(List<Object> additionals) {
        this.additionals = additionals;
    }

}
