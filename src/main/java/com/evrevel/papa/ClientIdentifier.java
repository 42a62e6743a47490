/*
 * Keeps a persistent client ID as text in a file in the app's private files directory. The
 * constructor starts a background thread that asks Google Play services for the advertising ID and
 * writes it to the file. If that lookup throws, a random UUID is written instead, but only when no
 * file exists yet. getId reads the file back and yields "new" until something has been written.
 */
package com.evrevel.papa;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class ClientIdentifier {
    private Context myContext;
    private static final String ID_FILE = "ID_FILE";

    public ClientIdentifier(Context myApplicationContext) {
        myContext = myApplicationContext;
        initID();
    }

    /**
     * The lookup runs off the calling thread and the constructor returns at once, so a getId call
     * right after construction may still find no file.
     */
    private void initID() {
        Thread thr = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(myContext);
                    Log.d("ClientIdentifier","adInfo ok: " + adInfo.getId());
                    SaveID(adInfo.getId());
                } catch (IOException e) {
                    Log.d("ClientIdentifier","IOException");
                    generateOldUUID();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d("ClientIdentifier","GooglePlayServicesNotAvailableException");
                    generateOldUUID();
                } catch (GooglePlayServicesRepairableException e) {
                    Log.d("ClientIdentifier","GooglePlayServicesRepairableException");
                    generateOldUUID();
                }
            }
        });

        thr.start();
    }

    /**
     * Example: on a first launch without Play services the file is absent, so a fresh UUID is
     * stored; on later failures the stored ID is left as it is.
     */
    private void generateOldUUID() {
        File fileID = new File(myContext.getFilesDir(), ID_FILE);
        if (!fileID.exists()) {
            String id = UUID.randomUUID().toString();
            SaveID(id);
        }
    }

    /**
     * Replaces the whole file; it shares this instance's lock with getId, so a read here never
     * overlaps a write.
     */
    private synchronized void SaveID(String id) {
        File fileID = new File(myContext.getFilesDir(), ID_FILE);
        try {
            FileOutputStream out = new FileOutputStream(fileID);
            out.write(id.getBytes());
            out.close();
            Log.d("ClientIdentifier","adInfo saved");
        } catch (Exception e) {
            Log.d("ClientIdentifier","adInfo not saved error");
        }
    }

    /**
     * The buffer is sized from the file length, and the bytes are decoded with the same default
     * charset used to write them; a missing or unreadable file keeps "new".
     */
    public synchronized String getId() {
        String id = "new";
        File fileID = new File(myContext.getFilesDir(), ID_FILE);
        try {
            RandomAccessFile f = new RandomAccessFile(fileID, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            id = new String(bytes);
        } catch (Exception e) {
            Log.e("ClientIdentifier", "getID exception", e);
        }
        return id;
    }
}
