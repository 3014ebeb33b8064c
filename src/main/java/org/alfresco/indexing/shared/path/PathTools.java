/*
 * Decides whether a repository event calls for path re-indexing by asking ResourceTools about
 * category, primary hierarchy and secondary parent changes, and returning true if any of them
 * changed.
 */
package org.alfresco.indexing.shared.path;

import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.repo.event.v1.model.RepoEvent;

public class PathTools {

    private PathTools() {}

    public static boolean isPathIndexingEvent(final RepoEvent<?> event) {
        boolean categoriesChanged = ResourceTools.wereCategoriesUpdated(event)
                || ResourceTools.isCategoryDelete(event);
        // Both checks below always run; only isCategoryDelete is skipped, when categories were
        // updated.
        boolean primaryHierarchyChanged = ResourceTools.wasPrimaryHierarchyUpdated(event);
        boolean secondaryParentsChanged = ResourceTools.wereSecondaryParentsUpdated(event);
        return primaryHierarchyChanged || categoriesChanged || secondaryParentsChanged;
    }


}
