package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kerberos (AuthMech 1) against a KDC started in-process, with keytabs and krb5.conf in a temp folder. */
class KerberosTest extends StandInTestBase
{
    private static final String PRINCIPAL = "impala/127.0.0.1@EXAMPLE.COM";

    @TempDir
    static Path s_dir;

    private static SimpleKdcServer s_kdc;

    @BeforeAll
    static void startKdc() throws Exception
    {
        // The KDC listens on TCP only, and krb5.conf's udp_preference_limit = 1 makes the Java
        // Kerberos client use TCP as well.
        int port = freePort();
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(s_dir.toFile());
        s_kdc.setKdcRealm("EXAMPLE.COM");
        s_kdc.setKdcHost("127.0.0.1");
        s_kdc.setAllowUdp(false);
        s_kdc.setKdcTcpPort(port);
        s_kdc.init();
        s_kdc.start();
        s_kdc.createAndExportPrincipals(file("impala.keytab"), PRINCIPAL);
        s_kdc.createAndExportPrincipals(file("user.keytab"), "user@EXAMPLE.COM");
        // A ticket-granting ticket for the user is saved to user.cache for the ticket-cache login
        // (KrbAuthType=2).
        s_kdc.getKrbClient().storeTicket(
            s_kdc.getKrbClient().requestTgt("user@EXAMPLE.COM", file("user.keytab")), file("user.cache"));
        write("krb5.conf", "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
            + " dns_canonicalize_hostname = false\n[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        write("jaas.conf", "Client {\n com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true"
            + " doNotPrompt=true keyTab=\"" + file("user.keytab") + "\" principal=\"user@EXAMPLE.COM\";\n};\n");
        System.setProperty("java.security.krb5.conf", file("krb5.conf").getPath());
        System.setProperty("java.security.auth.login.config", file("jaas.conf").getPath());
        // Clearing the current JAAS configuration makes the next login read the file named by the
        // new property.
        Configuration.setConfiguration(null);
    }

    @AfterAll
    static void stopKdc() throws Exception
    {
        System.clearProperty("java.security.auth.login.config");
        s_kdc.stop();
    }

    private static File file(String in_name)
    {
        return s_dir.resolve(in_name).toFile();
    }

    private static void write(String in_name, String in_text) throws Exception
    {
        Files.write(s_dir.resolve(in_name), in_text.getBytes(StandardCharsets.UTF_8));
    }

    private StandInServer kerberosServer() throws Exception
    {
        return start("--kerberos", "--principal", PRINCIPAL, "--keytab", file("impala.keytab").getPath());
    }

    /** Connects as in_subject (null: none) and runs a query; the connection's errors leave unwrapped. */
    private static void query(Subject in_subject, String in_url) throws Exception
    {
        PrivilegedExceptionAction<Void> query = () -> {
            assertEquals(1, selectOne(in_url), in_url);
            return null;
        };
        try
        {
            if (null == in_subject)
            {
                query.run();
            }
            else
            {
                // Subject.doAs wraps checked exceptions in PrivilegedActionException. The catch
                // below unwraps it, so callers see the driver's SQLException itself.
                Subject.doAs(in_subject, query);
            }
        }
        catch (PrivilegedActionException e)
        {
            throw e.getException();
        }
    }

    private static Subject login() throws Exception
    {
        // Logs in with the "Client" entry from jaas.conf, which uses the user's keytab.
        LoginContext login = new LoginContext("Client");
        login.login();
        return login.getSubject();
    }

    private static void assertKerberosError(Subject in_subject, String in_url, String in_text)
    {
        SQLException e = assertThrows(SQLException.class, () -> query(in_subject, in_url), in_url);
        // 28000 is the SQLSTATE class for an invalid authorization.
        assertEquals("28000", e.getSQLState(), in_url);
        assertTrue(e.getMessage().contains(in_text), e.getMessage());
    }

    @Test
    void connectsAsTheKdcUserAndRunsAQuery() throws Exception
    {
        StandInServer server = kerberosServer();
        // The first connection runs inside the logged-in Subject. The next two log in by
        // themselves, first through the JAAS entry and then from the ticket cache.
        query(login(), url(server, ";AuthMech=1"));
        query(null, url(server, ";AuthMech=1;KrbAuthType=1;KrbServiceName=impala;KrbHostFQDN=_HOST"));
        query(null, url(server, ";AuthMech=1;KrbAuthType=2;UID=user;KrbRealm=EXAMPLE.COM;KrbTicketCache="
            + file("user.cache")));
        // An empty Subject holds no credentials, so the privileged action fails.
        assertKerberosError(new Subject(), url(server, ";AuthMech=1"), "Kerberos privileged action failed");
        // A ticket cache file that was never written makes the login fail.
        assertKerberosError(null, url(server, ";AuthMech=1;KrbAuthType=2;KrbTicketCache=" + file("none.cache")),
            "Kerberos login failed");
    }

    @Test
    void hostNameAndServiceNameRules() throws Exception
    {
        StandInServer server = kerberosServer();
        String local = "jdbc:impala://localhost:" + server.getPort() + "/default;AuthMech=1;KrbAuthType=1";
        query(null, local + ";KrbHostFQDN=127.0.0.1");
        assertKerberosError(null, local, "Kerberos");
        // Each of these names a principal that was never created: host localhost, or service hive.
        assertKerberosError(null, url(server, ";AuthMech=1;KrbAuthType=1;KrbHostFQDN=localhost"), "Kerberos");
        assertKerberosError(null, url(server, ";AuthMech=1;KrbAuthType=1;KrbServiceName=hive"), "Kerberos");
        // A JAAS entry name that the config does not define makes the login itself fail.
        assertKerberosError(null, url(server, ";AuthMech=1;KrbJAASConfigName=Missing"), "Kerberos login failed");
    }

    @Test
    void eachDiscoveredServerIsAskedForWithItsOwnHostName(@TempDir File in_dir) throws Exception
    {
        // ZooKeeper would sign in to itself with the JAAS entry "Client" that this test sets.
        System.setProperty("zookeeper.sasl.client", "false");
        // The property is cleared again through the base class's open helper.
        open(() -> System.clearProperty("zookeeper.sasl.client"));
        String url = startZooKeeper(in_dir) + ";AuthMech=1;KrbAuthType=1";
        // server-0 is registered under localhost, a name that does not match the service
        // principal. server-1 is the Kerberos server at 127.0.0.1. The query succeeds only if the
        // driver builds the principal from the host of the server it actually connects to.
        register("server-0", "localhost:" + freePort());
        register("server-1", "127.0.0.1:" + kerberosServer().getPort());
        query(null, url);
    }
}
