/*
 * Declares how a data source, passed as an untyped object, asks for the selected and visible
 * CCThread lists and clears the selection.
 */
package classes;

import java.util.ArrayList;

import objects.CCThread;

public interface CCMailTableSelectionSource
{
    void clearSelectionForDataSource(final Object p0);
    
    ArrayList<CCThread> selectedThreadsForDataSource(final Object p0);
    
    ArrayList<CCThread> visibleThreadsForDataSource(final Object p0);
}
