/*
 * Builds a simple cloud command by handing its base constructor the fixed name
 * NCS_DELETE_ALL_USER_DATA_CMD and null as the third argument.
 */
package com.ixnotec.dragon.toolkit.cloudservices.reset;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudSimpleCommand;

/**
 * Deletes all user data in the cloud.
 */
public class CloudProfileReset extends CloudSimpleCommand {
    public CloudProfileReset(CloudServices cloudServices) {
        super(cloudServices, "NCS_DELETE_ALL_USER_DATA_CMD", null);
    }
}
