package com.dorsatec.utils.test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An in-process SSH and SFTP server on 127.0.0.1 for tests, rooted at a folder, that takes any
 * password; its host key is written to a known_hosts file in the folder sshDir.
 */
public class SshServers {

    public static SshServer start(int port, Path root, File sshDir, String knownHostsName) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("hostkey"));
        keys.setAlgorithm("EC");
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((user, password, session) -> true);
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
        String host = server.getPort() == 22 ? "127.0.0.1" : "[127.0.0.1]:" + server.getPort();
        // Takes the first key the provider holds and writes it in OpenSSH public key text.
        String key = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
        // Creates sshDir if needed; Files.write then replaces any existing file rather than
        // appending to it.
        sshDir.mkdirs();
        Files.write(new File(sshDir, knownHostsName).toPath(), (host + " " + key + "\n").getBytes());
        return server;
    }
}
