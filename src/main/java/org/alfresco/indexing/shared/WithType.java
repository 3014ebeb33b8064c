/*
 * Exposes a node's type string, with static helpers that test it against the category and
 * store-root types.
 */
package org.alfresco.indexing.shared;

public interface WithType {

    static boolean isCategory(WithType node) {
        // The constant is the receiver of equals, so a null type gives false.
        return "cm:category".equals(node.getType());
    }

    static boolean isRoot(WithType node) {
        return "sys:store_root".equals(node.getType());
    }

    String getType();
}
