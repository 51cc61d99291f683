// Stand-in for the platform core's Thrift types: only the fields, values and methods this app uses.
namespace java com.amazon.whisperlink.service

enum AccessLevel {
  LOCAL = 1
}

enum Security {
  NO_ENCRYPTION = 0
}

enum Flags {
  REQUIRE_DEVICE = 1
}

enum DeviceType {
  WHISPERCAST_DISPLAY = 8
}

struct Route {
  1: string uri
}

struct Device {
  1: string uuid,
  2: string friendlyName,
  3: i32 deviceType,
  4: string cdsId,
  5: map<string, Route> routes
}

struct Description {
  1: string sid,
  2: string friendlyName,
  3: i32 accessLevel,
  4: i32 security,
  5: i32 flags,
  6: i16 version
}

struct DeviceCallback {
  1: Device device,
  2: Description callbackService
}

service Registrar {
  list<Description> getServicesByDevice(1: Device device),
  list<Device> getKnownDevices(1: Description filter)
}
