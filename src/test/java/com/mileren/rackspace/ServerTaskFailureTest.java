package com.mileren.rackspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mileren.rackspace.utils.SSHUtils;

public class ServerTaskFailureTest {

    /**
     * Counts createServer calls on both kinds of connection; JUnit makes a new instance for each
     * test, so every test starts at zero.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    /**
     * Its root is never used, because createServer throws before any server is made.
     */
    private final CloudServersConnection failing = new CloudServersConnection(new File("target")) {
        @Override
        public Server createServer(String name, int imageId, int flavorId, CreateServerOptions... options) {
            attempts.incrementAndGet();
            throw new IllegalStateException("no server can be created");
        }
    };

    private final CyclicBarrier barrier = new CyclicBarrier(2);

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final List<Server> created = new CopyOnWriteArrayList<Server>();

    /**
     * Ids in the order deleteServer was called, compared with the created ids in that order.
     */
    private final List<Integer> deleted = new CopyOnWriteArrayList<Integer>();

    @Test
    public void configNameMissingFromTheClassPathMakesCreateDeployerThrow() {
        assertThrows(RuntimeException.class, () -> DeployerFactory.createDeployer("missing.xml"));
    }

    @Test
    public void gsmTaskGivesUpAfterItsRetriesAndBreaksTheDeployersBarrier() throws Exception {
        assertGivesUp(new StartGSMServerTask(failing, "gsm-0", 5, 7, new PrivateIPs(1), barrier));
    }

    @Test
    public void runtimeTaskGivesUpAfterItsRetriesAndBreaksTheDeployersBarrier() throws Exception {
        assertGivesUp(new StartServerTask(failing, "gs-runtime-0", 5, 7, new PrivateIPs(1), barrier));
    }

    @Test(timeout = 60 * 1000)
    public void gsmTaskRetryDeletesTheFailedServerReplacesItsIpAndMeetsTheBarrierOnce() throws Exception {
        PrivateIPs ips = new PrivateIPs(1);
        assertRetriesDeleteFailedServersAndMeetTheBarrierOnce(
                new StartGSMServerTask(neverActive(), "gsm-0", 5, 7, ips, barrier));
        // ips holds only the second server's private address, so the failed server's address was
        // replaced, not kept.
        assertEquals(List.of(created.get(1).getAddresses().getPrivateAddresses().get(0).getHostAddress()),
                ips.getIps());
    }

    @Test(timeout = 60 * 1000)
    public void runtimeTaskRetryDeletesTheFailedServerAndMeetsTheBarrierOnce() throws Exception {
        assertRetriesDeleteFailedServersAndMeetTheBarrierOnce(
                new StartServerTask(neverActive(), "gs-runtime-0", 5, 7, new PrivateIPs(1), barrier));
    }

    @Test(timeout = 60 * 1000)
    public void remoteCommandThatExitsWithAnErrorMakesRunSSHCommandThrow() {
        CloudServersConnection connection = new CloudServersConnection(root.getRoot());
        Server server = connection.createServer("gsm-0", 7, 5);
        try {
            // The remote shell exits with status 3, and runSSHCommand must turn that into a
            // RuntimeException.
            assertThrows(RuntimeException.class, () -> new SSHUtils().runSSHCommand(server, "exit 3"));
        } finally {
            // Deleting in finally stops this server's SSH listener even when the assertion fails.
            connection.deleteServer(server.getId());
        }
    }

    /** Creates two servers that never turn active, then no more. */
    private CloudServersConnection neverActive() {
        return new CloudServersConnection(root.getRoot()) {
            @Override
            public Server createServer(String name, int imageId, int flavorId, CreateServerOptions... options) {
                // Calls 1 and 2 create servers; call 3 and later throw.
                if (attempts.incrementAndGet() > 2) {
                    throw new IllegalStateException("no server can be created");
                }
                Server server = super.createServer(name, imageId, flavorId, options);
                created.add(server);
                return server;
            }

            @Override
            public Server getServer(int id) {
                // The task therefore never sees the server turn ACTIVE and must treat it as
                // failed.
                throw new IllegalStateException("the server never turns active");
            }

            @Override
            public boolean deleteServer(int id) {
                deleted.add(id);
                return super.deleteServer(id);
            }
        };
    }

    private void assertRetriesDeleteFailedServersAndMeetTheBarrierOnce(AbstractStartServerTask task)
            throws Exception {
        // The deployer meets the task once at the barrier; a second await by the task would wait forever.
        FutureTask<Integer> deployer = new FutureTask<Integer>(barrier::await);
        new Thread(deployer).start();

        assertNull(task.call());
        // Throws TimeoutException if the task never met the barrier.
        deployer.get(10, TimeUnit.SECONDS);
        assertEquals(2, created.size());
        // Both servers must be deleted, in the order they were created.
        assertEquals(List.of(created.get(0).getId(), created.get(1).getId()), deleted);
    }

    private void assertGivesUp(AbstractStartServerTask task) throws Exception {
        // The deployer waits at the barrier for the task it submitted.
        FutureTask<Integer> deployer = new FutureTask<Integer>(barrier::await);
        new Thread(deployer).start();
        // Waits until the deployer thread is parked at the barrier, so that the task finds it
        // waiting when it gives up.
        while (barrier.getNumberWaiting() == 0) {
            Thread.sleep(10);
        }

        assertNull(task.call());
        // Three createServer attempts before giving up.
        assertEquals(3, attempts.get());
        ExecutionException broken = assertThrows(ExecutionException.class, () -> deployer.get(10, TimeUnit.SECONDS));
        // FutureTask wraps the deployer's failed await, so the BrokenBarrierException is the
        // cause.
        assertTrue(broken.getCause() instanceof BrokenBarrierException);
    }
}
