/*
 * Holds one configuration file as text. read must run first, because it fills the buffer that
 * getParamValue scans for the first "name=value" line.
 */
package se.jalrelin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

public class ConfigFile {
  private String ivConfigFile = null;
  private String ivConfigBuffer = null;

  public ConfigFile(String aConfigFile) {
    ivConfigFile = aConfigFile;
  }

  public void read() throws IOException {
    File file = new File(ivConfigFile);
    FileInputStream inputStream = new FileInputStream(file);
    // The array is sized from available() and filled by a single read call.
    byte bytes[] = new byte[inputStream.available()];
    inputStream.read(bytes);
    ivConfigBuffer = new String(bytes);
    inputStream.close();
  }

  public String getParamValue(String aParam) throws IOException {
    String returnValue = null;
    String line = null;
    int eq = 0;

    StringReader reader = new StringReader(ivConfigBuffer);
    BufferedReader bufferedReader = new BufferedReader(reader);
    while(((line = bufferedReader.readLine()) != null) && (returnValue == null)) {
      if(line.startsWith(aParam + '=')) {
        eq = line.indexOf('=');
        // The name must be at least two characters long. With "a" the '=' sits at index 1, so the
        // line is skipped and the search goes on. The value is everything after the first '='.
        if(eq > 1) {
          returnValue = line.substring(eq + 1);
        }
      }
    }

    return (returnValue);
  }

}
