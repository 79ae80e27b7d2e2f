package sipstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the SFTP server the firmware upgrade downloads from (firmware.example can't be had
 * here), on Apache MINA sshd with its SFTP subsystem. It checks the user and password and serves
 * home/<type>/MEGA.bin for each type, a small firmware whose first line is its version.
 */
public class FirmwareSftpStub {

    private final SshServer mServer = SshServer.setUpDefaultServer();

    /** strVersions such as "SiP-F2:V2.1,SiP-U2:V3.0"; the files are written under root. */
    public FirmwareSftpStub(Path root, String strUser, String strPassword, String strVersions) throws Exception {
        for (String strPair : strVersions.split(",")) {
            Path firmware = root.resolve("home/" + strPair.split(":")[0] + "/MEGA.bin");
            Files.createDirectories(firmware.getParent());
            StringBuilder image = new StringBuilder(strPair.split(":")[1] + "\n");
            while (image.length() < 1500) {
                image.append(strPair).append(' ');
            }
            Files.write(firmware, image.toString().getBytes(StandardCharsets.US_ASCII));
        }
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("EC");
        mServer.setKeyPairProvider(hostKey);
        mServer.setPasswordAuthenticator((user, password, session) -> user.equals(strUser) && password.equals(strPassword));
        mServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        mServer.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // The SFTP client asks "id -u" and "id -G" before reading; the files belong to user 0.
        mServer.setCommandFactory((channel, strCommand) -> new AbstractCommandSupport(strCommand, null) {
            @Override
            public void run() {
                try {
                    // Any "id" command prints 0 and exits 0, whatever its options, unlike the real
                    // id, which prints the caller's ids. Other commands print nothing and exit
                    // 127.
                    getOutputStream().write((strCommand.startsWith("id ") ? "0\n" : "").getBytes(StandardCharsets.US_ASCII));
                    getOutputStream().flush();
                    onExit(strCommand.startsWith("id ") ? 0 : 127);
                } catch (java.io.IOException e) {
                    onExit(1, e.toString());
                }
            }
        });
    }

    public void Start(String strAddress, int nPort) throws Exception {
        mServer.setHost(strAddress);
        mServer.setPort(nPort);
        mServer.start();
    }

    public void Stop() throws Exception {
        mServer.stop(true);
    }
}
