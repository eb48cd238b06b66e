/*
 * Keeps the settings in one MIDP record store: record 1 holds a time string, and records 2 and 3
 * hold a device name and its connection string. Each method opens the store, creating it if
 * absent, then reads or writes and closes it again, sharing only the static handle rs. Record IDs
 * in a new store follow insertion order from 1. The setters therefore add a "0" record first when
 * needed, so the name and URL land at IDs 2 and 3.
 */
package cn.talrafen.www.wx.gpstrafic;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DataBase {

    /**
     * Holds whichever store was opened last. Each method closes it before returning without an
     * exception.
     */
    static RecordStore rs;
    boolean isMusic = true;

    public DataBase() {
    }

    public static String getRecordTime() {
        String record = null;
        System.out.println("gettime");
        byte[] data;
        try {
            int len;
            rs = RecordStore.openRecordStore("cndxmobilewwwgpstrafic", true);
            len = rs.getNumRecords();
            // An empty store is seeded with "0", so record 1 exists for later setRecord calls, and
            // "0" is returned as the default time.
            if (len == 0) {
                data = "0".getBytes();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
                return "0";
            }
            data = rs.getRecord(1);
            rs.closeRecordStore();
            record = new String(data);
            return record;
        } catch (RecordStoreException e) {
            System.out.println("database is null");
            // A store error also returns "0", so callers cannot tell a failure from a time that
            // was never set.
            return "0";
        }
    }

    public static void setRecordTime(String time) {

        try {
            byte[] data = time.getBytes();
            rs = RecordStore.openRecordStore("cndxmobilewwwgpstrafic", true);
            int len = rs.getNumRecords();
            if (len == 0) {
                rs.addRecord(data, 0, data.length);
            } else {

                rs.setRecord(1, data, 0, data.length);
            }
            System.out.println("set success");
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static void setDevice(String name, String con) {
        System.out.println("setDevice");
        System.out.println("setDevice" + name + "   " + con);
        try {
            byte[] data = name.getBytes();
            rs = RecordStore.openRecordStore("cndxmobilewwwgpstrafic", true);
            int len = rs.getNumRecords();
            // With no records, "0" goes in first, so the name gets ID 2 and the connection gets ID
            // 3, the IDs that getDevice reads.
            if (len <= 0) {
                rs.addRecord("0".getBytes(), 0, "0".getBytes().length);
                rs.addRecord(data, 0, data.length);
                data = con.getBytes();
                rs.addRecord(data, 0, data.length);
            } else if (len == 1) {
                // Only the time record exists, so the two new records get IDs 2 and 3.
                rs.addRecord(data, 0, data.length);
                data = con.getBytes();
                rs.addRecord(data, 0, data.length);
            } else {
                // Two or more records exist, so IDs 2 and 3 are overwritten in place.
                rs.setRecord(2, data, 0, data.length);
                data = con.getBytes();
                rs.setRecord(3, data, 0, data.length);
            }
            System.out.println("set success");
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static String[] getDevice() {
        String[] record = null;
        System.out.println("getDevice");
        byte[] data;
        try {
            int len;
            rs = RecordStore.openRecordStore("cndxmobilewwwgpstrafic", true);
            len = rs.getNumRecords();
            System.out.println(len + "!!!!!!");
            // Returns null when there is no device record or the store fails. Otherwise it returns
            // the name and the connection string, in that order.
            if (len > 1) {
                record = new String[2];
                data = rs.getRecord(2);
                record[0] = new String(data);
                System.out.println("name:" + record[0]);
                data = rs.getRecord(3);
                record[1] = new String(data);
                System.out.println("url:" + record[1]);
            }
            rs.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            record = null;
            System.out.println("database is null");
            return record;
        }

    }

    public static void deleteDevice() {
        System.out.println("deleteDevice");
        byte[] data;
        try {
            data = "0".getBytes();
            rs = RecordStore.openRecordStore("cndxmobilewwwgpstrafic", true);
            int len = rs.getNumRecords();
            if (len < 2) {
                rs.closeRecordStore();
                return;
            } else {
                // Deleting writes "0" into both records instead of removing them. getDevice
                // afterwards still returns an array, with "0" as both name and URL.
                rs.setRecord(2, data, 0, data.length);
                rs.setRecord(3, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }
}
