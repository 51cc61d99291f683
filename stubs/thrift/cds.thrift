// Stand-in for the mirroring services' Thrift interfaces, as the implementing classes define them.
include "service.thrift"

namespace java com.amazon.whisperlink.cds

enum ConnectionState {
  UNKNOWN = 0,
  DISCOVERING = 1,
  AVAILABLE = 2,
  UNAVAILABLE = 3,
  INVITED = 4,
  CONNECTED = 5,
  FAILED = 6
}

enum WhisperCastState {
  INVALID = 0,
  INITIALIZED = 1,
  IDLE = 2,
  ESTABLISHED = 3,
  ACTIVE = 4,
  STANDBY = 5,
  TEARDOWN = 6
}

enum VideoQuality {
  DEFAULT = 0
}

struct CDSMediaControlServiceInfo {
}

service CDSWhisperCastStatusCb {
  void onSessionAvailabilityChange(1: service.Device device, 2: bool available),
  void onConnectionStateChange(1: service.Device device, 2: ConnectionState state, 3: i32 info),
  void onWhisperCastStateChange(1: service.Device device, 2: WhisperCastState state, 3: i32 info)
}

service CDSWhisperCastService {
  bool isSupported(1: string mediaType),
  bool isAvailableForSession(),
  void startMirrorScreenSession(1: i32 maxRetries),
  void stopSession(),
  void pauseSession(),
  void resumeSession(),
  CDSMediaControlServiceInfo startPhotoSession(),
  CDSMediaControlServiceInfo startAudioSession(),
  CDSMediaControlServiceInfo startVideoSession(),
  void addStatusListener(1: service.DeviceCallback cb),
  void removeStatusListener(1: service.DeviceCallback cb)
}

service CDSWhisperCastSourceService {
  bool isSupported(1: string mediaType),
  bool isAvailableForSession(1: service.Device targetDev),
  service.Device getConnectedDevice(),
  ConnectionState getConnectionState(),
  WhisperCastState getWhisperCastState(),
  void startMirrorScreenSession(1: service.Device targetDev, 2: i32 maxRetries),
  void startMirrorScreenSessionToUuid(1: string uuid, 2: i32 maxRetries),
  void stopSession(),
  void pauseSession(),
  void resumeSession(),
  void addStatusListener(1: service.DeviceCallback cb),
  void removeStatusListener(1: service.DeviceCallback cb)
}

service CDSSinkCoordinationService {
  void hintVideoQuality(1: VideoQuality qualityHint),
  void becomeDiscoverable(),
  void allowConnection(1: service.Device targetDevice),
  map<string, string> getSinkInfo()
}

service CDSSourceCoordinationService {
}
