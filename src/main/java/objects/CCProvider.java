/*
 * Holds a login provider's display name, image id and login type. It is built either from explicit
 * values or from an enterprise config, whose provider type also chooses the image through the
 * image manager.
 */
package objects;

import managers.CanaryCoreImageManager;

import objects.enumerations.LoginType;

public class CCProvider {

    Object imageId;
    String providerName;
    LoginType providerType;

    public CCProvider(String providerName, Object imageId, LoginType providerType) {
        this.imageId = imageId;
        this.providerName = providerName;
        this.providerType = providerType;
    }

    /**
     * All three fields come from the config; the image id is looked up by provider type, not by
     * name.
     */
    public CCProvider(CCEnterpriseConfig config) {
        imageId = CanaryCoreImageManager.kImages().getImageIDForProvider(config.providerType());
        providerName = config.name();
        providerType = config.providerType();
    }

    public Object getImageId() {
        return imageId;
    }

    public String getProviderName() {
        return providerName;
    }

    public LoginType getProviderType() {
        return providerType;
    }

    /**
     * The int is boxed into the Object field, replacing whatever image id type the constructor
     * stored.
     */
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setProviderType(LoginType providerType) {
        this.providerType = providerType;
    }
}
