/*
 * Binds Java calls to a native library named NatWinUSB, which loads once in the static initializer
 * by trying each platform suffix in turn; if none loads, class initialization fails. openDevice
 * and closeDevice set a single instance-wide opened flag. Bulk transfers and pipe control check
 * that flag before reaching native code, while descriptor reads go straight through. Bulk
 * transfers return only when the native call reports exactly the requested byte count. No logging
 * is done here, unlike UniUSB.
 */
package com.ralvadex.uniusb;

import com.ralvadex.ooiutils.system.OSInformation;

import java.io.IOException;

public class UniWinUSB implements USBDriver
{
   /**
    * Each suffix from OSInformation is appended to NatWinUSB and tried in order. The first
    * successful load stops the loop, and any Throwable from a failed attempt is swallowed.
    */
   static
   {
      //attempt to load the library in any allowed format
      String suffixes[] = OSInformation.getNativeSuffixOrder();
      String basename = "NatWinUSB";
      boolean success = false;
      for (int index = 0; index < suffixes.length && false == success; ++index)
      {
         try
         {
            System.loadLibrary(basename + suffixes[index]);
            success = true;
         }
         catch (Throwable t)
         {
            //Just continue
         }
      }
      // Reaching here means every suffix failed. The RuntimeException aborts class initialization,
      // so the first use of UniWinUSB throws ExceptionInInitializerError. With suffixes s1 and s2
      // the message ends " NatWinUSBs1, NatWinUSBs2".
      if (false == success)
      {
         String attempts = new String();
         for (int index = 0; index < suffixes.length; ++index)
         {
            attempts += (" " + basename + suffixes[index]);
            if (index + 1 < suffixes.length)
               attempts += ",";
         }
         throw new RuntimeException("Failed to load any native library for USB.  Tried base filenames:" + attempts);
      }      
   }

   native long   NatUSBOpenDevice(long deviceID) throws IOException;
   native void   NatUSBCloseDevice(long deviceHandle );
   native int 	 NatUSBBulkIn(long deviceHandle, int endpointAddress, byte[] data, int numberOfBytes) throws IOException;
   native int 	 NatUSBBulkOut(long deviceHandle, int endpointAddress, byte[] data, int numberOfBytes) throws IOException;

   native void   NatUSBResetPipe(long deviceHandle, int endpointAddress) throws IOException;
   native void   NatUSBAbortPipe(long deviceHandle, int endpointAddress) throws IOException;
   native void   NatUSBClearStall(long deviceHandle, int endpointAddress) throws IOException;

   native void   NatUSBGetConfigurationDescriptor(long deviceHandle, int configNumber, USBConfigurationDescriptor configurationDescriptor) throws IOException;
   native void   NatUSBGetDeviceDescriptor(long deviceHandle, USBDeviceDescriptor deviceDescriptor) throws IOException;
   native void   NatUSBGetInterfaceDescriptor(long deviceHandle, USBInterfaceDescriptor interfaceDescriptor) throws IOException;      
   native void   NatUSBGetEndpointDescriptor(long deviceHandle, int pipe, USBEndpointDescriptor endpointDescriptor) throws IOException;            
   native String NatUSBGetStringDescriptor(long deviceHandle, int stringNumber) throws IOException;
   native long[] NatUSBGetDeviceIDs(int vendorID, int productID);
   
   @Override
   public long[] getDeviceIDs(int vendorID, int productID)
   {
      // Never returns null: a failing native call, including a missing native method, and a null
      // result both give an empty array.
      long[] ids = null;
      try
      {
         ids = NatUSBGetDeviceIDs(vendorID, productID);
      }
      catch (Throwable t)
      {
         return new long[0];
      }
      if (null == ids)
         ids = new long[0];
      return ids;
   }
   
   @Override
   public long openDevice(long deviceID) throws IOException
   {
      long deviceHandle = NatUSBOpenDevice(deviceID);
      // opened is set only after the native open returns; if that call throws, the flag keeps its
      // old value.
      opened = true;
      return deviceHandle;
   }
   
   @Override
   public void closeDevice(long deviceHandle)
   {
      NatUSBCloseDevice(deviceHandle);
      // Clears the flag for the whole instance, so transfers on any handle fail afterward until
      // openDevice runs again.
      opened = false;
   }
   
   @Override
   public int bulkIn(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException
   {
      // Fails fast on an unopened driver instead of passing the handle to native code.
      if (false == opened)
         throw new IOException("ERROR: trying to access unopened device.");
      int retval = NatUSBBulkIn(deviceHandle,pipe,data,numberOfBytes);

      // Exact-count rule: requesting 64 bytes and getting 60 throws with "60 of 64", so a returned
      // value always equals numberOfBytes.
      if (retval != numberOfBytes)
         throw new IOException("Did not read the expected number of bytes (" + retval + " of " + numberOfBytes + " bytes)");

      return retval;
   }
   
   @Override
   public int bulkOut(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException
   {
      if (false == opened)
         throw new IOException("ERROR: trying to access unopened device.");
      int retval = NatUSBBulkOut(deviceHandle,pipe,data, numberOfBytes);

      // Writes follow the same rule; a partial write is an error, never a smaller count.
      if (retval != numberOfBytes)
         throw new IOException("Did not write the expected number of bytes (" + retval + " of " + numberOfBytes + " bytes)");

      return retval;
   }

   @Override
   public void resetPipe(long deviceHandle, int pipe) throws IOException
   {
      // resetPipe, clearStall and abortPipe share this guard and otherwise pass the pipe number
      // straight to native code.
      if (false == opened)
         throw new IOException("ERROR: trying to access unopened device.");
      NatUSBResetPipe(deviceHandle, pipe);
   }
   
   @Override
   public void clearStall(long deviceHandle, int pipe) throws IOException
   {
      if (false == opened)
         throw new IOException("ERROR: trying to access unopened device.");
      NatUSBClearStall(deviceHandle, pipe);
   }
   
   @Override
   public void abortPipe(long deviceHandle, int pipe) throws IOException
   {
      if (false == opened)
         throw new IOException("ERROR: trying to access unopened device.");
      NatUSBAbortPipe(deviceHandle, pipe);
   }
   
   @Override
   public USBConfigurationDescriptor getUSBConfigurationDescriptor(long deviceHandle, int configNumber) throws IOException
   {
      // No opened check here; the native call fills the freshly allocated descriptor in place.
      USBConfigurationDescriptor configurationDescriptor = new USBConfigurationDescriptor();
      NatUSBGetConfigurationDescriptor(deviceHandle, configNumber, configurationDescriptor);
      return configurationDescriptor;
   }

   @Override
   public USBDeviceDescriptor getUSBDeviceDescriptor(long deviceHandle) throws IOException
   {
      USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
      NatUSBGetDeviceDescriptor(deviceHandle, deviceDescriptor);
      return deviceDescriptor;
   }

   @Override
   public USBEndpointDescriptor getUSBEndpointDescriptor(long deviceHandle, int pipe) throws IOException
   {
      USBEndpointDescriptor endpointDescriptor = new USBEndpointDescriptor();
      NatUSBGetEndpointDescriptor(deviceHandle, pipe, endpointDescriptor);
      return endpointDescriptor;     
   }
   
   @Override
   public USBInterfaceDescriptor getUSBInterfaceDescriptor(long deviceHandle) throws IOException
   {
      USBInterfaceDescriptor interfaceDescriptor = new USBInterfaceDescriptor();
      NatUSBGetInterfaceDescriptor(deviceHandle, interfaceDescriptor);
      return interfaceDescriptor;      
   }   

    @Override
    public String getUSBStringDescriptor(long deviceHandle, int stringNumber) throws IOException 
    {
        return NatUSBGetStringDescriptor(deviceHandle, stringNumber);
    }
   
   private boolean opened = false;
}
