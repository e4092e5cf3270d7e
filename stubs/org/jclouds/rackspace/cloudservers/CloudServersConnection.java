package org.jclouds.rackspace.cloudservers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.jclouds.rackspace.cloudservers.domain.Addresses;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.domain.ServerStatus;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;

/**
 * Stand-in for Rackspace Cloud Servers. Each server is a directory of this machine, root/id-name,
 * that holds the uploaded files at their paths and, as its image, the GigaSpaces stand-in
 * (system property cloudservers.image, default stubs/gigaspaces) at opt/gigaspaces. Its public
 * and private addresses are its own loopback addresses; an SSH server on public port 22 takes
 * root with the admin password and runs each command with /bin/sh, the server's opt directory
 * bound at /opt in a mount namespace of its own.
 */
public class CloudServersConnection {

    private static final AtomicInteger ids = new AtomicInteger();

    private static final SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();

    private static final String SHELL = "mount --bind \"$0\" /opt && exec /bin/sh -c \"$1\"";

    private final File root;

    private final Map<Integer, Server> servers = new ConcurrentHashMap<Integer, Server>();

    private final Map<Integer, SshServer> sshServers = new ConcurrentHashMap<Integer, SshServer>();

    private final SecureRandom random = new SecureRandom();

    public CloudServersConnection(File root) {
        this.root = root;
    }

    public Server createServer(String name, int imageId, int flavorId, CreateServerOptions... options) {
        int id = ids.incrementAndGet();
        try {
            File dir = dir(id, name);
            FileUtils.deleteDirectory(dir);
            File opt = new File(dir, "opt");
            FileUtils.copyDirectory(new File(System.getProperty("cloudservers.image", "stubs/gigaspaces")),
                    new File(opt, "gigaspaces"));
            for (CreateServerOptions option : options) {
                for (Map.Entry<String, byte[]> file : option.getFiles().entrySet()) {
                    FileUtils.writeByteArrayToFile(new File(dir, file.getKey()), file.getValue());
                }
            }
            String adminPass = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            Addresses addresses = new Addresses(List.of(address(1, id)), List.of(address(2, id)));
            sshServers.put(id, startSsh(addresses.getPublicAddresses().get(0), adminPass, opt));
            Server server = new Server(id, name, ServerStatus.BUILD, addresses, adminPass);
            servers.put(id, server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A server is ACTIVE from the first time it is asked for after its creation. */
    public Server getServer(int id) {
        Server server = servers.get(id);
        return new Server(id, server.getName(), ServerStatus.ACTIVE, server.getAddresses(), server.getAdminPass());
    }

    /** Stops the server's SSH server and removes its directory; false if there is no such server. */
    public boolean deleteServer(int id) {
        Server server = servers.remove(id);
        if (server == null) {
            return false;
        }
        try {
            sshServers.remove(id).stop(true);
            FileUtils.deleteDirectory(dir(id, server.getName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    void close() {
        for (SshServer sshd : sshServers.values()) {
            try {
                sshd.stop(true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private File dir(int id, String name) {
        return new File(root, id + "-" + name);
    }

    private static InetAddress address(int network, int id) throws IOException {
        return InetAddress.getByAddress(new byte[] {127, (byte) network, (byte) (id >> 8), (byte) id});
    }

    private static SshServer startSsh(InetAddress host, String adminPass, File opt) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(host.getHostAddress());
        sshd.setPort(22);
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && adminPass.equals(password));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                "unshare", "-m", "/bin/sh", "-c", SHELL, opt.getAbsolutePath(), command).createShell(channel));
        sshd.start();
        return sshd;
    }
}
