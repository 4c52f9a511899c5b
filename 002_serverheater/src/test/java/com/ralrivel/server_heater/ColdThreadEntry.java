package com.ralrivel.server_heater;

import java.util.Arrays;

import stubs.loader.Launcher;

/**
 * Child entry for the heater tests: starts a non-daemon thread that ignores interrupts, either
 * sleeping or busy, then hands over to the loader stand-in.
 */
public class ColdThreadEntry {
    public static void main(String[] args) throws Throwable {
        boolean busy=args[0].equals("busy");
        new Thread(()->{
            while(true){
                try{
                    if(busy) Thread.onSpinWait();
                    else Thread.sleep(1000);
                }
                catch(InterruptedException ignored){}
            }
        },"cold").start();
        Launcher.main(Arrays.copyOfRange(args,1,args.length));
    }
}
