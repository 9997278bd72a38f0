/*
 * Groups arbitrary items into titled sections and describes them for display. sectionsFromItems
 * takes a title callback that decides each item's section and an optional context callback. It
 * keeps sections in the order their titles are first seen, then raises certain named sections to
 * the front. Sections compare and hash by title alone, and getIpcData flattens one section into a
 * map that carries extra pin text for the Pinned section.
 */
package classes;

import classes.blocks.SectionContextBlock;
import classes.blocks.SectionEnumerateBlock;
import classes.blocks.SectionTitleBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

public class CCSection {
    
    public String title;
    public ArrayList items;
    public String footer;
    public Boolean hideTitle;
    /**
     * Opaque per-section value, taken from the first item placed in the section when a context
     * callback is given.
     */
    Object context;
    
    CCSection() {}
    
    public CCSection(int title) {
        this.title = CCLocalizationManager.STR(title);
    }
    
    public CCSection(String title) {
        this.title = title;
    }
    
    public CCSection(String title, ArrayList items) {
        this.title = title;
        this.items = items;
    }
    
    public CCSection(String title, ArrayList items, Boolean hideTitle) {
        this.title = title;
        this.hideTitle = hideTitle;
        this.items = items;
    }
    
    public CCSection(String title, String footer, Boolean hideTitle, ArrayList items, Object context) {
        this.title = title;
        this.footer = footer;
        this.hideTitle = hideTitle;
        this.items = items;
        this.context = context;
    }
    
    public static ArrayList<CCSection> sectionsFromItems(ArrayList items, SectionTitleBlock titleBlock) {
        return sectionsFromItems(items, titleBlock, null);
    }
    
    /**
     * Items whose title callback returns null are skipped, so a null titleBlock gives an empty
     * list; the map is keyed by title, so items with the same title share one section.
     */
    public static ArrayList sectionsFromItems(ArrayList items, SectionTitleBlock titleBlock, SectionContextBlock contextBlock) {
        ArrayList sections = new ArrayList();
        ConcurrentHashMap<String, CCSection> sectionsMap = new ConcurrentHashMap<>();
        String title;
        CCSection currentSection;
        for (Object item : items) {
            title = (titleBlock != null) ?
                    titleBlock.call(item) :
                    null;
            if (title == null) continue;
            // Search for existing section with this key, otherwise add new section
            currentSection = sectionsMap.get(title);
            if (currentSection == null) {
                currentSection = new CCSection();
                currentSection.items = new ArrayList();
                currentSection.title = title;
                currentSection.footer = new String("");
                if (contextBlock != null) {
                    currentSection.context = contextBlock.call(item);
                }
                sectionsMap.put(title, currentSection);
                // Pinned and Favorites sections are kept out of the ordered list here so they can
                // be inserted at the front below.
                if (!title.equals(CCLocalizationManager.STR(LocalStrings.Pinned)) && !title.equals("Favorites")) {
                    sections.add(currentSection);
                }
            }
            currentSection.items.add(item);
        }
        /*
         * Sort Snoozed to the top.
         */
        currentSection = sectionsMap.get("Snoozed");
        if (currentSection != null) {
            // Each insert at index 0 lands above the ones before it, so Favorites ends up first
            // and Pinned second.
            sections.add(0, currentSection);
        }
        /*
         * Sort Pinned to the top.
         */
        currentSection = sectionsMap.get(CCLocalizationManager.STR(LocalStrings.Pinned));
        if (currentSection != null) {
            sections.add(0, currentSection);
        }
        /*
         * Sort Favorites to the top.
         */
        currentSection = sectionsMap.get("Favorites");
        if (currentSection != null) {
            sections.add(0, currentSection);
        }
        return sections;
    }
    
    /**
     * The items list is copied shallowly, and the same context object is shared with the original.
     */
    public CCSection copy() throws InstantiationException, IllegalAccessException {
        return new CCSection(new String(title), new String(footer), Boolean.valueOf(hideTitle), new ArrayList(items), context);
    }
    
    /**
     * Calls block once per section with its zero-based position.
     */
    public void enumerateSections(ArrayList<CCSection> sections, SectionEnumerateBlock block) {
        int sectionIndex = 0;
        for (CCSection section : sections) {
            block.call(section, sectionIndex);
            sectionIndex++;
        }
    }
    
    /**
     * Equality uses only the title, matching hashCode, which also hashes only the title.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CCSection)) return false;
        CCSection section = (CCSection)obj;
        return section.title.equals(this.title);
    }
    
    public HashMap<String, Object> getIpcData() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("title", title);
        dict.put("footer", footer);
        // Only the Pinned section, matched without regard to case, gets a label: Hide when the
        // pinned-section preference is on, Show when it is off.
        if (CCLocalizationManager.STR(LocalStrings.Pinned).equalsIgnoreCase(title)) {
            CanaryCorePreferencesManager preferences = CanaryCorePreferencesManager.kPreferences();
            dict.put("showPinText", preferences.boolForKey(CanaryCorePreferencesManager.KEY_PREFS_PINNED_SECTION) ?
                    CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Hide)) :
                    CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Show)));
        } else {
            dict.put("showPinText", "");
        }
        dict.put("hideTitle", hideTitle);
        dict.put("type", "CCSection");
        return dict;
    }
    
    public int hashCode() {
        return this.getClass().getName().hashCode() ^ this.title.hashCode();
    }
    
    /**
     * For each section position in the list, appends the paths from this section's
     * pathsWithSectionIndex for that position.
     */
    public ArrayList<?> indexPathsForSections(ArrayList<CCSection> sections) {
        ArrayList indexPaths = new ArrayList();
        enumerateSections(sections, (section, sectionIndex) -> {
            indexPaths.addAll(pathsWithSectionIndex(sectionIndex));
        });
        return indexPaths;
    }
    
    /**
     * Builds one IndexPath per item with the item index first; three items at section 2 give
     * (0,2), (1,2) and (2,2).
     */
    public ArrayList<IndexPath> pathsWithSectionIndex(int sectionIndex) {
        ArrayList<IndexPath> indexPaths = new ArrayList<>();
        for (int x=0; x<items.size(); x++) {
            indexPaths.add(new IndexPath(x, sectionIndex));
        }
        return indexPaths;
    }

    /**
     * Does not read or change the receiver, and leaves context unset.
     */
    public CCSection sectionWithTitle(String title, ArrayList<Object> items, String footer, Boolean hide_title) {
        CCSection section = new CCSection();
        section.title = title;
        section.items = items;
        section.footer = (footer == null) ? null : footer;
        section.hideTitle = hide_title;
        return section;
    }
    
    public String toString() {
        // Shows the title in brackets and, when items is set, the item count.
        return "[" + this.title + "] " + ((this.items != null) ? this.items.size() + " children" : "");
    }
    
}
