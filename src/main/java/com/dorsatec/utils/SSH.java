/*
 * Runs commands and copies files on a remote host over one password-authenticated SSH session that
 * the constructor opens and every call shares until close. Host keys are checked strictly against
 * the user's ~/.ssh/known_hosts, so a host missing from that file fails at connect. Each exec,
 * execAsync or copy opens its own channel on that session: exec waits and returns the command's
 * standard output, execAsync returns as soon as the command starts, and copy uploads through SFTP.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.io.StreamGobbler;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class SSH implements Closeable {

    private Session session;

    public SSH(String user, String pass, String host) {
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            session = jsch.getSession(user, host);
            Properties prop = new Properties();
            prop.put("StrictHostKeyChecking", "yes");
            session.setConfig(prop);
            session.setPassword(pass);
            session.connect();
        } catch (JSchException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Echoes the command to standard output, then blocks until the remote output stream ends and
     * returns it as text, with stderr handed to StreamGobbler.console; the finally closes the
     * channel whether the command succeeds or fails.
     */
    public String exec(String command) {
        System.out.println(command);
        ChannelExec exec = null;
        try {
            exec = (ChannelExec) session.openChannel("exec");
            exec.setErrStream(System.err);
            exec.setOutputStream(System.out);
            InputStream in = exec.getInputStream();
            exec.setCommand(command);
            exec.connect();
            StreamGobbler.console(exec.getErrStream());
            return IOUtils.toString(in);
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (exec != null) exec.disconnect();
        }
    }

    /**
     * Changes into dest on the remote side and writes the stream there under filename; the stream
     * is not closed here, so the caller keeps ownership of it.
     */
    public void copy(InputStream is, String filename, String dest) {
        ChannelSftp channel = null;
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            channel.cd(dest);
            channel.put(is, filename);
            channel.disconnect();
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (channel != null) channel.disconnect();
        }

    }

    /**
     * Returns once the command has started; it runs to its end, its output going to the console
     * through the gobbler.
     */
    public void execAsync(String command) {
        System.out.println(command);
        ChannelExec exec = null;
        try {
            exec = (ChannelExec) session.openChannel("exec");
            exec.setErrStream(System.err);
            exec.setOutputStream(System.out);
            InputStream in = exec.getInputStream();
            exec.setCommand(command);
            exec.connect();
            StreamGobbler.console(in);
            StreamGobbler.console(exec.getErrStream());
        } catch (Exception e) {
            // the channel stays open while the command runs; only a failed start closes it
            if (exec != null) exec.disconnect();
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the session; commands started by execAsync that still run end with it.
     */
    @Override
    public void close() {
        session.disconnect();
    }

}
