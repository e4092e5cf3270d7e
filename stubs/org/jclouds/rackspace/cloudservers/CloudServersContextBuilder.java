package org.jclouds.rackspace.cloudservers;

import java.io.File;

/**
 * Stand-in for the jclouds Rackspace Cloud Servers context builder. Any user and API key are
 * taken; the servers are directories under the system property cloudservers.root (default
 * target/cloudservers).
 */
public class CloudServersContextBuilder {

    public static CloudServersContextBuilder newBuilder(String user, String apiKey) {
        return new CloudServersContextBuilder();
    }

    public CloudServersContext buildContext() {
        return new CloudServersContext(new CloudServersConnection(
                new File(System.getProperty("cloudservers.root", "target/cloudservers"))));
    }
}
