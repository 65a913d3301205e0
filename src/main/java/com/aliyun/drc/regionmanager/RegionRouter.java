package com.aliyun.drc.regionmanager;

import com.aliyun.drc.clusterclient.RegionContext;
import com.aliyun.drc.pop.drcGuidRouteApiRequest;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;

/**
 * Asks the route API of the context's region where a guid is consumed.
 */
public class RegionRouter {

    /** The route API's error code for a guid it has no route for. */
    private static final String GUID_NOT_FOUND = "GuidNotFound";

    private final RegionContext context;

    public RegionRouter(RegionContext context) {
        this.context = context;
    }

    /**
     * @return null when the guid has no route; other failures are thrown
     */
    public RegionRouterInfo getRegionRouterInfo(String guid) throws ClientException {
        drcGuidRouteApiRequest request = new drcGuidRouteApiRequest();
        request.setguid(guid);
        DefaultAcsClient client = new DefaultAcsClient(context.getRegionId(), context.getAccessKeyId(),
                context.getAccessKeySecret());
        try {
            return new RegionRouterInfo(client.getAcsResponse(request));
        } catch (ClientException e) {
            if (GUID_NOT_FOUND.equals(e.getErrCode())) {
                return null;
            }
            throw e;
        }
    }
}
