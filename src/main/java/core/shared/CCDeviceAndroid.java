package core.shared;

import core.managers.CanaryCoreContextManager;

import java.util.UUID;

import shared.impls.CCDeviceImplementation;

/**
 * This device for the shared core: a new device ID and the device's readable name.
 */
public class CCDeviceAndroid extends CCDeviceImplementation {

    /**
     * A new random ID of hex digits only; the preferences keep it as the device ID.
     */
    @Override
    public String getUniquePsuedoID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String getDeviceName() {
        return CanaryCoreContextManager.kContext().getDeviceName();
    }
}
