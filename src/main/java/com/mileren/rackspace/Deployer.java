/*
 * Sets up a data grid on cloud servers. It creates the GSM servers first and waits for all their
 * private IPs. It then creates the runtime servers, which are given those IPs, and finally runs
 * the deploy script on the first GSM server over SSH. Tasks run on a fixed pool, and a two-party
 * barrier shared with every task lets the submitting thread hand out a task only after the
 * previous one has created its server.
 */
package com.mileren.rackspace;

import com.mileren.rackspace.utils.SSHUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.rackspace.cloudservers.CloudServersConnection;
import org.jclouds.rackspace.cloudservers.CloudServersContext;
import org.jclouds.rackspace.cloudservers.CloudServersContextBuilder;
import org.jclouds.rackspace.cloudservers.domain.Server;

public class Deployer implements Runnable {

    private static final Log logger =
            LogFactory.getLog(Deployer.class);

    private CloudServersContext context;

    private CloudServersConnection connection;

    private String user;

    private String apiKey;

    private ExecutorService exe;

    private int deploymentPoolSize = 4;

    private int imageId = 7;

    private int flavorId = 5;

    private int minMemorySize;
    
    private int maxMemorySize;

    private int gsmNumber = 2;

    private boolean HA = false;

    private int backups = 0;

    private CyclicBarrier barrier;

    public Deployer() {

    }

    public Deployer(String user, String apiKey) {
        this.user = user;
        this.apiKey = apiKey;
        context =
                CloudServersContextBuilder.newBuilder(user, apiKey)
                    .buildContext();
        connection = context.getConnection();
        
        exe = Executors.newFixedThreadPool(deploymentPoolSize);
        // The two parties are this thread and the task currently creating a server; each submit is
        // followed by await, so server creations happen one after another.
        barrier = new CyclicBarrier(2);
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setFlavorId(int flavorId) {
        this.flavorId = flavorId;
    }

    public void setMinMemorySize(int minMemorySize) {
        this.minMemorySize = minMemorySize;
    }
    
    public void setMaxMemorySize(int maxMemorySize) {
        this.maxMemorySize = maxMemorySize;
    }

    public void setGsmNumber(int gsmNumber) {
        this.gsmNumber = gsmNumber;
    }

    public void setHA(boolean HA) {
        this.HA = HA;
    }

    @PostConstruct
    void init() {
        // Runs the deployment on its own thread so init returns at once; the thread ends after it.
        ExecutorService starter = Executors.newFixedThreadPool(1);
        starter.execute(this);
        starter.shutdown();
    }

    public void run() {

        try {
            createDataGrid(minMemorySize,maxMemorySize);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            e.printStackTrace();
        }
    }

    public void createDataGrid(int min, int max) throws Exception {
        
        // Example: min 7 gives ceil(7/3) = 3 machines, and max 4 gives ceil(4/0.5) = 8 partitions.
        int machines = calculateMachinesNumber(min);
        int partitions = calculatePartitionedNumber(max);
                
        Random random = new Random();
        String dataGridName = "datagrid-" + random.nextInt(100000);
        
        // HA machines need to be doubled 
        if (HA) {
            // With HA, 3 machines become 6, and one backup per partition is passed to the deploy
            // script.
            machines *= 2;
            backups = 1;
        }
        
        PrivateIPs ips = new PrivateIPs(gsmNumber);
        
        List<Future<Server>> gsmResults = new ArrayList<Future<Server>>();
        for(int i=0; i < gsmNumber; ++i) {
            gsmResults.add(exe.submit(new StartGSMServerTask(connection, "gsm-" + i, flavorId, imageId, ips, barrier)));
            // Returns once the task has created its server and met the barrier. A task that gives
            // up resets the barrier, so this await throws BrokenBarrierException and
            // createDataGrid ends.
            barrier.await();
        }

        // Each GSM task adds its IP after meeting the barrier, so this wait covers the gap until
        // every GSM IP is recorded, before the runtime tasks that read the list are started.
        ips.await();
        
        
        List<Future<Server>> results = new ArrayList<Future<Server>>();
        for(int i=0; i < machines; ++i) {
            results.add(exe.submit(new StartServerTask(connection, "gs-runtime-" + i, flavorId,imageId, ips, barrier)));
            barrier.await();
        }
        
        for (int i=0;i<gsmNumber;++i) {
            // get blocks until each task has finished its attempts; a task that gave up yields
            // null.
            System.out.println(gsmResults.get(i).get());
        }

        for (int i=0;i<machines;++i) {
            System.out.println(results.get(i).get());
        }

        SSHUtils ssh = new SSHUtils();

        // The deploy script runs only on the first GSM server, with the partition count, backup
        // count and grid name as arguments.
        ssh.runSSHCommand(
                gsmResults.get(0).get(),
                "cd /opt; chmod a+x deploy-datagrid.sh; sed -i 's/\\r//' *; sh deploy-datagrid.sh "
                        + partitions + " " + backups + " " + dataGridName);
        
        logger.info("Your space url is: jini://" + getIps(ips) + "/./" + dataGridName);
    }

    
    private int calculateMachinesNumber(double memory) {
    	
    	double machineMemory = 3.0;
    	return (int)Math.ceil(memory / machineMemory);    	
    }
    
    private int calculatePartitionedNumber(double memory) {
    	
    	double gscMemory = 0.5;
    	return (int)Math.ceil(memory / gscMemory);
    }
    
    private String getIps(PrivateIPs ips) {
        String result = "";
        for(String ip : ips.getIps())
            result += ip + ",";
        // Joins the IPs with commas and drops the trailing one: a and b give "a,b".
        return result.substring(0, result.length()-1);
    }
    
    @PreDestroy
    void destroy() {
        // Closes the cloud context and lets the pool's threads end once the queued tasks are done.
        context.close();
        exe.shutdown();
    }

    public static void main(String[] args) {


        try {
            Deployer deployer = DeployerFactory.createDeployer(args);
            // Runs the deployment on this thread with the configured memory sizes; the process
            // exits with 1 on any exception and 0 otherwise.
            deployer.createDataGrid(deployer.minMemorySize, deployer.maxMemorySize);
            deployer.destroy();

        } catch (Exception e) {
            logger.error(e.toString(), e);
            System.exit(1);
        }
        System.exit(0);
    }
}
