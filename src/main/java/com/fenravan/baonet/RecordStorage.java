/*
 * Persists settings and user identity in MIDP record stores: record 1 holds seventeen big-endian
 * ints written by buildUserData and read back in the same order by readData, record 8 may hold a
 * UTF-8 welcome message, and any record id can hold a counted array of longs. readData also seeds
 * a missing store with eight placeholder records, which writeRecord needs since it only replaces
 * existing records and never adds one. readOldData reads the user fields from an older layout of
 * record 1.
 */
package com.fenravan.baonet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DeviceChecker;
import unnamed.NewsImageLoader;

public final class RecordStorage
{
    public RecordStorage()
    {
    }

    /**
     * Always returns true; failures only leave the static fields as they were. When the store is
     * missing, created becomes true even if seeding failed, and nothing is read. Record 1 fills
     * the canvas, loader and DeviceChecker fields in buildUserData's order, so the two lists must
     * change together; a short record stops partway, leaving later fields unchanged.
     */
    public static boolean readData(String recordName, boolean checkWelcome)
    {
        RecordStore rs = null;
        (new StringBuffer()).append("Read data from ").append(recordName).toString();
        try
        {
          try
          {
              rs = RecordStore.openRecordStore(recordName, false);
          }catch(Exception e)
          {
              rs = null;
          }
            
             if(null == rs)
             {
             try
             {  
                // Record ids in a new store start at 1, so eight adds give ids 1 to 8, covering
                // record 1 that saveData writes and record 8 that readData reads.
                rs = RecordStore.openRecordStore(recordName, true);
                byte empty[] = {0x00,0x01,0x02};
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
                rs.addRecord(empty, 0, empty.length);
             }catch(Exception ex)
             {
             }
               
             created=true;
             }
            else
            {
                byte settingData[] = null;
                if(null != (settingData = rs.getRecord(1)))
                {
                    try
                    {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingData));
                        try
                        {
                            BaoNetCanvas.deviceType     = dis.readInt();
                            BaoNetCanvas.leftSoftKey    = dis.readInt();
                            BaoNetCanvas.rightSoftKey   = dis.readInt();
                            BaoNetCanvas.memorySize     = dis.readInt();
                            BaoNetCanvas.maxItems       = dis.readInt();
                            BaoNetCanvas.inputMode      = dis.readInt();
                            BaoNetCanvas.colorTheme     = dis.readInt();
                            BaoNetCanvas.fullView    = dis.readInt();
                            NewsImageLoader.fontSize       = dis.readInt();
                            NewsImageLoader.thumbnailSize      = dis.readInt();
                            NewsImageLoader.imagesPerArticle         = dis.readInt();
                            NewsImageLoader.requestMode        = dis.readInt();
                            
                            DeviceChecker.accountType   = dis.readInt();
                            DeviceChecker.userId        = dis.readInt();
                            DeviceChecker.districtId    = dis.readInt();
                            DeviceChecker.provinceId    = dis.readInt();
                            DeviceChecker.userStatus    = dis.readInt();
                            
                            (new StringBuffer()).append("User info: userId = ").append(DeviceChecker.userId).append(" provinceId = ").append(DeviceChecker.provinceId).append(" accountType ").append(DeviceChecker.accountType).toString();
                        }
                        catch(Exception e)
                        {
                            (new StringBuffer()).append("Read user info error. ERROR: ").append(e.getMessage()).toString();
                        }
                        dis.close();
                    }catch(IOException e)
                    {
                        (new StringBuffer()).append("Read user info record error. ERROR: ").append(e.getMessage()).toString();
                    }
                }
                
                byte[] welcomeMessageData;  // lấy tin chào mừng
                // checkWelcome gates record 8; a record of 22 bytes or fewer, including the 3-byte
                // placeholder, is not taken as a message.
                if(checkWelcome && null != (welcomeMessageData = rs.getRecord(8)))
                {
                    if(welcomeMessageData.length > 22)
                    {
                        // The whole record is decoded as UTF-8, with no length prefix.
                        DeviceChecker.welcomeMessage = new String(welcomeMessageData,"UTF-8");
                        (new StringBuffer()).append("Found welcome message: ").append(DeviceChecker.welcomeMessage).toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            (new StringBuffer()).append("Open record store error. ERROR: ").append(e.getMessage()).toString();
        }
        // The store is closed after every path, including an exception from getRecord.
        if(null != rs)
        {
            try   
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
                (new StringBuffer()).append("Close record store error. ERROR: ").append(e.getMessage()).toString();
            }
        }
        return true;
    }
    
    /**
     * Returns false only if the store cannot be opened; otherwise true, even when record 1 is
     * missing or short. In the old layout the user id, district, province and status are ints 5 to
     * 8 of 17; the rest are read and dropped.
     */
    public static boolean readOldData(String recordName)
    {
        RecordStore rs = null;
        (new StringBuffer()).append("Read OLD data from ").append(recordName).toString();
        try
        {
          try
          {
              // Unlike readData, this never creates the store.
              rs = RecordStore.openRecordStore(recordName, false);
          }
          catch(Exception e)
          {
              return false;
          }
          byte settingData[] = null;
            if(null != rs &&  null != (settingData = rs.getRecord(1)))
            {
                try
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingData));
                    try
                    {
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       DeviceChecker.userId        = dis.readInt();
                       DeviceChecker.districtId    = dis.readInt();
                       DeviceChecker.provinceId    = dis.readInt();
                       DeviceChecker.userStatus    = dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       dis.readInt();
                       (new StringBuffer()).append("User info: userId = ").append(DeviceChecker.userId).append(" provinceId = ").append(DeviceChecker.provinceId).toString();
                    }
                 catch(Exception e)
                 {
                     (new StringBuffer()).append("Read user info error. ERROR: ").append(e.getMessage()).toString();
                 }
                    dis.close();
                 }
                catch(IOException e)
                {
                    (new StringBuffer()).append("Read user info record error. ERROR: ").append(e.getMessage()).toString();
                }
            
        }
        }
        catch (Exception e)
        {
            (new StringBuffer()).append("Open record store error. ERROR: ").append(e.getMessage()).toString();
        }
        if(null != rs)
        try   
        {
            rs.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            (new StringBuffer()).append("Close record store error. ERROR: ").append(e.getMessage()).toString();
        }
        return true;
    }
    
    /**
     * Produces 17 ints, 68 bytes, in readData's order; returns null if writing fails.
     */
    private static byte[] buildUserData()
    {
        byte data[] = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(BaoNetCanvas.deviceType);
            dos.writeInt(BaoNetCanvas.leftSoftKey);
            dos.writeInt(BaoNetCanvas.rightSoftKey);
            dos.writeInt(BaoNetCanvas.memorySize);
            dos.writeInt(BaoNetCanvas.maxItems);
            dos.writeInt(BaoNetCanvas.inputMode);
            dos.writeInt(BaoNetCanvas.colorTheme);
            dos.writeInt(BaoNetCanvas.fullView);
            dos.writeInt(NewsImageLoader.fontSize);
            dos.writeInt(NewsImageLoader.thumbnailSize);
            dos.writeInt(NewsImageLoader.imagesPerArticle);
            dos.writeInt(NewsImageLoader.requestMode);
            
            dos.writeInt(DeviceChecker.accountType);
            dos.writeInt(DeviceChecker.userId);
            dos.writeInt(DeviceChecker.districtId);
            dos.writeInt(DeviceChecker.provinceId);
            dos.writeInt(DeviceChecker.userStatus);
            data = baos.toByteArray();
            dos.close();
        }
        catch(Exception e)
        {
            (new StringBuffer()).append("Get user data error. ERROR: ").append(e.getMessage()).toString();
        }
        return data;
    }

    /**
     * False when the store cannot be opened, record 1 does not exist, or the data came back null,
     * since the NullPointerException from writeRecord is caught here.
     */
    public static boolean saveData(String recordName)
    {
        try
        {
            return writeRecord(recordName, buildUserData(), 1);
        }catch(Exception e)
        {
            return false;
        }
    }
    /**
     * Format: an int count then that many longs, so three values take 4 + 24 = 28 bytes. Returns
     * null for a missing record or a count of zero or less; a record shorter than its count yields
     * an array whose unread slots stay 0.
     */
    public static long[] readLongs(String recordName, int recordPos)
    {
        byte[] data;
        if(null == (data =readRecord(recordName, recordPos)))
        {
            return null;
        }
		
        long[] values = null;
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            int totalLength = dis.readInt();
            if(totalLength <= 0)
            {
                return null;
            }else
            {
                values = new long[totalLength];
            }
            for(int i = 0; i< values.length; i++)
            {
                values[i] = dis.readLong();
            }
        }catch(Exception e)
        {
        }
        return values;
    }

    /**
     * Writes the format readLongs expects; a null array or failed write is dropped silently, and
     * the target record must already exist.
     */
    public static void writeLongs(String recordName,  long[] longs, int recordPos)
    {
        try
        {
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(longs.length);
            for(int i = 0; i< longs.length; i++)
            {
            dos.writeLong(longs[i]);
            }
            writeRecord(recordName, baos.toByteArray(), recordPos);
            dos.close();
        }catch(Exception e)
        {
        }
    }

    /**
     * Returns the record's bytes, or null if the store or record is missing; the finally block
     * closes the store when getRecord throws.
     */
    public static byte[] readRecord(String recordName, int recordPos)
    {
        RecordStore rs = null;
        byte data[] = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, false);
            data = rs.getRecord(recordPos);
            rs.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(null != rs)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception ex) { }
            }
        }
        return data;
    }

    /**
     * Creates the store if needed but only replaces record recordPos, which must already exist,
     * otherwise the RecordStoreException yields false; a null data array throws to the caller.
     */
    public static boolean writeRecord(String recordName, byte data[], int recordPos)
    {
        RecordStore rs = null;
       try
       {
           rs = RecordStore.openRecordStore(recordName, true);
           rs.setRecord(recordPos, data, 0, data.length);
           rs.closeRecordStore();
           return true;
       }
       catch(RecordStoreException e)
       {
           return false;
       }
       finally
       {
           if(null != rs)
           {
               try
               {
                   rs.closeRecordStore();
               }
               catch(Exception ex) { }
           }
       }
    }
    
    /**
     * Set by readData when it had to create the store; nothing here clears it.
     */
    public static boolean created = false;
}
