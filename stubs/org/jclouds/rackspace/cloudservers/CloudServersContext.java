package org.jclouds.rackspace.cloudservers;

/**
 * Stand-in for the jclouds Rackspace Cloud Servers context: holds the connection, and closing it
 * stops the SSH servers of the servers it created.
 */
public class CloudServersContext {

    private final CloudServersConnection connection;

    CloudServersContext(CloudServersConnection connection) {
        this.connection = connection;
    }

    public CloudServersConnection getConnection() {
        return connection;
    }

    public void close() {
        connection.close();
    }
}
