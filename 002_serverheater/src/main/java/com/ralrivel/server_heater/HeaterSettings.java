/*
 * Holds the delays, flags and exit code for the heater, read from and written back to a key=value
 * text file. Construction first requires the path to lie under the working directory. It then
 * either creates an empty file or parses the existing one, and on success always rewrites the file
 * with a comment header, a timestamp and every current value, so missing keys gain their defaults
 * and clamped values show up as clamped. Parsing gathers all lines into a map first, then hands
 * each known key to loadIntEntry or loadBoolEntry, which validate and call a private setter.
 * Values change only during construction, and keys that load does not know are not written back.
 */
package com.ralrivel.server_heater;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Defines a way to manipulate Server Heater settings.
 */
public class HeaterSettings {
    /**
     * Target of every read and write; it is assigned only after the directory check has passed.
     */
    private final Path path;
    /**
     * Defaults stay in effect when a key is absent or its value is rejected; the five delays are
     * in seconds and load clamps file values for them to 1..600.
     */
    private int defrost = 120;
    private int warmup = 30;
    private int firing = 30;
    private int blasting = 15;
    private int explode = 5;
    private boolean ignoreDThreads = true;
    private boolean ignoreCancel = false;
    /**
     * Clamped to 0..255 on load; the default of 1 is used when the file gives none.
     */
    private int shutdownExitCode = 1;
    private boolean normalShutdownApplyExitCode = false;
    /**
     * Key text must match the file exactly, so renaming a constant makes load ignore the old entry
     * and save replace it with the default.
     */
    private static final String defrostKey = "delay_1";
    private static final String warmupKey = "delay_2";
    private static final String firingKey = "delay_3";
    private static final String blastingKey = "delay_4";
    private static final String explodeKey = "delay_5";
    private static final String ignoreKey = "ignore_server_stop_cancel";
    /**
     * Written under its own key only so the warning sits beside the setting in the file; load
     * never reads this key.
     */
    private static final String ignoreComment = "Warning, this may cause issues with some other mods, use at your own risk";
    private static final String ignoreCommentKey = ignoreKey+"_comment";
    private static final String ignoreDThreadsKey = "ignore_daemon_threads";
    private static final String shutdownExitCodeKey = "shutdown_custom_exit_code";
    private static final String normalShutdownApplyExitCodeKey = "shutdown_code_applied_on_normal_exit";
    /**
     * save prefixes every line of this block with "# ", so load skips all of it.
     */
    private static final String settingsComments= """
            This file holds the Server Heater mod settings.
            Each delay indicates how many *seconds* to wait before pushing the server to close more than it has yet.
            At the end of the cumulated delay, the mod will try to forcefully stop the server process, to ensure its closure.
            Delays must be between 1 and 600 (inclusive), or will be cropped back in to that interval.
            
            Daemon threads are a specific type of threads most commonly used to monitor the rest of the application, but do not cause the application to stay running if they have not yet stopped, unlike regular threads.
            By default, Server Heater will ignore these, but in the event of some starting other threads in a loop, you are free to set them not to be ignored.
            
            By default, any Java process stopping normally (i.e. not with an error) stops with a 0 exit code.
            However, some circumstances might make you want to make the default exit code to something else.
            This can also be set to either only be applied when Server Heater forcefully stops the application, or also when the server stops normally.
            """;
    public HeaterSettings(Path settingsPath) {
        String target=settingsPath.toAbsolutePath().toString();
        // Plain string prefix test on absolute paths, e.g. working directory /srv/mc and file
        // /srv/mc/config/server_heater.properties passes; a relative path such as SETTINGS_PATH
        // resolves under the working directory and passes.
        if(!target.startsWith(Path.of("").toAbsolutePath().toString())){
            throw new UnsupportedOperationException("Heater settings cannot be stored outside of the server directory");
        }
        this.path=settingsPath;
        // main and the heater thread both read the file when the server stops: one must not read
        // it while the other rewrites it.
        synchronized(HeaterSettings.class){
            if(!Files.exists(settingsPath)){
                try{
                    // Files.createFile does not create parent directories, so a missing config
                    // directory lands in the catch.
                    Files.createFile(settingsPath);
                }
                catch(IOException ex){
                    ServerHeater.LOGGER.error("Unable to create settings file at {}", settingsPath);
                    // On failure the defaults stay in memory and save is skipped.
                    return;
                }
            }
            else{
                // Loading before save keeps the user's values, clamped, through the rewrite.
                this.load();
            }
            // Also runs right after creating an empty file, which fills it with every default.
            this.save();
        }
    }

    private void save(){
        // FileWriter truncates, so the file holds only what this single write produces.
        try(OutputStreamWriter writer=new FileWriter(path.toFile())){
            // The timestamp line is also prefixed with "# ", and booleans are written as
            // true/false, the only forms loadBoolEntry accepts.
            writer.write("# " +
                    String.join("\n# ", settingsComments.split("\n")) +
                    "\n# " +
                    new Date() +
                    "\n\n" +
                    defrostKey + '=' + defrost + '\n' +
                    warmupKey + '=' + warmup + '\n' +
                    firingKey + '=' + firing + '\n' +
                    blastingKey + '=' + blasting + '\n' +
                    explodeKey + '=' + explode + '\n' +
                    ignoreKey + '=' + ignoreCancel + '\n' +
                    ignoreCommentKey + '=' + ignoreComment + '\n' +
                    ignoreDThreadsKey + '=' + ignoreDThreads + '\n' +
                    shutdownExitCodeKey + '=' + shutdownExitCode + '\n' +
                    normalShutdownApplyExitCodeKey + '=' + normalShutdownApplyExitCode +
                    '\n');
        }
        catch(IOException e){
            // Only logged; the values already in memory stay in effect.
            ServerHeater.LOGGER.error("Unable to store heater settings", e);
        }
    }

    private void load(){
        try(BufferedReader reader=new BufferedReader(new FileReader(path.toFile()))){
            Iterator<String> iter=reader.lines().iterator();
            // Counts every line, blank and comment ones included, so warnings report the line's
            // position in the file.
            int count=0;
            Map<String, String> map=new HashMap<>();
            while(iter.hasNext()){
                String line=iter.next().trim();
                count++;
                if(line.isEmpty() || line.charAt(0)=='#') continue;
                // split drops trailing empty strings, so "delay_1=" yields just ["delay_1"], which
                // the branch below pads with an empty value.
                String[] split=line.split("=");
                if(split.length<2){
                    if(line.endsWith("=")){
                        split=Arrays.copyOf(split, 2);
                        split[1]="";
                    }
                    else{
                        // A line with no '=' at all, e.g. "delay_1 30", is skipped with a warning.
                        ServerHeater.LOGGER.warn("Invalid heater setting entry on line {}: {}",count,line);
                        continue;
                    }
                }
                String key=split[0].trim();
                String val;
                if(split.length>2) {
                    // Rejoins values that contain '=', e.g. "k=a=b" splits to [k, a, b] and gives
                    // the value "a=b".
                    val = String.join("=", Arrays.copyOfRange(split, 1, split.length));
                }
                else {
                    val=split[1];
                }
                if(map.containsKey(key)){
                    // The later line wins because put overwrites the earlier value.
                    ServerHeater.LOGGER.warn("Duplicate entry for key {} in heater settings, keeping last (line {}",key,count);
                }
                map.put(key,val);
            }
            // Applied only after the whole file is read, so key order in the file does not matter;
            // an empty value fails parsing and keeps the default.
            loadIntEntry(map, defrostKey, this::setDefrost,1,600);
            loadIntEntry(map,warmupKey,this::setWarmup,1,600);
            loadIntEntry(map,firingKey,this::setFiring,1,600);
            loadIntEntry(map,blastingKey,this::setBlasting,1,600);
            loadIntEntry(map,explodeKey,this::setExplode,1,600);
            loadIntEntry(map,shutdownExitCodeKey, this::setShutdownExitCode,0,255);
            loadBoolEntry(map,ignoreDThreadsKey,this::setIgnoreDThreads);
            loadBoolEntry(map,ignoreKey,this::setIgnoreCancel);
            loadBoolEntry(map,normalShutdownApplyExitCodeKey,this::setNormalShutdownApplyExitCode);
        }
        catch(IOException e){
            ServerHeater.LOGGER.error("Unable to load heater settings", e);
        }
    }

    /**
     * Accessor for the defrost phase length
     * @return the defrost length, in seconds
     */
    public int getDefrost(){return defrost;}
    /**
     * Accessor for the warmup phase length
     * @return the warmup length, in seconds
     */
    public int getWarmup(){return warmup;}
    /**
     * Accessor for the firing phase length
     * @return the firing length, in seconds
     */
    public int getFiring(){return firing;}
    /**
     * Accessor for the blasting phase length
     * @return the blasting length, in seconds
     */
    public int getBlasting(){return blasting;}
    /**
     * Accessor for the explode phase length
     * @return the explode length, in seconds
     */
    public int getExplode(){return explode;}

    /**
     * Accessor for ignore cancel checking
     * @return true if the server is expected to not cancel it's shutting down
     */
    public boolean doesIgnoreCancel(){return ignoreCancel;}
    /**
     * Accessor for daemon thread ignoring
     * @return true if the server is expected to not wait for Daemon threads to finish
     */
    public boolean doesIgnoreDThreads(){return ignoreDThreads;}

    /**
     * Accessor for the 'apply on normal shutdown' value
     * @return true if the custom exit code should also be used on a normal shutdown
     */
    public boolean doesNormalShutdownApplyExitCode(){return normalShutdownApplyExitCode;}
    /**
     * Accessor for the custom exit code the server should use
     * @return the custom exit code the server should force-use
     */
    public int getShutdownExitCode(){return shutdownExitCode;}

    /**
     * Private setters exist only as Consumer targets for load, which keeps the settings read-only
     * after construction.
     */
    private void setDefrost(int defrost){
        this.defrost=defrost;
    }
    private void setWarmup(int warmup){
        this.warmup=warmup;
    }
    private void setFiring(int firing){
        this.firing=firing;
    }
    private void setBlasting(int blasting){
        this.blasting=blasting;
    }
    private void setExplode(int explode){
        this.explode=explode;
    }
    private void setShutdownExitCode(int shutdownExitCode){
        this.shutdownExitCode=shutdownExitCode;
    }
    private void setIgnoreDThreads(boolean ignoreDThreads){
        this.ignoreDThreads=ignoreDThreads;
    }
    private void setIgnoreCancel(boolean ignoreCancel){
        this.ignoreCancel=ignoreCancel;
    }
    private void setNormalShutdownApplyExitCode(boolean normalShutdownApplyExitCode){
        this.normalShutdownApplyExitCode=normalShutdownApplyExitCode;
    }

    private static void warnNotInteger(String key, String val){
        ServerHeater.LOGGER.warn("Heater setting {} should be an integer, ignoring provided value {}",key,val);
    }
    private static void warnNotBoolean(String key, String val){
        ServerHeater.LOGGER.warn("Heater setting {} should be a boolean, ignoring provided value {}",key,val);
    }

    /**
     * A missing key leaves the default unchanged. Values are clamped rather than rejected, e.g.
     * delay 900 becomes 600, 0 becomes 1, and exit code -3 becomes 0. Non-numeric text, or a
     * number outside the int range, throws NumberFormatException and keeps the default.
     */
    private static void loadIntEntry(Map<String,String> map, String key, Consumer<Integer> setter, int min, int max){
        String val=map.get(key);
        if(val==null) return;
        val=val.trim();
        try{
            int i=Integer.parseInt(val);
            setter.accept(Math.max(min,Math.min(max,i)));
        }
        catch(NumberFormatException ex){
            warnNotInteger(key,val);
        }
    }
    /**
     * Case-insensitive: "TRUE" and "False" are accepted, but "yes" or "1" are warned about and
     * ignored.
     */
    private static void loadBoolEntry(Map<String,String> map, String key, Consumer<Boolean> setter){
        String val=map.get(key);
        if(val==null) return;
        val=val.trim();
        boolean b;
        if(val.equalsIgnoreCase("true")) {
            b=true;
        }
        else if(val.equalsIgnoreCase("false")) {
            b=false;
        }
        else{
            warnNotBoolean(key,val);
            return;
        }
        setter.accept(b);
    }
}
