/*
 * Labelled filter made of a predicate and a type code. The two factories differ only in
 * predicateFlag, which the three-argument form leaves null.
 */
package classes;

import java.util.function.Predicate;

public class CCFilter {
    public Predicate predicate;
    public Integer predicateFlag;
    public int filterType;
    public String title;

    public static CCFilter withTitle(String title, Predicate pred, int filterType) {
        CCFilter filter = new CCFilter();
        filter.title = title;
        filter.predicate = pred;
        filter.filterType = filterType;
        return filter;
    }

    /**
     * Same as the shorter factory, except that predicateFlag is also set.
     */
    public static CCFilter withTitle(String title, Predicate pred, Integer predFlag, int filterType) {
        CCFilter filter = new CCFilter();
        filter.title = title;
        filter.predicate = pred;
        filter.predicateFlag = predFlag;
        filter.filterType = filterType;
        return filter;
    }
}
