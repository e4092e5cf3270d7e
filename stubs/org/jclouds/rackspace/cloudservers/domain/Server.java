/*
 * Holds one server's id, name, status, addresses and admin password; toString leaves the admin
 * password out.
 */
package org.jclouds.rackspace.cloudservers.domain;

/**
 * Stand-in for a Rackspace Cloud Servers server, as the stand-in connection returns it.
 */
public class Server {

    private final int id;

    private final String name;

    private final ServerStatus status;

    private final Addresses addresses;

    private final String adminPass;

    public Server(int id, String name, ServerStatus status, Addresses addresses, String adminPass) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.addresses = addresses;
        this.adminPass = adminPass;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public String getAdminPass() {
        return adminPass;
    }

    @Override
    public String toString() {
        return "Server [id=" + id + ", name=" + name + ", status=" + status + ", addresses=" + addresses + "]";
    }
}
