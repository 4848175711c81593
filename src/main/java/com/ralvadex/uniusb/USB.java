/*
 * Wraps one USB device behind a driver chosen by operating system: UniWinUSB on Windows, UniUSB
 * elsewhere. probeDevices lists device IDs for a vendor and product pair. open turns an ID into a
 * native handle and records the largest endpoint packet size. Every later call forwards that
 * handle to the driver, so transfers and descriptor queries need a successful open first, and
 * close releases the handle.
 */
package com.ralvadex.uniusb;

import com.ralvadex.ooiutils.system.OSInformation;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USB
{
   public USB()
   {
      if (OSInformation.isWindows())
         usbInterface = new UniWinUSB();
      else
         usbInterface = new UniUSB();
   }

   public long[] probeDevices(int vendorID, int productID)
   {
      return usbInterface.getDeviceIDs(vendorID, productID);
   }

   /**
    * Opens the device, marks it open, then walks every endpoint of the interface and keeps the
    * largest max packet size. If openDevice throws, no field changes, but a failure while reading
    * descriptors leaves isOpen already true.
    */
   public void open(long deviceID) throws IOException
   {
      deviceHandle = usbInterface.openDevice(deviceID);

      logger.log(Level.WARNING, "Opened device with key {0}", deviceID);

      this.deviceID = deviceID;
      isOpen = true;

      USBInterfaceDescriptor interfaceDescriptor = this.usbInterface.getUSBInterfaceDescriptor(this.deviceHandle);
      int numberOfEndpoints = interfaceDescriptor.getNumEndpoints();
      maxPacketSize = 0;
      for (int i = 0; i < numberOfEndpoints; ++i)
      {
         USBEndpointDescriptor endpointDescriptor = this.usbInterface.getUSBEndpointDescriptor(this.deviceHandle, i);
         // Running maximum from zero: endpoints reporting 64 and 512 leave maxPacketSize at 512.
         maxPacketSize = Math.max(maxPacketSize, endpointDescriptor.getMaxPacketSize());
      }
   }

   public void close()
   {
      usbInterface.closeDevice(this.deviceHandle);

      logger.log(Level.FINE, "Closed device with key {0}", this.deviceID);
      
      isOpen = false;
   }

   /**
    * Both drivers throw IOException when fewer than size bytes move, so a normal return equals
    * size; read follows the same rule.
    */
   public int write(int endPoint, byte[] sendData, int size) throws IOException
   {
      return usbInterface.bulkOut(this.deviceHandle,
            endPoint,
            sendData,
            size);
   }

   public int read(int endPoint, byte[] retData, int size) throws IOException
   {
      return usbInterface.bulkIn(this.deviceHandle,
            endPoint,
            retData,
            size);
   }

   public void abortPipe(int endPoint) throws IOException
   {
      usbInterface.abortPipe(this.deviceHandle, endPoint);
   }

   public void resetEndpoint(int endpoint) throws IOException
   {
	   usbInterface.resetPipe(this.deviceHandle, endpoint);
   }
   
   public void clearStall(int endpoint) throws IOException
   {
	   usbInterface.clearStall(this.deviceHandle, endpoint);
   }

   public USBDeviceDescriptor getDeviceDescriptor() throws IOException
   {
      return usbInterface.getUSBDeviceDescriptor(this.deviceHandle);
   }

   public USBInterfaceDescriptor getInterfaceDescriptor() throws IOException
   {
      return ( usbInterface.getUSBInterfaceDescriptor(this.deviceHandle));
   }

   public USBConfigurationDescriptor getConfigurationDescriptor(int configurationNumber) throws IOException
   {
      return usbInterface.getUSBConfigurationDescriptor(this.deviceHandle, configurationNumber);
   }

   public USBEndpointDescriptor getEndpointDescriptor(int pipe) throws IOException
   {
      return usbInterface.getUSBEndpointDescriptor(this.deviceHandle, pipe);
   }

   public String getStringDescriptor(int stringNumber) throws IOException
   {
      return usbInterface.getUSBStringDescriptor(this.deviceHandle, stringNumber);

   }

   public boolean isOpen()
   {
      return isOpen;
   }

   public int getMaxPacketSize()
   {
      return this.maxPacketSize;
   }

   private USBDriver usbInterface = null;
   /**
    * Native handle returned by openDevice; it stays 0 until open succeeds and is passed unchanged
    * to every driver call.
    */
   private long deviceHandle = 0;
   private long deviceID = 0; //used to keep track for debugging
   private int maxPacketSize = 0;
   private boolean isOpen = false;
   final static Logger logger = Logger.getLogger( USB.class.getCanonicalName() );
}
