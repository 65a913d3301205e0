/*
 * Builds an RPC request for the Dts drcGuidRouteApi action, whose replies are read as
 * drcGuidRouteApiResponse.
 */
package com.aliyun.drc.pop;

import com.aliyuncs.RpcAcsRequest;

/**
 * Get Routing Info API
 */
public class drcGuidRouteApiRequest extends RpcAcsRequest<drcGuidRouteApiResponse> {

    private String guid;

    public drcGuidRouteApiRequest() {
        super("Dts", "2015-06-29", "drcGuidRouteApi");
    }

    public String getguid() {
        return this.guid;
    }

    public void setguid(String guid) {
        // The field and the guid query parameter are set together, so the getter matches what is
        // sent.
        this.guid = guid;
        putQueryParameter("guid", guid);
    }


    @Override
    public Class<drcGuidRouteApiResponse> getResponseClass() {
        return drcGuidRouteApiResponse.class;
    }

}
