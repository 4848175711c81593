/*
 * The native half of the drivers: the JNI methods of UniUSB (built as libNatUSB) or of UniWinUSB
 * (built as libNatWinUSB), chosen by the macro JNI_CLASS, over libusb-1.0. A device ID is
 * (bus number << 8) | device address. A handle is a pointer to a NatHandle, which keeps the bulk
 * transfers in flight so that another thread can cancel them. Every failure throws IOException.
 */
#include <jni.h>
#include <libusb-1.0/libusb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#ifndef JNI_CLASS
#define JNI_CLASS UniUSB
#endif
#define JNI_NAME(c, m) Java_com_ralvadex_uniusb_##c##_##m
#define JNI_EXPAND(c, m) JNI_NAME(c, m)
#define JNI(m) JNI_EXPAND(JNI_CLASS, m)

#define MAX_PENDING 16

typedef struct
{
   libusb_device_handle *handle;
   pthread_mutex_t lock;
   struct libusb_transfer *pending[MAX_PENDING];
} NatHandle;

static libusb_context *context = NULL;

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
   libusb_init(&context);
   return JNI_VERSION_1_6;
}

static void throwIO(JNIEnv *env, const char *what, int error)
{
   char message[160];
   snprintf(message, sizeof message, "%s: %s", what, libusb_error_name(error));
   (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static void setField(JNIEnv *env, jobject object, const char *name, int value)
{
   jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
   (*env)->SetIntField(env, object, field, value);
}

static libusb_device_handle *handleOf(jlong deviceHandle)
{
   return ((NatHandle *) (intptr_t) deviceHandle)->handle;
}

static jlong idOf(libusb_device *device)
{
   return (libusb_get_bus_number(device) << 8) | libusb_get_device_address(device);
}

JNIEXPORT jlongArray JNICALL JNI(NatUSBGetDeviceIDs)(JNIEnv *env, jobject self, jint vendorID, jint productID)
{
   libusb_device **list;
   ssize_t count = libusb_get_device_list(context, &list);
   jlong ids[count > 0 ? count : 1];
   jsize found = 0;
   for (ssize_t index = 0; index < count; ++index)
   {
      struct libusb_device_descriptor descriptor;
      if (0 == libusb_get_device_descriptor(list[index], &descriptor)
            && vendorID == descriptor.idVendor && productID == descriptor.idProduct)
         ids[found++] = idOf(list[index]);
   }
   if (count >= 0)
      libusb_free_device_list(list, 1);
   jlongArray result = (*env)->NewLongArray(env, found);
   (*env)->SetLongArrayRegion(env, result, 0, found, ids);
   return result;
}

JNIEXPORT jlong JNICALL JNI(NatUSBOpenDevice)(JNIEnv *env, jobject self, jlong deviceID)
{
   libusb_device **list;
   libusb_device_handle *handle = NULL;
   int error = LIBUSB_ERROR_NO_DEVICE;
   ssize_t count = libusb_get_device_list(context, &list);
   for (ssize_t index = 0; index < count; ++index)
   {
      if (deviceID == idOf(list[index]))
         error = libusb_open(list[index], &handle);
   }
   if (count >= 0)
      libusb_free_device_list(list, 1);
   if (NULL != handle && 0 != (error = libusb_claim_interface(handle, 0)))
      libusb_close(handle);
   if (0 != error)
   {
      throwIO(env, "Cannot open USB device", error);
      return 0;
   }
   NatHandle *nat = calloc(1, sizeof(NatHandle));
   nat->handle = handle;
   pthread_mutex_init(&nat->lock, NULL);
   return (jlong) (intptr_t) nat;
}

JNIEXPORT void JNICALL JNI(NatUSBCloseDevice)(JNIEnv *env, jobject self, jlong deviceHandle)
{
   NatHandle *nat = (NatHandle *) (intptr_t) deviceHandle;
   libusb_release_interface(nat->handle, 0);
   libusb_close(nat->handle);
   pthread_mutex_destroy(&nat->lock);
   free(nat);
}

static void transferDone(struct libusb_transfer *transfer)
{
   *(int *) transfer->user_data = 1;
}

/**
 * Submits one bulk transfer, keeps it in a free slot of the handle's pending list while it runs,
 * and handles libusb's events until it completes. Returns the count moved, or -1 with an
 * IOException thrown when the transfer fails or is cancelled.
 */
static jint bulkTransfer(JNIEnv *env, jlong deviceHandle, jint endpoint, jbyteArray data, jint size)
{
   NatHandle *nat = (NatHandle *) (intptr_t) deviceHandle;
   unsigned char *buffer = malloc(size > 0 ? size : 1);
   struct libusb_transfer *transfer = libusb_alloc_transfer(0);
   int done = 0;
   int slot = 0;
   if (0 == (endpoint & LIBUSB_ENDPOINT_IN))
      (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) buffer);
   libusb_fill_bulk_transfer(transfer, nat->handle, endpoint, buffer, size, transferDone, &done, 0);

   pthread_mutex_lock(&nat->lock);
   while (slot < MAX_PENDING && NULL != nat->pending[slot])
      ++slot;
   int error = (slot < MAX_PENDING) ? libusb_submit_transfer(transfer) : LIBUSB_ERROR_BUSY;
   if (0 == error)
      nat->pending[slot] = transfer;
   pthread_mutex_unlock(&nat->lock);

   while (0 == error && 0 == done)
      libusb_handle_events_completed(context, &done);
   if (0 == error)
   {
      pthread_mutex_lock(&nat->lock);
      nat->pending[slot] = NULL;
      pthread_mutex_unlock(&nat->lock);
   }

   jint moved = -1;
   if (0 != error)
      throwIO(env, "Cannot start bulk transfer", error);
   else if (LIBUSB_TRANSFER_COMPLETED != transfer->status)
   {
      char message[80];
      snprintf(message, sizeof message, "Bulk transfer on endpoint 0x%02x ended with status %d", endpoint, transfer->status);
      (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
   }
   else
   {
      moved = transfer->actual_length;
      if (endpoint & LIBUSB_ENDPOINT_IN)
         (*env)->SetByteArrayRegion(env, data, 0, moved, (jbyte *) buffer);
   }
   libusb_free_transfer(transfer);
   free(buffer);
   return moved;
}

JNIEXPORT jint JNICALL JNI(NatUSBBulkIn)(JNIEnv *env, jobject self, jlong deviceHandle, jint endpoint, jbyteArray data, jint size)
{
   return bulkTransfer(env, deviceHandle, endpoint, data, size);
}

JNIEXPORT jint JNICALL JNI(NatUSBBulkOut)(JNIEnv *env, jobject self, jlong deviceHandle, jint endpoint, jbyteArray data, jint size)
{
   return bulkTransfer(env, deviceHandle, endpoint, data, size);
}

JNIEXPORT void JNICALL JNI(NatUSBAbortPipe)(JNIEnv *env, jobject self, jlong deviceHandle, jint endpoint)
{
   NatHandle *nat = (NatHandle *) (intptr_t) deviceHandle;
   pthread_mutex_lock(&nat->lock);
   for (int slot = 0; slot < MAX_PENDING; ++slot)
   {
      if (NULL != nat->pending[slot] && endpoint == nat->pending[slot]->endpoint)
         libusb_cancel_transfer(nat->pending[slot]);
   }
   pthread_mutex_unlock(&nat->lock);
}

JNIEXPORT void JNICALL JNI(NatUSBClearStall)(JNIEnv *env, jobject self, jlong deviceHandle, jint endpoint)
{
   int error = libusb_clear_halt(handleOf(deviceHandle), endpoint);
   if (0 != error)
      throwIO(env, "Cannot clear the halt", error);
}

/**
 * Resetting a pipe ends its pending transfers, then clears its halt and data toggle.
 */
JNIEXPORT void JNICALL JNI(NatUSBResetPipe)(JNIEnv *env, jobject self, jlong deviceHandle, jint endpoint)
{
   JNI(NatUSBAbortPipe)(env, self, deviceHandle, endpoint);
   JNI(NatUSBClearStall)(env, self, deviceHandle, endpoint);
}

JNIEXPORT void JNICALL JNI(NatUSBGetDeviceDescriptor)(JNIEnv *env, jobject self, jlong deviceHandle, jobject result)
{
   struct libusb_device_descriptor d;
   int error = libusb_get_device_descriptor(libusb_get_device(handleOf(deviceHandle)), &d);
   if (0 != error)
   {
      throwIO(env, "Cannot read the device descriptor", error);
      return;
   }
   setField(env, result, "usbRelease", d.bcdUSB);
   setField(env, result, "deviceClass", d.bDeviceClass);
   setField(env, result, "deviceSubClass", d.bDeviceSubClass);
   setField(env, result, "deviceProtocol", d.bDeviceProtocol);
   setField(env, result, "maxPacketSize0", d.bMaxPacketSize0);
   setField(env, result, "vendorID", d.idVendor);
   setField(env, result, "productID", d.idProduct);
   setField(env, result, "deviceRelease", d.bcdDevice);
   setField(env, result, "manufacturerIndex", d.iManufacturer);
   setField(env, result, "productIndex", d.iProduct);
   setField(env, result, "serialNumberIndex", d.iSerialNumber);
   setField(env, result, "numConfigurations", d.bNumConfigurations);
}

JNIEXPORT void JNICALL JNI(NatUSBGetConfigurationDescriptor)(JNIEnv *env, jobject self, jlong deviceHandle, jint configNumber, jobject result)
{
   struct libusb_config_descriptor *c;
   int error = libusb_get_config_descriptor(libusb_get_device(handleOf(deviceHandle)), configNumber, &c);
   if (0 != error)
   {
      throwIO(env, "Cannot read the configuration descriptor", error);
      return;
   }
   setField(env, result, "totalLength", c->wTotalLength);
   setField(env, result, "numInterfaces", c->bNumInterfaces);
   setField(env, result, "configurationValue", c->bConfigurationValue);
   setField(env, result, "configurationIndex", c->iConfiguration);
   setField(env, result, "attributes", c->bmAttributes);
   setField(env, result, "maxPower", c->MaxPower);
   libusb_free_config_descriptor(c);
}

/**
 * Interface 0, alternate setting 0, of the active configuration: fills interfaceResult from the
 * interface itself, or else endpointResult from its pipe-th endpoint.
 */
static void interfaceDescriptor(JNIEnv *env, jlong deviceHandle, jobject interfaceResult, jint pipe, jobject endpointResult)
{
   struct libusb_config_descriptor *c;
   int error = libusb_get_active_config_descriptor(libusb_get_device(handleOf(deviceHandle)), &c);
   if (0 == error && (c->bNumInterfaces < 1
         || (NULL != endpointResult && (pipe < 0 || pipe >= c->interface[0].altsetting[0].bNumEndpoints))))
   {
      libusb_free_config_descriptor(c);
      error = LIBUSB_ERROR_NOT_FOUND;
   }
   if (0 != error)
   {
      throwIO(env, "Cannot read the interface descriptor", error);
      return;
   }
   const struct libusb_interface_descriptor *i = &c->interface[0].altsetting[0];
   if (NULL != interfaceResult)
   {
      setField(env, interfaceResult, "interfaceNumber", i->bInterfaceNumber);
      setField(env, interfaceResult, "alternateSetting", i->bAlternateSetting);
      setField(env, interfaceResult, "numEndpoints", i->bNumEndpoints);
      setField(env, interfaceResult, "interfaceClass", i->bInterfaceClass);
      setField(env, interfaceResult, "interfaceSubClass", i->bInterfaceSubClass);
      setField(env, interfaceResult, "interfaceProtocol", i->bInterfaceProtocol);
      setField(env, interfaceResult, "interfaceIndex", i->iInterface);
   }
   else
   {
      setField(env, endpointResult, "endpointAddress", i->endpoint[pipe].bEndpointAddress);
      setField(env, endpointResult, "attributes", i->endpoint[pipe].bmAttributes);
      setField(env, endpointResult, "maxPacketSize", i->endpoint[pipe].wMaxPacketSize);
      setField(env, endpointResult, "interval", i->endpoint[pipe].bInterval);
   }
   libusb_free_config_descriptor(c);
}

JNIEXPORT void JNICALL JNI(NatUSBGetInterfaceDescriptor)(JNIEnv *env, jobject self, jlong deviceHandle, jobject result)
{
   interfaceDescriptor(env, deviceHandle, result, 0, NULL);
}

JNIEXPORT void JNICALL JNI(NatUSBGetEndpointDescriptor)(JNIEnv *env, jobject self, jlong deviceHandle, jint pipe, jobject result)
{
   interfaceDescriptor(env, deviceHandle, NULL, pipe, result);
}

JNIEXPORT jstring JNICALL JNI(NatUSBGetStringDescriptor)(JNIEnv *env, jobject self, jlong deviceHandle, jint stringNumber)
{
   unsigned char text[256];
   int length = libusb_get_string_descriptor_ascii(handleOf(deviceHandle), stringNumber, text, sizeof text - 1);
   if (length < 0)
   {
      throwIO(env, "Cannot read the string descriptor", length);
      return NULL;
   }
   text[length] = 0;
   return (*env)->NewStringUTF(env, (const char *) text);
}
