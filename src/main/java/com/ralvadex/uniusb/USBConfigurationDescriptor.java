/*
 * A USB standard configuration descriptor, less bLength and bDescriptorType. The driver's native
 * code fills the fields of an empty one by name.
 */
package com.ralvadex.uniusb;

public class USBConfigurationDescriptor
{
   public int getTotalLength()
   {
      return totalLength;
   }

   public int getNumInterfaces()
   {
      return numInterfaces;
   }

   public int getConfigurationValue()
   {
      return configurationValue;
   }

   public int getConfigurationIndex()
   {
      return configurationIndex;
   }

   public int getAttributes()
   {
      return attributes;
   }

   public int getMaxPower()
   {
      return maxPower;
   }

   private int totalLength;
   private int numInterfaces;
   private int configurationValue;
   private int configurationIndex;
   private int attributes;
   private int maxPower;
}
