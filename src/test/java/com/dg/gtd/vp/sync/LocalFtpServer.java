package com.dg.gtd.vp.sync;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** A real FTP server on 127.0.0.1, on a free port, whose one user keeps its files in home; a rule. */
final class LocalFtpServer extends ExternalResource {

    /**
     * The one account's credentials, which tests type into the settings screen or write into
     * preferences.
     */
    static final String USER = "sync";
    static final String PASSWORD = "s3cret";

    File home;
    int port;
    private FtpServer server;

    @Override
    protected void before() throws Exception {
        home = Files.createTempDirectory("ftp").toFile();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // 0 asks the system for any free port; the real one is known only after start.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data connections also stay on loopback, with "0" leaving the port to the system.
        data.setPassivePorts("0");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Write permission lets the sync store, rename and delete files on the server.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // Only DefaultFtpServer exposes its listeners, hence the cast; the bound port is read
        // after start.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * Tests create and inspect server files directly on disk through this path.
     */
    File file(String name) {
        return new File(home, name);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
