/*
 * Lets each player pick a named chat channel with /chat and reroutes their ordinary chat into that
 * channel's configured command. The constructor loads config.yml, copying the bundled default on
 * first run. It then builds two lists indexed in parallel with the config's Chats list: one member
 * list per channel, and one command template per channel read from keys such as 0_command. execute
 * moves the player between member lists, and onChat finds the player's channel and dispatches its
 * template with {msg} replaced. onLeave can drop the player on disconnect, and a player in no list
 * counts as being in "all".
 */
package xyz.dorlevio;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class ChatCommand2 extends Command implements Listener {
	

    public ChatCommand plugin;

    /**
     * Index i holds the names of players in channel i of the config's Chats list; execute removes
     * before adding, so a player is normally in at most one list.
     */
    public ArrayList<ArrayList<String>> Chats = new ArrayList<ArrayList<String>>();
    
    
    
    /**
     * Command template per channel index, in the same order as Chats; {msg} is replaced by the
     * chat text.
     */
    public ArrayList<String> ChatCommands = new ArrayList<String>();
    
	Configuration config;
    public ChatCommand2(ChatCommand plugin) {
    	
        super("chat");
        
        this.plugin = plugin;
		try {
			
			
			
			// The data folder must exist before the default config can be copied into it.
			if(!plugin.getDataFolder().exists()) {
				plugin.getDataFolder().mkdir();
			}
			
			File configFile = new File( plugin.getDataFolder(), "config.yml" );
			if(!configFile.exists()) {
				InputStream in = plugin.getResourceAsStream("config.yml");

		        Files.copy(in, configFile.toPath());
		        in.close();
			}
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
			// One member list and one command per configured chat
			int id=0;
			ArrayList<String> chats=(ArrayList<String>) config.get("Chats");
			for(String chat:chats) {
				Chats.add(new ArrayList<String>());
				// For Chats [global, staff] this reads 0_command and 1_command; only the position
				// is used in the key, not the channel name.
				this.ChatCommands.add(config.getString(id+"_command"));
				id+=1;
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			// Rethrowing makes the constructor fail, so onEnable never reaches command or listener
			// registration.
			throw new RuntimeException(e);
		}
    }

    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }
        
        ProxiedPlayer p = (ProxiedPlayer) sender;
        
        // Built from the current channel names, e.g. "&cUsage: /chat <all,global,staff>".
        String errorMessage="&cUsage: /chat <all";
        ArrayList<String> chats=(ArrayList<String>) config.get("Chats");
        for(String chat:chats) {
        	errorMessage+=","+chat;
        }
        errorMessage+=">";
        
        if(args.length==1) {
        	
        	
        		
        	
        		// Every one-argument call first takes the player out of their current channel, so
        		// "all" and "reload" both leave them in all; only the unknown-name branch puts
        		// them back.
        		int PlayerChannel=FindId(GetPlayerChannel(p.getName()));
        		if(PlayerChannel!=-1) {
        			Chats.get(PlayerChannel).remove(p.getName());	
        		}
        		
        		
        		if(args[0].equalsIgnoreCase("all")) {
        			p.sendMessage(new TextComponent(C(config.getString("ChatSwitched").replace("{chat}", "all"))));
        		} else if(args[0].equalsIgnoreCase("reload") && p.hasPermission("chatcommands.reload")) {
        			
        			try {
        				
        				File configFile = new File( plugin.getDataFolder(), "config.yml" );
        				if(!configFile.exists()) {
        					InputStream in = plugin.getResourceAsStream("config.yml");

        			        Files.copy(in, configFile.toPath());
        			        in.close();
        				}
        				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        				chats=(ArrayList<String>) config.get("Chats");
        				// Trimming from the end keeps members of channels whose index still
        				// exists; going from 3 channels to 2 drops list 2, whose members then
        				// count as in all.
        				while(Chats.size()>chats.size()) {
        					Chats.remove(chats.size());
        				}
        				while(Chats.size()<chats.size()) {
        					Chats.add(new ArrayList<String>());
        				}
        				// Templates are rebuilt in full because they may change even when the
        				// channel count does not.
        				ChatCommands.clear();
        				for(int id=0;id<chats.size();id++) {
        					ChatCommands.add(config.getString(id+"_command"));
        				}
        				
        				p.sendMessage(new TextComponent(C("&aPlugin reloaded!")));
        				
        			} catch (Exception e) {

        				e.printStackTrace();
        				
        				p.sendMessage(new TextComponent(C("&cError while reloading")));
        				
        			}
        			
        			
        			
        			
        			
        			
        			
        			
        			
        		} else {
        			// Also reached for reload without the chatcommands.reload permission, which is
        			// then looked up as a channel name.
        			int id = FindId(args[0]);
        			
        			if(id==-1) {
        				// Restores the membership removed above, so an unknown name leaves the
        				// player where they were.
        				if(PlayerChannel!=-1) {
        					Chats.get(PlayerChannel).add(p.getName());
        				}
        				p.sendMessage(new TextComponent(C(errorMessage)));	
        				
        			} else {
        				
	        			
	        			
	        			Chats.get(id).add(p.getName());
	        			
	        			p.sendMessage(new TextComponent(C(config.getString("ChatSwitched").replace("{chat}", args[0]))));
	        			
	        			
        			}
        			
        			
        			
        			
        		}
        	
        	
        	
        	
        } else {
        	// Zero or several arguments only show usage and leave membership untouched.
        	p.sendMessage(new TextComponent(C(errorMessage)));	
        	
        }
    }
    
   
    /**
     * Case-insensitive position of name in the config's Chats list, or -1; "all" gives -1 unless a
     * channel is literally named all.
     */
    public int FindId(String name) {
    	int id=0;
    	
		ArrayList<String> chats=(ArrayList<String>) config.get("Chats");
		for(String chat:chats) {
			if(chat.equalsIgnoreCase(name)) {
				return id;
			}
			
			
			
			id+=1;
		}
		return -1;
			
    }
    public String FindName(Integer id) {
    	
		// Reads the <id>_name key, not the Chats entry; callers that pass this to FindId rely on
		// the two matching, ignoring case.
		return (String)config.get(id+"_name");
			
    }
    
    /**
     * Scans every member list and returns the first one containing the exact name, matched
     * case-sensitively unlike FindId.
     */
    public String GetPlayerChannel(String name) {
    	int id=0;
    	for(ArrayList<String> chat:Chats) {
    		for(String _name:chat) {
    			if(_name.equals(name)) {
    				return FindName(id);
    			}
    		}
    		
    		id+=1;
    	}
    	return "all";
    }
    
    
    
    
    
    
    
    @EventHandler
    public void onChat(ChatEvent event) {
    	ProxiedPlayer p = (ProxiedPlayer) event.getSender();
    	
    	
    	
    	// Messages starting with / are commands and pass through unchanged.
    	if(!event.getMessage().startsWith("/")) {
    		String channel=GetPlayerChannel(p.getName());
    		
    		if(!channel.equals("all")) {
    			// The original message is dropped and the text is sent only through the channel
    			// command: template "staffchat {msg}" with "hello" dispatches "staffchat hello" as
    			// the player.
    			event.setCancelled(true);
    			
    			
    			int Id=FindId(channel);
    			String command = ChatCommands.get(Id);
    			command=command.replace("{msg}", event.getMessage());
    			
    			plugin.getProxy().getPluginManager().dispatchCommand(p, command);
    		}
    		
    		
    	}
    	
    }
    
    @EventHandler
    public void onLeave(PlayerDisconnectEvent event) {
    	
    	// Only when LeaveDefault is yes, in any case, is the player removed; otherwise membership,
    	// held only in memory, survives a reconnect.
    	if(config.getString("LeaveDefault").equalsIgnoreCase("yes")) {
    		ProxiedPlayer p = event.getPlayer();
    		int PlayerChannel=FindId(GetPlayerChannel(p.getName()));
    		if(PlayerChannel!=-1) {
    			Chats.get(PlayerChannel).remove(p.getName());	
    		}
    	}
    }
    

    /**
     * Turns &-prefixed codes into color codes, e.g. &c becomes red.
     */
    public static String C(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
    
    
}
