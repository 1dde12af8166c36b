/*
 * Stand-in for edtFTPj 2's FileTransferClient, which no registry serves. It keeps only the members
 * that FtpService and FtpActivity call and hands each on to edtFTPj 1.5.3's FTPClient, which does
 * the real FTP work. Transfers are binary, as edtFTPj 2's are.
 */
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

public class FileTransferClient {

    private final FTPClient ftp = new FTPClient();
    private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();
    private String remoteHost;
    private int remotePort = 21;
    private String userName;
    private String password;
    private int timeout;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public AdvancedFTPSettings getAdvancedFTPSettings() {
        return advancedSettings;
    }

    /** Connects and logs in with the settings given. */
    public void connect() throws FTPException, IOException {
        ftp.setRemoteHost(remoteHost);
        ftp.setRemotePort(remotePort);
        ftp.setTimeout(timeout);
        ftp.setConnectMode(advancedSettings.getConnectMode());
        // Servers send LIST dates with English month names.
        ftp.setParserLocale(Locale.ENGLISH);
        ftp.connect();
        ftp.login(userName, password);
        ftp.setType(FTPTransferType.BINARY);
    }

    public boolean isConnected() {
        return ftp.connected();
    }

    public void changeDirectory(String directory) throws FTPException, IOException {
        ftp.chdir(directory);
    }

    public FTPFile[] directoryList() throws FTPException, IOException, ParseException {
        return directoryList(".");
    }

    public FTPFile[] directoryList(String directory) throws FTPException, IOException, ParseException {
        return ftp.dirDetails(directory);
    }

    public void downloadFile(String localPath, String remoteFile) throws FTPException, IOException {
        ftp.get(localPath, remoteFile);
    }

    public void uploadFile(String localPath, String remoteFile) throws FTPException, IOException {
        ftp.put(localPath, remoteFile);
    }

    public void deleteFile(String remoteFile) throws FTPException, IOException {
        ftp.delete(remoteFile);
    }

    public void disconnect() throws FTPException, IOException {
        ftp.quit();
    }
}
