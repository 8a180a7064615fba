/*
 * Lets a fragment ask its host whether the navigation drawer is open.
 */
package com.syvavex;

public interface FragmentParentInfo {
    boolean isDrawerOpen();
}
