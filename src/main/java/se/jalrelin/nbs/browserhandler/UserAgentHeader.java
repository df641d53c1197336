/*
 * Parses a User-Agent header value into a product name, a version, a bracketed language and the
 * semicolon-separated tokens inside parentheses, all lower-cased and held in fields for the
 * getters. The getters return null (and the token list is empty) until parse has run. For
 * "Mozilla/4.0 [en] (X11; U)" parse yields name "mozilla", version "4.0", language "en" and tokens
 * "x11" and "u".
 */
package se.jalrelin.nbs.browserhandler;

import java.util.LinkedList;
import java.util.StringTokenizer;

class UserAgentHeader implements HeaderIfc{
   String myHeaderName; 
   String myUserAgentName;
   String myVersion;
   String myLanguage;
   LinkedList myTokens = new LinkedList();       

   public UserAgentHeader()    {
      ;
   }
   
   public void parse(String name, String value) 
                        throws BrowserhandlerException {
      myHeaderName = name;

      // Tokenize with '/', '[' and '('.
      StringTokenizer tok = new StringTokenizer(value.toLowerCase(), 
                                                "/[(");

      // The first two pieces split on '/', '[' or '(' become the name and the version, so the
      // version is the text up to the next '[' or '(' (or the end), trimmed.
      if (tok.hasMoreTokens())
         myUserAgentName = tok.nextToken().trim();

      if (tok.hasMoreTokens())
         myVersion = tok.nextToken().trim();

      // Extract language in between '[' and ']'.
      int first = value.indexOf('[');
      // The `first != -1` test below keeps a missing '[' from leading to a search for ']' from the
      // start of the string.
      int last = value.indexOf(']', first);

      // Only the first '[' and the first ']' after it are used.
      if ((first != -1) && (last != -1)) {
         myLanguage = value.substring(first + 1, last).toLowerCase();
      } else {
         myLanguage = "";
      }

      // Extract comments in between '(' and ')'.
      first = value.indexOf('(');
      last = value.indexOf(')', first);
      
      if ((first != -1) && (last != -1)) {
         String comment = value.substring(first + 1, last);

         // Tokenize comment using ';'.
         StringTokenizer comTok = new StringTokenizer(comment.toLowerCase(), 
                                                      ";");

         // Extract comment tokens.
         while (comTok.hasMoreTokens()) {
            String token = comTok.nextToken().trim();

            // Empty segments, as in "(a;;b)" or "( )", add no token.
            if (token.length() > 0) 
               myTokens.addLast(token);
         }
      }

      // Verify parsing.
      if ((myHeaderName == null) || (myUserAgentName == null) || 
          (myVersion == null))
         throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
                                           "Error parsing header: " + name);
   }

   public String getName() {
      return myHeaderName;
   }
   
   public String getUserAgentName() {
      return myUserAgentName;
   }
   
   public String getVersion() {
      return myVersion;
   }

   public String getLanguage() {
      return myLanguage;
   }

   public String getToken(int idx) {
      String token = null;

      // An index at or beyond the token count gives null instead of failing.
      if (idx < myTokens.size()) {
         token = (String) myTokens.get(idx);
      }

      return token;
   }

   /**
    * The list returned is the one this header holds, so changes to it change the header's tokens.
    */
   public LinkedList getTokens() {
      return myTokens;
   }
}
