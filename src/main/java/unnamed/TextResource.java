/*
 * Loads text resources into strings and parses them: splitting on a delimiter, reading integer
 * lists, and turning lines into name/value pairs. The static helpers are used for word wrapping
 * and translation tables.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class TextResource {
  private String text = null;
  
  /**
   * Returns false only when opening the stream throws NullPointerException; a read failure still
   * returns true, with text left null.
   */
  public final boolean loadResource(final String fileName) {
    InputStreamReader reader;
    
    try {
      reader = new InputStreamReader(getClass().getResourceAsStream(fileName));
    } catch (NullPointerException e) {
      return false;
    }
    
    char[] buffer = new char[32];
    int readChars = 0;
    StringBuffer wholeFile = new StringBuffer();
    
    try {
      while ((readChars = reader.read(buffer, 0, buffer.length)) >= 0) {
        wholeFile.append(buffer, 0, readChars);
      }
      
      text = wholeFile.toString();
    } catch (IOException ignored) {
    } finally {
      try {
        reader.close();
      } catch (IOException ignored) {
      }
    }
    
    return true;
  }

  public final String getText() {
   // Until a load succeeds, callers get this fallback message.
   return (text != null) ? text : "No data available!";
  }
  
  /**
   * Any field that Integer.parseInt rejects, such as an empty one, becomes 0, so
   * the result length always equals the field count.
   */
  public static final int[] parseInts(final String content, final char delim) {
    String[] parts = split(content,delim);
    int count = parts.length;
    int[] result = new int[count];
    
    for (int i = 0; i < count; i++) {
      try {
        // "3, x,5" gives 3, 0, 5, since fields are trimmed first.
        result[i] = Integer.parseInt(parts[i]);
      } catch (NumberFormatException e) {
        result[i] = 0;
      }
    }
    
    return result;
  }
  
  public static final String[] split(final String content, final char delim) {
    // The appended delimiter keeps the last field, so the count is the delimiter count plus one:
    // "1,,2" gives "1", "", "2", and "" gives one empty string.
    String text = content + delim;
    int count = 0;
    
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == delim) {
        count++;
      }
    }
    
    String[] result = new String[count];
    int index = 0;
    
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == delim) {
        result[index] = text.substring(0,i).trim();
        text = text.substring(i + 1);
        index++;
        // After each cut the scan restarts from the front of the remaining text.
        i = -1;
      }
    }
    
    return result;
  }
  
  public static final Vector parsePairs(final String content, final char delim) {
    // The added newline flushes the last line.
    String text = content.trim() + '\n';
    Vector result = new Vector();
    String name = "";
    int valueStart = 0;
    
    for (int i = 0; i < text.length(); i++) {
      // The name is everything before the last '=' on the line: "x=y=z" gives name "x=y" and value
      // "z". A line with no '=' gives an empty name.
      if (text.charAt(i) == '=') {
        name = text.substring(0,i).trim();
        valueStart = i + 1;
      }
      
      if (text.charAt(i) == '\n') {
        String value = text.substring(valueStart,i).trim();
        
        result.addElement(new NamedValue(name,value));
        
        text = text.substring(i + 1);
        i = -1;
        name = "";
        valueStart = 0;
      }
    }
    
    return result;
  }
}
