/*
 * Integer codes for list cell kinds: thread, folder, person and search, numbered 0 to 3.
 */
package objects.enumerations;

public class ListCellType {

    public final static int THREAD_LIST_CELL = 0;
    public final static int FOLDER_LIST_CELL = 1;
    public final static int PERSON_LIST_CELL = 2;
    public final static int SEARCH_LIST_CELL = 3;

}
