/*
 * Tests of the library through USB, against the loopback device of stubs/loopback-device
 * (vendor 0x1234, product 0x5678, bulk OUT 0x01 of 64 bytes and bulk IN 0x81 of 512 bytes, which
 * echoes what OUT received).
 */
package com.ralvadex.uniusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.After;
import org.junit.Test;

public class USBTest
{
   private static final int VENDOR = 0x1234;
   private static final int PRODUCT = 0x5678;
   /**
    * JUnit 4 builds a new test object for each test method, so every test starts with its own
    * unopened USB.
    */
   private final USB usb = new USB();

   private void openDevice() throws IOException
   {
      // Takes the first ID found; if no device matches, the empty array makes this throw
      // ArrayIndexOutOfBoundsException.
      usb.open(usb.probeDevices(VENDOR, PRODUCT)[0]);
   }

   @After
   public void closeDevice()
   {
      // Guarded because some tests close the device themselves or never open it.
      if (usb.isOpen())
         usb.close();
   }

   @Test
   public void picksTheDriverByOperatingSystem() throws Exception
   {
      String name = System.getProperty("os.name");
      // The driver is chosen when USB is constructed, so os.name is changed only around that one
      // constructor and restored at once for the other tests.
      System.setProperty("os.name", "Windows 10");
      USB windows = new USB();
      System.setProperty("os.name", name);
      // The chosen driver has no accessor, so it is read from the private field.
      Field driver = USB.class.getDeclaredField("usbInterface");
      driver.setAccessible(true);
      assertTrue(driver.get(windows) instanceof UniWinUSB);
      assertTrue(driver.get(usb) instanceof UniUSB);
      // The Windows driver must reach the same loopback device too.
      windows.open(windows.probeDevices(VENDOR, PRODUCT)[0]);
      assertEquals(PRODUCT, windows.getDeviceDescriptor().getProductID());
      windows.close();
   }

   @Test
   public void listsEveryNameTriedWhenNoNativeLibraryLoads() throws Exception
   {
      // The library is already bound to this test's class loader, so a second loader cannot load it.
      URL classes = UniUSB.class.getProtectionDomain().getCodeSource().getLocation();
      // A null parent stops delegation to the application loader, so UniUSB is defined again and
      // its static initializer runs and fails, wrapped in ExceptionInInitializerError.
      ClassLoader loader = new URLClassLoader(new URL[] { classes }, null);
      Throwable error = assertThrows(ExceptionInInitializerError.class,
            () -> Class.forName(UniUSB.class.getName(), true, loader)).getCause();
      String model = System.getProperty("sun.arch.data.model");
      // The names follow OSInformation.getNativeSuffixOrder: the data model suffix first, then the
      // bare name.
      assertEquals("Failed to load any native library for USB.  Tried base filenames: NatUSB" + model + ", NatUSB",
            error.getMessage());
   }

   @Test
   public void probesDevicesByVendorAndProduct()
   {
      // The expected ID is (1 << 8) | 2 = 258.
      assertArrayEquals(new long[] { (1 << 8) | 2 }, usb.probeDevices(VENDOR, PRODUCT));
      assertEquals(0, usb.probeDevices(VENDOR, 0x9999).length);
   }

   @Test
   public void opensAndClosesTheDevice() throws Exception
   {
      // Calls before open must fail with this exact message, and so must calls after close.
      IOException unopened = assertThrows(IOException.class, () -> usb.write(0x01, new byte[1], 1));
      assertEquals("ERROR: trying to access unopened device.", unopened.getMessage());
      // An ID that no probe returned must make open throw.
      assertThrows(IOException.class, () -> usb.open(0xffff));
      openDevice();
      assertTrue(usb.isOpen());
      assertEquals(512, usb.getMaxPacketSize());
      usb.close();
      assertFalse(usb.isOpen());
      IOException closed = assertThrows(IOException.class, () -> usb.write(0x01, new byte[1], 1));
      assertEquals("ERROR: trying to access unopened device.", closed.getMessage());
      // As left by an earlier device with larger endpoints, opened on the same object.
      Field maxPacketSize = USB.class.getDeclaredField("maxPacketSize");
      maxPacketSize.setAccessible(true);
      // A stale 1024 proves open recomputes the size from the new device rather than keeping a
      // larger earlier value.
      maxPacketSize.set(usb, 1024);
      openDevice();
      assertEquals(512, usb.getMaxPacketSize());
   }

   @Test
   public void readsBackWhatItWrites() throws IOException
   {
      openDevice();
      for (String text : new String[] { "first", "and the second" })
      {
         byte[] sent = text.getBytes();
         byte[] received = new byte[sent.length];
         assertEquals(sent.length, usb.write(0x01, sent, sent.length));
         assertEquals(sent.length, usb.read(0x81, received, received.length));
         assertArrayEquals(sent, received);
      }
      // Writing 3 bytes then asking for 5 makes read throw, with both counts in the message.
      usb.write(0x01, new byte[3], 3);
      IOException shortRead = assertThrows(IOException.class, () -> usb.read(0x81, new byte[5], 5));
      assertEquals("Did not read the expected number of bytes (3 of 5 bytes)", shortRead.getMessage());
   }

   private interface PipeCall
   {
      void call(int endpoint) throws IOException;
   }

   /**
    * The timeout fails the test if neither call ends the pending read.
    */
   @Test(timeout = 20000)
   public void abortAndResetEndAReadPendingInAnotherThread() throws Exception
   {
      openDevice();
      for (PipeCall call : new PipeCall[] { usb::abortPipe, usb::resetEndpoint })
      {
         CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() ->
         {
            try
            {
               return usb.read(0x81, new byte[4], 4);
            }
            catch (IOException e)
            {
               // supplyAsync takes no checked exceptions, so the IOException is wrapped and join
               // rethrows it as the cause.
               throw new CompletionException(e);
            }
         });
         // The call is repeated every 100 ms because the read may not yet be waiting on the pipe
         // when the first call arrives.
         while (false == read.isDone())
         {
            Thread.sleep(100);
            call.call(0x81);
         }
         CompletionException ended = assertThrows(CompletionException.class, read::join);
         assertTrue(ended.getCause() instanceof IOException);
      }
   }

   @Test
   public void resetsAndClearsOnlyTheInterfacesEndpoints() throws IOException
   {
      openDevice();
      usb.resetEndpoint(0x81);
      usb.clearStall(0x81);
      // 0x02 is not an endpoint of the open interface, so both calls must throw.
      assertThrows(IOException.class, () -> usb.resetEndpoint(0x02));
      assertThrows(IOException.class, () -> usb.clearStall(0x02));
   }

   @Test
   public void readsTheDescriptors() throws IOException
   {
      openDevice();
      USBDeviceDescriptor device = usb.getDeviceDescriptor();
      assertEquals(VENDOR, device.getVendorID());
      assertEquals(PRODUCT, device.getProductID());
      assertEquals(1, device.getNumConfigurations());
      assertEquals("Test Maker", usb.getStringDescriptor(device.getManufacturerIndex()));
      assertEquals("Loopback", usb.getStringDescriptor(device.getProductIndex()));
      USBConfigurationDescriptor configuration = usb.getConfigurationDescriptor(0);
      assertEquals(1, configuration.getConfigurationValue());
      assertEquals(1, configuration.getNumInterfaces());
      // 32 = 9 (configuration) + 9 (interface) + 7 + 7 (two endpoints), the standard descriptor
      // lengths.
      assertEquals(32, configuration.getTotalLength());
      assertThrows(IOException.class, () -> usb.getConfigurationDescriptor(1));
      assertEquals(2, usb.getInterfaceDescriptor().getNumEndpoints());
      // Endpoints are taken by index within the interface: 0 gives OUT 0x01, 1 gives IN 0x81.
      USBEndpointDescriptor out = usb.getEndpointDescriptor(0);
      USBEndpointDescriptor in = usb.getEndpointDescriptor(1);
      assertEquals(0x01, out.getEndpointAddress());
      assertEquals(64, out.getMaxPacketSize());
      assertEquals(0x81, in.getEndpointAddress());
      assertEquals(512, in.getMaxPacketSize());
   }
}
