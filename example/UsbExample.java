/*
 * Example of the library as a caller uses it: finds the device with the vendor and product IDs
 * given, opens it, prints its descriptor data and strings, writes the text given to endpoint 0x01,
 * reads as many bytes back from endpoint 0x81, prints them and closes the device.
 * Use: java -Djava.library.path=target/native -cp target/classes example/UsbExample.java VENDOR PRODUCT TEXT
 */
import com.ralvadex.uniusb.USB;
import com.ralvadex.uniusb.USBDeviceDescriptor;

public class UsbExample
{
   public static void main(String[] args) throws Exception
   {
      USB usb = new USB();
      long[] ids = usb.probeDevices(Integer.decode(args[0]), Integer.decode(args[1]));
      if (0 == ids.length)
      {
         System.out.println("No device found for vendor " + args[0] + ", product " + args[1]);
         System.exit(1);
      }
      usb.open(ids[0]);
      USBDeviceDescriptor device = usb.getDeviceDescriptor();
      System.out.printf("Device: vendor 0x%04x, product 0x%04x%n", device.getVendorID(), device.getProductID());
      System.out.println("Manufacturer: " + usb.getStringDescriptor(device.getManufacturerIndex()));
      System.out.println("Product: " + usb.getStringDescriptor(device.getProductIndex()));
      System.out.println("Max packet size: " + usb.getMaxPacketSize());
      byte[] sent = args[2].getBytes();
      usb.write(0x01, sent, sent.length);
      byte[] received = new byte[sent.length];
      usb.read(0x81, received, received.length);
      System.out.println("Read back: " + new String(received));
      usb.close();
   }
}
