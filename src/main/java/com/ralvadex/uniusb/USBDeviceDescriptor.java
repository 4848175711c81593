/*
 * A USB standard device descriptor, less bLength and bDescriptorType. The driver's native code
 * creates none: it fills the fields of an empty one by name.
 */
package com.ralvadex.uniusb;

/**
 * With no constructor or setters, every getter returns 0 until the native side writes its field,
 * so a renamed field would stay 0 and never be filled.
 */
public class USBDeviceDescriptor
{
   public int getUsbRelease()
   {
      return usbRelease;
   }

   public int getDeviceClass()
   {
      return deviceClass;
   }

   public int getDeviceSubClass()
   {
      return deviceSubClass;
   }

   public int getDeviceProtocol()
   {
      return deviceProtocol;
   }

   /**
    * Covers endpoint zero only; USB.getMaxPacketSize reports the bulk endpoints instead, and the
    * tests expect 512 from it, the IN endpoint's size.
    */
   public int getMaxPacketSize0()
   {
      return maxPacketSize0;
   }

   public int getVendorID()
   {
      return vendorID;
   }

   public int getProductID()
   {
      return productID;
   }

   public int getDeviceRelease()
   {
      return deviceRelease;
   }

   /**
    * USB.getStringDescriptor takes this index directly; in the USB standard an index of 0 means
    * the device has no such string.
    */
   public int getManufacturerIndex()
   {
      return manufacturerIndex;
   }

   public int getProductIndex()
   {
      return productIndex;
   }

   public int getSerialNumberIndex()
   {
      return serialNumberIndex;
   }

   /**
    * The test device reports 1, and USB.getConfigurationDescriptor accepts 0 but throws for 1, so
    * configurations are numbered from 0 to below this count.
    */
   public int getNumConfigurations()
   {
      return numConfigurations;
   }

   private int usbRelease;
   private int deviceClass;
   private int deviceSubClass;
   private int deviceProtocol;
   private int maxPacketSize0;
   private int vendorID;
   private int productID;
   private int deviceRelease;
   private int manufacturerIndex;
   private int productIndex;
   private int serialNumberIndex;
   private int numConfigurations;
}
