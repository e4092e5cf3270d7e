package com.mileren.rackspace;

import com.mileren.rackspace.utils.FilesUtils;
import com.mileren.rackspace.utils.SSHUtils;

import java.io.File;
import java.util.concurrent.CyclicBarrier;

import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.domain.ServerStatus;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;

public class StartServerTask extends AbstractStartServerTask {

    private String serverName;

    private int flavorId;

    private int imageId;

    private PrivateIPs privateIps;

    private CyclicBarrier barrier;

    private Server server;

    private boolean barrierMet;

    public StartServerTask(CloudServersConnection connection, String serverName, int flavorId, int imageId, PrivateIPs privateIps, CyclicBarrier barrier) {

        super(connection);

        this.serverName = serverName;
        this.flavorId = flavorId;
        this.imageId = imageId;
        this.privateIps = privateIps;
        this.barrier = barrier;
    }

    /**
     * Creates the server, meets the submitter at the barrier on the first attempt to get this far,
     * waits for ACTIVE, then two more minutes before starting the runtime over SSH.
     */
    public Server createServer(String serverName, int flavorId, int imageId) throws Exception {

        CreateServerOptions options = new CreateServerOptions();
        options.withFile("/opt/cloudfiles.sh", FilesUtils.getBytesFromFile(new File(FilesUtils.getFileFromResource("cloudfiles.sh"))));
        options.withFile("/opt/start-runtime.sh", FilesUtils.getBytesFromFile(new File(FilesUtils.getFileFromResource("start-runtime.sh"))));

        server = createServer(serverName, flavorId, imageId, options);

        if (!barrierMet) {
            barrier.await();
            barrierMet = true;
        }

        ServerStatus status = waitUntilServerIsActive(server);
        logger.info("Server: serverName [ " + server.getName() + " ] status [ " + status + " ]");

        Thread.sleep(2 * 60 * 1000);
        SSHUtils ssh = new SSHUtils();
        ssh.runSSHCommand(server, "cd /opt; chmod a+x *; sed -i 's/\\r//' *; sh start-runtime.sh " + getIps());

        return server;
    }

    /**
     * Deployer waits for every GSM IP before submitting this task, so the list is complete here.
     * An empty list makes substring throw.
     */
    private String getIps() {

        String result = "";
        for (String ip : privateIps.getIps())
            result += ip + ",";
        return result.substring(0, result.length() - 1);
    }

	/**
	 * Each retry deletes the failed server and creates a new one; the barrier is met only once.
	 * After the last failure the barrier is reset so the submitter does not wait forever, and null
	 * is returned.
	 */
	@Override
	public Server call() throws Exception {
		Server server = null;
		for (int i = 0; i < retries; i++) {
			try {
				server = createServer(serverName, flavorId, imageId);
				break;
			} catch (Exception ex) {
				logger.error("create server " + serverName + " Failed, retry number [ " + (i + 1) + " ] remain [ "
						+ (retries - (i + 1)) + " ]", ex);
				if (this.server != null) {
					deleteServer(this.server);
					this.server = null;
				}
			}
		}

		if (server == null) {
			logger.fatal("Failed to create Server - Name:" + serverName + " FlavorId:" + flavorId + " ImageId:"
					+ imageId);
			barrier.reset();
		}
		return server;
	}

}
