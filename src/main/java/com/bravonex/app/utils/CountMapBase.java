/*
 * Provides shared helpers that load, count and save per-day id counters held in SparseIntArray
 * maps. A map is stored as a serialized HashMap in a file of the app-private "data" directory. A
 * file not modified today is dropped on load, so counts cover only the current local day. Failed
 * reads give an empty map and failed writes are ignored.
 */
package com.bravonex.app.utils;

import android.content.Context;
import android.util.SparseIntArray;

import com.bravonex.baselib.common.TheApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;

public class CountMapBase {

    private static int defaultCapacity = 100;

    public static int readCount(SparseIntArray map, String key) {
        // Integer.valueOf throws NumberFormatException unless the key parses as an int;
        // SparseIntArray.get returns 0 for an absent key, so an uncounted id reads 0.
        Integer count = map.get(Integer.valueOf(key));
        if (count == null) {
            return 0;
        }
        return count;
    }

    /**
     * Absent keys read as 0, so a first call stores 1, and a key "42" at 3 becomes 4; the map is
     * changed in place and returned.
     */
    public static SparseIntArray addCount(String key, SparseIntArray map) {
        Integer count = map.get(Integer.valueOf(key));
        if (count == null) {
            map.put(Integer.valueOf(key), 1);
        } else {
            map.put(Integer.valueOf(key), count + 1);
        }
        return map;
    }

    public static void saveCountMap(String saveFileName, SparseIntArray cache) {
        if (cache == null) {
            return;
        }
        File f = new File(TheApplication.getAppContext().getDir("data", Context.MODE_PRIVATE), saveFileName);

        ObjectOutputStream objectOutputStream = null;
        // SparseIntArray is not Serializable, so its entries are copied into a HashMap that
        // ObjectOutputStream can write.
        HashMap<Integer, Integer> tempHashMap = new HashMap<>();
        for (int i = 0; i < cache.size(); i++) {
            int key = cache.keyAt(i);
            int count = cache.get(key);
            tempHashMap.put(key, count);
        }
        try {
            // Each save replaces the whole file and refreshes the modification time that
            // loadCountMap checks.
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(f));
            objectOutputStream.writeObject(tempHashMap);
            objectOutputStream.flush();
        } catch (FileNotFoundException ex) {
        } catch (IOException ie) {
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException ie2) {
                }
            }
        }
    }

    public static SparseIntArray loadCountMap(String filename) {
        File file = new File(TheApplication.getAppContext().getDir("data", Context.MODE_PRIVATE), filename);
        // if day changes, clear cache and return a empty cache
        if (!isSameDay(file.lastModified(), System.currentTimeMillis())) {
            file.delete();
            return new SparseIntArray(defaultCapacity);
        }
        HashMap<Integer, Integer> tempHashMap = null;
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(file));
            tempHashMap = (HashMap) objectInputStream.readObject();
        } catch (FileNotFoundException ex) {
        } catch (IOException ie) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ie2) {
                }
            }
        }
        if (tempHashMap == null) {
            return new SparseIntArray(defaultCapacity);
        }
        SparseIntArray sparseIntArray = new SparseIntArray(defaultCapacity);
        for (Integer key : tempHashMap.keySet()) {
            sparseIntArray.put(key, tempHashMap.get(key));
        }
        return sparseIntArray;
    }

    /**
     * Compares year and day of year in the default time zone, so 23:59 and 00:01 the next day give
     * false.
     */
    public static boolean isSameDay(long fileTimeMillis, long dateTimeMillis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(fileTimeMillis);
        int year1 = instance.get(Calendar.YEAR);
        int date1 = instance.get(Calendar.DAY_OF_YEAR);
        instance.setTimeInMillis(dateTimeMillis);
        int year2 = instance.get(Calendar.YEAR);
        int date2 = instance.get(Calendar.DAY_OF_YEAR);

        return year1 == year2 && date1 == date2;
    }
}
