/*
 * A USB standard interface descriptor, less bLength and bDescriptorType. The driver's native
 * code fills the fields of an empty one by name.
 */
package com.ralvadex.uniusb;

public class USBInterfaceDescriptor
{
   public int getInterfaceNumber()
   {
      return interfaceNumber;
   }

   public int getAlternateSetting()
   {
      return alternateSetting;
   }

   public int getNumEndpoints()
   {
      return numEndpoints;
   }

   public int getInterfaceClass()
   {
      return interfaceClass;
   }

   public int getInterfaceSubClass()
   {
      return interfaceSubClass;
   }

   public int getInterfaceProtocol()
   {
      return interfaceProtocol;
   }

   public int getInterfaceIndex()
   {
      return interfaceIndex;
   }

   private int interfaceNumber;
   private int alternateSetting;
   private int numEndpoints;
   private int interfaceClass;
   private int interfaceSubClass;
   private int interfaceProtocol;
   private int interfaceIndex;
}
