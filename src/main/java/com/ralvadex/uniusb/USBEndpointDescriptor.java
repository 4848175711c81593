/*
 * A USB standard endpoint descriptor, less bLength and bDescriptorType. The driver's native code
 * fills the fields of an empty one by name.
 */
package com.ralvadex.uniusb;

public class USBEndpointDescriptor
{
   public int getEndpointAddress()
   {
      return endpointAddress;
   }

   public int getAttributes()
   {
      return attributes;
   }

   public int getMaxPacketSize()
   {
      return maxPacketSize;
   }

   public int getInterval()
   {
      return interval;
   }

   private int endpointAddress;
   private int attributes;
   private int maxPacketSize;
   private int interval;
}
