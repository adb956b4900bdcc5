// Stands in for the BungeeCord proxy, which no registry here serves: loads the plug-ins of the folder
// named first with the API's PluginManager, hosts the bundled alert command and plays players from
// standard input, "<player> <text>" a line. Players named after the folder hold every permission.
package proxy;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginManager;
import org.mockito.invocation.InvocationOnMock;

public class StandInProxy {
    static final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        List<String> admins = Arrays.asList(args).subList(1, args.length);
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        PluginManager manager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(manager);
        when(proxy.getPluginsFolder()).thenReturn(folder);
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        when(proxy.getTranslation("no_permission")).thenReturn("You do not have permission");
        ProxyServer.setInstance(proxy);

        manager.registerCommand(null, new Command("alert", "bungeecord.command.alert") {
            public void execute(CommandSender sender, String[] args) {
                broadcast("[Alert] " + String.join(" ", args));
            }
        });
        manager.detectPlugins(folder);
        manager.loadPlugins();
        manager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String name = line.split(" ")[0], text = line.substring(name.length()).trim();
            ProxiedPlayer p = players.computeIfAbsent(name, n -> mock(ProxiedPlayer.class, i -> player(n, admins.contains(n), i)));
            if (text.equals("quit")) {
                manager.callEvent(new PlayerDisconnectEvent(p));
                players.remove(name);
            } else if (!manager.callEvent(new ChatEvent(p, null, text)).isCancelled()) {
                if (text.startsWith("/")) {
                    manager.dispatchCommand(p, text.substring(1));
                } else {
                    // Plain chat is echoed to every player here, while BungeeCord forwards
                    // uncancelled chat to the player's backend server rather than broadcasting it
                    // itself.
                    broadcast("<" + name + "> " + text);
                }
            }
        }
    }

    static void broadcast(String text) {
        for (ProxiedPlayer p : players.values()) {
            p.sendMessage(text);
        }
    }

    static Object player(String name, boolean admin, InvocationOnMock i) throws Throwable {
        Object[] args = i.getArguments();
        switch (i.getMethod().getName()) {
            case "getName": return name;
            // One fixed answer serves every permission node here, unlike BungeeCord, which
            // resolves each node from the player's configured groups.
            case "hasPermission": return admin;
            case "sendMessage":
                Object message = args[args.length - 1];
                System.out.println("[to " + name + "] " + ChatColor.stripColor(message instanceof BaseComponent
                        ? ((BaseComponent) message).toPlainText() : (String) message));
                return null;
            default: return RETURNS_DEFAULTS.answer(i);
        }
    }
}
