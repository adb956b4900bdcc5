/*
 * Integration tests that run the packaged plug-in jar in a separate proxy process and compare, as
 * exact text, the messages players receive. Each test gets a new temporary plugins folder and
 * copies the jar into it. It may also write an edited copy of the default config there. It then
 * starts the process, types "<player> <text>" lines on its standard input and reads its standard
 * output until the process exits. Most tests write the config before start; the reload test
 * rewrites it while the process is running.
 */
package xyz.dorlevio;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// Each test loads the built jar through the stand-in proxy; bob holds every permission.
class ChatCommandIT {
    static final Path DEFAULT_CONFIG = Paths.get("src/main/resources/config.yml");
    /**
     * Replaces the "- alert" entry, so the list becomes alert then b, and adds a chat b whose
     * command is "alert B {msg}".
     */
    static final String TWO_CHATS = "- alert\n- b\n1_name: b\n1_command: alert B {msg}\n";
    /**
     * The plug-in's answer when the arguments to /chat fit no case, with the default chat names
     * all and alert.
     */
    static final String USAGE = "[to bob] Usage: /chat <all,alert>";

    @TempDir
    Path plugins;

    /**
     * String.replace changes every occurrence of from, and it leaves the file the same as the
     * default when from is absent.
     */
    void writeConfig(String from, String to) throws IOException {
        Files.createDirectories(plugins.resolve("ChatCommands"));
        Files.write(plugins.resolve("ChatCommands/config.yml"), new String(Files.readAllBytes(DEFAULT_CONFIG)).replace(from, to).getBytes());
    }

    Process start() throws IOException {
        // A second call in one test would fail, because Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(Paths.get("target/ChatCommands-1.0.jar"), plugins.resolve("ChatCommands-1.0.jar"));
        // Runs on the test classpath, which holds the stub proxy and Mockito. Only bob is an
        // admin. Stderr is passed through so log lines stay out of the captured output.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "proxy.StandInProxy", plugins.toString(), "bob").redirectError(Redirect.INHERIT).start();
    }

    // Types the lines, ends the input and returns what the players received.
    static String play(Process proxy, String... lines) throws IOException {
        proxy.getOutputStream().write((String.join("\n", lines) + "\n").getBytes());
        // Closing stdin ends the proxy's read loop, so the process exits and the read below
        // reaches end of stream.
        proxy.getOutputStream().close();
        // Lines are joined with "\n", so the result has no trailing newline.
        return new BufferedReader(new InputStreamReader(proxy.getInputStream())).lines().collect(joining("\n"));
    }

    @Test
    void enableCopiesTheDefaultConfigAndRoutesItsChat() throws IOException {
        assertEquals("[to bob] You are now in the alert chat\n[to bob] [Alert] hello", play(start(), "bob /chat alert", "bob hello"));
        assertArrayEquals(Files.readAllBytes(DEFAULT_CONFIG), Files.readAllBytes(plugins.resolve("ChatCommands/config.yml")));
    }

    @Test
    void switchRunsTheChatsOwnCommandForPlainMessagesOnly() throws IOException {
        // Bob's plain "hi there" runs the b command and becomes "B hi there". The typed "/alert x"
        // is not rerouted.
        writeConfig("- alert\n", TWO_CHATS);
        assertEquals("[to bob] You are now in the b chat\n[to bob] [Alert] B hi there\n[to bob] [Alert] x",
                play(start(), "bob /chat b", "bob hi there", "bob /alert x"));
    }

    @Test
    void allSwitchesBackToPlainChat() throws IOException {
        // Only the tail is checked. After "all", plain chat is echoed by the proxy as "<bob> hi".
        assertTrue(play(start(), "bob /chat alert", "bob /chat all", "bob hi").endsWith("all chat\n[to bob] <bob> hi"));
    }

    @Test
    void unknownChatAndWrongArgumentCountAnswerUsage() throws IOException {
        // The unknown name, no argument and two arguments each give the same usage.
        assertEquals(USAGE + "\n" + USAGE + "\n" + USAGE, play(start(), "bob /chat nope", "bob /chat", "bob /chat alert all"));
    }

    @Test
    void reloadRereadsTheConfigOnlyWithThePermission() throws IOException {
        Process proxy = start();
        // Flushing without closing keeps the process alive, so the later reload reads the file
        // written afterwards.
        proxy.getOutputStream().write("bob /chat all\n".getBytes());
        proxy.getOutputStream().flush();
        proxy.getInputStream().read(new byte[100]); // its answer: enabled, config.yml copied
        writeConfig("- alert\n", TWO_CHATS);
        // Eve is not an admin, so her reload is refused with the usage, which now lists b.
        assertEquals("[to bob] Plugin reloaded!\n[to bob] You are now in the b chat\n[to bob] [Alert] B hi\n" + USAGE.replace("bob", "eve").replace(">", ",b>"),
                play(proxy, "bob /chat reload", "bob /chat b", "bob hi", "eve /chat reload"));
    }

    @ParameterizedTest
    @CsvSource({"yes, [to bob] <bob> back", "no, [to bob] [Alert] back"})
    void leaveResetsTheChatOnlyWithLeaveDefaultYes(String leaveDefault, String answer) throws IOException {
        // "yes" leaves the config as the default; with "no", bob's chat survives his quit and
        // rejoin.
        writeConfig("'yes'", "'" + leaveDefault + "'");
        assertTrue(play(start(), "bob /chat alert", "bob quit", "bob back").endsWith(answer));
    }
}
