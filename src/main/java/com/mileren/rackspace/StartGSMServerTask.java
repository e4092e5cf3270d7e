package com.mileren.rackspace;

import com.mileren.rackspace.utils.FilesUtils;
import com.mileren.rackspace.utils.SSHUtils;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;

import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.domain.ServerStatus;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;

public class StartGSMServerTask extends AbstractStartServerTask {

    private String serverName;

    private int flavorId;

    private int imageId;

    private PrivateIPs privateIps;

    private CyclicBarrier barrier;

    private Server server;

    private String privateIp;

    public StartGSMServerTask(CloudServersConnection connection, String serverName, int flavorId, int imageId, PrivateIPs privateIps, CyclicBarrier barrier) {

        super(connection);

        this.serverName = serverName;
        this.flavorId = flavorId;
        this.imageId = imageId;
        this.privateIps = privateIps;
        this.barrier = barrier;
    }

    /**
     * Uploads three scripts to /opt, creates the server, then, on the first attempt to get this
     * far, meets the submitter at the barrier so the next task can be submitted.
     */
    public Server createServer(String serverName, int flavorId, int imageId) throws Exception {

        CreateServerOptions options = new CreateServerOptions();

        options.withFile("/opt/cloudfiles.sh", FilesUtils.getBytesFromFile(new File(FilesUtils.getFileFromResource("cloudfiles.sh"))));
        options.withFile("/opt/start-gsm.sh", FilesUtils.getBytesFromFile(new File(FilesUtils.getFileFromResource("start-gsm.sh"))));
        options.withFile("/opt/deploy-datagrid.sh", FilesUtils.getBytesFromFile(new File(FilesUtils.getFileFromResource("deploy-datagrid.sh"))));

        server = createServer(serverName, flavorId, imageId, options);

        // Uses the first private address.
        String ip = server.getAddresses().getPrivateAddresses().get(0).getHostAddress();
        if (privateIp == null) {
            barrier.await();
            // Recorded before the server is ACTIVE, so Deployer's ips.await does not wait for boot.
            privateIps.add(ip);
        } else {
            // A retry has met the submitter already; its server takes the failed one's place.
            Collections.replaceAll(privateIps.getIps(), privateIp, ip);
        }
        privateIp = ip;

        ServerStatus status = waitUntilServerIsActive(server);

        logger.info("Server: serverName [ " + server.getName() + " ] status [ " + status + " ]");
        Thread.sleep(2 * 60 * 1000);

        SSHUtils ssh = new SSHUtils();
        // sed strips carriage returns so scripts with CRLF line endings run under sh.
        ssh.runSSHCommand(server, "cd /opt; chmod a+x *; sed -i 's/\\r//' *; sh start-gsm.sh");

        return server;
    }

	/**
	 * Each retry deletes the failed server and repeats the whole creation with a new server. A
	 * retry after the IP was recorded replaces that IP and does not meet the barrier again.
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
			// Breaks a pending barrier await in the submitter, which would otherwise wait forever;
			// null is returned.
			barrier.reset();
		}
		return server;
	}
}
