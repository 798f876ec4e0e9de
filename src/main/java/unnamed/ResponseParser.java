/*
 * Turns the server's batched text replies into result vectors. parseMessage splits the requests
 * and responses held by a ProtocolPacket, pairs each response with a request by position or by
 * sequence number, and stores one result per response back on the packet. buildResult picks a
 * parser from the request text and from the two-letter command at offsets 4 to 6 of the response.
 * For the plain text protocol, parseFields and the recursive parseParamValue first turn everything
 * after the first space into ProtocolField trees; each command parser then reads those fields
 * together with the caller data the packet kept for that request. Every non-empty result starts
 * with an Integer tag, and XML replies skip the field parser and are read by string search in
 * parseRawResponse.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseParser {
  /**
   * Control character with code 2. When no display name was sent, parseBlockedList uses the part
   * of a blocked id before this character as the name.
   */
  private static char fieldSeparator = 2;
  
  /**
   * Control character with code 4. parseGroupPresence puts it after the group name and after the
   * public flag in a ChatMessage sender.
   */
  private static char valueSeparator = 4;
  
  /**
   * parseRawResponse searches for these in order, each search starting where the previous match
   * began. The presence value is taken only from a PresenceValue that follows an Alias and a
   * Qualifier of T.
   */
  private static final String[] PRESENCE_TAGS = new String[] { "<Alias>", "<Qualifier>T</Qualifier>", "<PresenceValue>" };
  
  /**
   * parseRawResponse uses only element 0, to find where the presence value ends.
   */
  private static final String[] PRESENCE_END_TAGS = new String[] { "</PresenceValue>", "</Alias>" };
  
  /**
   * Splits a message, from position onward, into a Vector of fields with two-character keys.
   * Example: "ST=200 SI=abc" from 0 gives ST with 200 and SI with abc; the value parser stops at
   * the space at index 6 and the loop steps over it.
   */
  private Vector parseFields(String message, int position) {
    Vector fields = new Vector(5);
    int length = message.length();
    while (position < length) {
      ProtocolField field = new ProtocolField();
      int next;
      try {
        next = position;
        // Throws once fewer than two characters remain. The catch then returns the fields parsed
        // so far and drops the partial one.
        field.setKey(message.substring(next, next + 2));
        next += 2;
        // A key at the very end of the text goes through parseParamValue, which gives it an empty
        // value.
        if (next == message.length()) {
          next = parseParamValue(field, message, next, false);
        } else {
          char separator;
          // A space right after the key marks a key that has no value.
          if ((separator = message.charAt(next)) == ' ') {
            next++;
            field.setValue("");
          } else if (separator == '=') {
            next++;
            next = parseParamValue(field, message, next, false);
            // Steps over the character that ended the value, which is the space after a plain
            // value, so the next pass starts on the next key.
            next++;
          } else {
            // Any other character only prints the error. next still points just past the key, so
            // parsing resumes there, and this field is kept with no value set.
            Exception exception = new Exception("*** Parse error at " + next + " in " + message);
            exception.printStackTrace();
          } 
        } 
      } catch (Exception exception) {
        // Any failure ends the whole scan; the field that failed is not skipped and retried.
        return fields;
      } 
      position = next;
      fields.addElement(field);
    } 
    return fields;
  }
  
  /**
   * Reads one value at position into target and returns the index just past what it consumed. A
   * leading quote starts a quoted string, and a leading '(' starts a comma-separated list of child
   * values. Anything else is read up to a delimiter: inside a list (nested) that is the first ','
   * or ')', and at top level it is the next space or the end of the text.
   */
  private int parseParamValue(ProtocolField target, String message, int position, boolean nested) {
    try {
      int length = message.length();
      // A position past the end gives an empty value; parseFields relies on this for a key that
      // ends the message.
      if (position >= length) {
        target.setValue("");
        return position;
      } 
      switch (message.charAt(position)) {
        case '"': {
          position++;
          target.setValue("");
          boolean more = true;
          while (more) {
            int quote;
            // a doubled quote stands for one literal quote
            if ((quote = message.indexOf('"', position)) < length - 1 && message.charAt(quote + 1) == '"') {
              quote++;
            } else {
              more = false;
            } 
            // Example: for "a""b" the first pass appends a plus one quote and skips the second
            // quote. The next pass appends b and stops, giving a"b and a position just after the
            // closing quote.
            target.appendValue(message.substring(position, quote));
            position = quote + 1;
          } 
          return position;
        }
        // Example: (601,"text") gives two children, 601 and text, and returns the index after ')'.
        // Children may be lists themselves, so the tree can nest to any depth.
        case '(':
          position++;
          while (position < message.length() && message.charAt(position) != ')') {
            ProtocolField child = new ProtocolField();
            // A child that runs to the end of the text is not added; the list parsed so far is
            // returned as it is.
            if ((position = parseParamValue(child, message, position, true)) >= length)
              return position; 
            target.addChild(child);
            try {
              // Skips the comma between children. At ')' the while condition ends the loop
              // instead.
              if (message.charAt(position) == ',')
                position++; 
            } catch (Throwable throwable) {
              return position;
            } 
          } 
          // Steps past the closing ')'.
          return ++position;
        default: {
          int end = length;
          // Inside a list the value stops at whichever of the next ',' and the next ')' comes
          // first. A list value may therefore contain spaces, but not those two characters.
          if (nested) {
            int comma = message.indexOf(',', position);
            int close = message.indexOf(')', position);
            if (comma != -1)
              end = comma; 
            if (close != -1 && close < end)
              end = close; 
          } else {
            // At top level the value stops at the next space, or runs to the end of the text when
            // there is none.
            int space;
            if ((space = message.indexOf(' ', position)) != -1)
              end = space; 
          } 
          target.setValue(message.substring(position, end));
          return end;
        }
      } 
    } catch (Exception exception) {
      // On failure target keeps any value it already had, and the position is returned unchanged.
      String debugMessage = "Parser.parseParamValue[" + position + "," + message.length() + "] " + exception;
      return position;
    } 
  }
  
  /**
   * Reads the integer between offset 6 and the first space, for example 0 from "WV12DI0 ST=...".
   * It throws when there is no space or the text there is not a number.
   */
  private static int parseSequence(String request) {
    int end = request.indexOf(" ");
    String sequence = request.substring(6, end);
    return Integer.parseInt(sequence);
  }
  
  /**
   * The key holds the sent requests joined by " & " and getSize gives how many there are; the
   * description holds the received responses. Each response is paired with a request and passed to
   * buildResult along with the data object the packet stored for that request.
   */
  public final void parseMessage(ProtocolPacket message) {
    String requests = message.getKey();
    String responses = message.getDescription();
    int requestCount = message.getSize();
    String[] requestParts = new String[requestCount];
    int requestStart = 0;
    // The last request takes the rest of the text. Each earlier one ends one character before its
    // " & " separator.
    for (int i = 0; i < requestCount; i++) {
      if (i == requestCount - 1) {
        requestParts[i] = requests.substring(requestStart);
      } else {
        int separator = requests.indexOf(" & ", requestStart);
        requestParts[i] = requests.substring(requestStart, separator - 1);
        requestStart = separator + 3;
      } 
    } 
    String[] responseParts;
    // With no responses the packet gets no result sets and ends up inactive.
    if (responses == null) {
      responseParts = new String[0];
    } else {
      int separator = 0;
      int responseCount = 0;
      // The count is the number of separators plus one, so a text with none gives one part. The
      // search starts at index 1, so a match at index 0 is not counted.
      while (separator != -1) {
        separator = responses.indexOf(" & WV" + XmlTemplates.version, separator + 1);
        responseCount++;
      } 
      String[] parts = new String[responseCount];
      int responseStart = 0;
      for (int i = 0; i < responseCount; i++) {
        if (i == responseCount - 1) {
          parts[i] = responses.substring(responseStart);
        } else {
          int next = responses.indexOf(" & WV" + XmlTemplates.version, responseStart);
          parts[i] = responses.substring(responseStart, next);
          // Skipping only " & " keeps the WV prefix at the start of the next part, so every part
          // has the same layout as the first.
          responseStart = next + 3;
        } 
      } 
      responseParts = parts;
    } 
    int type = message.getType();
    // Equal counts pair requests and responses by position. Otherwise each response is matched
    // with a request by sequence number.
    int difference = responseParts.length - requestCount;
    int requestIndex = 0;
    int responseIndex = 0;
    for (int i = 0; i < responseParts.length; i++) {
      if (difference == 0) {
        Object object = message.getObject(i);
        message.setResultSet(buildResult(requestParts[i], responseParts[i], object, type), i);
        // Once its result is built, the stored request data is cleared, so the object is not
        // handed out a second time.
        message.setObject((Object)null, i);
        continue;
      } 
      // Requests are matched in order: only the next unmatched request is compared with the
      // current response. Example: requests with sequences 4 and 5 and responses 9, 4 and 5 make
      // response 0 unsolicited, then pair 4 with 4 and 5 with 5.
      if (requestIndex < requestParts.length && parseSequence(requestParts[requestIndex]) == parseSequence(responseParts[responseIndex])) {
        Object object = message.getObject(requestIndex);
        message.setResultSet(buildResult(requestParts[requestIndex], responseParts[responseIndex], object, type), responseIndex);
        message.setObject((Object)null, requestIndex);
        requestIndex++;
        responseIndex++;
        continue;
      } 
      // A response with no matching request adds a transaction of -1. Its result is built from an
      // empty request and no data.
      message.addTransaction(-1);
      message.setResultSet(buildResult("", responseParts[responseIndex], null, type), responseIndex);
      responseIndex++;
    } 
    // The raw response text is dropped once it has been parsed, and the time of parsing is
    // recorded.
    message.setDescription(null);
    message.setTimestamp(System.currentTimeMillis());
    // The packet stays active only when it held more responses than requests.
    if (requestParts.length < responseParts.length) {
      message.setActive(true);
      return;
    } 
    message.setActive(false);
  }
  
  /**
   * Returns null for a null response and for a non-empty response shorter than seven characters.
   * Upload, download, HTTP and XML requests each have their own branch before the response is
   * parsed as fields. Otherwise the response's two-letter command picks the parser, and a command
   * with no parser gives null.
   */
  private Vector buildResult(String request, String response, Object data, int type) {
    if (response == null)
      return null; 
    Vector result = null;
    // An upload result holds tag 51, then tag 37 for a 200 or 201 reply or tag 8 for any other
    // reply, then the raw reply, then each element of the data array.
    if (request != null && request.equals("upload")) {
      Vector upload = new Vector();
      upload.addElement(new Integer(51));
      if (!response.equals("201") && !response.equals("200")) {
        upload.addElement(new Integer(8));
      } else {
        upload.addElement(new Integer(37));
      } 
      upload.addElement(response);
      if (data != null)
        for (int i = 0; i < ((Object[])data).length; i++)
          upload.addElement(((Object[])data)[i]);  
      return upload;
    } 
    // A download result always carries tag 37 and ignores the reply text.
    if (request != null && request.equals("download")) {
      Vector download = new Vector();
      download.addElement(new Integer(52));
      download.addElement(new Integer(37));
      if (data != null)
        for (int i = 0; i < ((Object[])data).length; i++)
          download.addElement(((Object[])data)[i]);  
      return download;
    } 
    // Seven characters is the length of the shortest prefix plus command plus sequence, as in
    // WV12DI0. Shorter replies that are not empty are ignored.
    if (response.length() < 7) {
      if (response.length() != 0)
        return null; 
      // An empty reply to a non-empty request is replaced by a DI reply with status 601, the
      // localized send-failure text and an ER 5031 error block, unless the request command is PO,
      // which gets null. An empty reply to an empty request passes through unchanged.
      if (request != null && request.length() != 0) {
        if (request.substring(4, 6).equals("PO"))
          return null; 
        String text = Strings.getString(type, Strings.SEND_FAILED);
        response = "WV12DI0 ST=(601,\"" + text + "\") EB=(http://www.messenger.example,(ER,5031))";
      } 
    } 
    // This runs after the replacement above, so a failed HTTP request gets the localized
    // server-error text instead of the reply. Here data must be an Integer.
    if (request.startsWith("http")) {
      Vector httpResult = new Vector();
      httpResult.addElement(new Integer(35));
      httpResult.addElement((Integer)data);
      if (response.indexOf("WV12DI") != -1) {
        httpResult.addElement(Strings.getString(type, Strings.SERVER_ERROR));
      } else {
        httpResult.addElement(response);
      } 
      return httpResult;
    } 
    // Requests containing the configured XML marker are read as XML and never reach the field
    // parser.
    if (request.indexOf(ConfigManager.getInstance().getString("XMLRequestIdent", "WV-CSP-Message")) != -1)
      return parseRawResponse(request, response, data); 
    // Fields start after the first space that follows the command, that is, after the sequence
    // number.
    String command = response.substring(4, 6);
    int start = response.indexOf(' ', 6) + 1;
    // Replies longer than parserSizeInKB kilobytes are cut to that many characters before parsing;
    // a setting of 8, for example, keeps 8192 characters. Fields past the cut are lost.
    if (response.length() > XmlTemplates.parserSizeInKB << 10) {
      String debugMessage = "response was cut [" + response.length() + "] !!!";
      response = response.substring(0, XmlTemplates.parserSizeInKB << 10);
    } 
    Vector fields = parseFields(response, start);
    String debugMessage = "Parser parse message:" + command;
    // Each parser reads only the keys it knows and ignores the others.
    if (command.equals("RL")) {
      result = parseSessionInfo(fields, data);
    } else if (command.equals("AK")) {
      result = parseKeepAlive(fields, data);
    } else if (command.equals("ST")) {
      result = parseStatusResponse(request, fields, data);
    } else if (command.equals("DI")) {
      result = parseTextStatus(fields, data);
    } else if (command.equals("MS")) {
      result = parseMessageHeader(fields, data);
    } else if (command.equals("LG")) {
      result = parseContactList(fields, data);
    } else if (command.equals("NM")) {
      result = parseIncomingMessage(fields, type);
    } else if (command.equals("PG")) {
      result = parsePresence(fields, data);
    } else if (command.equals("QS")) {
      result = new Vector();
    } else if (command.equals("PN")) {
      result = parsePresenceNames(fields, type);
    } else if (command.equals("IU")) {
      result = parseContactInfo(fields);
    } else if (command.equals("RI")) {
      result = parseInvitation(fields);
    } else if (command.equals("ML")) {
      result = parseUpdateResponse(fields, data, type);
    } else if (command.equals("WG")) {
      result = parseWatchAck(fields);
    } else if (command.equals("BG")) {
      result = parseBlockedList(fields, data);
    } else if (command.equals("GJ")) {
      result = parseJoinResponse(fields, data);
    } else if (command.equals("UL")) {
      result = parseGroupInfo(fields, data);
    } else if (command.equals("GG")) {
      result = parseGroupDetails(fields);
    } else if (command.equals("PR")) {
      result = parseIncomingUi(fields);
    } else if (command.equals("RG")) {
      result = parseGroupPresence(fields, data);
    } else if (command.equals("RS")) {
      result = parseRoomStatus(fields, data);
    } else if (command.equals("MX")) {
      // MX is parsed as an incoming message, so its result also carries tag 12.
      Vector incoming = parseIncomingMessage(fields, type);
      Vector content;
      // The ChatMessage at content[1] is put back in place, so content keeps the same layout as a
      // plain "NM" result.
      if (incoming.elementAt(1) instanceof Vector && (content = (Vector)incoming.elementAt(1)).elementAt(1) instanceof ChatMessage) {
        content.setElementAt((ChatMessage)content.elementAt(1), 1);
        incoming.setElementAt(content, 1);
      } 
      result = incoming;
    } else if (command.equals("AG")) {
      result = parseDataAck(fields);
    } else if (command.equals("PC")) {
      result = parseAccountPresence(fields, data);
    } else if (command.equals("SY")) {
      result = parseSubQueue(fields);
    } else if (command.equals("RS")) {
      result = parseSearchResults(fields, data);
    } else if (command.equals("ZG")) {
      result = parseUploadResult(fields, data);
    } 
    return result;
  }
  
  /**
   * Returns tag 59, the id passed as data, and a table from each stripped name to its string
   * array. This happens only when the ST status is 200; any other status gives an empty Vector.
   */
  private static Vector parseUploadResult(Vector fields, Object data) {
    Vector result = new Vector();
    String status = "";
    String id = null;
    if (data != null)
      id = (String)data; 
    Hashtable table = new Hashtable();
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field = (ProtocolField)enumeration.nextElement();
      // ST may be a bare value or a list whose first child is the status.
      if (field.getKey().equals("ST"))
        if (field.hasChildren()) {
          Vector children;
          if ((children = field.getChildren()) != null && !children.isEmpty())
            status = ((ProtocolField)children.elementAt(0)).getValue(); 
        } else {
          status = field.getValue();
        }  
      Vector entries;
      // Each UP child is a list holding a name and a value list. An entry with only a name adds
      // nothing.
      if (field.getKey().equals("UP") && (entries = field.getChildren()) != null) {
        Enumeration entryEnumeration = entries.elements();
        while (entryEnumeration.hasMoreElements()) {
          ProtocolField entry;
          if ((entry = (ProtocolField)entryEnumeration.nextElement()).hasChildren()) {
            Vector parts = entry.getChildren();
            String name = WvProtocolHandler.stripWvPrefix(((ProtocolField)parts.elementAt(0)).getValue());
            if (parts.size() > 1)
              table.put(name, ((ProtocolField)parts.elementAt(1)).getStringArray()); 
          } 
        } 
      } 
    } 
    if ("200".equals(status)) {
      result.addElement(new Integer(59));
      result.addElement(id);
      result.addElement(table);
    } 
    return result;
  }
  
  /**
   * Collects the search fields SD, SF, CF, SX and SR; fields that are absent leave -1, false or
   * null. data is an Object array whose first element is an Integer mode, copied into the result.
   */
  private static Vector parseSearchResults(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String searchId = null;
    int found = -1;
    boolean complete = false;
    int index = -1;
    String[] results = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("SD")) {
        searchId = field.getValue();
        continue;
      } 
      if (field.getKey().equals("SF")) {
        found = field.getIntValue();
        continue;
      } 
      if (field.getKey().equals("CF")) {
        complete = field.isFlag();
        continue;
      } 
      if (field.getKey().equals("SX")) {
        index = field.getIntValue();
        continue;
      } 
      if (field.getKey().equals("SR"))
        results = field.getStringArray(); 
    } 
    // Layout: tag 25, mode, result ids, index, completion flag, found count, search id.
    result.addElement(new Integer(25));
    Object[] args = (Object[])data;
    result.addElement((Integer)args[0]);
    result.addElement(results);
    result.addElement(new Integer(index));
    result.addElement(new Boolean(complete));
    result.addElement(new Integer(found));
    result.addElement(searchId);
    // Mode 2 also appends the next two data arguments.
    if (((Integer)args[0]).intValue() == 2) {
      result.addElement(args[1]);
      result.addElement(args[2]);
    } 
    return result;
  }
  
  /**
   * Returns tag 0, the session id from SI, and the five values passed in data, in the same order.
   * Without data the two strings default to empty and the other three values to null.
   */
  private static Vector parseSessionInfo(Vector fields, Object data) {
    Vector result = new Vector();
    String sessionId = "";
    String firstParam = "";
    String secondParam = "";
    Boolean flag = null;
    Vector extras = null;
    Integer code = null;
    if (data != null) {
      Object[] args = (Object[])data;
      firstParam = (String)args[0];
      secondParam = (String)args[1];
      flag = (Boolean)args[2];
      extras = (Vector)args[3];
      code = (Integer)args[4];
    } 
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("SI")) {
        sessionId = field.getValue();
        continue;
      } 
      Vector level1;
      Vector level2;
      Vector level3;
      Vector level4;
      // This walks EB's first child, then that child's second child, then its first child, then
      // its second child; that value replaces the first data string. Each level must be a
      // non-empty list, and without such a block the value from data is kept.
      if (field.getKey().equals("EB") && field.hasChildren() && (level1 = field.getChildren()) != null && !level1.isEmpty()
          && (level2 = ((ProtocolField)level1.elementAt(0)).getChildren()) != null && !level2.isEmpty()
          && (level3 = ((ProtocolField)level2.elementAt(1)).getChildren()) != null && !level3.isEmpty()
          && (level4 = ((ProtocolField)level3.elementAt(0)).getChildren()) != null && !level4.isEmpty())
        firstParam = ((ProtocolField)level4.elementAt(1)).getValue(); 
    } 
    String debugMessage = "session Id is " + sessionId;
    result.addElement(new Integer(0));
    result.addElement(sessionId);
    result.addElement(firstParam);
    result.addElement(secondParam);
    result.addElement(flag);
    result.addElement(extras);
    result.addElement(code);
    return result;
  }
  
  /**
   * Returns tag 1 and the KA value, then the second string of the data array when it is not null.
   */
  private static Vector parseKeepAlive(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String keepAlive = null;
    String extra = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("KA"))
        keepAlive = field.getValue(); 
    } 
    String[] args;
    // When present, data must be a String array with at least two elements.
    if (data != null && (args = (String[])data)[1] != null)
      extra = args[1]; 
    result.addElement(new Integer(1));
    result.addElement(keepAlive);
    if (extra != null)
      result.addElement(extra); 
    return result;
  }
  
  /**
   * The status is read from ST and then replaced by the EB error code when there is one. The
   * request's command and that final status pick the result. Tag 8 with the command, status and
   * description is the fallback for failures that no branch handles by name.
   */
  private Vector parseStatusResponse(String request, Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String status = "";
    String originalStatus = "";
    String errorCode = "";
    // The command is taken from the request because every reply that reaches here has the command
    // ST.
    String command = request.substring(4, 6);
    String description = "";
    String detail = "";
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      // ST is either a bare status or a list of status and description. In the list form the
      // description is the second child and must be present.
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("ST")) {
        if (field.hasChildren()) {
          Vector children;
          if ((children = field.getChildren()) != null && !children.isEmpty()) {
            status = ((ProtocolField)children.elementAt(0)).getValue();
            originalStatus = status;
            description = ((ProtocolField)children.elementAt(1)).getValue();
          } 
          continue;
        } 
        status = field.getValue();
        originalStatus = status;
        continue;
      } 
      Vector children;
      // From an EB list the code is the second child of the second child: EB=(...,(ER,5031)) gives
      // 5031. The detail is the second child of an optional third child that has at least two
      // children.
      if (field.getKey().equals("EB") && field.hasChildren() && (children = field.getChildren()) != null && !children.isEmpty()) {
        Vector error = ((ProtocolField)children.elementAt(1)).getChildren();
        String code;
        if ((code = ((ProtocolField)error.elementAt(1)).getValue()) != null)
          errorCode = code; 
        Vector extra;
        if (children.size() > 2 && (extra = ((ProtocolField)children.elementAt(2)).getChildren()).size() >= 2)
          detail = ((ProtocolField)extra.elementAt(1)).getValue(); 
      } 
    } 
    // Example: ST=(503,...) with an EB code of 5031 leaves originalStatus as 503 and status as
    // 5031. For an LR request this gives tag 48.
    if (errorCode != null && errorCode.length() > 0)
      status = errorCode; 
    if (status.equals("200")) {
      if (command.equals("UP")) {
        result.addElement(new Integer(2));
        result.addElement(data);
      } else if (command.equals("CL")) {
        // data is a Vector of a String, a Boolean and a String. The result lists the two strings
        // first and the flag last.
        Vector list = (Vector)data;
        String first = (String)list.elementAt(0);
        boolean flag = ((Boolean)list.elementAt(1)).booleanValue();
        String third = (String)list.elementAt(2);
        result.addElement(new Integer(3));
        result.addElement(first);
        result.addElement(third);
        result.addElement(new Boolean(flag));
      } else if (command.equals("CG")) {
        result.addElement(new Integer(4));
        Object[] args = (Object[])data;
        result.addElement((String)args[0]);
        result.addElement((String)args[1]);
      } else if (command.equals("DL")) {
        result.addElement(new Integer(5));
        result.addElement((String)data);
      } else if (command.equals("YS")) {
        result.addElement(new Integer(33));
        result.addElement(new Boolean(true));
        if (data != null)
          try {
            result.addElement(((Object[])data)[0]);
          } catch (Exception exception) {} 
      } else if (command.equals("BE")) {
        // For BE, data starts with an Integer kind. Kinds other than 8 and 7 leave the result
        // empty.
        Object[] args = (Object[])data;
        int kind = ((Integer)args[0]).intValue();
        if (kind == 8) {
          result.addElement(new Integer(39));
          result.addElement(args[1]);
          // Every element after the first two is an id. Example: five arguments give a count of 3
          // followed by three ids.
          int count = args.length - 2;
          result.addElement(new Integer(count));
          for (int i = 0; i < count; i++) {
            // The stripped id is written back into the caller's array as well as into the result.
            args[i + 2] = WvProtocolHandler.stripWvPrefix((String)args[i + 2]);
            result.addElement(args[i + 2]);
          } 
        } else if (kind == 7) {
          result.addElement(new Integer(44));
          result.addElement(args[1]);
          result.addElement(args[2]);
          if (args.length > 3)
            result.addElement(args[3]); 
        } 
      } else if (command.equals("GP")) {
        // Only kind 13 produces a result; any other kind leaves it empty.
        Object[] args = (Object[])data;
        if (((Integer)args[0]).intValue() == 13) {
          result.addElement(new Integer(40));
          result.addElement(args[2]);
          result.addElement(args[3]);
        } 
      } else if (command.equals("RP")) {
        result.addElement(new Integer(46));
      } else if (command.equals("OR")) {
        Object[] args = (Object[])data;
        result.addElement(new Integer(47));
        result.addElement(args[0]);
        if (args.length > 2)
          result.addElement(args[2]); 
      } else if (command.equals("IR")) {
        result.addElement(new Integer(37));
        result.addElement(command);
        result.addElement(((Object[])data)[0]);
        result.addElement(((Object[])data)[1]);
      } else {
        result.addElement(new Integer(37));
        result.addElement(command);
        if (data != null)
          try {
            result.addElement(((Object[])data)[0]);
          } catch (Exception exception) {} 
      } 
    } else if (command.equals("LR")) {
      // For LR, status 902 gives tag 7 with the second data element. 5031 gives tag 48 only when
      // ST itself said 503. Any other status gives tag 34 with the first data element.
      if (status.equals("902")) {
        result.addElement(new Integer(7));
        result.addElement(((Object[])data)[1]);
      } else if (status.equals("5031") && originalStatus.equals("503")) {
        result.addElement(new Integer(48));
        result.addElement(status);
        result.addElement(description);
        if (detail != null && detail.length() > 0)
          result.addElement(detail); 
      } else {
        result.addElement(new Integer(34));
        result.addElement(status);
        result.addElement(description);
        result.addElement((String)((Object[])data)[0]);
      } 
    } else if (command.equals("JG")) {
      // Status 807 on JG gives a tag 20 result that matches the first four elements of
      // parseJoinResponse's result, with an empty user table and empty welcome text.
      if (status.equals("807")) {
        result.addElement(new Integer(20));
        result.addElement(((Object[])data)[0]);
        result.addElement(new Hashtable());
        result.addElement("");
      } else if (status.equals("811")) {
        result.addElement(new Integer(58));
        result.addElement(((Object[])data)[0]);
      } else {
        result.addElement(new Integer(61));
        result.addElement(command);
        result.addElement(status);
        result.addElement(description);
        result.addElement(((Object[])data)[0]);
      } 
    } else if (command.equals("SR")) {
      result.addElement(new Integer(62));
      result.addElement(command);
      result.addElement(status);
      result.addElement(description);
    } else {
      // A failure of any other command carries the command, the final status and the ST
      // description.
      result.addElement(new Integer(8));
      result.addElement(command);
      result.addElement(status);
      result.addElement(description);
    } 
    return result;
  }
  
  /**
   * Returns tag 9 and the second child of the last ST list that has at least two children, or an
   * empty string when there is none.
   */
  private static Vector parseTextStatus(Vector fields, Object data) {
    Vector result = new Vector();
    String text = "";
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      Vector children;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("ST") && field.hasChildren() && (children = field.getChildren()).size() > 1)
        text = ((ProtocolField)children.elementAt(1)).getValue(); 
    } 
    result.addElement(new Integer(9));
    result.addElement(text);
    // A Thread in data is passed through, and a String array of exactly three elements is
    // appended. Anything else, null included, adds nothing because the failure is swallowed.
    if (data instanceof Thread) {
      result.addElement(data);
    } else {
      try {
        String[] values;
        if ((values = (String[])data).length == 3)
          result.addElement(values); 
      } catch (Exception exception) {}
    } 
    return result;
  }
  
  /**
   * Returns tag 10, the status and description from ST, and data unchanged. An ST given as a bare
   * value sets only the status.
   */
  private static Vector parseMessageHeader(Vector fields, Object data) {
    Vector result = new Vector();
    String status = "";
    String description = "";
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("ST"))
        if (field.hasChildren()) {
          Vector children;
          if ((children = field.getChildren()).size() > 0) {
            status = ((ProtocolField)children.elementAt(0)).getValue();
            if (children.size() > 1)
              description = ((ProtocolField)children.elementAt(1)).getValue(); 
          } 
        } else {
          status = field.getValue();
        }  
    } 
    result.addElement(new Integer(10));
    result.addElement(status);
    result.addElement(description);
    result.addElement(data);
    return result;
  }
  
  /**
   * Builds two views of the CL, DL and DC fields. names gets every value in order, and a CL list
   * adds each of its children. entries gets a triple per value: kind (0 for CL, 1 for DL, 2 for
   * DC), the value, and whether it came from DL or DC. Example: CL=(a,b) DL=x gives names a, b, x
   * and entries 0,a,false,0,b,false,1,x,true.
   */
  private static Vector parseContactList(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    Vector names = new Vector();
    Vector entries = new Vector();
    // data must be an Object array that starts with a Boolean, which is copied right after the
    // tag.
    Object[] args = (Object[])data;
    Boolean flag = (Boolean)args[0];
    result.addElement(new Integer(11));
    result.addElement(flag);
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if (!(field = (ProtocolField)enumeration.nextElement()).getKey().equals("CL") && !field.getKey().equals("DL") && !field.getKey().equals("DC"))
        continue; 
      if (field.getKey().equals("CL")) {
        if (field.hasChildren()) {
          Enumeration children = field.getChildren().elements();
          while (children.hasMoreElements())
            names.addElement(((ProtocolField)children.nextElement()).getValue()); 
          continue;
        } 
        names.addElement(field.getValue());
        continue;
      } 
      if (!field.getKey().equals("DL") && !field.getKey().equals("DC"))
        continue; 
      names.addElement(field.getValue());
    } 
    // Null values become empty strings in names only; entries keep the raw values.
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      names.setElementAt((name == null) ? "" : name, i);
    } 
    result.addElement(names);
    Enumeration enumeration1 = fields.elements();
    while (enumeration1.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration1.nextElement()).getKey().equals("CL")) {
        if (field.hasChildren()) {
          Enumeration children = field.getChildren().elements();
          while (children.hasMoreElements()) {
            String value = ((ProtocolField)children.nextElement()).getValue();
            entries.addElement(new Integer(0));
            entries.addElement(value);
            entries.addElement(new Boolean(false));
          } 
          continue;
        } 
        entries.addElement(new Integer(0));
        entries.addElement(field.getValue());
        entries.addElement(new Boolean(false));
        continue;
      } 
      if (!field.getKey().equals("DL") && !field.getKey().equals("DC"))
        continue; 
      if (field.getKey().equals("DL")) {
        entries.addElement(new Integer(1));
      } else if (field.getKey().equals("DC")) {
        entries.addElement(new Integer(2));
      } 
      entries.addElement(field.getValue());
      entries.addElement(new Boolean(true));
    } 
    result.addElement(entries);
    // A trailing true is added when there were no fields or no names, giving a result of five
    // elements instead of four.
    if (fields.size() == 0 || names.size() == 0)
      result.addElement(new Boolean(true)); 
    return result;
  }
  
  /**
   * Converts a date-time laid out as yyyyMMdd, one skipped character, then HHmmss into epoch
   * milliseconds in the default time zone, with milliseconds set to zero. Any parse failure prints
   * the error and returns the current time instead.
   */
  private static long parseTimestamp(String dateTime) {
    try {
      int year = Integer.parseInt(dateTime.substring(0, 4));
      int month = Integer.parseInt(dateTime.substring(4, 6));
      int day = Integer.parseInt(dateTime.substring(6, 8));
      int hour = Integer.parseInt(dateTime.substring(9, 11));
      int minute = Integer.parseInt(dateTime.substring(11, 13));
      int second = Integer.parseInt(dateTime.substring(13));
      Calendar calendar = Calendar.getInstance();
      // Calendar field numbers 1, 2, 5, 11, 12, 13 and 14 are YEAR, MONTH, DAY_OF_MONTH,
      // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. MONTH is zero-based, hence month - 1.
      calendar.set(1, year);
      calendar.set(2, month - 1);
      calendar.set(5, day);
      calendar.set(11, hour);
      calendar.set(12, minute);
      calendar.set(13, second);
      calendar.set(14, 0);
      Date date = calendar.getTime();
      return date.getTime();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      return System.currentTimeMillis();
    } 
  }
  
  /**
   * Returns tag 12, a content Vector of "IM" and a ChatMessage, the kind key and the message id. A
   * text message then adds the send time; an SM message adds its table and the RM marker.
   */
  private Vector parseIncomingMessage(Vector fields, int type) {
    Vector result = new Vector();
    String kind = "";
    String text = null;
    Hashtable table = null;
    String dateTime = "";
    String messageId = "";
    String sender = "";
    String replyMarker = "";
    Enumeration enumeration = fields.elements();
    Vector content = new Vector();
    result.addElement(new Integer(12));
    content.addElement("IM");
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      // The last SE or SG field sets both the kind and the text. When text is present the text
      // branch below wins over any SM table.
      if (!(field = (ProtocolField)enumeration.nextElement()).getKey().equals("SE") && !field.getKey().equals("SG")) {
        if (field.getKey().equals("SM")) {
          kind = field.getKey();
          table = field.getTable(1, 0);
          continue;
        } 
        if (field.getKey().equals("DT")) {
          dateTime = field.getValue();
          continue;
        } 
        if (field.getKey().equals("MI")) {
          messageId = field.getValue();
          continue;
        } 
        if (field.getKey().equals("MC")) {
          sender = field.getValue();
          continue;
        } 
        // Only the presence of RM is recorded: replyMarker becomes the key RM itself, not its
        // value.
        if (field.getKey().equals("RM"))
          replyMarker = field.getKey(); 
        continue;
      } 
      kind = field.getKey();
      text = field.getValue();
    } 
    ChatMessage messageInfo = new ChatMessage();
    messageInfo.setSender(sender);
    // The server's DT time is used only when the useDeviceTimeForIncomingMsg setting is off and DT
    // was sent. Otherwise the device clock is used.
    if (!ConfigManager.getInstance().getBoolean(type, "useDeviceTimeForIncomingMsg", true) && dateTime != null && dateTime.length() > 0) {
      messageInfo.setTimestamp(parseTimestamp(dateTime));
    } else {
      messageInfo.setTimestamp(System.currentTimeMillis());
    } 
    messageInfo.setFlagged(true);
    content.addElement(messageInfo);
    result.addElement(content);
    result.addElement(kind);
    // The message id stays only when delivery responses are enabled; otherwise the slot holds
    // null.
    if (!ConfigManager.getInstance().getBoolean(type, "sendMessageDeliveredResponse", false))
      messageId = null; 
    result.addElement(messageId);
    // A text message gets size 1 and the raw DT string. A table message gets size 512, the table's
    // first enumerated value as its body, then the table and the marker. With neither, the result
    // ends after the message id.
    if (text != null) {
      messageInfo.setSize(1);
      messageInfo.setBody(WvProtocolHandler.stripWvPrefix(text));
      result.addElement(dateTime);
    } else if (table != null) {
      messageInfo.setSize(512);
      messageInfo.setBody((String)table.elements().nextElement());
      result.addElement(table);
      result.addElement(replyMarker);
    } 
    return result;
  }
  
  /**
   * Returns tag 13 and data, then the stripped id and attribute table of each PR child that has an
   * attribute list. Each ST whose value is neither 200 nor 201 appends an empty string, so the
   * tail can mix id/table pairs with these markers.
   */
  private static Vector parsePresence(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    result.addElement(new Integer(13));
    result.addElement(data);
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("PR")) {
        Enumeration entries = field.getChildren().elements();
        while (entries.hasMoreElements()) {
          ProtocolField entry;
          if ((entry = (ProtocolField)entries.nextElement()).hasChildren()) {
            Vector parts = entry.getChildren();
            String id = ((ProtocolField)parts.elementAt(0)).getValue();
            if (parts.size() > 1) {
              Hashtable hashtable = ((ProtocolField)parts.elementAt(1)).getTable(0, 2);
              result.addElement(WvProtocolHandler.stripWvPrefix(id));
              result.addElement(hashtable);
            } 
          } 
        } 
        continue;
      } 
      if (field.getKey().equals("ST") && 
        !field.getValue().equals("200") && 
        !field.getValue().equals("201"))
        result.addElement(""); 
    } 
    return result;
  }
  
  /**
   * Tag 14. Per contact there is a (Contact2, changed-index list) pair in contacts and a
   * String[3] of online, availability and status in values. The indices record which fields the
   * entry updated.
   */
  private static Vector parsePresenceNames(Vector fields, int type) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("PR")) {
        Enumeration entries = field.getChildren().elements();
        Vector contacts = new Vector();
        Vector values = new Vector();
        // Each PR field adds its own group of tag 14, contacts and values. With no PR field the
        // result is empty.
        result.addElement(new Integer(14));
        // contacts starts with the marker PN, followed by a Contact2 and its changed list for each
        // contact.
        contacts.addElement("PN");
        while (entries.hasMoreElements()) {
          // Slots stay null for attributes the entry did not carry.
          String[] presence = new String[3];
          ProtocolField entry;
          if ((entry = (ProtocolField)entries.nextElement()).hasChildren()) {
            Vector parts = entry.getChildren();
            String id = WvProtocolHandler.stripWvPrefix(((ProtocolField)parts.elementAt(0)).getValue());
            Contact2 contactEntry = new Contact2();
            contactEntry.setId(id);
            Vector changed = new Vector();
            // An entry with an id but no attribute list is dropped; neither contacts nor values
            // get anything for it.
            if (parts.size() > 1) {
              Hashtable hashtable = ((ProtocolField)parts.elementAt(1)).getTable(0, 2);
              // OS of T sets the contact online and any other value sets it offline. The raw value
              // goes to slot 0 either way.
              if (hashtable.containsKey("OS")) {
                changed.addElement(new Integer(0));
                String online;
                if ((online = hashtable.get("OS").toString()).equals("T")) {
                  contactEntry.setOnline(true);
                } else {
                  contactEntry.setOnline(false);
                } 
                presence[0] = online;
              } 
              if (hashtable.containsKey("UA")) {
                changed.addElement(new Integer(1));
                presence[1] = hashtable.get("UA").toString();
              } 
              if (hashtable.containsKey("ST")) {
                String status = hashtable.get("ST").toString();
                // With noPresenceStatusText on, the whole ST becomes the status text under index 3
                // and slot 2 stays null. Otherwise the text before the first ';' is the status and
                // the rest is the status text: A;B gives status A (index 2) and text B (index 3).
                if (ConfigManager.getInstance().getBoolean(type, "noPresenceStatusText", false)) {
                  changed.addElement(new Integer(3));
                  contactEntry.setStatusText(status);
                } else {
                  int separator;
                  if ((separator = status.indexOf(";")) == -1) {
                    changed.addElement(new Integer(2));
                    presence[2] = hashtable.get("ST").toString();
                  } else {
                    changed.addElement(new Integer(2));
                    presence[2] = status.substring(0, separator);
                    changed.addElement(new Integer(3));
                    contactEntry.setStatusText(status.substring(separator + 1));
                  } 
                } 
              } 
              if (hashtable.containsKey("AI")) {
                changed.addElement(new Integer(4));
                contactEntry.setIconId(hashtable.get("AI").toString());
              } 
              // Index 5 is recorded for any CT value, but only MP, CO, PD, CL and OT set a client
              // type, 1 to 5.
              if (hashtable.containsKey("CT")) {
                changed.addElement(new Integer(5));
                String clientType;
                if ((clientType = hashtable.get("CT").toString()).equals("MP")) {
                  contactEntry.setClientType(1);
                } else if (clientType.equals("CO")) {
                  contactEntry.setClientType(2);
                } else if (clientType.equals("PD")) {
                  contactEntry.setClientType(3);
                } else if (clientType.equals("CL")) {
                  contactEntry.setClientType(4);
                } else if (clientType.equals("OT")) {
                  contactEntry.setClientType(5);
                } 
              } 
              contacts.addElement(contactEntry);
              contacts.addElement(changed);
              values.addElement(presence);
            } 
          } 
        } 
        result.addElement(contacts);
        result.addElement(values);
      } 
    } 
    return result;
  }
  
  /**
   * Returns tag 15, the stripped sender from SE or UI, the II id, the name from the last GI, IM,
   * PR, SC or GM field, and a ChatRoomData holding that name.
   */
  private static Vector parseContactInfo(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String sender = "";
    String infoId = "";
    String name = "";
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("II")) {
        infoId = field.getValue();
        continue;
      } 
      if (field.getKey().equals("IT")) {
        field.getValue();
        continue;
      } 
      if (!field.getKey().equals("SE") && !field.getKey().equals("UI")) {
        if (!field.getKey().equals("GI") && !field.getKey().equals("IM") && !field.getKey().equals("PR") && !field.getKey().equals("SC") && !field.getKey().equals("GM"))
          continue; 
        name = field.getValue();
        continue;
      } 
      sender = WvProtocolHandler.stripWvPrefix(field.getValue());
    } 
    ChatRoomData contactDetails = new ChatRoomData();
    contactDetails.setName(name);
    result.addElement(new Integer(15));
    result.addElement(sender);
    result.addElement(infoId);
    result.addElement(name);
    result.addElement(contactDetails);
    return result;
  }
  
  /**
   * Returns tag 16, the stripped sender, the IX text, the II id and the AC flag.
   */
  private static Vector parseInvitation(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String invitationId = "";
    boolean accepted = false;
    String text = "";
    String sender = "";
    boolean useSender = true;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("II")) {
        invitationId = field.getValue();
        continue;
      } 
      if (field.getKey().equals("AC")) {
        accepted = field.isFlag();
        continue;
      } 
      if (field.getKey().equals("IX")) {
        text = field.getValue();
        continue;
      } 
      // Before any SN field, the sender is the last SE or ON value. Once an SN field is seen,
      // later SE fields no longer change it.
      if (!field.getKey().equals("SN") && !field.getKey().equals("ON")) {
        if (field.getKey().equals("SE") && useSender)
          sender = field.getValue(); 
        continue;
      } 
      // The sender is the value under the first key the table enumerates; an empty table leaves
      // the sender as it was.
      Hashtable hashtable = field.getTable(1, 0);
      Enumeration keys;
      if ((keys = hashtable.keys()).hasMoreElements())
        sender = (String)hashtable.get((String)keys.nextElement()); 
      if (field.getKey().equals("SN"))
        useSender = false; 
    } 
    result.addElement(new Integer(16));
    result.addElement(WvProtocolHandler.stripWvPrefix(sender));
    result.addElement(text);
    result.addElement(invitationId);
    result.addElement(new Boolean(accepted));
    return result;
  }
  
  /**
   * Handles update replies and branches on the Integer kind in data[0]. Because ST defaults to
   * 200, a reply without ST counts as success, and 201 also counts as success for kind 5. A
   * failure gives tag 8 with ML and the status, or tag 64 alone for kind 6 when data[5] is false.
   */
  private static Vector parseUpdateResponse(Vector fields, Object data, int type) {
    Vector result = new Vector();
    Object[] args = (Object[])data;
    Enumeration enumeration = fields.elements();
    Hashtable properties = null;
    Hashtable users = null;
    String status = "200";
    int kind = ((Integer)args[0]).intValue();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("CP")) {
        properties = field.getTable(0, 1);
        continue;
      } 
      if (field.getKey().equals("UN")) {
        users = field.getTable(1, 0);
        continue;
      } 
      if (field.getKey().equals("ST"))
        status = field.getValue(); 
    } 
    if (!status.equals("200") && (!status.equals(String.valueOf(201)) || kind != 5)) {
      boolean report = true;
      if (kind == 6 && !((Boolean)args[5]).booleanValue())
        report = false; 
      if (report) {
        result.addElement(new Integer(8));
        result.addElement("ML");
        result.addElement(status);
        result.addElement("");
      } else {
        result.addElement(new Integer(64));
      } 
    } else {
      // The success path reads the UN table, so a successful reply must include UN. pairs holds
      // two slots per user: the stripped id, then its value.
      String[] pairs = new String[users.size() << 1];
      int count = 0;
      Hashtable prefixed = new Hashtable();
      Enumeration keys = users.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String value = (String)users.get(key);
        // Keys are given the wv: prefix so they match the removed ids, which are prefixed the same
        // way below.
        if (key.indexOf("wv:") == -1)
          key = "wv:" + key; 
        prefixed.put(key, value);
      } 
      users.clear();
      Enumeration prefixedKeys = prefixed.keys();
      while (prefixedKeys.hasMoreElements()) {
        String key = (String)prefixedKeys.nextElement();
        String value;
        // A value equal to its own prefixed key loses the prefix: wv:u1 mapped to wv:u1 stores u1
        // as the value.
        if ((value = (String)prefixed.get(key)) != null && value.equals(key) && value.startsWith("wv:"))
          try {
            value = value.substring(3);
          } catch (Exception exception) {} 
        pairs[count] = WvProtocolHandler.stripWvPrefix(key);
        pairs[count + 1] = value;
        count += 2;
      } 
      // Kind 5: data holds the kind, the removed ids, the group and an optional extra. Removed ids
      // are dropped, and each remaining user becomes a Contact2 with its value as icon id and the
      // group set.
      if (kind == 5) {
        result.addElement(new Integer(41));
        String[] removed = (String[])args[1];
        for (int i = 0; i < removed.length; i++) {
          String id;
          if ((id = removed[i]).indexOf("wv:") == -1)
            id = "wv:" + id; 
          if (prefixed.get(id) != null)
            prefixed.remove(id); 
        } 
        int size = prefixed.size();
        result.addElement(new Integer(size));
        String group = (String)args[2];
        // ids and values are walked side by side over the same table, which does not change during
        // the walk.
        Enumeration ids = prefixed.keys();
        Enumeration values = prefixed.elements();
        while (values.hasMoreElements()) {
          String id = (String)ids.nextElement();
          String value = (String)values.nextElement();
          Contact2 contactEntry = new Contact2();
          contactEntry.setId(WvProtocolHandler.stripWvPrefix(id));
          contactEntry.setIconId(value);
          contactEntry.setAccountGroup(group, type);
          result.addElement(contactEntry);
        } 
        // Tag 41 layout: the count, that many contacts, the optional extra, the group and two true
        // flags.
        if (args.length > 3)
          result.addElement(args[3]); 
        result.addElement(group);
        result.addElement(new Boolean(true));
        result.addElement(new Boolean(true));
      } else if (kind == 46) {
        result.addElement(new Integer(41));
        int size = prefixed.size();
        result.addElement(new Integer(size));
        String group = (String)args[1];
        Enumeration ids = prefixed.keys();
        Enumeration values = prefixed.elements();
        while (values.hasMoreElements()) {
          String id = (String)ids.nextElement();
          String value = (String)values.nextElement();
          Contact2 contactEntry = new Contact2();
          contactEntry.setId(WvProtocolHandler.stripWvPrefix(id));
          contactEntry.setIconId(value);
          contactEntry.setAccountGroup(group, type);
          result.addElement(contactEntry);
        } 
        result.addElement(args[2]);
        result.addElement(group);
        result.addElement(args[3]);
        result.addElement(args[4]);
      } else if (kind == 6) {
        String name = (String)args[1];
        result.addElement(new Integer(42));
        result.addElement(name);
        result.addElement(args[2]);
        result.addElement(args[3]);
        result.addElement(args[4]);
        if (args.length > 6 && args[6] != null)
          result.addElement(args[6]); 
      } else if (kind == 10) {
        // Kind 10 looks up the name in pairs and returns its server value, or data[2] when the
        // user is not listed.
        boolean found = false;
        String name = (String)args[1];
        String value = (String)args[2];
        for (int i = 0; i < pairs.length - 1 && !found; i += 2) {
          if (pairs[i].equals(name)) {
            value = pairs[i + 1];
            found = true;
          } 
        } 
        result.addElement(new Integer(43));
        result.addElement(name);
        result.addElement(value);
      } else {
        // Any other kind returns the name, the CP properties (null if absent), all pairs and the
        // Boolean in data[2].
        result.addElement(new Integer(17));
        String name = (String)args[1];
        Boolean flag = (Boolean)args[2];
        result.addElement(name);
        result.addElement(properties);
        result.addElement(pairs);
        result.addElement(flag);
      } 
    } 
    return result;
  }
  
  /**
   * Returns tag 18 and the table from the last WA field, or null when there was none.
   */
  private static Vector parseWatchAck(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    Hashtable hashtable = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("WA"))
        hashtable = field.getTable(0, 1); 
    } 
    result.addElement(new Integer(18));
    result.addElement(hashtable);
    return result;
  }
  
  /**
   * Returns tag 19, the BU flag, a table from each stripped blocked id to its display name, and
   * the Boolean from data[0].
   */
  private static Vector parseBlockedList(Vector fields, Object data) {
    Vector result = new Vector();
    Object[] args = (Object[])data;
    Boolean flag = (Boolean)args[0];
    boolean blocked = false;
    String[] ids = null;
    Hashtable names = null;
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("BU")) {
        blocked = field.isFlag();
        continue;
      } 
      if (field.getKey().equals("BL")) {
        ids = field.getStringArray();
        continue;
      } 
      if (field.getKey().equals("BS"))
        names = field.getTable(1, 0); 
    } 
    Hashtable hashtable = new Hashtable();
    if (ids != null)
      for (int i = 0; i < ids.length; i++) {
        String id = WvProtocolHandler.stripWvPrefix(ids[i]);
        String name = null;
        // BS names are keyed by the raw id, before stripping.
        if (names != null)
          name = (String)names.get(ids[i]); 
        // Without a name that was sent, the text before fieldSeparator in the stripped id is used,
        // or the whole id when it has no separator.
        if (name == null) {
          int separator;
          if ((separator = id.indexOf(fieldSeparator)) != -1) {
            name = id.substring(0, separator);
          } else {
            name = id;
          } 
        } 
        hashtable.put(id, name);
      }  
    result.addElement(new Integer(19));
    result.addElement(new Boolean(blocked));
    result.addElement(hashtable);
    result.addElement(flag);
    return result;
  }
  
  /**
   * Returns tag 20, the group id, the JU user table and the WT welcome text, then the name and
   * flag passed in data. Fields that are absent leave null.
   */
  private static Vector parseJoinResponse(Vector fields, Object data) {
    Vector result = new Vector();
    Object[] args = (Object[])data;
    String groupId = (String)args[0];
    String name = (String)args[1];
    Boolean flag = (Boolean)args[2];
    Hashtable users = null;
    String welcomeText = null;
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("JU")) {
        users = field.getTable(1, 0);
        continue;
      } 
      if (field.getKey().equals("WT"))
        welcomeText = field.getValue(); 
    } 
    result.addElement(new Integer(20));
    result.addElement(groupId);
    result.addElement(users);
    result.addElement(welcomeText);
    result.addElement(name);
    result.addElement(flag);
    return result;
  }
  
  /**
   * Returns tag 21, the last GI value, and true when the request carried no data.
   */
  private static Vector parseGroupInfo(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String groupId = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("GI"))
        groupId = field.getValue(); 
    } 
    boolean noData = false;
    if (data == null)
      noData = true; 
    result.addElement(new Integer(21));
    result.addElement(groupId);
    result.addElement(new Boolean(noData));
    return result;
  }
  
  /**
   * Returns tag 22, the group id, and the tables of joined and left users.
   */
  private static Vector parseGroupDetails(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String groupId = null;
    Hashtable joined = null;
    Hashtable left = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("GI")) {
        groupId = field.getValue();
        continue;
      } 
      if (field.getKey().equals("JU")) {
        // A JU whose raw value is the literal text ("") leaves its table null, and so does an LU
        // whose raw value is the literal text null.
        if (!"(\"\")".equals(field.getValue()))
          joined = field.getTable(1, 0); 
        continue;
      } 
      if (field.getKey().equals("LU") && 
        !"null".equals(field.getValue()))
        left = field.getTable(1, 0); 
    } 
    result.addElement(new Integer(22));
    result.addElement(groupId);
    result.addElement(joined);
    result.addElement(left);
    return result;
  }
  
  /**
   * Returns tag 23 and a flagged ChatMessage of size 2 whose body is the stripped UI value,
   * stamped with the current time.
   */
  private static Vector parseIncomingUi(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String userId = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("UI"))
        userId = field.getValue(); 
    } 
    ChatMessage messageInfo = new ChatMessage();
    messageInfo.setSize(2);
    messageInfo.setBody(WvProtocolHandler.stripWvPrefix(userId));
    messageInfo.setTimestamp(System.currentTimeMillis());
    messageInfo.setFlagged(true);
    result.addElement(new Integer(23));
    result.addElement(messageInfo);
    return result;
  }
  
  /**
   * data holds six elements: a target, a Boolean, a String, a Boolean and two Strings. Every
   * element except the target is copied into the result unchanged.
   */
  private static Vector parseGroupPresence(Vector fields, Object data) {
    Vector result = new Vector();
    String groupId = null;
    Object target = ((Object[])data)[0];
    Boolean flag = (Boolean)((Object[])data)[1];
    String text1 = (String)((Object[])data)[2];
    Boolean flag1 = (Boolean)((Object[])data)[3];
    String text2 = (String)((Object[])data)[4];
    String text3 = (String)((Object[])data)[5];
    // A String target is the group id and leaves the message slot null; only a ChatMessage target
    // yields a message.
    if (target instanceof String) {
      groupId = (String)target;
      target = null;
    } 
    Enumeration enumeration = fields.elements();
    Hashtable properties = null;
    result.addElement(new Integer(24));
    result.addElement(flag);
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("GP"))
        properties = field.getTable(0, 1); 
    } 
    // Only a ChatMessage target gets the group name and a public flag of 1 or 0, each followed by
    // valueSeparator, as its sender. properties must be non-null in that case.
    if (target != null) {
      if (target instanceof ChatMessage) {
        String groupType;
        boolean isPublic = ((groupType = (String)properties.get("TY")) != null && groupType.equals("Public"));
        ChatMessage messageInfo = (ChatMessage)target;
        messageInfo.setSender((String)properties.get("NM") + valueSeparator + (
            isPublic ? "1" : "0") + 
            valueSeparator);
        messageInfo.setTimestamp(System.currentTimeMillis());
        result.addElement(messageInfo);
      } else {
        result.addElement(null);
      } 
    } else {
      result.addElement(null);
    } 
    // Layout: tag 24, flag, message or null, group id (null unless the target was a String), the
    // GP table, then the four remaining data values.
    result.addElement(groupId);
    result.addElement(properties);
    result.addElement(text1);
    result.addElement(flag1);
    result.addElement(text2);
    result.addElement(text3);
    return result;
  }
  
  /**
   * Reads the same search fields as parseSearchResults, with the same defaults and layout. For
   * mode 2 it appends three data arguments instead of two.
   */
  private static Vector parseRoomStatus(Vector fields, Object data) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    String searchId = null;
    int found = -1;
    boolean complete = false;
    int index = -1;
    String[] results = null;
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("SD")) {
        searchId = field.getValue();
        continue;
      } 
      if (field.getKey().equals("SF")) {
        found = field.getIntValue();
        continue;
      } 
      if (field.getKey().equals("CF")) {
        complete = field.isFlag();
        continue;
      } 
      if (field.getKey().equals("SX")) {
        index = field.getIntValue();
        continue;
      } 
      if (field.getKey().equals("SR"))
        results = field.getStringArray(); 
    } 
    result.addElement(new Integer(25));
    Object[] args = (Object[])data;
    result.addElement((Integer)args[0]);
    result.addElement(results);
    result.addElement(new Integer(index));
    result.addElement(new Boolean(complete));
    result.addElement(new Integer(found));
    result.addElement(searchId);
    if (((Integer)args[0]).intValue() == 2) {
      result.addElement(args[1]);
      result.addElement(args[2]);
      result.addElement(args[3]);
    } 
    return result;
  }
  
  /**
   * Returns tag 29 and the string array of the last DA field, or null.
   */
  private static Vector parseDataAck(Vector fields) {
    Vector result = new Vector();
    String[] values = null;
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("DA"))
        values = field.getStringArray(); 
    } 
    result.addElement(new Integer(29));
    result.addElement(values);
    return result;
  }
  
  /**
   * Returns tag 30 and the last AP table, then the two Booleans and the Vector from data, in that
   * order.
   */
  private static Vector parseAccountPresence(Vector fields, Object data) {
    Vector result = new Vector();
    Hashtable hashtable = null;
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("AP"))
        hashtable = field.getTable(0, 1); 
    } 
    result.addElement(new Integer(30));
    result.addElement(hashtable);
    Object[] args = (Object[])data;
    Boolean flag1 = (Boolean)args[0];
    Boolean flag2 = (Boolean)args[1];
    Vector extras = (Vector)args[2];
    result.addElement(flag1);
    result.addElement(flag2);
    result.addElement(extras);
    return result;
  }
  
  /**
   * Each item of an SQ field becomes a flagged ChatMessage of size 64, appended after its own tag
   * 32, so the result alternates tag and message. The parts of an item are body, bubble flag,
   * sender, and an attachment list whose children each become a string array.
   */
  private static Vector parseSubQueue(Vector fields) {
    Vector result = new Vector();
    Enumeration enumeration = fields.elements();
    while (enumeration.hasMoreElements()) {
      ProtocolField field;
      if ((field = (ProtocolField)enumeration.nextElement()).getKey().equals("SQ")) {
        Enumeration items = field.getChildren().elements();
        while (items.hasMoreElements()) {
          // index counts the four fixed parts, so the join below starts at part 4.
          int index = 0;
          ProtocolField item = (ProtocolField)items.nextElement();
          Vector parts = item.getChildren();
          index++;
          String body = ((ProtocolField)parts.elementAt(0)).getValue();
          boolean bubble = false;
          index++;
          String bubbleFlag;
          // Only the exact value T sets the bubble flag.
          if ((bubbleFlag = ((ProtocolField)parts.elementAt(1)).getValue()) != null && bubbleFlag.equals("T"))
            bubble = true; 
          index++;
          String sender = ((ProtocolField)parts.elementAt(2)).getValue();
          index++;
          // An attachment part without children gives an empty attachment list.
          Vector attachmentFields = ((ProtocolField)parts.elementAt(3)).getChildren();
          Vector attachments = new Vector();
          if (attachmentFields != null)
            for (int i = 0; i < attachmentFields.size(); i++)
              attachments.addElement(((ProtocolField)attachmentFields.elementAt(i)).getStringArray());  
          // the remaining parts are joined into the extra text
          StringBuffer buffer = new StringBuffer();
          while (index < parts.size() && parts.elementAt(index) != null)
            buffer.append(((ProtocolField)parts.elementAt(index++)).getValue()); 
          ChatMessage messageInfo = new ChatMessage();
          messageInfo.setBubble(bubble);
          messageInfo.setBody(body);
          messageInfo.setSender(sender);
          messageInfo.setAttachments(attachments);
          messageInfo.setExtra(buffer.toString());
          messageInfo.setSize(64);
          messageInfo.setFlagged(true);
          messageInfo.setTimestamp(System.currentTimeMillis());
          result.addElement(new Integer(32));
          result.addElement(messageInfo);
        } 
      } 
    } 
    return result;
  }
  
  /**
   * Without a 200 Code the result is tag 60, the request command, the Code and Description texts
   * (empty when absent or unreadable) and data[1]. A GetPresence-Response gives tag 45, and any
   * other successful reply gives an empty Vector.
   */
  private Vector parseRawResponse(String request, String response, Object data) {
    Vector result = new Vector();
    String command = request.substring(4, 6);
    if (response.indexOf("<Code>200</Code>") == -1) {
      String code = "";
      if (response.indexOf("<Code>") != -1)
        try {
          int start = response.indexOf("<Code>") + "<Code>".length();
          code = response.substring(start, response.indexOf("</Code>"));
        } catch (Exception exception) {} 
      String description = "";
      if (response.indexOf("<Description>") != -1)
        try {
          int start = response.indexOf("<Description>") + "<Description>".length();
          description = response.substring(start, response.indexOf("</Description>"));
        } catch (Exception exception) {} 
      result.addElement(new Integer(60));
      result.addElement(command);
      result.addElement(code);
      result.addElement(description);
      result.addElement(((Object[])data)[1]);
    } else if (response.indexOf("<GetPresence-Response>") > -1) {
      String content = null;
      String userId = null;
      String presence = null;
      String givenName = null;
      String familyName = null;
      String middleName = null;
      Integer code = null;
      if (response.indexOf("<DirectContent>") != -1)
        try {
          int start = response.indexOf("<DirectContent>") + "<DirectContent>".length();
          content = response.substring(start, response.indexOf("</DirectContent>"));
        } catch (Exception exception) {} 
      if (response.indexOf("<PresenceValue>") != -1)
        try {
          int position = 0;
          // Stops as soon as one tag is missing, which leaves position at -1.
          for (int i = 0; i < PRESENCE_TAGS.length && position != -1; i++)
            position = response.indexOf(PRESENCE_TAGS[i], position); 
          if (position != -1) {
            int end = response.indexOf(PRESENCE_END_TAGS[0], position);
            // The value runs from just after the PresenceValue tag to the first closing tag after
            // it. With no closing tag the substring throws and presence becomes empty.
            presence = new String(response.substring(position + PRESENCE_TAGS[2].length(), end));
          } else {
            presence = "";
          } 
        } catch (Exception exception) {
          presence = "";
        }  
      if (response.indexOf("<ContainedvCard>") != -1)
        try {
          String card;
          if ((card = response.substring(response.indexOf("<ContainedvCard>") + "<ContainedvCard>".length(), response
              .indexOf("</ContainedvCard>"))) != null && card.length() > 0) {
            String given = "";
            String family = "";
            String middle = "";
            int version;
            int nameStart;
            // The name line is the first line beginning with N: after VERSION:. nameStart points
            // at its N, and the name text runs from after the colon to the end of that line.
            if (card != null && card.indexOf("N:") != -1 && (version = card.indexOf("VERSION:")) != -1
                && (nameStart = card.indexOf("\nN:", version + "VERSION:".length()) + 1) != 0) {
              int lineEnd;
              if ((lineEnd = card.indexOf('\n', nameStart)) == -1)
                lineEnd = card.length(); 
              String name = card.substring(nameStart + 2, lineEnd);
              int semicolon;
              // This is the form family;given;middle;...: Fam;Giv;Mid;; gives family Fam, given
              // Giv and middle Mid. Middle stays empty unless a third ';' follows it.
              if ((semicolon = name.indexOf(';')) != -1 && semicolon < name.length() - 1) {
                family = name.substring(0, semicolon).trim();
                int second;
                if ((second = name.indexOf(';', semicolon + 1)) == -1) {
                  second = name.length();
                } else {
                  int third;
                  if ((third = name.indexOf(';', second + 1)) != -1)
                    middle = name.substring(second + 1, third).trim(); 
                } 
                given = new String(name.substring(semicolon + 1, second).trim());
              } else {
                // Without a usable ';' the name is split at its last space into family and given,
                // and the given part also loses the name's final character. With no space the
                // whole name is the family name.
                int space;
                if ((space = name.lastIndexOf(' ')) != -1 && space < name.length() - 1) {
                  family = new String(name.substring(0, space).trim());
                  given = new String(name.substring(space + 1, name.length() - 1).trim());
                } else {
                  family = new String(name.trim());
                } 
              } 
            } 
            String[] names = new String[] { given, family, middle };
            givenName = names[0];
            familyName = names[1];
            middleName = names[2];
          } else {
            // An empty vCard gives empty name parts, while a missing vCard leaves them null.
            familyName = "";
            givenName = "";
            middleName = "";
          } 
        } catch (Exception exception) {
          givenName = "";
          familyName = "";
          middleName = "";
        }  
      boolean flag = false;
      try {
        Object[] args = (Object[])data;
        code = (Integer)args[0];
        userId = WvProtocolHandler.stripWvPrefix((String)args[1]);
        // When the flag in data[2] is false and data has a fourth element, that element replaces
        // the presence read from the reply. Otherwise a missing presence becomes empty.
        if (!(flag = ((Boolean)args[2]).booleanValue()) && args.length > 3) {
          presence = (String)args[3];
        } else if (presence == null) {
          presence = "";
        } 
      } catch (Exception exception) {
        // A failure while reading data also empties the presence; code, user id and flag keep
        // whatever was read before it.
        presence = "";
      } 
      // Layout: tag 45, direct content, user id, presence, given, family and middle name, the
      // flag, then the Integer from data[0].
      result.addElement(new Integer(45));
      result.addElement(content);
      result.addElement(userId);
      result.addElement(presence);
      result.addElement(givenName);
      result.addElement(familyName);
      result.addElement(middleName);
      result.addElement(new Boolean(flag));
      result.addElement(code);
    } 
    return result;
  }
}
