/*
 * Picks an IFtpTools implementation from the server's ftpType and gives it the host, the numeric
 * port, the user and the DES-decrypted password. Port text that is not a number throws
 * NumberFormatException before any connection object is built.
 */
package jes.sys.utils.owl;

import jes.sys.entity.owl.OwlFtpServer;
import jes.tools.FtpTools;
import jes.tools.FtpsTools;
import jes.tools.IFtpTools;
import jes.tools.SftpTools;
import jes.utils.third.DESEncrypter;

public class FtpFactory {

    /**
     * this method for create ftp connection...
     * @param owlFtpserver
     * @return IFtpTools
     */
    public static IFtpTools crateFtpConnection(OwlFtpServer owlFtpserver) {
        // Exact, case-sensitive match: "ftp" gives plain FTP, "sftp" gives SFTP, and every other
        // value, including "FTPS" or empty, gives FTPS. A null type throws NullPointerException.
        if (owlFtpserver.getFtpType().equals("ftp")) {
            // The FTP and FTPS branches both pass passive mode off, the argument 1 and GBK
            // encoding; the SFTP branch passes only host, port and credentials.
            return new FtpTools(owlFtpserver.getHostIp(),
                    Integer.parseInt(owlFtpserver.getHostPort()),
                    owlFtpserver.getFtpUser(),
                    DESEncrypter.decrypt(owlFtpserver.getFtpPwd()),
                    FtpTools.FtpMode.PASV_OFF, 1, "GBK");
        } else if (owlFtpserver.getFtpType().equals("sftp")) {
            return new SftpTools(owlFtpserver.getHostIp(),
                    Integer.parseInt(owlFtpserver.getHostPort()),
                    owlFtpserver.getFtpUser(),
                    DESEncrypter.decrypt(owlFtpserver.getFtpPwd()));
        } else {
            return new FtpsTools(owlFtpserver.getHostIp(),
                    Integer.parseInt(owlFtpserver.getHostPort()),
                    owlFtpserver.getFtpUser(),
                    DESEncrypter.decrypt(owlFtpserver.getFtpPwd()),
                    FtpsTools.FtpSMode.PASV_OFF, 1, "GBK");
        }

    }

}
