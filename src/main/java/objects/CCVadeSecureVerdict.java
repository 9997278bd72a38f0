/*
 * Holds one verdict's display data: its verdict name, an image name, a localized title and a
 * longer info text.
 */
package objects;

public class CCVadeSecureVerdict {

    public String title;
    public String image;
    public String info;
    public String verdict;

    public CCVadeSecureVerdict(String verdict,String image,String title,String info) {
        this.verdict = verdict;
        this.image = image;
        this.title = title;
        this.info = info;
    }
}
