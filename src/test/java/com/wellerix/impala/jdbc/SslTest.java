package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSL on the binary and HTTP transports: trust store, client key store, the self-signed
 * and name-mismatch settings. Key stores: server (localhost, 127.0.0.1), other (other.example),
 * client; trust.p12 trusts all three.
 */
@Timeout(60)
class SslTest extends StandInTestBase
{
    /**
     * Password for every key store and trust store made here. keytool gets it as -storepass, and
     * the servers and URLs pass it as well.
     */
    static final String PASSWORD = "changeit";

    /**
     * Every test repeats its checks for each of these transports.
     */
    private static final String[] MODES = { "binary", "http" };

    @TempDir
    static Path s_dir;

    /**
     * URL tail naming trust.p12 and its password, appended where the client should trust the
     * generated certificates.
     */
    private static String s_trust;

    @BeforeAll
    static void makeKeyStores() throws Exception
    {
        s_trust = ";SSLTrustStore=" + s_dir.resolve("trust.p12") + ";SSLTrustStorePwd=" + PASSWORD;
        keyStore(s_dir, "server", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
        keyStore(s_dir, "other", "CN=other.example", "-ext", "SAN=dns:other.example");
        keyStore(s_dir, "client", "CN=client");
        for (String name : new String[] { "server", "other", "client" })
        {
            keytool(s_dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-file", name + ".crt");
            // Each certificate is exported to a .crt file and imported into trust.p12. keytool
            // creates trust.p12 on the first import.
            keytool(s_dir, "-importcert", "-noprompt", "-alias", name, "-file", name + ".crt", "-keystore", "trust.p12");
        }
    }

    /** Makes in_dir/in_name.p12 with a self-signed key pair named in_name. */
    static Path keyStore(Path in_dir, String in_name, String in_subject, String... in_more) throws Exception
    {
        // An RSA key pair valid for two days, stored as in_name.p12. The relative name lands in
        // in_dir because keytool runs there; in_more appends options such as -ext.
        List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", in_name, "-keyalg", "RSA",
            "-validity", "2", "-dname", in_subject, "-keystore", in_name + ".p12"));
        args.addAll(Arrays.asList(in_more));
        keytool(in_dir, args.toArray(new String[0]));
        return in_dir.resolve(in_name + ".p12");
    }

    private static void keytool(Path in_dir, String... in_args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        // Uses the keytool of the running JDK, found from java.home, so nothing depends on PATH.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(in_args));
        command.addAll(Arrays.asList("-storepass", PASSWORD));
        // Running in in_dir makes relative store and certificate names resolve there. stderr is
        // merged into stdout for the failure message.
        Process p = new ProcessBuilder(command).directory(in_dir.toFile()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream())
        {
            byte[] buffer = new byte[4096];
            // Reads the output to the end before waitFor, so a full pipe cannot stall keytool. The
            // collected text becomes the message if the exit code is not 0.
            for (int n; 0 < (n = in.read(buffer)); )
            {
                out.write(buffer, 0, n);
            }
        }
        assertEquals(0, p.waitFor(), out.toString());
    }

    private StandInServer startSsl(String in_mode, String in_keyStore, String... in_more) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList(
            "--ssl", "--keystore", s_dir.resolve(in_keyStore + ".p12").toString(), "--keystore-password", PASSWORD));
        if ("http".equals(in_mode))
        {
            args.add("--http");
        }
        args.addAll(Arrays.asList(in_more));
        return start(args.toArray(new String[0]));
    }

    private static String url(StandInServer in_server, String in_mode, String in_tail)
    {
        // URL with SSL on over the given transport; in_tail adds trust or key store settings.
        return url(in_server, ";TransportMode=" + in_mode + ";SSL=1" + in_tail);
    }

    @Test
    void connectsWithATrustStore() throws Exception
    {
        for (String mode : MODES)
        {
            assertEquals(1, selectOne(url(startSsl(mode, "server"), mode, s_trust)), mode);
        }
    }

    @Test
    void refusesCertificatesThatTheSettingsDoNotAccept() throws Exception
    {
        for (String mode : MODES)
        {
            StandInServer server = startSsl(mode, "server");
            // Without a trust store the self-signed certificate cannot be verified.
            // AllowSelfSigned=1 then lets the same server through.
            SQLException e = assertThrows(SQLException.class, () -> selectOne(url(server, mode, "")), mode);
            assertTrue(e.getMessage().contains("PKIX path building failed"), e.getMessage());
            assertEquals(1, selectOne(url(server, mode, ";AllowSelfSigned=1")), mode);

            StandInServer other = startSsl(mode, "other");
            e = assertThrows(SQLException.class, () -> selectOne(url(other, mode, s_trust)), mode);
            assertTrue(e.getMessage().contains("does not match"), e.getMessage());
            assertEquals(1, selectOne(url(other, mode, s_trust + ";CertNamesMismatch=1")), mode);
        }
    }

    @Test
    void sendsTheClientKeyStoreWhenTheServerAsks() throws Exception
    {
        for (String mode : MODES)
        {
            // Given a trust store, the server asks for a client certificate, so the connection
            // without SSLKeyStore must fail.
            StandInServer server = startSsl(mode, "server",
                "--truststore", s_dir.resolve("trust.p12").toString(), "--truststore-password", PASSWORD);
            assertThrows(SQLException.class, () -> selectOne(url(server, mode, s_trust)), mode);
            String keys = ";SSLKeyStore=" + s_dir.resolve("client.p12") + ";SSLKeyStorePwd=" + PASSWORD;
            assertEquals(1, selectOne(url(server, mode, s_trust + keys)), mode);
            // Once connected, the client key store file must not be held open. toRealPath matches
            // the resolved paths that /proc shows.
            assertFalse(openFiles().contains(s_dir.resolve("client.p12").toRealPath()), mode);
        }
    }

    /** The files that this process holds open. */
    private static List<Path> openFiles() throws IOException
    {
        List<Path> files = new ArrayList<Path>();
        // Each entry in /proc/self/fd is a symbolic link to a file this process holds open, so
        // this relies on a Linux /proc.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path descriptor : descriptors)
            {
                try
                {
                    files.add(Files.readSymbolicLink(descriptor));
                }
                catch (IOException e)
                {
                    // closed meanwhile
                }
            }
        }
        return files;
    }
}
