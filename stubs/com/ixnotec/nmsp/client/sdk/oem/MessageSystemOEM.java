// Stand-in for the NMSP client library's message plug-in (MessageSystemOEM); its callers only name the class.
package com.ixnotec.nmsp.client.sdk.oem;

/**
 * The platform's message plug-in. The toolkit names it only as the class a log is kept under.
 */
public class MessageSystemOEM {
}
