package com.prilano.plugin.enterPriseWeChatToolKits;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the exploded web application (default target/weChatToolKits) in embedded Tomcat 9 at /weChatToolKits.
 * Arguments: [port (default 19060)] [web application folder].
 */
public class TomcatStart {

    public static Tomcat start(int port, File webapp) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(webapp.getAbsoluteFile().getParentFile(), "tomcat").getPath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/weChatToolKits", webapp.getAbsolutePath());
        // the libraries are in WEB-INF/lib; the JVM's class path is not scanned
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws LifecycleException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19060;
        File webapp = new File(args.length > 1 ? args[1] : "target/weChatToolKits");
        start(port, webapp).getServer().await();
    }
}
