/*
 * Keeps one byte per key, each in its own record store named "RMS_" plus the key, and compares
 * strings against two fixed settings. saveByte creates that store on first use and deleteRecord
 * drops the whole store. loadByte and getStoredMode return 0 whatever is stored, so callers only
 * ever see 0 from them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class RmsUtil {
   private static String portSetting = "这里填写端口号";
   private static String commandSetting = "这里填写指令";
   private static String recordPrefix = "RMS_";

   /**
    * Uses equals on the setting, so a null argument gives false rather than an exception.
    */
   public static final boolean matchesPort(String value) {
      return portSetting.equals(value);
   }

   public static final boolean matchesCommand(String value) {
      return commandSetting.equals(value);
   }

   public static final byte getStoredMode() {
      return 0;
   }

   /**
    * The store is opened and closed again on each call, so no store handle is kept between saves.
    */
   public static final void saveByte(String key, byte value) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         dataOutput.writeByte(value);
         byte[] data = byteOutput.toByteArray();
         String name = key;

         try {
            RecordStore store = RecordStore.openRecordStore(recordPrefix + name, true);
            // A new store gets its first record added. MIDP gives the first record of a new store
            // id 1, so later calls overwrite that same record with setRecord(1, ...).
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (RecordStoreFullException e) {
            System.out.println("---saveDataToRMS---记录已满");
            e.printStackTrace();
         } catch (RecordStoreNotFoundException e) {
            System.out.println("---saveDataToRMS---找不到此记录");
            e.printStackTrace();
         } catch (RecordStoreException e) {
            System.out.println("---saveDataToRMS---其它记录异常");
            e.printStackTrace();
         }

         dataOutput.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Removes the entire store for the key, not a single record. A missing store is only logged.
    */
   public static final void deleteRecord(String key) {
      try {
         RecordStore.deleteRecordStore(recordPrefix + key);
      } catch (RecordStoreNotFoundException e) {
         System.out.println("要删除的记录不存在");
      } catch (RecordStoreException e) {
         System.out.println("删除记录时报出的异常");
      }

   }

   public static final byte loadByte(String key) {
      return 0;
   }
}
