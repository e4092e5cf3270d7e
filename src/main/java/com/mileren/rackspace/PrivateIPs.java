/*
 * Collects the GSM servers' private IPs from several threads. The latch counts down once per add,
 * so await returns after as many adds as the constructor's count.
 */
package com.mileren.rackspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PrivateIPs {

    private int gsms;
    
    public PrivateIPs(int gsms) {
        this.gsms = gsms;
        
        ips = Collections.synchronizedList(new ArrayList<String>(this.gsms));
        latch = new CountDownLatch(this.gsms);
    }
    
    private List<String> ips;
    
    private CountDownLatch latch;

    public void await() {
        try {
            // An interruption while waiting is printed, and await returns early.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public void add (String ip) {
        ips.add(ip);
        latch.countDown();
    }
    
    public List<String> getIps() {
        return ips;
    }
    
}
