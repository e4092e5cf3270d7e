/*
 * Holds one server's public and private address lists as given, keeping the caller's lists rather
 * than copies.
 */
package org.jclouds.rackspace.cloudservers.domain;

import java.net.InetAddress;
import java.util.List;

/**
 * Stand-in for the public and private addresses of a Rackspace Cloud Servers server.
 */
public class Addresses {

    private final List<InetAddress> publicAddresses;

    private final List<InetAddress> privateAddresses;

    public Addresses(List<InetAddress> publicAddresses, List<InetAddress> privateAddresses) {
        this.publicAddresses = publicAddresses;
        this.privateAddresses = privateAddresses;
    }

    public List<InetAddress> getPublicAddresses() {
        return publicAddresses;
    }

    public List<InetAddress> getPrivateAddresses() {
        return privateAddresses;
    }

    @Override
    public String toString() {
        return "Addresses [publicAddresses=" + publicAddresses + ", privateAddresses=" + privateAddresses + "]";
    }
}
