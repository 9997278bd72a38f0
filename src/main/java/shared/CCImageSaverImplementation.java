/*
 * Base for platform image savers: createFile, getImageSaver, load and save throw "Stub!!" unless a
 * subclass overrides them. The setters store the directory, file name and external flag and return
 * this so calls can be chained.
 */
package shared;

import java.io.File;

public abstract class CCImageSaverImplementation {

    /**
     * Defaults used when the setters are not called; external starts false.
     */
    protected String directoryName = "images";
    protected String fileName = "image.png";
    protected boolean external;

    public File createFile() {
        throw new RuntimeException("Stub!!");
    }

    public CCImageSaverImplementation getImageSaver() {
        throw new RuntimeException("Stub!!");
    }

    public byte[] load() {
        throw new RuntimeException("Stub!!");
    }

    public void save(byte[] data) {
        throw new RuntimeException("Stub!!");
    }

    public CCImageSaverImplementation setDirectoryName(String name) {
        directoryName = name;

        return this;
    }

    public CCImageSaverImplementation setExternal(boolean external) {
        this.external = external;

        return this;
    }

    public CCImageSaverImplementation setFileName(String name) {
        fileName = name;

        return this;
    }
}
