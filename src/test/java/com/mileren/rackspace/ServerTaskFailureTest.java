package com.mileren.rackspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;
import org.junit.Test;

public class ServerTaskFailureTest {

    private final AtomicInteger attempts = new AtomicInteger();

    private final CloudServersConnection failing = new CloudServersConnection(new File("target")) {
        @Override
        public Server createServer(String name, int imageId, int flavorId, CreateServerOptions... options) {
            attempts.incrementAndGet();
            throw new IllegalStateException("no server can be created");
        }
    };

    private final CyclicBarrier barrier = new CyclicBarrier(2);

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

    private void assertGivesUp(AbstractStartServerTask task) throws Exception {
        // The deployer waits at the barrier for the task it submitted.
        FutureTask<Integer> deployer = new FutureTask<Integer>(barrier::await);
        new Thread(deployer).start();
        while (barrier.getNumberWaiting() == 0) {
            Thread.sleep(10);
        }

        assertNull(task.call());
        assertEquals(3, attempts.get());
        ExecutionException broken = assertThrows(ExecutionException.class, () -> deployer.get(10, TimeUnit.SECONDS));
        assertTrue(broken.getCause() instanceof BrokenBarrierException);
    }
}
