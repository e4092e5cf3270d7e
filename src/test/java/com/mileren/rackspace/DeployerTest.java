package com.mileren.rackspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Whole deployments through the Cloud Servers stand-in; each takes a little over two minutes.
 */
public class DeployerTest {

    private static final Logger deployerLog = Logger.getLogger(Deployer.class.getName());

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * A blocking queue, so that the hosted test can wait for the URL with poll; remove in the
     * first test throws NoSuchElementException if no URL was logged.
     */
    private final BlockingQueue<String> spaceUrls = new LinkedBlockingQueue<String>();

    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // matches needs the whole message to fit, so group 1 runs from the prefix to the end
            // of the message.
            Matcher url = Pattern.compile("Your space url is: (.*)").matcher(record.getMessage());
            if (url.matches()) {
                spaceUrls.add(url.group(1));
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void setUp() {
        System.setProperty("cloudservers.root", root.getRoot().getPath());
        deployerLog.addHandler(handler);
    }

    @After
    public void tearDown() {
        // The logger is static, so without this the handler of each finished test would stay
        // attached to it.
        deployerLog.removeHandler(handler);
    }

    @Test(timeout = 10 * 60 * 1000)
    public void deploysAnHADataGridFromAConfigOnTheClassPath() throws Exception {
        Deployer deployer = DeployerFactory.createDeployer("deployer.xml");
        deployer.run();
        deployer.destroy();

        Matcher url = Pattern.compile("jini://(.+)/\\./(datagrid-\\d+)").matcher(spaceUrls.remove());
        assertTrue(url.matches());
        // min 2 GB makes one 3 GB machine, doubled with HA; max 1 GB makes two 0.5 GB partitions.
        File[] runtimes = servers("gs-runtime-");
        assertEquals(2, runtimes.length);
        for (File runtime : runtimes) {
            // Compared after trimming, so the whole file must equal this text exactly.
            assertEquals("services: gsa.global.lus 0 gsa.lus 0 gsa.global.gsm 0 gsa.gsm 0 gsa.gsc 6 LOOKUPLOCATORS: "
                    + url.group(1), read(runtime, "gs-agent.txt"));
        }
        assertEquals("deploy-space -cluster schema=partitioned-sync2backup total_members=2,1 " + url.group(2),
                read(servers("gsm-0")[0], "gs.txt"));
    }

    @Test
    public void hostedDeployerDeploysOnStartAndClosesTheCloudOnShutdown() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("hosted.xml");
        // Creating the context starts the deployer; poll gives null, and the test fails, if no URL
        // is logged within ten minutes.
        assertNotNull(spaceUrls.poll(10, TimeUnit.MINUTES));

        // The stand-in gives server id n the public address 127.1.(n / 256).(n % 256).
        int id = Integer.parseInt(servers("gsm-0")[0].getName().split("-")[0]);
        // For example, id 300 gives 300 >> 8 = 1 and (byte) 300 = 44, so the address is
        // 127.1.1.44.
        InetAddress gsm = InetAddress.getByAddress(new byte[] {127, 1, (byte) (id >> 8), (byte) id});
        // This connection must succeed, so the refusal after close shows that close stopped the
        // SSH server.
        new Socket(gsm, 22).close();
        ctx.close();
        try {
            new Socket(gsm, 22).close();
            // Only ConnectException counts as refused; any other IOException fails the test.
            fail("the GSM server still takes SSH connections");
        } catch (ConnectException expected) {
        }
    }

    private File[] servers(String name) {
        // Server directories are named id-name, so "gsm-0" matches "12-gsm-0", and the trailing .*
        // lets "gs-runtime-" match every runtime server.
        return root.getRoot().listFiles((dir, file) -> file.matches("\\d+-" + name + ".*"));
    }

    private static String read(File server, String file) throws Exception {
        return FileUtils.readFileToString(new File(server, "opt/" + file), StandardCharsets.UTF_8).trim();
    }
}
