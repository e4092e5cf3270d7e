/*
 * Runs one shell command as root on a cloud server over SSH, using the server's first public
 * address and admin password. It reads the command's output until a start marker appears, the
 * channel closes or a time limit passes. The session and channel are fields reset on each call and
 * torn down in the finally block, so one instance runs one command at a time.
 */
package com.mileren.rackspace.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.rackspace.cloudservers.domain.Server;

public class SSHUtils {

	protected static final Log logger = LogFactory.getLog(SSHUtils.class);

	private JSch jsch;

	private Channel channel;

	private Session session;

	static final int DEFAULT_BUFFER_SIZE = 4096;

	static final long TIMEOUT = 300000;
	static final long POLL_TIMEOUT = 10000;

	public SSHUtils() {
		this.jsch = new JSch();
	}

	public void runSSHCommand(Server server, String command) throws IOException {
		try {
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session = jsch.getSession(
					"root",
					server.getAddresses().getPublicAddresses().get(0)
							.getHostAddress(), 22);
			session.setConfig(config);
			session.setPassword(server.getAdminPass());
			int counter = 0;
			// Keeps calling connect until the session is up or ten attempts have thrown; the
			// exceptions are swallowed and only counted.
			while (!session.isConnected() && counter < 10) {
				try {
					session.connect();
				} catch (Exception ex) {
					counter++;
				}
			}

			channel = session.openChannel("exec");
			logger.info(" [ " + server.getName() + " ] running ssh command: "
					+ command);

			((ChannelExec) channel).setCommand(command);
			channel.setOutputStream(System.out);
			InputStream is = channel.getInputStream();

			channel.connect();

			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			long endTime = System.currentTimeMillis() + TIMEOUT;
			// With TIMEOUT at 300000 ms and a 10000 ms sleep per poll, output is checked about 30
			// times before the loop gives up.
			while (System.currentTimeMillis() < endTime) {
				while (is.available() > 0) {
					int count = is.read(buffer, 0, DEFAULT_BUFFER_SIZE);
					if (count < 0) {
						break;
					}
					// The marker is searched in all the output gathered so far, so it is found
					// even when it is split across two reads.
					bos.write(buffer, 0, count);
					// stop as soon as the agent reports a successful start
					if (bos.toString().contains("GSA started successfully")) {
						// Returning here still runs the finally block, which disconnects, and the
						// exit status is not checked on this path.
						return;
					}
				}

				if (channel.isClosed()) {
					break;
				}
				try {
					Thread.sleep(POLL_TIMEOUT);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw ie;
				}
			}
			// a command that fails, or neither ends nor reports a start in time, fails the call;
			// the status is read from the channel, as it may close during the last poll's sleep
			if (!channel.isClosed()) {
				throw new IOException("no result in " + TIMEOUT + " ms");
			}
			if (channel.getExitStatus() != 0) {
				throw new IOException("exit status " + channel.getExitStatus());
			}
		} catch (Exception e) {
			// The IOExceptions thrown above and a rethrown InterruptedException are wrapped here
			// too, with the server in the message.
			throw new RuntimeException("Server : " + server.toString(), e);
		} finally {
			if (channel != null && session != null) {
				channel.disconnect();
				session.disconnect();
			}
		}
	}
}
