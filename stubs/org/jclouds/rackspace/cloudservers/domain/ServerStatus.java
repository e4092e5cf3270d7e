package org.jclouds.rackspace.cloudservers.domain;

/**
 * Stand-in for the status of a Rackspace Cloud Servers server.
 */
public enum ServerStatus {
    BUILD,
    ACTIVE
}
