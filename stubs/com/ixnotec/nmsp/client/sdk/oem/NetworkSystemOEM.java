// Stand-in for the NMSP client library's network plug-in (NetworkSystemOEM); its callers only name the class.
package com.ixnotec.nmsp.client.sdk.oem;

/**
 * The platform's network plug-in. The toolkit names it only as the class its file system log is
 * kept under.
 */
public class NetworkSystemOEM {
}
