/*
 * Stand-in for edtFTPj 2's AdvancedFTPSettings, which no registry serves: holds the one setting
 * that FtpService makes, the connect mode, for FileTransferClient.
 */
package com.enterprisedt.net.ftp;

public class AdvancedFTPSettings {

    private FTPConnectMode connectMode = FTPConnectMode.PASV;

    public void setConnectMode(FTPConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    FTPConnectMode getConnectMode() {
        return connectMode;
    }
}
