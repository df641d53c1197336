/*
 * Keeps HTTP headers in a table from lower-cased, trimmed names to Vectors of values, with the raw
 * body kept alongside. toString renders one "name: value" line per value, a blank line, then the
 * body. Because the table is a Hashtable, the order of header names in the output follows its key
 * enumeration, not the order headers were added.
 */
package se.jalrelin.nbs.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HttpMessage {
   protected Logger       myLog     = null;
   protected Hashtable    myHeaders = null;
   protected byte[]       myBody    = null;

   public HttpMessage() {
      myLog = Logger.getLogger(getClass().getName());
      myHeaders = new Hashtable();
   }

   public Enumeration getHeaderNames() {
      return myHeaders.keys();
   }

   public String getHeader(String name) {
      Vector values = null;
      String value = null;

      // Headers are stored as lower-case strings.
      values = (Vector) myHeaders.get(name.toLowerCase().trim());

      if (values != null && (! values.isEmpty())) {
         value = (String) values.firstElement();
      }

      return value;
   }

   public Enumeration getHeaders(String name) {
      Vector values = null;
      Enumeration valueEnum = null;

      // Headers are stored as lower-case strings.
      values = (Vector) myHeaders.get(name.toLowerCase().trim());

      // An absent header gives null rather than an empty enumeration, so callers must check, as
      // toString does.
      if (values != null) {
         valueEnum = values.elements();
      }

      return valueEnum;
   }

   /**
    * Replaces every earlier value for this name with a single one.
    */
   public void setHeader(String name, String value) {
      Vector values = new Vector();

      // Store headers as lower-case strings.
      values.add(value);
      myHeaders.put(name.toLowerCase().trim(), values);
   }


   public void addHeader(String name, String value) {
      // Store headers as lower-case strings.
      Vector values = (Vector) myHeaders.get(name.toLowerCase().trim());

      // The first value for a name creates its Vector. Later values are appended, so repeated
      // calls keep every value in order.
      if (values == null) {
         values = new Vector();
      }

      values.add(value);
      myHeaders.put(name.toLowerCase().trim(), values);
   }


   public byte[] getBody() { return myBody; }
   public void setBody(byte[] body) { myBody = body; }

   public String toString() {
      String str = "";
      Enumeration nameEnum = null;
      Enumeration   valueEnum = null;
      String      name = null;
      String      value = null;

      // Get headers.
      nameEnum = getHeaderNames();

      while (nameEnum != null && nameEnum.hasMoreElements()) {
         name = (String) nameEnum.nextElement();

         valueEnum = getHeaders(name);

         while (valueEnum != null && valueEnum.hasMoreElements()) {
            value = (String) valueEnum.nextElement();

            // A name with values a, b and c produces three lines: "a: a", "a: b" and "a: c".
            str = str + name + ": " + value + "\r\n";
         }
      }

      // Append end of headers.
      str = str + "\r\n";

      // Append body.
      byte[] body = getBody();

      if (body != null) {
         // The bytes are decoded with the platform's default charset.
         str = str + (new String(body));
      }

      return str;
   }

   /**
    * Prints three lines for each of three names, then a blank line, then "abc".
    */
   static void main(String[] args) {
      HttpMessage msg = new HttpMessage();
      msg.addHeader("a", "a");
      msg.addHeader("a", "b");
      msg.addHeader("a", "c");
      msg.addHeader("b", "a");
      msg.addHeader("b", "b");
      msg.addHeader("b", "c");
      msg.addHeader("c", "a");
      msg.addHeader("c", "b");
      msg.addHeader("c", "c");
      msg.setBody("abc".getBytes());
      System.out.print(msg.toString());
   }
}
