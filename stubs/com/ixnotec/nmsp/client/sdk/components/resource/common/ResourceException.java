// Stand-in for the NMSP client library's resource exception (a resource that can no longer be used).
package com.ixnotec.nmsp.client.sdk.components.resource.common;

public class ResourceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }
}
