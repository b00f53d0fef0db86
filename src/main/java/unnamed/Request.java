/*
 * Holds one client request as a type code plus positional argument arrays, and turns a batch of
 * them into bytes. encode dispatches on each type to the matching RequestEncoder method, reads
 * arguments by index from strings, ints, flags and objects, and then packs all results together.
 * Every request carries a token. Types 0 and 22 take it from their first string; all others draw
 * it from a counter kept in client setting 2.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public final class Request extends ImageFetcher {
  /**
   * Positional arguments; the switch in encode fixes which slots each type reads.
   */
  private String[] strings;
  private int[] ints;
  private boolean[] flags;
  private Object[] objects;
  public short type;
  public String token;

  /**
   * Returns null for an empty batch or for any requestType other than 2, since no encoder is built
   * then. Requests are encoded last to first, each by a new encoder made from its own token. The
   * encoder left for pack is therefore the one built for requests[0].
   */
  public static final byte[] encode(Request[] requests, short requestType) {
    if (0 == requests.length) {
      return null;
    }
    byte[][] reqData = new byte[requests.length][];
    RequestEncoder encoder = null;
    // One buffer shared by every login request in the batch; its bytes reach pack as buddyImages.
    ByteArrayOutputStream data = null;
    if (requestType == 2) {
      data = new ByteArrayOutputStream();
    }
    for (int i = requests.length - 1; i >= 0; --i) {
      Request req = requests[i];
      if (requestType == 2) {
        encoder = new RequestEncoder(req.token);
      }
      if (encoder == null) {
        return null;
      }
      // A type code with no case leaves reqData[i] null, and that null is still passed to pack.
      switch (req.type) {
        case 0:
          reqData[i] = encoder.statusResponse(req.strings[0]);
          break;

        case 1:
          reqData[i] = encoder.login(req.strings[0], req.strings[1], (String[]) req.objects[0], req.strings[2], req.strings[3], (String[]) req.objects[1], data);
          break;

        case 2:
          reqData[i] = encoder.logoutRequest(req.flags[0]);
          break;

        case 3:
          reqData[i] = encoder.profile(req.strings[0], req.flags[0]);
          break;

        case 4:
          reqData[i] = encoder.getListRequest();
          break;

        case 5:
          reqData[i] = encoder.keepAliveRequest(req.strings[0]);
          break;

        case 6:
          reqData[i] = encoder.pollingRequest(req.strings[0]);
          break;

        case 7:
          reqData[i] = encoder.serviceRequest();
          break;

        case 8:
          reqData[i] = encoder.capabilityRequest();
          break;

        case 9:
          reqData[i] = encoder.searchRequest(req.strings[0], req.strings[1], req.ints[0], req.strings[2], req.ints[1]);
          break;

        case 10:
          reqData[i] = encoder.getAccountRegForm(req.strings[0]);
          break;

        case 11:
          reqData[i] = encoder.registerAccount(req.strings[0], req.strings[1], req.strings[2], (String[]) req.objects[0], req.strings[3]);
          break;

        case 12:
          reqData[i] = encoder.registerIcqUin(req.strings[0], req.strings[1], req.strings[2], req.strings[3], req.flags[0]);
          break;

        case 13:
          reqData[i] = encoder.listManageRequest(req.strings[0], req.strings[1], req.strings[2], req.strings[3]);
          break;

        case 14:
          reqData[i] = encoder.unregisterAccount(req.strings[0]);
          break;

        case 15:
          reqData[i] = encoder.updatePresenceRequest(req.strings[0], req.strings[1], req.strings[2], req.strings[3], req.strings[4], req.flags[0], req.strings[5], req.flags[1], req.flags[2], req.flags[3], req.strings[6], req.strings[7]);
          break;

        case 16:
          reqData[i] = encoder.subscribeRequest(req.strings[0], (String[]) req.objects[0]);
          break;

        case 17:
          reqData[i] = encoder.unsubscribeRequest(req.strings[0], (String[]) req.objects[0]);
          break;

        case 18:
          reqData[i] = encoder.getPresenceRequest(req.strings[0], (String[]) req.objects[0]);
          break;

        case 19:
          reqData[i] = encoder.sendMessageRequest(req.strings[0], req.strings[1], req.strings[2], req.strings[3], req.strings[4]);
          break;

        case 20:
          reqData[i] = encoder.getBlockedListRequest();
          break;

        case 21:
          reqData[i] = encoder.blockEntityRequest(req.flags[0], req.flags[1], req.strings[0]);
          break;

        case 22:
          reqData[i] = encoder.messageDelivered(req.strings[0], req.strings[1]);
          break;

        case 28:
          reqData[i] = encoder.generateAlphanumericAimUin(req.strings[0]);
          break;

        case 29:
          reqData[i] = encoder.generateAlphanumericIrcUin(req.strings[0], req.strings[1], (String[]) req.objects[0]);
          break;

        case 33:
          reqData[i] = encoder.presenceAuthUser(req.strings[0], req.flags[0]);
          break;

        case 34:
          // Only the channel name and the last flag vary; every other argument is fixed.
          reqData[i] = encoder.getIrcChannelProfile(false, false, false, false, new String[]{req.strings[0]}, null, req.flags[0]);
          break;

        case 35:
          reqData[i] = encoder.autoSubscribeRequest(new String[]{req.strings[0]}, null, req.flags[0]);
          break;
      }
    }
    byte[] buddyImages = null;
    if (data != null) {
      buddyImages = data.toByteArray();
    }
    return encoder.pack(reqData, buddyImages);
  }

  /**
   * Stores the caller's arrays themselves, so changing them afterwards changes what encode sends.
   */
  public Request(short type, String[] strings, int[] ints, boolean[] flags, Object[] objects) {
    this.type = type;
    this.strings = strings;
    this.ints = ints;
    this.flags = flags;
    this.objects = objects;
    // Types 0 and 22 (statusResponse and messageDelivered) keep a non-empty strings[0] as their
    // token; other types, or an empty first string, draw a new one.
    boolean sessionRelated = (type == 0) || (type == 22);
    if ((sessionRelated) && (strings != null) && (strings.length > 0) && (strings[0].length() > 0)) {
      token = strings[0];
      return;
    }
    token = nextToken();
  }

  // Next request token, kept in setting 2; counts up to 999 and wraps to 1
  private static synchronized String nextToken() {
    int intSetting = ImpsClient.getIntConfig((short) 2);
    // No usable stored value (zero or less), so a seed is drawn from Random.
    if (intSetting <= 0) {
      int n = new Random().nextInt();
      // Large values are cut to their last three digits and folded. -123456789 gives "789", which
      // is over 500, so the seed is 289; results fall in 0..500.
      if (n >= 1000 || n <= -1000) {
        String digits = Integer.toString(n);
        digits = digits.substring(digits.length() - 3);
        n = Integer.parseInt(digits);
        if (n > 500) {
          n -= 500;
        }
      }
      // A small draw is kept as is, even zero or negative, in which case the next call seeds
      // again.
      intSetting = n;
    }
    else if (intSetting < 999) {
      intSetting += 1;
    }
    else {
      intSetting = 1;
    }
    ImpsClient.setIntSetting((short) 2, intSetting);
    return Integer.toString(intSetting);
  }

  public final void regenerateToken() {
    // Draws from the same shared counter and advances it.
    token = nextToken();
  }
}
