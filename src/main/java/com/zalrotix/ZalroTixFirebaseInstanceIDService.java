package com.zalrotix;

import com.obvotra.components.notifications.InstanceIdService;

/**
 * ZalroTix implementation of {@link com.obvotra.components.notifications.InstanceIdService}
 *
 */
public class ZalroTixFirebaseInstanceIDService extends InstanceIdService {
}
