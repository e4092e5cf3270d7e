package org.jclouds.rackspace.cloudservers.options;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the jclouds options of a new Rackspace Cloud Servers server: the files to put on
 * it, by path.
 */
public class CreateServerOptions {

    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    public CreateServerOptions withFile(String path, byte[] contents) {
        files.put(path, contents);
        return this;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }
}
