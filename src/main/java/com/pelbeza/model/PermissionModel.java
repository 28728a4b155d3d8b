/*
 * Carries two lists of permission names, all and given; both start null, and nothing here ensures
 * that the given entries appear in the full list.
 */
package com.pelbeza.model;

import java.util.List;

public class PermissionModel {

    private List<String> allPermissions;
    private List<String> givenPermissions;

    public List<String> getAllPermissions() {
        return allPermissions;
    }

    public List<String> getGivenPermissions() {
        return givenPermissions;
    }

    public void setAllPermissions(List<String> allPermissions) {
        this.allPermissions = allPermissions;
    }

    public void setGivenPermissions(List<String> givenPermissions) {
        this.givenPermissions = givenPermissions;
    }
}
