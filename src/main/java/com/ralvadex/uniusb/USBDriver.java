/*
 * The calls that USB makes on a driver, implemented by UniUSB and UniWinUSB. A device handle comes
 * from openDevice and is passed back unchanged to every other call until closeDevice.
 */
package com.ralvadex.uniusb;

import java.io.IOException;

public interface USBDriver
{
   long[] getDeviceIDs(int vendorID, int productID);
   long openDevice(long deviceID) throws IOException;
   void closeDevice(long deviceHandle);
   int bulkIn(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException;
   int bulkOut(long deviceHandle, int pipe, byte[] data, int numberOfBytes) throws IOException;
   void resetPipe(long deviceHandle, int pipe) throws IOException;
   void clearStall(long deviceHandle, int pipe) throws IOException;
   void abortPipe(long deviceHandle, int pipe) throws IOException;
   USBConfigurationDescriptor getUSBConfigurationDescriptor(long deviceHandle, int configNumber) throws IOException;
   USBDeviceDescriptor getUSBDeviceDescriptor(long deviceHandle) throws IOException;
   USBEndpointDescriptor getUSBEndpointDescriptor(long deviceHandle, int pipe) throws IOException;
   USBInterfaceDescriptor getUSBInterfaceDescriptor(long deviceHandle) throws IOException;
   String getUSBStringDescriptor(long deviceHandle, int stringNumber) throws IOException;
}
