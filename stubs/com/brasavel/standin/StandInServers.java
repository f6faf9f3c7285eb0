package com.brasavel.standin;

/*
 * Starts the two server stand-ins by themselves, outside Robolectric: the app's backend
 * (BackendStandIn) and the object store (ObjectStoreStandIn), both on 127.0.0.1, and keeps them up
 * until the process is stopped.
 * Arguments: [backend port] [object store port] [object store folder] [bucket], defaults 0 (a free
 * port), 0, target/object-store, capsule.
 */

import java.io.File;

public class StandInServers {

    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int storePort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File folder = new File(args.length > 2 ? args[2] : "target/object-store");
        String bucket = args.length > 3 ? args[3] : "capsule";
        BackendStandIn backend = BackendStandIn.start(backendPort);
        ObjectStoreStandIn store = ObjectStoreStandIn.start(storePort, folder, bucket);
        System.out.println("backend stand-in:      " + backend.getBaseUrl());
        System.out.println("object store stand-in: " + store.getEndpoint() + " (bucket " + bucket + ", folder "
                + store.getFolder() + ")");
        Thread.currentThread().join();
    }
}
