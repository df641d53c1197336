/*
 * Holds a pattern where '*' stands for any run of characters and '?' for exactly one. Strings are
 * tested against it by recursive character-by-character matching in the static match. The
 * ignore-case forms, the eq forms and the list searches all reduce to that one method.
 */
package se.jalrelin.nbs.browserhandler;

import java.util.LinkedList;

class WildcardString {
   protected static final char STAR     = '*';
   protected static final char QMARK    = '?';

   protected String myWstr;
   
   public WildcardString(char[] str) {
      myWstr = new String(str);
   }
   
   public WildcardString(String str) {
      myWstr = new String(str);
   }
   
   public String toString() {
      return myWstr;
   }
   
   public boolean match(String s) {
      return match(s, myWstr);
   }

   /**
    * Compares <str> to <wildcard>, which is expanded 
    * using '*' and '?' characters. 
    */

   public static boolean match(String str, String wildcard ) { 
      boolean bret = false;

      // If either argument is null, the result stays false.
      if(str != null && wildcard != null) {
         // An empty pattern matches only an empty string.
         if(wildcard.length() == 0)
            return str.length() == 0;
         else
            if (wildcard.charAt(0) == QMARK)
               return (str.length()==0)? 
                     false : 
                     match(str.substring(1), wildcard.substring(1));
            else
               if(wildcard.charAt(0) == STAR)
                  if(wildcard.length() == 1)
                     bret = true;
                  else 
                     for(int i=0; i<str.length(); i++) 
                        bret |= match(str.substring(i), 
                                      wildcard.substring(1));
               else
                  return(str.length()==0|| str.charAt(0)!=wildcard.charAt(0))? 
                                   false : 
                                   match(str.substring(1), 
                                         wildcard.substring(1));
      }

      return bret;
   } 

   public boolean matchIgnoreCase(String s) {
      // Both sides are lower-cased. A null s matches nothing, as in match.
      WildcardString wstr = new WildcardString(myWstr.toLowerCase());
      return wstr.match(s == null ? null : s.toLowerCase());
   }
   

   public boolean eq(String s) {
      return match(s);
   }
   
   public boolean eqIgnoreCase(String s) {
      return matchIgnoreCase(s);
   }
   
   /**
    * The search stops at the first matching string, and an empty list gives false.
    */
   public boolean exist(LinkedList strings) {
      boolean ret = false;

      for (int i =0; i < strings.size() && !ret; i++) {
         ret = match((String) strings.get(i));
      }

      return ret; 
   }

   public boolean existIgnoreCase(LinkedList strings) {
      boolean ret = false;

      for (int i =0; i < strings.size() && !ret; i++) {
         ret = matchIgnoreCase((String) strings.get(i));
      }

      return ret; 
   }
}
