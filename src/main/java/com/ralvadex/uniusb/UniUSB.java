/*
 * Binds Java calls to a native USB library named NatUSB and adds checks around it. The library
 * loads once, in the static initializer, which tries each platform suffix until one loads; if none
 * does, class initialization fails and the class cannot be used. openDevice and closeDevice toggle
 * one instance-wide opened flag, which guards bulk transfers and pipe control but not descriptor
 * reads. Bulk transfers succeed only when the native call moves exactly the requested count, and
 * anything else becomes an IOException.
 */
package com.ralvadex.uniusb;

import com.ralvadex.ooiutils.system.OSInformation;

import java.io.IOException;
import java.util.logging.Logger;

public class UniUSB implements USBDriver
{
   /**
    * Tries the basename plus each suffix in the order OSInformation supplies. System.loadLibrary
    * maps the name to the platform's file name, and any Throwable, such as UnsatisfiedLinkError,
    * just moves on to the next suffix.
    */
   static
   {
      //attempt to load the library in any allowed format
      String suffixes[] = OSInformation.getNativeSuffixOrder();
      String basename = "NatUSB";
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
      // Throwing from a static initializer surfaces as ExceptionInInitializerError on first use of
      // the class, so constructing USB fails there. The message lists every name tried: with
      // suffixes s1 and s2 it reads " NatUSBs1, NatUSBs2".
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
      // Any Throwable from the native call and a null result both become an empty array, so
      // callers never see null or an exception here.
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
      // opened belongs to this driver instance, not to the handle, so it is true for any handle
      // after one successful open and false after any close.
      opened = true;
      return deviceHandle;
   }
   
   @Override
   public void closeDevice(long deviceHandle)
   {
      NatUSBCloseDevice(deviceHandle);
      opened = false;
   }
   
   @Override
   public int bulkIn(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException
   {
      // Calls made before openDevice fail here, before the native layer sees the handle.
      if (false == opened)
      {
         LOG.warning("Trying to access closed device");
         throw new IOException("ERROR: trying to access unopened device.");
      }
      int retval = NatUSBBulkIn(deviceHandle,pipe,data,numberOfBytes);

      // Short reads are errors: asking for 512 bytes and receiving 100 throws with "100 of 512".
      // When this method returns, retval equals numberOfBytes.
      if (retval != numberOfBytes)
      {
         LOG.warning("Bad read " + numberOfBytes );
         throw new IOException("Did not read the expected number of bytes (" + retval + " of " + numberOfBytes + " bytes)");
      }

      return retval;
   }
   
   @Override
   public int bulkOut(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException
   {
      if (false == opened)
      {
         LOG.warning("Trying to access closed device");
         throw new IOException("ERROR: trying to access unopened device.");
      }
      int retval = NatUSBBulkOut(deviceHandle,pipe,data, numberOfBytes);

      // Same exact-count rule as bulkIn, so a partial write is reported as a failure rather than
      // as a smaller count.
      if (retval != numberOfBytes)
      {
         LOG.warning("Bad write " + numberOfBytes);
         throw new IOException("Did not write the expected number of bytes (" + retval + " of " + numberOfBytes + " bytes)");
      }
      return retval;
   }

   @Override
   public void resetPipe(long deviceHandle, int pipe) throws IOException
   {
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
      // Descriptor getters skip the opened check; each allocates an empty descriptor, which the
      // native call fills in place, and then returns it.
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
   private final static Logger LOG;
   /**
    * Runs after the library-loading block, since static initializers execute in textual order.
    */
   static
   {
       LOG = Logger.getLogger(UniUSB.class.getName());
   }
}
