package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logging to a file at a chosen level (connection properties LogLevel and LogPath). */
class LoggingTest extends StandInTestBase
{
    @Test
    void logsToAFileInTheChosenDirectory(@TempDir Path in_dir) throws Exception
    {
        try
        {
            // Each password ends in -pw, so one substring check covers all three.
            selectOne(url(start("--user", "u", "--password", "secret-pw"), ";AuthMech=3;UID=u;PWD=secret-pw"
                + ";SSLTrustStorePwd=trust-pw;SSLKeyStorePwd=key-pw;LogLevel=6;LogPath=" + in_dir));
        }
        finally
        {
            // The driver's log is shared by its connections: switch it off for the tests that follow.
            DriverManager.getConnection(url(";LogLevel=0")).close();
        }
        List<String> lines = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(in_dir))
        {
            // Every file under the folder is read, whatever name or subfolder the driver gives it.
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList()))
            {
                lines.addAll(Files.readAllLines(f, StandardCharsets.UTF_8));
            }
        }
        // An empty log would pass the password check without proving anything.
        assertFalse(lines.isEmpty());
        // No password appears in the log.
        assertFalse(lines.stream().anyMatch(line -> line.contains("-pw")), String.join("\n", lines));
    }
}
