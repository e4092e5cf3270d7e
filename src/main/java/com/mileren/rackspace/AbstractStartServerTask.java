/*
 * Base for tasks that create one cloud server and return it from call. Subclasses build the create
 * options and drive the attempts. This class submits the creation through the shared connection,
 * deletes a failed attempt's server, and polls until the server reports ACTIVE.
 */
package com.mileren.rackspace;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.domain.ServerStatus;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;

public abstract class AbstractStartServerTask implements Callable<Server> {

    protected static final Log logger =
            LogFactory.getLog(AbstractStartServerTask.class);

    protected CloudServersConnection connection;

    /**
     * Number of creation attempts each subclass's call loop makes before it gives up and returns
     * null.
     */
    protected int retries = 3;
    
    protected AbstractStartServerTask(CloudServersConnection connection) {
        this.connection = connection;
    }

    public Server createServer(String serverName, int flavorId, int imageId, CreateServerOptions options) {
        logger.info("Loading Server - Name:" + serverName + " FlavorId:" + flavorId + " ImageId:" + imageId + "... ");
        // The connection takes the image id before the flavor id, so the order is swapped from
        // this method's parameters.
        return connection.createServer(serverName, imageId, flavorId, options);
    }

    /**
     * Deletes the server of a failed attempt, so that it is not left running; a failed delete is
     * logged and the task goes on.
     */
    protected void deleteServer(Server server) {
        try {
            connection.deleteServer(server.getId());
        } catch (Exception ex) {
            logger.error("delete server " + server.getName() + " Failed", ex);
        }
    }

	protected ServerStatus waitUntilServerIsActive(Server server) throws Exception {

		// Wait for maximum 6 minutes.
		long endTime = System.currentTimeMillis() + 6 * 60 * 1000;
		Server currentServer = connection.getServer(server.getId());

		// Polls every ten seconds. The deadline is checked before each sleep, so a server that
		// never becomes ACTIVE ends in a RuntimeException soon after six minutes instead of a
		// return.
		while (currentServer.getStatus().compareTo(ServerStatus.ACTIVE) != 0) {

			if (System.currentTimeMillis() > endTime) {
				throw new RuntimeException("Server [ " + server.getName() + " ] uptime is more then 6 min");
			}

			Thread.sleep(10000);

			currentServer = connection.getServer(server.getId());
		}
		return currentServer.getStatus();
	}

}
