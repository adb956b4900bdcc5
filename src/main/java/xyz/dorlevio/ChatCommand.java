/*
 * Plugin entry point: on enable it builds one ChatCommand2 and registers that same object as both
 * the /chat command and an event listener.
 */
package xyz.dorlevio;

import net.md_5.bungee.api.plugin.Plugin;

public final class ChatCommand extends Plugin {
    ChatCommand2 chatCommand;

    @Override
    public void onEnable() {
        chatCommand = new ChatCommand2(this);

        getProxy().getPluginManager().registerCommand(this, chatCommand);
        getProxy().getPluginManager().registerListener(this, chatCommand);
    }
    @Override
    public void onDisable() {
    }
}
