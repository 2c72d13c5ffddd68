/*
 * A component that takes Galvano events together with their JSON reply.
 */
package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoService {

    void receiveEvent(GalvanoEvent event, JSONObject response);
}
