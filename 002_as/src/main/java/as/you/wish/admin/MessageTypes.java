/*
 * Shared integer constants for the admin protocol: message types, states, statuses, priorities,
 * scopes, modes, roles, orders, access levels and kinds.
 */
package as.you.wish.admin;

public interface MessageTypes {
  /**
   * Packs two characters with the first in the high byte, giving 0x6450.
   */
  int MAGIC_NUMBER = 'd' << 8 | 'P';
  int SIGNATURE = 'L' << 24 | 'm' << 16 | 'A' << 8 | 'd';

  /* message type constants */
  int TYPE_REQUEST = 0x01;
  int TYPE_RESPONSE = 0x02;
  int TYPE_NOTIFY = 0x03;
  int TYPE_ERROR = 0x04;
  int TYPE_PING = 0x05;
  /**
   * EventChannel.handleMessage routes only 0x01, 0xFD, 0xFE and 0xFF; the other types reach its
   * warning branch.
   */
  int TYPE_EVENT = 0xFD;
  int TYPE_REQUEST_ALT = 0xFE;
  int TYPE_CLOSE = 0xFF;

  int STATE_IDLE = 0x0;
  int STATE_ACTIVE = 0x1;
  int STATE_PAUSED = 0x2;

  int STATUS_PENDING = -2;
  int STATUS_FAILED = -1;
  int STATUS_OK = 0;

  int PRIORITY_LOW = 0x01;
  int PRIORITY_NORMAL = 0x02;
  int PRIORITY_HIGH = 0x03;

  int SCOPE_GLOBAL = 0x00;
  int SCOPE_USER = 0x01;
  /**
   * Same value as SCOPE_USER, so the two cannot be told apart.
   */
  int SCOPE_SESSION = SCOPE_USER;

  int MODE_READ = 2;
  int MODE_WRITE = 3;

  int ROLE_CLIENT = 1;
  int ROLE_SERVER = 2;

  int ORDER_REVERSE = -1;
  int ORDER_FORWARD = 1;

  int ACCESS_PRIVATE = 2;
  int ACCESS_PROTECTED = 3;
  int ACCESS_INTERNAL = 4;

  int KIND_CLASS = 1;
  int KIND_INTERFACE = 2;
  int KIND_ABSTRACT = 3;
  int KIND_FINAL = 4;
}
