// Stand-in for the platform core's event types: a published property.
namespace java com.amazon.whisperlink.service.event

struct Property {
  1: string name,
  2: string value
}
