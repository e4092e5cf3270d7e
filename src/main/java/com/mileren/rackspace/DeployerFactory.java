/*
 * Builds the Deployer from a Spring XML context and returns its bean named deployer. Given file
 * names, each is looked up as a class-path resource and turned into a file URL. With none,
 * config/config.xml under the working directory is tried, then ../config/config.xml if that fails.
 */
package com.mileren.rackspace;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;

public class DeployerFactory {

    public static Deployer createDeployer(String...configFiles) {

        ApplicationContext ctx = null;

        if (configFiles.length > 0) {

            List<URL> urls = new ArrayList<URL>();

            for (String configFile : configFiles) {

                FileSystemResourceLoader loader =
                        new FileSystemResourceLoader();
                // The lookup goes through the class loader, so names are relative to the class
                // path.
                urls.add(loader.getClassLoader().getResource(configFile));

            }

            if (!urls.isEmpty()) {

                String [] configs = new String[urls.size()];

                for (int i=0;i<configs.length;++i) {
                    // Spaces encoded as %20 in the resource path are restored so the file can be
                    // found.
                    configs[i] =
                            "file://" + urls.get(i).getFile().replace("%20", " ");
                }
                ctx = new FileSystemXmlApplicationContext(configs);
            }
        } else {
            try {
                ctx =
                        new FileSystemXmlApplicationContext(
                                new String[] {"config/config.xml"});
            } catch (Exception e) {
                ctx =
                        new FileSystemXmlApplicationContext(
                                new String[] {"../config/config.xml"});
            }
        }
        return (Deployer) ctx.getBean("deployer");
    }
}
