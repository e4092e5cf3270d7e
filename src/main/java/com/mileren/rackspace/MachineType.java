/*
 * Names three machine roles: runtime, grid admin and admin.
 */
package com.mileren.rackspace;

public enum MachineType {
    RUNTIME,
    GRID_ADMIN,
    ADMIN
}
