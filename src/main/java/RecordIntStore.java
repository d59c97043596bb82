/*
 * Reads and writes single ints kept in records of one MIDP record store, each record holding the
 * four-byte big-endian form that DataOutputStream writes. The store field must refer to an open
 * store before any method is called. Every method catches the record store and I/O exceptions,
 * prints the trace and carries on, so a failure shows up only as a default value or a missing
 * write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordIntStore {
   RecordStore store = null;

   /**
    * Returns 0 when the store is not open, which looks the same as an empty store.
    */
   protected final int getRecordCount() {
      int count = 0;

      try {
         count = this.store.getNumRecords();
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Only the first four bytes of the record are read. A missing, short or unreadable record
    * yields 0.
    */
   protected final int readRecordInt(int recordId) {
      int value = 0;

      try {
         byte[] record = this.store.getRecord(recordId);
         ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
         DataInputStream dataInput = new DataInputStream(byteInput);
         value = dataInput.readInt();
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      } catch (InvalidRecordIDException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return value;
   }

   /**
    * Replaces an existing record rather than adding one, so recordId must already exist. An
    * unknown id is only logged and nothing is stored.
    */
   protected final void writeRecordInt(int value, int recordId) {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);

      try {
         dataOutput.writeInt(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

      byte[] data = byteOutput.toByteArray();

      try {
         this.store.setRecord(recordId, data, 0, data.length);
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      } catch (InvalidRecordIDException e) {
         e.printStackTrace();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }
}
