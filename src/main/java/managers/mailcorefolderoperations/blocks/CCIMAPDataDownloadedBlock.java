/*
 * Callback that receives a type string and a filename for downloaded data.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPDataDownloadedBlock {
    void call(String type, String filename);

}
